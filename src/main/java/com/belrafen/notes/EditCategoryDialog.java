/*
 * Lets the user name a category and pick its color, either for a category passed in through
 * setCategory or for a new Folder. onCreateDialog fills the form from category. A TextWatcher
 * keeps nameValid and the save button color in step with the name field. A grid, shown and hidden
 * by the color button, sets that button's tag to the chosen color index. Save writes the trimmed
 * name and the tagged index into category and calls the attaching activity's onConfirm, which can
 * read the result through getCategory. Categories with a row id above 1 also get a delete button
 * that hands this dialog to a ConfirmDialog.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.NoteColors;
import com.belrafen.notes.utils.AppPreferences;

public class EditCategoryDialog extends FullWidthDialogFragment {
    public interface CategoryListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    private CategoryListener listener;
    /**
     * Inside the anonymous listeners, this refers to the listener, so this field gives them a
     * handle on the dialog to pass to ConfirmDialog.
     */
    private EditCategoryDialog targetFragment = this; // For the nested ConfirmDialog
	private Folder category;
	private EditText nameInput;
	private GridView colorGrid;
	/**
	 * The inner button of the grid cell currently drawn as selected, or null. Both the adapter and
	 * the grid click handler update it.
	 */
	private View selectedColorView = null;
	private TextView saveButton;
	/**
	 * Set by updateSaveState and checked by the save button, so pressing save does nothing while
	 * the trimmed name is empty.
	 */
	private boolean nameValid = false;

    /**
     * Nested class with top colors for color picker buttons
     */
    private class ColorPickerAdapter extends BaseAdapter {
        Context context;
        /**
         * Grid position of the chosen color. The grid click handler overwrites it directly before
         * redrawing.
         */
        int selectedIndex;

        ColorPickerAdapter(Context c, int selIx) {
            context = c;
            selectedIndex = selIx;
        }

        public int getCount() {
            return NoteColors.bgColors50.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new view for each item referenced by the adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout v;
            if (convertView == null) {
                // convertView is either a recycled cell or null. A new cell is inflated only when
                // there is none to reuse.
                v = (FrameLayout) View.inflate(context, R.layout.btn_colorpicker, null);
            } else {
                v = (FrameLayout) convertView;
            }
            TextView b = (TextView) v.getChildAt(0);
            // The tag holds the position as an Integer. The click handler compares tags and reads
            // this value back to restore the stroke of the old selection.
            b.setTag(position);

            // mutate gives this button its own drawable state, so setting its color does not
            // change the other buttons that share the same background resource.
            GradientDrawable gd = (GradientDrawable) b.getBackground().getCurrent().mutate();
            gd.setColor(NoteColors.getLabelColor(position));
            // Both branches set the same stroke; the chosen color differs from the others only by
            // its raised elevation.
            if (position == selectedIndex) {
                gd.setStroke(AppPreferences.dp4Px, NoteColors.getStrokeColor(position));
                androidx.core.view.ViewCompat.setElevation(b, AppPreferences.dp5Px);
                selectedColorView = b;
            } else {
                gd.setStroke(AppPreferences.dp4Px, NoteColors.getStrokeColor(position));
                androidx.core.view.ViewCompat.setElevation(b, 0);
                // A recycled view that was the selected one now shows another color, so the
                // reference to it is dropped.
                if (selectedColorView == b)
                    selectedColorView = null;
            }
            b.setBackground(gd);

            return v;
        }
    }

	private void updateSaveState() {
        // The assignment stores whether the trimmed name is non-empty, and the if tests that
        // stored value. A name made only of spaces counts as empty.
        if (nameValid = !nameInput.getText().toString().trim().isEmpty())
			saveButton.setTextColor(AppPreferences.accentColor);
		else
			saveButton.setTextColor(
					AppPreferences.nightMode ? AppPreferences.textHintColor : AppPreferences.grayColor
			);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateDialog has set nameInput and saveButton, so the button color
		// matches the name text on first display.
		updateSaveState();
	}

	/**
	 * @return the category being created or edited
	 */
	public Folder getCategory() {
		return category;
	}

	/**
	 * Builds the dialog for creating or editing a category.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context con = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(con);
		View top = View.inflate(con, R.layout.dialog_edit_cat, null);

		nameInput = top.findViewById(R.id.dialog_edit_cat_name);
		ImageButton color = top.findViewById(R.id.dialog_edit_cat_color);
		colorGrid = top.findViewById(R.id.dialog_edit_cat_color_picker);
        int titleRes;
		// When no category was set, a blank Folder with a random color index is created, and the
		// dialog then fills it in place.
		if (category == null) {
            titleRes = R.string.dialog_edit_cat_title_new;
			category = new Folder("", 0, NoteColors.randomColorIndex());
			nameInput.setHint(R.string.dialog_edit_cat_name);
			nameInput.setHintTextColor(
					androidx.core.content.ContextCompat.getColor(con, R.color.textHint)
			);
		} else {
			// Editing an existing category
			nameInput.setText(category.getName());
            titleRes = R.string.dialog_edit_cat_title_edit;
		}
		nameInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		GradientDrawable gd = (GradientDrawable) color.getBackground().getCurrent().mutate();
		gd.setColor(category.getColorLight());
		gd.setStroke(AppPreferences.dp4Px, category.getStrokeColor());
		color.setBackground(gd);
		// The color button's tag holds the current color index, which the save handler reads. It
		// starts out as the category's own index.
		color.setTag(category.getColorIndex());
		color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activated state serves as the open flag, so each click flips the grid
				// between shown and hidden.
				boolean isActive = v.isActivated();
				if (isActive)
					colorGrid.setVisibility(View.GONE);
				else
					colorGrid.setVisibility(View.VISIBLE);
				v.setActivated(!isActive);
			}
		});
		colorGrid.setAdapter(new ColorPickerAdapter(con, category.getColorIndex()));
		colorGrid.setVisibility(View.GONE);
		colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View btn = ((FrameLayout) view).getChildAt(0);
				// Clicking the cell that is already selected does nothing. A null
				// selectedColorView means no selected cell is on screen.
				if (selectedColorView == null || !btn.getTag().equals(selectedColorView.getTag())) {
					// new selection
					// This button will have the "selected" border
					GradientDrawable gd = (GradientDrawable) btn.getBackground().getCurrent().mutate();
					gd.setStroke(AppPreferences.dp4Px, NoteColors.getStrokeColor(position));
					btn.setBackground(gd);
					androidx.core.view.ViewCompat.setElevation(btn, AppPreferences.dp5Px);
					// The color button will show the chosen color
					gd = (GradientDrawable) color.getBackground().getCurrent().mutate();
					gd.setColor(NoteColors.getLabelColor(position));
					gd.setStroke(AppPreferences.dp4Px, NoteColors.getStrokeColor(position));
					color.setBackground(gd);
					color.setTag(position);
					// Deselect previously selected color
					if (selectedColorView != null) {
						gd = (GradientDrawable) selectedColorView.getBackground().getCurrent().mutate();
						int i = (int) selectedColorView.getTag();
						gd.setStroke(AppPreferences.dp4Px, NoteColors.getStrokeColor(i));
						selectedColorView.setBackground(gd);
						androidx.core.view.ViewCompat.setElevation(selectedColorView, 0);
					}
					selectedColorView = btn;
					((ColorPickerAdapter) parent.getAdapter()).selectedIndex = position;
					colorGrid.invalidateViews();
				}
			}
		});
		TextView cancel = top.findViewById(R.id.dialog_button_negative);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		saveButton = top.findViewById(R.id.dialog_button_positive);
		saveButton.setText(R.string.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nameValid) {
					category.setName(nameInput.getText().toString().trim());
					// Example: picking the fourth grid cell sets the color button tag to 3, so
					// save stores color index 3.
					category.setColorIndex((int) color.getTag());
					listener.onConfirm(EditCategoryDialog.this);
					dialog.dismiss();
				}
			}
		});
		// Rows with an id of 1 or less get no delete button.
		if (category.getRowId() > 1) {
			TextView delete = top.findViewById(R.id.dialog_button_neutral);
			delete.setVisibility(View.VISIBLE);
			delete.setText(R.string.delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ConfirmDialog confirm = new ConfirmDialog();
						confirm.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_cat_message, R.string.delete);
						confirm.setIconRes(R.drawable.ic_delete);
						confirm.setNote(targetFragment);
						confirm.setCancelable(true);
						confirm.show(requireActivity().getSupportFragmentManager(), "DialogConfirm");
						// The edit dialog closes once the confirm dialog is shown. If show throws
						// IllegalStateException, the catch leaves the edit dialog open.
						dialog.dismiss();
					} catch (IllegalStateException ise) {
					}
				}
			});
		}
		builder.setView(top);
        ConstraintLayout view = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = view.findViewById(R.id.dialog_title);
        title.setText(titleRes);
        builder.setCustomTitle(view);

		return builder.create();
	}

	/**
	 * Sets the category to edit. If none is set, a new category is created.
	 * @param category Category to edit
	 */
	public void setCategory(Folder category) {
		this.category = category;
	}

	/**
	 * Keeps the attaching context as the listener; it must implement CategoryListener.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The attaching activity receives onConfirm. If it does not implement
			// CategoryListener, a ClassCastException with a message is thrown instead.
			listener = (CategoryListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}
}
