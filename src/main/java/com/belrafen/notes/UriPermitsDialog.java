/*
 * Shows an information-only dialog that states how many file access permits remain, followed by a
 * bold list of the shared media folders that apply to the purchased packs. The caller sets the
 * remaining count before showing. The count is saved in the instance state and read back in
 * onCreateDialog, so the message stays correct after recreation. The only button is OK, which
 * dismisses the dialog.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

public class UriPermitsDialog extends FullWidthDialogFragment {

    /**
     * Count inserted into the warning string; it stays 0 if it was never set and nothing was
     * restored.
     */
    private int remainingPermits;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog.dismiss();
    }

    public void setRemainingPermits(int remainingPermits) {
        this.remainingPermits = remainingPermits;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("numRemainingPermits", remainingPermits);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (savedInstanceState != null)
            remainingPermits = savedInstanceState.getInt("numRemainingPermits");

        View rootView = View.inflate(context, R.layout.dialog_confirm, null);

        TextView messageBodyView = rootView.findViewById(R.id.dialog_confirm_msg);
        String bodyText = getString(R.string.dialog_warning_uri_permits, remainingPermits);
        // Pictures is always listed, Movies only with the media pack, and Documents and Downloads,
        // marked with (?), with either the media pack or the media files pack. With neither pack,
        // the bold part is just a newline plus the pictures folder name.
        String boldText = "\n"+ Environment.DIRECTORY_PICTURES;
        if(AppPreferences.hasMediaPack)
            boldText += "\n"+Environment.DIRECTORY_MOVIES;
        if(AppPreferences.hasMediaPack || AppPreferences.hasMediaFilesPack) {
            boldText += "\n" + Environment.DIRECTORY_DOCUMENTS + " (?)";
            boldText += "\n" + Environment.DIRECTORY_DOWNLOADS +" (?)";
        }
        //The directory list is shown in bold after the message
        String fullText = bodyText + boldText;
        SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);
        // The bold span starts right after the message body and runs to the end, so it covers
        // exactly the folder list including its leading newline. SPAN_EXCLUSIVE_EXCLUSIVE keeps it
        // from growing over text inserted at either edge.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), bodyText.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageBodyView.setText(spannable);

        //No cancel
        rootView.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        TextView positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(android.R.string.ok);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setView(rootView);

        ConstraintLayout titleRoot = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleView = titleRoot.findViewById(R.id.dialog_title);
        titleView.setText(R.string.file_permissions_title);
        ImageView titleImg = titleRoot.findViewById(R.id.dialog_title_icon);
        titleImg.setImageResource(R.drawable.ic_media_file);
        titleImg.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleRoot);

        return builder.create();
    }
}
