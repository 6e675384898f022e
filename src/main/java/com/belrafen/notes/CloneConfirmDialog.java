/*
 * Shows a confirmation dialog for cloning, built with an AppCompat AlertDialog that uses custom
 * body and title layouts, and reports the user's choice to the host activity. onAttach casts the
 * host to OnCloneListener, so the listener is set before any button can be pressed. Cancel and
 * Continue call onCancel or onConfirm and then dismiss. A third button that opens
 * ActivityUriPermits appears only if checkSdkSupport ran before onCreateDialog on KitKat or later.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CloneConfirmDialog extends FullWidthDialogFragment {

  /**
   * Each callback is passed this fragment itself, and the dialog is dismissed right after it
   * returns.
   */
  public interface OnCloneListener {
    void onConfirm (androidx.fragment.app.DialogFragment dialog);
    void onCancel (androidx.fragment.app.DialogFragment dialog);
  }

  private OnCloneListener listener;
  /**
   * Stays false unless checkSdkSupport is called, and it is not saved, so a recreated dialog shows
   * no see-more button unless the method is called again.
   */
  private boolean seeMoreEnabled = false;

  void checkSdkSupport () {
    seeMoreEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final Context context = requireContext();

    final androidx.appcompat.app.AlertDialog.Builder builder =
      new androidx.appcompat.app.AlertDialog.Builder(context);

    final View v = View.inflate(context, R.layout.dialog_confirm, null);

    TextView message = v.findViewById(R.id.dialog_confirm_msg);
    message.setText(R.string.confirm_clone_msg);
    float textSize = context.getResources().getDimension(R.dimen.text_sp17);
    // getDimension already returns pixels, so the size is applied in pixel units to avoid scaling
    // it a second time.
    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    TextView negativeButton = v.findViewById(R.id.dialog_button_negative);
    negativeButton.setText(R.string.cancel);
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onCancel(CloneConfirmDialog.this);
        dialog.dismiss();
      }
    });

    TextView positiveButton = v.findViewById(R.id.dialog_button_positive);
    positiveButton.setText(R.string.continue_);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onConfirm(CloneConfirmDialog.this);
        dialog.dismiss();
      }
    });

    if (seeMoreEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      TextView neutralButton = v.findViewById(R.id.dialog_button_neutral);
      neutralButton.setVisibility(View.VISIBLE);
      neutralButton.setText(R.string.button_see_more);
      neutralButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(requireActivity(), ActivityUriPermits.class);
          // REORDER_TO_FRONT brings an existing ActivityUriPermits instance forward instead of
          // stacking a new one; this dialog stays open.
          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          requireActivity().startActivity(intent);
        }
      });
    }

    builder.setView(v);

    ViewGroup title = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
    TextView titleView = title.findViewById(R.id.dialog_title);
    titleView.setText(R.string.confirm_clone_title);
    builder.setCustomTitle(title);

    return builder.create();
  }

  @Override
  public void onAttach(Context context) {
    // The host context must implement OnCloneListener; otherwise the cast fails and a
    // ClassCastException naming the context is thrown, so the buttons never run with a null
    // listener.
    super.onAttach(context);
    // Verify that the host activity implements the callback interface
    try {
      // Instantiate the listener so we can send events to the host
      listener = (OnCloneListener) context;
    } catch (ClassCastException e) {
      // The context doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
    }
  }

}
