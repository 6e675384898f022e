/*
 * Shows a titled message with a single OK button and an optional title icon, all given as resource
 * ids. setTitleAndMessage and setIcon store the ids. onSaveInstanceState writes them to the
 * bundle, and onCreateDialog reads them back after the fragment is recreated, before building the
 * views.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

public class MessageDialog extends FullWidthDialogFragment {

	private int messageRes, titleRes, iconRes;
	/**
	 * Set only by setIcon or by a saved icon entry. When it is false, the title icon is left as
	 * the layout defines it.
	 */
	private boolean hasIcon = false;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dialog.dismiss();
	}

	public void setTitleAndMessage(int title, int message) {
		titleRes = title;
		messageRes = message;
	}

	public void setIcon(int id) {
		iconRes = id;
		hasIcon = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("msg", messageRes);
		outState.putInt("title", titleRes);
		// The icon key is written only when an icon was set. onCreateDialog uses whether the key
		// is present to restore hasIcon.
		if (hasIcon) {
			outState.putInt("icon", iconRes);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context con = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(con);

		// A non-null bundle means the fragment is being recreated, so the saved ids replace
		// whatever the fields held.
		if (savedInstanceState != null) {
			messageRes = savedInstanceState.getInt("msg");
			titleRes = savedInstanceState.getInt("title");
			hasIcon = savedInstanceState.containsKey("icon");
			if (hasIcon) {
				iconRes = savedInstanceState.getInt("icon");
			}
		}

		// message text view
		View view = View.inflate(con, R.layout.dialog_confirm, null);
		TextView msg = view.findViewById(R.id.dialog_confirm_msg);
		msg.setText(messageRes);
		// The size is given in pixels because getDimension already converts the dimension resource
		// to pixels.
		msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				con.getResources().getDimension(R.dimen.text_sp17));

		view.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
		TextView yes = view.findViewById(R.id.dialog_button_positive);
		yes.setText(android.R.string.ok);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		builder.setView(view);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(titleRes);

		if (hasIcon) {
			ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
			icon.setImageResource(iconRes);
			icon.setVisibility(View.VISIBLE);
			// Only the grid icon is tinted with the theme's accent color; other icons keep their
			// drawn colors.
			if (iconRes == R.drawable.ic_grid)
				icon.setColorFilter(AppPreferences.resolveColorAttr(con, R.attr.themeColorAccent));
		}

        builder.setCustomTitle(titleLayout);

		return builder.create();
	}

}
