/*
 * Lets the user reorder a list of tag names by long-press dragging and hands the new order to the
 * host activity on confirm. setData copies the tags and stores a selected index before the dialog
 * is created. The inner adapter reads both from the dialog to style each row, and the drag
 * callback moves entries within that same list. The confirm button calls the host's
 * TagReorderListener, which can read the result through getTags(), and then closes the dialog.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.utils.CategorySelector;

import java.util.ArrayList;
import java.util.List;

public class TagReorderDialog extends FullWidthDialogFragment {

    private TagReorderAdapter adapter;
    private RecyclerView recyclerView;
    private TagReorderListener listener;

    /**
     * A copy made in setData, so drags never change the caller's list; it is both the adapter's
     * data and the confirmed result.
     */
    private List<String> tags;
    /**
     * Passed unchanged to CategorySelector.styleTagView for every row.
     */
    private int selectedIndex;

    public interface TagReorderListener {
        void onConfirm(DialogFragment dialog);
    }

    /**
     * Creates the adapter and attaches long-press drag up and down with no swipe; it needs
     * recyclerView, so it runs after the view is inflated.
     */
    private void setupRecycler() {

        adapter = new TagReorderAdapter(getContext());
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            // Set by onMove and cleared by onMoved; the delayed runnable reads it before dropping
            // the highlight.
            boolean dragging = false;

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only drag directions are returned, so no swipe can start.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // do nothing
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {

                dragging = false;
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

                // The tag is removed and reinserted, shifting the rows between, which matches
                // notifyItemMoved; e.g. [a, b, c] moved from 0 to 2 becomes [b, c, a].
                adapter.notifyItemMoved(fromPos, toPos);

                String tag = tags.remove(fromPos);
                tags.add(toPos, tag);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                          boolean isCurrentlyActive) {

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Highlights the dragged row and accepts every move so onMoved runs; after 100 ms
                // the highlight is cleared only if dragging is false by then.
                TagReorderAdapter.TagHolder holder = (TagReorderAdapter.TagHolder) viewHolder;
                holder.root.setActivated(true);
                dragging = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!dragging) {
                            holder.root.setActivated(false);
                        }
                        dragging = false;
                    }
                }, 100L);

                return true;
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Returns the list in its dragged order; the host reads it from onConfirm.
     */
    List<String> getTags() {
        return tags;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // prepare view

        View view = View.inflate(context, R.layout.dialog_reorder_media, null);
        recyclerView = view.findViewById(R.id.dialog_reorder_recycler);

        setupRecycler();

        TextView negative = view.findViewById(R.id.dialog_button_negative);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is the field that FullWidthDialogFragment fills in onStart.
                dialog.dismiss();
            }
        });

        TextView positive = view.findViewById(R.id.dialog_button_positive);
        positive.setText(R.string.filter);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it can still read getTags() from this
                // fragment.
                listener.onConfirm(TagReorderDialog.this);
                dialog.dismiss();
            }
        });
        builder.setView(view);

        // title
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(R.string.rearrange_tags_title);
        builder.setCustomTitle(titleLayout);

        // create alert dialog
        return builder.create();
    }

    /**
     * Must run before the dialog is created, since the adapter counts and binds rows from tags.
     */
    void setData(List<String> tagChips, int activeBackground) {
        tags = new ArrayList<>(tagChips);
        selectedIndex = activeBackground;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // The host activity has to implement TagReorderListener; if it does not, attaching
            // throws a ClassCastException that names the context.
            listener = (TagReorderListener) context;

        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Inner class, so it reads tags and selectedIndex from the enclosing dialog; the context must
     * be a BaseActivity.
     */
    class TagReorderAdapter
            extends RecyclerView.Adapter<TagReorderAdapter.TagHolder> {

        BaseActivity activity;

        TagReorderAdapter(Context ctx) {
            activity = ((BaseActivity) ctx);
        }

        @Override
        public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_tag, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(final TagHolder holder, int position) {
            // The row position indexes tags directly, so onMoved's list change and notifyItemMoved
            // keep the rows in step.
            String tag = tags.get(position);
            CategorySelector.styleTagView(activity, holder.tagContainer, tag, selectedIndex);

            // Highlights the cell for 100 ms; returning false leaves the long click unhandled by
            // this listener.
            View.OnLongClickListener listener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // briefly highlight the cell on long press
                    holder.root.setActivated(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.root.setActivated(false);
                        }
                    }, 100L);
                    return false;
                }
            };
            holder.dragIcon.setOnLongClickListener(listener);
            holder.root.setOnLongClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        class TagHolder extends RecyclerView.ViewHolder {
            final View dragIcon;
            final View root;
            final FrameLayout tagContainer;

            TagHolder(View cell) {
                super(cell);
                root = cell;
                dragIcon = root.findViewById(R.id.reorder_drag_icon);
                tagContainer = root.findViewById(R.id.tag_container);
            }
        }

    }
}
