/*
 * Shows a grid of colour swatches and hands the confirmed choice to the host, which must implement
 * ColorPickListener. One of three palettes is drawn: folder colours, note background colours, or
 * named colours, picked by two flags that are set before the dialog is shown. The initial index
 * lives in selectedColorId, the highlighted index in the adapter's selectedId, and the chosen
 * swatch in selectedView. The host reads the swatch's integer tag through getSelectedColorTag from
 * its onConfirm. The flags and selectedColorId are kept across recreation in the saved state
 * bundle.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.model.NoteColors;
import com.belrafen.notes.utils.AppPreferences;

public class ColorPickerDialog extends FullWidthDialogFragment {
    private Context context;

    /**
     * The selected swatch gets an accentColor stroke and every other swatch gets
     * defaultStrokeColor.
     */
    private int accentColor, defaultStrokeColor;

    private boolean folderColors = false;
    private boolean notesBgColor = false;

    private int selectedColorId;

    /**
     * The TextView of the chosen swatch. It is set both by a grid click and by getView when it
     * draws the highlighted index.
     */
    private View selectedView = null;

    private GridView colorGrid;

    private ColorPickListener listener;

    /**
     * Returns the grid position stored as the swatch tag, or 0 if no swatch has been selected or
     * drawn highlighted yet.
     */
    int getSelectedColorTag() {
        return selectedView != null ? (Integer) selectedView.getTag() : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(savedInstanceState != null) {
            selectedColorId = savedInstanceState.getInt("selectedColorId", 0);
            folderColors = savedInstanceState.getBoolean("isFolderColors", false);
            notesBgColor = savedInstanceState.getBoolean("isNotesBgColor", false);
        }

        accentColor = AppPreferences.resolveColorAttr(context, R.attr.themeColorAccent);
        // The stroke colour for unselected swatches depends on the palette. The note background
        // palette uses dark gray in night mode and the gris colour otherwise. The other palettes
        // use the hint text colour.
        if (notesBgColor) {
            if (AppPreferences.nightMode)
                defaultStrokeColor = ContextCompat.getColor(context, R.color.textDarkGray);
            else
                defaultStrokeColor = ContextCompat.getColor(context, R.color.colorGris);
        } else {
            defaultStrokeColor = ContextCompat.getColor(context, R.color.textHint);
        }

        View view = View.inflate(context, R.layout.dialog_edit_cat, null);
        // Reuses the category edit layout but hides its editing part, leaving only the colour grid
        // visible.
        View editCatContainer = view.findViewById(R.id.cat_edit_container);
        editCatContainer.setVisibility(View.GONE);

        colorGrid = view.findViewById(R.id.dialog_edit_cat_color_picker);
        final ColorAdapter adapter = new ColorAdapter(selectedColorId);
        colorGrid.setAdapter(adapter);
        colorGrid.setVisibility(View.VISIBLE);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FrameLayout frame = (FrameLayout) view;
                View colorView = frame.getChildAt(0);
                // The swatch is child 0 of the clicked cell, and its tag is its position. Clicking
                // the swatch that is already selected does nothing. Otherwise the adapter index
                // moves and invalidateViews redraws every cell, so the old swatch loses its
                // highlight.
                if (selectedView == null || !colorView.getTag().equals(selectedView.getTag())) {
                    adapter.setSelectedId((int) colorView.getTag());
                    selectedView = colorView;
                    colorGrid.invalidateViews();
                }
            }
        });

        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.this.dialog.dismiss();
            }
        });

        TextView okButton = view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.save);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so the host can still read getSelectedColorTag
                // while the dialog exists.
                listener.onConfirm(ColorPickerDialog.this);
                ColorPickerDialog.this.dialog.dismiss();
            }
        });

        builder.setView(view);

        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView titleTextView = titleView.findViewById(R.id.dialog_title);
        titleTextView.setText(R.string.pick_color);
        builder.setCustomTitle(titleView);

        return builder.create();
    }

    boolean isFolderColors() {
        return folderColors;
    }

    boolean isNotesBgColor() {
        return notesBgColor;
    }

    /**
     * This flag and the background flag are read by onCreateDialog and the adapter, so set them
     * before the dialog is shown.
     */
    void enableFolderColors() {
        folderColors = true;
    }

    void enableNotesBgColor() {
        notesBgColor = true;
    }

    /**
     * Sets the index highlighted when the dialog opens. It must be set before onCreateDialog
     * builds the adapter.
     */
    void setSelectedColorId(int selectedColorId) {
        this.selectedColorId = selectedColorId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFolderColors", folderColors);
        outState.putBoolean("isNotesBgColor", notesBgColor);
        outState.putInt("selectedColorId", selectedColorId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike BackButtonDialog, the listener is always required. A host that does not implement
        // ColorPickListener fails here with ClassCastException.
        try {
            listener = (ColorPickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    private class ColorAdapter extends BaseAdapter {
        int selectedId;

        ColorAdapter(int selectedId) {
            this.selectedId = selectedId;
        }

        void setSelectedId(int selectedId) {
            this.selectedId = selectedId;
        }

        @Override
        public int getCount() {
            // The named palette is sized by colorNames. The folder and background palettes are
            // both sized by bgColors50.length.
            return (!folderColors && !notesBgColor)
                    ? NoteColors.colorNames.size()
                    : NoteColors.bgColors50.length;
        }

        @Override
        public Object getItem(int i) {
            // Items and ids go unused; the click handler reads positions from the swatch tags
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View widget, ViewGroup viewGroup) {
            FrameLayout frameLayout;
            // Reuses a recycled cell when the grid offers one, so every per-swatch property below
            // is reset on each call.
            if (widget == null)
                frameLayout = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            else
                frameLayout = (FrameLayout) widget;

            TextView btnTextView = (TextView) frameLayout.getChildAt(0);
            // The position is stored as the tag for the click handler and for getSelectedColorTag.
            btnTextView.setTag(i);
            // mutate() gives this swatch its own drawable state, so setting its colour and stroke
            // does not change other swatches that share the same background.
            GradientDrawable d = (GradientDrawable) btnTextView.getBackground().getCurrent().mutate();

            // The folder flag is checked first, so folder colours win when both flags are set.
            if (folderColors) {
                d.setColor(NoteColors.getFolderColor(i));
            } else if (notesBgColor) {
                d.setColor(NoteColors.getBgColor50(i));
            } else {
                d.setColor(NoteColors.getNamedColor(i));
            }
            // The selected swatch gets a wider accent stroke and some elevation. Setting
            // selectedView here lets getSelectedColorTag return the initial choice even if the
            // user never clicks.
            if (i == selectedId) {
                d.setStroke(AppPreferences.dp4Px, accentColor);
                ViewCompat.setElevation(btnTextView, AppPreferences.dp3Px);
                selectedView = btnTextView;
            } else {
                d.setStroke(AppPreferences.dp2Px, defaultStrokeColor);
                ViewCompat.setElevation(btnTextView, 0);
            }
            btnTextView.setBackground(d);

            // The day/night marker is shown on every folder and background swatch, but only on the
            // first defaultColorCount named colours. For example, with a count of 8, named
            // swatches 8 and above hide it.
            if (!folderColors && !notesBgColor && i >= NoteColors.defaultColorCount)
                frameLayout.findViewById(R.id.daynight).setVisibility(View.GONE);
            else
                frameLayout.findViewById(R.id.daynight).setVisibility(View.VISIBLE);

            return frameLayout;
        }
    }

    public interface ColorPickListener {
        void onConfirm(DialogFragment dialog);
    }
}
