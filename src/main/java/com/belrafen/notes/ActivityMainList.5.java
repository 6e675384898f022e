package com.belrafen.notes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.GridViewHolder;
import com.belrafen.notes.model.FileEntry;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityMainList extends ActivityTabManager implements CategoryDialog.OnNoteActionListener, SelectFolderDialog.DialogListener, ShareDialog.OnColorPickedListener, BackupDialog.BackupDialogListener, PremiumDialog.OnFolderSelectedListener, PasswordDialog.OnSortChangedListener, OrderDialog.OnRefreshListener {
	ActivityMainList activity = this;
	ImageView notesButton;
	ImageView photosButton;
	ImageView audioButton;
	ImageView filesButton;
	ImageView searchIcon2;
	int activeFilter;
	int accentColor;
	int accentDarkColor;
	int defaultTintColor;
	int footerColor;
	AppBarLayout appBar;
	View searchBar;
	View selectionBar;
	View folderBar;
	boolean archiveMode = false;
	boolean cardMode = false;
	View emptyFolderView;
	View emptyTrashView;
	View detailView;
	View overlayView;
	View collapseHeaderContainer;
	View footerOkButton;
	View tabBar;
	View starFilterView;
	View privateFilterView;
	CategorySelector avatarLoader;
	View bottomBar;
	boolean emptyTrash = false;
	androidx.recyclerview.widget.ItemTouchHelper dragHelper = null;
	SearchView searchView;
	String searchText = "";
	String savedQueryFilter;
	String filterCategory = null;
	String customWhereClause = "";
	ImageView multiActionIcon;
	TextView multiActionTitle;
	View fabBar;
	boolean actionModeActive = false;
	boolean loadOption;
	boolean deleteMode = false;
	boolean trashMode2 = false;
	boolean starMode = false;
	boolean privateMode = false;
	boolean moveMode = false;
	boolean filterActive = false;
	boolean filteredMode = false;
	boolean searchOpen = false;
	boolean pendingUpdate = false;
	boolean loadingMore = false;
	private int currentFolderId = 0;
	private boolean trashMode = false;
	private boolean headersShown;
	private boolean forceReload;
	private boolean hasFolder = false;

	boolean gridMode = false;

	RecyclerView notesList;
	RecyclerView gridRecycler;
	RecyclerView gridList;
	RecyclerView fileList;
	private boolean folderLoadPending = false;

	int currentTab2 = -1;
	int folderIdFilter = -1;
	int lastIndex = -1;

	private void handleIntent(Intent intent) {

		trashMode = false;
		hasFolder = false;

		if (intent != null) {
			if (intent.hasExtra("folderId")) {
				int newFolderId = intent.getIntExtra("folderId", 1);
				
				if (currentFolderId != newFolderId) {
					hasFolder = true;
					AppPreferences.reloadPending = true; // Forzar recarga de notas
					if (listAdapter != null) {
						listAdapter.onFolderChanged();

					}
					// Only the notes icon is repainted here; currentTab2 is set after the call
					// because switchTab reverts the icon of the previous tab.
					switchTab(0, true);
					currentTab2 = 0;
					// The tab index does not change, so forceReload is what makes the next
					// setListType reload the notes for the new folder.
					forceReload = true;
				}
				
				// Assigned and applied even when the folder did not change, so the folder
				// selection is re-applied on every folder intent.
				currentFolderId = newFolderId;
				applyFolderSelection();
				
			}
			else if (intent.hasExtra("tagFilter")) {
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
				AppPreferences.reloadPending = true;
			}
			else if (intent.hasExtra("WidgetShowSelect")) {

				if (AppPreferences.folderLayout) {
					currentFolderId = -1;
					applyFolderSelection();
				}
				if (deleteMode) restoreBrowseView();
				if (filteredMode) {
					resetListState();
				}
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

				// Recomputed on every widget intent, so a previous value never carries over.
				folderLoadPending = intent.hasExtra("returnToWidgetConfig");
			}
		}
	}

	static class StarNoteTask extends AsyncTask<Void, Void, Void> {
		Note note;
		private final WeakReference<ActivityMainList> activityRef;

		StarNoteTask(final ActivityMainList activity, final Note note) {
			activityRef = new WeakReference<>(activity);
			this.note = note;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Holding the activity weakly lets a pending task not keep it alive; the write is
			// skipped once it is gone or finishing.
			final ActivityMainList activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			final NotesDatabase dbHelper = NotesDatabase.getInstance(activity);
			dbHelper.setNoteField(note.getRowId(), "star", note.getPinnedValue());
			return null;
		}
	}

	View loadingView;
	View contentView;
	View emptyStateView;
	View emptyView;
	int pageSize = 100;
	int scrollThreshold = 15;
	View scrollHint;
	int clickedPosition = -1;
	NoteAdapter listAdapter;
	CardNoteAdapter gridAdapter;
	GridNoteAdapter actionAdapter;
	MediaNotesAdapter emptyAdapter;

	void setupNotesList2() {
		emptyAdapter = new MediaNotesAdapter(this);
		fileList.setAdapter(emptyAdapter);
		fileList.a(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (!loadingMore) {
					final int lastVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
					final int itemCount = emptyAdapter.getItemCount();
					// Fetches the next page once fewer than 30 positions remain past the first
					// visible child; with 100 items and position 75 the gap is 25, so it loads.
					// Setting loadingMore first blocks repeat triggers until it is cleared.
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
				final int lastVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
				// Shows the hint only while scrolling up past scrollThreshold (15); every other
				// scroll schedules hiding it 500 ms later.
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

	void setupGridList() {
		final int spanCount;
		final int cardWidth;
		if (isLandscape) {
			spanCount = 3;
			// Landscape splits the width evenly after spacing; 1080 px with dp6Px 18 gives (1080 -
			// 54) / 3 = 342.
			cardWidth = (screenWidth - (spanCount * AppPreferences.dp6Px)) / spanCount;
		} else {
			spanCount = 5;
			// Portrait removes the header and footer dimensions and dp10Px before splitting into
			// five columns.
			cardWidth = (screenWidth - (int) getResources().getDimension(R.dimen.header)
					- (int) getResources().getDimension(R.dimen.footer) - AppPreferences.dp10Px) / spanCount;
		}

		GridLayoutManager layoutManager = (GridLayoutManager) gridList.getLayoutManager();
		// An existing layout manager is reused and only given the new span count.
		if (layoutManager == null) {
			layoutManager = new GridLayoutManager(this, spanCount);
		} else {
			layoutManager.k(spanCount);
		}

		gridList.setLayoutManager(layoutManager);
		actionAdapter = new GridNoteAdapter(this, cardWidth);

		gridList.setAdapter(actionAdapter);
		gridList.a(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (!loadingMore) {
					final int lastVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
					final int itemCount = actionAdapter.getItemCount();

					if (itemCount > 30 && itemCount - lastVisibleItem < 30) {
						loadingMore = true;
						loadGridPage(true);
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
				final int lastVisibleItem = recyclerView.e(recyclerView.getChildAt(0));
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

	public void setSensorOrientation() {
		// FULL_USER exists from API 18; older versions fall back to UNSPECIFIED.
		if (Build.VERSION.SDK_INT >= 18) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void setRearrangeMode(final boolean show) {
		filteredMode = show;

		// The helper is built once, so the drag directions are fixed by the layout in use at first
		// call; switching between grid and list later keeps the first flags.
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
						@Override
						public void clearView(final RecyclerView recyclerView,
								final RecyclerView.ViewHolder viewHolder) {
							// The holder cast depends on the same grid check used when attaching
							// the helper below; the two conditions must stay identical or the cast
							// fails.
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
						public boolean b() {
							return false;
						}

						@Override
						public boolean c() {
							return true;
						}

						@Override
						public int getMovementFlags(RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder) {
							return androidx.recyclerview.widget.ItemTouchHelper.Callback.c(
									androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG, flags);
						}

						@Override
						public void onMoved(RecyclerView recyclerView,
								RecyclerView.ViewHolder source, int fromPosition,
								RecyclerView.ViewHolder target, int toPosition, int x, int y) {
							super.onMoved(recyclerView, source, fromPosition, target, toPosition, x, y);

							if (AppPreferences.gridLayout && gridAdapter != null) {
								if (fromPosition > toPosition) {
									// Adjacent swaps shift every card in between by one place;
									// moving from 5 to 2 swaps (5,4), (4,3), (3,2).
									while (fromPosition > toPosition) {
										gridAdapter.swapItems(fromPosition, fromPosition - 1);
										gridAdapter.a(fromPosition, fromPosition - 1);
										fromPosition--;
									}
								} else if (fromPosition < toPosition) {
									while (fromPosition < toPosition) {
										gridAdapter.swapItems(fromPosition, fromPosition + 1);
										gridAdapter.a(fromPosition, fromPosition + 1);
										fromPosition++;
									}
								}
							} else {
								// The list adapter moves the row straight from the source to the
								// target adapter position, while the grid walks it there one
								// neighbour at a time.
								listAdapter.moveItem(source.f(), target.f());
								listAdapter.a(source.f(), target.f());
							}
						}

						@Override
						public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
						}

						@Override
						public void a(Canvas c, RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder, float dX,
								float dY, int actionState, boolean isCurrentlyActive) {
							super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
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

			if (isLandscape && multiActionTitle != null) {
				selectionBar.setVisibility(View.VISIBLE);
				multiActionTitle.setText(R.string.rearrange_notes);
				multiActionIcon.setImageResource(R.drawable.ic_reorder);
			}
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

			// Exactly one of the footer OK button or the bottom bar is used, depending on which
			// the layout provides.
			if (footerOkButton != null) {
				footerOkButton.setVisibility(View.VISIBLE);
			} else {
				bottomBar.setVisibility(View.VISIBLE);
			}

			if (AppPreferences.gridLayout && gridAdapter != null) {
				dragHelper.attachToRecyclerView(gridRecycler);
				gridAdapter.notifyDataSetChanged();
				gridAdapter.startDragMode();
			} else {
				dragHelper.attachToRecyclerView(notesList);
				listAdapter.refreshHeaders();
				listAdapter.startDragMode();
			}

		} else {
			// Detaching with null stops drag handling but keeps the helper for the next time
			// rearranging is turned on.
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
				gridAdapter.stopDragMode();
				gridAdapter.notifyDataSetChanged();
			} else {
				listAdapter.stopDragMode();
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Animates the tab bar off-screen (down in landscape, to the right otherwise)
	 * and hides it at the end. Pre-Lollipop devices get instant hide.
	 */
	private void animateHideTabBar(final int duration) {
		if (Build.VERSION.SDK_INT < 21) {
			tabBar.setVisibility(View.GONE);
			return;
		}
		final TranslateAnimation anim;
		if (isLandscape) {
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
		tabBar.startAnimation(anim);
		tabBar.postOnAnimation(new Runnable() {
			@Override public void run() {
				tabBar.setVisibility(View.GONE);
			}
		});
	}

	/* ==================== Tab Icon Management ==================== */

	/** Returns the icon view for the given tab index. */
	private ImageView getTabIcon(final int index) {
		switch (index) {
			case 1:  return photosButton;
			case 2:  return audioButton;
			case 3:  return filesButton;
			case 4:  return searchIcon2;
			default: return notesButton;
		}
	}

	/** Reverts a tab icon to the inactive footer color. */
	private void tintTabIcon(final int index) {
		// Any index outside 1 to 4, including the initial -1, maps to the notes icon.
		final ImageView icon = getTabIcon(index);
		final GradientDrawable bg = (GradientDrawable) ((GradientDrawable)
				icon.getBackground().getCurrent()).mutate();
		if (AppPreferences.isDarkTheme) {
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
		// (currentTab2 is -1).
		if (AppPreferences.needsMediaNames && index != 0 && currentTab2 > -1) {
			lockOrientation();
			final ProgressDialog dialog = new ProgressDialog(activity);
			final SpannableString styledMessage = new SpannableString(getString(R.string.first_media_names));
			styledMessage.setSpan(new AbsoluteSizeSpan(AppPreferences.textSp16Px), 0, styledMessage.length(), 0);
			dialog.setMessage(styledMessage);
			dialog.show();
			new MediaNamesTask(this, index, dialog).execute();

		} else if (currentTab2 != index || AppPreferences.reloadPending || forceReload) {

			forceReload = false;

			fileList.setVisibility(View.GONE);
			gridList.setVisibility(View.GONE);
			gridRecycler.setVisibility(View.GONE);
			notesList.setVisibility(View.GONE);

			loadingView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);

			// Emptying every adapter makes the checks below see empty lists and load again instead
			// of showing cached rows.
			if (AppPreferences.reloadPending) {
				if (listAdapter != null) {
					listAdapter.setItems(new ArrayList<Note>());
				}
				if (gridAdapter != null) {
					gridAdapter.setItems(new ArrayList<Note>());
				}
				if (actionAdapter != null) {
					actionAdapter.setItems(new ArrayList<FileEntry>());
				}
				if (emptyAdapter != null) {
					emptyAdapter.setItems(new ArrayList<FileEntry>());
				}
				AppPreferences.reloadPending = false;
			}

			// Set before branching because the loaders read currentTab2 to decide what to fetch.
			currentTab2 = index;

			// Tabs shown in the grid
			if (index == 1 || (index == 2 && AppPreferences.hasMediaPack)) {
				emptyTrashView.setVisibility(View.GONE);
				if (actionAdapter == null) {
					setupGridList();
				}
				// Cached grid rows are reused only when folderIdFilter matches this tab.
				if (actionAdapter.isListEmpty() || index != folderIdFilter) {
					loadGridPage(false);
				} else {
					gridList.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}

			// Tabs shown in the media list
			} else if ((index == 3 && AppPreferences.hasMediaPack)
					|| (index == 4 && AppPreferences.hasMediaFilesPack)) {
				emptyTrashView.setVisibility(View.GONE);
				if (emptyAdapter == null) {
					setupNotesList2();
				}
				// lastIndex is written by loadMainNotes, so the cached media list is reused only
				// for the tab that loaded it.
				if (emptyAdapter.isListEmpty() || index != lastIndex) {
					loadMainNotes(false);
				} else {
					fileList.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}

			// Notes tab (default)
			} else {
				// Tabs whose pack is missing fall back to the notes tab.
				currentTab2 = 0;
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
						listAdapter.onListShown();
						// Headers are rebuilt only when the preference changed since the list was
						// last shown.
						if (headersShown != AppPreferences.showListHeaders) {
							listAdapter.refreshHeaders();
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
		// Appending continues after the rows already held by the active adapter; a fresh load
		// starts at 0.
		int offset = 0;
		if (append) {
			if (AppPreferences.gridLayout) {
				offset = gridAdapter.getItemCount();
			} else {
				offset = listAdapter.getItemCount();
			}
		}
		// Widens the page so a reload still reaches the clicked item; clickedPosition 130 with
		// pageSize 100 gives 230. The size is only ever increased here.
		if (clickedPosition > pageSize) {
			pageSize += clickedPosition;
		}

		LoadItemsTask task = new LoadItemsTask(activity, buildQueryFilters(), pageSize, offset, append, loadOption);
		// The category is passed only when the last intent changed the folder; handleIntent resets
		// hasFolder first.
		if (hasFolder) {
			task.setCategoryId(currentFolderId);
		}
		task.execute();
		loadingView.setVisibility(View.GONE);
	}

	/** Switches the toolbar to selection/action mode. */
	public void setSelectionMode(final int mode) {
		boolean needsRefresh = true;
		deleteMode = true;

		if (emptyStateView != null) {
			emptyStateView.setVisibility(View.GONE);
		}
		if (folderBar != null) {
			folderBar.setVisibility(View.GONE);
		}
		searchBar.setVisibility(View.GONE);

		// With a selection bar only the chosen mode flag is set and the others keep their values;
		// without one all four flags are reassigned from mode.
		if (selectionBar != null) {
			selectionBar.setVisibility(View.VISIBLE);
			multiActionIcon.setVisibility(View.VISIBLE);

			switch (mode) {
				case 0:
					trashMode2 = true;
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
					// In folder layout with currentFolderId below -1 the star and private modes
					// reuse the loaded rows instead of reloading.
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

			if (multiActionTitle != null) {
				// The title gains the remove label when the active filter view matches the mode.
				if ((privateMode && privateFilterView.getVisibility() == View.VISIBLE)
						|| (starMode && starFilterView.getVisibility() == View.VISIBLE)) {
					String label = getString(R.string.multiple_selection)
							+ " (" + getString(R.string.remove) + ")";
					multiActionTitle.setText(label);
				} else {
					multiActionTitle.setText(R.string.multiple_selection);
				}
			}
		} else {
			trashMode2 = (mode == 0);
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

		// The animated collapse starts after 150 ms; at 2850 ms the bar is collapsed without
		// animation if still shown and then hidden.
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
		lastIndex = currentTab2;
		List<String> filters = buildQueryFilters();
		if (currentTab2 == 3) {
			filters.add("n.mediaType LIKE \"%2%\"");
		} else if (currentTab2 == 4) {
			filters.add("n.mediaType LIKE \"%4%\"");
		}
		// The folder clause is added only in folder layout with a positive id.
		if (AppPreferences.folderLayout && currentFolderId > 0) {
			filters.add("_idCat = " + currentFolderId);
		}
		int offset = append ? emptyAdapter.getItemCount() : 0;
		if (clickedPosition > pageSize) {
			pageSize += clickedPosition;
		}
		AsyncTask<Void, Void, List<FileEntry>> task;
		task = new LoadMediaTask(this, filters, pageSize, offset, append, currentTab2 == 3, currentTab2 == 4);
		task.execute();
	}

	/** Highlights the icon of the given tab and, unless only the icon is updated, switches to it. */
	private void switchTab(final int index, final boolean iconOnly) {
		// iconOnly always repaints; otherwise nothing happens unless the tab actually changes.
		if (iconOnly || currentTab2 != index) {
			tintTabIcon(currentTab2);
			final ImageView icon = getTabIcon(index);
			final GradientDrawable bg = (GradientDrawable) ((GradientDrawable)
					icon.getBackground().getCurrent()).mutate();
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
		// These branches must mirror the tab checks in setListType so paging continues in the list
		// that is shown.
		if (currentTab2 == 1 || (currentTab2 == 2 && AppPreferences.hasMediaPack)) {
			loadGridPage(append);
		} else if ((currentTab2 == 3 && AppPreferences.hasMediaPack)
				|| (currentTab2 == 4 && AppPreferences.hasMediaFilesPack)) {
			loadMainNotes(append);
		} else {
			loadNotesPage(append);
		}
	}

}
