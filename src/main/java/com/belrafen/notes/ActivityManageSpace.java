/*
 * Lets the user pick which storage items to delete, with one checkbox per entry of the
 * delete_labels array and each box tagged with its index. The indexes of checked boxes are kept in
 * checkedOptions. That list is rebuilt on every click, saved across recreation and handed to a
 * ConfirmDialog. The delete button opens that dialog only while canDelete is true. When the dialog
 * confirms, onConfirm passes the same index list to NoteUtils.applyStorageChecks, shows the
 * outcome and closes the screen.
 */
package com.belrafen.notes;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.utils.NoteUtils;

import java.util.ArrayList;

public class ActivityManageSpace extends AppCompatActivity implements ConfirmDialog.OnConfirmListener {
    /**
     * View ids generated in onCreate, in option order; since every cell is inflated from one
     * layout, these ids are how each checkbox is found again.
     */
    ArrayList<Integer> checkBoxIds;
    /**
     * Indexes of the checked options, in ascending order because checkBoxIds is walked in creation
     * order.
     */
    ArrayList<Integer> checkedOptions;
    boolean canDelete = true;
    TextView positiveButton;

    private void collectCheckedIds() {
        checkedOptions.clear();
        for(Integer checkBoxId : checkBoxIds) {
            CheckBox option = findViewById(checkBoxId);
            if (option.isChecked()) {
                checkedOptions.add((Integer) option.getTag());
            }
        }
    }
    /**
     * Recomputes the list and keeps canDelete and the button colour in step with it: grey and
     * disabled when nothing is checked.
     */
    private void updateDeleteEnabled() {
        collectCheckedIds();
        if (checkedOptions.isEmpty()) {
            canDelete = false;
            positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorGris));
        } else {
            canDelete = true;
            positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.themeColorAccent));
        }
    }

    private void showDeleteConfirm() {
        // Because the list is ascending, its first entry is 0 only when option 0 is checked.
        // Option 0 unchecked picks dialog_delete_all_files, option 0 alone picks
        // dialog_delete_just_db, and option 0 with others keeps dialog_delete_all; for example [0,
        // 2] gives dialog_delete_all. get(0) needs a non-empty list.
        boolean disconnectedFilesOnly = checkedOptions.get(0) == 0;
        int textCode = R.string.dialog_delete_all;
        if (!disconnectedFilesOnly) {
            textCode = R.string.dialog_delete_all_files;
        } else if (checkedOptions.size() == 1) {
            textCode = R.string.dialog_delete_just_db;
        }
        // show throws IllegalStateException once the fragment manager's state is saved; the dialog
        // is then skipped without a message.
        try {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setResources(R.string.dialog_confirm_delete, textCode,
                    R.string.delete);
            dialog.setIconRes(R.drawable.ic_delete);
            dialog.setPositionList(checkedOptions);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "DialogConfirm");
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);
        setTitle(R.string.app_name);
        LinearLayout manage_space_container = findViewById(R.id.manage_space_container);
        String[] deleteOptions = getResources().getStringArray(R.array.delete_labels);
        int total = deleteOptions.length;
        checkBoxIds = new ArrayList<>(total);
        checkedOptions = new ArrayList<>(total);
        // A restored selection replaces the empty list, so the boxes below come back as the user
        // left them.
        if (savedInstanceState != null) {
            checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");
        }
        for (int i = 0; i < total; i++) {
            LinearLayout checkbox_with_label = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.cell_checkbox, null);
            ((TextView)checkbox_with_label.findViewById(R.id.checkboxcell_label)).setText(
                    deleteOptions[i]);
            CheckBox checkBox = checkbox_with_label.findViewById(R.id.checkboxcell_checkbox);
            // With no selection, as on a first start, every box starts checked; otherwise only
            // listed indexes are, so a saved [1, 3] checks boxes 1 and 3.
            checkBox.setChecked(checkedOptions.isEmpty() ||
                    checkedOptions.contains(i));
            // Each cell comes from the same layout, so a fresh id is needed to look the box up
            // later; the tag carries the option index that ends up in checkedOptions.
            checkBox.setId(NoteUtils.generateViewId());
            checkBoxIds.add(checkBox.getId());
            checkBox.setTag(i);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDeleteEnabled();
                }
            });
            manage_space_container.addView(checkbox_with_label);
        }
        collectCheckedIds();

        TextView negativeButton = findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        positiveButton = findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.delete);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canDelete)
                showDeleteConfirm();
            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("checkedOptions", checkedOptions);
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirm = (ConfirmDialog) dialog;
            // Acts only on the delete confirmation, whose position list was set in
            // showDeleteConfirm; the screen closes 1.5 s after the result toast.
            if (confirm.getPositiveRes() == R.string.delete) {
                boolean deleteOk = NoteUtils.applyStorageChecks(this, confirm.getPositionList());
                Toast.makeText(this, deleteOk ? R.string.config_msg_deleted_ok : R.string.config_msg_deleted_ko, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
            }
        }
    }
}
