package com.belrafen.notes;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.ThumbnailLoader;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityMainList
        extends ActivityTabManager
        implements NotesFilterDialog.FilterListener,
                   ConfirmDialog.OnConfirmListener,
                   FeedbackShareDialog.ShareListener,
                   AutoBackupDialog.AutoBackupListener,
                   PremiumDialog.PremiumDialogListener,
                   PasswordDialog.PasswordDialogListener,
                   FolderSelectDialog.MoveFolderListener {
    // Views
    CategorySelector avatarLoader;
    SearchView searchView;
    EditText searchEditText;
    ImageView folderIcon = null;
    ImageView folderCoverImage;
    ImageView backupIcon;
    ImageView searchIcon;

    // Adapters for lists
    NoteAdapter listAdapter;
    CardNoteAdapter gridAdapter;

    // Saved values for resources
    Resources resources;
    int defaultTintColor;
    int starFolderColor;
    int accentColor;
    int accentColor2;

    // Views and auxiliary classes
    View headerBar;
    View headerBlock;
    View headerSpacer;
    RecyclerView notesList;
    RecyclerView gridRecycler;
    RecyclerView gridList;
    RecyclerView folderList;
    TextView folderTitle;
    View coverContainer;
    View folderIconRing;
    TextView folderBadge;

    View scrollHint;
    View emptyStateView;
    View searchBar;
    View emptyView;
    View emptyView2;
    View footerView;
    View footerOkButton;
    View bottomBar;
    View bottomBar2;
    View fabBar;
    View folderBar;
    InputMethodManager inputMethodManager;
    /**
     * Anonymous listeners use this field to reach the activity, because inside them "this" is the
     * listener.
     */
    ActivityMainList activity = this;

    // Action bar multi-select buttons
    ImageView multiShiftIcon;
    ImageView multiDeleteIcon;
    TextView deleteLabel;
    View expandButton;
    View collapseButton;

    // Add/Edit button
    ImageView addButtonIcon;
    View emptyTrashView;
    View noResEmptyTrashView;

    /**
     * Static, so the value outlives recreation of this activity within the same process.
     */
    static Uri cameraUri;

    BroadcastReceiver refreshReceiver;

    // Misc properties
    int activeFilter;
    int actionCounter = 0;
    int gridScrollY;
    /**
     * Positive values are real folder ids, -2 is the trash, -3 the star folder, and any other
     * value shows all notes.
     */
    private int currentFolderId = 0;

    // Status flags
    boolean deleteMode  = false;
    boolean filterActive = false;
    boolean filteredMode = false;
    boolean hideLeftPanel = false;
    boolean folderMode = false;
    boolean cardMode = false;
    boolean emptyTrash = false;

    // Data containers
    SparseArray<Long> selectedIds = new SparseArray<>();
    boolean pendingRefresh = false;
    String  searchText = "";
    String  savedQueryFilter;
    boolean actionModeActive = false;
    boolean firstRunShown = false;

    private boolean autoRefreshEnabled = true;
    private boolean trashMode = false;
    /**
     * -1 matches no case in the scroll-to-top switch, so taps there do nothing until a tab is set.
     */
    int currentTab2 = -1;

    /**
     * Writes the order changes from rearrange mode on a background thread. The activity is held
     * weakly so a pending task does not keep a closed screen alive.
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
            // Skips the write if the activity is already gone or finishing, so order changes made
            // just before leaving are dropped.
            if (activity != null && !activity.isFinishing()) {
                // An empty map means nothing was moved, so the database is not touched.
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
            // The view is restored and the list reloaded only after the write finishes, so the
            // reload shows the new order.
            if (activity != null && !activity.isFinishing()) {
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
                // While the database is empty the filter button does nothing, matching its hidden
                // icon below.
                if (!AppPreferences.isDbEmpty) {
                    hideMultiSelectBar();

                    try {
                        NotesFilterDialog dialog = new NotesFilterDialog();
                        dialog.h(true);

                        CategorySelector filterSelector = new CategorySelector(activity);
                        filterSelector.parseSelectedIds(avatarLoader.getSelectedIdsAsString());
                        dialog.setCategoryFilter(filterSelector);
                        // Inside the star folder every note is already starred, so the star filter
                        // is hidden.
                        dialog.setHideStars(currentFolderId == -3);
                        // If the dialog cannot be shown, the exception is swallowed and the click
                        // has no effect.
                        dialog.a(g(), "DialogFilters");
                    } catch (IllegalStateException ignored) {}
                }
            }
        };

        // Filter button
        View button = fabBar.findViewById(R.id.button_filter);
        backupIcon = fabBar.findViewById(R.id.icon_filter);
        button.setOnClickListener(listener);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideMultiSelectBar();
                clearFilters();
                return true;
            }
        });

        // The filter listener goes on the empty-view button when that view exists, otherwise on
        // the bottom bar's button.
        if (emptyView != null) {
            emptyView.findViewById(R.id.button_filter).setOnClickListener(listener);
        } else {
            bottomBar.findViewById(R.id.button_filter).setOnClickListener(listener);
        }

        // Options if the base is empty
        if (AppPreferences.isDbEmpty) {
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

                    // Search is only available with the search pack; otherwise the click opens the
                    // premium dialog instead.
                    if (AppPreferences.hasSearchPack) {
                        if (searchBar.getVisibility() == View.VISIBLE) {
                            searchBar.setVisibility(View.GONE);

                            // Closing search brings back whichever bar it replaced: the filter
                            // empty view if a filter is active, otherwise the folder bar or empty
                            // state, depending on layout.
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
                            dialog.h(true);
                            dialog.a(activity.g(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {}
                    }
                }
            }
        };

        // Search button
        button = fabBar.findViewById(R.id.button_search);
        button.setOnClickListener(conditionListener);

        if (emptyView != null) {
            emptyView.findViewById(R.id.button_search).setOnClickListener(conditionListener);
        } else {
            bottomBar.findViewById(R.id.button_search).setOnClickListener(conditionListener);
        }

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed only when there was search text to clear; otherwise
                // it is passed on.
                boolean result = !searchText.isEmpty();

                if (result) {
                    searchText = "";

                    searchEditText.setText(searchText);
                    searchView.setQuery(searchText, false);

                    // No view may have focus, in which case there is no keyboard to hide.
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

                    // Reloads so the list no longer reflects the old query.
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
                        dialog.setEmptyTrashMode();
                        dialog.h(true);
                        dialog.a(activity.g(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                } else {
                    Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);

                    // Only positive ids are real folders and are passed on; the star folder passes
                    // a flag; trash and all notes pass nothing.
                    if (currentFolderId > 0) {
                        intent.putExtra("folderId", currentFolderId);
                    } else if (currentFolderId == -3) {
                        intent.putExtra("isStarFolder", true);
                    }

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
        headerSpacer = findViewById(R.id.no_res_remove);
        footerView = findViewById(R.id.no_res_add);
        noResEmptyTrashView = findViewById(R.id.no_res_empty_trash);

        headerBlock.setOnClickListener(listener);
        headerSpacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        });

        // Alternative layout buttons for empty search
        emptyView2 = findViewById(R.id.no_res_remove_search);
        emptyView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the query and reloads before restoring the bars hidden by the search bar.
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
                // The order map comes from whichever adapter is on screen; the grid one is used
                // only if it exists.
                if (filteredMode) {
                    Map<Long, Long> orderOverrides;
                    if (AppPreferences.gridLayout && gridAdapter != null) {
                        orderOverrides = gridAdapter.getOrderOverrides();
                    } else {
                        orderOverrides = listAdapter.getOrderOverrides();
                    }

                    new MoveNotesTask(activity, orderOverrides).execute();
                    // The flag is cleared as soon as the task starts, while the database write is
                    // still running.
                    filteredMode = false;
                } else if (deleteMode) {
                    onActionButtonClicked();
                } else if (selectedIds.size() > 0) {
                    // savedQueryFilter must hold an integer string here, or parsing throws.
                    int setting = Integer.parseInt(savedQueryFilter);
                    // Only the entry at index 0 is used; any other selections are ignored.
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

                    // Waits one second so the toast can be seen before the list is restored.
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

        // The footer bar is optional. Its OK button handles only rearrange and delete modes, not
        // selection.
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
                    // Outside delete mode, cancel here always leaves rearrange mode.
                    if (deleteMode) {
                        resetListState();
                    } else {
                        setRearrangeMode(false);
                    }
                }
            });
        }
    }

    private void updateFolderHeader() {
        // Layouts without a folder header skip all of this.
        if (folderTitle == null) return;

        if (currentFolderId > 0) {
            Folder folder = FolderCache.getFolder(currentFolderId);
            folderTitle.setText(folder.getName());

            if (folder.hasPath()) {
                ThumbnailLoader loader = new ThumbnailLoader();
                // Icon index 3 and 10 choose the video and remote thumbnail loaders; any other
                // index downloads the cover image.
                if (folder.getIconIndex() == 3) {
                    loader.initVideo(activity, folder.getPath(), AppPreferences.minithumbPx, true);
                } else if (folder.getIconIndex() == 10) {
                    loader.initRemote(activity, folder.getPath(), AppPreferences.minithumbPx, true);
                } else {
                    loader.initDownload(activity, folder.getPath(), AppPreferences.minithumbPx, false, true);
                }
                loader.enableRounded();
                loader.execute(folderCoverImage);

                // A cover image replaces the icon, ring and badge.
                folderIcon.setVisibility(View.GONE);
                folderIconRing.setVisibility(View.GONE);
                folderBadge.setVisibility(View.GONE);
                coverContainer.setVisibility(View.VISIBLE);
            } else if (folder.hasLabels()) {
                folderCoverImage.setVisibility(View.GONE);
                coverContainer.setVisibility(View.GONE);
                folderIcon.setVisibility(View.GONE);
                folderIconRing.setVisibility(View.VISIBLE);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setText(folder.getLabels());

                // The header is recolored only while auto refresh is off.
                if (!autoRefreshEnabled) {
                    // The background must be a GradientDrawable, possibly inside a state drawable,
                    // or the cast fails.
                    GradientDrawable gd = (GradientDrawable) folderBadge.getBackground().getCurrent();
                    // mutate() gives this view its own drawable state, so the color change does
                    // not spread to other views that share the same resource.
                    gd = (GradientDrawable) gd.mutate();
                    gd.setColor(folder.getDarkColor());
                    folderBadge.setBackground(gd);
                }
            } else {
                folderCoverImage.setVisibility(View.GONE);
                coverContainer.setVisibility(View.GONE);
                folderBadge.setVisibility(View.GONE);
                folderIcon.setImageResource(folder.getFolderIcon());
                folderIcon.setVisibility(View.VISIBLE);
                folderIcon.setColorFilter(activeFilter);
                folderIconRing.setVisibility(View.VISIBLE);

                if (!autoRefreshEnabled) {
                    GradientDrawable gd = (GradientDrawable) folderIcon.getBackground().getCurrent();
                    gd = (GradientDrawable) gd.mutate();
                    gd.setColor(folder.getDarkColor());
                    folderIcon.setBackground(gd);
                }
            }
        } else if (currentFolderId == -2) {
            folderTitle.setText(R.string.trash_folder);
            folderCoverImage.setVisibility(View.GONE);
            coverContainer.setVisibility(View.GONE);
            folderBadge.setVisibility(View.GONE);
            folderIcon.setImageResource(R.drawable.ic_delete);
            folderIcon.setVisibility(View.VISIBLE);
            folderIcon.setColorFilter(gridScrollY);
            folderIconRing.setVisibility(View.VISIBLE);

            if (!autoRefreshEnabled) {
                GradientDrawable gd = (GradientDrawable) folderIcon.getBackground().getCurrent();
                gd = (GradientDrawable) gd.mutate();

                // The trash ring uses a different color for the dark and light themes.
                if (AppPreferences.isDarkTheme) {
                    gd.setColor(activeFilter);
                } else {
                    gd.setColor(defaultTintColor);
                }

                folderIcon.setBackground(gd);
            }
        } else if (currentFolderId == -3) {
            folderTitle.setText(R.string.star_folder);
            folderCoverImage.setVisibility(View.GONE);
            coverContainer.setVisibility(View.GONE);
            folderBadge.setVisibility(View.GONE);
            folderIcon.setImageResource(R.drawable.ic_star);
            folderIcon.setVisibility(View.VISIBLE);
            // The star and all-notes icons are drawn without a tint; other cases tint them.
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
            folderCoverImage.setVisibility(View.GONE);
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
                switch (currentTab2) {
                    // Tab 0 scrolls the grid or the list, whichever the layout shows; tabs 1–2
                    // share one list and tabs 3–4 another; other values are ignored.
                    case 0:
                        hideMultiSelectBar();

                        if (AppPreferences.gridLayout) {
                            gridRecycler.h(0);
                        } else {
                            notesList.h(0);
                        }
                        break;
                    case 1:
                    case 2:
                        gridList.h(0);
                        break;
                    case 3:
                    case 4:
                        folderList.h(0);
                        break;
                }
            }
        });
    }

    // Updates the selection bar background, the delete/restore button and the expand/collapse controls
    private void updateSelectionBar() {
        // In folder layout, the star folder header gets the accent background whenever emptyTrash
        // is false, and a transparent one otherwise.
        if (AppPreferences.folderLayout && currentFolderId == -3) {
            hideLeftPanel = !emptyTrash;
            if (hideLeftPanel) {
                headerBar.setBackgroundColor(accentColor2);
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
            // With the trash folder enabled in folder layout, deleting outside the trash moves
            // notes to it, hence the label "trash".
            if (AppPreferences.folderLayout && AppPreferences.useTrashFolder && !trashMode) {
                deleteLabel.setText(R.string.trash);
            } else {
                deleteLabel.setText(R.string.delete);
            }
        }

        // The expand control is hidden whenever hideLeftPanel is set, and the collapse control is
        // hidden in folder mode; without emptyTrash both are hidden.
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

}
