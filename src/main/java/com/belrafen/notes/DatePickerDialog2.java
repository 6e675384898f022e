/*
 * Shows a CalendarView in an alert dialog and hands the chosen day back to the host activity. A
 * caller may preset a date with setSelectedDate before the dialog is built. Taps on the calendar
 * only update a private Calendar. The OK button copies it into selectedDateMillis and then calls
 * DateSelectListener.onConfirm, where the host reads it through getSelectedDate. The neutral
 * button swaps this dialog for a DateInputDialog seeded with the same date.
 */
package com.belrafen.notes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

import java.util.Calendar;

/**
 * Dialog containing a calendar date selector.
 */

public class DatePickerDialog2 extends FullWidthDialogFragment {

    public interface DateSelectListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    private DateSelectListener listener;
    private android.widget.CalendarView calendarView = null;
    /**
     * Starts at the current time, so pressing OK with no preset date and no tap returns the moment
     * the fragment was created, not midnight.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Zero means no date has been chosen or preset; onCreateDialog and the neutral button both
     * treat it that way.
     */
    private long selectedDateMillis = 0L;
    /**
     * When true, onAttach leaves listener unset.
     */
    private boolean skipListener = false;

    long getSelectedDate() {
        return selectedDateMillis;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(context);

        @SuppressLint("InflateParams") View msgLayout = View.inflate(
                context, R.layout.dialog_calendar, null);

        calendarView = msgLayout.findViewById(R.id.calendar);
        // setLayoutDirection exists only from API 17, so older devices keep their default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            calendarView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        calendarView.setOnDateChangeListener(new android.widget.CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView reports the month zero-based, which is what Calendar.set expects;
                // the time of day is set to 00:00:00, so tapping the 5th of a month stores that
                // day at midnight.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
            }
        });
        // set the date, if any to initialise it
        if (selectedDateMillis != 0L) {
            // Both the widget and the Calendar are seeded, so pressing OK without tapping returns
            // the preset date unchanged.
            calendarView.setDate(selectedDateMillis);
            calendar.setTimeInMillis(selectedDateMillis);
        }

        TextView cancelText = msgLayout.findViewById(R.id.dialog_button_negative);
        cancelText.setText(R.string.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView saveText = msgLayout.findViewById(R.id.dialog_button_positive);
        saveText.setText(android.R.string.ok);
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is stored before onConfirm so that getSelectedDate already holds it
                // when the host reads it there.
                selectedDateMillis = calendar.getTimeInMillis();
                listener.onConfirm(DatePickerDialog2.this);
                getDialog().dismiss();
            }
        });

        TextView neutralText = msgLayout.findViewById(R.id.dialog_button_neutral);
        neutralText.setText(R.string.text);
        neutralText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the text input dialog
                DateInputDialog dlg = new DateInputDialog();
                dlg.setCancelable(true);
                // Only a positive preset date is passed on; otherwise setSelectedMillis is not
                // called.
                if (selectedDateMillis > 0) {
                    dlg.setSelectedMillis(selectedDateMillis);
                }
                try {
                    dlg.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                    // Integer preference 27 is set to 1, and this dialog closes, only after show
                    // succeeds; if show throws IllegalStateException, both steps are skipped and
                    // this dialog stays open.
                    AppPreferences.setIntPref(context, 27, 1);
                    // Close this dialog
                    getDialog().dismiss();
                } catch (IllegalStateException ignore) {}
            }
        });
        neutralText.setVisibility(View.VISIBLE);

        builder.setView(msgLayout);

        @SuppressLint("InflateParams") ConstraintLayout titleLayout =
                (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) titleLayout.findViewById(R.id.dialog_title)).setText(R.string.dialog_datepicker_pickdate);
        builder.setCustomTitle(titleLayout);

        // Create the dialog
        return builder.create();
    }

    /**
     * Takes effect only if called before the dialog is created, since onCreateDialog reads the
     * value when it builds the calendar.
     */
    void setSelectedDate(long dateMillis) {
        this.selectedDateMillis = dateMillis;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (!skipListener) {
            try {
                this.listener = (DateSelectListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }
}
