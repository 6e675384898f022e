package com.belrafen.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.DriveBackupManager;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.ImportUriTask;
import com.belrafen.notes.utils.NoteUtils;
import java.lang.ref.WeakReference;

/**
 * The main Notes list screen.
 */
public class ActivityMainList extends ActivityTabManager
        implements NotesFilterDialog.FilterListener,
        ConfirmDialog.OnConfirmListener,
        FeedbackShareDialog.ShareListener,
        AutoBackupDialog.AutoBackupListener,
        PremiumDialog.PremiumDialogListener,
        PasswordDialog.PasswordDialogListener,
        FolderSelectDialog.MoveFolderListener {

    int pageSize = 100;
    int scrollThreshold = 15;
    String filterCategory = null;
    static Uri sharedUri;
    ImageView folderIcon = null;

    SearchView searchView;
    boolean clearSearchOnBack = true;
    View collapseHeaderContainer;
    View headerBar;

    boolean deleteMode = false;
    boolean trashMode2 = false;
    boolean starMode = false;
    boolean privateMode = false;
    boolean moveMode = false;
    boolean filterActive = false;
    boolean hideLeftPanel = false;
    boolean archiveMode = false;
    boolean folderMode = false;
    boolean cardMode = false;
    private boolean trashMode = false;

    SparseArray<Long> selectedIds = new SparseArray<>();
    boolean contextualColorFade = false;
    boolean emptyTrash = false;
    boolean pendingRefresh = false;
    String searchText = "";
    String lastQuery;
    boolean contentChanged;

    ImageView multiActionIcon;
    TextView multiActionTitle;
    View multiDeleteBar;

    private boolean gridMode;
    private boolean autoRefreshEnabled = true;

    InputMethodManager im;

    private boolean folderLoadPending = false;
    private int currentFolderId = 0;
    String savedQueryFilter;
    ImageView searchIcon;
    ImageView searchIcon2;
    ImageView backupIcon;
    View searchBar;
    View emptyStateView;
    View folderBar;
    View emptyTrashView;
    View emptyView;
    View centerPanel;
    View bottomBar;
    View bottomBar2;
    View fabBar;
    View fabContainer;
    ImageView addButtonIcon;
    View customOrderButton;
    View footerOkButton;
    View selectionBar;
    View scrollHint;
    AppBarLayout appBar;
    View loadingView;
    View contentView;
    View greenWarningView;
    TextView folderBadge;
    RecyclerView notesList;
    RecyclerView gridList;
    RecyclerView listRecycler;
    RecyclerView gridRecycler;
    NoteAdapter listAdapter;
    CardNoteAdapter gridAdapter;
    View emptyView2;
    View emptyFolderView;
    CategorySelector avatarLoader;
    Resources resources;
    BroadcastReceiver refreshReceiver;
    boolean firstRunShown = false;
    int lastBackupTime;
    int selectedTab = -1;
    int previousTab = -1;

    /**
     * Runs the star write off the main thread. It holds the activity only through a WeakReference
     * so a pending task does not keep a finished activity alive.
     */
    static class StarNoteTask extends AsyncTask<Void, Void, Void> {
        Note note;
        private final WeakReference<ActivityMainList> activityRef;

        StarNoteTask(ActivityMainList activity, Note note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            // When the activity is gone or finishing, the star value is not written at all.
            if (activity != null && !activity.isFinishing())
                NotesDatabase.getInstance(activity).setNoteField(note.getRowId(), "star", note.getPinnedValue());
            return null;
        }
    }

    int defaultCardColor;
    int activeFilter;
    int defaultTintColor;
    int textDarkColor;
    int starFolderColor;
    int scrollState;
    int bodyColor;
    int accentColor2;
    int accentColor;
    int footerColor;
    int accentDarkColor;
    int backgroundColor;
    private DriveBackupManager backupTask = null;
    private boolean forceReload;
    boolean darkTheme2;

    ActivityMainList activity = this;
    boolean loadingMore = false;

    /**
     * Each press leaves only the innermost active state, in this order: selection bar,
     * multi-select, pending search, search bar, filter mode, folder navigation, then the default
     * back action.
     */
    @Override
    public void onBackPressed() {

        if (multiDeleteBar.getVisibility() == View.VISIBLE) {
            animateHideTabBar(200);
        } else if (deleteMode) {
            resetListState();
        } else if (pendingRefresh) {
            hideSearch();
        } else if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            if (emptyStateView != null) {
                if (AppPreferences.folderLayout)
                    folderBar.setVisibility(View.VISIBLE);
                else
                    emptyStateView.setVisibility(View.VISIBLE);
            }
        } else if (filterActive) {
            restoreListView();
        } else if (AppPreferences.folderLayout && AppPreferences.useAllNotesAsMain && currentFolderId != -1) {
            Intent mainActivity = new Intent(getApplicationContext(), ActivityFolders.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainActivity);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        resources = getResources();
        avatarLoader = new CategorySelector(this);

        ActivityTabManager.currentTab = R.id.tab_main;

        updateScreenMetrics();

        trashMode = false;
        darkTheme2 = AppPreferences.hasReadStoragePermission(activity);
        gridMode = AppPreferences.gridEnabled;

        defaultCardColor = ContextCompat.getColor(activity, R.color.colorBlanco);
        activeFilter = ContextCompat.getColor(activity, R.color.colorBlancoLight);
        defaultTintColor = ContextCompat.getColor(activity, R.color.colorBlancoDark);
        textDarkColor = ContextCompat.getColor(activity, R.color.textDarkGray);
        scrollState = ContextCompat.getColor(activity, R.color.textGray);

        bodyColor = ContextCompat.getColor(activity, R.color.colorGris);
        starFolderColor = ContextCompat.getColor(activity, R.color.starFolderBg);
        accentColor2 = ContextCompat.getColor(activity, R.color.colorBgLocked);

        accentColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent);
        footerColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorFooter);
        accentDarkColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccentDark);
        backgroundColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorBg);

        initViews();

        // Restoring from a saved state: the keys read here must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // "limit" holds the item count at save time, so the list reloads at least as many rows
            // as were shown. It falls back to the page size of 100.
            pageSize = savedInstanceState.getInt("limit", 100);
            filterCategory = savedInstanceState.getString("filter_cat", null);

            avatarLoader.parseSelectedIds(savedInstanceState.getString("selected_cats", null));

            // "multiselect" is only written when filter mode is off, so both flags are never
            // restored as true together.
            deleteMode = savedInstanceState.getBoolean("multiselect", false);
            filterActive = savedInstanceState.getBoolean("selectWidget", false);
            currentFolderId = savedInstanceState.getInt("folderId");
            selectedTab = savedInstanceState.getInt("tab");
            switchTab(selectedTab, true);
            forceReload = true;

            if (deleteMode || filterActive) {
                long[] selectedIdsValues = savedInstanceState.getLongArray("selected_ids");
                int[] selectedIdsKeys = savedInstanceState.getIntArray("selected_ids_pos");
                // The selection is saved as two parallel arrays. Only the shorter length is used,
                // and a missing array restores an empty selection.
                int minSize;
                if (selectedIdsValues != null && selectedIdsKeys != null)
                    minSize = Math.min(selectedIdsValues.length, selectedIdsKeys.length);
                else
                    minSize = 0;
                for (int i = 0; i < minSize; i++) {
                    selectedIds.put(selectedIdsKeys[i], selectedIdsValues[i]);
                }

                if (filterActive) {
                    savedQueryFilter = savedInstanceState.getString("widgetId");
                } else {
                    trashMode2 = savedInstanceState.getBoolean("multipleDelete", false);
                    starMode = savedInstanceState.getBoolean("multipleStar", false);
                    moveMode = savedInstanceState.getBoolean("multipleMove2Folder", false);
                    privateMode = savedInstanceState.getBoolean("multiplePrivate", false);
                }
            }
            if (AppPreferences.folderLayout) {
                // Folder 0 means no folder is selected, so there is nothing to reapply.
                if (currentFolderId != 0)
                    applyFolderSelection();
            }
        } else {
            switchTab(0, true);
            forceReload = true;
            handleIntent(getIntent());
        }

        if (AppPreferences.folderLayout) {
            updateFolderHeader();
        }

        setupSearch();
        // Tab 1, or tab 2 with the media pack, gets the grid list. Tab 3 with the media pack, or
        // tab 4 with the files pack, gets the second list. Any other tab gets the grid or plain
        // layout, depending on the preference.
        if ((!AppPreferences.hasMediaPack || !(selectedTab == 2)) && selectedTab != 1) {
            if ((AppPreferences.hasMediaPack && (selectedTab == 3)) || (AppPreferences.hasMediaFilesPack && (selectedTab == 4)))
                setupNotesList2();
            else if (AppPreferences.gridLayout)
                setupGridLayout();
            else
                setupNotesList();
        } else {
            setupGridList();
        }
        setupScrollToTop();
        setupAddSubfolderButton();
        setupButtons();
        bindToolbarButtons();

        // Seeds the date key so the first onResume does not trigger the auto-backup check. It only
        // runs once the key from the same call has grown.
        lastBackupTime = NoteUtils.toDateKey(0L);

        contentView.setVisibility(View.VISIBLE);

        notesList.setVisibility(View.GONE);
        gridRecycler.setVisibility(View.GONE);

        loadingView.setVisibility(View.GONE);

        // The receiver is registered only under this condition. That is why onDestroy must
        // tolerate unregistering a receiver that was never registered.
        if (!AppPreferences.folderLayout || AppPreferences.useAllNotesAsMain) {
            registerScreenOffReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered. The exception is
        // swallowed so teardown always completes.
        try {
            if (refreshReceiver != null) unregisterReceiver(refreshReceiver);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {

        // Suppresses the transition animation when switching between tab activities.
        overridePendingTransition(0, 0);
        ActivityTabManager.setCurrentTab(R.id.tab_main);

        super.onResume();

        if (AppPreferences.showUpdatesGreenWarning) {
            greenWarningView.setVisibility(View.VISIBLE);
        } else
            greenWarningView.setVisibility(View.GONE);

        // The green warning above is updated on every resume. Everything below runs only once
        // resumeChecked is set.
        if (!resumeChecked) return;

        darkTheme2 = AppPreferences.hasReadStoragePermission(activity);

        if (firstRunShown && !AppPreferences.localeChanged) {
            backupIcon.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.VISIBLE);
            emptyTrashView.setVisibility(View.VISIBLE);
            firstRunShown = false;
        }

        if (AppPreferences.refreshPending) {
            // The flag is cleared before recreating, so the new instance does not recreate again.
            AppPreferences.refreshPending = false;
            recreate();
        }

        updateScreenMetrics();
        setupAddSubfolderButton();

        int todayKey = NoteUtils.toDateKey(0L);

        // The auto-backup check runs at most once for each new date key, not on every resume.
        if (todayKey > lastBackupTime) {
            lastBackupTime = todayKey;
            AppPreferences.checkAutoBackup(activity);
        }

        // -2 is the trash folder and -3 the star folder. If the feature a folder depends on is
        // turned off, or folders are disabled, the selection falls back to 0 and a reload is
        // requested.
        if (currentFolderId == -2 && !AppPreferences.useTrashFolder
                || currentFolderId == -3 && !AppPreferences.useStarFolder
                || currentFolderId != 0 && !AppPreferences.folderLayout) {
            currentFolderId = 0;
            applyFolderSelection();
            trashMode = false;
            AppPreferences.reloadNeeded = true;
        }

        // trashMode is always recomputed from the folder, so in the trash folder the add button
        // shows a delete icon.
        trashMode = currentFolderId == -2;

        if (trashMode)
            addButtonIcon.setImageResource(R.drawable.ic_delete);
        else
            addButtonIcon.setImageResource(R.drawable.ic_add);

        if (filterActive) {
            appBar.a(false, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    appBar.setVisibility(View.GONE);
                }
            }, 350);
        } else if (AppPreferences.folderLayout) {
            if (emptyStateView != null)
                emptyStateView.setVisibility(View.GONE);
            folderBar.setVisibility(View.VISIBLE);

            if (collapseHeaderContainer != null)
                if (deleteMode) {
                    appBar.setVisibility(View.GONE);
                } else
                    appBar.setVisibility(View.VISIBLE);

            if (fabContainer != null) {
                if (AppPreferences.showUpdatesGreenWarning)
                    fabContainer.setVisibility(View.VISIBLE);
                else
                    fabContainer.setVisibility(View.GONE);
            }
        } else {
            folderBar.setVisibility(View.GONE);
            if (emptyStateView != null)
                emptyStateView.setVisibility(View.VISIBLE);
        }
        multiDeleteBar.setVisibility(View.GONE);
        if (!AppPreferences.showMediaTabs) {
            emptyFolderView.setVisibility(View.GONE);
            setListType(0);
        } else {
            emptyFolderView.setVisibility(View.VISIBLE);
            if (filterActive) {
                setListType(0);
            } else {
                setListType(selectedTab);
            }
        }

        // The URI is static, so it survives activity recreation. Every resume starts an import
        // while it is set.
        if (ActivityMainList.sharedUri != null) {
            new ImportUriTask(activity, ActivityMainList.sharedUri).execute();
        }

        // The flag is cleared before showing, so a failed show (IllegalStateException after the
        // state is saved) does not retry.
        if (AppPreferences.promoPending) {
            AppPreferences.promoPending = false;
            try {
                final MessageDialog dialog = new MessageDialog();
                dialog.setTitleAndMessage(R.string.cagada_title, R.string.cagada_text);
                dialog.a(g(), "DialogComment");
            } catch (IllegalStateException ignored) {
            }
        }

        if (AppPreferences.warningStorageRestrictions) {
            try {
                final MessageDialog dialog = new MessageDialog();
                dialog.setTitleAndMessage(R.string.warning_android10_storage_title, R.string.warning_android10_storage_msg);
                dialog.setIcon(R.drawable.ic_feedback);
                dialog.a(g(), "DialogComment");
                // The preference is cleared only after the dialog was shown. If showing fails, the
                // warning appears again on the next resume.
                AppPreferences.setBooleanPref(activity, 76, false);
            } catch (IllegalStateException ignored) {
            }
        } else if (AppPreferences.autoBackupDue) {
            AppPreferences.autoBackupDue = false;
            try {
                final AutoBackupDialog dialog = new AutoBackupDialog();
                dialog.h(true);
                dialog.a(g(), "DialogOptions");
            } catch (IllegalStateException ignored) {

            }
        } else {
            AppPreferences.refreshNetworkStatus(this);
            if (AppPreferences.isConnected) {
                if (AppPreferences.backupDue && AppPreferences.isNetworkAvailable()) {
                    // syncing is set before the task starts, and backupDue is cleared, so repeated
                    // resumes do not start a second backup.
                    if (backupTask == null || !backupTask.syncing) {
                        backupTask = new DriveBackupManager(this);
                        backupTask.syncing = true;
                        AppPreferences.backupDue = false;
                        new ActivityBackupAndRestore2.AutoBackupRetryTask(this, backupTask).execute();
                    }
                }

                if (AppPreferences.premiumVerified) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityPremium.syncPurchasesFromStore(activity);
                        }
                    }, 100);
                }

                if (AppPreferences.rateShownThisRun) {
                    try {
                        final RateAppDialog dialog = new RateAppDialog();
                        dialog.h(true);
                        dialog.a(g(), "DialogOptions");
                        AppPreferences.scheduleRateDate(this, 0);
                    } catch (IllegalStateException ignored) {

                    }
                }
            }
        }

        refreshNotes();

        hideSearch();

        if (filterActive) {
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.GONE);
                folderBar.setVisibility(View.GONE);
            }

            if (selectionBar != null)
                selectionBar.setVisibility(View.GONE);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            bottomBar.setVisibility(View.VISIBLE);
            fabBar.setVisibility(View.GONE);
        } else if (deleteMode) {
            if (emptyStateView != null)
                emptyStateView.setVisibility(View.GONE);
            if (folderBar != null) {
                folderBar.setVisibility(View.GONE);
                appBar.a(false, false);
                appBar.setVisibility(View.GONE);
            }
            searchBar.setVisibility(View.GONE);
            if (selectionBar != null) {
                selectionBar.setVisibility(View.VISIBLE);
                multiActionIcon.setVisibility(View.VISIBLE);
                if (multiActionTitle != null)
                    multiActionTitle.setText(R.string.multiple_selection);
                if (trashMode2) {
                    multiActionIcon.setImageResource(R.drawable.ic_delete);
                } else if (starMode) {
                    multiActionIcon.setImageResource(R.drawable.ic_star_alpha);
                } else if (moveMode) {
                    multiActionIcon.setImageResource(R.drawable.ic_move_to_folder);
                } else if (privateMode) {
                    multiActionIcon.setImageResource(R.drawable.ic_private);
                }
            }
            fabBar.setVisibility(View.GONE);

            if (footerOkButton != null)
                footerOkButton.setVisibility(View.VISIBLE);
            else
                bottomBar.setVisibility(View.VISIBLE);

            // The bars are hidden again after a short delay, in addition to being hidden above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (emptyStateView != null)
                        emptyStateView.setVisibility(View.GONE);
                    if (folderBar != null)
                        folderBar.setVisibility(View.GONE);
                    fabBar.setVisibility(View.GONE);
                }
            }, 100);
        } else {
            if (selectionBar != null)
                selectionBar.setVisibility(View.GONE);
        }

        // autoRefreshEnabled is cleared inside the runnable, so the folder color is applied once
        // per activity instance. Folder -1 is skipped.
        if (AppPreferences.folderLayout && autoRefreshEnabled && folderIcon != null && currentFolderId != -1) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoRefreshEnabled = false;
                    // mutate() gives this view its own drawable state. Without it, the color
                    // change would reach every view sharing the same background resource.
                    GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) folderIcon.getBackground().getCurrent()).mutate();

                    // Positive ids are real folders and take their color from the cache. -3 uses
                    // the star color, and every other id uses a theme-dependent gray.
                    if (currentFolderId > 0) {
                        drawable.setColor(FolderCache.getFolder(currentFolderId).getColor());
                    } else if (currentFolderId == -3) {
                        drawable.setColor(starFolderColor);
                    } else if (AppPreferences.isDarkTheme)
                        drawable.setColor(activeFilter);
                    else
                        drawable.setColor(textDarkColor);

                    folderIcon.setBackground(drawable);
                    folderBadge.setBackground(drawable);
                }
            }, 100);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The count of whichever adapter is on screen becomes the reload size after restore.
        if (AppPreferences.gridLayout && gridAdapter != null)
            outState.putInt("limit", gridAdapter.getItemCount());
        else if (listAdapter != null)
            outState.putInt("limit", listAdapter.getItemCount());
        outState.putString("filter_cat", filterCategory);

        outState.putString("selected_cats", avatarLoader.getSelectedIdsAsString());

        // Selection and mode flags are saved only while multi-select or filter mode is active.
        // Otherwise they restore as false and empty.
        if (deleteMode || filterActive) {
            int itemcount = selectedIds.size();
            int[] selectedIdsKeys = new int[itemcount];
            long[] selectedIdsValues = new long[itemcount];
            for (int i = 0; i < itemcount; i++) {
                selectedIdsKeys[i] = selectedIds.keyAt(i);
                // SparseArray cannot go into a Bundle directly, so it is flattened into parallel
                // key and value arrays in the same index order.
                selectedIdsValues[i] = selectedIds.get(selectedIdsKeys[i]);
            }
            outState.putIntArray("selected_ids_pos", selectedIdsKeys);
            outState.putLongArray("selected_ids", selectedIdsValues);
            if (filterActive) {
                outState.putBoolean("selectWidget", filterActive);
                outState.putString("widgetId", savedQueryFilter);
            } else {
                outState.putBoolean("multiselect", deleteMode);
                outState.putBoolean("multipleDelete", trashMode2);
                outState.putBoolean("multipleStar", starMode);
                outState.putBoolean("multipleMove2Folder", moveMode);
                outState.putBoolean("multiplePrivate", privateMode);
            }
        }

        outState.putInt("folderId", currentFolderId);
        outState.putInt("tab", selectedTab);
    }

    public void setupNotesList() {
        gridRecycler.setVisibility(View.GONE);
        listAdapter = new NoteAdapter(this);
        notesList.setAdapter(listAdapter);
        notesList.a(new RecyclerView.t() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);

                hideMultiSelectBar();

                // While loadingMore is true, no further page load is started.
                if (!loadingMore) {
                    int firstVisibleItem = recyclerView.e(recyclerView.getChildAt(0));

                    // Load the next page when close to the end of the list
                    int totalItemCount = listAdapter.getItemCount();
                    // Loads more rows once the list has over 30 items and fewer than 30 remain
                    // from the first visible row. For example, with 100 items and first visible
                    // row 75, 25 < 30 triggers a load.
                    if (totalItemCount > 30 && (totalItemCount - firstVisibleItem) < 30) {
                        // The flag is set before the call, so the next scroll event cannot start a
                        // duplicate load.
                        loadingMore = true;
                        loadMoreItems(true);
                    }
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollHint.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);
                int firstVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
                // The scroll-to-top hint appears only while scrolling up beyond row 15. Any other
                // scroll hides it after 500 ms.
                if (dy < 0 && firstVisibleItem > scrollThreshold)
                    scrollHint.setVisibility(View.VISIBLE);
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollHint.setVisibility(View.GONE);
                        }
                    }, 500);
            }
        });
    }

    public void updateListBackgrounds() {

        hideLeftPanel = false;
        archiveMode = false;
        folderMode = false;
        cardMode = false;

        // Fewer than 2 items in the visible adapter turns on cardMode.
        if (AppPreferences.gridLayout && gridAdapter != null)
            cardMode = gridAdapter.getItemCount() < 2;
        else
            cardMode = listAdapter.getItemCount() < 2;
        // In the star folder the header is tinted unless emptyTrash is set.
        if (AppPreferences.folderLayout && currentFolderId == -3) {
            hideLeftPanel = !emptyTrash;
        }
        // The trash folder tints all four areas regardless of the item count.
        if (AppPreferences.folderLayout && currentFolderId == -2) {
            hideLeftPanel = true;
            archiveMode = true;
            folderMode = true;
            cardMode = true;
        }
        if (hideLeftPanel)
            headerBar.setBackgroundColor(accentColor2);
        else
            headerBar.setBackgroundColor(Color.TRANSPARENT);

        if (archiveMode)
            centerPanel.setBackgroundColor(accentColor2);
        else
            centerPanel.setBackgroundColor(Color.TRANSPARENT);

        // Without the private pack, bottomBar2 keeps whatever background it already had. The same
        // holds for customOrderButton without the custom order pack.
        if (folderMode) {
            bottomBar2.setBackgroundColor(accentColor2);
        } else if (AppPreferences.hasPrivatePack)
            bottomBar2.setBackgroundColor(Color.TRANSPARENT);
        if (cardMode)
            customOrderButton.setBackgroundColor(accentColor2);
        else if (AppPreferences.hasCustomOrderPack)
            customOrderButton.setBackgroundColor(Color.TRANSPARENT);
        updateSelectionBar();
    }

    /**
     * Hides the keyboard and drops search focus. In landscape, this also brings back the bar that
     * matches the current mode.
     */
    public void hideSearch() {
        if (getCurrentFocus() != null) {
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchView.clearFocus();
        pendingRefresh = false;
        if (isLandscape) {
            if (filterActive) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                fabBar.setVisibility(View.VISIBLE);
            }
        }
        // Focus moves to the list so the search view does not take it back.
        notesList.requestFocus();
    }

    /**
     * Builds a bare OR chain of GLOB conditions. It needs parentheses before being combined with
     * other conditions under AND.
     */
    public String buildSearchQuery() {
        String searchText;
        searchText = this.searchText;
        if (AppPreferences.searchIgnoreTildes)
            searchText = NoteUtils.accentTolerantRegex(searchText);
        // Double quotes delimit the GLOB patterns, so they are escaped by doubling
        if (searchText != null)
            searchText = searchText.replace("\"", "\"\"");
        // By default a term matches at the start of a field or after a space. In tags, it also
        // matches after a '|'. For example, "ab" gives lower(title) GLOB "ab*" OR lower(title)
        // GLOB "* ab*", and so on.
        String query = "lower(title) GLOB \"" + searchText + "*\"" +
                " OR lower(title) GLOB \"* " + searchText + "*\"" +
                " OR lower(text) GLOB \"" + searchText + "*\"" +
                " OR lower(text) GLOB \"* " + searchText + "*\"" +
                " OR lower(tags) GLOB \"*|" + searchText + "*\"" +
                " OR lower(tags) GLOB \"* " + searchText + "*\"";
        // searchAnywhere replaces the whole query with infix matches ("*ab*") rather than adding
        // to it.
        if (AppPreferences.searchAnywhere) {
            query = "lower(title) GLOB \"*" + searchText + "*\"" +
                    " OR lower(text) GLOB \"*" + searchText + "*\"" +
                    " OR lower(tags) GLOB \"*" + searchText + "*\"";
        }
        // The media-name clause is appended to whichever query form was chosen.
        if (AppPreferences.searchMediaNames) {
            query += " OR lower(mediaNames) GLOB \"*" + searchText + "*\"";
        }
        return query;
    }

    @SuppressWarnings("deprecation")
    void lockOrientation() {
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final int rotation = windowManager.getDefaultDisplay().getRotation();
            final int currentOrientation = activity.getResources().getConfiguration().orientation;
            int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            // In portrait, rotation 0 or 270 maps to normal portrait and 90 or 180 to reverse
            // portrait. For example, portrait at ROTATION_180 locks to reverse portrait.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, rotation 180 or 270 locks to reverse landscape. An undefined
                // orientation keeps the landscape default.
                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }

            activity.setRequestedOrientation(orientation);
        }
    }


}
