package com.belrafen.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.belrafen.notes.model.GridViewHolder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.ThumbnailLoader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager implements NotesFilterDialog.FilterListener, ConfirmDialog.OnConfirmListener, ShareDialog.ShareListener, AutoBackupDialog.AutoBackupListener, PremiumDialog.PremiumDialogListener, PasswordDialog.PasswordDialogListener, FolderSelectDialog.MoveFolderListener {

    /**
     * List adapter that tracks section headers and keeps an order snapshot for reordering.
     */
    class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {

        List<Note> displayNotesCopy;

        List<Note> notes = null;

        // Divide into sections for displaying headers
        List<Boolean> headerFlags = new ArrayList<>();

        Context context;

        long focusedId = -1;
        ArrayList<Long> labelIds = new ArrayList<>();
        LongSparseArray<Integer> labelCounts = new LongSparseArray<>();
        int labelIndex = 1;

        // Row id mapped to sort order
        Map<Long, Long> dirtyTimes = null;

        // Row id mapped to new, not yet committed sort order
        Map<Long, Long> labelOverrides;

        NoteViewHolder activeHolder;

        /**
         * Null input is ignored. One flag is appended per note, and focusedId persists between
         * calls, so an appended page continues the last section of the page before it.
         */
        private void assignSections(List<Note> note9s) {
            if (note9s == null)
                return;
            for (Note note : note9s) {
                long ns = note.getSectionNumber();
                // A header starts a section only when headers are enabled, the order is not 5, and
                // the section number differs from the previous note's. For sections 3,3,7 the
                // flags are true,false,true and the counts are {3:2, 7:1}. With headers off, every
                // flag is false and all counts go to focusedId.
                boolean isNewSection = AppPreferences.showListHeaders && (AppPreferences.filterOrderBy != 5) && ns != focusedId;
                if (isNewSection) {
                    labelCounts.put(ns, 1);
                    labelIndex = 1;
                    focusedId = ns;
                } else {
                    labelIndex++;
                    labelCounts.put(focusedId, labelIndex);
                }
                headerFlags.add(isNewSection);
            }
        }

        NoteAdapter(Context c) {
            this.context = c;
            int minDim = Math.min(ActivityMainList.this.screenWidth, ActivityMainList.this.screenHeight);
            int m5p = AppPreferences.dp10Px;
        }

        void refreshIfNeeded() {
            // Notes with no flags means sections were never assigned for this list, so the view is
            // invalidated and any order snapshot is discarded.
            if (notes.size() > 0 && headerFlags.isEmpty()) {
                notesList.invalidate();
                dirtyTimes = null;
            }
        }

        void clearLabelCache() {
            dirtyTimes = null;
        }

        void snapshotOrder() {
            // The copy lets reordering change displayNotesCopy without touching notes. dirtyTimes
            // keeps each note's original sort order, and the override map starts empty.
            displayNotesCopy = new ArrayList<>(notes.size());
            displayNotesCopy.addAll(notes);
            dirtyTimes = new HashMap<>(notes.size());

            for (Note note : notes) {
                dirtyTimes.put(note.getRowId(), note.getSortOrder());
            }

            labelOverrides = new HashMap<>();
        }

        /**
         * Returns null until the first snapshotOrder call.
         */
        Map<Long, Long> getOrderOverrides() {
            return labelOverrides;
        }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

        void resetLabels() {
            labelIds = new ArrayList<>();
            labelCounts = new LongSparseArray<>();
        }

        void rebuildSections() {
            headerFlags.clear();
            assignSections(notes);
            notifyDataSetChanged();
        }

        void appendNotes(List<Note> newNotes) {
            // size is read before addAll, so it is the index of the first appended note.
            int size = notes.size();
            notes.addAll(newNotes);
            assignSections(newNotes);

            b(size, newNotes.size());

            // Necessary if filtered
            if (dirtyTimes != null) {
                displayNotesCopy.addAll(newNotes);
                for (Note note : newNotes)
                    dirtyTimes.put(note.getRowId(), note.getSortOrder());
            }
        }

        void setNotes(List<Note> newNotes) {
            notes = newNotes;

            // Flags and counts start fresh, and focusedId=-1 makes the first note open a section
            // unless its section number is itself -1.
            headerFlags = new ArrayList<>();
            labelCounts = new LongSparseArray<>();
            focusedId = -1;

            assignSections(newNotes);

            // Drop any order snapshot taken from the previous list so it is never applied to the
            // new one.
            dirtyTimes = null;

            notifyDataSetChanged();
        }
    }

    /**
     * Grid adapter. While reordering, displayNotes holds the shown order and pending sort values
     * are kept apart until committed.
     */
    private class CardNoteAdapter extends RecyclerView.Adapter<GridViewHolder> {

        List<Note> notes = null;

        // Order shown while reordering
        List<Note> displayNotes;

        Context context;
        int cellWidth;
        int gridWidth;

        Map<Long, Long> originalOrder = null; // Row id mapped to sort order
        Map<Long, Long> reorderOverrides; // Row id mapped to new, not yet committed sort order

        CardNoteAdapter(Context c, int cellWidth) {
            this.context = c;

            this.gridWidth = cellWidth;
            // Thumbnails get the cell width minus dp5Px on each side. With gridWidth 300 and dp5Px
            // 10 this is 280.
            this.cellWidth = cellWidth - AppPreferences.dp5Px * 2;
        }

        void appendNotes(List<Note> newNotes) {
            int size = notes.size();
            notes.addAll(newNotes);
            b(size, newNotes.size());

            // Necessary if filtered
            if (originalOrder != null) {
                // Keeps displayNotes and originalOrder covering the appended page so swapItems can
                // find its ids.
                displayNotes.addAll(newNotes);
                for (Note note : newNotes)
                    originalOrder.put(note.getRowId(), note.getSortOrder());
            }
        }

        /**
         * Swap two items in displayNotes only and swap their pending sort order values
         */
        void swapItems(int pos1, int pos2) {
            // The snapshot is taken lazily on the first swap. After removeNote or clearOrderCache,
            // the next swap takes a fresh snapshot, which discards all pending overrides.
            if (originalOrder == null)
                snapshotOrder();

            Note note1 = displayNotes.get(pos1);
            Note note2 = displayNotes.get(pos2);
            long id1 = note1.getRowId();
            long id2 = note2.getRowId();

            // A pending override takes precedence over the snapshot value, so repeated swaps move
            // the value a note currently holds. For example, if A=10 and B=20, the first swap
            // records A→20 and B→10.
            Long t1 = reorderOverrides.containsKey(id1) ? reorderOverrides.get(id1) : originalOrder.get(id1);
            Long t2 = reorderOverrides.containsKey(id2) ? reorderOverrides.get(id2) : originalOrder.get(id2);

            // If either id is missing from the snapshot, nothing changes: no override is written
            // and displayNotes is not swapped.
            if (t1 != null && t2 != null) {
                // If the incoming value equals the note's original value, the override is dropped
                // rather than stored, so only real changes remain. Swapping A and B back gives A
                // t2=10, which is A's original, so both overrides are removed.
                if (t2.equals(originalOrder.get(id1)))
                    reorderOverrides.remove(id1);
                else
                    reorderOverrides.put(id1, t2);

                if (t1.equals(originalOrder.get(id2)))
                    reorderOverrides.remove(id2);
                else
                    reorderOverrides.put(id2, t1);

                Collections.swap(displayNotes, pos1, pos2);
            }

            StringBuilder sb = new StringBuilder();
            for (Note note : displayNotes) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(note.getRowId());
            }
        }

        /**
         * The note is matched by row id, so a different Note instance with the same id removes the
         * stored one. Only the first match is removed. The result is notes.isEmpty(), even when
         * nothing was removed.
         */
        boolean removeNote(Note note) {
            long id = note.getRowId();

            boolean removed = false;
            Note old = null;
            for (Note note1 : notes) {
                if (note1.getRowId() == id) {
                    removed = true;
                    old = note1;
                    break;
                }
            }
            if (removed) {
                notes.remove(old);
                notifyDataSetChanged();
                // Positions have changed, so the order snapshot is invalidated and the next swap
                // takes a new one.
                originalOrder = null;
            }

            // Returns true if last item
            return notes.isEmpty();
        }

        void setNotes(List<Note> notes1) {
            this.notes = notes1;

            notifyDataSetChanged();
        }

        void clearOrderCache() {
            originalOrder = null;
        }

        void snapshotOrder() {
            displayNotes = new ArrayList<>(notes.size());
            displayNotes.addAll(notes);
            originalOrder = new HashMap<>(notes.size());
            for (Note note : notes)
                originalOrder.put(note.getRowId(), note.getSortOrder());
            reorderOverrides = new HashMap<>();
        }

        /**
         * Returns null until the first snapshotOrder call.
         */
        Map<Long, Long> getOrderOverrides() {
            return reorderOverrides;
        }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

        // Create new view
        @Override
        public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_note_grid, parent, false);
            return new GridViewHolder(v);
        }

        // Replace the contents of a view
        @Override
        public void onBindViewHolder(final GridViewHolder holder, int position) {

            // New params make the cell square at gridWidth. Reused params keep the width but
            // switch the height to wrap content.
            ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
            if (lp == null)
                holder.root.setLayoutParams(lp = new ViewGroup.LayoutParams(gridWidth, gridWidth));
            else {
                lp.width = gridWidth;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            holder.selectedPosition = holder.f();

            Note note;
            // In filteredMode the reorder display order is used while it covers this position;
            // otherwise the note comes from notes.
            if (filteredMode && displayNotes != null && displayNotes.size() > holder.selectedPosition)
                note = displayNotes.get(holder.selectedPosition);
            else
                note = notes.get(holder.selectedPosition);

            // Shows color and frame
            GradientDrawable gd = (GradientDrawable) ((GradientDrawable) holder.root.getBackground().getCurrent()).mutate();
            // The background was mutated above, so this note's color and stroke do not reach other
            // cells that share the drawable state.
            if (AppPreferences.cellBgColor) {
                if (note.isStyleVisible())
                    gd.setColor(note.getStyleSlots());
                else
                    gd.setColor(defaultCardColor);
            }
            gd.setStroke(AppPreferences.dp3Px, note.getStyleWidth());
            holder.root.setBackground(gd);

            if (deleteMode) {
                holder.massDelete.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);

                // What icon to show
                if (trashMode2) {
                    // The trash icon becomes the restore icon only when both trash flags and
                    // emptyTrash are set.
                    if (trashMode && emptyTrash)
                        holder.deleteIcon.setImageResource(R.drawable.ic_untrash);
                    else
                        holder.deleteIcon.setImageResource(R.drawable.ic_delete);
                } else if (starMode) {
                    holder.deleteIcon.setImageResource(R.drawable.ic_star_accent);
                } else if (privateMode) {
                    holder.deleteIcon.setImageResource(R.drawable.ic_private);
                } else if (moveMode) {
                    holder.deleteIcon.setImageResource(R.drawable.ic_move_to_folder);
                }

                holder.deleteCheckBox.setVisibility(View.VISIBLE);
                // The checked state comes from selectedIds, which is keyed by adapter position,
                // not row id.
                holder.deleteCheckBox.setChecked(selectedIds.indexOfKey(holder.selectedPosition) > -1);
                final Note note1 = note;
                holder.massDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();
                        if (selectedIds.indexOfKey(holder.selectedPosition) > -1) {
                            selectedIds.remove(holder.selectedPosition);
                            holder.deleteCheckBox.setChecked(false);
                        } else {
                            selectedIds.put(holder.selectedPosition, note1.getRowId());
                            holder.deleteCheckBox.setChecked(true);
                        }
                    }
                });
            } else if (filteredMode) {
                holder.massDelete.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setImageResource(R.drawable.ic_reorder);
                holder.deleteCheckBox.setVisibility(View.GONE);
            } else if ( ! filterActive) {
                holder.massDelete.setVisibility(View.GONE);
            } else {
                holder.massDelete.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
                holder.deleteCheckBox.setChecked(selectedIds.indexOfKey(holder.selectedPosition) > -1);
                final Note note1 = note;
                holder.massDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();
                        if (selectedIds.indexOfKey(holder.selectedPosition) > -1) {
                            selectedIds.remove(holder.selectedPosition);
                            holder.deleteCheckBox.setChecked(false);
                        } else {
                            // Deselect all items except this
                            if (selectedIds.size() > 0) {
                                gridAdapter.c(selectedIds.keyAt(0));
                            }
                            selectedIds.clear();
                            selectedIds.put(holder.selectedPosition, note1.getRowId());
                            holder.deleteCheckBox.setChecked(true);
                        }
                    }
                });
            }

            // Title
            if (filteredMode && (note.hasEntries() || (!note.hasTitle() && note.hasText()))) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                if (filteredMode)
                    holder.title.setMaxLines(2);
                else
                    holder.title.setMaxLines(Integer.MAX_VALUE);

                String title = note.getTitle();
                // An empty title falls back to attachment names or the style name and is drawn in
                // the body color.
                if (title == null || title.isEmpty()) {
                    if (note.hasAttachments())
                        title = note.getAttachmentNamesJoined();
                    else
                        title = note.getStyleName();
                    holder.title.setTextColor(bodyColor);
                } else
                    holder.title.setTextColor(titleColor);

                if (searchText.isEmpty())
                    holder.title.setText(NoteUtils.applyMarkdownStyles(title));
                else {
                    // With searchIgnoreTildes, matches are highlighted using highlightText instead
                    // of the raw query.
                    String ht = AppPreferences.searchIgnoreTildes ? highlightText : searchText;
                    SpannableString styledTitle = NoteUtils.applyMarkdownStyles(title);
                    NoteUtils.highlightSearchMatches(context, styledTitle, ht);
                    holder.title.setText(styledTitle);
                }

                String layout = note.getLayout();
                // The default title style is swapped for its grid variant; any other layout is
                // applied as is.
                if (layout.equals(AppPreferences.defaultTitleStyle))
                    NoteUtils.applyTextStyleWithIndent(activity, AppPreferences.defaultTitleStyleGrid, holder.title, 1);
                else
                    NoteUtils.applyTextStyleWithIndent(activity, layout, holder.title, 1);
            }

            // Top image
            if (note.hasEntries()) {
                // INVISIBLE keeps the image's space while the loader fills it.
                holder.image.setVisibility(View.INVISIBLE);

                boolean moreThanOneImage = note.getEntryCount() > 1;

                ThumbnailLoader a = new ThumbnailLoader();
                a.setTinted(darkTheme2);
                // Indices 10 and 11 are tested before isAtLeastTen so they get their own loaders.
                // Type-based loaders use a fixed 5*dp15Px size instead of cellWidth.
                if (note.getFirstIndex() == 10)
                    a.initRemote(activity, note.getFirstPath(), cellWidth, true);
                else if (note.getFirstIndex() == 11)
                    a.initCloud(activity, note.getFirstPath(), cellWidth, true);
                else if (AppPreferences.isAtLeastTen(note.getFirstIndex())) {
                    a.initByType(activity, note.getFirstPath(), 5 * AppPreferences.dp15Px, note.getFirstIndex());
                } else if (note.getFirstIndex() == 0) {
                    a.initDownload(activity, note.getFirstPath(), cellWidth, false, true);
                } else if (note.getFirstIndex() == 1) {
                    a.initUri(activity, note.getFirstPath(), cellWidth);
                } else if (note.getFirstIndex() == 3) {
                    a.initVideo(activity, note.getFirstPath(), cellWidth, true);
                } else
                    a.initByType(activity, note.getFirstPath(), 5 * AppPreferences.dp15Px, note.getFirstIndex());
                a.execute(holder.image);
                if (moreThanOneImage && AppPreferences.showExtraMediaCount) {
                    // A note with 3 entries shows "+2".
                    String text = "+" + (note.getEntryCount() - 1);
                    holder.imageCount.setText(text);
                    holder.imageCount.setVisibility(View.VISIBLE);
                } else
                    holder.imageCount.setVisibility(View.GONE);

                if (filteredMode)
                    holder.highlightMargin.setVisibility(View.VISIBLE);
                else
                    holder.highlightMargin.setVisibility(View.GONE);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.imageCount.setVisibility(View.GONE);
            }

            // Text snippet
            if (AppPreferences.showNoteTextSnippet && (!filteredMode || !(note.hasEntries() || note.hasTitle())  )) {
                holder.text.setVisibility(View.VISIBLE);
                if (note.hasText()) {
                    if (searchText.isEmpty())
                        holder.text.setText(NoteUtils.applyMarkdownStyles(note.getSummary()));
                    else {
                        String ht = ActivityMainList.this.searchText;
                        if (AppPreferences.searchIgnoreTildes)
                            ht = ActivityMainList.this.highlightText;
                        SpannableString styledText = NoteUtils.applyMarkdownStyles(note.getSummary());
                        NoteUtils.highlightSearchMatches(context, styledText, ht);
                        holder.text.setText(styledText);
                    }

                    // Choose number of text lines to show
                    if (note.hasEntries())
                        holder.text.setMaxLines((int) Math.round(Math.random()) + 2);
                    else {
                        int maxLines = 6 + (int) Math.round(Math.random() * 6);
                        if (filteredMode)
                            maxLines = 2;
                        holder.text.setMaxLines(maxLines);
                    }

                    NoteUtils.applyTextStyle(activity, note.getHeaderText(), holder.text);
                } else
                    holder.text.setVisibility(View.GONE);
            } else {
                holder.text.setVisibility(View.GONE);
            }

            // Date or star
            if (!filteredMode && note.isPinned())
                holder.star.setVisibility(View.VISIBLE);
            else
                holder.star.setVisibility(View.GONE);
            if (!filteredMode && note.isLocked()) {
                holder.privateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.privateIcon.setVisibility(View.GONE);
            }

            // Date
            if (!filteredMode && AppPreferences.showNoteDate) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(NoteUtils.formatRelativeDate(context, note.getStartKey(), false, false));
            } else {
                // INVISIBLE keeps the date row's height while the star or lock icon is shown.
                if (!filteredMode && (note.isPinned() || note.isLocked()))
                    holder.date.setVisibility(View.INVISIBLE);
                else
                    holder.date.setVisibility(View.GONE);
            }

            // Both drag highlights are reset because a recycled cell may still show them.
            holder.highlightBorder.setVisibility(View.GONE); // Make visible only with drag
            holder.highlightSolid.setVisibility(View.GONE); // Make visible only with drag

            if (filteredMode) {
                holder.root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets the touch continue to other handlers after the drag
                        // is started on ACTION_DOWN.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.highlightBorder.setVisibility(View.VISIBLE);
                            holder.highlightSolid.setVisibility(View.VISIBLE);
                            dragHelper.b(holder);
                        }
                        return false;
                    }
                });
            } else {
                // Removes a touch listener left over from a filteredMode binding of this recycled
                // cell.
                holder.root.setOnTouchListener(null);

                final Note note1 = note;
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();
                        // The listener outlives the binding, so the mode is checked again at click
                        // time.
                        if (filteredMode) {
                            return;
                        }
                        if (filterActive) {
                            if (selectedIds.indexOfKey(holder.selectedPosition) > -1) {
                                selectedIds.remove(holder.selectedPosition);
                                holder.deleteCheckBox.setChecked(false);
                            } else {
                                // Deselect all items except this
                                if (selectedIds.size() > 0) {
                                    gridAdapter.c(selectedIds.keyAt(0));
                                }
                                selectedIds.clear();
                                selectedIds.put(holder.selectedPosition, note1.getRowId());
                                holder.deleteCheckBox.setChecked(true);
                            }
                        } else {
                            // Request code 5 identifies this launch when the result comes back.
                            Intent myIntent = new Intent(getBaseContext(), ActivityShowNote.class);
                            myIntent.putExtra("note_id", note1.getRowId());
                            if (AppPreferences.noteNavigation)
                                myIntent.putExtra("navPos", holder.selectedPosition);
                            if ( ! searchText.isEmpty())
                                myIntent.putExtra("searchText", searchText);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityForResult(myIntent, 5);
                            if (trashMode2)
                                resetListState();
                        }
                    }
                });

                holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (filteredMode)
                            return false;
                        int action = AppPreferences.longClickGrid;
                        if (action == 0) {
                            final Intent myIntent = new Intent(activity, ActivityEditNote.class);
                            myIntent.putExtra("note_id", note1.getRowId());
                            startActivityForResult(myIntent, 2);
                        } else if (action == 1) {
                            // Toggle the star
                            Note note0 = notes.get(holder.selectedPosition);
                            note0.setPinned(!note0.isPinned());
                            notes.remove(holder.selectedPosition);
                            notes.add(holder.selectedPosition, note0);
                            gridAdapter.c(holder.selectedPosition);

                            new StarNoteTask(activity, note1).execute();
                        } else if (action == 2) {
                            // Starting selection by long click is ignored while a selection or
                            // filter is already active.
                            if (deleteMode || filterActive)
                                return true;
                            selectedIds.put(holder.selectedPosition, note1.getRowId());
                            ActivityMainList.this.setSelectionMode(0);
                        }

                        return true;
                    }
                });
            }

        }

        // Return the size of data set (invoked by layout manager)
        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return notes != null ? notes.size() : 0;
        }

    }

    static Uri cameraUri;

    boolean darkTheme2;

    RecyclerView notesList;
    RecyclerView gridRecycler;
    int defaultCardColor;
    RecyclerView sideRecycler;

    NoteAdapter listAdapter;
    CardNoteAdapter gridAdapter;

    int titleColor;
    int bodyColor;

    View contentView;
    View overlayView;
    View headerView;
    View footerView;
    View panelView;
    View barView;
    View containerView;
    View frameView;
    View coverContainer;
    View folderIconRing;

    int lastBackupTime;
    SearchView searchView;
    InputMethodManager inputMethodManager;
    String highlightText;

    ActivityMainList activity = this;

    int pageSize = 100;
    int clickedPosition = RecyclerView.NO_POSITION;

    boolean deleteMode = false;
    boolean trashMode2 = false;
    boolean starMode = false;
    boolean privateMode = false;
    boolean moveMode = false;

    boolean filterActive = false;
    boolean filteredMode = false;
    boolean archiveMode = false;
    boolean cardMode = false;

    boolean emptyTrash = false;

    // Position in the adapter mapped to the row id of the selected note
    SparseArray<Long> selectedIds = new SparseArray<>();
    androidx.recyclerview.widget.f dragHelper = null;
    boolean actionModeActive = false;
    String searchText = "";
    boolean searchExpanded = false;
    private boolean trashMode = false;
    int currentTab2 = RecyclerView.NO_POSITION;

    /**
     * Static, with a weak reference, so the task does not keep the activity alive. If the activity
     * is gone or finishing, the star change is not written.
     */
    static class StarNoteTask extends AsyncTask<Void, Void, Void> {
        Note note;
        private final WeakReference<ActivityMainList> activityRef;
        StarNoteTask(ActivityMainList a, Note note) {
            activityRef = new WeakReference<>(a);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity a = activityRef.get();
            if (a == null || a.isFinishing())
                return null;
            NotesDatabase db = NotesDatabase.getInstance(a);
            // The pinned value is stored in the "star" column of this row.
            db.setNoteField(note.getRowId(), "star", note.getPinnedValue());
            return null;
        }
    }

}
