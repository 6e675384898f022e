/*
 * Lets the user type a date as separate year, month and day fields, checks it as they type, and
 * passes the chosen time to the host's OnDateSetListener. currentDate holds the starting time,
 * either selectedMillis or now, and supplies both the field hints and the value for any empty
 * field; selectedDate collects the parsed result. Each text watcher trims impossible digits and
 * then calls updateDateValidity, which sets dateValid and colours the OK button. OK confirms only
 * when dateValid is true, storing the result in selectedMillis. The calendar button closes this
 * dialog and opens a picker instead.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import java.util.Calendar;
import java.util.Date;

public class DateInputDialog extends FullWidthDialogFragment {

  public interface OnDateSetListener {
    void onConfirm(androidx.fragment.app.DialogFragment dialog);
  }

  private OnDateSetListener listener;
  /**
   * Written only by updateDateValidity; the OK button does nothing while it is false.
   */
  private boolean dateValid;
  private long selectedMillis = 0;
  /**
   * Cleared around text changes made in code, so the watchers skip validation while the day field
   * is being emptied.
   */
  private boolean validating = true;
  private EditText yearInput;
  private EditText monthInput;
  private EditText dayInput;
  private Calendar currentDate = Calendar.getInstance();
  /**
   * Starts at the instant the fragment is created, and only year, month and day are overwritten.
   * The confirmed millis therefore keep this calendar's time of day.
   */
  private Calendar selectedDate = Calendar.getInstance();
  private InputMethodManager inputMethodManager;
  private TextView positiveButton;
  private boolean skipListener = false;

  /**
   * Empty fields fall back to currentDate's values, so three empty fields make a valid date. A
   * year counts only at exactly four digits, so a partly typed year such as 19 marks the date
   * invalid. The one-based month input is converted to Calendar's zero-based month.
   */
  private void updateDateValidity() {
    int yearInputLength = yearInput.getText().length();
    boolean yearEmpty = yearInputLength == 0;
    dateValid = yearInputLength == 4 || yearEmpty;
    if (dateValid) {
      int year = yearEmpty ? currentDate.get(Calendar.YEAR) : Integer.parseInt(yearInput.getText()
        .toString());
      int month = monthInput.length() > 0 ? Integer.parseInt(monthInput.getText().toString())
        - 1 : currentDate.get(Calendar.MONTH);
      int day = dayInput.length() > 0 ? Integer.parseInt(dayInput.getText().toString()) : currentDate
        .get(Calendar.DAY_OF_MONTH);
      // A coarse range check before the calendar is touched; the real length of each month is
      // checked next.
      dateValid = year > 1900 && month >= 0 && month < 12
        && day > 0 && day < 32;
      if (dateValid) {
        // Example: year 2023, month 02, day 30. The lenient calendar normalizes this to 2 March,
        // so the day reads back as 2, not 30, and the date is rejected.
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        // the calendar rolls over when the day does not exist in that month
        dateValid = selectedDate.get(Calendar.DAY_OF_MONTH) == day;
        if (!dateValid) {
          // The rollover moved the month, so the month is set again and the day set to 1, letting
          // the message name the month the user entered.
          selectedDate.set(Calendar.MONTH, month);
          selectedDate.set(Calendar.DAY_OF_MONTH, 1);
          String msg = getString(R.string.error_date_nonexistent,
            NoteUtils.formatMonthName(selectedDate), day);
          Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
          toast.show();
          // validating is off while the day is cleared, so the day watcher does not call back into
          // this method.
          validating = false;
          dayInput.setText("");
          validating = true;
        }
      }
    }

    if (dateValid) {
      // The accent colour marks OK as usable and grey marks it as inactive.
      positiveButton.setTextColor(AppPreferences.resolveColorAttr(requireContext(), R.attr.themeColorAccent));
    } else {
      positiveButton.setTextColor(AppPreferences.grayColor);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs once the views exist so the OK colour matches the starting state, in which all fields
    // are empty and the date is valid.
    updateDateValidity();
  }

  long getSelectedMillis() {
    return selectedMillis;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final Context context = requireContext();

    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

    final View v = View.inflate(context, R.layout.dialog_date_input, null);

    // The fields are forced left-to-right on API 17 and up, so year, month and day keep their
    // order in right-to-left locales.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      View inputContainer = v.findViewById(R.id.input_container);
      inputContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    // 0 means no date was preset through setSelectedMillis, so the current time is used.
    if (selectedMillis == 0) {
      selectedMillis = new Date().getTime();
    }

    currentDate.setTimeInMillis(selectedMillis);

    inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    yearInput = v.findViewById(R.id.input_year);
    monthInput = v.findViewById(R.id.input_month);
    dayInput = v.findViewById(R.id.input_day);

    yearInput.setHint(String.valueOf(currentDate.get(Calendar.YEAR)));
    String month = String.valueOf(currentDate.get(Calendar.MONTH)+1);
    // Hints are padded to two digits; March, for example, becomes 03.
    String monthHint = month.length() == 1 ? "0" + month : month;
    monthInput.setHint(monthHint);
    String day = String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH));
    String dayHint = day.length() == 1 ? "0" + day : day;
    dayInput.setHint(dayHint);

    yearInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (validating) {

          int len = editable.length();
          int year = len > 0 ? Integer.parseInt(editable.toString()) : 0;

          // Leading digits are limited to 19xx or 20xx years. A first digit other than 1 or 2, or
          // a two-digit start other than 19 or 20, is removed from the front. The delete fires
          // this watcher again, so typing 1 then 8 leaves 8, which is then removed as well.
          if (len == 1 && (year < 1 || year > 2)) {
            editable.delete(0, 1);
          } else if (len == 2 && (year < 19 || year > 20)) {
            editable.delete(0, 1);
          }

          updateDateValidity();
        }
      }
    });

    yearInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // The hint is hidden while the field has focus and restored from currentDate when focus
        // leaves.
        if (hasFocus) {
          yearInput.setHint(null);
          inputMethodManager.showSoftInput(yearInput, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
          yearInput.setHint(String.valueOf(currentDate.get(Calendar.YEAR)));
        }
      }
    });

    monthInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (validating) {
          int length = editable.length();
          int month = length > 0 ? Integer.parseInt(editable.toString()) : 0;

          // A two-digit month above 12 loses its second digit, so 13 becomes 1.
          if (length == 2 && month > 12) {
            editable.delete(1, 2);
          }
          updateDateValidity();
        }
      }
    });

    monthInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          monthInput.setHint(null);
          inputMethodManager.showSoftInput(monthInput, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
          String month = String.valueOf(currentDate.get(Calendar.MONTH)+1);
          String monthHint = month.length() == 1 ? "0" + month : month;
          monthInput.setHint(monthHint);
        }
      }
    });

    dayInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (validating) {
          int length = editable.length();
          int day = length > 0 ? Integer.parseInt(editable.toString()) : 0;

          // A two-digit day above 31 loses its second digit, so 35 becomes 3.
          if (length == 2 && day > 31) {
            editable.delete(1, 2);
          }
          updateDateValidity();
        }
      }
    });

    dayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          dayInput.setHint(null);
          inputMethodManager.showSoftInput(dayInput, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
          String day = String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH));
          String dayHint = day.length() == 1 ? "0" + day : day;
          dayInput.setHint(dayHint);
        }
      }
    });

    TextView negativeButton = v.findViewById(R.id.dialog_button_negative);
    negativeButton.setText(R.string.cancel);
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    positiveButton = v.findViewById(R.id.dialog_button_positive);
    positiveButton.setText(android.R.string.ok);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Presses while the date is invalid are ignored; the grey text colour shows this state.
        if (dateValid) {
          selectedMillis = selectedDate.getTimeInMillis();
          listener.onConfirm(DateInputDialog.this);
          dialog.dismiss();
        }
      }
    });

    TextView neutralButton = v.findViewById(R.id.dialog_button_neutral);
    neutralButton.setText(R.string.calendar);
    neutralButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Up to API 22 the older DatePickerFragment is used, and it needs the host to be an
        // ActivityEditNote because the context is cast to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
          DatePickerFragment picker = new DatePickerFragment();
          picker.setCancelable(true);
          picker.setEditor((ActivityEditNote) getContext());
          if (selectedMillis > 0) {
            picker.setSelectedTime(selectedMillis);
          }
          // If show throws IllegalStateException no picker appears, but this dialog is still
          // dismissed below.
          try {
            picker.show(requireActivity().getSupportFragmentManager(), "DialogOldDatePicker");
          } catch (IllegalStateException e) {
            // the picker is simply not shown
          }
        } else {
          DatePickerDialog2 picker = new DatePickerDialog2();
          picker.setCancelable(true);
          if (selectedMillis > 0) {
            picker.setSelectedDate(selectedMillis);
          }
          try {
            picker.show(requireActivity().getSupportFragmentManager(), "DialogCalendar");
          } catch (IllegalStateException e) {
            // the picker is simply not shown
          }
        }
        AppPreferences.setIntPref(getActivity(), 27, 0);
        dialog.dismiss();
      }
    });
    neutralButton.setVisibility(View.VISIBLE);

    builder.setView(v);

    ViewGroup title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
    TextView titleView = title.findViewById(R.id.dialog_title);
    titleView.setText(R.string.dialog_set_date);
    builder.setCustomTitle(title);

    return builder.create();
  }

  /**
   * Call before showing to preset the date; a value of 0 is treated as not set.
   */
  void setSelectedMillis(long millis) {
    this.selectedMillis = millis;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Verify that the host activity implements the callback interface
    if (!skipListener) {
      try {
        // Instantiate the listener so we can send events to the host
        listener = (OnDateSetListener) context;
      } catch (ClassCastException e) {
        // The context doesn't implement the interface, throw exception
        throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
      }
    }
  }

}
