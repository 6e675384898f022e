/*
 * Asks for a password and hands the confirmation to the host activity, which can then read the
 * text through getPassword(). Before showing the dialog, the caller sets the title, message and
 * button resources and may call requireLongPassword(). onAttach() casts the host to
 * PasswordDialogListener. Every text change runs updateStrengthColor(), which sets both the flag
 * that the positive button checks and that button's color; onStart() resets it to the disabled
 * state. On confirmation the keyboard is hidden, the listener is called and the dialog closes.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.notes.utils.AppPreferences;

public class PasswordDialog extends FullWidthDialogFragment {

	/**
	 * Found in onCreateDialog(); updateStrengthColor() needs it, so it must not run before the
	 * view exists.
	 */
	private TextView positiveButton;
	private EditText input;
	private PasswordDialogListener listener;
	private Context context;
	/**
	 * Read by the positive button's click handler; a click while false does nothing.
	 */
	private boolean positiveEnabled = false;
	private boolean longRequired = false; // Password with minimum 4 chars
	private int titleRes;
	private int messageRes;
	private int positiveRes;

	/**
	 * Enabled at 8 or more characters, or at 4 or more when longRequired is set; for example, 5
	 * characters enable the button only with longRequired. The length counts the untrimmed text,
	 * while getPassword() trims it.
	 */
	private void updateStrengthColor(int length) {
		if((longRequired && length > 3) || length > 7) {
			positiveEnabled = true;
			positiveButton.setTextColor(AppPreferences.accentColor);
		} else {
			positiveEnabled = false;
			if(AppPreferences.nightMode) {
				positiveButton.setTextColor(AppPreferences.textHintColor);
			} else {
				positiveButton.setTextColor(AppPreferences.grayColor);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart() follows onCreateDialog(), so the button exists here and the dialog opens in
		// the disabled state.
		updateStrengthColor(0);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Only the three resource ids are written, under the keys read back in onCreateDialog().
		bundle.putInt("title", titleRes);
		bundle.putInt("msg", messageRes);
		bundle.putInt("posButton", positiveRes);
	}

	/**
	 * Leading and trailing spaces are removed. input exists only after onCreateDialog() has built the view.
	 */
	String getPassword() {
		return input.getText().toString().trim();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = requireContext();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

		if(savedInstanceState != null) {
			titleRes = savedInstanceState.getInt("title");
			messageRes = savedInstanceState.getInt("msg");
			positiveRes = savedInstanceState.getInt("posButton");
		}
		View v = View.inflate(context, R.layout.dialog_pwd, null);
		TextView txtMsg = v.findViewById(R.id.dialog_pwd_text);
		// A message resource of 0 hides the message line.
		if(messageRes == 0) {
			txtMsg.setVisibility(View.GONE);
		} else {
			txtMsg.setText(messageRes);
		}
		input = v.findViewById(R.id.dialog_pwd_edit);
		if(longRequired) {
			input.setHint(R.string.lock_instructions);
		}
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateStrengthColor(s.length());
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done only hides the keyboard and clears focus; it does not confirm. Returning
				// true marks the action as handled.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					v.clearFocus();
					return true;
				}
				return false;
			}
		});
		// Cancel button
		TextView btnNegative = v.findViewById(R.id.dialog_button_negative);
		btnNegative.setText(R.string.cancel);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Enabled => password is set
		// Disabled => password is required
		positiveButton = v.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(positiveRes);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While disabled, the click is ignored and the dialog stays open.
				if(positiveEnabled) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					// The host is notified before dismiss(), so its onConfirm() runs while the
					// dialog is still shown.
					listener.onConfirm(PasswordDialog.this);
					dialog.dismiss();
				}
			}
		});
		builder.setView(v);
		ViewGroup layoutTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
		TextView txtTitle = layoutTitle.findViewById(R.id.dialog_title);
		txtTitle.setText(titleRes);
		// Setup icon
		ImageView imgViewIcon = layoutTitle.findViewById(R.id.dialog_title_icon);
		imgViewIcon.setImageResource(R.drawable.ic_private);
		imgViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.textBlack));
		imgViewIcon.setVisibility(View.VISIBLE);

		builder.setCustomTitle(layoutTitle);
		return builder.create();
	}

	int getPositiveRes() {
		return positiveRes;
	}

	boolean isLongRequired() {
		return longRequired;
	}

	/**
	 * Set resources for title, message and positive button text.
	 */
	public void setDialogResources(int titleRes, int msgRes, int positiveRes) {
		this.titleRes = titleRes;
		this.messageRes = msgRes;
		this.positiveRes = positiveRes;
	}

	/**
	 * Accept passwords of at least 4 characters and show the matching hint.
	 */
	void requireLongPassword() {
		// Must be called before onCreateDialog() for the hint to appear; the flag is not written
		// to the bundle.
		longRequired = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the PasswordDialogListener so we can send events to the host
			listener = (PasswordDialogListener) context;
		} catch(ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}

	public interface PasswordDialogListener {
		void onConfirm(androidx.fragment.app.DialogFragment dialog);
	}
}
