/*
 * Shows a message with 'Later' and 'Check' buttons, and reports 'Check' to the host through
 * PremiumDialogListener. The message resource defaults to R.string.dialog_premium_backup and can
 * be replaced with setMessage() before the dialog is shown. It is saved under "msg", so a
 * recreated dialog shows the same text. onAttach() requires the host context to implement the
 * listener; 'Later' only closes the dialog.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class PremiumDialog extends FullWidthDialogFragment {

	private PremiumDialogListener listener;
	// Default ressource
	private int messageRes = R.string.dialog_premium_backup;

	public void setMessage(int messageRes) {
		this.messageRes = messageRes;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("msg", messageRes);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

		// The key check keeps the default message when the bundle has no "msg" entry.
		if(savedInstanceState != null && savedInstanceState.containsKey("msg")) {
			messageRes = savedInstanceState.getInt("msg");
		}

		View v = View.inflate(context, R.layout.dialog_premium, null);
		TextView txtMsg = v.findViewById(R.id.dialog_premium_msg);
		txtMsg.setText(messageRes);
		// 'Later' button
		TextView btnNegative = v.findViewById(R.id.dialog_button_negative);
		btnNegative.setText(R.string.later);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 'Check' button
		TextView btnPositive = v.findViewById(R.id.dialog_button_positive);
		btnPositive.setText(R.string.check);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is notified before the dialog closes, and the dialog closes whatever
				// the host does.
				listener.onConfirm(PremiumDialog.this);
				dialog.dismiss();
			}
		});

		builder.setView(v);
		ViewGroup layoutTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView txtTitle = layoutTitle.findViewById(R.id.dialog_title);
		txtTitle.setText(R.string.dialog_premium_title);
		// The icon view is shown with whatever image the title layout already provides; nothing is
		// set here.
		layoutTitle.findViewById(R.id.dialog_title_icon).setVisibility(View.VISIBLE);

		builder.setCustomTitle(layoutTitle);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Instantiate the PremiumDialogListener so we can send events to the host
			listener = (PremiumDialogListener) context;
		} catch(ClassCastException e) {
			// The host doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}

	public interface PremiumDialogListener {
		void onConfirm(DialogFragment dialog);
	}
}
