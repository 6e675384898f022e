/*
 * Shows a dialog for three PDF export settings: page margin, text reduction percentage and image
 * reduction percentage. All three are written as preferences only when every value passes the OK
 * button's checks. An empty field falls back to the matching AppPreferences default. A margin
 * outside 0.5 to 5 turns the warning text red and keeps the dialog open. A reduction outside 1 to
 * 100 also keeps it open, but shows no message. The title reuses the shared dialog title layout,
 * with an icon tinted in the accent colour.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

public class PdfOptionsDialog extends FullWidthDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = View.inflate(context, R.layout.dialog_config_pdf, null);

        final EditText marginInput = view.findViewById(R.id.edit_margin);
        final EditText reducTxtInput = view.findViewById(R.id.edit_text_reduction);
        final EditText reducImgInput = view.findViewById(R.id.edit_img_reduction);
        final TextView warningTV = view.findViewById(R.id.warning_margin);

        String unit;
        if (AppPreferences.useMetricSystem) {
            unit = getString(R.string.cm);
            marginInput.setText(String.valueOf(AppPreferences.defaultPageMargin));
            reducTxtInput.setText(String.valueOf(AppPreferences.defaultTextReduction));
            reducImgInput.setText(String.valueOf(AppPreferences.defaultImageReduction));
        } else {
            unit = getString(R.string.cm);
        }
        // The warning text shows the same bounds, 0.5 and 5, that the save check enforces.
        warningTV.setText(getString(R.string.page_margin_warning, 0.5f, 5f, unit));

        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfOptionsDialog.this.dialog.dismiss();
            }
        });

        TextView okButton = view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.save);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String marginText = marginInput.getText().toString();
                // Text that is not a number makes parseFloat throw NumberFormatException.
                float margin = marginText.isEmpty() ? AppPreferences.defaultPageMargin : Float.parseFloat(marginText);

                // The condition is written in negated form so that NaN, which fails every
                // comparison, is also rejected. For example, 0.4 is refused and 5 is accepted.
                if (!(margin >= 0.5f && margin <= 5f)) {
                    warningTV.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    return;
                }

                String textReductionText = reducTxtInput.getText().toString();
                int textReduction = textReductionText.isEmpty() ? AppPreferences.defaultTextReduction : Integer.parseInt(textReductionText);

                String imageReductionText = reducImgInput.getText().toString();
                int imageReduction = imageReductionText.isEmpty() ? AppPreferences.defaultImageReduction : Integer.parseInt(imageReductionText);

                // For example, 0 or 101 in either field makes the save return without storing
                // anything or showing a message.
                if (textReduction <= 0 || textReduction > 100 || imageReduction <= 0 || imageReduction > 100)
                    return;

                // Nothing is written until all checks have passed, so a partly valid form leaves
                // every stored value unchanged.
                AppPreferences.setFloatPref(context, 78, margin);
                AppPreferences.setIntPref(context, 79, textReduction);
                AppPreferences.setIntPref(context, 80, imageReduction);

                PdfOptionsDialog.this.dialog.dismiss();
            }
        });

        builder.setView(view);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView titleTextView = titleView.findViewById(R.id.dialog_title);
        titleTextView.setText(NoteUtils.capitalize(getString(R.string.pdf_options)));

        ImageView titleIcon = titleView.findViewById(R.id.dialog_title_icon);
        titleIcon.setImageResource(R.drawable.ic_pdf_options);
        titleIcon.setColorFilter(AppPreferences.accentColor);
        titleIcon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleView);

        return builder.create();
    }
}
