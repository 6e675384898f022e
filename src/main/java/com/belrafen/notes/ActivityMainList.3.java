package com.belrafen.notes;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.DriveBackupManager;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.StorageHelper;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager implements NotesFilterDialog.FilterListener, ConfirmDialog.OnConfirmListener, FeedbackShareDialog.ShareListener, AutoBackupDialog.AutoBackupListener, PremiumDialog.PremiumDialogListener, PasswordDialog.PasswordDialogListener, FolderSelectDialog.MoveFolderListener {

    ActivityMainList activity = this;
    static Uri cameraUri;
    /**
     * loadingMore is true while a page load is in flight, and the scroll listener starts no other
     * load until it is reset.
     */
    boolean loadingMore = false, moveToBottom;
    /**
     * scrollThreshold is overwritten in updateScreenMetrics: 15 in landscape, 7 in portrait.
     */
    int accentColor2, scrollThreshold = 15, actionCounter = 0;
    boolean deleteMode = false, filteredMode = false;
    boolean trashMode2 = false, starMode = false, privateMode = false, moveMode = false,
            filterActive = false, hideLeftPanel = false, archiveMode = false, folderMode = false, cardMode = false, emptyTrash = false;

    RecyclerView listRecycler, gridRecycler, notesList, gridList;
    NoteAdapter listAdapter;
    CardNoteAdapter gridAdapter;
    View bottomBar, bottomBar2, headerBar,
            searchBar, selectionBar, footerOkButton, collapseHeaderContainer, fabBar, folderBar, emptyStateView, multiDeleteBar, multiStarBar, multiMoveBar, emptyView;
    TextView folderBadge;
    EditText searchEditText;
    SearchView searchView;
    InputMethodManager inputMethodManager;
    View customOrderButton;
    ImageView addButtonIcon, searchIcon, backupIcon, headerSearchIcon, multiShiftIcon;
    Resources resources;
    /**
     * Cleared whenever delete, star or move selection ends.
     */
    SparseArray<Long> selectedIds = new SparseArray<>();
    androidx.recyclerview.widget.f dragHelper = null;
    AppBarLayout appBar;
    View scrollHint;
    boolean pendingRefresh = false;
    CategorySelector avatarLoader;
    String searchText ="";
    String highlightText;

    boolean actionModeActive = false;
    private DriveBackupManager backupTask = null;
    private int currentFolderId = 0;
    private boolean widgetConfigPending = false;
    private boolean hasFolder = false;
    int savedPosition = -1;

    private void bindToolbarButtons() {

        // In portrait the bar's width is taken from screenHeight.
        if (!isLandscape) {
            ViewGroup.LayoutParams layoutParams = multiDeleteBar.getLayoutParams();
            layoutParams.width = screenHeight;
            multiDeleteBar.setLayoutParams(layoutParams);
        }

        fabBar.findViewById(R.id.button_multi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AppPreferences.isDbEmpty) return;
                if (multiDeleteBar.getVisibility() == View.VISIBLE)
                    animateHideTabBar(200);
                else {
                    // Landscape slides the bar up from one bar-height below. Portrait slides it in
                    // from one bar-width to the right.
                    TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    if (!isLandscape)
                        animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    animate.setDuration(300);
                    multiDeleteBar.setVisibility(View.VISIBLE);
                    multiDeleteBar.startAnimation(animate);
                }
            }
        });

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if (tag != null) {
                    final int mode = Integer.parseInt(tag);

                    // && binds tighter than ||, so mode 0 always passes, mode 1 only while
                    // hideLeftPanel is false, and mode 2 only while archiveMode is false.
                    if (mode == 0 || mode == 1 && !hideLeftPanel || mode == 2 && !archiveMode) {
                        animateHideTabBar(150);
                        // The 150 ms delay matches the 150 ms given to animateHideTabBar, so the
                        // mode switch starts after the bar has gone.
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
        multiStarBar.findViewById(R.id.button_multi_star).setOnClickListener(onClick);
        multiMoveBar.findViewById(R.id.button_multi_move).setOnClickListener(onClick);

        if (!AppPreferences.hasPrivatePack) bottomBar2.setBackgroundColor(accentColor2);
        bottomBar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The private button does nothing in folder mode.
                if (folderMode)
                    return; // disable
                animateHideTabBar(150);
                if (AppPreferences.hasPrivatePack) {
                    // With the private filter already on, mode 3 opens directly. Otherwise the
                    // password dialog asks first, with the first-time texts when no password is
                    // set yet.
                    if (AppPreferences.privateFilter) {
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
                            passwordDialog.h(true);
                            passwordDialog.a(g(), "DialogPwd");
                        } catch (IllegalStateException e){
                            return;
                        }
                    }
                } else try {
                    // should show premium dialog if the prefpack is off
                    PremiumDialog premiumDialog = new PremiumDialog();
                    premiumDialog.setMessage(R.string.dialog_premium_private);
                    premiumDialog.h(true);
                    premiumDialog.a(g(), "DialogConfirm");
                } catch (IllegalStateException e){
                    return;
                }
            }
        });

        if (!AppPreferences.hasCustomOrderPack) customOrderButton.setBackgroundColor(accentColor2);
        customOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rearranging is unavailable in card mode.
                if (cardMode) return;
                animateHideTabBar(150);
                if (AppPreferences.hasCustomOrderPack) {
                    // The order preference is written, and the list reloaded, only when it is not
                    // already 5.
                    if (AppPreferences.filterOrderBy != 5) {
                        AppPreferences.setIntPref(activity, 1, 5); // 5 - custom order
                        loadMoreItems(false);
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            setRearrangeMode(true);
                            if (filterActive) {
                                if (AppPreferences.warningReorderGrid && AppPreferences.gridLayout) {
                                    try {
                                        MessageDialog messageDialog = new MessageDialog();
                                        messageDialog.setIcon(R.drawable.ic_grid);
                                        messageDialog.setTitleAndMessage(R.string.rearrange_notes, R.string.warning_rearrange_grid);
                                        messageDialog.a(g(), "DialogInfo");
                                    } catch (IllegalStateException e) {
                                    }
                                    // Preference 55 is written as false right after the warning,
                                    // whether or not the dialog could be shown.
                                    AppPreferences.setBooleanPref(activity, 55, false);
                                }
                            }
                        }
                    }, 150);
                } else try {
                    PremiumDialog premiumDialog = new PremiumDialog();
                    premiumDialog.setMessage(R.string.premium_description_custom_order);
                    premiumDialog.h(true);
                    premiumDialog.a(activity.g(), "DialogConfirm");
                } catch (IllegalStateException e){
                    return;
                }
            }
        });

        multiShiftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips emptyTrash and then applies it.
                emptyTrash = !emptyTrash;
                onEmptyTrashToggled();
            }
        });
    }

    private void setupGridLayout() {
        int gridHeight, gridWidth, gridCount;
        int gridDimension, dp4square = AppPreferences.dp4Px * 2;
        if (isLandscape) {
            gridCount = 2;
            gridDimension = (screenWidth - AppPreferences.dp10Px * 5) / 2;
            gridHeight = gridDimension;
            gridWidth = gridDimension;
        } else {
            gridDimension = (screenHeight - AppPreferences.dp10Px * 5) / 2;

            int availableHeight = (screenWidth - (int) getResources().getDimension(R.dimen.header) - (int) getResources().getDimension(R.dimen.footer) - AppPreferences.dp16Px);
            int gridRows = availableHeight / gridDimension;

            // Integer division can give 0 or 1 rows on a short screen, so at least two rows are
            // kept.
            if (gridRows < 2) // just to prevent  <2
                gridRows = 2;
            gridCount = gridRows;

            // Each row loses two dp4Px margins and the rest is split with integer division.
            // Example: availableHeight 1000, gridRows 2, dp4Px 10 gives (1000 - 40) / 2 = 480, and
            // the cell is square.
            gridHeight = (availableHeight - (gridRows * 2 * AppPreferences.dp4Px)) / gridRows;
            gridWidth = gridHeight;

        }

        // The displayed-count limit is the cell width minus two dp4Px margins, e.g. 480 - 20 =
        // 460.
        AppPreferences.maxDisplayCount = gridWidth - dp4square;

        StaggeredGridLayoutManager staggeredGridLayoutManager= (StaggeredGridLayoutManager)gridRecycler.getLayoutManager();
        // An existing layout manager is kept and only its span count changes. The adapter is
        // rebuilt every time with the new cell height.
        if (staggeredGridLayoutManager == null)
            staggeredGridLayoutManager = new StaggeredGridLayoutManager(gridCount, StaggeredGridLayoutManager.HORIZONTAL);
        else
            staggeredGridLayoutManager.j(gridCount);
        gridRecycler.setLayoutManager(staggeredGridLayoutManager);
        gridAdapter = new CardNoteAdapter(this, gridHeight);
        gridRecycler.setAdapter(gridAdapter);
        gridRecycler.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change closes the multi-select bar.
                hideMultiSelectBar();
                if (!loadingMore) {
                    // load the next page when close to the end of the list
                    int firstVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
                    int currentCount = gridAdapter.getItemCount();
                    // Paging starts only past 30 loaded items, when fewer than 30 remain from the
                    // first visible position. Example: 40 items with first visible 15 leaves 25,
                    // so the next page loads. loadingMore blocks repeat loads until it is reset,
                    // as onActivityResult does.
                    if (currentCount > 30 && currentCount - firstVisibleItem < 30 ) {
                        loadingMore = true;
                        loadMoreItems(true);
                    }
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
                int firstVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
                // The hint shows only while dy is negative and the first visible position is past
                // scrollThreshold. Otherwise a hide is posted for 500 ms later.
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

    private void setupSearch() {
        searchView.setIconified(false);
        searchView.a(searchText, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        try {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } catch (Resources.NotFoundException e) {
        }
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.m() {
            public boolean a(String s) {
                actionModeActive = false;
                // Deleting the last remaining character is the only case where an empty query
                // replaces searchText. highlightText is rebuilt only for non-empty text.
                if ((s.isEmpty() && searchText.length() == 1)) {
                    searchText = s;
                    if (!searchText.isEmpty())
                        highlightText = NoteUtils.accentTolerantRegex(searchText);
                    searchView.a(searchText, false);
                    actionModeActive = true;
                } else if (!s.isEmpty()) {
                    searchText = s;
                    if (!searchText.isEmpty())
                        highlightText = NoteUtils.accentTolerantRegex(searchText);
                }
                hasFolder = false;
                loadMoreItems(false);
                if (isLandscape) {
                    fabBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                return true;
            }

            public boolean b(String s) {
                searchText = s;
                if (!searchText.isEmpty())
                    highlightText = NoteUtils.accentTolerantRegex(searchText);
                loadMoreItems(false);
                hideSearch();
                return true;
            }
        });

        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMultiSelectBar();
                actionModeActive = false;
                // The first tap on close clears a non-empty query and reloads. A tap with the
                // query already empty hides the search bar and brings back the folder bar or the
                // empty-state view.
                if (!searchText.isEmpty()) {
                    searchText = "";
                    searchEditText.setText("");
                    searchView.a("", false);
                    actionModeActive = true;
                    loadMoreItems(false);
                } else {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    hideSearch();
                    searchBar.setVisibility(View.GONE);
                    if (moveMode && emptyView != null)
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

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean isFocused) {
                if (!searchView.hasFocus())
                    hideSearch();
            }
        });

        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // NO_FULLSCREEN and NO_EXTRACT_UI stop the keyboard from taking over the whole screen in
        // landscape, so the list stays visible behind it.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean isFocused) {
                if (searchEditText.hasFocus()) {
                    if (isLandscape) {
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
                    // hideSearch runs once now and once more after 100 ms.
                    hideSearch();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideSearch();
                        }
                    }, 100);
                }
                // Returning true marks every editor action as handled, including ones not listed
                // above.
                return true;
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMultiSelectBar();
                if (isLandscape) {
                    fabBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
            }
        });

        // Focus is cleared either way. The search bar is also hidden only when no query is kept.
        if (searchText.isEmpty()) {
            searchView.clearFocus();
            hideSearch();
        } else
            searchView.clearFocus();
    }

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
            filterActive = false;
            // Only the view state is undone when dragHelper is set. filterActive is cleared in
            // every case.
            if (dragHelper != null) {
                dragHelper.a(null);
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
                // Layouts without footerOkButton hide bottomBar instead.
                if (footerOkButton != null)
                    footerOkButton.setVisibility(View.GONE);
                else
                    bottomBar.setVisibility(View.GONE);

                fabBar.setVisibility(View.VISIBLE);
            }
    }

    final void resetListState() {
        // center must be computed before the mode flags below are cleared, because it reads
        // trashMode2 and starMode. In folder layout with currentFolderId below -1 the list is only
        // rebound, not reloaded.
        boolean center = (trashMode2 || starMode) && !(AppPreferences.folderLayout && (currentFolderId < -1));
        deleteMode = false;
        filteredMode = false;
        trashMode2 = false;
        privateMode = false;
        starMode = false;
        selectedIds.clear();
        appBar.a(false, false);
        // The app bar is shown again only after 500 ms.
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

    private void restoreListView() {
        moveMode = false;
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
        if (AppPreferences.showMediaTabs || (AppPreferences.folderLayout && collapseHeaderContainer != null))
            appBar.setVisibility(View.VISIBLE);
        fabBar.setVisibility(View.VISIBLE);
        if (AppPreferences.gridLayout)
            gridAdapter.notifyDataSetChanged();
        else
            listAdapter.notifyDataSetChanged();

        // When the list was opened for widget setup, control returns to the existing
        // ActivityWidgetConfig. REORDER_TO_FRONT brings that instance forward rather than creating
        // a new one.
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
        // Reset to 15 first so a switch back to landscape does not keep the portrait value of 7.
        scrollThreshold = 15;
        int actionDimension;
        if (isLandscape) {
            actionDimension = screenWidth;
        } else {
            actionDimension = screenHeight;
            scrollThreshold = 7;
        }
        // One quarter of the long dimension, e.g. 1920 / 4 = 480.
        actionCounter = actionDimension / 4;

        if (!AppPreferences.gridLayout) {
            int listColumnsWidth = Math.min(screenWidth, screenHeight) - (int) getResources().getDimension(R.dimen.dp60);
            // Multiplying before dividing keeps precision: a width of 900 gives 900 * 4 / 9 = 400,
            // where 900 / 9 * 4 gives the same only when the width divides evenly.
            AppPreferences.maxDisplayCount = listColumnsWidth * 4 / 9;
        }
        return isLandscape;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity result ends the pending page load.
        loadingMore = false;
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (AppPreferences.pendingSave) {
                backupIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
            }
            loadMoreItems(false);
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            loadMoreItems(false);
        } else if (requestCode == 6) {
            try {
            NotesFilterDialog filterDialog = new NotesFilterDialog();
                filterDialog.h(true);
                // The filter dialog gets a new CategorySelector built from the current selection
                // string, not this.avatarLoader itself.
                CategorySelector avatarLoader = new CategorySelector(activity);
                avatarLoader.setSelectedIds(this.avatarLoader.getSelectedIdsAsString());
                filterDialog.setCategoryFilter(avatarLoader);
                filterDialog.requestReset();
                filterDialog.a(g(), "DialogFilters");
            } catch (IllegalStateException e){}
        } else if (requestCode == 9002){
            // The sign-in result is used only when a backup task is waiting for it. A missing
            // account ends handling without starting the backup.
            if (backupTask != null) {
                if (resultCode == RESULT_OK){
                    backupTask.account = GoogleSignIn.getLastSignedInAccount(this);
                    GoogleSignInAccount account = backupTask.account;
                    if (account != null)
                        backupTask.authCode = account.l();
                    else return;
                    // Backup starts only with an auth code. The due flag and the pending code are
                    // cleared before the task runs.
                    if (backupTask.authCode != null) {
                        AppPreferences.backupDue = false;
                        DriveBackupManager.pendingAuthCode = null;
                        new ActivityBackupAndRestore2.AutoBackupTask(this, backupTask).execute();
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

    /**
     * Writes the note's pinned value to the "star" column off the main thread. The weak reference
     * lets the activity be collected, and the write is skipped once it is gone or finishing.
     */
    static class StarNoteTask extends AsyncTask<Void, Void, Void> {
        Note note;
        private final WeakReference<ActivityMainList> activityRef;

        StarNoteTask(ActivityMainList activity, Note note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ActivityMainList activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;
            NotesDatabase db = NotesDatabase.getInstance(activity);
            db.setNoteField(note.getRowId(), "star", note.getPinnedValue());
            return null;
        }
    }

    /**
     * Stores the order map off the main thread, then restores the browse view and reloads. The
     * weak reference lets the activity be collected while the task runs.
     */
    private static class MoveNotesTask extends AsyncTask<Void, Void, Void> {
        Map<Long, Long> orderMap;
        private final WeakReference<ActivityMainList> activityRef;

        MoveNotesTask(ActivityMainList activity, Map<Long, Long> orderMap) {
            activityRef = new WeakReference<>(activity);
            this.orderMap = orderMap;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ActivityMainList activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;
            // An empty map skips the database, but the view is still restored and reloaded
            // afterwards.
            if (!orderMap.isEmpty()) {
                NotesDatabase db = NotesDatabase.getInstance(activity);
                db.updateNotePositions(orderMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();
            // No view work runs for a finished or collected activity.
            if (activity == null || activity.isFinishing())
                return;
            activity.restoreBrowseView();
            activity.loadMoreItems(false);
        }
    }

}
