/*
 * Shows a note's sections in a list that either reorders them by long-press dragging or, in delete
 * mode, removes them by tapping, then writes the result back to the note on confirm. setData must
 * run first: it stores the note's section arrays in static fields that the drag callback, the
 * adapter and the confirm handler all read. Dragging swaps the entries under two keys in each
 * array. Delete mode leaves the arrays alone and keeps a list of remaining section keys in row
 * order, which confirm copies into fresh arrays keyed from zero. The host activity must implement
 * MediaReorderListener and is called after the note is updated.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

public class ReorderMediaDialog extends FullWidthDialogFragment {

    /**
     * Per-section data keyed by section index and replaced in setData; being static, these arrays
     * are shared by every instance of this dialog and read directly by the static adapter.
     */
    private static SparseArray<String> sectionTitles = new SparseArray<>();
    private static SparseArray<List<String>> sectionMediaPaths = new SparseArray<>();
    private static SparseArray<List<Integer>> sectionMediaKinds = new SparseArray<>();
    private static SparseArray<List<String>> sectionMediaNames = new SparseArray<>();
    private static SparseArray<String> sectionThumbs = new SparseArray<>();
    private static SparseArray<String> sectionSubtitles = new SparseArray<>();
    private static SparseArray<String> sectionNotes = new SparseArray<>();
    /**
     * The note given to setData; confirm writes the page count and section arrays back into it.
     */
    private static Note store;
    private static int sectionCount;

    /**
     * Sections left in delete mode. It starts at the page count, drops by one per deleting tap,
     * and is the adapter's item count in that mode.
     */
    private static int currentCount;
    /**
     * Built fresh on a delete-mode confirm, holding the remaining sections under keys 0 to
     * currentCount − 1.
     */
    private static SparseArray<String> filteredTitles;
    private static SparseArray<List<String>> filteredMediaPaths;
    private static SparseArray<List<Integer>> filteredMediaKinds;
    private static SparseArray<List<String>> filteredMediaNames;
    private static SparseArray<String> filteredMediaTypes;
    private static SparseArray<String> filteredThumbs;
    private static SparseArray<String> filteredSubtitles;

    /**
     * Handed to every ThumbnailLoader through setTinted; set from setData's keepThumbs argument.
     */
    private static boolean showThumbnails = true;

    private ReorderMediaAdapter adapter;
    private boolean deleteMode = false;
    /**
     * Section keys still shown in delete mode, in row order. The adapter holds this same list as
     * sectionOrder, so deletions there change it too.
     */
    private ArrayList<Integer> remainingSections;
    private MediaReorderListener listener;
    private RecyclerView recyclerView;

    /**
     * Implemented by the host activity; called once the note has been updated and before the
     * dialog closes.
     */
    public interface MediaReorderListener {
        void onConfirm(DialogFragment dialog);
    }


    /**
     * Enables long-press dragging up and down with no swipe; onCreateDialog calls it only outside
     * delete mode.
     */
    private void attachDragHelper() {

        ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            // Set by onMove and cleared by onMoved; the delayed runnable in onMove reads it to
            // decide whether to drop the row highlight.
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
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();

                adapter.notifyItemMoved(from, to);
                // A drop more than one row away: the row beside the target goes back to from, so
                // the rows show the same swap as the arrays.
                if (Math.abs(to - from) > 1) {
                    // E.g. rows A,B,C,D,E with row 1 dropped on row 4: the first move shows
                    // A,C,D,E,B, and moving row 3 to 1 then shows A,E,C,D,B, the same as swapping
                    // keys 1 and 4.
                    adapter.notifyItemMoved(from < to ? to - 1 : to + 1, from);
                }

                // swap the section data at both positions

                String fromTitle = sectionTitles.get(from);
                String toTitle = sectionTitles.get(to);
                sectionTitles.put(from, toTitle);
                sectionTitles.put(to, fromTitle);

                // Each of the seven arrays is swapped the same way so a section's fields stay
                // under one key. Only the two keys trade places: dragging row 0 onto row 3 leaves
                // keys 1 and 2 untouched.
                List<String> fromPaths = sectionMediaPaths.get(from);
                List<String> toPaths = sectionMediaPaths.get(to);
                sectionMediaPaths.put(from, toPaths);
                sectionMediaPaths.put(to, fromPaths);

                List<Integer> fromKinds = sectionMediaKinds.get(from);
                List<Integer> toKinds = sectionMediaKinds.get(to);
                sectionMediaKinds.put(from, toKinds);
                sectionMediaKinds.put(to, fromKinds);

                List<String> fromNames = sectionMediaNames.get(from);
                List<String> toNames = sectionMediaNames.get(to);
                sectionMediaNames.put(from, toNames);
                sectionMediaNames.put(to, fromNames);

                String fromThumbs = sectionThumbs.get(from);
                String toThumbs = sectionThumbs.get(to);
                sectionThumbs.put(from, toThumbs);
                sectionThumbs.put(to, fromThumbs);

                String fromSubtitles = sectionSubtitles.get(from);
                String toSubtitles = sectionSubtitles.get(to);
                sectionSubtitles.put(from, toSubtitles);
                sectionSubtitles.put(to, fromSubtitles);

                String fromNotes = sectionNotes.get(from);
                String toNotes = sectionNotes.get(to);
                sectionNotes.put(from, toNotes);
                sectionNotes.put(to, fromNotes);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                          boolean isCurrentlyActive) {

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Highlights the dragged row and accepts every move; returning true makes
                // ItemTouchHelper call onMoved, which swaps the data. After 100 ms the highlight
                // is cleared only if dragging is false by then.
                ReorderMediaAdapter.MediaHolder holder = (ReorderMediaAdapter.MediaHolder) viewHolder;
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
     * Returns the note passed to setData; after confirm it holds the new order or only the
     * remaining sections.
     */
    Note getStore() {
        return store;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

        // After recreation, the mode and remaining order come back from the bundle written in
        // onSaveInstanceState; otherwise the values set by enableDeleteMode stay.
        if (savedInstanceState != null) {
            deleteMode = savedInstanceState.getBoolean("delete", false);
            if (deleteMode) {
                remainingSections = savedInstanceState.getIntegerArrayList("remainingSections");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // prepare view

        View view = View.inflate(context, R.layout.dialog_reorder_media, null);
        recyclerView = view.findViewById(R.id.dialog_reorder_recycler);
        // Delete mode hides the reorder instructions and gets no drag helper, so rows respond only
        // to taps.
        if (deleteMode) {
            view.findViewById(R.id.reorder_instructions).setVisibility(View.GONE);
        }

        // remainingSections is read only in delete mode; outside it, it stays null unless a
        // previous call set it.
        adapter = new ReorderMediaAdapter(requireContext(), deleteMode, remainingSections);
        recyclerView.setAdapter(adapter);

        if (!deleteMode) {
            attachDragHelper();
        }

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
                // E.g. four sections with section 1 deleted: the order is [0, 2, 3] and
                // currentCount is 3. Keys 0, 1 and 2 of the new arrays get sections 0, 2 and 3,
                // and the page count becomes 3.
                if (deleteMode) {
                    // copy the remaining sections in their order and write them back to the store
                    filteredTitles = new SparseArray<>();
                    filteredMediaPaths = new SparseArray<>();
                    filteredMediaKinds = new SparseArray<>();
                    filteredMediaNames = new SparseArray<>();
                    filteredMediaTypes = new SparseArray<>();
                    filteredThumbs = new SparseArray<>();
                    filteredSubtitles = new SparseArray<>();
                    List<Integer> order = adapter.getSectionOrder();
                    for (int i = 0; i < order.size(); i++) {
                        int section = order.get(i);
                        filteredTitles.put(i, sectionTitles.get(section));
                        filteredMediaPaths.put(i, sectionMediaPaths.get(section));
                        filteredMediaKinds.put(i, sectionMediaKinds.get(section));
                        filteredMediaNames.put(i, sectionMediaNames.get(section));
                        filteredMediaTypes.put(i, sectionThumbs.get(section));
                        filteredThumbs.put(i, sectionSubtitles.get(section));
                        filteredSubtitles.put(i, sectionNotes.get(section));
                    }
                    // Each filtered array goes to the same setter as its source array in the
                    // reorder branch; for example, sectionThumbs data reaches setMosaicCodes
                    // either way.
                    store.setPageCount(currentCount);
                    store.setLines(filteredTitles);
                    store.setUriLists(filteredMediaPaths);
                    store.setMediaTypes(filteredMediaKinds);
                    store.setMediaNames(filteredMediaNames);
                    store.setMosaicCodes(filteredMediaTypes);
                    store.setTextStyles(filteredThumbs);
                    store.setSeparators(filteredSubtitles);
                } else {
                    // Reorder mode passes the static arrays as onMoved left them, with the page
                    // count unchanged.
                    store.setPageCount(sectionCount);
                    store.setLines(sectionTitles);
                    store.setUriLists(sectionMediaPaths);
                    store.setMediaTypes(sectionMediaKinds);
                    store.setMediaNames(sectionMediaNames);
                    store.setMosaicCodes(sectionThumbs);
                    store.setTextStyles(sectionSubtitles);
                    store.setSeparators(sectionNotes);
                }
                // The listener runs before dismiss, with the note already updated, so it can read
                // getStore().
                listener.onConfirm(ReorderMediaDialog.this);
                dialog.dismiss();
            }
        });
        builder.setView(view);

        // title
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        // The title follows the mode, which is already restored from the bundle at this point.
        if (deleteMode) {
            title.setText(R.string.title_delete_sections);
        } else {
            title.setText(R.string.reorder_media_title);
        }
        builder.setCustomTitle(titleLayout);

        // create alert dialog
        return builder.create();
    }


    /**
     * Switches to delete mode with every key from 0 to sectionCount − 1 remaining. It reads
     * sectionCount, so it must follow setData and come before the dialog is created, where the
     * adapter takes this list.
     */
    void enableDeleteMode() {
        deleteMode = true;
        remainingSections = new ArrayList<>();
        for (int i = 0; i < sectionCount; i++) {
            remainingSections.add(i);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("delete", deleteMode);
        if (deleteMode) {
            out.putIntegerArrayList("remainingSections", adapter.getSectionOrder());
        }
    }

    /**
     * Stores the note, its page count and the arrays its getters return; currentCount starts equal
     * to sectionCount. It must run before the dialog is created, since the adapter and the confirm
     * handler read these fields.
     */
    void setData(Note item, boolean keepThumbs) {
        showThumbnails = keepThumbs;
        store = item;
        sectionCount = item.getPageCount();
        sectionTitles = item.getLines();
        sectionMediaPaths = item.getUriLists();
        sectionMediaKinds = item.getMediaTypes();
        sectionMediaNames = item.getExtras();
        sectionThumbs = item.getMosaicCodes();
        sectionSubtitles = item.getTextStyles();
        sectionNotes = item.getSeparators();

        currentCount = item.getPageCount();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // The host activity has to implement MediaReorderListener; if it does not, attaching
            // throws a ClassCastException that names the context.
            listener = (MediaReorderListener) context;

        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Static, so it reads the dialog's static section arrays directly. In delete mode each row is
     * mapped through sectionOrder to a section key; otherwise the row position is the key.
     */
    static class ReorderMediaAdapter
            extends RecyclerView.Adapter<ReorderMediaAdapter.MediaHolder> {

        /**
         * Pixel size passed to every thumbnail load.
         */
        int thumbSize = AppPreferences.minithumbPx;

        BaseActivity activity;
        boolean deleteMode;
        ArrayList<Integer> sectionOrder;

        ReorderMediaAdapter(Context ctx, boolean deleteMode, ArrayList<Integer> remainingSections) {
            // The context must be a BaseActivity; it is handed to each ThumbnailLoader.
            activity = ((BaseActivity) ctx);
            this.deleteMode = deleteMode;
            sectionOrder = remainingSections;
        }

        /**
         * Maps a row to its section key; this only works in delete mode, where sectionOrder is
         * set.
         */
        private int getSectionIndex(int position) {
            return sectionOrder.get(position);
        }

        /**
         * remove(int) on an ArrayList<Integer> removes the entry at that row, not the equal value;
         * e.g. order [0, 2, 3] with row 1 removed leaves [0, 3].
         */
        private void removeSection(int position) {
            sectionOrder.remove(position);
        }

        ArrayList<Integer> getSectionOrder() {
            return sectionOrder;
        }

        @Override
        public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_section, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(final MediaHolder holder, int position) {

            // The raw row is kept for the delete click before position becomes a section key.
            holder.position = position;

            if (deleteMode) {
                position = getSectionIndex(position);
            }

            // The separator shows only when the section has a non-empty notes entry.
            if (sectionNotes.indexOfKey(position) > -1 && !sectionNotes.get(position).isEmpty()) {
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }

            if (sectionMediaPaths.indexOfKey(position) > -1) {
                List<String> mediaUris = sectionMediaPaths.get(position);
                List<Integer> mediaKinds = sectionMediaKinds.get(position);
                // Only a section's first media item is used for the thumbnail; a missing or empty
                // kinds list counts as kind 0.
                if (!mediaUris.isEmpty()) {
                    String uri = mediaUris.get(0);
                    int kind = (mediaKinds != null && mediaKinds.size() > 0) ? mediaKinds.get(0) : 0;
                    ThumbnailLoader media = new ThumbnailLoader();
                    media.setTinted(ReorderMediaDialog.showThumbnails);
                    holder.playIcon.setVisibility(View.GONE);
                    // Kinds 1 and 11 also show the play icon. Kinds 0, 3 and 10 each pick their
                    // own loader method, and any other kind goes to initByType.
                    if (kind == 1) {
                        media.initUri(activity, uri, thumbSize);
                        holder.playIcon.setVisibility(View.VISIBLE);
                    } else if (kind == 11) {
                        media.initCloud(activity, uri, thumbSize, true);
                        holder.playIcon.setVisibility(View.VISIBLE);
                    } else if (kind == 0) {
                        media.initDownload(activity, uri, thumbSize, false, true);
                    } else if (kind == 3) {
                        media.initVideo(activity, uri, thumbSize, true);
                    } else if (kind == 10) {
                        media.initRemote(activity, uri, thumbSize, true);
                    } else {
                        media.initByType(activity, uri, thumbSize, kind);
                    }
                    media.execute(holder.thumbnail);
                } else {
                    holder.thumbnail.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.GONE);
                }
            } else {
                holder.thumbnail.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
            }

            // The title row is hidden when the section has no entry or an empty one.
            if (sectionTitles.indexOfKey(position) > -1 && !sectionTitles.get(position).isEmpty()) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(sectionTitles.get(position));
            } else {
                holder.titleText.setVisibility(View.GONE);
            }


            if (deleteMode) {
                holder.dragIcon.setVisibility(View.GONE);
                // At least one section must remain: rows can be deleted only while more than one
                // is left, so after deleting down to one, the rebind removes every row's click
                // listener.
                if (currentCount > 1) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Shrinks the count and removes this row's key; notifyDataSetChanged
                            // then rebinds every row, so holder.position and the delete icons
                            // match the shorter list.
                            currentCount--;
                            removeSection(holder.position);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                    holder.root.setOnClickListener(null);
                }

            } else {
                // Highlights the cell for 100 ms; returning false leaves the long click unhandled
                // by this listener.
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
        }

        @Override
        public int getItemCount() {
            // Delete mode counts only the sections still remaining.
            int count = sectionCount;
            if (deleteMode) {
                count = currentCount;
            }
            return count;
        }

        /**
         * position is the row at bind time; the delete click uses it.
         */
        static class MediaHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final View deleteIcon;
            final View dragIcon;
            final ImageView thumbnail;
            final ImageView playIcon;
            final View root;
            final View separator;

            int position;

            MediaHolder(View cell) {
                super(cell);
                root = cell;
                separator = root.findViewById(R.id.reorder_separator);
                dragIcon = root.findViewById(R.id.reorder_drag_icon);
                thumbnail = root.findViewById(R.id.reorder_img);
                playIcon = root.findViewById(R.id.reorder_videoplay);
                titleText = root.findViewById(R.id.reorder_text);
                deleteIcon = root.findViewById(R.id.reorder_delete_icon);
            }
        }

    }
}
