/*
 * Shows a dialog for choosing one of three back-button behaviours, indexed 0 to 2, and saves the
 * chosen index as an int preference. The highlighted choice is kept twice, as the index
 * activeButton and as the activated view activeView, and setActiveButton keeps the two in step.
 * The attach flag is set with enableAttach. It hides the settings footnote, and when it is set at
 * attach time it makes onAttach require the host to implement BackButtonListener, which is then
 * notified after a save. Both attach and the current index are carried across recreation in the
 * saved state bundle.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.utils.AppPreferences;

public class BackButtonDialog extends FullWidthDialogFragment {
    /**
     * activeView must be non-null before setActiveButton runs, because that method deactivates it
     * first.
     */
    private View saveOption, cancelOption, blockOption, activeView;
    private boolean attach = false;
    /**
     * Index of the highlighted option: 0 for save, 1 for cancel, 2 for block, matching the cases
     * in setActiveButton.
     */
    private int activeButton;

    private BackButtonListener listener;

    public interface BackButtonListener {
        void onConfirm(DialogFragment dialog);
    }

    /**
     * Clears the old highlight before setting the new one, so only one option stays activated. An
     * index outside 0 to 2 is still stored, but no view is activated and activeView keeps the old,
     * now inactive view. For example, -1 leaves nothing highlighted.
     */
    private void setActiveButton(int newButton) {
        activeButton = newButton;
        activeView.setActivated(false);
        switch (newButton) {
            case 0:
                saveOption.setActivated(true);
                activeView = saveOption;
                break;
            case 1:
                cancelOption.setActivated(true);
                activeView = cancelOption;
                break;
            case 2:
                blockOption.setActivated(true);
                activeView = blockOption;
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("attach", attach);
        outState.putInt("activeButton", activeButton);
    }

    /**
     * Call this before the fragment is attached, because onAttach reads the flag to decide whether
     * to look up the listener.
     */
    void enableAttach() {
        attach = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A restored state takes priority. A fresh dialog starts from the stored preference
        // AppPreferences.editBackButtonOption.
        if (savedInstanceState != null) {
            attach = savedInstanceState.getBoolean("attach");
            activeButton = savedInstanceState.getInt("activeButton");
        } else {
            activeButton = AppPreferences.editBackButtonOption;
        }

        View view = View.inflate(context, R.layout.dialog_config_back_button, null);

        TextView moreSettingsTextView = view.findViewById(R.id.footnote_settings);
        // In attach mode the footnote is hidden. Otherwise it is filled through a format string
        // with the name of the note options screen.
        if (attach) {
            moreSettingsTextView.setVisibility(View.GONE);
        } else {
            moreSettingsTextView.setText(getString(R.string.dialog_footnote_more_settings,
                    getString(R.string.config_note_options)));
        }

        saveOption = view.findViewById(R.id.icon_back_save);
        cancelOption = view.findViewById(R.id.icon_back_cancel);
        blockOption = view.findViewById(R.id.icon_back_block);
        // Seeds activeView so that the first setActiveButton call has a view to deactivate.
        activeView = saveOption;
        setActiveButton(activeButton);

        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option row carries its index as a String tag, so a row tagged "2" selects
                // the block option. A tag that is not a number makes parseInt throw
                // NumberFormatException.
                setActiveButton(Integer.parseInt((String) view.getTag()));
            }
        };

        View saveOpt = view.findViewById(R.id.option_save);
        saveOpt.setOnClickListener(iconClickListener);
        View cancelOpt = view.findViewById(R.id.option_cancel);
        cancelOpt.setOnClickListener(iconClickListener);
        View blockOpt = view.findViewById(R.id.option_block);
        blockOpt.setOnClickListener(iconClickListener);

        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackButtonDialog.this.dialog.dismiss();
            }
        });

        TextView okButton = view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.save);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves only a non-negative index. In attach mode the listener is notified before
                // the dialog is dismissed.
                if (activeButton > -1) {
                    AppPreferences.setIntPref(context, 68, activeButton);
                    if (attach)
                        listener.onConfirm(BackButtonDialog.this);
                    BackButtonDialog.this.dialog.dismiss();
                }
            }
        });

        builder.setView(view);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleTextView = titleView.findViewById(R.id.dialog_title);
        titleTextView.setText(R.string.title_config_back_button);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without attach the listener stays null. The OK handler only calls it when attach is
        // true.
        if (attach) {
            try {
                listener = (BackButtonListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }
}
