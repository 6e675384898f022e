/*
 * Shows a single-choice list of radio buttons and applies the index the user picks. The caller
 * sets the title, labels, optional texts, icon, option key and default value before showing the
 * dialog. These values are saved in onSaveInstanceState() and read back in onCreateDialog(). A
 * click stores the index and writes it to AppPreferences when optionKey is positive. It then
 * either shows the matching text in the supplied TextView or notifies the host activity through
 * OptionsDialogListener, and closes the dialog. onResume() scrolls the list so that the checked
 * button is visible.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.notes.utils.AppPreferences;

public class OptionsDialog extends FullWidthDialogFragment {

	public interface OptionsDialogListener {
		void onConfirm(androidx.fragment.app.DialogFragment dialog);
	}

	private TextView textView;
	/**
	 * Set only when a label's index matches the current value; it stays null when no button starts
	 * checked.
	 */
	private RadioButton checkedButton;
	private ScrollView scrollView;
	private OptionsDialogListener listener;
	private boolean hasIcon = false;

	private int titleRes;
	private String[] labels;
	private String[] texts;
	private int iconRes;

	/**
	 * -1 means no preference; the key is used both to read the current setting and, when positive,
	 * to store the new choice.
	 */
	int optionKey = -1;
	/**
	 * Fallback index when no stored setting exists, and afterwards the last picked index, which
	 * the host reads through getOptionValue().
	 */
	private int optionValue = -1;

	@Override
	public void onResume() {
		super.onResume();
		if(checkedButton != null) {
			// Scroll to the checked option
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, checkedButton.getTop());
				}
			});
		}
	}

	void setOptionValue(int value) {
		optionValue = value;
	}

	public void setTitle(int titleRes) {
		this.titleRes = titleRes;
	}

	int getOptionValue() {
		return optionValue;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		View v = View.inflate(context, R.layout.dialog_options, null);
		scrollView = v.findViewById(R.id.dialog_options_scroll);
		RadioGroup radioGroup = v.findViewById(R.id.radio_group);
		Resources res = getResources();
		int verticalPadding = AppPreferences.dp4Px * 4;
		int rightPadding = AppPreferences.dp6Px;
		int textSize = (int) res.getDimension(R.dimen.text_sp17);
		int leftRBButtonPadding;
		// Applies to API levels below 17 (JELLY_BEAN_MR1).
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// API 16 and lower need a larger left padding (dimen/rbPaddingLeftAPI16)
			leftRBButtonPadding = (int) res.getDimension(R.dimen.rbPaddingLeftAPI16);
		} else {
			leftRBButtonPadding = rightPadding;
		}
		int textColor = ContextCompat.getColor(context, R.color.textDialog);

		// Keys must match those written in onSaveInstanceState(). The presence of "icon" alone restores hasIcon,
		// because onSaveInstanceState() writes it only when an icon was set.
		if(savedInstanceState != null) {
			titleRes = savedInstanceState.getInt("title");
			labels = savedInstanceState.getStringArray("labels");
			texts = savedInstanceState.getStringArray("texts");
			optionKey = savedInstanceState.getInt("optionKey");
			optionValue = savedInstanceState.getInt("optionValue");
			hasIcon = savedInstanceState.containsKey("icon");
			if(hasIcon) {
				iconRes = savedInstanceState.getInt("icon");
			}
		}
		// Null arrays become empty so the loop and onSaveInstanceState() still work; with no
		// labels the dialog shows only Cancel.
		if(labels == null) {
			labels = new String[0];
		}
		if(texts == null) {
			texts = new String[0];
		}

		// A stored setting takes precedence, and -1 falls back to optionValue; for example, a
		// stored 2 checks the third button.
		int optValue = AppPreferences.getFilterSetting(optionKey);
		if(optValue == -1) {
			optValue = optionValue;
		}

		int l = labels.length;
		for(int i = 0; i < l; i++) {
			String title = labels[i];
			RadioButton radioButton = new RadioButton(context);
			radioButton.setPadding(leftRBButtonPadding, verticalPadding, rightPadding, verticalPadding);
			radioButton.setGravity(Gravity.CENTER_VERTICAL);
			radioButton.setText(title);
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			radioButton.setTextColor(textColor);
			// The index is kept in the tag so the shared click handler knows which option was
			// chosen.
			radioButton.setTag(i);
			// An out-of-range value checks no button, so onResume() does not scroll.
			if(i == optValue) {
				radioButton.setChecked(true);
				checkedButton = radioButton;
			}
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int newOptValue = ((int) view.getTag());
					optionValue = newOptValue;
					// Set preference
					if(optionKey > 0) {
						// Key 18 is stored as a boolean: index 1 becomes true and every other
						// index false.
						if(optionKey == 18) {
							AppPreferences.setBooleanPref(context, optionKey, newOptValue == 1);
						} else {
							AppPreferences.setIntPref(context, optionKey, newOptValue);
						}
					}
					// Update the text view or notify the listener
					if(textView != null) {
						// When a text view is used, texts needs an entry for every label index.
						String text = texts[newOptValue];
						textView.setText(text);
					} else {
						// listener is assigned in onAttach() only when no text view was set, so exactly
						// one of these two paths applies.
						listener.onConfirm(OptionsDialog.this);
					}
					dialog.dismiss();
				}
			});
			radioGroup.addView(radioButton);
		}
		// Setup cancel button
		TextView btnNegative = v.findViewById(R.id.dialog_button_negative);
		btnNegative.setText(R.string.cancel);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// No positive button
		v.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);

		// Build dialog
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setView(v);
		ViewGroup layoutTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
		TextView txtTitle = layoutTitle.findViewById(R.id.dialog_title);
		// titleRes is a string resource id, so it must be set or restored before this point.
		txtTitle.setText(titleRes);
		// Setup icon
		if(hasIcon) {
			ImageView imgViewIcon = layoutTitle.findViewById(R.id.dialog_title_icon);
			imgViewIcon.setImageResource(iconRes);
			imgViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.textBlack));
			imgViewIcon.setVisibility(View.VISIBLE);
		}

		builder.setCustomTitle(layoutTitle);
		return builder.create();
	}

	void setTexts(String[] texts) {
		this.texts = texts;
	}

	public void setIcon(int resId) {
		this.iconRes = resId;
		hasIcon = true;
	}

	/**
	 * Turning the icon off leaves iconRes unchanged, and onSaveInstanceState() then skips the
	 * "icon" key.
	 */
	void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("title", titleRes);
		bundle.putStringArray("labels", labels);
		bundle.putStringArray("texts", texts);
		bundle.putInt("optionKey", optionKey);
		bundle.putInt("optionValue", optionValue);
		if(hasIcon) {
			bundle.putInt("icon", iconRes);
		}
	}

	void setOptionKey(int optionKey) {
		this.optionKey = optionKey;
	}

	void setLabels(String[] titles) {
		this.labels = titles;
	}

	void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// textView is not saved in the bundle, so after the fragment is recreated it is null and
		// the host must implement the listener.
		if(textView == null) {
			// Verify that the host activity implements the callback interface
			try {
				// Instantiate the OptionsDialogListener so we can send events to the host
				listener = (OptionsDialogListener) context;
			} catch(ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
			}
		}
	}
}
