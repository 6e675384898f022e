package com.belrafen.notes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.FileEntry;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.PasswordCheckTask;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;


/**
 * Main notes list. Every dialog confirmation lands in onConfirm, which branches on the dialog's
 * exact class. The async tasks below hold the activity weakly and do nothing once it is finishing.
 */
public class ActivityMainList extends ActivityTabManager implements NotesFilterDialog.FilterListener,
        ConfirmDialog.OnConfirmListener, FeedbackShareDialog.ShareListener, AutoBackupDialog.AutoBackupListener,
        PremiumDialog.PremiumDialogListener, PasswordDialog.PasswordDialogListener,
        FolderSelectDialog.MoveFolderListener {

    ImageView backupIcon;
    RecyclerView notesList;
    ImageView headerFilterIcon;
    RecyclerView gridList;
    View loadingView;
    RecyclerView mediaList;
    View headerBlock;
    View searchBar;
    Resources resources;

    boolean adsEnabled;

    boolean darkTheme2;

    View emptyView;
    RecyclerView gridRecycler;
    NoteAdapter listAdapter;
    CardNoteAdapter gridAdapter;
    View contentView;
    GridNoteAdapter actionAdapter;
    MediaFileAdapter emptyAdapter;
    View emptyStateView;
    View footerView;
    View footerOkButton;
    View noResEmptyTrashView;
    View emptyView2;
    View headerSpacer;
    InputMethodManager inputMethodManager;
    View fabContainer;
    View selectionBar;
    View collapseHeaderContainer;
    View fabBar;


    ActivityMainList activity = ActivityMainList.this;

    boolean loadingMore = false;
    /**
     * Default page size. loadFilteredPage can enlarge it to reach clickedPosition, and each show
     * method sets it back to 100.
     */
    int pageSize = 100;

    /**
     * -1 means no position is waiting to be scrolled back into view.
     */
    int clickedPosition = -1;

    String filterCategory = null;
    String customWhereClause = "";

    View folderBar;
    int actionCounter = 0;
    /**
     * Static, so the value outlives any single instance of this activity within the process.
     */
    static Uri cameraUri;

    // Selection related
    boolean deleteMode = false;
    boolean trashMode2 = false;
    boolean starMode = false;
    boolean privateMode = false;
    boolean moveMode = false;

    boolean filterActive = false;
    boolean filteredMode = false;
    boolean cardMode = false;
    boolean emptyTrash = false;
    /**
     * Its values are the note row ids that FolderSelectDialog's branch in onConfirm hands to
     * DeleteNotesTask.
     */
    SparseArray<Long> selectedIds = new SparseArray<>();

    androidx.recyclerview.widget.f dragHelper = null;

    String searchText = "";
    String savedSearchText;
    boolean clearSearchOnBack = true;
    boolean firstRunShown = false;

    /**
     * Above 0 it is a folder row id. onConfirm treats -2 as the trash.
     */
    private int currentFolderId = 0;
    private boolean trashMode = false;

    View folderIconRing;

    AppBarLayout appBar;
    CategorySelector avatarLoader;
    private boolean hasFolder = false;
    int currentTab2 = -1;
    int folderIdFilter = -1;
    int lastIndex = -1;
    View centerPanel;

    /**
     * A first page with items replaces the adapter contents, and a next page with items is
     * appended. An empty next page changes nothing, and loadingMore is cleared only when an
     * appended page has items.
     */
    void showMediaFiles(List<FileEntry> notes, boolean next) {

        pageSize = 100;

        contentView.setVisibility(View.GONE);
        if (notes.size() > 0) {

            loadingView.setVisibility(View.GONE);
            mediaList.setVisibility(View.VISIBLE);
            if (next) {
                emptyAdapter.addItems(notes);
                loadingMore = false;
            } else {
                emptyAdapter.setItems(notes);
            }
        } else if (!next) {
            mediaList.setVisibility(View.GONE);
            // An empty first page shows the empty state. The header block follows adsEnabled, and
            // the search bar stays visible while a search is active.
            clearSearchOnBack = false;

            loadingView.setVisibility(View.VISIBLE);
            if (adsEnabled) {
                headerBlock.setVisibility(View.VISIBLE);
                headerSpacer.setVisibility(View.VISIBLE);
            } else {
                headerBlock.setVisibility(View.GONE);
                headerSpacer.setVisibility(View.GONE);
            }
            if (searchText.isEmpty()) {
                emptyView2.setVisibility(View.GONE);
            } else {
                emptyView2.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                if (isLandscape) {
                    emptyStateView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a page of notes in whichever of the grid or list views AppPreferences.gridMode
     * selects. The tab flag only decides whether the header block shows on an empty first page.
     */
    public void showNotes(List<Note> notes, boolean next, final boolean tab) {

        contentView.setVisibility(View.GONE);
        pageSize = 100;
        if (notes.size() > 0) {
            clearSearchOnBack = true;

            loadingView.setVisibility(View.GONE);
            if (AppPreferences.gridMode) {
                gridRecycler.setVisibility(View.VISIBLE);
                if (next) {
                    gridAdapter.appendNotes(notes);
                    loadingMore = false;
                } else {
                    gridAdapter.setNotes(notes);
                }

                // Position 0 needs no restore. The runnable repeats the scroll after 100 ms and
                // then sets clickedPosition to -1, so the restore happens once per click.
                if (clickedPosition > 0) {
                    gridRecycler.h(clickedPosition);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (clickedPosition > -1) {
                                gridRecycler.h(clickedPosition);
                                gridRecycler.i(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            clickedPosition = -1;
                        }
                    }, 100);
                }

            } else {
                notesList.setVisibility(View.VISIBLE);
                if (next) {
                    listAdapter.appendNotes(notes);
                    loadingMore = false;
                } else {
                    listAdapter.setNotes(notes);
                }
                // Same one-shot restore as the grid branch: scroll now, repeat after 100 ms, then
                // clear clickedPosition.
                if (clickedPosition > 0) {
                    notesList.h(clickedPosition);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (clickedPosition > -1) {

                                notesList.h(clickedPosition);
                                notesList.i(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            clickedPosition = -1;
                        }
                    }, 100);
                }
            }
        } else if (!next) {
            clearSearchOnBack = false;
            notesList.setVisibility(View.GONE);
            gridRecycler.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (tab) {

                headerBlock.setVisibility(View.VISIBLE);
                headerSpacer.setVisibility(View.VISIBLE);

            } else {

                headerBlock.setVisibility(View.GONE);
                headerSpacer.setVisibility(View.GONE);
            }


            if (searchText.isEmpty()) {
                emptyView2.setVisibility(View.GONE);
            } else {
                emptyView2.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                if (emptyStateView != null) {
                    emptyStateView.setVisibility(View.GONE);
                    folderBar.setVisibility(View.GONE);
                }
            }
            // The trash has become empty outside a tab with no search text. The app marks sync
            // pending, shows the empty-trash view, then switches to the folders screen after 1300
            // ms.
            if (trashMode && !tab && searchText.isEmpty()) {
                AppPreferences.syncPending = true;
                footerView.setVisibility(View.GONE);
                noResEmptyTrashView.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        currentTab = R.id.tab_folders;
                        Intent i = new Intent(getApplicationContext(), ActivityFolders.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                    }
                }, 1300);

            } else {
                footerView.setVisibility(View.VISIBLE);
                noResEmptyTrashView.setVisibility(View.GONE);
            }
        }

        // Cleared once results are on screen. The filter branch of onConfirm sets it just before
        // reloading.
        AppPreferences.filterChanged = false;
        updateHeaderVisibility();
        updateListBackgrounds();

        // In delete mode the folder bar, header container and FAB bar stay hidden whatever the
        // page held.
        if (deleteMode) {

            if (emptyStateView != null) emptyStateView.setVisibility(View.GONE);
            if (folderBar != null) {
                folderBar.setVisibility(View.GONE);
                if (collapseHeaderContainer != null) collapseHeaderContainer.setVisibility(View.GONE);
            }
            fabBar.setVisibility(View.GONE);

        } else if (filterActive) {
            appBar.a(false, false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    appBar.a(false, false);
                    appBar.setVisibility(View.GONE);
                }
            }, 350);
        }
    }

    @Override
    public void onFolderMoveCancelled(androidx.fragment.app.c dialog) {
        resetListState();
    }

    /**
     * Serves both moving notes and setting a flag column on them. The mode flags are read when
     * doInBackground runs, not when the task is created.
     */
    private static class DeleteNotesTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        long[] noteIds;
        int targetFolderId = -1;

        DeleteNotesTask(ActivityMainList activity, long[] noteIds) {
            this.activityRef = new WeakReference<>(activity);
            this.noteIds = noteIds;
        }
        public void setTargetFolderId(int targetFolderId) {
            this.targetFolderId = targetFolderId;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // In moveMode nothing is written unless setTargetFolderId was given a value above
                // -1, the default.
                if (activity.moveMode) {
                    if (targetFolderId > -1) {
                        NotesDatabase.getInstance(activity).moveNotes(noteIds, targetFolderId);
                    }
                } else {
                    // Writes 0 while emptyTrash is set and 1 otherwise. Column priority is
                    // trashed, then star, then private, and none of them yields null.
                    int value = !activity.emptyTrash ? 1 : 0;
                    String column = activity.trashMode2 ? "trashed" : activity.starMode ? "star"
                            : activity.privateMode ? "private" : null;
                    NotesDatabase.getInstance(activity).setNotesField(noteIds, column, value);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            // After either write the selection state is reset and the first page reloaded.
            if (activity != null && !activity.isFinishing()) {
                AppPreferences.syncPending = true;
                activity.resetListState();
                activity.loadMoreItems(false);
            }
        }
    }

    /**
     * Saves new list positions, keyed and valued as longs in orderMap.
     */
    private static class MoveNotesTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> orderMap;

        MoveNotesTask(ActivityMainList activity, Map<Long, Long> orderMap) {
            this.activityRef = new WeakReference<>(activity);
            this.orderMap = orderMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            // An empty map skips the database write, but onPostExecute still restores the browse
            // view and reloads.
            if (activity != null && !activity.isFinishing() && !orderMap.isEmpty()) {
                NotesDatabase.getInstance(activity).updateNotePositions(orderMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.restoreBrowseView();
                activity.loadMoreItems(false);
            }
        }
    }

    /**
     * Trashes one note, then removes it from the active adapter instead of reloading.
     */
    private static class TrashNoteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Note note;

        TrashNoteTask(ActivityMainList activity, Note note) {
            this.activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && note != null) {
                NotesDatabase.getInstance(activity).setNoteTrashed(note);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AppPreferences.syncPending = true;
                // A true result from removeNote leads to the same views showNotes uses for an
                // empty first page. Any other result leaves the screen as it is.
                if (note != null &&
                        (AppPreferences.gridMode ? activity.gridAdapter.removeNote(note) : activity.listAdapter.removeNote(note))){
                    activity.loadingView.setVisibility(View.VISIBLE);
                    activity.headerBlock.setVisibility(View.GONE);
                    activity.headerSpacer.setVisibility(View.GONE);
                    activity.emptyView2.setVisibility(View.GONE);

                    // In trash mode this mirrors showNotes: show the empty-trash view, then move
                    // to the folders screen after 1200 ms.
                    if (activity.trashMode) {

                        activity.footerView.setVisibility(View.GONE);
                        activity.noResEmptyTrashView.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                currentTab = R.id.tab_folders;
                                Intent i = new Intent(activity, ActivityFolders.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                activity.startActivity(i);
                            }
                        }, 1200);
                    } else {
                        activity.footerView.setVisibility(View.VISIBLE);
                        activity.noResEmptyTrashView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Copies the note's pinned value into the star column. note must be non-null. There is no
     * onPostExecute, so this task refreshes nothing on screen.
     */
    static class StarNoteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Note note;

        StarNoteTask(ActivityMainList activity, Note note) {
            this.activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase.getInstance(activity).setNoteField(note.getRowId(), "star", note.getPinnedValue());
            }
            return null;
        }

    }

    private void setFilterIcons(boolean highlight) {
        if (highlight) {
            backupIcon.setImageResource(R.drawable.ic_filter_on);
            if (fabContainer != null) headerFilterIcon.setImageResource(R.drawable.ic_filter_on);
        } else {
            backupIcon.setImageResource(R.drawable.ic_filter);
            if (fabContainer != null) headerFilterIcon.setImageResource(R.drawable.ic_filter);
        }
    }

    /**
     * Loads a page for the current tab. Tab 1 and tab 2 each add one media-type clause, and the
     * two booleans passed to the task are true for those tabs.
     */
    void loadFilteredPage(boolean filteredMode) {

        folderIdFilter = currentTab2;
        List<String> selectedClauses = buildQueryFilters();


        if (currentTab2 == 1) {
            selectedClauses.add("n.mediaType LIKE \"%0%\" OR n.mediaType LIKE \"%3%\"");
        } else if (currentTab2 == 2) {
            selectedClauses.add("n.mediaType = 1 OR n.mediaType LIKE \"%11%\" OR n.mediaType LIKE \"%|1\" OR n.mediaType LIKE \"1|%\"");
        }

        // Restricts the page to the open folder only in single-folder mode with a real folder id.
        if (AppPreferences.singleFolderMode && currentFolderId > 0) {
            selectedClauses.add("_idCat = " + currentFolderId);
        }
        int offset = 0;
        if (filteredMode) {
            offset = actionAdapter.a();
        }
        // Grows the page so the clicked item gets loaded. For example, clickedPosition 250 with
        // pageSize 100 loads 350.
        if (clickedPosition > pageSize) {
            pageSize = clickedPosition + pageSize;
        }
        LoadMoreNotesTask updatedTask = new LoadMoreNotesTask(this, selectedClauses, pageSize, offset,
                filteredMode, currentTab2 == 1, currentTab2 == 2);
        updatedTask.execute();
    }

    // Loading
    private static class MediaNamesTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        private final WeakReference<ProgressDialog> dialogRef;
        private int listType;

        MediaNamesTask(ActivityMainList activity, int listType, ProgressDialog dialog) {
            this.activityRef = new WeakReference<>(activity);
            this.dialogRef = new WeakReference<>(dialog);
            this.listType = listType;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {

                NotesDatabase.getInstance(activity).fillMediaNames();

                // The flag is cleared in memory and in preferences, so the fill does not run again
                // on the next start.
                AppPreferences.needsMediaNames = false;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("needsMediaNames", false);
                editor.apply();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Orientation is restored and the dialog dismissed before switching to the
                // requested list type.
                activity.setSensorOrientation();
                if (dialogRef.get() != null) dialogRef.get().dismiss();
                activity.setListType(listType);
            }
        }
    }

    /**
     * Starts a reload when the active adapter holds fewer items than posEnd. If gridAdapter is
     * null, the count comes from listAdapter even in grid mode.
     */
    public void loadMoreIfNeeded(long posEnd) {
        hasFolder = false;
        int itemCount;
        if (AppPreferences.gridMode && gridAdapter != null) {
            itemCount = gridAdapter.a();
        } else {
            itemCount = listAdapter.a();
        }
        if (itemCount < posEnd) {
            // Trigger next page load
            loadMoreItems(false);
        }
    }

    /**
     * Grid twin of showMediaFiles, working on gridList and actionAdapter, with the same rules for
     * empty and appended pages.
     */
    void showGridFiles(List<FileEntry> notes, boolean next) {

        pageSize = 100;

        contentView.setVisibility(View.GONE);
        if (notes.size() > 0) {

            loadingView.setVisibility(View.GONE);
            gridList.setVisibility(View.VISIBLE);
            if (next) {
                actionAdapter.addItems(notes);
                loadingMore = false;
            } else {
                actionAdapter.setItems(notes);
            }
        } else if (!next) {
            gridList.setVisibility(View.GONE);
            clearSearchOnBack = false;

            loadingView.setVisibility(View.VISIBLE);
            if (adsEnabled) {
                headerBlock.setVisibility(View.VISIBLE);
                headerSpacer.setVisibility(View.VISIBLE);
            } else {
                headerBlock.setVisibility(View.GONE);
                headerSpacer.setVisibility(View.GONE);
            }
            if (searchText.isEmpty()) {
                emptyView2.setVisibility(View.GONE);
            } else {
                emptyView2.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                if (isLandscape) {
                    emptyStateView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onConfirm(androidx.fragment.app.c dialog) {
        // Matching uses exact class equality, so a subclass of any of these dialogs falls through
        // every branch.
        if (NotesFilterDialog.class.equals(dialog.getClass())) {
            NotesFilterDialog notesFilterDialog = (NotesFilterDialog) dialog;
            filterCategory = "";
            // In single-folder mode the filter is just the open folder, or the trash for id -2.
            // Any other id leaves it empty.
            if (AppPreferences.singleFolderMode) {
                if (currentFolderId > 0) {
                    filterCategory = "_idCat = " + currentFolderId;
                } else if (currentFolderId == -2) {
                    trashMode = true;
                    filterCategory = "trashed = 1";
                }

            } else {
                avatarLoader = notesFilterDialog.categoryFilter;
                List<Folder> noteCategories = avatarLoader.getSelectedCategories();
                StringBuilder sqlBuilder = new StringBuilder();
                // Selected categories are joined with OR in one group. Folders 3 and 7 give
                // "(_idCat = 3 OR _idCat = 7)".
                if (noteCategories != null && !noteCategories.isEmpty()) {
                    for (int i = 0; i < noteCategories.size(); i++) {
                        if (sqlBuilder.length() == 0) {
                            sqlBuilder.append("(_idCat = ").append(noteCategories.get(i).getRowId());
                        } else {
                            sqlBuilder.append(" OR _idCat = ").append(noteCategories.get(i).getRowId());
                        }
                    }
                    sqlBuilder.append(")");
                }
                filterCategory = sqlBuilder.toString();
            }

            // Tag filters
            List<String> selectedTags = AppPreferences.selectedItems(false);
            // Each tag must appear between pipes in the tags column. The tag group is ANDed onto
            // the category part when there is one.
            if (!selectedTags.isEmpty()) {
                if (!filterCategory.isEmpty()) filterCategory += " AND ";
                StringBuilder sqlBuilder = new StringBuilder();
                for (String keyword : selectedTags) {
                    if (sqlBuilder.length() > 0) sqlBuilder.append(" OR ");
                    // Double quotes are doubled so the tag stays inside the quoted literal
                    sqlBuilder.append("tags LIKE \"%|").append(keyword.replace("\"", "\"\"")).append("|%\"");
                }
                if (sqlBuilder.length() > 0) {
                    filterCategory += "(" + sqlBuilder.toString() + ")";
                }
            }
            // An empty filter becomes null rather than staying an empty string.
            if (filterCategory.isEmpty()) filterCategory = null;

            if (filterActive) this.selectedIds.clear();
            customWhereClause = AppPreferences.buildMediaFilterSql();
            // Shows the custom-order explanation once. If showing the dialog throws
            // IllegalStateException, the preference write is skipped too, so the explanation is
            // tried again later.
            if (AppPreferences.firstCustomOrder && AppPreferences.filterOrderBy == 5) {
                try {
                    MessageDialog msgDialog = new MessageDialog();
                    msgDialog.setTitleAndMessage(R.string.premium_title_custom_order, R.string.custom_order_explanation);
                    msgDialog.setIcon(R.drawable.ic_multiselect);
                    msgDialog.a(g(), "DialogComment");
                    AppPreferences.setBooleanPref(activity, 70, false);
                }catch (IllegalStateException ignored){}
            }

            hasFolder = false;
            if (listAdapter != null) listAdapter.resetLabels();

            // Sorting by order 4 needs sort titles that are filled once. Orientation is locked and
            // a progress dialog shown while the fill runs.
            if (!AppPreferences.hasAlphaSort && AppPreferences.filterOrderBy == 4) {
                lockOrientation();
                // Create the ProgressDialog
                final ProgressDialog progress = new ProgressDialog(this);

                // 1. Create the message and wrap it in SpannableString for resizing
                CharSequence message = getString(R.string.processing_abc);
                SpannableString text = new SpannableString(message);

                // 2. Apply the size change to the entire string
                text.setSpan(new AbsoluteSizeSpan(AppPreferences.textSp16Px), 0, text.length(), 0);

                // 3. Set the styled message and display the dialog
                progress.setMessage(text);
                progress.show();
                // A pending trash selection is cancelled before the fill, and the folder or
                // empty-state bar comes back.
                if (trashMode2) {
                    deleteMode = false;
                    trashMode2 = false;
                    selectedIds = new SparseArray<>();
                    if (selectionBar != null) selectionBar.setVisibility(View.GONE);
                    if (emptyStateView != null) {
                        if (AppPreferences.singleFolderMode) {
                            folderBar.setVisibility(View.VISIBLE);
                        } else {
                            emptyStateView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The handler runs on the main thread. The 20 ms delay lets the progress dialog
                // show before fillSortTitles runs.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        NotesDatabase db = NotesDatabase.getInstance(activity);
                        db.fillSortTitles();

                        // The flag is saved in memory and in preferences, so the fill happens only
                        // once.
                        AppPreferences.hasAlphaSort = true;
                        // Persistent state in SharedPreferences
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("hasAlphaSort", true);
                        editor.apply();

                        setSensorOrientation();
                        progress.dismiss();
                        loadMoreItems(false);
                    }
                }, 20);
            } else {
                // Normal path: drop any delete selection, mark the filter as changed, and reload
                // from the first page.
                if (deleteMode) resetListState();
                AppPreferences.filterChanged = true;
                loadMoreItems(false);
            }
        } else if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            Note note = confirmDialog.getNote();
            // A note means one note. An accepted dialog without a note passes true as the last
            // argument. Anything else passes the dialog's selected ids.
            if (note != null) {
                EmptyTrashTask emptyTask = new EmptyTrashTask(activity, note, null, false);
                emptyTask.execute();
            } else {
                if (confirmDialog.isAccepted()) {
                    EmptyTrashTask emptyTask = new EmptyTrashTask(activity, null, null, true);
                    emptyTask.execute();
                } else {
                    final long[] ids = confirmDialog.getSelectedIds();
                    EmptyTrashTask emptyTask = new EmptyTrashTask(activity, null, ids, false);
                    emptyTask.execute();
                }
            }
        } else if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            AppPreferences.scheduleRateDate(this, 3);
            FeedbackShareDialog feedbackShareDialog = (FeedbackShareDialog) dialog;
            final String feedbackMessage = feedbackShareDialog.getMessage();
            String linksMessage = "";
            // User text, if any, is placed above the suggested link message with a blank line
            // between.
            if (!feedbackMessage.isEmpty()) {
                linksMessage = feedbackMessage + "\n\n";
            }
            // Suggested link message
            linksMessage += getString(R.string.feedback_share_msg_links, getPackageName());

            final String feedbackSubject = getString(R.string.feedback_share_subject);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, feedbackSubject);
            intent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
            intent.putExtra(Intent.EXTRA_TEXT, linksMessage);
            // The chooser is started only if some app handles ACTION_SEND, so startActivity never
            // runs with nothing to receive it.
            if (intent.resolveActivity(getPackageManager()) != null) {
                Intent shareIntent = Intent.createChooser(intent, getString(R.string.share_with));
                startActivity(shareIntent);
            }


        } else if (AutoBackupDialog.class.equals(dialog.getClass())) {
            Intent i = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        } else if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent i = new Intent(getBaseContext(), ActivityPremium.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("FROM_DIALOG", true);
            startActivity(i);
        } else if (PasswordDialog.class.equals(dialog.getClass())) {
            PasswordDialog pwdDialog = (PasswordDialog) dialog;
            // With a password already set, the entry is just checked.
            if (AppPreferences.hasPwd) {
                PasswordCheckTask pwdCheckTask = new PasswordCheckTask();
                pwdCheckTask.setContextAndMessage(this, getString(R.string.processing));
                pwdCheckTask.setListTarget(this, false);
                pwdCheckTask.execute(pwdDialog.getPassword());
            } else if (pwdDialog.getPositiveRes() == R.string.button_confirm) {
                // Check if is the same password as the previous field.
                if (savedSearchText != null && savedSearchText.equals(pwdDialog.getPassword())) {
                    PasswordCheckTask pwdCheckTask = new PasswordCheckTask();
                    pwdCheckTask.setContextAndMessage(this, getString(R.string.processing));
                    pwdCheckTask.setListTarget(this, true);
                    pwdCheckTask.execute(savedSearchText);
                } else {
                    Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();
                }
            } else {
                // The first entry is kept in savedSearchText until the confirming dialog returns.
                savedSearchText = pwdDialog.getPassword();
                try {
                    PasswordDialog repeatDialog = new PasswordDialog();
                    // Passing a positive resource changes the dialog, so we can tell it apart.
                    repeatDialog.setDialogResources(R.string.private_first_title, R.string.private_confirm,
                            R.string.button_confirm);
                    repeatDialog.h(true);
                    repeatDialog.a(g(), "DialogPwd");
                } catch (IllegalStateException ignored) {
                }
            }
        } else if (FolderSelectDialog.class.equals(dialog.getClass())) {
            // Collects the selected note ids for the move. The move happens only while moveMode is
            // set, because DeleteNotesTask checks it in the background.
            long[] longIds = new long[selectedIds.size()];
            for (int i = 0; i < longIds.length; i++) {
                longIds[i] = selectedIds.get(selectedIds.keyAt(i));
            }
            DeleteNotesTask moveTask = new DeleteNotesTask(this, longIds);
            moveTask.setTargetFolderId(((FolderSelectDialog) dialog).getSelectedId());
            moveTask.execute();
        }
    }


}
