/*
 * Drives the main notes screen. Notes appear either in a vertical list (NoteAdapter) or in a
 * horizontally scrolling staggered card grid (CardNoteAdapter). Tabs 1 and 2 show media thumbnails
 * in a grid, and tabs 3 and 4 show media files in a list. Every load goes through setListType or
 * loadMoreItems, which pick loadNotesPage, loadFilteredPage or loadMainNotes; these build SQL
 * conditions with buildQueryFilters and start an AsyncTask whose onPostExecute hands the page to
 * showNotes, showGridFiles or showMediaFiles. Mode flags and selectedIds (adapter position to note
 * row id) are shared by the toolbar handlers, both note adapters and the background tasks, which
 * hold the activity weakly and end by resetting the mode and reloading from offset 0.
 */
package com.belrafen.notes;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.FileEntry;
import com.belrafen.notes.model.FileViewHolder;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.GridViewHolder;
import com.belrafen.notes.model.ImageViewHolder;
import com.belrafen.notes.model.MediaSpec;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.DriveBackupManager;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.Globals;
import com.belrafen.notes.utils.ImportUriTask;
import com.belrafen.notes.utils.MediaLoadTask;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.PasswordCheckTask;
import com.belrafen.notes.utils.StorageHelper;
import com.belrafen.notes.utils.ThumbnailLoader;
import com.belrafen.notes.widget.WidgetShowNote;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager implements CategoryDialog.FilterListener, ConfirmDialog.OnConfirmListener, FeedbackShareDialog.ShareListener, AutoBackupDialog.AutoBackupListener, PremiumDialog.PremiumDialogListener, PasswordDialog.PasswordDialogListener, FolderSelectDialog.MoveFolderListener {
    /**
     * While non-null, each onResume starts an ImportUriTask with this URI, so the import is
     * retried on every return to the screen until something clears it.
     */
    static Uri pendingUri;
    ActivityMainList activity = this;
    AppBarLayout appBar;
    BroadcastReceiver refreshReceiver;
    /**
     * Set when the search box gains focus, or loses it while the keyboard still accepts text.
     * waitForKeyboardThenRefresh keeps polling while it stays set, hideSearch clears it, and
     * onBackPressed calls hideSearch for it before closing the search bar or any mode further down
     * its chain.
     */
    boolean pendingRefresh = false;
    /**
     * Keyed by adapter position, valued by note row id. In selection mode any number of rows may
     * be set; in widget selection the click handlers keep at most one entry. onSaveInstanceState
     * writes keys and values as two parallel arrays, and onCreate puts them back pair by pair.
     */
    SparseArray<Long> selectedIds = new SparseArray<>();
    int scrollState;
    /**
     * Set by updateListBackgrounds only for the trash folder (-2) in folder layout. While true,
     * the private button returns without doing anything and updateSelectionBar keeps the
     * remove-private label hidden.
     */
    boolean folderMode = false;
    /**
     * Set by updateListBackgrounds when the loaded list has fewer than two notes or the trash
     * folder is open. While true, the custom order button ignores clicks and is drawn with the
     * locked background, since a single note cannot be rearranged.
     */
    boolean cardMode = false;
    /**
     * scrollThreshold is overwritten in updateScreenMetrics: 15 in portrait, 7 in landscape.
     */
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
    View multiPrivateButton;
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
    ImageView videosButton;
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
    GridNoteAdapter mediaGridAdapter;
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
    /**
     * Number of rows requested per load. The loaders add clickedPosition when it is larger, so the
     * row to return to falls inside the page: with clickedPosition 150 a reload asks for 250.
     * showNotes, showGridFiles and showMediaFiles put it back to 100, and onCreate restores the
     * saved item count into it.
     */
    int pageSize = 100;
    /**
     * Adapter position to scroll back to after the next reload, or -1 for none. It is set before
     * opening a note from the share swipe and by the folder title long press; showNotes scrolls to
     * it when it is above 0 and then resets it.
     */
    int clickedPosition = -1;
    /**
     * SQL condition for the folder, trash, tag or folder-set filter. buildQueryFilters adds it
     * whenever it is non-null. clearFolderFilter sets it to null, and onConfirm turns an empty
     * result into null, so no clause is added then.
     */
    String filterCategory = null;
    /**
     * Extra condition from AppPreferences.getMediaFilterQuery, set when the filter dialog is
     * confirmed. Every folder or tag change clears it, and buildQueryFilters puts it first in the
     * list.
     */
    String customWhereClause = "";
    /**
     * Holds the folders chosen in the filter dialog. The dialog works on a copy made from
     * getSelectedIdsAsString, and onConfirm replaces this field with the dialog's selector when
     * folder layout is off. List rows also use it to draw their small folder button and the folder
     * section headers.
     */
    CategorySelector avatarLoader;
    /**
     * Width of the swipe area of list rows: a quarter of the short screen side, computed in
     * updateScreenMetrics. Selection and reorder modes use half of it, and widget selection uses
     * the full value.
     */
    int actionCounter = 0;
    /**
     * True while any bulk selection mode is on. The action it leads to is given by whichever of
     * the four flags below setSelectionMode set; resetListState clears all five together.
     */
    boolean deleteMode = false;
    boolean multiDeleteMode = false;
    boolean starMode = false;
    boolean privateMode = false;
    boolean moveMode = false;
    /**
     * Widget note selection, started by the WidgetShowSelect intent extra. While true, rows show a
     * checkbox that allows one choice, and the OK button stores that note's row id under the
     * widget preference key held in savedQueryFilter.
     */
    boolean filterActive = false;
    /**
     * True while rows are being rearranged by drag (setRearrangeMode). Both adapters then bind
     * from their display copy, and the OK button commits the collected order overrides through
     * MoveNotesTask.
     */
    boolean filteredMode = false;
    /**
     * Keeps the search bar shown by updateHeaderVisibility even when searchText is empty. It is
     * set when a non-empty query is cleared, either by emptying the box or by the close button;
     * any other text change resets it.
     */
    boolean actionModeActive = false;
    /**
     * Locks the star action. updateListBackgrounds and updateSelectionBar set it in the star
     * folder (-3) with folder layout unless emptyTrash is on, and the trash folder always sets it;
     * a click on the star button is then ignored.
     */
    boolean hideLeftPanel = false;
    /**
     * Reverses the bulk action; the plus-minus icon toggles it. DeleteNotesTask then writes 0
     * instead of 1, so notes are restored from trash, unstarred or made non-private, and
     * buildQueryFilters lists the notes that currently have the flag instead of those lacking it.
     */
    boolean emptyTrash = false;
    /**
     * Set for the trash folder in folder layout. While true, the move button is ignored and drawn
     * with the locked background.
     */
    boolean archiveMode = false;
    /**
     * Created on the first setRearrangeMode call and reused after that, so the drag directions
     * picked then (four in the grid, up and down in the list) stay for later calls.
     */
    androidx.recyclerview.widget.ItemTouchHelper dragHelper = null;
    /**
     * False after a load returns no rows. The search back button then only clears the query and
     * reloads instead of closing the search bar; a non-empty notes page sets it true again.
     */
    boolean clearSearchOnBack = true;
    boolean searchOpened = false;
    boolean firstRunShown;
    private DriveBackupManager driveBackup = null;
    /**
     * Open folder: a positive value is a folder row id, -2 is the trash and -3 the starred-notes
     * folder; other values show all notes. onResume resets it to 0 when the trash or star folder
     * has been switched off, or when folder layout is not in use.
     */
    private int currentFolderId = 0;
    /**
     * True until the first delayed recolor scheduled in onResume runs. While true,
     * updateFolderHeader leaves the icon and initials backgrounds alone; afterwards it recolors
     * them itself on each call.
     */
    private boolean autoRefreshEnabled = true;
    /**
     * True while the trash folder (-2) is open. The add button then empties the trash, row swipes
     * restore instead of trashing, and the delete action can become restore.
     */
    private boolean trashMode = false;
    /**
     * Makes the next setListType pass its reload test even when the tab has not changed. onCreate
     * sets it, and so does an intent that opens another folder.
     */
    private boolean forceReload = false;
    private boolean keyboardShown;
    private boolean activityPaused;
    private boolean scrollPending = false;
    /**
     * True when any filter beyond the plain folder is active: a custom clause, a category outside
     * folder layout, starsOnly, or private-only. It lights the filter icons and, on an empty
     * result, shows the buttons to change or remove filters. loadNotesPage passes it to
     * LoadItemsTask, which hands it back to showNotes as the tab flag.
     */
    boolean adsEnabled;
    int headerHeight;
    int footerHeight;
    int toolbarHeight;
    int itemHeight;
    int columnCount;
    int textColor;
    int accentColor;
    int backgroundColor;
    int iconColor;
    int savedPosition = -1;
    int savedOffset = -1;
    int savedTab = -1;
    ImageView backupIcon;

    // Saved values for resources
    Resources resources;
    /**
     * Inactive tab icon tint; in the trash header it is the icon tint at night and the ring color
     * by day.
     */
    int defaultTintColor;
    int starFolderColor;
    int lockedBgColor;
    View headerBlock;
    View headerSpacer;
    View clearSearchButton;
    View footerView;

    // Misc properties
    int activeFilter;
    int gridScrollY;
    /**
     * Widget preference key, as text, from the WidgetShowSelect extra. The OK button parses it
     * with Integer.parseInt, so it must hold a number when a note is picked.
     */
    String  savedQueryFilter;
    /**
     * Tab shown: -1 before the first tab is chosen, 0 notes, 1 and 2 the media grid, 3 and 4 the
     * media file list. setListType assigns it before starting the load because the loaders read
     * it.
     */
    int currentMediaTab = -1;
    boolean moveToBottom;

    RecyclerView listRecycler;
    /**
     * Accent-tolerant pattern of searchText, rebuilt on each non-empty query. The adapters
     * highlight with it instead of searchText when AppPreferences.searchIgnoreTildes is set.
     */
    String highlightText;
    /**
     * Set from the returnToWidgetConfig extra; restoreListView then reopens ActivityWidgetConfig
     * after the widget selection ends.
     */
    private boolean widgetConfigPending = false;
    /**
     * Set when an intent opens a different folder. loadNotesPage then asks LoadItemsTask to count
     * the folder's notes, and loadMoreIfNeeded clears it before any follow-up load so the count
     * runs once.
     */
    private boolean hasFolder = false;
    boolean contextualColorFade = false;
    String lastQuery;
    boolean contentChanged;

    private boolean gridMode;

    private boolean folderLoadPending = false;
    /**
     * Date key of the last auto-backup check. onResume runs AppPreferences.checkAutoBackup only
     * when NoteUtils.toDateKey(0L) returns a larger key.
     */
    int lastBackupTime;
    int previousTab = -1;
    int defaultCardColor;
    int textDarkColor;
    int bodyColor;
    int footerColor;
    int accentDarkColor;
    boolean storagePermitted;
	View detailView;
	boolean searchOpen = false;
	boolean pendingUpdate = false;
	/**
	 * Value of AppPreferences.showListHeaders that the list sections were last built for;
	 * setListType rebuilds the sections when the preference now differs.
	 */
	private boolean headersShown;
	/**
	 * Media tab whose entries actionAdapter currently holds; setListType reloads the grid when the
	 * requested tab differs.
	 */
	int folderIdFilter = -1;
	/**
	 * Media tab whose entries emptyAdapter currently holds; setListType reloads the file list when
	 * the requested tab differs.
	 */
	int lastIndex = -1;
	/**
	 * Thumbnail grid adapter for tabs 1 and 2, created by setupGridList.
	 */
	GridNoteAdapter actionAdapter;
	/**
	 * File list adapter for tabs 3 and 4, created by setupMediaFilesList.
	 */
	MediaFileAdapter emptyAdapter;
    /**
     * First password typed while creating the private-notes password. onConfirm compares the
     * confirmation entry with it before starting PasswordCheckTask.
     */
    String savedSearchText;
	int selectedPosition = -1;
	RecyclerView recyclerView;
	View mainLayout;
	View leftPanelLayout;
    RecyclerView sideRecycler;

    int titleColor;
    View headerView;
    View panelView;
    View barView;
    View containerView;
    View frameView;
    boolean searchExpanded = false;
    RecyclerView cardRecycler;
    boolean editMode = false;

    /**
     * Polls every 300 ms on the main thread. While pendingRefresh is set and the keyboard still
     * accepts text it schedules itself again; once either is false it clears the flag and calls
     * hideSearch, which also brings back the footer in portrait.
     */
    private synchronized void waitForKeyboardThenRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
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
        // Chooses the header for the current search state. An empty query outside action mode
        // hides the search bar and brings back the widget header when filterActive, or else the
        // folder bar or tab selector; otherwise the search bar shows and the others hide.
        // emptyStateView is null-checked because the layout may lack it.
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

    /**
     * Called first by most click and scroll handlers, so an open multi-action bar slides away
     * before anything else happens. It does nothing when the bar is already hidden.
     */
    final void hideMultiSelectBar() {
        if (multiDeleteBar.getVisibility() == View.VISIBLE) {
            animateHideTabBar(100);
        }
    }

    /**
     * Looks up and wires the header, footer, search, folder and tab views. onCreate runs it after
     * reading the colors, since tintTabIcon here uses footerColor, accentDarkColor and
     * defaultTintColor, and before the setup methods that use the fields it fills. Views that a
     * layout may lack (selection header, widget header, tab selector, folder title) are
     * null-checked.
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

        // The selection header's back button leaves reorder mode when it is on and otherwise
        // leaves selection mode; the action button runs the pending bulk action.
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
        // The initial header follows searchText, which is empty on a fresh start.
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
        // Folder layout shows folderBar in place of the tab selector, and hides the other one.
        if (AppPreferences.folderLayout) {
            if (emptyStateView != null) emptyStateView.setVisibility(View.GONE);
        } else {
            folderBar.setVisibility(View.GONE);
        }

        searchView = findViewById(R.id.text_searchbox);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();
                // A non-empty query with clearSearchOnBack false (set after an empty result) is
                // cleared and reloaded while the bar stays; otherwise the bar closes and the
                // matching header returns.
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
                    // Remembers the adapter position of the second visible child as
                    // clickedPosition and reloads, so showNotes scrolls back to about the same
                    // place with fresh data.
                    if (AppPreferences.gridLayout && ActivityMainList.this.gridAdapter != null) {
                        View child = ActivityMainList.this.gridRecycler.getChildAt(1);
                        ActivityMainList.this.clickedPosition = ActivityMainList.this.gridRecycler.getChildAdapterPosition(child);
                    } else {
                        View child = ActivityMainList.this.notesList.getChildAt(1);
                        ActivityMainList.this.clickedPosition = ActivityMainList.this.notesList.getChildAdapterPosition(child);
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
        gridList = findViewById(R.id.media_grid);
        mediaFilesList = findViewById(R.id.media_files_list);
        notesButton = findViewById(R.id.button_notes);
        photosButton = findViewById(R.id.button_photos);
        videosButton = findViewById(R.id.button_videos);
        audioButton = findViewById(R.id.button_audio);
        filesButton = findViewById(R.id.button_files);

        View.OnClickListener mediaClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab index comes from the view's tag. Tabs needing a pack that is not owned
                // fall back to 0: a tag of "3" without the media pack opens the notes tab.
                String tag = (String) v.getTag();
                int notesTab = tag != null ? Integer.parseInt(tag) : 0;
                if ((notesTab == 2 || notesTab == 3) && !AppPreferences.hasMediaPack || notesTab == 4 && !AppPreferences.hasMediaFilesPack) {
                    notesTab = 0;
                }
                ActivityMainList.this.switchTab(notesTab, false);
            }
        };
        notesButton.setOnClickListener(mediaClick);
        photosButton.setOnClickListener(mediaClick);
        videosButton.setOnClickListener(mediaClick);
        audioButton.setOnClickListener(mediaClick);
        filesButton.setOnClickListener(mediaClick);

        // Paints all five tab icons inactive; switchTab then highlights the active one.
        for (int i = 0; i <= 4; i++) tintTabIcon(i);

        // After a recreation in selection or widget mode the normal headers stay hidden; widget
        // mode also swaps the footer for the OK bar.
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
        // An empty click listener makes the bar consume taps, so they do not reach the list drawn
        // beneath it.
        multiDeleteBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        // headerBar holds the star button, centerPanel the move button, and expandButton and
        // collapseButton the remove-star and remove-private labels; updateListBackgrounds and
        // updateSelectionBar recolor and show them.
        headerBar = multiDeleteBar.findViewById(R.id.button_multi_star);
        centerPanel = multiDeleteBar.findViewById(R.id.button_multi_move);
        multiPrivateButton = multiDeleteBar.findViewById(R.id.button_multi_private);
        customOrderButton = multiDeleteBar.findViewById(R.id.button_multi_reorder);
        multiShiftIcon = multiDeleteBar.findViewById(R.id.icon_multi_shift);
        multiDeleteIcon = multiDeleteBar.findViewById(R.id.icon_multi_delete);
        expandButton = multiDeleteBar.findViewById(R.id.text_multi_remove_star);
        collapseButton = multiDeleteBar.findViewById(R.id.text_multi_remove_private);
        deleteLabel = multiDeleteBar.findViewById(R.id.text_multi_delete);
    }

    // ==================== DATA LOADING ====================

    private List<String> buildQueryFilters() {
        // Each entry is one SQL condition, added in this order: custom clause, category, star,
        // private, trashed, search. With folder 5 open, no search, and star, private and
        // starsOnly off, the result is ["_idCat = 5", <private clause from preferences>,
        // "trashed = 0"]. Also updates adsEnabled, the filter indicator and the header as side
        // effects.
        List<String> selection = new ArrayList<>();

        if (!customWhereClause.isEmpty()) selection.add(customWhereClause);

        boolean hasCustomFilter;
        // Counts as filtered when a custom clause or starsOnly is present. Folder -3 in folder
        // layout is the exception. Otherwise only a non-empty category counts, and only outside
        // folder layout.
        if (selection.isEmpty() && (!Globals.starsOnly || (AppPreferences.folderLayout && currentFolderId == -3))) {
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

        // Star mode without emptyTrash selects unstarred notes. starsOnly, folder -3, or star
        // mode with emptyTrash select starred ones.
        if (Globals.starsOnly || currentFolderId == -3 || starMode) {
            if (starMode && !emptyTrash) selection.add("star = 0");
            else selection.add("star = 1");
        }

        if (privateMode) {
            if (emptyTrash) selection.add("private = 1");
            else selection.add("private = 0");
        } else {
            selection.add(AppPreferences.getPrivateFilter());
        }

        // This second assignment is the value used afterwards. It also counts a non-empty custom
        // clause and private-only mode, and it lights or clears the filter icons.
        adsEnabled = hasCustomFilter || !customWhereClause.isEmpty() || AppPreferences.privateOnly;
        setFilterIcons(adsEnabled);

        // Outside the trash folder only untrashed notes are listed; in the trash the category
        // clause "trashed = 1" already selects.
        if (currentFolderId != -2) selection.add("trashed = 0");

        // Search is added after adsEnabled is computed, so an active query does not light the
        // filter icons.
        if (!searchText.isEmpty()) selection.add(buildSearchQuery());

        updateSearchIcons();
        return selection;
    }

    /**
     * A positive id filters by that folder and -2 opens the trash. Any other id leaves an empty
     * category. Search, custom clause and private-only are reset, and refreshNeeded is set, so
     * the next load fetches the new folder from scratch.
     */
    private void applyFolderSelection() {
        // Also used by onCreate and onResume to rebuild the clause for a restored or reset folder
        // id.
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

        // The footer add button empties the trash while the trash is open, so its icon is swapped
        // here.
        if (trashMode) addButtonIcon.setImageResource(R.drawable.ic_delete);
        else addButtonIcon.setImageResource(R.drawable.ic_add);

        // A single tag chosen earlier is dropped, so opening a folder never keeps a tag filter.
        AppPreferences.setSingleSelectedItem((String) null);
        AppPreferences.resetFilterFlags();
        customWhereClause = "";
        AppPreferences.privateOnly = false;
        searchText = "";
        searchView.setQuery("", false);
        searchBar.setVisibility(View.GONE);
        folderBar.setVisibility(View.VISIBLE);
        // refreshNeeded makes the next setListType clear every adapter before loading.
        AppPreferences.refreshNeeded = true;
        updateFolderHeader();
    }

    // ==================== MULTI-SELECT ACTIONS ====================

    private void onActionButtonClicked() {
        // With nothing selected the button just leaves selection mode.
        if (selectedIds.size() > 0) {
            // Star and private actions, and deletes that move notes to the trash folder (or
            // restore them with emptyTrash inside the trash), change a column and need no
            // confirmation. The ids are copied in the key order of selectedIds.
            if (starMode || privateMode || multiDeleteMode && AppPreferences.useTrashFolder && (!trashMode || emptyTrash)) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < ids.length; ++i) ids[i] = selectedIds.get(selectedIds.keyAt(i));
                new DeleteNotesTask(activity, ids).execute();
            } else if (moveMode) {
                FolderSelectDialog dialog = new FolderSelectDialog();
                dialog.setMultipleMove();
                if (AppPreferences.folderLayout && currentFolderId > 0) {
                    dialog.setExcludeFolderId(currentFolderId);
                }
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogSelectFolder");
                // Runs the pending show now, so the dialog is attached before this handler
                // returns.
                getSupportFragmentManager().executePendingTransactions();
            } else if (multiDeleteMode) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    int messageRes = R.string.dialog_delete_note;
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
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) {}
            }
        } else {
            resetListState();
        }
    }

    // Locks private notes again once the screen turns off behind the keyguard.
    private void registerScreenOffReceiver() {
        // Listens for the screen turning off. The receiver is registered on the application
        // context, and onDestroy unregisters it from the same context.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // Acts only when the keyguard is showing after the screen goes off.
                    if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
                        // Private notes are hidden again, the list is marked for a full reload and
                        // a save, and every note widget is updated.
                        if (AppPreferences.showPrivateNotes) {
                            AppPreferences.showPrivateNotes = false;
                            AppPreferences.privateOnly = false;
                            AppPreferences.refreshNeeded = true;
                            AppPreferences.savePending = true;
                            WidgetShowNote.updateAll(context);
                        }
                        // Re-arms the app lock according to the user's setting.
                        AppPreferences.appLockEnabled = AppPreferences.useAppLock;
                    }
                }
            }
        };
        try {
            getApplicationContext().registerReceiver(refreshReceiver, filter);
        } catch (IllegalStateException e) {}
    }

    /**
     * Unlike applyFolderSelection, this sets filterCategory to null, so no category clause is
     * added. It also clears starsOnly and reloads at once.
     */
    private void clearFolderFilter() {
        // Used by the long press on the filter button and by the remove-filter button on the empty
        // page.
        avatarLoader.selectCategory((Folder) null);
        AppPreferences.setSingleSelectedItem("");
        filterCategory = null;
        AppPreferences.resetFilterFlags();
        customWhereClause = "";
        AppPreferences.privateOnly = false;
        Globals.starsOnly = false;
        AppPreferences.refreshNeeded = true;
        loadMoreItems(false);
    }

    /**
     * Shown only with the subfolder pack and a real folder open; the new folder gets the open
     * folder as parent. onCreate and onResume both call it, so it follows pack and folder changes.
     */
    private void setupSubfolderButton() {
        View addSubfolder = findViewById(R.id.folder_add_subfolder);
        if (addSubfolder != null) {
            if (AppPreferences.hasSubfoldersPack && currentFolderId > 0) {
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
         * Weak reference, so the task does not keep a finished activity alive; every task here
         * checks the reference and isFinishing before touching it.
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
            if (activity != null && !activity.isFinishing()) {
                // Writes only the star column. The grid has already updated the note in memory
                // before the task starts, so nothing is reloaded afterwards.
                NotesDatabase.getInstance(activity).setNoteColumnValue(note.getRowId(), "star", note.getPinnedValue());
            }
            return null;
        }
    }


    /**
     * Commits reorder overrides (row id to new sort order) in the background, then leaves reorder
     * mode and reloads from the start.
     */
    private static class MoveNotesTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> orderMap;

        MoveNotesTask(ActivityMainList activity, Map<Long, Long> orderOverrides) {
            this.activityRef = new WeakReference<>(activity);
            this.orderMap = orderOverrides;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // An empty map skips the database, but onPostExecute still restores the view and
                // reloads.
                if (!orderMap.isEmpty()) {
                    NotesDatabase database = NotesDatabase.getInstance(activity);
                    database.updateNotePositions(orderMap);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // restoreBrowseView clears filteredMode before the reload, so the new rows bind in
                // normal mode.
                activity.restoreBrowseView();
                activity.loadMoreItems(false);
            }
        }
    }

    // Event buttons
    private void setupButtons() {
        // Filter buttons from click
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the database is empty.
                if (!AppPreferences.isDbEmpty) {
                    hideMultiSelectBar();

                    try {
                        CategoryDialog dialog = new CategoryDialog();
                        dialog.setCancelable(true);

                        // The dialog edits a fresh selector built from the current selection, so
                        // cancelling leaves avatarLoader unchanged; onConfirm takes the dialog's
                        // selector when it is accepted.
                        CategorySelector filterSelector = new CategorySelector(activity);
                        filterSelector.parseSelectedIds(avatarLoader.getSelectedIdsAsString());
                        dialog.setCategoryFilter(filterSelector);
                        // In the star folder the dialog hides its star option.
                        dialog.setHideStars(currentFolderId == -3);
                        dialog.show(getSupportFragmentManager(), "DialogFilters");
                    } catch (IllegalStateException ignored) {}
                }
            }
        };

        // Filter button
        View button = fabBar.findViewById(R.id.button_filter);
        // Filter icon in the footer, switched on and off by setFilterIcons.
        backupIcon = fabBar.findViewById(R.id.icon_filter);
        button.setOnClickListener(listener);
        // Long press drops every filter and reloads.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideMultiSelectBar();
                clearFolderFilter();
                return true;
            }
        });

        // The same filter listener goes on the widget header when present, or else on the widget
        // footer.
        if (emptyView != null) {
            emptyView.findViewById(R.id.button_filter).setOnClickListener(listener);
        } else {
            bottomBar.findViewById(R.id.button_filter).setOnClickListener(listener);
        }

        // Options if the base is empty
        if (AppPreferences.isDbEmpty) {
            // With an empty database the filter, search and multi icons are hidden; firstRunShown
            // makes onResume show them again.
            backupIcon.setVisibility(View.GONE);
            searchIcon.setVisibility(View.GONE);
            emptyTrashView.setVisibility(View.GONE);

            firstRunShown = true;
        }

        // Listeners for the search button
        View.OnClickListener conditionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppPreferences.isDbEmpty) {
                    hideMultiSelectBar();

                    // Search requires the search pack; without it a premium dialog appears, and
                    // its confirm opens ActivityPremium through onConfirm.
                    if (AppPreferences.hasSearchPack) {
                        if (searchBar.getVisibility() == View.VISIBLE) {
                            searchBar.setVisibility(View.GONE);

                            if (filterActive && emptyView != null) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else if (emptyStateView != null) {
                                if (AppPreferences.folderLayout) {
                                    folderBar.setVisibility(View.VISIBLE);
                                } else {
                                    emptyStateView.setVisibility(View.VISIBLE);
                                }
                            }

                            hideSearch();
                        } else {
                            searchBar.setVisibility(View.VISIBLE);

                            if (emptyStateView != null) {
                                emptyStateView.setVisibility(View.GONE);
                                folderBar.setVisibility(View.GONE);
                            }

                            if (emptyView != null) emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        try {
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessage(R.string.dialog_premium_search);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {}
                    }
                }
            }
        };

        // Search button
        button = fabBar.findViewById(R.id.button_search);
        // The footer search button toggles the search bar; the widget header or footer gets the
        // same listener.
        button.setOnClickListener(conditionListener);

        if (emptyView != null) {
            emptyView.findViewById(R.id.button_search).setOnClickListener(conditionListener);
        } else {
            bottomBar.findViewById(R.id.button_search).setOnClickListener(conditionListener);
        }

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when there is no query, so the long press is not consumed and
                // nothing changes.
                boolean result = !searchText.isEmpty();

                if (result) {
                    searchText = "";

                    searchEditText.setText(searchText);
                    searchView.setQuery(searchText, false);

                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    hideSearch();
                    searchBar.setVisibility(View.GONE);

                    if (filterActive && emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (emptyStateView != null) {
                        if (AppPreferences.folderLayout) {
                            folderBar.setVisibility(View.VISIBLE);
                        } else {
                            emptyStateView.setVisibility(View.VISIBLE);
                        }
                    }

                    loadMoreItems(false);
                }

                return result;
            }
        });

        // Adding button
        if (trashMode) {
            addButtonIcon.setImageResource(R.drawable.ic_delete);
        } else {
            addButtonIcon.setImageResource(R.drawable.ic_add);
        }

        // In the trash the footer button asks to empty it; elsewhere it opens a new note editor.
        button = findViewById(R.id.button_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();

                if (trashMode) {
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_trash, R.string.delete);
                        dialog.setIconRes(R.drawable.ic_delete);
                        // With no note set, onConfirm runs the delete-all EmptyTrashTask when the
                        // dialog reports isAccepted(); the multi-delete dialog does not call
                        // accept() and takes the id path.
                        dialog.accept();
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                } else {
                    Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);

                    // A new note starts in the open folder, or as starred when the star folder is
                    // open.
                    if (currentFolderId > 0) {
                        intent.putExtra("folderId", currentFolderId);
                    } else if (currentFolderId == -3) {
                        intent.putExtra("isStarFolder", true);
                    }

                    // Request code 1 makes onActivityResult reload the list when the editor
                    // returns RESULT_OK.
                    startActivityForResult(intent, 1);
                }
            }
        });

        // Alternative layout buttons
        findViewById(R.id.no_res_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();

                Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);

                if (currentFolderId > 0) {
                    intent.putExtra("folderId", currentFolderId);
                } else if (currentFolderId == -3) {
                    intent.putExtra("isStarFolder", true);
                }

                startActivityForResult(intent, 1);
            }
        });

        // Alternative target buttons
        headerBlock = findViewById(R.id.no_res_change);
        // Buttons of the empty-result view: headerBlock opens the filter dialog, headerSpacer
        // removes the filters, footerView adds a note, and noResEmptyTrashView replaces footerView
        // for an empty trash.
        headerSpacer = findViewById(R.id.no_res_remove);
        footerView = findViewById(R.id.no_res_add);
        noResEmptyTrashView = findViewById(R.id.no_res_empty_trash);

        headerBlock.setOnClickListener(listener);
        headerSpacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFolderFilter();
            }
        });

        // Alternative layout buttons for empty search
        clearSearchButton = findViewById(R.id.no_res_remove_search);
        // Clears the query from the empty-result page, reloads and restores the normal header.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText = "";

                searchView.setQuery(searchText, false);
                loadMoreItems(false);

                searchBar.setVisibility(View.GONE);

                if (filterActive && emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                } else if (emptyStateView != null) {
                    if (AppPreferences.folderLayout) {
                        folderBar.setVisibility(View.VISIBLE);
                    } else {
                        emptyStateView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Action bar rearrangement
        bottomBar.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves reorder mode, selection mode or widget selection, checked in that
                // order.
                if (filteredMode) {
                    setRearrangeMode(false);
                } else if (deleteMode) {
                    resetListState();
                } else {
                    restoreListView();
                }
            }
        });

        // Sorting --
        bottomBar.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In reorder mode the collected overrides come from whichever adapter is on
                // screen.
                if (filteredMode) {
                    Map<Long, Long> orderOverrides;
                    if (AppPreferences.gridLayout && gridAdapter != null) {
                        orderOverrides = gridAdapter.getOrderOverrides();
                    } else {
                        orderOverrides = listAdapter.getOrderOverrides();
                    }

                    // filteredMode is cleared right away; MoveNotesTask reloads after its write.
                    new MoveNotesTask(activity, orderOverrides).execute();
                    filteredMode = false;
                } else if (deleteMode) {
                    onActionButtonClicked();
                } else if (selectedIds.size() > 0) {
                    // Widget selection: savedQueryFilter is the preference key and the one
                    // selected row id is its value. With savedQueryFilter "42" and note 7
                    // selected, 7 is stored under setting 42.
                    int setting = Integer.parseInt(savedQueryFilter);
                    long value = selectedIds.get(selectedIds.keyAt(0));

                    AppPreferences.setLongPref(
                            activity,
                            setting,
                            value);

                    Toast toastText = Toast.makeText(
                            activity,
                            R.string.toast_done,
                            Toast.LENGTH_SHORT);

                    toastText.setGravity(Gravity.CENTER, 0, 0);
                    toastText.show();

                    // After one second the selection ends; restoreListView may then reopen the
                    // widget configuration.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreListView();
                        }
                    }, 1_000);
                }
            }
        });

        // Alternative footer, present only in some layouts. It handles reorder and selection but
        // not widget selection.
        if (footerOkButton != null) {
            footerOkButton.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filteredMode) {
                        Map<Long, Long> orderOverrides;
                        if (AppPreferences.gridLayout && gridAdapter != null) {
                            orderOverrides = gridAdapter.getOrderOverrides();
                        } else {
                            orderOverrides = listAdapter.getOrderOverrides();
                        }

                        new MoveNotesTask(activity, orderOverrides).execute();
                        filteredMode = false;
                    } else if (deleteMode) {
                        onActionButtonClicked();
                    }
                }
            });

            // Cancel --
            footerOkButton.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode this footer is only shown for reorder mode, so cancel
                    // leaves reorder mode.
                    if (deleteMode) {
                        resetListState();
                    } else {
                        setRearrangeMode(false);
                    }
                }
            });
        }
    }

    /**
     * Draws the folder header for currentFolderId: the folder's cover thumbnail, initials or icon
     * for a positive id, and the trash, star or all-notes icon for -2, -3 and any other value.
     * Returns at once when the layout has no folder title.
     */
    private void updateFolderHeader() {
        if (folderTitle == null) return;

        if (currentFolderId > 0) {
            // Expects the folder to be in FolderCache; applyFolderSelection reads the same entry.
            Folder folder = FolderCache.getFolder(currentFolderId);
            folderTitle.setText(folder.getName());

            // A cover image hides the icon, ring and initials and shows the rounded thumbnail
            // instead.
            if (folder.hasImagePath()) {
                ThumbnailLoader loader = new ThumbnailLoader();
                // Media types 3 and 10 choose the video and remote thumbnail loaders; any other
                // type downloads the cover image.
                if (folder.getMediaType() == 3) {
                    loader.initVideo(activity, folder.getImagePath(), AppPreferences.minithumbPx, true);
                } else if (folder.getMediaType() == 10) {
                    loader.initRemote(activity, folder.getImagePath(), AppPreferences.minithumbPx, true);
                } else {
                    loader.initDownload(activity, folder.getImagePath(), AppPreferences.minithumbPx, false, true);
                }
                loader.enableRounded();
                loader.execute(folderImage);

                folderIcon.setVisibility(View.GONE);
                folderIconRing.setVisibility(View.GONE);
                folderBadge.setVisibility(View.GONE);
                coverContainer.setVisibility(View.VISIBLE);
            } else if (folder.hasInitials()) {
                folderImage.setVisibility(View.GONE);
                coverContainer.setVisibility(View.GONE);
                folderIcon.setVisibility(View.GONE);
                folderIconRing.setVisibility(View.VISIBLE);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setText(folder.getInitials());

                // Until onResume's delayed recolor has run, the background is left alone. mutate()
                // keeps the color change from reaching other users of the same drawable.
                if (!autoRefreshEnabled) {
                    GradientDrawable gd = (GradientDrawable) folderBadge.getBackground().getCurrent();
                    gd = (GradientDrawable) gd.mutate();
                    gd.setColor(folder.getFolderColor());
                    folderBadge.setBackground(gd);
                }
            } else {
                folderImage.setVisibility(View.GONE);
                coverContainer.setVisibility(View.GONE);
                folderBadge.setVisibility(View.GONE);
                folderIcon.setImageResource(folder.getFolderIcon());
                folderIcon.setVisibility(View.VISIBLE);
                folderIcon.setColorFilter(activeFilter);
                folderIconRing.setVisibility(View.VISIBLE);

                if (!autoRefreshEnabled) {
                    GradientDrawable gd = (GradientDrawable) folderIcon.getBackground().getCurrent();
                    gd = (GradientDrawable) gd.mutate();
                    gd.setColor(folder.getFolderColor());
                    folderIcon.setBackground(gd);
                }
            }
        } else if (currentFolderId == -2) {
            folderTitle.setText(R.string.trash_folder);
            folderImage.setVisibility(View.GONE);
            coverContainer.setVisibility(View.GONE);
            folderBadge.setVisibility(View.GONE);
            folderIcon.setImageResource(R.drawable.ic_delete);
            folderIcon.setVisibility(View.VISIBLE);
            // Night mode swaps the two colors between the icon tint and the ring.
            folderIcon.setColorFilter(AppPreferences.nightMode ? defaultTintColor : activeFilter);
            folderIconRing.setVisibility(View.VISIBLE);

            if (!autoRefreshEnabled) {
                GradientDrawable gd = (GradientDrawable) folderIcon.getBackground().getCurrent();
                gd = (GradientDrawable) gd.mutate();

                if (AppPreferences.nightMode) {
                    gd.setColor(activeFilter);
                } else {
                    gd.setColor(defaultTintColor);
                }

                folderIcon.setBackground(gd);
            }
        } else if (currentFolderId == -3) {
            folderTitle.setText(R.string.star_folder);
            folderImage.setVisibility(View.GONE);
            coverContainer.setVisibility(View.GONE);
            folderBadge.setVisibility(View.GONE);
            folderIcon.setImageResource(R.drawable.ic_star);
            folderIcon.setVisibility(View.VISIBLE);
            folderIcon.setColorFilter(null);
            folderIconRing.setVisibility(View.VISIBLE);

            if (!autoRefreshEnabled) {
                GradientDrawable gd = (GradientDrawable) folderIcon.getBackground().getCurrent();
                gd = (GradientDrawable) gd.mutate();
                gd.setColor(starFolderColor);
                folderIcon.setBackground(gd);
            }
        } else {
            folderTitle.setText(R.string.all_notes);
            folderImage.setVisibility(View.GONE);
            coverContainer.setVisibility(View.GONE);
            folderBadge.setVisibility(View.GONE);
            folderIcon.setImageResource(R.drawable.ic_app_notes);
            folderIcon.setVisibility(View.VISIBLE);
            folderIcon.setColorFilter(null);
            folderIconRing.setVisibility(View.VISIBLE);

            if (!autoRefreshEnabled) {
                GradientDrawable gd = (GradientDrawable) folderIcon.getBackground().getCurrent();
                gd = (GradientDrawable) gd.mutate();
                gd.setColor(accentColor);
                folderIcon.setBackground(gd);
            }
        }

    }


    private void setupScrollToTop() {
        scrollHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the list of the current tab back to its first item
                switch (currentMediaTab) {
                    // Tab 0 scrolls whichever notes view is in use, grid or list.
                    case 0:
                        hideMultiSelectBar();

                        if (AppPreferences.gridLayout) {
                            gridRecycler.scrollToPosition(0);
                        } else {
                            notesList.scrollToPosition(0);
                        }
                        break;
                    case 1:
                    case 2:
                        gridList.scrollToPosition(0);
                        break;
                    case 3:
                    case 4:
                        mediaFilesList.scrollToPosition(0);
                        break;
                }
            }
        });
    }

    // Updates the selection bar background, the delete/restore button and the expand/collapse controls
    private void updateSelectionBar() {
        // In the star folder the star button is locked except in remove mode.
        if (AppPreferences.folderLayout && currentFolderId == -3) {
            hideLeftPanel = !emptyTrash;
            if (hideLeftPanel) {
                headerBar.setBackgroundColor(lockedBgColor);
            } else {
                headerBar.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Delete or restore button
        if (trashMode && emptyTrash) {
            multiDeleteIcon.setImageResource(R.drawable.ic_untrash);
            deleteLabel.setText(R.string.restore);
        } else {
            multiDeleteIcon.setImageResource(R.drawable.ic_delete);
            // In folder layout with the trash folder in use, deleting outside the trash is
            // labelled as moving to the trash.
            if (AppPreferences.folderLayout && AppPreferences.useTrashFolder && !trashMode) {
                deleteLabel.setText(R.string.trash);
            } else {
                deleteLabel.setText(R.string.delete);
            }
        }

        // Remove mode shows the remove-star and remove-private labels unless those actions are
        // locked. setSelectionMode reads their visibility to add "(remove)" to the selection
        // title.
        if (emptyTrash) {
            multiShiftIcon.setImageResource(R.drawable.ic_plus_minus_off);
            if (hideLeftPanel) {
                expandButton.setVisibility(View.GONE);
            } else {
                expandButton.setVisibility(View.VISIBLE);
            }

            if (folderMode) {
                collapseButton.setVisibility(View.GONE);
            } else {
                collapseButton.setVisibility(View.VISIBLE);
            }
        } else {
            multiShiftIcon.setImageResource(R.drawable.ic_plus_minus_on);
            expandButton.setVisibility(View.GONE);
            collapseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Wires the footer multi button that slides the action bar in and out, and the bar's delete,
     * star, move, private, reorder and remove-mode buttons.
     */
    private void bindToolbarButtons() {

        // In landscape the bar's width is taken from screenHeight.
        if (!isPortrait) {
            ViewGroup.LayoutParams layoutParams = multiDeleteBar.getLayoutParams();
            layoutParams.width = screenHeight;
            multiDeleteBar.setLayoutParams(layoutParams);
        }

        // Ignored on an empty database. A visible bar slides out in 200 ms; a hidden one is shown
        // and slides in over 300 ms.
        fabBar.findViewById(R.id.button_multi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AppPreferences.isDbEmpty) return;
                if (multiDeleteBar.getVisibility() == View.VISIBLE)
                    animateHideTabBar(200);
                else {
                    // Portrait slides the bar up from one bar-height below. Landscape slides it in
                    // from one bar-width to the right.
                    TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    if (!isPortrait)
                        animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    animate.setDuration(300);
                    multiDeleteBar.setVisibility(View.VISIBLE);
                    multiDeleteBar.startAnimation(animate);
                }
            }
        });

        // The tag gives the mode: 0 delete, 1 star, 2 move. Star is ignored while hideLeftPanel is
        // set and move while archiveMode is set.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag != null) {
                    final int mode = Integer.parseInt(tag);

                    if (mode == 0 || mode == 1 && !hideLeftPanel || mode == 2 && !archiveMode) {
                        animateHideTabBar(150);
                        // setSelectionMode runs after the 150 ms hide animation has played.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                setSelectionMode(mode);
                            }
                        }, 150);
                    }
                }
            }
        };

        multiDeleteBar.findViewById(R.id.button_multi_delete).setOnClickListener(onClick);
        multiDeleteBar.findViewById(R.id.button_multi_star).setOnClickListener(onClick);
        multiDeleteBar.findViewById(R.id.button_multi_move).setOnClickListener(onClick);

        // Without the private pack the button is drawn locked but stays clickable and leads to the
        // premium dialog.
        if (!AppPreferences.hasPrivatePack) multiPrivateButton.setBackgroundColor(lockedBgColor);
        multiPrivateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (folderMode)
                    return; // disable
                animateHideTabBar(150);
                if (AppPreferences.hasPrivatePack) {
                    // With private notes already shown the mode starts directly; otherwise a
                    // password dialog appears, with first-time wording when no password exists,
                    // and onConfirm continues from it.
                    if (AppPreferences.showPrivateNotes) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                setSelectionMode(3);
                            }
                        }, 150);
                    } else {
                        try {
                            PasswordDialog passwordDialog = new PasswordDialog();
                            if (AppPreferences.hasPwd)
                                passwordDialog.setDialogResources(R.string.private_title, 0, android.R.string.ok);
                            else
                                passwordDialog.setDialogResources(R.string.private_first_title, R.string.private_first, android.R.string.ok);
                            passwordDialog.setCancelable(true);
                            passwordDialog.show(getSupportFragmentManager(), "DialogPwd");
                        } catch (IllegalStateException e){
                            return;
                        }
                    }
                } else try {
                    // should show premium dialog if the prefpack is off
                    PremiumDialog premiumDialog = new PremiumDialog();
                    premiumDialog.setMessage(R.string.dialog_premium_private);
                    premiumDialog.setCancelable(true);
                    premiumDialog.show(getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e){
                    return;
                }
            }
        });

        // The button is ignored while cardMode is set. With the pack it switches the sort
        // preference to 5 if needed, reloads, and after 150 ms starts reorder mode.
        if (!AppPreferences.hasCustomOrderPack) customOrderButton.setBackgroundColor(lockedBgColor);
        customOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (cardMode) return;
                animateHideTabBar(150);
                if (AppPreferences.hasCustomOrderPack) {
                    if (AppPreferences.filterOrderBy != 5) {
                        AppPreferences.setIntPref(activity, 1, 5); // 5 - custom order
                        loadMoreItems(false);
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            setRearrangeMode(true);
                            if (filteredMode) {
                                // The grid reorder warning shows once; the preference write
                                // afterwards turns it off.
                                if (AppPreferences.warningReorderGrid && AppPreferences.gridLayout) {
                                    try {
                                        MessageDialog messageDialog = new MessageDialog();
                                        messageDialog.setIcon(R.drawable.ic_grid);
                                        messageDialog.setTitleAndMessage(R.string.rearrange_notes, R.string.warning_rearrange_grid);
                                        messageDialog.show(getSupportFragmentManager(), "DialogInfo");
                                    } catch (IllegalStateException e) {
                                    }
                                    AppPreferences.setBooleanPref(activity, 55, false);
                                }
                            }
                        }
                    }, 150);
                } else try {
                    PremiumDialog premiumDialog = new PremiumDialog();
                    premiumDialog.setMessage(R.string.premium_description_custom_order);
                    premiumDialog.setCancelable(true);
                    premiumDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e){
                    return;
                }
            }
        });

        // Switches remove mode and updates the bar icon and labels at once.
        multiShiftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emptyTrash = !emptyTrash;
                updateSelectionBar();
            }
        });
    }

    /**
     * Sets up the notes card grid: a StaggeredGridLayoutManager that scrolls horizontally, so its
     * span count is the number of rows. The cell size also sets AppPreferences.defaultLimit.
     */
    private void setupGridLayout() {
        int gridHeight, gridWidth, gridCount;
        int gridDimension, dp4square = AppPreferences.dp4Px * 2;
        // Portrait: two rows of square cells of (screenWidth − 5 × dp10Px) / 2. With 1080 px and
        // dp10Px 30 that is (1080 − 150) / 2 = 465.
        if (isPortrait) {
            gridCount = 2;
            gridDimension = (screenWidth - AppPreferences.dp10Px * 5) / 2;
            gridHeight = gridDimension;
            gridWidth = gridDimension;
        } else {
            // Landscape: rows = available length / gridDimension, at least 2, and each cell's side
            // is the available length minus 2 × dp4Px per row, divided by the rows. With 900 px
            // available, gridDimension 300 and dp4Px 12: 3 rows of (900 − 72) / 3 = 276.
            gridDimension = (screenHeight - AppPreferences.dp10Px * 5) / 2;

            int availableHeight = (screenWidth - (int) getResources().getDimension(R.dimen.header) - (int) getResources().getDimension(R.dimen.footer) - AppPreferences.dp16Px);
            int gridRows = availableHeight / gridDimension;

            if (gridRows < 2) // just to prevent  <2
                gridRows = 2;
            gridCount = gridRows;

            gridHeight = (availableHeight - (gridRows * 2 * AppPreferences.dp4Px)) / gridRows;
            gridWidth = gridHeight;

        }

        // defaultLimit is the cell width less two dp4 insets.
        AppPreferences.defaultLimit = gridWidth - dp4square;

        // An existing layout manager is kept and only its span count updated.
        StaggeredGridLayoutManager staggeredGridLayoutManager= (StaggeredGridLayoutManager)gridRecycler.getLayoutManager();
        if (staggeredGridLayoutManager == null)
            staggeredGridLayoutManager = new StaggeredGridLayoutManager(gridCount, StaggeredGridLayoutManager.HORIZONTAL);
        else
            staggeredGridLayoutManager.setSpanCount(gridCount);
        gridRecycler.setLayoutManager(staggeredGridLayoutManager);
        // A new adapter replaces any earlier one, so the grid stays empty until the next load.
        gridAdapter = new CardNoteAdapter(this, gridHeight);
        gridRecycler.setAdapter(gridAdapter);
        // Paging: when the scroll state changes and no load is running, more than 30 cards with
        // fewer than 30 left after the first visible one load the next page with append. With 100
        // cards and the first visible at 75, 25 remain and a page is requested.
        gridRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideMultiSelectBar();
                if (!loadingMore) {
                    // load the next page when close to the end of the list
                    int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int currentCount = gridAdapter.getItemCount();
                    if (currentCount > 30 && currentCount - firstVisibleItem < 30 ) {
                        loadingMore = true;
                        loadMoreItems(true);
                    }
                    // The scroll-to-top hint hides half a second after scrolling stops.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                scrollHint.setVisibility(View.GONE);
                            }
                        }, 500);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Shows the scroll hint while scrolling back past the threshold.
                int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                if (dy < 0 && firstVisibleItem > scrollThreshold)
                    scrollHint.setVisibility(View.VISIBLE);
                else
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            scrollHint.setVisibility(View.GONE);
                        }
                    }, 500);
            }
        });
    }

    /**
     * Binds the search view: each text change reloads the list, submit reloads and hides the
     * keyboard, and the close button either clears the query or closes the bar.
     */
    private void setupSearch() {
        searchView.setIconified(false);
        searchView.setQuery(searchText, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // A missing searchable resource is ignored; the view still works through the listeners
        // below.
        try {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } catch (Resources.NotFoundException e) {
        }
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String s) {
                actionModeActive = false;
                // Emptying the box is the only case where an empty query
                // replaces searchText. highlightText is rebuilt only for non-empty text.
                if ((s.isEmpty() && !searchText.isEmpty())) {
                    searchText = s;
                    if (!searchText.isEmpty())
                        highlightText = NoteUtils.accentTolerantRegex(searchText);
                    searchView.setQuery(searchText, false);
                    actionModeActive = true;
                } else if (!s.isEmpty()) {
                    searchText = s;
                    if (!searchText.isEmpty())
                        highlightText = NoteUtils.accentTolerantRegex(searchText);
                }
                // A search load never runs the folder note count.
                hasFolder = false;
                loadMoreItems(false);
                // In portrait both footers stay hidden while the query changes.
                if (isPortrait) {
                    fabBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                return true;
            }

            // Submit takes the text as is, even when empty, then hides the keyboard.
            public boolean onQueryTextSubmit(String s) {
                searchText = s;
                if (!searchText.isEmpty())
                    highlightText = NoteUtils.accentTolerantRegex(searchText);
                loadMoreItems(false);
                hideSearch();
                return true;
            }
        });

        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
            // A non-empty query is cleared and reloaded with the bar kept open; an empty one
            // closes the keyboard and the bar and brings back the matching header.
            public void onClick(View v) {
                hideMultiSelectBar();
                actionModeActive = false;
                if (!searchText.isEmpty()) {
                    searchText = "";
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    actionModeActive = true;
                    loadMoreItems(false);
                } else {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    hideSearch();
                    searchBar.setVisibility(View.GONE);
                    if (filterActive && emptyView != null)
                        emptyView.setVisibility(View.VISIBLE);
                    else if (emptyStateView != null) {
                        if (AppPreferences.folderLayout)
                            folderBar.setVisibility(View.VISIBLE);
                        else
                            emptyStateView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Losing focus on the search view hides the keyboard and restores the footer.
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean isFocused) {
                if (!searchView.hasFocus())
                    hideSearch();
            }
        });

        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // No fullscreen or extract editor in landscape, and the keyboard shows a search action.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Gaining focus shows the keyboard and starts the polling in waitForKeyboardThenRefresh;
        // losing focus while the keyboard still accepts text starts it too, so hideSearch runs
        // once the keyboard stops.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean isFocused) {
                if (searchEditText.hasFocus()) {
                    if (isPortrait) {
                        fabBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    }
                    inputMethodManager.showSoftInput(v.findFocus(), 0);
                    pendingRefresh = true;
                    waitForKeyboardThenRefresh();
                } else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    pendingRefresh = true;
                    waitForKeyboardThenRefresh();
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    hideSearch();
                    // hideSearch runs at once and a second time 100 ms later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideSearch();
                        }
                    }, 100);
                }
                return true;
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMultiSelectBar();
                if (isPortrait) {
                    fabBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
            }
        });

        // Focus is dropped either way; only an empty query also runs hideSearch.
        if (searchText.isEmpty()) {
            searchView.clearFocus();
            hideSearch();
        } else
            searchView.clearFocus();
    }

    /**
     * Shows the lit search icons while a query is active; the header icon exists only with the
     * widget header.
     */
    private void updateSearchIcons() {
        if (searchText.isEmpty()) {
            searchIcon.setImageResource(R.drawable.ic_search);
            if (emptyView != null)
                headerSearchIcon.setImageResource(R.drawable.ic_search);
        } else {
            searchIcon.setImageResource(R.drawable.ic_search_on);
            if (emptyView != null)
                headerSearchIcon.setImageResource(R.drawable.ic_search_on);
        }
    }

    private void restoreBrowseView() {
            filteredMode = false;
            // Only the view state is undone when dragHelper is set. filteredMode is cleared in
            // every case.
            if (dragHelper != null) {
                dragHelper.attachToRecyclerView(null);
                if (selectionBar != null) selectionBar.setVisibility(View.GONE);
                if (emptyStateView != null) {
                    if (AppPreferences.folderLayout) {
                        folderBar.setVisibility(View.VISIBLE);
                        if (collapseHeaderContainer != null)
                            collapseHeaderContainer.setVisibility(View.VISIBLE);
                    }
                    else
                        emptyStateView.setVisibility(View.VISIBLE);
                }
                if (footerOkButton != null)
                    footerOkButton.setVisibility(View.GONE);
                else
                    bottomBar.setVisibility(View.GONE);

                fabBar.setVisibility(View.VISIBLE);
            }
    }

    final void resetListState() {
        // center must be computed before the mode flags below are cleared, because it reads
        // multiDeleteMode and starMode. In folder layout with currentFolderId below -1 the list is only
        // rebound, not reloaded.
        boolean center = (multiDeleteMode || starMode) && !(AppPreferences.folderLayout && (currentFolderId < -1));
        deleteMode = false;
        moveMode = false;
        multiDeleteMode = false;
        privateMode = false;
        starMode = false;
        selectedIds.clear();
        // The app bar collapses without animation and becomes visible again after half a second.
        appBar.setExpanded(false, false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appBar.setVisibility(View.VISIBLE);
            }
        }, 500);
        if (selectionBar != null) selectionBar.setVisibility(View.GONE);
        if (AppPreferences.folderLayout) {
            folderBar.setVisibility(View.VISIBLE);
            if (collapseHeaderContainer != null)
                collapseHeaderContainer.setVisibility(View.VISIBLE);
        }
        else
            if (emptyStateView != null) emptyStateView.setVisibility(View.VISIBLE);

        if (footerOkButton != null)
            footerOkButton.setVisibility(View.GONE);
        else
            bottomBar.setVisibility(View.GONE);

        fabBar.setVisibility(View.VISIBLE);
        if (center) loadMoreItems(false);
        else
            if (AppPreferences.gridLayout && gridAdapter != null)
                gridAdapter.notifyDataSetChanged();
            else listAdapter.notifyDataSetChanged();
    }

    /**
     * Ends widget selection: clears the choice, restores header and footer and rebinds the rows
     * without checkboxes.
     */
    private void restoreListView() {
        filterActive = false;
        selectedIds.clear();

        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        if (emptyStateView != null) {
            if (AppPreferences.folderLayout)
                folderBar.setVisibility(View.VISIBLE);
            else
                emptyStateView.setVisibility(View.VISIBLE);
        }
        // The app bar returns only when media tabs or a folder-layout collapsing header exist.
        if (AppPreferences.showMediaTabs || (AppPreferences.folderLayout && collapseHeaderContainer != null))
            appBar.setVisibility(View.VISIBLE);
        fabBar.setVisibility(View.VISIBLE);
        if (AppPreferences.gridLayout)
            gridAdapter.notifyDataSetChanged();
        else
            listAdapter.notifyDataSetChanged();

        if (widgetConfigPending) {
            // return to the widget configuration
            AppPreferences.savePending = true;
            Intent intent = new Intent(getBaseContext(), ActivityWidgetConfig.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    public boolean updateScreenMetrics() {
        super.updateScreenMetrics();
        // Reset to 15 first so a switch back to portrait does not keep the landscape value of 7.
        scrollThreshold = 15;
        int actionDimension;
        if (isPortrait) {
            actionDimension = screenWidth;
        } else {
            actionDimension = screenHeight;
            scrollThreshold = 7;
        }
        // One quarter of the short dimension, e.g. 1080 / 4 = 270.
        actionCounter = actionDimension / 4;

        // The list layout sets defaultLimit to four ninths of the short side minus dp60: with 1080
        // px and dp60 of 180, (1080 − 180) × 4 / 9 = 400.
        if (!AppPreferences.gridLayout) {
            int listColumnsWidth = Math.min(screenWidth, screenHeight) - (int) getResources().getDimension(R.dimen.dp60);
            AppPreferences.defaultLimit = listColumnsWidth * 4 / 9;
        }
        return isPortrait;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity clears loadingMore, so paging can start again.
        loadingMore = false;
        // Code 1 is a note editor opened from the add buttons. When AppPreferences.pendingSave is
        // set, the icons hidden for an empty database are shown again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (AppPreferences.pendingSave) {
                backupIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
            }
            loadMoreItems(false);
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // Code 5 returns from a shown note and reloads.
            loadMoreItems(false);
        } else if (requestCode == 6) {
            // Code 6 reopens the filter dialog on a copy of the current selection, with
            // requestReset.
            try {
            CategoryDialog filterDialog = new CategoryDialog();
                filterDialog.setCancelable(true);
                CategorySelector avatarLoader = new CategorySelector(activity);
                avatarLoader.parseSelectedIds(this.avatarLoader.getSelectedIdsAsString());
                filterDialog.setCategoryFilter(avatarLoader);
                filterDialog.requestReset();
                filterDialog.show(getSupportFragmentManager(), "DialogFilters");
            } catch (IllegalStateException e){}
        } else if (requestCode == 9002){
            // Code 9002 returns from Google sign-in for Drive backup. On success the server auth
            // code of the last account starts AutoBackupTask; a missing account ends here, and a
            // failure only logs the exception message.
            if (driveBackup != null) {
                if (resultCode == RESULT_OK){
                    driveBackup.account = GoogleSignIn.getLastSignedInAccount(this);
                    GoogleSignInAccount account = driveBackup.account;
                    if (account != null)
                        driveBackup.authCode = account.getServerAuthCode();
                    else return;
                    if (driveBackup.authCode != null) {
                        AppPreferences.backupDue = false;
                        DriveBackupManager.pendingAuthCode = null;
                        new ActivityBackupAndRestore2.AutoBackupTask(this, driveBackup).execute();
                    }
                } else {
                    // sign-in failed
                    Exception exception = GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (exception != null)
                        StorageHelper.logMessage(activity, "driveBackup", "signin= "+exception.getMessage());
                }
            }
        }
    }


    @Override
    public void onBackPressed() {

        // Back closes layers in order: the action bar, selection mode, the keyboard, the search
        // bar and widget selection. In folder layout with all notes as main, any folder other than
        // -1 returns to ActivityFolders; only then does the activity itself go back.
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

        // Marks the main tab as current in the shared tab bar before any view is built.
        ActivityTabManager.currentTab = R.id.tab_main;

        // Screen size and orientation are needed by initViews and the setup methods below.
        updateScreenMetrics();

        trashMode = false;
        storagePermitted = AppPreferences.hasReadStoragePermission(activity);
        gridMode = AppPreferences.gridLayout;

        // Colors are read before initViews, which tints the tab icons with some of them.
        defaultCardColor = ContextCompat.getColor(activity, R.color.colorBlanco);
        activeFilter = ContextCompat.getColor(activity, R.color.colorBlancoLight);
        defaultTintColor = ContextCompat.getColor(activity, R.color.colorBlancoDark);
        textDarkColor = ContextCompat.getColor(activity, R.color.textDarkGray);
        titleColor = ContextCompat.getColor(activity, R.color.textGray);

        bodyColor = ContextCompat.getColor(activity, R.color.colorGris);
        starFolderColor = ContextCompat.getColor(activity, R.color.starFolderBg);
        lockedBgColor = ContextCompat.getColor(activity, R.color.colorBgLocked);

        accentColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent);
        footerColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorFooter);
        accentDarkColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccentDark);
        backgroundColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorBg);

        initViews();

        // Restores after recreation: page size, category clause, folder selection, mode, folder id
        // and tab. forceReload then makes setListType reload them.
        if (savedInstanceState != null) {
            pageSize = savedInstanceState.getInt("limit", 100);
            filterCategory = savedInstanceState.getString("filter_cat", null);

            avatarLoader.parseSelectedIds(savedInstanceState.getString("selected_cats", null));

            deleteMode = savedInstanceState.getBoolean("multiselect", false);
            filterActive = savedInstanceState.getBoolean("selectWidget", false);
            currentFolderId = savedInstanceState.getInt("folderId");
            currentMediaTab = savedInstanceState.getInt("tab");
            // iconOnly only highlights the tab; onResume's setListType does the loading.
            switchTab(currentMediaTab, true);
            forceReload = true;

            if (deleteMode || filterActive) {
                long[] selectedIdsValues = savedInstanceState.getLongArray("selected_ids");
                int[] selectedIdsKeys = savedInstanceState.getIntArray("selected_ids_pos");
                // Keys and values were saved as two arrays; only as many pairs as the shorter
                // array holds are restored.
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
                    multiDeleteMode = savedInstanceState.getBoolean("multipleDelete", false);
                    starMode = savedInstanceState.getBoolean("multipleStar", false);
                    moveMode = savedInstanceState.getBoolean("multipleMove2Folder", false);
                    privateMode = savedInstanceState.getBoolean("multiplePrivate", false);
                }
            }
            // The folder clause is rebuilt from the restored id; 0 keeps the restored clause.
            if (AppPreferences.folderLayout) {
                if (currentFolderId != 0)
                    applyFolderSelection();
            }
        } else {
            // Fresh start on the notes tab; the launching intent may open a folder, a tag filter
            // or widget selection.
            switchTab(0, true);
            forceReload = true;
            handleIntent(getIntent());
        }

        if (AppPreferences.folderLayout) {
            updateFolderHeader();
        }

        setupSearch();
        // Chooses the adapter set up first: tab 1, or tab 2 with the media pack, gets the
        // thumbnail grid; tab 3 with the media pack or tab 4 with the files pack gets the file
        // list; every other case gets the notes grid or list, as gridLayout says.
        if ((!AppPreferences.hasMediaPack || !(currentMediaTab == 2)) && currentMediaTab != 1) {
            if ((AppPreferences.hasMediaPack && (currentMediaTab == 3)) || (AppPreferences.hasMediaFilesPack && (currentMediaTab == 4)))
                setupMediaFilesList();
            else if (AppPreferences.gridLayout)
                setupGridLayout();
            else
                setupNotesList();
        } else {
            setupGridList();
        }
        setupScrollToTop();
        setupSubfolderButton();
        setupButtons();
        bindToolbarButtons();

        // Starts from the current date key, so onResume runs the backup check only after the key
        // grows.
        lastBackupTime = NoteUtils.toDateKey(0L);

        // Only the loading background shows; onResume's setListType reveals the right view once
        // data arrives.
        contentView.setVisibility(View.VISIBLE);

        notesList.setVisibility(View.GONE);
        gridRecycler.setVisibility(View.GONE);

        loadingView.setVisibility(View.GONE);

        // The screen-off relock is registered only outside folder layout, or when all notes is the
        // main screen.
        if (!AppPreferences.folderLayout || AppPreferences.useAllNotesAsMain) {
            registerScreenOffReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters from the same application context used to register; failures are
            // ignored.
            if (refreshReceiver != null) getApplicationContext().unregisterReceiver(refreshReceiver);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to the running activity goes through the same folder, tag or widget
        // handling as the launch intent.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {

        // Disables the transition animation and marks the main tab before the base class resumes.
        overridePendingTransition(0, 0);
        ActivityTabManager.setCurrentTab(R.id.tab_main);

        super.onResume();

        if (AppPreferences.showUpdatesGreenWarning) {
            greenWarningView.setVisibility(View.VISIBLE);
        } else
            greenWarningView.setVisibility(View.GONE);

        // Stops here while resumeChecked is false; only the update warning has been refreshed.
        if (!resumeChecked) return;

        storagePermitted = AppPreferences.hasReadStoragePermission(activity);

        // Shows the icons hidden for an empty database, once, unless localeChanged is set.
        if (firstRunShown && !localeChanged) {
            backupIcon.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.VISIBLE);
            emptyTrashView.setVisibility(View.VISIBLE);
            firstRunShown = false;
        }

        // A pending refresh recreates the whole activity.
        if (AppPreferences.refreshPending) {
            AppPreferences.refreshPending = false;
            recreate();
        }

        // The orientation may have changed while paused, so the metrics are taken again.
        updateScreenMetrics();
        setupSubfolderButton();

        int todayKey = NoteUtils.toDateKey(0L);

        if (todayKey > lastBackupTime) {
            lastBackupTime = todayKey;
            AppPreferences.checkAutoBackup(activity);
        }

        // A folder that is no longer valid (trash or star folder switched off, or folder layout
        // off) falls back to 0, and the list is marked for a full reload.
        if (currentFolderId == -2 && !AppPreferences.useTrashFolder
                || currentFolderId == -3 && !AppPreferences.useStarFolder
                || currentFolderId != 0 && !AppPreferences.folderLayout) {
            currentFolderId = 0;
            applyFolderSelection();
            trashMode = false;
            AppPreferences.refreshNeeded = true;
        }

        trashMode = currentFolderId == -2;

        if (trashMode)
            addButtonIcon.setImageResource(R.drawable.ic_delete);
        else
            addButtonIcon.setImageResource(R.drawable.ic_add);

        // Widget selection collapses the app bar and hides it after 350 ms; folder layout shows
        // the folder bar and hides the app bar in selection mode.
        if (filterActive) {
            appBar.setExpanded(false, false);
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
        // Without media tabs only the notes tab exists, and widget selection also forces it;
        // setListType decides whether to reload.
        if (!AppPreferences.showMediaTabs) {
            emptyFolderView.setVisibility(View.GONE);
            setListType(0);
        } else {
            emptyFolderView.setVisibility(View.VISIBLE);
            if (filterActive) {
                setListType(0);
            } else {
                setListType(currentMediaTab);
            }
        }

        // The pending URI is imported on every resume while it stays set.
        if (ActivityMainList.pendingUri != null) {
            new ImportUriTask(activity, ActivityMainList.pendingUri).execute();
        }

        if (AppPreferences.promoPending) {
            AppPreferences.promoPending = false;
            try {
                final MessageDialog dialog = new MessageDialog();
                dialog.setTitleAndMessage(R.string.cagada_title, R.string.cagada_text);
                dialog.show(getSupportFragmentManager(), "DialogComment");
            } catch (IllegalStateException ignored) {
            }
        }

        // At most one branch runs: the storage warning (a preference write turns it off), the
        // auto-backup dialog, or, when connected, the pending Drive backup, purchase sync and
        // rating prompt.
        if (AppPreferences.warningStorageRestrictions) {
            try {
                final MessageDialog dialog = new MessageDialog();
                dialog.setTitleAndMessage(R.string.warning_android10_storage_title, R.string.warning_android10_storage_msg);
                dialog.setIcon(R.drawable.ic_feedback);
                dialog.show(getSupportFragmentManager(), "DialogComment");
                AppPreferences.setBooleanPref(activity, 76, false);
            } catch (IllegalStateException ignored) {
            }
        } else if (AppPreferences.autoBackupDue) {
            AppPreferences.autoBackupDue = false;
            try {
                final AutoBackupDialog dialog = new AutoBackupDialog();
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogOptions");
            } catch (IllegalStateException ignored) {

            }
        } else {
            AppPreferences.refreshNetworkStatus(this);
            if (AppPreferences.isConnected) {
                // A new backup manager is made only when none is syncing, and backupDue is cleared
                // before the retry task starts, so a second resume does not start another.
                if (AppPreferences.backupDue && AppPreferences.isNetworkAvailable()) {
                    if (driveBackup == null || !driveBackup.syncing) {
                        driveBackup = new DriveBackupManager(this);
                        driveBackup.syncing = true;
                        AppPreferences.backupDue = false;
                        new ActivityBackupAndRestore2.AutoBackupRetryTask(this, driveBackup).execute();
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

                if (AppPreferences.rateDue) {
                    try {
                        final RateAppDialog dialog = new RateAppDialog();
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogOptions");
                        AppPreferences.scheduleNextRating(this, 0);
                    } catch (IllegalStateException ignored) {

                    }
                }
            }
        }

        // Rebinds the rows so changed display settings apply even without a reload.
        refreshNotes();

        hideSearch();

        // Rebuilds header and footer for the mode that survived the pause: widget selection,
        // selection mode, or normal.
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
                appBar.setExpanded(false, false);
                appBar.setVisibility(View.GONE);
            }
            searchBar.setVisibility(View.GONE);
            if (selectionBar != null) {
                selectionBar.setVisibility(View.VISIBLE);
                multiActionIcon.setVisibility(View.VISIBLE);
                if (multiActionTitle != null)
                    multiActionTitle.setText(R.string.multiple_selection);
                if (multiDeleteMode) {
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

            // In selection mode the header views and footer are hidden again after 100 ms.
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

        // Once per activity, 100 ms after the first folder-layout resume outside -1, the folder
        // icon and initials get their color; autoRefreshEnabled becomes false, so
        // updateFolderHeader colors them from then on.
        if (AppPreferences.folderLayout && autoRefreshEnabled && folderIcon != null && currentFolderId != -1) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoRefreshEnabled = false;
                    GradientDrawable drawable = (GradientDrawable) folderIcon.getBackground().getCurrent().mutate();

                    if (currentFolderId > 0) {
                        drawable.setColor(FolderCache.getFolder(currentFolderId).getFolderColor());
                    } else if (currentFolderId == -3) {
                        drawable.setColor(starFolderColor);
                    } else if (AppPreferences.nightMode)
                        drawable.setColor(activeFilter);
                    else
                        drawable.setColor(textDarkColor);

                    folderIcon.setBackground(drawable);
                    folderBadge.setBackground(drawable);
                }
            }, 100);
        }
    }

    /**
     * Rebinds the rows of whichever adapter is on screen, so they follow the current settings.
     */
    private void refreshNotes() {
        if (AppPreferences.gridLayout && gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
        else if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the loaded item count as "limit", which onCreate puts into pageSize so the same
        // number of rows is fetched after recreation.
        if (AppPreferences.gridLayout && gridAdapter != null)
            outState.putInt("limit", gridAdapter.getItemCount());
        else if (listAdapter != null)
            outState.putInt("limit", listAdapter.getItemCount());
        outState.putString("filter_cat", filterCategory);

        outState.putString("selected_cats", avatarLoader.getSelectedIdsAsString());

        // Selection ids and mode flags are saved only while selection or widget mode is open.
        if (deleteMode || filterActive) {
            int itemcount = selectedIds.size();
            int[] selectedIdsKeys = new int[itemcount];
            long[] selectedIdsValues = new long[itemcount];
            for (int i = 0; i < itemcount; i++) {
                selectedIdsKeys[i] = selectedIds.keyAt(i);
                selectedIdsValues[i] = selectedIds.get(selectedIdsKeys[i]);
            }
            outState.putIntArray("selected_ids_pos", selectedIdsKeys);
            outState.putLongArray("selected_ids", selectedIdsValues);
            if (filterActive) {
                outState.putBoolean("selectWidget", filterActive);
                outState.putString("widgetId", savedQueryFilter);
            } else {
                outState.putBoolean("multiselect", deleteMode);
                outState.putBoolean("multipleDelete", multiDeleteMode);
                outState.putBoolean("multipleStar", starMode);
                outState.putBoolean("multipleMove2Folder", moveMode);
                outState.putBoolean("multiplePrivate", privateMode);
            }
        }

        // Folder and tab are saved in every case.
        outState.putInt("folderId", currentFolderId);
        outState.putInt("tab", currentMediaTab);
    }

    /**
     * Creates the list adapter with its paging and scroll-hint listener; the new adapter starts
     * empty.
     */
    public void setupNotesList() {
        gridRecycler.setVisibility(View.GONE);
        listAdapter = new NoteAdapter(this);
        notesList.setAdapter(listAdapter);
        notesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                hideMultiSelectBar();

                if (!loadingMore) {
                    int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));

                    // Load the next page when close to the end of the list
                    int totalItemCount = listAdapter.getItemCount();
                    // Same paging rule as the grid: more than 30 rows with fewer than 30 left
                    // after the first visible one.
                    if (totalItemCount > 30 && (totalItemCount - firstVisibleItem) < 30) {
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
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                // Scrolling back with more than scrollThreshold rows above the top shows the
                // scroll-to-top hint; any other scroll hides it half a second later.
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

    /**
     * Called after every notes page. Recomputes which multi-action buttons are locked from the
     * folder and the list size, recolors them, and then updates the selection bar.
     */
    public void updateListBackgrounds() {

        hideLeftPanel = false;
        archiveMode = false;
        folderMode = false;
        cardMode = false;

        // Reordering needs at least two notes.
        if (AppPreferences.gridLayout && gridAdapter != null)
            cardMode = gridAdapter.getItemCount() < 2;
        else
            cardMode = listAdapter.getItemCount() < 2;
        if (AppPreferences.folderLayout && currentFolderId == -3) {
            hideLeftPanel = !emptyTrash;
        }
        // The trash folder locks star, move, private and reorder.
        if (AppPreferences.folderLayout && currentFolderId == -2) {
            hideLeftPanel = true;
            archiveMode = true;
            folderMode = true;
            cardMode = true;
        }
        if (hideLeftPanel)
            headerBar.setBackgroundColor(lockedBgColor);
        else
            headerBar.setBackgroundColor(Color.TRANSPARENT);

        if (archiveMode)
            centerPanel.setBackgroundColor(lockedBgColor);
        else
            centerPanel.setBackgroundColor(Color.TRANSPARENT);

        // Without the private pack, multiPrivateButton keeps whatever background it already had. The same
        // holds for customOrderButton without the custom order pack.
        if (folderMode) {
            multiPrivateButton.setBackgroundColor(lockedBgColor);
        } else if (AppPreferences.hasPrivatePack)
            multiPrivateButton.setBackgroundColor(Color.TRANSPARENT);
        if (cardMode)
            customOrderButton.setBackgroundColor(lockedBgColor);
        else if (AppPreferences.hasCustomOrderPack)
            customOrderButton.setBackgroundColor(Color.TRANSPARENT);
        updateSelectionBar();
    }

    /**
     * Hides the keyboard and drops search focus. In portrait, this also brings back the bar that
     * matches the current mode.
     */
    public void hideSearch() {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchView.clearFocus();
        pendingRefresh = false;
        // Portrait restores the footer that the current mode uses; the search handlers hide
        // footers only in portrait.
        if (isPortrait) {
            if (filterActive) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                fabBar.setVisibility(View.VISIBLE);
            }
        }
        // Moves focus to the list so the search box stays unfocused.
        notesList.requestFocus();
    }

    /**
     * Builds the SQL condition for searchText. By default the query must start the title, text or
     * tags, or follow a space, or follow "|" in tags: "cat" gives patterns "cat*" and "* cat*".
     * searchAnywhere matches "*cat*", and searchMediaNames adds media names. GLOB is
     * case-sensitive in SQLite, so the columns pass through lower().
     */
    public String buildSearchQuery() {
        String searchText;
        searchText = this.searchText;
        // With searchIgnoreTildes the text is replaced by its accent-tolerant pattern before it
        // goes into the GLOB strings.
        if (AppPreferences.searchIgnoreTildes)
            searchText = NoteUtils.accentTolerantRegex(searchText);
        // Double quotes delimit the GLOB patterns, so they are escaped by doubling
        if (searchText != null)
            searchText = searchText.replace("\"", "\"\"");
        String query = "lower(title) GLOB \"" + searchText + "*\"" +
                " OR lower(title) GLOB \"* " + searchText + "*\"" +
                " OR lower(text) GLOB \"" + searchText + "*\"" +
                " OR lower(text) GLOB \"* " + searchText + "*\"" +
                " OR lower(tags) GLOB \"*|" + searchText + "*\"" +
                " OR lower(tags) GLOB \"* " + searchText + "*\"";
        if (AppPreferences.searchAnywhere) {
            query = "lower(title) GLOB \"*" + searchText + "*\"" +
                    " OR lower(text) GLOB \"*" + searchText + "*\"" +
                    " OR lower(tags) GLOB \"*" + searchText + "*\"";
        }
        if (AppPreferences.searchMediaNames) {
            query += " OR lower(mediaNames) GLOB \"*" + searchText + "*\"";
        }
        return query;
    }

    /**
     * Fixes the current orientation while a long progress dialog runs; setSensorOrientation
     * releases it. Portrait with rotation 0 or 270 stays PORTRAIT and other portrait rotations
     * become REVERSE_PORTRAIT; landscape with a rotation other than 0 or 90 becomes
     * REVERSE_LANDSCAPE.
     */
    @SuppressWarnings("deprecation")
    void lockOrientation() {
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final int rotation = windowManager.getDefaultDisplay().getRotation();
            final int currentOrientation = activity.getResources().getConfiguration().orientation;
            int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }

            activity.setRequestedOrientation(orientation);
        }
    }


	/**
	 * Handles the launch or new intent. A folderId extra opens that folder, tagFilter filters by
	 * one tag, and WidgetShowSelect starts picking a note for a widget; the extras are checked in
	 * that order.
	 */
	private void handleIntent(Intent intent) {

		// Every intent starts outside the trash and without the folder count.
		trashMode = false;
		hasFolder = false;

		if (intent != null) {
			if (intent.hasExtra("folderId")) {
				int newFolderId = intent.getIntExtra("folderId", 1);
				
				// Opening another folder resets the list labels and marks a full reload; the same
				// folder only reapplies its clause.
				if (currentFolderId != newFolderId) {
					hasFolder = true;
					AppPreferences.refreshNeeded = true; // Forzar recarga de notas
					if (listAdapter != null) {
						listAdapter.resetLabels();

					}
					// Only the notes icon is repainted here; currentMediaTab is set after the call
					// because switchTab reverts the icon of the previous tab.
					switchTab(0, true);
					currentMediaTab = 0;
					forceReload = true;
				}
				
				currentFolderId = newFolderId;
				applyFolderSelection();
				
			}
			else if (intent.hasExtra("tagFilter")) {
				// A tag filter drops any folder selection and builds a pipe-delimited LIKE clause:
				// tag work gives tags LIKE "%|work|%".
				avatarLoader.selectCategory((Folder) null);
				String tag = intent.getStringExtra("tagFilter");
				AppPreferences.setSingleSelectedItem(tag);
				// Double quotes are escaped so the tag stays inside the quoted literal
				filterCategory = "tags LIKE \"%|" + String.valueOf(tag).replace("\"", "\"\"") + "|%\"";
				AppPreferences.resetFilterFlags();
				customWhereClause = "";
				AppPreferences.privateOnly = false;
				searchText = "";
				searchView.setQuery("", false);
				searchBar.setVisibility(View.GONE);
                if (emptyStateView != null) {
                    if (AppPreferences.folderLayout) {
						folderBar.setVisibility(View.VISIBLE);
					} else {
						emptyStateView.setVisibility(View.VISIBLE);
					}
                }
				// Marks the list for a full reload with the tag clause.
				AppPreferences.refreshNeeded = true;
			}
			else if (intent.hasExtra("WidgetShowSelect")) {

				// In folder layout widget selection uses all notes (-1).
				if (AppPreferences.folderLayout) {
					currentFolderId = -1;
					applyFolderSelection();
				}
				if (deleteMode) restoreBrowseView();
				if (filteredMode) {
					resetListState();
				}
				// Widget selection replaces the other modes, hides the footer and rebinds the rows
				// with checkboxes.
				filterActive = true;
				savedQueryFilter = intent.getStringExtra("WidgetShowSelect");
				if (emptyView != null) {
					emptyView.setVisibility(View.VISIBLE);
				}
				bottomBar.setVisibility(View.VISIBLE);
				fabBar.setVisibility(View.GONE);

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				} else if (gridAdapter != null) {
					gridAdapter.notifyDataSetChanged();
				}

				// Whether ending the selection returns to ActivityWidgetConfig.
				widgetConfigPending = intent.hasExtra("returnToWidgetConfig");
			}
		}
	}


	/**
	 * File list for tabs 3 and 4; its paging calls loadMainNotes with append.
	 */
	void setupMediaFilesList() {
		emptyAdapter = new MediaFileAdapter(this);
		mediaFilesList.setAdapter(emptyAdapter);
		mediaFilesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (!loadingMore) {
					final int lastVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
					final int itemCount = emptyAdapter.getItemCount();
					if (itemCount > 30 && itemCount - lastVisibleItem < 30) {
						loadingMore = true;
						loadMainNotes(true);
					}
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scrollHint.setVisibility(View.GONE);
							}
						}, 500);
					}
				}
			}

			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);
				final int lastVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
				if (dy < 0 && lastVisibleItem > scrollThreshold) {
					scrollHint.setVisibility(View.VISIBLE);
				} else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollHint.setVisibility(View.GONE);
						}
					}, 500);
				}
			}
		});
	}

	/**
	 * Thumbnail grid for tabs 1 and 2: three columns in portrait and five in landscape; its paging
	 * calls loadFilteredPage with append.
	 */
	void setupGridList() {
		final int spanCount;
		final int cardWidth;
		if (isPortrait) {
			spanCount = 3;
			// Portrait splits the width evenly after spacing; 1080 px with dp6Px 18 gives (1080 -
			// 54) / 3 = 342.
			cardWidth = (screenWidth - (spanCount * AppPreferences.dp6Px)) / spanCount;
		} else {
			spanCount = 5;
			// Landscape removes the header and footer dimensions and dp10Px before splitting into
			// five columns.
			cardWidth = (screenWidth - (int) getResources().getDimension(R.dimen.header)
					- (int) getResources().getDimension(R.dimen.footer) - AppPreferences.dp10Px) / spanCount;
		}

		// An existing layout manager is kept and only its span count updated.
		GridLayoutManager layoutManager = (GridLayoutManager) gridList.getLayoutManager();
		if (layoutManager == null) {
			layoutManager = new GridLayoutManager(this, spanCount);
		} else {
			layoutManager.setSpanCount(spanCount);
		}

		gridList.setLayoutManager(layoutManager);
		actionAdapter = new GridNoteAdapter(this, cardWidth);

		gridList.setAdapter(actionAdapter);
		gridList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (!loadingMore) {
					final int lastVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
					final int itemCount = actionAdapter.getItemCount();

					if (itemCount > 30 && itemCount - lastVisibleItem < 30) {
						loadingMore = true;
						loadFilteredPage(true);
					}
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scrollHint.setVisibility(View.GONE);
							}
						}, 500);
					}
				}
			}

			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);
				final int lastVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
				if (dy < 0 && lastVisibleItem > scrollThreshold) {
					scrollHint.setVisibility(View.VISIBLE);
				} else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollHint.setVisibility(View.GONE);
						}
					}, 500);
				}
			}
		});
	}

	/**
	 * Releases the lock from lockOrientation: full user rotation from JELLY_BEAN_MR2 on,
	 * unspecified before.
	 */
	public void setSensorOrientation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Turns drag reordering on or off. On hides the headers and footer, shows OK and cancel,
	 * attaches the drag helper to the visible notes view and snapshots the order; off detaches it,
	 * drops the order snapshot and restores the headers.
	 */
	private void setRearrangeMode(final boolean show) {
		filteredMode = show;

		if (dragHelper == null) {
			final int flags;
			if (AppPreferences.gridLayout && gridAdapter != null) {
				flags = androidx.recyclerview.widget.ItemTouchHelper.UP | androidx.recyclerview.widget.ItemTouchHelper.DOWN |
						androidx.recyclerview.widget.ItemTouchHelper.LEFT | androidx.recyclerview.widget.ItemTouchHelper.RIGHT;
			} else {
				flags = androidx.recyclerview.widget.ItemTouchHelper.UP | androidx.recyclerview.widget.ItemTouchHelper.DOWN;
			}
			dragHelper = new androidx.recyclerview.widget.ItemTouchHelper(
					new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(flags, 0) {
						// Hides the drag highlight when the item is dropped.
						@Override
						public void clearView(final RecyclerView recyclerView,
								final RecyclerView.ViewHolder viewHolder) {
							if (AppPreferences.gridLayout && gridAdapter != null) {
								GridViewHolder gridHolder = (GridViewHolder) viewHolder;
								gridHolder.date.setVisibility(View.GONE);
								gridHolder.highlightSolid.setVisibility(View.GONE);
							} else {
								NoteViewHolder listHolder = (NoteViewHolder) viewHolder;
								listHolder.highlightBorder.setVisibility(View.GONE);
							}
							super.clearView(recyclerView, viewHolder);
						}

						// Shows the highlight on the moving item; returning true lets
						// ItemTouchHelper call onMoved.
						@Override
						public boolean onMove(final RecyclerView recyclerView,
								final RecyclerView.ViewHolder source,
								final RecyclerView.ViewHolder target) {
							if (AppPreferences.gridLayout && gridAdapter != null) {
								GridViewHolder gridHolder = (GridViewHolder) source;
								gridHolder.date.setVisibility(View.VISIBLE);
								gridHolder.highlightSolid.setVisibility(View.VISIBLE);
							} else {
								NoteViewHolder listHolder = (NoteViewHolder) source;
								listHolder.highlightBorder.setVisibility(View.VISIBLE);
							}
							return true;
						}

						@Override
						public boolean isItemViewSwipeEnabled() {
							return false;
						}

						@Override
						public boolean isLongPressDragEnabled() {
							return true;
						}

						// Only drag is enabled, in the directions chosen above; swipe stays off.
						@Override
						public int getMovementFlags(RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder) {
							return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeFlag(
									androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG, flags);
						}

						// The grid moves the note one neighbour at a time so each adjacent swap
						// updates the order overrides: from 5 to 2 it swaps 5↔4, 4↔3, then 3↔2.
						// The list swaps source and target directly.
						@Override
						public void onMoved(RecyclerView recyclerView,
								RecyclerView.ViewHolder source, int fromPosition,
								RecyclerView.ViewHolder target, int toPosition, int x, int y) {
							super.onMoved(recyclerView, source, fromPosition, target, toPosition, x, y);

							if (AppPreferences.gridLayout && gridAdapter != null) {
								if (fromPosition > toPosition) {
									while (fromPosition > toPosition) {
										gridAdapter.swapItems(fromPosition, fromPosition - 1);
										gridAdapter.notifyItemMoved(fromPosition, fromPosition - 1);
										fromPosition--;
									}
								} else if (fromPosition < toPosition) {
									while (fromPosition < toPosition) {
										gridAdapter.swapItems(fromPosition, fromPosition + 1);
										gridAdapter.notifyItemMoved(fromPosition, fromPosition + 1);
										fromPosition++;
									}
								}
							} else {
								listAdapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
								listAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
							}
						}

						@Override
						public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
						}

						@Override
						public void onChildDraw(Canvas c, RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder, float dX,
								float dY, int actionState, boolean isCurrentlyActive) {
							super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
						}
					});
		}

		if (show) {
			if (emptyStateView != null) {
				emptyStateView.setVisibility(View.GONE);
			}
			if (folderBar != null) {
				folderBar.setVisibility(View.GONE);
			}
			
			searchBar.setVisibility(View.GONE);

			// In portrait the selection header shows the reorder title and icon.
			if (isPortrait && multiActionTitle != null) {
				selectionBar.setVisibility(View.VISIBLE);
				multiActionTitle.setText(R.string.rearrange_notes);
				multiActionIcon.setImageResource(R.drawable.ic_reorder);
			}
			// The app bar collapses with animation and is hidden after 100 ms and again after 200
			// ms.
			appBar.setExpanded(false, true);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					appBar.setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							appBar.setVisibility(View.GONE);
						}
					}, 100);
				}
			}, 100);

			fabBar.setVisibility(View.GONE);

			if (footerOkButton != null) {
				footerOkButton.setVisibility(View.VISIBLE);
			} else {
				bottomBar.setVisibility(View.VISIBLE);
			}

			// The grid is rebound before the snapshot; the list rebuilds its sections, which
			// rebinds too.
			if (AppPreferences.gridLayout && gridAdapter != null) {
				dragHelper.attachToRecyclerView(gridRecycler);
				gridAdapter.notifyDataSetChanged();
				gridAdapter.snapshotOrder();
			} else {
				dragHelper.attachToRecyclerView(notesList);
				listAdapter.rebuildSections();
				listAdapter.snapshotOrder();
			}

		} else {
			// Detaches the helper; the cache reset below makes the next reorder take a fresh
			// snapshot.
			dragHelper.attachToRecyclerView(null);

			if (selectionBar != null) {
				selectionBar.setVisibility(View.GONE);
			}
			if (AppPreferences.folderLayout) {
				folderBar.setVisibility(View.VISIBLE);
				if (collapseHeaderContainer != null) {
					collapseHeaderContainer.setVisibility(View.VISIBLE);
				}
			} else if (emptyStateView != null) {
				emptyStateView.setVisibility(View.VISIBLE);
			}
			appBar.setVisibility(View.VISIBLE);

			if (footerOkButton != null) {
				footerOkButton.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.GONE);
			}
			fabBar.setVisibility(View.VISIBLE);
			if (AppPreferences.gridLayout && gridAdapter != null) {
				gridAdapter.clearOrderCache();
				gridAdapter.notifyDataSetChanged();
			} else {
				listAdapter.clearLabelCache();
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Animates the tab bar off-screen (down in portrait, to the right otherwise)
	 * and hides it at the end. Pre-Lollipop devices get instant hide.
	 */
	private void animateHideTabBar(final int duration) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			multiDeleteBar.setVisibility(View.GONE);
			return;
		}
		final TranslateAnimation anim;
		if (isPortrait) {
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		} else {
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		}
		anim.setDuration(duration);
		multiDeleteBar.startAnimation(anim);
		// The hide is posted to the next animation frame.
		multiDeleteBar.postOnAnimation(new Runnable() {
			@Override public void run() {
				multiDeleteBar.setVisibility(View.GONE);
			}
		});
	}

	/* ==================== Tab Icon Management ==================== */

	/** Returns the icon view for the given tab index. */
	private ImageView getTabIcon(final int index) {
		switch (index) {
			case 1:  return photosButton;
			case 2:  return videosButton;
			case 3:  return audioButton;
			case 4:  return filesButton;
			// -1 (no tab yet) and 0 both map to the notes button.
			default: return notesButton;
		}
	}

	/** Reverts a tab icon to the inactive footer color. */
	private void tintTabIcon(final int index) {
		final ImageView icon = getTabIcon(index);
		// mutate() gives this icon its own background state, so recoloring one tab leaves the
		// others alone.
		final GradientDrawable bg = (GradientDrawable)
				icon.getBackground().getCurrent().mutate();
		if (AppPreferences.nightMode) {
			bg.setColor(accentDarkColor);
		} else {
			bg.setColor(footerColor);
		}
		icon.setBackground(bg);
		icon.setColorFilter(defaultTintColor);
	}

	/* ==================== Main List Loading ==================== */

	/** Switches the visible list to the given tab, loading it if needed. */
	private void setListType(final int index) {
		// Media names are prepared once before any media tab is shown; the orientation is locked
		// while the progress dialog and task run. Skipped before the first tab has been shown
		// (currentMediaTab is -1).
		if (AppPreferences.needsMediaNames && index != 0 && currentMediaTab > -1) {
			lockOrientation();
			final ProgressDialog dialog = new ProgressDialog(activity);
			final SpannableString styledMessage = new SpannableString(getString(R.string.first_media_names));
			styledMessage.setSpan(new AbsoluteSizeSpan(AppPreferences.textSp16Px), 0, styledMessage.length(), 0);
			dialog.setMessage(styledMessage);
			dialog.show();
			// MediaNamesTask calls setListType again when done, and by then needsMediaNames is
			// false.
			new MediaNamesTask(this, index, dialog).execute();

		} else if (currentMediaTab != index || AppPreferences.refreshNeeded || forceReload) {

			forceReload = false;

			mediaFilesList.setVisibility(View.GONE);
			gridList.setVisibility(View.GONE);
			gridRecycler.setVisibility(View.GONE);
			notesList.setVisibility(View.GONE);

			loadingView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);

			// A pending refresh empties all four adapters, so each tab's emptiness check leads to
			// a fresh load.
			if (AppPreferences.refreshNeeded) {
				if (listAdapter != null) {
					listAdapter.setNotes(new ArrayList<Note>());
				}
				if (gridAdapter != null) {
					gridAdapter.setNotes(new ArrayList<Note>());
				}
				if (actionAdapter != null) {
					actionAdapter.setItems(new ArrayList<FileEntry>());
				}
				if (emptyAdapter != null) {
					emptyAdapter.setItems(new ArrayList<FileEntry>());
				}
				AppPreferences.refreshNeeded = false;
			}

			// Set before branching because the loaders read currentMediaTab to decide what to fetch.
			currentMediaTab = index;

			// Tabs shown in the grid
			if (index == 1 || (index == 2 && AppPreferences.hasMediaPack)) {
				emptyTrashView.setVisibility(View.GONE);
				if (actionAdapter == null) {
					setupGridList();
				}
				// The grid keeps its entries when the same tab comes back with data already
				// loaded.
				if (actionAdapter.isListEmpty() || index != folderIdFilter) {
					loadFilteredPage(false);
				} else {
					gridList.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}

			// Tabs shown in the media list
			} else if ((index == 3 && AppPreferences.hasMediaPack)
					|| (index == 4 && AppPreferences.hasMediaFilesPack)) {
				emptyTrashView.setVisibility(View.GONE);
				if (emptyAdapter == null) {
					setupMediaFilesList();
				}
				// The file list follows the same rule with lastIndex.
				if (emptyAdapter.isListEmpty() || index != lastIndex) {
					loadMainNotes(false);
				} else {
					mediaFilesList.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}

			// Notes tab (default)
			} else {
				// Any index not handled above, such as 2 without the media pack, becomes the notes
				// tab.
				currentMediaTab = 0;
				if (!AppPreferences.isDbEmpty) {
					emptyTrashView.setVisibility(View.VISIBLE);
				}
				if (AppPreferences.gridLayout && gridAdapter == null) {
					setupGridLayout();
				} else if (listAdapter == null) {
					setupNotesList();
				}
				if (AppPreferences.gridLayout) {
					if (forceReload || gridAdapter.isEmpty()) {
						loadMoreItems(false);
					} else {
						gridRecycler.setVisibility(View.VISIBLE);
						contentView.setVisibility(View.GONE);
					}
				} else {
					if (forceReload || listAdapter.isEmpty()) {
						loadMoreItems(false);
					} else {
						notesList.setVisibility(View.VISIBLE);
						contentView.setVisibility(View.GONE);
						// Kept notes are shown as they are, with the order snapshot dropped when
						// no sections exist.
						listAdapter.refreshIfNeeded();
						// Sections are rebuilt when the header preference changed since the last
						// build.
						if (headersShown != AppPreferences.showListHeaders) {
							listAdapter.rebuildSections();
							headersShown = AppPreferences.showListHeaders;
						}
					}
				}
			}

		}
	}

	/* ==================== Notes Loading ==================== */

	/** Loads a page of notes for the notes tab. */
	public void loadNotesPage(boolean append) {
		// Append starts at the number of rows already shown, a fresh load at 0: with 100 rows
		// loaded the next page starts at offset 100.
		int offset = 0;
		if (append) {
			if (AppPreferences.gridLayout) {
				offset = gridAdapter.getItemCount();
			} else {
				offset = listAdapter.getItemCount();
			}
		}
		// Grows the request so the remembered row is fetched too.
		if (clickedPosition > pageSize) {
			pageSize += clickedPosition;
		}

		// append fills the task's sortAscending slot and adsEnabled its showHidden slot;
		// onPostExecute passes them back as showNotes' next and tab flags.
		LoadItemsTask task = new LoadItemsTask(activity, buildQueryFilters(), pageSize, offset, append, adsEnabled);
		// After opening a different folder the task also counts its notes, and loadMoreIfNeeded
		// compares that count with the rows shown.
		if (hasFolder) {
			task.setCategoryId(currentFolderId);
		}
		task.execute();
		loadingView.setVisibility(View.GONE);
	}

	/** Switches the toolbar to selection/action mode. */
	public void setSelectionMode(final int mode) {
		// Enters a bulk selection mode: 0 delete, 1 star, 2 move, 3 private. The headers and
		// footer give way to the selection header and OK/cancel bar, and after 2.85 s the app bar
		// is hidden.
		boolean needsRefresh = true;
		deleteMode = true;

		if (emptyStateView != null) {
			emptyStateView.setVisibility(View.GONE);
		}
		if (folderBar != null) {
			folderBar.setVisibility(View.GONE);
		}
		searchBar.setVisibility(View.GONE);

		if (selectionBar != null) {
			selectionBar.setVisibility(View.VISIBLE);
			multiActionIcon.setVisibility(View.VISIBLE);

			// Star and private reload because buildQueryFilters then lists only notes the action
			// changes (unstarred or non-private, the opposite in remove mode); delete and move
			// only rebind. In the trash and star folders (ids below -1) star and private only
			// rebind.
			switch (mode) {
				case 0:
					multiDeleteMode = true;
					if (emptyTrash && trashMode) {
						multiActionIcon.setImageResource(R.drawable.ic_untrash);
					} else {
						multiActionIcon.setImageResource(R.drawable.ic_delete);
					}
					needsRefresh = false;
					break;
				case 1:
					starMode = true;
					multiActionIcon.setImageResource(R.drawable.ic_star_alpha);
					if (AppPreferences.folderLayout && currentFolderId < -1) {
						needsRefresh = false;
					}
					break;
				case 2:
					moveMode = true;
					multiActionIcon.setImageResource(R.drawable.ic_move_to_folder);
					needsRefresh = false;
					break;
				case 3:
					privateMode = true;
					multiActionIcon.setImageResource(R.drawable.ic_private);
					if (AppPreferences.folderLayout && currentFolderId < -1) {
						needsRefresh = false;
					}
					break;
				default:
					needsRefresh = false;
					break;
			}

			// Remove mode for star or private, detected through the labels updateSelectionBar
			// shows, adds "(remove)" to the title.
			if (multiActionTitle != null) {
				if ((privateMode && collapseButton.getVisibility() == View.VISIBLE)
						|| (starMode && expandButton.getVisibility() == View.VISIBLE)) {
					String label = getString(R.string.multiple_selection)
							+ " (" + getString(R.string.remove) + ")";
					multiActionTitle.setText(label);
				} else {
					multiActionTitle.setText(R.string.multiple_selection);
				}
			}
		} else {
			// Without a selection header the flags are set straight from the mode and rows only
			// rebind.
			multiDeleteMode = (mode == 0);
			starMode = (mode == 1);
			moveMode = (mode == 2);
			privateMode = (mode == 3);
			needsRefresh = false;
		}

		fabBar.setVisibility(View.GONE);
		if (footerOkButton != null) {
			footerOkButton.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
		}

		if (needsRefresh) {
			loadMoreItems(false);
		} else if (AppPreferences.gridLayout && gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		} else {
			listAdapter.notifyDataSetChanged();
		}

		// The app bar collapses with animation after 150 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				appBar.setExpanded(false, true);
			}
		}, 150);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (appBar.getVisibility() != View.GONE) {
					appBar.setExpanded(false, false);
				}
				appBar.setVisibility(View.GONE);
			}
		}, 2850);
	}

	/** Loads a page of media entries for the media list tabs. */
	void loadMainNotes(boolean append) {
		// Loads a page for the media file list. Tab 3 adds a mediaType LIKE clause with 2 and tab
		// 4 one with 4; folder layout adds the folder clause.
		lastIndex = currentMediaTab;
		List<String> filters = buildQueryFilters();
		if (currentMediaTab == 3) {
			filters.add("n.mediaType LIKE \"%2%\"");
		} else if (currentMediaTab == 4) {
			filters.add("n.mediaType LIKE \"%4%\"");
		}
		if (AppPreferences.folderLayout && currentFolderId > 0) {
			filters.add("_idCat = " + currentFolderId);
		}
		// Append starts after the entries already shown.
		int offset = append ? emptyAdapter.getItemCount() : 0;
		if (clickedPosition > pageSize) {
			pageSize += clickedPosition;
		}
		AsyncTask<Void, Void, List<FileEntry>> task;
		// The booleans tell the query which of the two file tabs is loading.
		task = new LoadFilteredNotesTask(this, filters, pageSize, offset, append, currentMediaTab == 3, currentMediaTab == 4);
		task.execute();
	}

	/** Highlights the icon of the given tab and, unless only the icon is updated, switches to it. */
	private void switchTab(final int index, final boolean iconOnly) {
		// iconOnly repaints even when the tab is unchanged; a user switch to the tab already shown
		// does nothing.
		if (iconOnly || currentMediaTab != index) {
			// Reverts the previous tab's icon first; with currentMediaTab -1 this is the notes
			// icon.
			tintTabIcon(currentMediaTab);
			final ImageView icon = getTabIcon(index);
			final GradientDrawable bg = (GradientDrawable)
					icon.getBackground().getCurrent().mutate();
			bg.setColor(accentColor);
			icon.setBackground(bg);
			icon.setColorFilter(activeFilter);
			if (!iconOnly) {
				setListType(index);
			}
		}
	}

	/**
	 * Routes to the correct loading path for the active tab.
	 */
	public void loadMoreItems(boolean append) {
		// Uses the same tab-and-pack conditions as setListType, so paging follows the adapter on
		// screen.
		if (currentMediaTab == 1 || (currentMediaTab == 2 && AppPreferences.hasMediaPack)) {
			loadFilteredPage(append);
		} else if ((currentMediaTab == 3 && AppPreferences.hasMediaPack)
				|| (currentMediaTab == 4 && AppPreferences.hasMediaFilesPack)) {
			loadMainNotes(append);
		} else {
			loadNotesPage(append);
		}
	}


    void showMediaFiles(List<FileEntry> notes, boolean next) {

        // Each page resets pageSize to 100, so growth for clickedPosition lasts one load.
        pageSize = 100;

        contentView.setVisibility(View.GONE);
        if (notes.size() > 0) {

            loadingView.setVisibility(View.GONE);
            mediaFilesList.setVisibility(View.VISIBLE);
            // Appended entries are added and paging is allowed again; an empty appended page
            // changes nothing.
            if (next) {
                emptyAdapter.addItems(notes);
                loadingMore = false;
            } else {
                emptyAdapter.setItems(notes);
            }
        } else if (!next) {
            // An empty first page shows the no-results view, the filter buttons only when a filter
            // is active, and the clear-search button with the search bar when a query exists.
            mediaFilesList.setVisibility(View.GONE);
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
                clearSearchButton.setVisibility(View.GONE);
            } else {
                clearSearchButton.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                if (isPortrait) {
                    emptyStateView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a page of notes in whichever of the grid or list views AppPreferences.gridLayout
     * selects. The tab flag only decides whether the header block shows on an empty first page.
     */
    public void showNotes(List<Note> notes, boolean next, final boolean tab) {

        contentView.setVisibility(View.GONE);
        pageSize = 100;
        // A non-empty page resets clearSearchOnBack and shows the grid or the list, as gridLayout
        // says.
        if (notes.size() > 0) {
            clearSearchOnBack = true;

            loadingView.setVisibility(View.GONE);
            if (AppPreferences.gridLayout) {
                gridRecycler.setVisibility(View.VISIBLE);
                if (next) {
                    gridAdapter.appendNotes(notes);
                    loadingMore = false;
                } else {
                    gridAdapter.setNotes(notes);
                }

                // A remembered position is scrolled to now and again after 100 ms with a dp10
                // offset, then forgotten.
                if (clickedPosition > 0) {
                    gridRecycler.scrollToPosition(clickedPosition);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (clickedPosition > -1) {
                                gridRecycler.scrollToPosition(clickedPosition);
                                gridRecycler.scrollBy(0, (int) resources.getDimension(R.dimen.dp10));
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
                if (clickedPosition > 0) {
                    notesList.scrollToPosition(clickedPosition);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (clickedPosition > -1) {

                                notesList.scrollToPosition(clickedPosition);
                                notesList.scrollBy(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            clickedPosition = -1;
                        }
                    }, 100);
                }
            }
        } else if (!next) {
            // Empty first page: both views hide, the no-results view shows, and tab decides
            // whether the filter buttons appear.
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
                clearSearchButton.setVisibility(View.GONE);
            } else {
                clearSearchButton.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                if (emptyStateView != null) {
                    emptyStateView.setVisibility(View.GONE);
                    folderBar.setVisibility(View.GONE);
                }
            }
            // An empty trash without filters or query shows the empty-trash message and, after 1.3
            // s, opens ActivityFolders.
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

        // Clears the filter-changed flag and refreshes the header and the lock state after every
        // page.
        AppPreferences.filterChanged = false;
        updateHeaderVisibility();
        updateListBackgrounds();

        // Selection mode keeps headers and footer hidden; widget selection keeps the app bar
        // collapsed and hidden.
        if (deleteMode) {

            if (emptyStateView != null) emptyStateView.setVisibility(View.GONE);
            if (folderBar != null) {
                folderBar.setVisibility(View.GONE);
                if (collapseHeaderContainer != null) collapseHeaderContainer.setVisibility(View.GONE);
            }
            fabBar.setVisibility(View.GONE);

        } else if (filterActive) {
            appBar.setExpanded(false, false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    appBar.setExpanded(false, false);
                    appBar.setVisibility(View.GONE);
                }
            }, 350);
        }
    }

    @Override
    public void onFolderMoveCancelled(DialogFragment dialog) {
        resetListState();
    }

    /**
     * Applies a bulk action to noteIds. In move mode the notes move to targetFolderId; otherwise
     * the trashed, star or private column is set to 1, or to 0 in remove mode.
     */
    private static class DeleteNotesTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        long[] noteIds;
        /**
         * -1 means no folder chosen; in move mode nothing is written then.
         */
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
                // Mode flags are read from the activity when the background work runs.
                if (activity.moveMode) {
                    if (targetFolderId > -1) {
                        NotesDatabase.getInstance(activity).moveNotes(noteIds, targetFolderId);
                    }
                } else {
                    // emptyTrash reverses the write: star mode with emptyTrash sets star = 0 for
                    // every id.
                    int value = !activity.emptyTrash ? 1 : 0;
                    String column = activity.multiDeleteMode ? "trashed" : activity.starMode ? "star"
                            : activity.privateMode ? "private" : null;
                    NotesDatabase.getInstance(activity).setNotesColumnValue(noteIds, column, value);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Marks data for sync, leaves selection mode and reloads from the start.
                AppPreferences.syncPending = true;
                activity.resetListState();
                activity.loadMoreItems(false);
            }
        }
    }


    /**
     * Trashes or restores one note according to the archived flag set on it before the task
     * starts: true from the delete swipe, false from the restore swipe.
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
                // When the note was the last one shown, the empty view appears without a reload;
                // in the trash it then opens ActivityFolders after 1.2 s.
                if (note != null &&
                        (AppPreferences.gridLayout ? activity.gridAdapter.removeNote(note) : activity.listAdapter.removeNote(note))){
                    activity.loadingView.setVisibility(View.VISIBLE);
                    activity.headerBlock.setVisibility(View.GONE);
                    activity.headerSpacer.setVisibility(View.GONE);
                    activity.clearSearchButton.setVisibility(View.GONE);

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
     * Switches the footer and widget-header filter icons between on and off.
     */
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
     * Loads a page for the thumbnail grid; the parameter is the append flag. Tab 1 and tab 2 each
     * add their mediaType clause, and folder layout adds the folder clause.
     */
    void loadFilteredPage(boolean filteredMode) {

        // Records which tab the grid holds, for setListType.
        folderIdFilter = currentMediaTab;
        List<String> selectedClauses = buildQueryFilters();


        if (currentMediaTab == 1) {
            selectedClauses.add("n.mediaType LIKE \"%0%\" OR n.mediaType LIKE \"%3%\"");
        } else if (currentMediaTab == 2) {
            selectedClauses.add("n.mediaType = 1 OR n.mediaType LIKE \"%11%\" OR n.mediaType LIKE \"%|1\" OR n.mediaType LIKE \"1|%\"");
        }

        if (AppPreferences.folderLayout && currentFolderId > 0) {
            selectedClauses.add("_idCat = " + currentFolderId);
        }
        int offset = 0;
        if (filteredMode) {
            offset = actionAdapter.getItemCount();
        }
        // Same growth rule as loadNotesPage.
        if (clickedPosition > pageSize) {
            pageSize = clickedPosition + pageSize;
        }
        LoadMoreNotesTask updatedTask = new LoadMoreNotesTask(this, selectedClauses, pageSize, offset,
                filteredMode, currentMediaTab == 1, currentMediaTab == 2);
        updatedTask.execute();
    }

    // Loading
    private static class MediaNamesTask extends AsyncTask<Void, Void, Void> {
        /**
         * The dialog is held weakly too and is dismissed only while it still exists.
         */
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

                // Runs once: the flag is cleared in memory and in shared preferences after the
                // names are filled.
                NotesDatabase.getInstance(activity).fillMediaNames();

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
                // Releases the orientation lock and reopens the requested tab.
                activity.setSensorOrientation();
                if (dialogRef.get() != null) dialogRef.get().dismiss();
                activity.setListType(listType);
            }
        }
    }

    /**
     * Called after a folder load with the folder's note count. When fewer rows than that are
     * shown, the list loads again from the start; hasFolder is cleared first, so the follow-up
     * skips the count.
     */
    public void loadMoreIfNeeded(long posEnd) {
        hasFolder = false;
        int itemCount;
        if (AppPreferences.gridLayout && gridAdapter != null) {
            itemCount = gridAdapter.getItemCount();
        } else {
            itemCount = listAdapter.getItemCount();
        }
        if (itemCount < posEnd) {
            // Trigger next page load
            loadMoreItems(false);
        }
    }

    /**
     * Shows a page of the thumbnail grid, with the same empty and append rules as showMediaFiles.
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
                clearSearchButton.setVisibility(View.GONE);
            } else {
                clearSearchButton.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                if (isPortrait) {
                    emptyStateView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Dispatches on the dialog's exact class.
        if (CategoryDialog.class.equals(dialog.getClass())) {
            CategoryDialog notesFilterDialog = (CategoryDialog) dialog;
            filterCategory = "";
            // Folder layout keeps only the open folder or trash clause; otherwise the selected
            // folders are joined with OR: ids 3 and 7 give "(_idCat = 3 OR _idCat = 7)".
            if (AppPreferences.folderLayout) {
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
            List<String> selectedTags = AppPreferences.getSelectedItems(false);
            // Selected tags are ORed and joined to the folder part with AND: folder 3 with tag a
            // gives "(_idCat = 3) AND (tags LIKE "%|a|%")".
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
            // An empty filter becomes null, so buildQueryFilters adds nothing.
            if (filterCategory.isEmpty()) filterCategory = null;

            // Widget selection keys are positions, so they are dropped when the list is filtered
            // again.
            if (filterActive) this.selectedIds.clear();
            customWhereClause = AppPreferences.getMediaFilterQuery();
            if (AppPreferences.firstCustomOrder && AppPreferences.filterOrderBy == 5) {
                try {
                    MessageDialog msgDialog = new MessageDialog();
                    msgDialog.setTitleAndMessage(R.string.premium_title_custom_order, R.string.custom_order_explanation);
                    msgDialog.setIcon(R.drawable.ic_multiselect);
                    msgDialog.show(getSupportFragmentManager(), "DialogComment");
                    AppPreferences.setBooleanPref(activity, 70, false);
                }catch (IllegalStateException ignored){}
            }

            // The folder count is not needed after a filter change, and list labels are reset.
            hasFolder = false;
            if (listAdapter != null) listAdapter.resetLabels();

            // Alphabetical order (4) needs sort titles filled once. The orientation locks, a
            // progress dialog shows, a delete selection ends, and after 20 ms the titles are
            // filled on the main thread, the flag persisted and the list reloaded; the delay lets
            // the dialog appear first.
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
                if (multiDeleteMode) {
                    deleteMode = false;
                    multiDeleteMode = false;
                    selectedIds = new SparseArray<>();
                    if (selectionBar != null) selectionBar.setVisibility(View.GONE);
                    if (emptyStateView != null) {
                        if (AppPreferences.folderLayout) {
                            folderBar.setVisibility(View.VISIBLE);
                        } else {
                            emptyStateView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        NotesDatabase db = NotesDatabase.getInstance(activity);
                        db.fillSortTitles();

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
                // Otherwise selection mode ends and the list reloads with the new filter.
                if (deleteMode) resetListState();
                AppPreferences.filterChanged = true;
                loadMoreItems(false);
            }
        } else if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            Note note = confirmDialog.getNote();
            // One note: delete it. No note: empty the whole trash when accepted, or else delete
            // the selected ids.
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
            // Builds the feedback message and sends it through a chooser, only when some app can
            // handle it.
            AppPreferences.scheduleNextRating(this, 3);
            FeedbackShareDialog feedbackShareDialog = (FeedbackShareDialog) dialog;
            final String feedbackMessage = feedbackShareDialog.getMessage();
            String linksMessage = "";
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
            // With a password set, it is checked by PasswordCheckTask. During first setup the
            // first entry goes to savedSearchText and a confirm dialog opens; that dialog is
            // recognised by its button_confirm positive resource, and matching entries start the
            // task in setup mode.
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
                savedSearchText = pwdDialog.getPassword();
                try {
                    PasswordDialog repeatDialog = new PasswordDialog();
                    // Passing a positive resource changes the dialog, so we can tell it apart.
                    repeatDialog.setDialogResources(R.string.private_first_title, R.string.private_confirm,
                            R.string.button_confirm);
                    repeatDialog.setCancelable(true);
                    repeatDialog.show(getSupportFragmentManager(), "DialogPwd");
                } catch (IllegalStateException ignored) {
                }
            }
        } else if (FolderSelectDialog.class.equals(dialog.getClass())) {
            // The selected ids go to DeleteNotesTask with the chosen folder as target; moveMode
            // routes the task to moveNotes.
            long[] longIds = new long[selectedIds.size()];
            for (int i = 0; i < longIds.length; i++) {
                longIds[i] = selectedIds.get(selectedIds.keyAt(i));
            }
            DeleteNotesTask moveTask = new DeleteNotesTask(this, longIds);
            moveTask.setTargetFolderId(((FolderSelectDialog) dialog).getSelectedId());
            moveTask.execute();
        }
    }


	// Deletes a single note, a set of notes by id, or all notes, then refreshes the list
	private static class EmptyTrashTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The operation is chosen in order: deleteAll, then a single note, then ids.
		 */
		private final WeakReference<ActivityMainList> activityRef;
		Note note;
		long[] noteIds;
		boolean deleteAll;

		EmptyTrashTask(ActivityMainList context, Note note, long[] noteIds, boolean deleteAll) {
			activityRef = new WeakReference<ActivityMainList>(context);
			this.note = note;
			this.noteIds = noteIds;
			this.deleteAll = deleteAll;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				if (deleteAll) {
					NotesDatabase.getInstance(activity).deleteTrashedNotes(activity);
				} else if (note != null) {
					NotesDatabase.getInstance(activity).deleteNote(activity, note);
				} else if (noteIds != null) {
					NotesDatabase.getInstance(activity).deleteNotes(activity, noteIds);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ActivityMainList activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// After emptying the trash the list is marked for reload and onBackPressed is
				// called.
				if (deleteAll) {
					AppPreferences.refreshNeeded = true;
					activity.onBackPressed();
				} else {
					Note deleted = note;
					if (deleted != null) {
						// A single deleted note is removed from the adapter; the list reloads only
						// if that left it empty.
						if (AppPreferences.gridLayout ? activity.gridAdapter.removeNote(deleted)
								: activity.listAdapter.removeNote(deleted)) {
							activity.loadMoreItems(false);
						}
						// A selection of one leaves selection mode, as the batch branch does.
						if (activity.deleteMode) activity.resetListState();
					} else if (noteIds != null) {
						// Deleting by ids leaves selection mode and reloads.
						activity.resetListState();
						activity.loadMoreItems(false);
					}
				}
			}
		}
	}

	/**
	 * Background load of file-list entries via getMediaBeans; returns an empty list when the
	 * activity is gone.
	 */
	protected static class LoadFilteredNotesTask extends AsyncTask<Void, Void, List<FileEntry>> {

		private final WeakReference<ActivityMainList> activityRef;
		List<String> searchTerms;
		int offset;
		int limit;
		boolean refresh;
		boolean includeArchived;
		boolean includeTrashed;

		LoadFilteredNotesTask(ActivityMainList context, List<String> tags, int offset, int limit,
				boolean refresh, boolean includeArchived, boolean includeTrashed) {
			activityRef = new WeakReference<ActivityMainList>(context);
			this.searchTerms = tags;
			this.offset = offset;
			this.limit = limit;
			this.refresh = refresh;
			this.includeArchived = includeArchived;
			this.includeTrashed = includeTrashed;
		}

		@Override
		protected List<FileEntry> doInBackground(Void... params) {
			List<FileEntry> list = new ArrayList<FileEntry>();
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				NotesDatabase db = NotesDatabase.getInstance(activity);
				list = db.getMediaBeans(searchTerms, offset, limit, includeArchived, includeTrashed);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<FileEntry> list) {
			super.onPostExecute(list);
			ActivityMainList activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// Shows the page only while the activity is alive.
				activity.showMediaFiles(list, refresh);
			}
		}
	}

	/**
	 * Background load of thumbnail-grid entries via getFolderMediaBeans.
	 */
	protected static class LoadMoreNotesTask extends AsyncTask<Void, Void, List<FileEntry>> {

		private final WeakReference<ActivityMainList> activityRef;
		List<String> searchTerms;
		int offset;
		int limit;
		boolean refresh;
		boolean includeArchived;
		boolean includeTrashed;

		LoadMoreNotesTask(ActivityMainList context, List<String> tags, int offset, int limit,
				boolean refresh, boolean includeArchived, boolean includeTrashed) {
			activityRef = new WeakReference<ActivityMainList>(context);
			this.searchTerms = tags;
			this.offset = offset;
			this.limit = limit;
			this.refresh = refresh;
			this.includeArchived = includeArchived;
			this.includeTrashed = includeTrashed;
		}

		@Override
		protected List<FileEntry> doInBackground(Void... params) {
			List<FileEntry> list = new ArrayList<FileEntry>();
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				NotesDatabase db = NotesDatabase.getInstance(activity);
				list = db.getFolderMediaBeans(searchTerms, offset, limit, includeArchived, includeTrashed);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<FileEntry> list) {
			super.onPostExecute(list);
			ActivityMainList activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// Shows the page only while the activity is alive.
				activity.showGridFiles(list, refresh);
			}
		}
	}

	/**
	 * Background load of notes. The two booleans play no part in the query; they are handed back
	 * to showNotes as its next and tab flags.
	 */
	private static class LoadItemsTask extends AsyncTask<Void, Void, List<Note>> {

		private final WeakReference<ActivityMainList> activityRef;
		List<String> tags;
		int categoryId;
		int pageOffset;
		int pageSize;
		/**
		 * Holds the folder's note count from countNotes.
		 */
		long firstNoteId;
		boolean sortAscending;
		boolean showHidden;
		boolean hasCategory = false;

		LoadItemsTask(ActivityMainList context, List<String> tags, int offset, int pageSize,
				boolean sortAscending, boolean showHidden) {
			activityRef = new WeakReference<ActivityMainList>(context);
			this.tags = tags;
			this.pageOffset = offset;
			this.pageSize = pageSize;
			this.sortAscending = sortAscending;
			this.showHidden = showHidden;
		}

		/**
		 * Marks the task to count the notes of this folder.
		 */
		void setCategoryId(int categoryId) {
			this.hasCategory = true;
			this.categoryId = categoryId;
		}

		@Override
		protected List<Note> doInBackground(Void... params) {
			List<Note> list = new ArrayList<Note>();
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				NotesDatabase db = NotesDatabase.getInstance(activity);
				list = db.getNotes(tags, pageOffset, pageSize);
				// Counts only when setCategoryId was called.
				if (hasCategory) {
					firstNoteId = db.countNotes("_idCat = " + categoryId);
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Note> list) {
			super.onPostExecute(list);
			ActivityMainList activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.showNotes(list, sortAscending, showHidden);
				// The count is checked after the page is shown.
				if (hasCategory) {
					activity.loadMoreIfNeeded(firstNoteId);
				}
			}
		}
	}

	/**
	 * Thumbnail grid adapter. Each cell is columnWidth wide and holds an image cellSize square.
	 */
	private class GridNoteAdapter extends RecyclerView.Adapter<ImageViewHolder> {

		BaseActivity activity;
		List<FileEntry> items = null;
		int columnWidth;
		int cellSize;

		GridNoteAdapter(BaseActivity activity, int columnWidth) {
			this.activity = activity;
			this.columnWidth = columnWidth;
			// cellSize = columnWidth − dp4Px: 342 − 12 = 330.
			this.cellSize = columnWidth - AppPreferences.dp4Px;
		}

		/**
		 * setItems must have run first; the new range is inserted after the current items.
		 */
		void addItems(List<FileEntry> items) {
			int pos = this.items.size();
			this.items.addAll(items);
			this.notifyItemRangeInserted(pos, items.size());
		}

		public boolean isListEmpty() {
			return this.items == null || this.items.isEmpty();
		}

		void setItems(List<FileEntry> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, int position) {
			// Every bind starts a new thumbnail load, and the image stays invisible until it
			// arrives.
			final int pos = holder.getAdapterPosition();
			final FileEntry entry = items.get(pos);
			holder.image.setVisibility(View.INVISIBLE);
			ThumbnailLoader task = new ThumbnailLoader();
			// Type 10 loads remote, 11 cloud, 1 a URI, 0 a download, 3 a video frame; other types
			// by type.
			int type = entry.getType();
			if (type == 10) {
				task.initRemote(activity, entry.getPath(), cellSize, true);
			} else if (type == 11) {
				task.initCloud(activity, entry.getPath(), cellSize, true);
			} else if (type == 1) {
				task.initUri(activity, entry.getPath(), cellSize);
			} else if (type == 0) {
				task.initDownload(activity, entry.getPath(), cellSize, false, true);
			} else if (type == 3) {
				task.initVideo(activity, entry.getPath(), cellSize, true);
			} else {
				task.initByType(activity, entry.getPath(), cellSize, type);
			}
			task.setDescription(entry.getName());
			// The loader handles clicks on the image and knows the note id.
			task.enableClick();
			task.setNoteId(entry.getId());
			task.execute(holder.image);
		}

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(activity).inflate(R.layout.cell_media_photo, parent, false);
			ImageViewHolder vh = new ImageViewHolder(v);
			// The cell root is shortened by gridCellInset, and the image gets the inset size.
			ViewGroup.LayoutParams params = vh.root.getLayoutParams();
			params.width = columnWidth;
			params.height = columnWidth - AppPreferences.gridCellInset;
			vh.root.setLayoutParams(params);
			params = vh.image.getLayoutParams();
			params.width = params.height = cellSize;
			vh.image.setLayoutParams(params);
			return vh;
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}
	}

	/**
	 * File list adapter for tabs 3 and 4.
	 */
	protected class MediaFileAdapter extends RecyclerView.Adapter<FileViewHolder> {
		Context context;
		List<FileEntry> items = null;

		MediaFileAdapter(Context context) {
			this.context = context;
		}

		void addItems(List<FileEntry> items) {
			int pos = this.items.size();
			this.items.addAll(items);
			this.notifyItemRangeInserted(pos, items.size());
		}

		public boolean isListEmpty() {
			return this.items == null || this.items.isEmpty();
		}

		void setItems(List<FileEntry> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(FileViewHolder holder, int position) {
			final int pos = holder.getAdapterPosition();
			final FileEntry entry = items.get(pos);
			// Entries with a fallback icon are tinted gray.
			int icon = entry.resolveIcon();
			holder.icon.setImageResource(icon);
			if (entry.isFallback()) {
				holder.icon.setColorFilter(AppPreferences.grayColor);
			} else {
				holder.icon.setColorFilter((ColorFilter) null);
			}
			holder.name.setText(entry.getName());
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tap opens the media; app is true for audio with the media pack or documents
					// with the files pack, and missing storage access is passed as the last flag.
					boolean app = (entry.isAudio() && AppPreferences.hasMediaPack)
							|| (entry.isDocument() && AppPreferences.hasMediaFilesPack);
					MediaLoadTask.openMedia(activity, entry.getPath(), entry.getType(),
							entry.getName(), entry.isRemote(), entry.isArchive(), app, !storagePermitted);
				}
			});
			holder.root.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long press opens the note with request code 5, which reloads on return.
					Intent displayNoteIntent = new Intent(context, ActivityShowNote.class);
					displayNoteIntent.putExtra("note_id", entry.getId());
					displayNoteIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					displayNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivityForResult(displayNoteIntent, 5);
					return true;
				}
			});
		}

		@Override
		public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(context).inflate(R.layout.cell_media_file, parent, false);
			return new FileViewHolder(v);
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}
	}

    /**
     * Notes list adapter: groups rows into sections with headers, binds swipe actions, selection
     * checkboxes and drag reordering, and keeps uncommitted order overrides.
     */
    class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {

        /**
         * Copy of notes in on-screen order while reordering; rows bind from it in reorder mode.
         */
        List<Note> displayNotesCopy;

        List<Note> notes = null;

        // Divide into sections for displaying headers
        List<Boolean> headerFlags = new ArrayList<>();

        Context context;

        /**
         * Group key of the last note given a section, so appended pages continue the current
         * section.
         */
        long focusedId = -1;
        /**
         * Group keys whose rows show only their header; the header's "more" marker shows for them.
         */
        ArrayList<Long> labelIds = new ArrayList<>();
        /**
         * Number of notes per section key, kept by assignSections.
         */
        LongSparseArray<Integer> labelCounts = new LongSparseArray<>();
        int labelIndex = 1;

        // Row id mapped to sort order
        Map<Long, Long> dirtyTimes = null;

        // Row id mapped to new, not yet committed sort order
        Map<Long, Long> labelOverrides;

        NoteViewHolder activeHolder;

        ActivityMainList mainList = ActivityMainList.this;

        /**
         * Appends one header flag per note. A note starts a section when headers are on, the order
         * is not custom (5), and its group key differs from the previous note's: keys A, A, B give
         * flags true, false, true and counts A = 2, B = 1. With headers off no flag is true.
         */
        private void assignSections(List<Note> note9s) {
            if (note9s == null)
                return;
            for (Note note : note9s) {
                long ns = note.getGroupKey();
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

        /**
         * Drops the order snapshot when notes exist but no section flags were built.
         */
        void refreshIfNeeded() {
            if (notes.size() > 0 && headerFlags.isEmpty()) {
                notesList.invalidate();
                dirtyTimes = null;
            }
        }

        void clearLabelCache() {
            dirtyTimes = null;
        }

        /**
         * Starts a reorder session: copies the order, records each row's committed sort order and
         * clears the overrides.
         */
        void snapshotOrder() {
            displayNotesCopy = new ArrayList<>(notes.size());
            displayNotesCopy.addAll(notes);
            dirtyTimes = new HashMap<>(notes.size());

            for (Note note : notes) {
                dirtyTimes.put(note.getRowId(), note.getSortOrder());
            }

            labelOverrides = new HashMap<>();
        }

        /**
         * Overrides collected by moveItem, row id to new sort order; MoveNotesTask writes them.
         */
        Map<Long, Long> getOrderOverrides() {
            return labelOverrides;
        }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

        /**
         * Forgets collapsed sections and counts; used when the folder or filter changes.
         */
        void resetLabels() {
            labelIds = new ArrayList<>();
            labelCounts = new LongSparseArray<>();
        }

        /**
         * Recomputes every header flag from the current notes and rebinds.
         */
        void rebuildSections() {
            headerFlags.clear();
            assignSections(notes);
            notifyDataSetChanged();
        }

        /**
         * Sections continue from focusedId; during reordering new notes join the copy and the
         * snapshot.
         */
        void appendNotes(List<Note> newNotes) {
            int size = notes.size();
            notes.addAll(newNotes);
            assignSections(newNotes);

            notifyItemRangeInserted(size, newNotes.size());

            // Necessary if filtered
            if (dirtyTimes != null) {
                displayNotesCopy.addAll(newNotes);
                for (Note note : newNotes)
                    dirtyTimes.put(note.getRowId(), note.getSortOrder());
            }
        }

        /**
         * A new list resets flags, counts, focusedId and any reorder snapshot.
         */
        void setNotes(List<Note> newNotes) {
            notes = newNotes;

            headerFlags = new ArrayList<>();
            labelCounts = new LongSparseArray<>();
            focusedId = -1;

            assignSections(newNotes);

            dirtyTimes = null;

            notifyDataSetChanged();
        }

		/**
		 * Swaps two positions in the display copy and their pending sort orders, by the same rules
		 * as CardNoteAdapter.swapItems; the first move takes a snapshot.
		 */
		void moveItem(int fromPos, int toPos) {
			if (dirtyTimes == null) snapshotOrder();//capture original order before first move
			long idA = displayNotesCopy.get(fromPos).getRowId(),
					idB = displayNotesCopy.get(toPos).getRowId();
			//effective labels: overrides if already moved, else snapshot
			Long labelA = labelOverrides.containsKey(idA) ? labelOverrides.get(idA)
					: dirtyTimes.get(idA);
			Long labelB = labelOverrides.containsKey(idB) ? labelOverrides.get(idB)
					: dirtyTimes.get(idB);

			// Only notes with a known order are swapped.
			if (labelA != null && labelB != null) {
				Long dbA = dirtyTimes.get(idA), dbB = dirtyTimes.get(idB);
				//a takes b's label; drop the override if it equals a's original
				if (labelB.equals(dbA)) labelOverrides.remove(idA);
				else labelOverrides.put(idA, labelB);
				//b takes a's label; drop the override if it equals b's original
				if (labelA.equals(dbB)) labelOverrides.remove(idB);
				else labelOverrides.put(idB, labelA);
				Collections.swap(displayNotesCopy, fromPos, toPos);
			}

			StringBuilder sb = new StringBuilder();
			for (Note n : displayNotesCopy) sb.append(sb.length() > 0 ? " " : "")
					.append(n.getRowId());
		}

		@Override
		public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(activity).inflate(R.layout.cell_note_mainlist,
					parent, false);
			return new NoteViewHolder(v);
		}


		/**
		 * Remove a note with the same id from the list.
		 *
		 * @return true if the list is now null or empty
		 */
		boolean removeNote(Note note) {
			if (notes != null) {
				long targetId = note.getRowId();
				Note toRemove = null;
				for (Note n : notes) {
					if (n.getRowId() == targetId) {
						toRemove = n;
						break;
					}
				}
				if (toRemove != null) {
					notes.remove(toRemove);
					notifyDataSetChanged();
					dirtyTimes = null;//forces a fresh snapshot on the next move
				}
			}
			return notes == null ||
					notes.isEmpty();
		}

        @Override
        public void onBindViewHolder(NoteViewHolder holder, int position) {
            Note note;

            // The position comes from the holder; selectedIds and the click handlers use it as
            // key.
            holder.selectedPosition = holder.getAdapterPosition();

            // in filtered mode prefer the display copy when it covers this position
            if (filteredMode && displayNotesCopy != null && displayNotesCopy.size() > holder.selectedPosition) {
                note = displayNotesCopy.get(holder.selectedPosition);
            } else {
                note = notes.get(holder.selectedPosition);
            }

            // A collapsed section hides the row body.
            if (labelIds.contains(note.getGroupKey())) {
                holder.body.setVisibility(View.GONE);
                holder.body.setMinimumHeight(0);
            } else {
                holder.body.setVisibility(View.VISIBLE);
                holder.body.setMinimumHeight(AppPreferences.dp10Px * 6);

                // Subfolder notes can take their folder's label color as background.
                if (AppPreferences.cellBgColor && note.isInSubfolder()) {
                    holder.body.setBackgroundColor(note.getFolderLabelColor());
                } else {
                    holder.body.setBackgroundColor(backgroundColor);
                }
                String title = note.getTitle();

                // An untitled note shows its tag names, or else its folder name, in
                // bodyColor so it stands apart from a real title.
                if (title == null || title.isEmpty()) {
                    if (note.hasTags()) {
                        title = note.getTagNamesJoined();
                    } else {
                        title = note.getFolderName();
                    }
                    holder.smallTitle.setTextColor(bodyColor);
                } else {
                    holder.smallTitle.setTextColor(titleColor);
                }
                // With a query the title gets match highlights.
                if (searchText.isEmpty()) {
                    holder.smallTitle.setText(NoteUtils.applyMarkdownStyles(title));
                } else {
                    String highlightSeq = AppPreferences.searchIgnoreTildes ? highlightText : searchText;
                    SpannableString string = NoteUtils.applyMarkdownStyles(title);
                    NoteUtils.highlightSearchMatches(context, string, highlightSeq);
                    holder.smallTitle.setText(string);
                }

                // The default title style is swapped for its list variant.
                String layout = note.getTitleStyle();
                if (layout.equals(AppPreferences.defaultTitleStyle)) {
                    NoteUtils.applyTextStyleWithIndent(activity, AppPreferences.defaultTitleStyleList, holder.smallTitle, 2);
                } else {
                    NoteUtils.applyTextStyleWithIndent(activity, layout, holder.smallTitle, 2);
                }

                // The ascending flag shows the date and hides the folder button. Otherwise the
                // date shows only for orders 4 and 5, and the folder button except in a
                // folder-layout folder.
                if (AppPreferences.filterOrderAscending) {
                    holder.smallButtonWrapper.setVisibility(View.GONE);
                    holder.smallDate.setVisibility(View.VISIBLE);
                    holder.smallDate.setText(NoteUtils.formatRelativeDate(activity, note.getStartKey(), false, false));
                } else {
                    if (AppPreferences.filterOrderBy != 4 && AppPreferences.filterOrderBy != 5) {
                        holder.smallDate.setVisibility(View.GONE);
                    } else {
                        holder.smallDate.setVisibility(View.VISIBLE);
                    }
                    if (AppPreferences.folderLayout && currentFolderId > -1) {
                        holder.smallButtonWrapper.setVisibility(View.GONE);
                    } else {
                        holder.smallButtonWrapper.setVisibility(View.VISIBLE);
                        avatarLoader.bindSmallCategory(holder.smallButtonWrapper, note.getFolderId());
                    }
                }

                if (note.isPinned()) {
                    holder.star.setVisibility(View.VISIBLE);
                } else {
                    holder.star.setVisibility(View.GONE);
                }

                if (note.isLocked()) {
                    holder.privateIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.privateIcon.setVisibility(View.GONE);
                }

                // The first entry's thumbnail is chosen by type; types passing
                // AppPreferences.isAtLeastTen use a larger generic icon size.
                if (note.hasEntries()) {
                    holder.smallImage.setVisibility(View.INVISIBLE);

                    int attnum = 1;
                    if (note.getEntryCount() > 1) {
                        attnum = 2;
                    } else {
                        attnum = 1;
                    }
                    ThumbnailLoader thumb = new ThumbnailLoader();
                    thumb.setTinted(storagePermitted);
                    int iconPx = AppPreferences.minithumbPx;
                    if (note.getFirstMediaType() == 10) {
                        thumb.initRemote(activity, note.getFirstPath(), iconPx, true);
                        holder.videoPlay.setVisibility(View.GONE);
                    } else if (note.getFirstMediaType() == 11) {
                        thumb.initCloud(activity, note.getFirstPath(), iconPx, true);
                        holder.videoPlay.setVisibility(View.VISIBLE);
                    } else if (AppPreferences.isAtLeastTen(note.getFirstMediaType())) {
                        thumb.initByType(activity, note.getFirstPath(), AppPreferences.dp15Px * 5, note.getFirstMediaType());
                        holder.videoPlay.setVisibility(View.GONE);
                    } else if (note.getFirstMediaType() == 1) {
                        thumb.initUri(activity, note.getFirstPath(), iconPx);
                        holder.videoPlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoPlay.setVisibility(View.GONE);
                        if (note.getFirstMediaType() == 0) {
                            thumb.initDownload(activity, note.getFirstPath(), iconPx, false, true);
                        } else if (note.getFirstMediaType() == 3) {
                            thumb.initVideo(activity, note.getFirstPath(), iconPx, true);
                        } else {
                            thumb.initByType(activity, note.getFirstPath(), AppPreferences.dp15Px * 3, note.getFirstMediaType());
                        }
                    }
                    thumb.execute(holder.smallImage);
                    // "+n" counts entries after the first: four entries show "+3".
                    if (attnum > 1 && AppPreferences.showExtraMediaCount) {
                        String numberString = "+" + (note.getEntryCount() - 1);
                        holder.imageCount.setText(numberString);
                        holder.imageCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageCount.setVisibility(View.GONE);
                    }
                } else {
                    holder.smallImage.setVisibility(View.GONE);
                    holder.videoPlay.setVisibility(View.GONE);
                    holder.imageCount.setVisibility(View.GONE);
                }
                holder.smallText.setVisibility(View.VISIBLE);
                if (AppPreferences.showNoteTextSnippet && note.hasText()) {
                    if (searchText.isEmpty()) {
                        SpannableString styledSummary;
                        // Out of memory while styling falls back to the raw text and logs.
                        try {
                            styledSummary = NoteUtils.applyMarkdownStyles(note.getSummaryLine());
                            holder.smallText.setText(styledSummary);
                        } catch (OutOfMemoryError e) {
                            holder.smallText.setText(note.getText());
                            StorageHelper.logMessage(activity, "MainL", "OOME setText: title=" + note.getTitle() + "; nsec = " + note.getPageCount() + "; " + e.getMessage());
                        }
                    } else {
                        String highlightSeq = AppPreferences.searchIgnoreTildes ? highlightText : searchText;
                        SpannableString highlightedSummary = NoteUtils.applyMarkdownStyles(note.getSummaryLine());
                        NoteUtils.highlightSearchMatches(context, highlightedSummary, highlightSeq);
                        holder.smallText.setText(highlightedSummary);
                    }

                    NoteUtils.applyTextStyle(activity, note.getTextStyle(), holder.smallText);
                } else {
                    holder.smallText.setVisibility(View.GONE);
                    holder.smallTitle.setMinimumHeight(AppPreferences.dp15Px * 3);
                }

                // startLocked is true for the last row or one followed by a section start, and the
                // separators then hide; endLocked draws a second separator in the folder color.
                holder.startLocked = notes.size() == holder.selectedPosition + 1 || headerFlags.get(holder.selectedPosition + 1);
                holder.endLocked = AppPreferences.filterOrderAscending;
                if (holder.startLocked) {
                    holder.smallSeparator.setVisibility(View.INVISIBLE);
                    holder.smallSeparator2.setVisibility(View.INVISIBLE);
                } else {
                    holder.smallSeparator.setVisibility(View.VISIBLE);
                    if (holder.endLocked) {
                        holder.smallSeparator2.setVisibility(View.VISIBLE);
                        holder.smallSeparator2.setBackgroundColor(note.getFolderStrokeColor());
                    } else {
                        holder.smallSeparator2.setVisibility(View.INVISIBLE);
                    }
                }

                holder.highlightBorder.setVisibility(View.GONE);
                // Selection mode: checkbox and action icon at half swipe width; a tap toggles the
                // row in selectedIds.
                if (deleteMode) {
                    // multi-selection mode
                    holder.small.setOnTouchListener(null);

                    setWidth(holder.swipeStart, 0);
                    int swipeId = NoteViewHolder.endSwipeId;
                    holder.getSwipeIcon(swipeId).setVisibility(View.VISIBLE);
                    holder.setSwiped(swipeId, true);

                    holder.margin.setVisibility(View.GONE);

                    // The swipe area is half of actionCounter here and the full actionCounter in
                    // single-select mode.
                    setWidth(holder.getSwipeView(swipeId), actionCounter / 2);
                    // The icon shows the pending bulk action. Trash view with emptyTrash set shows
                    // restore, and every other multiDeleteMode case shows delete.
                    if (multiDeleteMode) {
                        if (trashMode && emptyTrash) {
                            holder.swipeEndIcon.setImageResource(R.drawable.ic_untrash);
                        } else {
                            holder.swipeEndIcon.setImageResource(R.drawable.ic_delete);
                        }
                    } else if (starMode) {
                        holder.swipeEndIcon.setImageResource(R.drawable.ic_star_accent);
                    } else if (privateMode) {
                        holder.swipeEndIcon.setImageResource(R.drawable.ic_private);
                    } else if (moveMode) {
                        holder.swipeEndIcon.setImageResource(R.drawable.ic_move_to_folder);
                    }

                    // add the checkbox!
                    holder.endCheckboxButton.setVisibility(View.VISIBLE);
                    // Checked state comes from selectedIds, so recycled rows show the right state.
                    holder.endCheckbox.setChecked(selectedIds.indexOfKey(holder.selectedPosition) > -1);

                    // toggle checked state
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedIds.indexOfKey(holder.selectedPosition) > -1) {
                                selectedIds.remove(holder.selectedPosition);
                                holder.endCheckbox.setChecked(false);
                            } else {
                                selectedIds.put(holder.selectedPosition, note.getRowId());
                                holder.endCheckbox.setChecked(true);
                            }
                        }
                    };

                    holder.small.setOnClickListener(listener);
                    holder.swipeEndClick.setOnClickListener(listener);
                    holder.endCheckboxButton.setOnClickListener(listener);
                } else if (filterActive) {
                    // special case: we want only one selected at a time!
                    holder.small.setOnTouchListener(null);

                    // Widget selection: a full-width checkbox area, with one row picked at a time.
                    setWidth(holder.swipeStart, 0);
                    int swipeId = NoteViewHolder.endSwipeId;
                    holder.swipeEnd.setVisibility(View.GONE);
                    holder.setSwiped(swipeId, true);
                    holder.margin.setVisibility(View.GONE);

                    setWidth(holder.getSwipeView(swipeId), actionCounter);
                    holder.endCheckboxButton.setVisibility(View.VISIBLE);
                    holder.endCheckbox.setChecked(selectedIds.indexOfKey(holder.selectedPosition) > -1);

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideMultiSelectBar();

                            if (selectedIds.indexOfKey(holder.selectedPosition) > -1) {
                                selectedIds.remove(holder.selectedPosition);
                                holder.endCheckbox.setChecked(false);
                            } else {
                                // The previously checked row is rebound so its checkbox clears.
                                if (selectedIds.size() > 0) {
                                    // remove old (displayed) selection marker
                                    listAdapter.notifyItemChanged(selectedIds.keyAt(0));
                                }
                                selectedIds.clear();
                                selectedIds.put(holder.selectedPosition, note.getRowId());

                                holder.endCheckbox.setChecked(true);
                            }
                        }
                    };
                    holder.small.setOnClickListener(listener);
                    holder.swipeEndClick.setOnClickListener(listener);
                    holder.endCheckboxButton.setOnClickListener(listener);
                } else if (filteredMode) {
                    // filteredMode has NO delete action, only local reordering!
                    holder.small.setOnTouchListener(null);
                    // Reorder mode: no click action; a touch down starts the drag and shows the
                    // highlight.
                    holder.small.setOnClickListener(null);
                    setWidth(holder.swipeEnd, 0);
                    holder.swipeEnd.setVisibility(View.GONE);
                    int swipeId = NoteViewHolder.startSwipeId;
                    holder.setSwiped(swipeId, true);
                    holder.margin.setVisibility(View.GONE);

                    setWidth(holder.getSwipeView(swipeId), actionCounter / 2);

                    holder.swipeStartIcon.setImageResource(R.drawable.ic_reorder);

                    // start dragging on touch down
                    holder.small.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                holder.highlightBorder.setVisibility(View.VISIBLE);
                                dragHelper.startDrag(holder);
                            }
                            // Returning false lets the rest of the touch handling continue.
                            return false;
                        }
                    });
                } else {
                    // default setting, the normal note-list
                    holder.small.setOnTouchListener(null);
                    // Normal mode: SwipeTouchListener reveals the start action (share or restore)
                    // or the end action (delete).
                    holder.small.setOnClickListener(null);
                    // do not show the checkbox, but only the icon
                    holder.endCheckboxButton.setVisibility(View.GONE);
                    holder.swipeEndIcon.setImageResource(R.drawable.ic_delete);

                    if (AppPreferences.showListHeaders) {
                        holder.margin.setVisibility(View.VISIBLE);
                    } else {
                        holder.margin.setVisibility(View.GONE);
                    }
                    holder.swipeEnd.setVisibility(View.VISIBLE);

                    holder.small.setOnTouchListener(new SwipeTouchListener(this, holder, note));

                    holder.swipeSeparatorTop.setVisibility(View.GONE);
                    holder.swipeSeparatorBottom.setVisibility(View.GONE);

                    setWidth(holder.swipeStart, 0);
                    // A row bound in selection or filtered mode comes back unswiped.
                    holder.setSwiped(NoteViewHolder.startSwipeId, false);
                    holder.setSwiped(NoteViewHolder.endSwipeId, false);

                    // The start action restores in the trash and shares elsewhere.
                    if (trashMode) {
                        holder.swipeStartIcon.setImageResource(R.drawable.ic_untrash);
                    } else {
                        holder.swipeStartIcon.setImageResource(R.drawable.ic_send);
                    }

                    holder.swipeStartClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideMultiSelectBar();

                            if (trashMode) {
                                note.setArchived(false);
                                new TrashNoteTask(activity, note).execute();

                            } else if (note.getEntryCount() > 1 || note.getFirstMediaType() == 3) {
                                // Notes with several entries or a first entry of type 3 open in
                                // ActivityShowNote with the share flag, and the position is
                                // remembered for returning.
                                clickedPosition = holder.selectedPosition;

                                Intent intent = new Intent(getBaseContext(), ActivityShowNote.class);
                                intent.putExtra("note_id", note.getRowId());
                                if (AppPreferences.noteNavigation) {
                                    intent.putExtra("navPos", holder.selectedPosition);
                                }

                                intent.putExtra("share", true);
                                if (!searchText.isEmpty()) {
                                    intent.putExtra("searchText", searchText);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                startActivityForResult(intent, 5);
                            } else {
                                // Other notes are shared directly, with the first entry, if any,
                                // attached as a stream.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                }
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                if (note.hasEntries()) {
                                    String path = note.getFirstPath();
                                    Uri uri;
                                    // Content URIs are used as is; file paths go through the app's
                                    // FileProvider. A path the provider cannot serve throws
                                    // IllegalArgumentException, and the share falls back to plain
                                    // text.
                                    try {
                                        if (MediaUtils.isContentUri(path)) {
                                            uri = Uri.parse(path);
                                        } else {
                                            uri = FileProvider.getUriForFile(activity, "com.belrafen.notes.provider", new File(path));
                                        }
                                        if (MediaUtils.isImageType(note.getFirstMediaType())) {
                                            intent.setType("image/*");
                                        } else if (MediaUtils.isVideoType(note.getFirstMediaType())) {
                                            intent.setType("video/*");
                                        } else {
                                            intent.setType(activity.getContentResolver().getType(uri));
                                        }
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    } catch (IllegalArgumentException e) {
                                        intent.setType("text/plain");
                                    }
                                } else {
                                    intent.setType("text/plain");
                                }
                                // The title is the folder name, followed by ": title" when the
                                // note has one.
                                String title = note.getFolderName();
                                if (note.hasTitle()) {
                                    title += ": " + note.getTitle();
                                }
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);

                                // Parts are joined with newlines. Title "A", text "B", folder name
                                // "Work" and one tag "x" give "A\nB\n#Work #x". With no title and
                                // text "B" it becomes "B\n". With neither, only the tags remain.
                                String sharedContent = "";
                                if (note.hasTitle()) {
                                    sharedContent += note.getTitle();
                                }
                                if (!sharedContent.isEmpty()) {
                                    sharedContent += "\n";
                                }
                                if (note.hasText()) {
                                    sharedContent += note.getText();
                                }
                                if (!sharedContent.isEmpty()) {
                                    sharedContent += "\n";
                                }
                                if (AppPreferences.shareTags) {
                                    String tagStr = "#" + note.getFolderName();
                                    for (MediaSpec t : note.getTags()) {
                                        tagStr += " #" + t.getName();
                                    }
                                    sharedContent += tagStr;
                                }

                                // With shareWatermark the text is wrapped in the shared_from
                                // string.
                                intent.putExtra(Intent.EXTRA_TEXT, AppPreferences.shareWatermark ? activity.getString(R.string.shared_from, sharedContent) : sharedContent);
                                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_to)));
                                }
                            }
                        }
                    });
                    setWidth(holder.swipeEnd, 0);

                    // if the swipe is clicked: mark note for trash or deletion!
                    holder.swipeEndClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideMultiSelectBar();

                            // End action: with the trash folder in use, outside the trash the note
                            // is trashed; otherwise a confirm dialog leads to permanent deletion
                            // through onConfirm.
                            if (AppPreferences.useTrashFolder && !trashMode) {
                                note.setArchived(true);
                                new TrashNoteTask(activity, note).execute();

                            } else {
                                try {
                                    ConfirmDialog dialog = new ConfirmDialog();

                                    dialog.setResources(R.string.dialog_confirm_delete,
                                            R.string.dialog_delete_note,
                                            R.string.delete);
                                    dialog.setIconRes(R.drawable.ic_delete);
                                    dialog.setNote(note);
                                    dialog.setCancelable(true);
                                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                                } catch (IllegalStateException e) {
                                    // do nothing
                                }
                            }
                        }
                    });
                    // enable selection mode on long click
                    holder.swipeEndClick.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Long click enters selection mode with this row already selected. It
                            // is ignored while multiDeleteMode is set.
                            if (!multiDeleteMode) {
                                selectedIds.put(holder.selectedPosition, note.getRowId());
                                setSelectionMode(0);

                                (new Handler()).postDelayed(new
                                                                    Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (appBar.getVisibility() != View.GONE) {
                                                                                appBar.setExpanded(false, false);
                                                                                appBar.setVisibility(View.GONE);
                                                                            }
                                                                        }
                                                                    },
                                        1850);
                            }
                            return true;
                        }
                    });
                }
            }

            // Section header: the ascending flag shows the folder button and color bar; otherwise
            // a relative date, or the section label for order 4. The "more" marker shows for
            // collapsed sections.
            if (headerFlags.get(holder.selectedPosition)) {
                ItemClickListener headerlistener = new ItemClickListener(this, holder);
                long nid = note.getGroupKey();
                holder.smallHeader.setTag(nid);
                holder.smallHeader.setOnClickListener(headerlistener);
                holder.smallHeader.setVisibility(View.VISIBLE);

                if (AppPreferences.filterOrderAscending) {
                    holder.headerDateContainer.setVisibility(View.GONE);
                    holder.headerCategoryContainer.setVisibility(View.VISIBLE);
                    avatarLoader.applyCategoryStyle(holder.headerCategoryButton, note.getFolder());
                    holder.headerCategoryBar.setBackgroundColor(note.getFolderStrokeColor());
                    if (labelIds.contains(nid)) {
                        holder.headerCategoryMore.setVisibility(View.VISIBLE);
                    } else {
                        holder.headerCategoryMore.setVisibility(View.GONE);
                    }

                } else {
                    holder.headerCategoryContainer.setVisibility(View.GONE);
                    holder.headerDateContainer.setVisibility(View.VISIBLE);
                    if (AppPreferences.filterOrderBy == 4) {
                        holder.headerDate.setText(note.getSectionLabel());
                    } else {
                        holder.headerDate.setText(NoteUtils.formatRelativeDate(activity, note.getStartKey(), true, true));
                    }
                    if (labelIds.contains(nid)) {
                        holder.headerMore.setVisibility(View.VISIBLE);
                    } else {
                        holder.headerMore.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.smallHeader.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return notes != null ? notes.size() : 0;
        }

        /**
         * Sets only the width of the view's existing layout params.
         */
        void setWidth(View view, int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Card grid adapter for notes, keeping the same reorder bookkeeping as NoteAdapter but no
     * sections.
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
            // Content width excludes two dp5 margins: 465 − 30 = 435.
            this.cellWidth = cellWidth - AppPreferences.dp5Px * 2;
        }

        /**
         * setNotes must have run first; during reordering, appended notes join displayNotes and
         * originalOrder.
         */
        void appendNotes(List<Note> newNotes) {
            int size = notes.size();
            notes.addAll(newNotes);
            notifyItemRangeInserted(size, newNotes.size());

            // Necessary if filtered
            if (originalOrder != null) {
                displayNotes.addAll(newNotes);
                for (Note note : newNotes)
                    originalOrder.put(note.getRowId(), note.getSortOrder());
            }
        }

        /**
         * Swap two items in displayNotes only and swap their pending sort order values
         */
        void swapItems(int pos1, int pos2) {
            // The first swap takes the snapshot.
            if (originalOrder == null)
                snapshotOrder();

            Note note1 = displayNotes.get(pos1);
            Note note2 = displayNotes.get(pos2);
            long id1 = note1.getRowId();
            long id2 = note2.getRowId();

            Long order1 = reorderOverrides.containsKey(id1) ? reorderOverrides.get(id1) : originalOrder.get(id1);
            Long order2 = reorderOverrides.containsKey(id2) ? reorderOverrides.get(id2) : originalOrder.get(id2);

            if (order1 != null && order2 != null) {
                // If the incoming value equals the note's original value, the override is dropped
                // rather than stored, so only real changes remain. Swapping A and B back gives A
                // order2=10, which is A's original, so both overrides are removed.
                if (order2.equals(originalOrder.get(id1)))
                    reorderOverrides.remove(id1);
                else
                    reorderOverrides.put(id1, order2);

                if (order1.equals(originalOrder.get(id2)))
                    reorderOverrides.remove(id2);
                else
                    reorderOverrides.put(id2, order1);

                Collections.swap(displayNotes, pos1, pos2);
            }

            StringBuilder sb = new StringBuilder();
            for (Note note : displayNotes) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(note.getRowId());
            }
        }

        /**
         * Removes by row id and drops the snapshot; returns whether the grid is now empty.
         * setNotes must have run first.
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
                originalOrder = null;
            }

            // Returns true if last item
            return notes.isEmpty();
        }

        /**
         * Replaces the list without touching the reorder snapshot.
         */
        void setNotes(List<Note> notes1) {
            this.notes = notes1;

            notifyDataSetChanged();
        }

        void clearOrderCache() {
            originalOrder = null;
        }

        /**
         * Starts a reorder session: copies the order, records committed sort orders and clears the
         * overrides.
         */
        void snapshotOrder() {
            displayNotes = new ArrayList<>(notes.size());
            displayNotes.addAll(notes);
            originalOrder = new HashMap<>(notes.size());
            for (Note note : notes)
                originalOrder.put(note.getRowId(), note.getSortOrder());
            reorderOverrides = new HashMap<>();
        }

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

            // The width is fixed to the cell size and the height wraps content; a missing params
            // object gets a square.
            ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
            if (lp == null)
                holder.root.setLayoutParams(lp = new ViewGroup.LayoutParams(gridWidth, gridWidth));
            else {
                lp.width = gridWidth;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            holder.selectedPosition = holder.getAdapterPosition();

            Note note;
            // Reorder mode binds from displayNotes when it covers the position.
            if (filteredMode && displayNotes != null && displayNotes.size() > holder.selectedPosition)
                note = displayNotes.get(holder.selectedPosition);
            else
                note = notes.get(holder.selectedPosition);

            // Shows color and frame
            GradientDrawable gd = (GradientDrawable) holder.root.getBackground().getCurrent().mutate();
            // The background color applies only with cellBgColor; the stroke always takes the
            // folder color.
            if (AppPreferences.cellBgColor) {
                if (note.isInSubfolder())
                    gd.setColor(note.getFolderLabelColor());
                else
                    gd.setColor(defaultCardColor);
            }
            gd.setStroke(AppPreferences.dp3Px, note.getFolderStrokeColor());
            holder.root.setBackground(gd);

            // Selection mode: an overlay with the action icon and checkbox; tapping the overlay
            // toggles.
            if (deleteMode) {
                holder.massDelete.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);

                // What icon to show
                if (multiDeleteMode) {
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
                holder.deleteCheckBox.setChecked(selectedIds.indexOfKey(holder.selectedPosition) > -1);
                holder.massDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();
                        if (selectedIds.indexOfKey(holder.selectedPosition) > -1) {
                            selectedIds.remove(holder.selectedPosition);
                            holder.deleteCheckBox.setChecked(false);
                        } else {
                            selectedIds.put(holder.selectedPosition, note.getRowId());
                            holder.deleteCheckBox.setChecked(true);
                        }
                    }
                });
            } else if (filteredMode) {
                // Reorder mode: the overlay shows the reorder icon and no checkbox.
                holder.massDelete.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setImageResource(R.drawable.ic_reorder);
                holder.deleteCheckBox.setVisibility(View.GONE);
            } else if ( ! filterActive) {
                // Normal mode hides the overlay.
                holder.massDelete.setVisibility(View.GONE);
            } else {
                // Widget selection: checkbox only, one choice at a time.
                holder.massDelete.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
                holder.deleteCheckBox.setChecked(selectedIds.indexOfKey(holder.selectedPosition) > -1);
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
                                gridAdapter.notifyItemChanged(selectedIds.keyAt(0));
                            }
                            selectedIds.clear();
                            selectedIds.put(holder.selectedPosition, note.getRowId());
                            holder.deleteCheckBox.setChecked(true);
                        }
                    }
                });
            }

            // Title
            if (filteredMode && (note.hasEntries() || (!note.hasTitle() && note.hasText()))) {
                // In reorder mode, cards with media or untitled text hide the title, and titles
                // are kept to two lines.
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                if (filteredMode)
                    holder.title.setMaxLines(2);
                else
                    holder.title.setMaxLines(Integer.MAX_VALUE);

                String title = note.getTitle();
                // An empty title falls back to tag names or the folder name and is drawn in
                // the body color.
                if (title == null || title.isEmpty()) {
                    if (note.hasTags())
                        title = note.getTagNamesJoined();
                    else
                        title = note.getFolderName();
                    holder.title.setTextColor(bodyColor);
                } else
                    holder.title.setTextColor(titleColor);

                if (searchText.isEmpty())
                    holder.title.setText(NoteUtils.applyMarkdownStyles(title));
                else {
                    String ht = AppPreferences.searchIgnoreTildes ? highlightText : searchText;
                    SpannableString styledTitle = NoteUtils.applyMarkdownStyles(title);
                    NoteUtils.highlightSearchMatches(context, styledTitle, ht);
                    holder.title.setText(styledTitle);
                }

                String layout = note.getTitleStyle();
                if (layout.equals(AppPreferences.defaultTitleStyle))
                    NoteUtils.applyTextStyleWithIndent(activity, AppPreferences.defaultTitleStyleGrid, holder.title, 1);
                else
                    NoteUtils.applyTextStyleWithIndent(activity, layout, holder.title, 1);
            }

            // Top image
            if (note.hasEntries()) {
                // Same type-to-loader choice as the list rows, at cell width.
                holder.image.setVisibility(View.INVISIBLE);

                boolean moreThanOneImage = note.getEntryCount() > 1;

                ThumbnailLoader a = new ThumbnailLoader();
                a.setTinted(storagePermitted);
                if (note.getFirstMediaType() == 10)
                    a.initRemote(activity, note.getFirstPath(), cellWidth, true);
                else if (note.getFirstMediaType() == 11)
                    a.initCloud(activity, note.getFirstPath(), cellWidth, true);
                else if (AppPreferences.isAtLeastTen(note.getFirstMediaType())) {
                    a.initByType(activity, note.getFirstPath(), 5 * AppPreferences.dp15Px, note.getFirstMediaType());
                } else if (note.getFirstMediaType() == 0) {
                    a.initDownload(activity, note.getFirstPath(), cellWidth, false, true);
                } else if (note.getFirstMediaType() == 1) {
                    a.initUri(activity, note.getFirstPath(), cellWidth);
                } else if (note.getFirstMediaType() == 3) {
                    a.initVideo(activity, note.getFirstPath(), cellWidth, true);
                } else
                    a.initByType(activity, note.getFirstPath(), 5 * AppPreferences.dp15Px, note.getFirstMediaType());
                a.execute(holder.image);
                if (moreThanOneImage && AppPreferences.showExtraMediaCount) {
                    String text = "+" + (note.getEntryCount() - 1);
                    holder.imageCount.setText(text);
                    holder.imageCount.setVisibility(View.VISIBLE);
                } else
                    holder.imageCount.setVisibility(View.GONE);

                // highlightMargin shows on media cards in reorder mode.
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
                // The snippet is skipped in reorder mode for cards with media or a title.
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
                        // Line counts vary per bind: media cards get 2 or 3, others 6 to 12,
                        // reorder cards 2.
                        int maxLines = 6 + (int) Math.round(Math.random() * 6);
                        if (filteredMode)
                            maxLines = 2;
                        holder.text.setMaxLines(maxLines);
                    }

                    NoteUtils.applyTextStyle(activity, note.getTextStyle(), holder.text);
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
                // With the date off, INVISIBLE keeps its space when a star or lock icon shows.
                if (!filteredMode && (note.isPinned() || note.isLocked()))
                    holder.date.setVisibility(View.INVISIBLE);
                else
                    holder.date.setVisibility(View.GONE);
            }

            holder.highlightBorder.setVisibility(View.GONE); // Make visible only with drag
            holder.highlightSolid.setVisibility(View.GONE); // Make visible only with drag

            // Reorder mode starts the drag on touch down and returns false so touch handling
            // continues.
            if (filteredMode) {
                holder.root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.highlightBorder.setVisibility(View.VISIBLE);
                            holder.highlightSolid.setVisibility(View.VISIBLE);
                            dragHelper.startDrag(holder);
                        }
                        return false;
                    }
                });
            } else {
                holder.root.setOnTouchListener(null);

                // Tap: widget selection picks this card; otherwise it opens the note with request
                // 5 and ends a delete selection.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();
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
                                    gridAdapter.notifyItemChanged(selectedIds.keyAt(0));
                                }
                                selectedIds.clear();
                                selectedIds.put(holder.selectedPosition, note.getRowId());
                                holder.deleteCheckBox.setChecked(true);
                            }
                        } else {
                            Intent myIntent = new Intent(getBaseContext(), ActivityShowNote.class);
                            myIntent.putExtra("note_id", note.getRowId());
                            if (AppPreferences.noteNavigation)
                                myIntent.putExtra("navPos", holder.selectedPosition);
                            if ( ! searchText.isEmpty())
                                myIntent.putExtra("searchText", searchText);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityForResult(myIntent, 5);
                            if (multiDeleteMode)
                                resetListState();
                        }
                    }
                });

                holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (filteredMode)
                            return false;
                        // The long-press action comes from preferences: 0 opens the editor
                        // (request 2), 1 toggles the star in memory and saves it in the
                        // background, 2 enters delete selection with this card and is ignored in
                        // selection or widget mode.
                        int action = AppPreferences.longClickGrid;
                        if (action == 0) {
                            final Intent myIntent = new Intent(activity, ActivityEditNote.class);
                            myIntent.putExtra("note_id", note.getRowId());
                            startActivityForResult(myIntent, 2);
                        } else if (action == 1) {
                            // Toggle the star
                            Note note0 = notes.get(holder.selectedPosition);
                            // The note goes back to the same position and only that card is
                            // rebound.
                            note0.setPinned(!note0.isPinned());
                            notes.remove(holder.selectedPosition);
                            notes.add(holder.selectedPosition, note0);
                            gridAdapter.notifyItemChanged(holder.selectedPosition);

                            new StarNoteTask(activity, note).execute();
                        } else if (action == 2) {
                            if (deleteMode || filterActive)
                                return true;
                            selectedIds.put(holder.selectedPosition, note.getRowId());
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
            return notes != null ? notes.size() : 0;
        }

    }

}
