/*
 * Builds an alert dialog that asks the user to switch on automatic backup, with its message picked
 * from AppPreferences flags. The host activity must implement AutoBackupListener. onAttach casts
 * the context to it and throws if it cannot, so the listener is set before any button can be
 * tapped. The positive button stores true under boolean preference 6, notifies the listener and
 * dismisses. The negative button only dismisses.
 */
package com.belrafen.notes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

/*
 * Prompt the user to enable automatic backup.
 */
public class AutoBackupDialog extends FullWidthDialogFragment {

    /**
     * Listener for handling the button that checks automatic backup.
     */
    public interface AutoBackupListener {
        /**
         * Called after the preference has been written, with this fragment as the argument.
         */
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    private AutoBackupListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(context);

        @SuppressLint("InflateParams") View msgLayout = View.inflate(
                context, R.layout.dialog_confirm, null);

        TextView msgTxt = msgLayout.findViewById(R.id.dialog_confirm_msg);
        // The flags are checked in order, so deleteOldVersionBackup wins: if it and offlineMode
        // are both true, the change message is shown and backupBlockedByNetwork is left untouched.
        if (AppPreferences.deleteOldVersionBackup) {
            msgTxt.setText(R.string.dialog_autobackup_change);
        } else if (AppPreferences.offlineMode) {
            msgTxt.setText(R.string.dialog_autobackup_connection);
            // Only this branch sets the shared flag, and nothing in this dialog clears it.
            AppPreferences.backupBlockedByNetwork = true;
        } else {
            msgTxt.setText(R.string.dialog_autobackup_msg);
        }
        // textSp16Px is a pixel size, hence COMPLEX_UNIT_PX rather than sp.
        msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp16Px);

        TextView laterText = msgLayout.findViewById(R.id.dialog_button_negative);
        laterText.setText(R.string.later);
        laterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView saveText = msgLayout.findViewById(R.id.dialog_button_positive);
        saveText.setText(R.string.check);
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the listener runs, so the host already sees the
                // new value inside onConfirm.
                AppPreferences.setBooleanPref(getContext(), 6, true);
                listener.onConfirm(AutoBackupDialog.this);
                getDialog().dismiss();
            }
        });

        builder.setView(msgLayout);

        @SuppressLint("InflateParams") ConstraintLayout titleLayout =
                (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) titleLayout.findViewById(R.id.dialog_title)).setText(R.string.dialog_autobackup_title);
        ImageView backupIcon = titleLayout.findViewById(R.id.dialog_title_icon);
        backupIcon.setImageResource(R.drawable.ic_sync_cloud);
        backupIcon.setVisibility(View.VISIBLE);

        builder.setCustomTitle(titleLayout);

        // Create the dialog
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // A host that does not implement the interface fails here, at attach time, instead of
            // on the first button tap.
            this.listener = (AutoBackupListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
