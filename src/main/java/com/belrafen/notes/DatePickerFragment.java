/*
 * Shows the platform date picker, opened on a previously chosen time or on today when none is set,
 * and reports the picked day to the note editor. The host must call setEditor before the user can
 * confirm, because onDateSet writes to the editor directly. It can call setSelectedTime before
 * showing to choose the opening day. The neutral button becomes a switch to typed entry: it opens
 * DateInputDialog seeded with the same time and then closes this picker.
 */
package com.belrafen.notes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends FullWidthDialogFragment implements DatePickerDialog.OnDateSetListener {
    // Propiedades
    private ActivityEditNote editor;
    /**
     * Created in onCreateDialog and reused by onDateSet, so the picked date keeps the time of day
     * of the opening value.
     */
    private Calendar calendar = null;
    /**
     * Epoch milliseconds of the chosen date; 0 means nothing is chosen yet, so the picker opens on
     * the current moment. It is overwritten after each onDateSet.
     */
    private long selectedTime = 0L;
    private Long minDate = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar = Calendar.getInstance();
        if (selectedTime != 0L) {
            calendar.setTimeInMillis(selectedTime);
        } else {
            calendar.setTime(new Date());
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), this, year, month, day);
        if (minDate != null) {
            datePickerDialog.getDatePicker().setMinDate(minDate);
        }
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(),
                R.layout.dialog_title,
                null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_datepicker_pickdate);
        datePickerDialog.setCustomTitle(titleView);
        // create() installs the buttons, so getButton finds them before the dialog is shown.
        datePickerDialog.create();
        // Tamaño de texto de los botones
        Button btnPositive = datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp15Px);
        }
        Button btnNegative = datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnNegative != null) {
            btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp15Px);
        }
        Button btnNeutral = datePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (btnNeutral != null) {
            // Made visible and relabelled so that it offers typed date entry instead of the
            // picker.
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp15Px);
            btnNeutral.setText(R.string.text);
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateInputDialog dateInputDialog = new DateInputDialog();
                    dateInputDialog.setCancelable(true);
                    if (selectedTime > 0) {
                        dateInputDialog.setSelectedMillis(selectedTime);
                    }
                    // If show throws IllegalStateException, the preference write and the dismiss
                    // are both skipped and the picker stays open.
                    try {
                        dateInputDialog.show(DatePickerFragment.this.requireActivity().getSupportFragmentManager(), "DialogDateInput");
                        AppPreferences.setIntPref(DatePickerFragment.this.requireActivity(), 27, 1);
                        dialog.dismiss();
                    } catch (IllegalStateException ignored) {
                    }
                }
            });
        }
        return datePickerDialog;
    }

    // -- Related to interface OnDateSetListener
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // set changes only year, month and day. For example, an opening value of 5 March 10:30 and
        // a pick of 7 March gives 7 March 10:30.
        calendar.set(year, month, day);
        selectedTime = calendar.getTimeInMillis();
        // Requires setEditor to have been called first; editor is not checked for null here.
        editor.setNoteDate(selectedTime);
    }

    public void setEditor(ActivityEditNote editor) {
        this.editor = editor;
    }

    void setSelectedTime(long selectedTime) {
        this.selectedTime = selectedTime;
    }
}
