package com.belrafen.notes;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.DriveBackupManager;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.widget.WidgetShowNote;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityMainList extends ActivityTabManager implements NotesFilterDialog.FilterListener, ConfirmDialog.OnConfirmListener, FeedbackShareDialog.ShareListener, AutoBackupDialog.AutoBackupListener, PremiumDialog.PremiumDialogListener, PasswordDialog.PasswordDialogListener, FolderSelectDialog.MoveFolderListener {
    static Uri pendingUri;
    ActivityMainList activity = this;
    AppBarLayout appBar;
    BroadcastReceiver refreshReceiver;
    Resources res;
    boolean pendingRefresh = false;
    SparseArray<Long> selectedIds = new SparseArray<>();
    int scrollState;
    boolean folderMode = false;
    boolean cardMode = false;
    int scrollThreshold = 15;
    int scrollY;

    // UI
    View searchBar;
    View scrollHint;
    View multiDeleteBar;
    View selectionBar;
    View collapseHeaderContainer;
    View headerBar;
    View centerPanel;
    View bottomBar2;
    View expandButton;
    View collapseButton;
    View customOrderButton;
    View customOrderButton1;
    View customOrderButton2;
    View loadingView;
    View contentView;
    ImageView searchIcon;
    ImageView addButtonIcon;
    View emptyStateView;
    TextView folderTitle;
    TextView folderBadge;
    View fabContainer;
    ImageView folderIcon = null;
    View folderIconRing;
    View coverContainer;
    ImageView headerFilterIcon;
    View emptyFolderView;
    View emptyView;
    View footerOkButton;
    View noResEmptyTrashView;
    ImageView searchIcon2;
    ImageView audioButton;
    ImageView notesButton;
    ImageView photosButton;
    ImageView filesButton;
    View emptyView3;
    TextView deleteLabel;
    RecyclerView gridRecycler;
    RecyclerView gridList;
    RecyclerView mediaFilesList;
    View fabBar;
    View bottomBar;
    View greenWarningView;
    View folderBar;
    View foldersBackButton;
    View folderConfigButton;
    View overlayView;
    View emptyTrashView;
    TextView multiActionTitle;
    ImageView multiActionIcon;
    ImageView headerSearchIcon;
    ImageView folderImage;
    ImageView menuIcon;
    ImageView multiShiftIcon;
    ImageView multiDeleteIcon;

    NoteAdapter listAdapter;
    CardNoteAdapter gridAdapter;
    MediaGridAdapter mediaGridAdapter;
    MediaFileAdapter mediaFileAdapter;
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;
    RecyclerView notesList;
    String searchText = "";
    String searchHint;
    String sharedText;
    String sharedTitle;

    boolean loadingMore = false;
    int pageSize = 100;
    /**
     * Stays -1 until the folder-title long click records a position.
     */
    int clickedPosition = -1;
    String filterCategory = null;
    String customWhereClause = "";
    CategorySelector avatarLoader;
    int actionCounter = 0;
    boolean deleteMode = false;
    boolean trashMode2 = false;
    boolean starMode = false;
    boolean privateMode = false;
    boolean moveMode = false;
    boolean filterActive = false;
    boolean filteredMode = false;
    boolean actionModeActive = false;
    boolean hideLeftPanel = false;
    boolean emptyTrash = false;
    boolean archiveMode = false;
    androidx.recyclerview.widget.f dragHelper = null;
    boolean clearSearchOnBack = true;
    boolean searchOpened = false;
    boolean firstRunShown;
    private DriveBackupManager backupTask = null;
    /**
     * Positive values are folder ids; -2 is the trash, which drops the "trashed = 0" clause; -3
     * always adds a star clause; 0 selects no folder.
     */
    private int currentFolderId = 0;
    private boolean autoRefreshEnabled = true;
    private boolean trashMode = false;
    private boolean forceReload = false;
    private boolean keyboardShown;
    private boolean activityPaused;
    private boolean scrollPending = false;
    boolean adsEnabled;
    int headerHeight;
    int footerHeight;
    int toolbarHeight;
    int itemHeight;
    int columnCount;
    int screenWidth;
    int screenHeight;
    int textColor;
    int accentColor;
    int backgroundColor;
    int iconColor;
    int savedPosition = -1;
    int savedOffset = -1;
    int savedTab = -1;

    /**
     * Re-posts itself every 300 ms while a refresh is pending and the keyboard still accepts text,
     * then clears the flag and hides search. Each round posts a new Runnable, so the stack never
     * grows. The lock covers only the posting, not the later run.
     */
    private synchronized void waitForKeyboardThenRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both conditions are checked again on every tick, so clearing pendingRefresh
                // elsewhere ends the wait on the next tick.
                if (pendingRefresh && inputMethodManager.isAcceptingText()) {
                    waitForKeyboardThenRefresh();
                } else {
                    pendingRefresh = false;
                    hideSearch();
                }
            }
        }, 300);
    }

    // ==================== UI TOGGLE ====================

    private void updateHeaderVisibility() {
        // The search bar stays up while there is query text or action mode is on. A filter keeps
        // the widget header and OK footer. Otherwise the folder header (folder layout) or the tab
        // selector comes back.
        if (searchText.isEmpty() && !actionModeActive) {
            searchBar.setVisibility(View.GONE);

            if (filterActive) {
                bottomBar.setVisibility(View.VISIBLE);
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            } else if (emptyStateView != null) {
                if (AppPreferences.folderLayout) folderBar.setVisibility(View.VISIBLE);
                else emptyStateView.setVisibility(View.VISIBLE);
                fabBar.setVisibility(View.VISIBLE);
            }
        } else {
            searchBar.setVisibility(View.VISIBLE);

            if (filterActive) {
                bottomBar.setVisibility(View.VISIBLE);
                if (emptyView != null) emptyView.setVisibility(View.GONE);
            } else if (emptyStateView != null) {
                emptyStateView.setVisibility(View.GONE);
                folderBar.setVisibility(View.GONE);
                fabBar.setVisibility(View.GONE);
            }
        }
    }

    final void hideMultiSelectBar() {
        // Only runs the hide animation when the bar is showing, so repeated calls from the header
        // buttons do nothing.
        if (multiDeleteBar.getVisibility() == View.VISIBLE) {
            animateHideTabBar(100);
        }
    }

    /**
     * Views that some layouts lack are null-checked: selection header, widget header, tab
     * selector, folder config, folder title, folder icon. Every other view is used directly, so
     * every layout must provide it.
     */
    private void initViews() {
        findViewById(R.id.tab_config_icon).setEnabled(false);
        View.OnClickListener configClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        };
        findViewById(R.id.tab_config).setOnClickListener(configClick);
        greenWarningView = findViewById(R.id.green_warning);
        fabContainer = findViewById(R.id.folder_green_warning);
        emptyStateView = findViewById(R.id.header_tab_selector);
        folderBar = findViewById(R.id.header_folders);
        selectionBar = findViewById(R.id.header_multiple_selection);
        emptyView = findViewById(R.id.header_widget_selection);
        foldersBackButton = findViewById(R.id.folders_back_button);

        if (selectionBar != null) {
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMultiSelectBar();
                    if (ActivityMainList.this.filteredMode) {
                        setRearrangeMode(false);
                    } else {
                        resetListState();
                    }
                }
            });

            multiActionTitle = findViewById(R.id.multi_action_title);
            multiActionIcon = findViewById(R.id.action_icon);
            findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionButtonClicked();
                }
            });
        }

        findViewById(R.id.container);
        fabBar = findViewById(R.id.footer);
        bottomBar = findViewById(R.id.footer_ok_widget);
        footerOkButton = findViewById(R.id.footer_ok);
        addButtonIcon = findViewById(R.id.footer_add_icon);
        searchIcon = fabBar.findViewById(R.id.icon_search);
        emptyTrashView = fabBar.findViewById(R.id.icon_multi);

        if (emptyView != null) {
            headerFilterIcon = emptyView.findViewById(R.id.icon_filter);
            headerSearchIcon = emptyView.findViewById(R.id.icon_search);
        }

        searchBar = findViewById(R.id.header_search);
        // Initial header state follows searchText, so a screen rebuilt with an active query keeps
        // its search bar.
        if (searchText.isEmpty()) {
            searchBar.setVisibility(View.GONE);
            if (emptyStateView != null) {
                if (AppPreferences.folderLayout) folderBar.setVisibility(View.VISIBLE);
                else emptyStateView.setVisibility(View.VISIBLE);
            }
        } else {
            searchBar.setVisibility(View.VISIBLE);
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.GONE);
                folderBar.setVisibility(View.GONE);
            }
        }

        appBar = findViewById(R.id.collapsible_header);
        collapseHeaderContainer = findViewById(R.id.header_container_collapse);
        // Only one of the two headers can stay visible: the folder header in folder layout, the
        // tab selector otherwise.
        if (AppPreferences.folderLayout) {
            if (emptyStateView != null) emptyStateView.setVisibility(View.GONE);
        } else {
            folderBar.setVisibility(View.GONE);
        }

        searchView = findViewById(R.id.text_searchbox);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        inputMethodManager = (InputMethodManager) getSystemService("input_method");

        findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();
                // With text present and clearSearchOnBack off, the first press only empties the
                // query and reloads, and the bar stays open. Otherwise the bar closes and the
                // normal header returns.
                if (!searchText.isEmpty() && !clearSearchOnBack) {
                    searchText = "";
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    actionModeActive = false;
                    loadMoreItems(false);
                } else {
                    searchBar.setVisibility(View.GONE);
                    if (filterActive && emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (emptyStateView != null) {
                        if (AppPreferences.folderLayout) folderBar.setVisibility(View.VISIBLE);
                        else emptyStateView.setVisibility(View.VISIBLE);
                    }
                    hideSearch();
                }
            }
        });

        scrollHint = findViewById(R.id.goto_top);
        notesList = findViewById(R.id.note_list);
        gridRecycler = findViewById(R.id.note_grid);
        loadingView = findViewById(R.id.list_no_results);
        contentView = findViewById(R.id.loading_background);

        folderConfigButton = findViewById(R.id.folder_config);
        if (folderConfigButton != null) folderConfigButton.setOnClickListener(configClick);

        folderTitle = findViewById(R.id.folder_title);
        if (folderTitle != null) {
            folderTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Uses the child at index 1, the second attached row. getChildAt returns null
                    // when fewer than two children are attached.
                    if (AppPreferences.gridLayout && ActivityMainList.this.gridAdapter != null) {
                        View child = ActivityMainList.this.gridRecycler.getChildAt(1);
                        ActivityMainList.this.clickedPosition = ActivityMainList.this.gridRecycler.e(child);
                    } else {
                        View child = ActivityMainList.this.notesList.getChildAt(1);
                        ActivityMainList.this.clickedPosition = ActivityMainList.this.notesList.e(child);
                    }
                    loadMoreItems(false);
                    return true;
                }
            });
        }

        folderImage = findViewById(R.id.folder_img);
        coverContainer = findViewById(R.id.folder_img_fg);
        folderIcon = findViewById(R.id.folder_icon);
        folderIconRing = findViewById(R.id.folder_icon_ring);
        folderBadge = findViewById(R.id.folder_initials);

        View.OnClickListener foldersClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();
                Intent intent = new Intent(ActivityMainList.this.getApplicationContext(), ActivityFolders.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        };
        foldersBackButton.setOnClickListener(foldersClick);
        if (folderIcon != null) {
            coverContainer.setOnClickListener(foldersClick);
            folderIcon.setOnClickListener(foldersClick);
        }

        emptyFolderView = findViewById(R.id.media_shortcuts);
        gridList = (RecyclerView) findViewById(R.id.media_grid);
        mediaFilesList = (RecyclerView) findViewById(R.id.media_files_list);
        notesButton = (ImageView) findViewById(R.id.button_notes);
        photosButton = (ImageView) findViewById(R.id.button_photos);
        searchIcon2 = (ImageView) findViewById(R.id.button_videos);
        audioButton = (ImageView) findViewById(R.id.button_audio);
        filesButton = (ImageView) findViewById(R.id.button_files);

        View.OnClickListener mediaClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                // The tag holds the tab index as a number. A missing tag means tab 0, and a
                // non-numeric tag makes parseInt throw NumberFormatException.
                int notesTab = tag != null ? Integer.parseInt(tag) : 0;
                // && binds tighter than ||: tabs 2 and 3 need the media pack, tab 4 needs the
                // media files pack. A locked tab falls back to 0.
                if ((notesTab == 2 || notesTab == 3) && !AppPreferences.hasMediaPack || notesTab == 4 && !AppPreferences.hasMediaFilesPack) {
                    notesTab = 0;
                }
                ActivityMainList.this.switchTab(notesTab, false);
            }
        };
        notesButton.setOnClickListener(mediaClick);
        photosButton.setOnClickListener(mediaClick);
        searchIcon2.setOnClickListener(mediaClick);
        audioButton.setOnClickListener(mediaClick);
        filesButton.setOnClickListener(mediaClick);

        // Five tab buttons, indexes 0 to 4 inclusive.
        for (int i = 0; i <= 4; i++) tintTabIcon(i);

        // Delete and filter modes hide both headers. Filter mode also swaps the add footer for the
        // widget header and OK footer.
        if (emptyStateView != null && (deleteMode || filterActive)) {
            emptyStateView.setVisibility(View.GONE);
            folderBar.setVisibility(View.GONE);
            if (filterActive) {
                if (selectionBar != null) selectionBar.setVisibility(View.GONE);
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                fabBar.setVisibility(View.GONE);
            }
        } else if (selectionBar != null) {
            selectionBar.setVisibility(View.GONE);
        }

        multiDeleteBar = findViewById(R.id.multiselect_container);
        // The empty listener makes the bar clickable, so taps on its background are consumed and
        // never reach the list beneath.
        multiDeleteBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        headerBar = multiDeleteBar.findViewById(R.id.button_multi_star);
        centerPanel = multiDeleteBar.findViewById(R.id.button_multi_move);
        bottomBar2 = multiDeleteBar.findViewById(R.id.button_multi_private);
        customOrderButton = multiDeleteBar.findViewById(R.id.button_multi_reorder);
        multiShiftIcon = (ImageView) multiDeleteBar.findViewById(R.id.icon_multi_shift);
        multiDeleteIcon = (ImageView) multiDeleteBar.findViewById(R.id.icon_multi_delete);
        expandButton = multiDeleteBar.findViewById(R.id.text_multi_remove_star);
        collapseButton = multiDeleteBar.findViewById(R.id.text_multi_remove_private);
        deleteLabel = (TextView) multiDeleteBar.findViewById(R.id.text_multi_delete);
    }

    // ==================== DATA LOADING ====================

    private List<String> buildQueryFilters() {
        // Each entry is one SQL condition, added in this order: custom clause, category, star,
        // private, trashed, search. With folder 5 open, no search, and star, private and
        // pendingFlag off, the result is ["_idCat = 5", <private clause from preferences>,
        // "trashed = 0"]. Also updates adsEnabled, the filter indicator and the header as side
        // effects.
        List<String> selection = new ArrayList<>();

        if (!customWhereClause.isEmpty()) selection.add(customWhereClause);

        boolean hasCustomFilter;
        // Counts as filtered when a custom clause or pendingFlag is present. Folder -3 in folder
        // layout is the exception. Otherwise only a non-empty category counts, and only outside
        // folder layout.
        if (selection.isEmpty() && (!AppPreferences.pendingFlag || (AppPreferences.folderLayout && currentFolderId == -3))) {
            if (AppPreferences.folderLayout) {
                hasCustomFilter = false;
            } else {
                hasCustomFilter = filterCategory != null && !filterCategory.isEmpty() ? true : false;
            }
        } else {
            hasCustomFilter = true;
        }
        adsEnabled = hasCustomFilter;

        if (filterCategory != null) selection.add(filterCategory);

        // Star mode without emptyTrash selects unstarred notes. pendingFlag, folder -3, or star
        // mode with emptyTrash select starred ones.
        if (AppPreferences.pendingFlag || currentFolderId == -3 || starMode) {
            if (starMode && !emptyTrash) selection.add("star = 0");
            else selection.add("star = 1");
        }

        // Private mode picks private = 1 only when emptyTrash is set. Outside private mode the
        // preferences supply the clause.
        if (privateMode) {
            if (emptyTrash) selection.add("private = 1");
            else selection.add("private = 0");
        } else {
            selection.add(AppPreferences.getPrivateFilterClause());
        }

        adsEnabled = hasCustomFilter || !customWhereClause.isEmpty() || AppPreferences.privateOnly;
        showFilterIndicator(adsEnabled);

        // Only the trash folder (-2) lists trashed notes. Its category clause is "trashed = 1".
        if (currentFolderId != -2) selection.add("trashed = 0");

        // The search clause goes last, after all folder and mode clauses.
        if (!searchText.isEmpty()) selection.add(buildSearchQuery());

        refreshHeaderState();
        return selection;
    }

    /**
     * A positive id filters by that folder and -2 opens the trash. Any other id leaves an empty
     * category. Search, custom clause and private-only are reset, and listNeedsReload is set, so
     * the next load fetches the new folder from scratch.
     */
    private void applyFolderSelection() {
        if (currentFolderId > 0) {
            avatarLoader.selectCategory(FolderCache.getFolder(currentFolderId));
            filterCategory = "_idCat = " + currentFolderId;
        } else {
            avatarLoader.selectCategory((Folder) null);
            if (currentFolderId == -2) {
                trashMode = true;
                filterCategory = "trashed = 1";
            } else {
                filterCategory = "";
            }
        }

        // The footer add button becomes a delete button while trashMode is set.
        if (trashMode) addButtonIcon.setImageResource(R.drawable.ic_delete);
        else addButtonIcon.setImageResource(R.drawable.ic_add);

        AppPreferences.setSingleSelectedItem((String) null);
        AppPreferences.resetFilterFlags();
        customWhereClause = "";
        AppPreferences.privateOnly = false;
        searchText = "";
        searchView.setQuery("", false);
        searchBar.setVisibility(View.GONE);
        folderBar.setVisibility(View.VISIBLE);
        AppPreferences.listNeedsReload = true;
        updateFolderHeader();
    }

    // ==================== MULTI-SELECT ACTIONS ====================

    private void onActionButtonClicked() {
        if (selectedIds.size() > 0) {
            // && binds tighter than ||. Star and private modes always run DeleteNotesTask with no
            // dialog. Trash mode also does when the trash folder is in use, unless the trash is
            // open without emptyTrash.
            if (starMode || privateMode || trashMode2 && AppPreferences.useTrashFolder && (!trashMode || emptyTrash)) {
                long[] ids = new long[selectedIds.size()];
                // SparseArray keys are iterated in ascending order, so ids follow key order rather
                // than tap order.
                for (int i = 0; i < ids.length; ++i) ids[i] = selectedIds.get(selectedIds.keyAt(i));
                new DeleteNotesTask(activity, ids).execute();
            } else if (moveMode) {
                FolderSelectDialog dialog = new FolderSelectDialog();
                dialog.setMultipleMove();
                // In folder layout the open folder is left out of the move targets.
                if (AppPreferences.folderLayout && currentFolderId > 0) {
                    dialog.setExcludeFolderId(currentFolderId);
                }
                dialog.h(true);
                dialog.a(g(), "DialogSelectFolder");
                g().b();
            } else if (trashMode2) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    int messageRes = R.string.dialog_delete_note;
                    // One selection passes the Note loaded from the database. Several selections
                    // pass the id array and use the plural message.
                    if (selectedIds.size() == 1) {
                        dialog.setNote(NotesDatabase.getInstance(activity).getNote(selectedIds.get(selectedIds.keyAt(0))));
                    } else {
                        messageRes = R.string.dialog_delete_multiple;
                        long[] ids = new long[selectedIds.size()];
                        for (int i = 0; i < ids.length; ++i) {
                            ids[i] = selectedIds.get(selectedIds.keyAt(i));
                        }
                        dialog.setSelectedIds(ids);
                    }
                    dialog.setResources(R.string.dialog_confirm_delete, messageRes, R.string.delete);
                    dialog.setIconRes(R.drawable.ic_delete);
                    dialog.h(true);
                    dialog.a(activity.g(), "DialogConfirm");
                } catch (IllegalStateException e) {}
            }
        } else {
            resetListState();
        }
    }

    // Locks private notes again once the screen turns off behind the keyguard.
    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // "keyguard" is the value of Context.KEYGUARD_SERVICE. Turning the screen off
                    // without the lock engaged leaves private notes unlocked.
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
                    if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
                        // List and widgets are flagged for reload and the widgets updated at once,
                        // so none keep showing content from the unlocked state.
                        if (AppPreferences.privateUnlocked) {
                            AppPreferences.privateUnlocked = false;
                            AppPreferences.privateOnly = false;
                            AppPreferences.listNeedsReload = true;
                            AppPreferences.widgetsNeedReload = true;
                            WidgetShowNote.updateWidgets(context);
                        }
                        // Reset whenever the keyguard is engaged, even if private notes were not
                        // unlocked.
                        AppPreferences.lockState = AppPreferences.defaultLockState;
                    }
                }
            }
        };
        try {
            // Registered on the application context rather than the activity. An
            // IllegalStateException during registration is swallowed.
            getApplicationContext().registerReceiver(refreshReceiver, filter);
        } catch (IllegalStateException e) {}
    }

    /**
     * Unlike applyFolderSelection, this sets filterCategory to null, so no category clause is
     * added. It also clears pendingFlag and reloads at once.
     */
    private void clearFolderFilter() {
        avatarLoader.selectCategory((Folder) null);
        AppPreferences.setSingleSelectedItem("");
        filterCategory = null;
        AppPreferences.resetFilterFlags();
        customWhereClause = "";
        AppPreferences.privateOnly = false;
        AppPreferences.pendingFlag = false;
        AppPreferences.listNeedsReload = true;
        loadMoreItems(false);
    }

    private void setupSubfolderButton() {
        View addSubfolder = findViewById(R.id.folder_add_subfolder);
        if (addSubfolder != null) {
            // Only a real folder (id > 0) can take a subfolder. Its id goes to the editor as
            // "withParentId".
            if (AppPreferences.subfoldersEnabled && currentFolderId > 0) {
                addSubfolder.setVisibility(View.VISIBLE);
                addSubfolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ActivityMainList.this.getBaseContext(), ActivityEditFolder.class);
                        intent.putExtra("withParentId", ActivityMainList.this.currentFolderId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        ActivityMainList.this.startActivity(intent);
                    }
                });
            } else {
                addSubfolder.setVisibility(View.GONE);
            }
        }
    }

    // ==================== DATABASE OPERATIONS ====================

    static class StarNoteTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference keeps a closed activity from being held by the task.
         */
        private final WeakReference<ActivityMainList> activityRef;
        Note note;

        StarNoteTask(ActivityMainList activity, Note note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            // If the activity is gone or finishing, the star change is never written.
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase.getInstance(activity).setNoteField(note.getRowId(), "star", note.getPinnedValue());
            }
            return null;
        }
    }

}
