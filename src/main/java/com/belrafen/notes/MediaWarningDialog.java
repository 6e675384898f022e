/*
 * Warning dialog that must be acknowledged by ticking a read-confirmation row before Continue
 * takes effect. When AppPreferences.warningFirstImageAndroid11 is set, it also offers four toggles
 * for copying photos, videos, audio and files. These are seeded from the matching preferences and
 * held in fields until Continue writes them back. The host activity must implement
 * MediaWarningListener, which is checked in onAttach. Continue notifies the host through onConfirm
 * and then dismisses, while Cancel only dismisses.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.notes.utils.AppPreferences;

public class MediaWarningDialog extends FullWidthDialogFragment {

    public interface MediaWarningListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Whether the read-confirmation row is ticked; Continue does nothing while this is false.
     */
    private boolean confirmed = false;
    /**
     * Working copies of the four copy-media choices; the row clicks edit them, and they are
     * written to preferences only on Continue.
     */
    private boolean copyPhotos;
    private boolean copyVideos;
    private boolean copyAudio;
    private boolean copyFiles;
    // Use this instance of the interface to deliver action events
    private MediaWarningListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Reset from preferences only on a fresh creation; when a saved state bundle is passed,
        // the current field values are left as they are.
        if (savedInstanceState == null) {
            confirmed = false;
            copyPhotos = AppPreferences.clonePhotos;
            copyVideos = AppPreferences.cloneVideos;
            copyAudio = AppPreferences.cloneAudio;
            copyFiles = AppPreferences.cloneFiles;
        }

        View rootView = View.inflate(context, R.layout.dialog_media_warning, null);
        final int resTitle;
        // In Android 11 mode the body shows the copies explanation plus four toggle rows;
        // otherwise it shows only the image warning text.
        if (AppPreferences.warningFirstImageAndroid11) {
            resTitle = R.string.dialog_title_use_copies;
            TextView tb = rootView.findViewById(R.id.msg_body);
            tb.setText(R.string.config_use_copies_of_media_android11);
            rootView.findViewById(R.id.msg_11).setVisibility(View.VISIBLE);
            final CheckBox cbP = rootView.findViewById(R.id.config_use_copies_of_photos_checkbox);
            cbP.setChecked(AppPreferences.clonePhotos);
            // Tapping the row flips the working value and mirrors it into the checkbox; the same
            // pattern repeats for videos, audio and files.
            rootView.findViewById(R.id.config_use_copies_of_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyPhotos = !copyPhotos;
                    cbP.setChecked(copyPhotos);
                }
            });
            final CheckBox cbV = rootView.findViewById(R.id.config_use_copies_of_videos_checkbox);
            cbV.setChecked(AppPreferences.cloneVideos);
            rootView.findViewById(R.id.config_use_copies_of_videos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyVideos = !copyVideos;
                    cbV.setChecked(copyVideos);
                }
            });
            final CheckBox cbA = rootView.findViewById(R.id.config_use_copies_of_audio_checkbox);
            cbA.setChecked(AppPreferences.cloneAudio);
            rootView.findViewById(R.id.config_use_copies_of_audio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyAudio = !copyAudio;
                    cbA.setChecked(copyAudio);
                }
            });
            final CheckBox cbF = rootView.findViewById(R.id.config_use_copies_of_files_checkbox);
            cbF.setChecked(AppPreferences.cloneFiles);
            rootView.findViewById(R.id.config_use_copies_of_files).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyFiles = !copyFiles;
                    cbF.setChecked(copyFiles);
                }
            });

        } else {
            resTitle = R.string.disclaimer_title;
            TextView tb = rootView.findViewById(R.id.msg_body);
            tb.setText(R.string.warning_images);
        }
        final CheckBox confirmCheckBox = rootView.findViewById(R.id.read_confirmation_checkbox);
        final TextView positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        confirmCheckBox.setChecked(confirmed);
        // Both colors are resolved once and captured by the confirmation listener, which swaps the
        // Continue text between them.
        final int colorAccent = AppPreferences.resolveColorAttr(context, R.attr.themeColorAccent);
        final int colorGrey = ContextCompat.getColor(context, R.color.colorGris);
        // Continue starts grey, signalling that it stays inactive until the confirmation row is
        // ticked.
        positiveButton.setTextColor(colorGrey);
        rootView.findViewById(R.id.read_confirmation_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips confirmed. The color change is only visual: the real gate is the
                // check at the top of the Continue listener.
                confirmed = !confirmed;
                confirmCheckBox.setChecked(confirmed);
                if (confirmed) {
                    positiveButton.setTextColor(colorAccent);
                } else {
                    positiveButton.setTextColor(colorGrey);
                }
            }
        });
        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes without saving the toggles or notifying the listener.
                dialog.dismiss();
            }
        });
        positiveButton.setText(R.string.continue_);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps before confirmation are ignored and leave the dialog open.
                if (!confirmed) {
                    return;
                }
                if (AppPreferences.warningFirstImageAndroid11) {
                    // The toggles are persisted under their numeric preference keys only in
                    // Android 11 mode; in the plain warning mode no preference changes.
                    AppPreferences.setBooleanPref(context, 59, copyPhotos);
                    AppPreferences.setBooleanPref(context, 60, copyVideos);
                    AppPreferences.setBooleanPref(context, 61, copyAudio);
                    AppPreferences.setBooleanPref(context, 62, copyFiles);
                }
                // The host is notified before dismissal, so it can still act on this dialog
                // instance.
                listener.onConfirm(MediaWarningDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(rootView);
        // Create the custom dialog title view
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(),
                R.layout.dialog_title,
                null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        title.setText(resTitle);
        ImageView titleIcon = titleView.findViewById(R.id.dialog_title_icon);
        titleIcon.setImageResource(R.drawable.ic_warning_red);
        titleIcon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleView);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        // Fails fast with ClassCastException when the host does not implement
        // MediaWarningListener, since Continue calls the listener unconditionally.
        super.onAttach(context);
        // Verify that the host context implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (MediaWarningListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
}
