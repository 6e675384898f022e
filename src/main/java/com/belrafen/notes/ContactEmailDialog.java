/*
 * Shows a one-button dialog that, when OK is pressed, opens a chooser for sending an email. If no
 * intent was handed in through setShareIntent, the click builds a support email whose recipient
 * carries the support code from AppPreferences, stores it in shareIntent and launches it. An
 * intent that was supplied is launched as it is.
 */
package com.belrafen.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

/**
 * Used for offering the email reply or support
 */
public class ContactEmailDialog extends FullWidthDialogFragment {
	/**
	 * Null until setShareIntent is called or until the first OK click builds the default email.
	 * Once set, it is reused by later clicks.
	 */
	private Intent shareIntent = null;

	void setShareIntent(Intent i) {
		shareIntent = i;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context con = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(con);
		View view = View.inflate(con, R.layout.dialog_confirm, null);
		TextView msg = view.findViewById(R.id.dialog_confirm_msg);
		String txt = getString(R.string.dialog_contact_email_text,
				getString(R.string.app_name), "3.11.1");
		msg.setText(txt);
		TextView no = view.findViewById(R.id.dialog_button_negative);
		// Only the positive button is used, so the negative one is hidden.
		no.setVisibility(View.GONE);
		TextView yes = view.findViewById(R.id.dialog_button_positive);
		yes.setText(android.R.string.ok);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// requireActivity throws if the fragment is no longer attached, so the click only
				// works while the dialog belongs to an activity.
				Activity ac = requireActivity();
				if (shareIntent == null) {
					String id = AppPreferences.getSupportCode(ac);
					// The recipient includes the license code from getSupportCode after a plus
					// sign.
					String mailTo = "notes.support+" + id + "@mail.example";
					String subject = "Sample " + ac.getString(R.string.app_name) + " 3.11.1";
					String body = ac.getString(R.string.contact_email_body);
					// The mailto selector limits the chooser to apps that handle mailto. The
					// ACTION_SEND intent still carries the recipient, subject and body extras.
					Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
					selectorIntent.setData(Uri.parse("mailto:"));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					shareIntent.putExtra(Intent.EXTRA_TEXT, body);
					shareIntent.setSelector(selectorIntent);
				}
				// Wrapping the intent in createChooser shows the app picker on every click, rather
				// than sending straight to a default app.
				ac.startActivity(Intent.createChooser(shareIntent, ac.getString(R.string.contact_email_chooser)));
				dialog.dismiss();
			}
		});

		builder.setView(view);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(R.string.contact_email_chooser);
        ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_feedback);
        icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleLayout);

		return builder.create();
	}
}
