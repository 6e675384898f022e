/*
 * Shows a confirmation dialog with one checkbox per label, lets the user pick which labels to act
 * on, and reports the choice to the hosting activity. The caller sets the labels and a title
 * string resource before showing it. onCreateDialog builds the rows, and each click recomputes the
 * checked indices and recolours the delete button. Pressing delete calls the host's onConfirm,
 * which can then read getCheckedOptions. Labels, title and checked indices go through the
 * saved-instance bundle so they survive recreation, and without labels the dialog dismisses itself
 * in onStart.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckboxesDialog extends FullWidthDialogFragment {

    /**
     * Callback the host activity must implement; onConfirm receives this fragment so the host can
     * call getCheckedOptions on it.
     */
    public interface DialogCheckboxesListener {
        void onConfirm(DialogFragment dialogFragment);
    }
    /**
     * Attaching to a context that is not a DialogCheckboxesListener fails here with a
     * ClassCastException naming that context, rather than later on the delete click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /* Verify that the host activity implements the callback interface */
        try {
            // Instantiate the listener so we can send events to the host
            listener = (DialogCheckboxesListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DialogCheckboxesListener");
        }
    }
    private DialogCheckboxesListener listener;

    private TextView positiveButton;
    private LinearLayout container;
    private String[] labels;
    /**
     * Label indices, taken from the checkbox tags, of the checked rows in label order; an empty
     * list when the rows are built means every row starts checked.
     */
    private ArrayList<Integer> checkedOptions;
    /**
     * View ids generated for each checkbox, in label order, so collectChecked can find the boxes
     * again inside the container.
     */
    private List<Integer> checkBoxIds;
    /**
     * String resource id of the title, later passed to TextView.setText.
     */
    private int title;
    private int accentColor;
    private int greyColor;
    private int hintColor;
    /**
     * Gates the delete button: while false its click does nothing. It starts true and is
     * recomputed only by updateSelection after a checkbox click.
     */
    private boolean hasSelection = true;
    /**
     * Set when onCreateDialog finds no labels, so onStart can dismiss the empty dialog.
     */
    private boolean noLabels = false;

    /**
     * Rebuilds checkedOptions from the current checkbox states; with labels {A, B, C} and only A
     * and C ticked, the list becomes [0, 2].
     */
    private void collectChecked() {
        checkedOptions.clear();
        for(int id: checkBoxIds) {
            CheckBox checkBox = container.findViewById(id);
            if(checkBox.isChecked())
                checkedOptions.add((Integer)checkBox.getTag());
        }
    }

    /**
     * Runs on every checkbox click. With nothing checked, the delete button is recoloured as
     * disabled (hint colour in night mode, grey otherwise) and hasSelection blocks confirmation;
     * otherwise the button gets the accent colour.
     */
    private void updateSelection() {
        collectChecked();
        if(checkedOptions.isEmpty()) {
            hasSelection = false;
            if(AppPreferences.nightMode)
                positiveButton.setTextColor(hintColor);
            else
                positiveButton.setTextColor(greyColor);
        } else {
            hasSelection = true;
            positiveButton.setTextColor(accentColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog built without labels has no content, so it is closed as soon as it starts.
        if(noLabels) {
            if(dialog != null)
                dialog.dismiss();
        }
    }

    public void setTitle(int title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
        outState.putStringArray("labels", labels);
        outState.putInt("title", title);
    }

    /**
     * Returns the live list rather than a copy, so it reflects the state at the last
     * collectChecked call.
     */
    List<Integer> getCheckedOptions() {
        return checkedOptions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        accentColor = AppPreferences.resolveColorAttr(context, R.attr.themeColorAccent);
        greyColor = ContextCompat.getColor(context, R.color.colorGris);
        hintColor = ContextCompat.getColor(context, R.color.textHintDialog);

        View rootView = View.inflate(context, R.layout.dialog_checkboxes, null);
        container = rootView.findViewById(R.id.container);

        //Get labels and state back on rotations
        if(savedInstanceState != null && savedInstanceState.containsKey("labels")) {
            // Restored values replace whatever setLabels or setTitle stored before the recreation.
            labels = savedInstanceState.getStringArray("labels");
            title= savedInstanceState.getInt("title");
            checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");
        }

        if(labels != null) {
            int size = labels.length;
            checkBoxIds = new ArrayList<>(size);
            if(checkedOptions == null)
                checkedOptions = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                LinearLayout cellBox = (LinearLayout) View.inflate(context, R.layout.cell_checkbox, null);
                ((TextView) cellBox.findViewById(R.id.checkboxcell_label)).setText(labels[i]);
                CheckBox checkBox = cellBox.findViewById(R.id.checkboxcell_checkbox);
                // An empty list checks every row, otherwise only the saved indices; with a saved
                // [1] only the second row starts checked.
                checkBox.setChecked(checkedOptions.isEmpty() || checkedOptions.contains(i));
                // Every row is inflated from the same layout, so each box gets a fresh id to be
                // found individually in the container.
                checkBox.setId(NoteUtils.generateViewId());
                checkBoxIds.add(checkBox.getId());
                // The tag holds the label index that collectChecked reports.
                checkBox.setTag(i);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSelection();
                    }
                });
                container.addView(cellBox);
            }

            // Syncs checkedOptions with the initial check states before any click happens.
            collectChecked();

            //Button cancel
            TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
            negativeButton.setText(R.string.cancel);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            //Button delete
            positiveButton = rootView.findViewById(R.id.dialog_button_positive);
            positiveButton.setText(R.string.delete);
            // Confirms only while at least one row is checked; the listener runs before the
            // dismiss, so it can still read the selection from this fragment.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasSelection) {//has selection
                        listener.onConfirm(CheckboxesDialog.this);
                        dialog.dismiss();
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(rootView);

            ConstraintLayout titleRoot = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
            TextView titleView = titleRoot.findViewById(R.id.dialog_title);
            titleView.setText(title);
            builder.setCustomTitle(titleRoot);

            return builder.create();
        } else { //No labels defined, dismiss the dialog
            noLabels = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            return builder.create();
        }
    }

    void setLabels(String[] labels) {
        this.labels = labels;
    }
}
