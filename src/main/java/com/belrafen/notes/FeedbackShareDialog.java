/*
 * Collects free text and hands it to the attaching activity. The share button copies the input
 * into message before calling onConfirm, so the listener reads the text through getMessage. Cancel
 * closes the dialog without calling the listener.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class FeedbackShareDialog extends FullWidthDialogFragment {

	/**
	 * Set in onAttach, so the share button can only reach the listener once the fragment has been
	 * attached.
	 */
	private ShareListener listener;
	private EditText feedbackInput;
	/**
	 * Null until share is pressed. It holds the text untrimmed, so it may be empty.
	 */
	private String message;

	public interface ShareListener {
		void onConfirm(androidx.fragment.app.DialogFragment dialog);
	}

	String getMessage() {
		return message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context con = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(con);
		View view = View.inflate(con, R.layout.dialog_feedback_share, null);
		feedbackInput = view.findViewById(R.id.feedback_share_msg);

		TextView no = view.findViewById(R.id.dialog_button_negative);
		no.setText(R.string.cancel);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView yes = view.findViewById(R.id.dialog_button_positive);
		yes.setText(R.string.share_button);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is read at the click rather than kept in sync, so only what is in the
				// field at that moment is reported.
				message = feedbackInput.getText().toString();
				listener.onConfirm(FeedbackShareDialog.this);
				dialog.dismiss();
			}
		});

		builder.setView(view);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(con, R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.feedback_share_title));
        builder.setCustomTitle(titleLayout);

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The context must implement ShareListener; otherwise attaching throws a
			// ClassCastException.
			listener = (ShareListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}

}
