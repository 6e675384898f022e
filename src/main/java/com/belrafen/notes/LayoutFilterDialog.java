/*
 * Lets the user pick one layout from a grid of icons and reports the choice as a single character.
 * A caller first calls restoreState with a section, an icon group and the current code.
 * onCreateDialog then builds a two-column grid whose adapter marks the stored choice. Taps only
 * move the adapter's selectedIndex. The filter button copies it to selectedLayout and calls
 * onConfirm, after which encodeLayout gives the code. Cancel leaves selectedLayout unchanged.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.utils.AppPreferences;

public class LayoutFilterDialog extends FullWidthDialogFragment {

    interface LayoutListener {
		void onConfirm(androidx.fragment.app.DialogFragment dialog);
	}

	private LayoutListener listener;
	private LayoutAdapter adapter;
	private int selectedLayout;
	/**
	 * Set only by restoreState and never read inside this dialog; it is package-visible for other
	 * code.
	 */
	int section;
	private int layoutGroup;

    private class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder> {

        /**
         * The selector button currently shown as activated. It is switched off before another one
         * is switched on, so taps leave a single highlighted cell.
         */
        View selectedView;
        int[] layoutIds;
        int selectedIndex;

        class LayoutViewHolder extends RecyclerView.ViewHolder {
            final View cell;
            final View selectorButton;
            final ImageView layoutImage;

            LayoutViewHolder(View v) {
                super(v);
                cell = v;
                selectorButton = v.findViewById(R.id.selector_button);
                layoutImage = v.findViewById(R.id.layout_img);
            }
        }

        LayoutAdapter(Context c, int layoutIndex) {
            BaseActivity ac = (BaseActivity) c;
            // Reads layoutGroup from the enclosing dialog, so restoreState must run before
            // onCreateDialog builds the adapter.
            layoutIds = AppPreferences.getLayoutIconSet(layoutGroup);
            selectedIndex = layoutIndex;
        }

        @Override
        public void onBindViewHolder(final LayoutViewHolder holder, int position) {
            // The selected position is marked again each time it is bound. Scrolling back to it
            // restores the highlight and moves selectedView to the new holder.
            if (position == selectedIndex) {
                // restore or change selected
                if (selectedView != null)
                    selectedView.setActivated(false);
                holder.selectorButton.setActivated(true);
                selectedView = holder.selectorButton;
            } else
                holder.selectorButton.setActivated(false);
            holder.layoutImage.setImageResource(layoutIds[position]);
            holder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedView != null)
                        selectedView.setActivated(false);
                    holder.selectorButton.setActivated(true);
                    selectedView = holder.selectorButton;
                    // The position is read when the click happens, since the holder may have been
                    // rebound to another position after this listener was set.
                    selectedIndex = holder.getAdapterPosition();
                }
            });
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public LayoutAdapter.LayoutViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_select_layout, parent, false);
            return new LayoutViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return layoutIds.length;
        }

    }

    /**
     * Encodes the selected layout as a single character.
     */
    String encodeLayout() {
        // Example: if mosaicCodeBase is code point B and selectedLayout is 3, the result is the
        // single character at B+3. restoreState subtracts B to get 3 back.
        return String.valueOf((char) (AppPreferences.mosaicCodeBase + selectedLayout));
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.dialog_layouts, null);
        RecyclerView recycler = view.findViewById(R.id.dialog_layouts_recycler);
		recycler.setLayoutManager(new GridLayoutManager(context, 2));
		recycler.setAdapter(adapter = new LayoutAdapter(getContext(), selectedLayout));
		TextView negativeButton = view.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		builder.setView(view);
		TextView positiveButton = view.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(R.string.filter);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tapped index becomes the result only here, so cancelling keeps the earlier
				// choice.
				selectedLayout = adapter.getSelectedIndex();
				listener.onConfirm(LayoutFilterDialog.this);
				dialog.dismiss();
			}
		});

		ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_layouts_title);
        builder.setCustomTitle(titleLayout);

		return builder.create();
	}

    void restoreState(int section, int group, String state) {
        this.section = section;
        layoutGroup = group;
        // Only the first character is used, and state must be non-empty. This reverses
        // encodeLayout.
        selectedLayout = state.charAt(0) - AppPreferences.mosaicCodeBase;
    }

    /**
	 * Keeps the attaching context as the listener; it must implement LayoutListener.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// An attaching context that does not implement LayoutListener makes attach throw a
			// ClassCastException.
			listener = (LayoutListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}

}
