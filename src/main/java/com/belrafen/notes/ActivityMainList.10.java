package com.belrafen.notes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;

import com.belrafen.notes.model.MediaSpec;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.StorageHelper;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager implements CategoryDialog.OnNoteActionListener, SelectFolderDialog.DialogListener, ShareDialog.OnColorPickedListener, BackupDialog.BackupDialogListener, PremiumDialog.OnFolderSelectedListener, PasswordDialog.OnSortChangedListener, OrderDialog.OnRefreshListener {
    boolean darkTheme2;
    BroadcastReceiver receiver;
    Resources resources;
    TextView multiActionTitle;
    RecyclerView notesList, cardRecycler, gridList, gridRecycler;
    int actionWidth = 0;
    NoteAdapter listAdapter;
    MediaFileAdapter emptyAdapter;
    CardNoteAdapter cardAdapter;
    TextView deleteLabel;
    boolean deleteMode = false;
    boolean trashMode2 = false;
    boolean starMode = false;
    boolean privateMode = false;
    boolean moveMode = false;
    boolean singleSelectMode = false;
    boolean filteredMode = false;
    boolean editMode = false;
    boolean emptyTrash = false;
    /**
     * Key is adapter position and value is note row id. Single-select mode keeps at most one
     * entry.
     */
    SparseArray<Long> selectedIds = new SparseArray<>();
    int bodyColor, backgroundColor, scrollState;
    CategorySelector avatarLoader;
    GridNoteAdapter actionAdapter;
    View loadingView, contentView, emptyView, emptyView2;
    View fabBar, emptyStateView, foldersBackButton;
    View coverContainer, bottomBar, headerBlock;
    View selectionBar, folderBar;
    int titleColor;
    androidx.recyclerview.widget.f dragHelper = null;
    boolean pendingRefresh = false;
    AppBarLayout appBar;
    int pageSize = 100;
    String searchText = "", highlightText;
    String folderTitle = "";
    SearchView searchView;
    boolean actionModeActive = false;
    private int currentFolderId = 0;
    private boolean trashMode = false;
    static Uri cameraUri;
    View headerSpacer, folderIconRing;
    View scrollHint;
    ActivityMainList activity = this;

    int clickedPosition = -1;
    int savedPosition = -1;
    int savedOffset = -1;

    class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {
        List<Note> notes = null;
        List<Note> displayNotesCopy;
        Map<Long, Long> dirtyTimes = null;
        List<Boolean> headerFlags = new ArrayList<>();
        Map<Long, Long> labelOverrides;
        Context context;
        long focusedId = -1;
        ArrayList<Long> labelIds = new ArrayList<>();
        LongSparseArray<Integer> labelCounts = new LongSparseArray<>();
        int labelIndex = 1;

        @Override
        public void onBindViewHolder(NoteViewHolder holder, int position) {
            Note note;

            // The bound position is the key into selectedIds, which maps adapter position to row
            // id. The click listeners below read holder.selectedPosition when clicked, not when
            // built, so a rebind moves them to the new position.
            holder.selectedPosition = holder.getBoundPosition();

            // in filtered mode prefer the display copy when it covers this position
            if (filteredMode && displayNotesCopy != null && displayNotesCopy.size() > holder.selectedPosition) {
                note = displayNotesCopy.get(holder.selectedPosition);
            } else {
                note = notes.get(holder.selectedPosition);
            }

            // A section number listed in labelIds collapses the body. The height is cleared so
            // only the group header takes space.
            if (labelIds.contains(note.getSectionNumber())) {
                holder.body.setVisibility(View.GONE);
                holder.body.setMinimumHeight(0);
            } else {
                holder.body.setVisibility(View.VISIBLE);
                holder.body.setMinimumHeight(AppPreferences.dp10Px * 6);

                if (AppPreferences.cellBgColor && note.isStyleVisible()) {
                    holder.body.setBackgroundColor(note.getStyleSlots());
                } else {
                    holder.body.setBackgroundColor(backgroundColor);
                }
                String title = note.getTitle();

                // An untitled note shows its attachment names, or else its style name, in
                // bodyColor so it stands apart from a real title.
                if (title == null || title.isEmpty()) {
                    if (note.hasAttachments()) {
                        title = note.getAttachmentNamesJoined();
                    } else {
                        title = note.getStyleName();
                    }
                    holder.smallTitle.setTextColor(bodyColor);
                } else {
                    holder.smallTitle.setTextColor(titleColor);
                }
                // With searchIgnoreTildes set, matches are highlighted using highlightText rather
                // than the raw query.
                if (searchText.isEmpty()) {
                    holder.smallTitle.setText(NoteUtils.applyMarkdownStyles(title));
                } else {
                    String highlightSeq = AppPreferences.searchIgnoreTildes ? highlightText : searchText;
                    SpannableString string = NoteUtils.applyMarkdownStyles(title);
                    NoteUtils.highlightSearchMatches(context, string, highlightSeq);
                    holder.smallTitle.setText(string);
                }

                String layout = note.getLayout();
                // The default title style is swapped for its list variant. Any other layout is
                // applied as it is.
                if (layout.equals(AppPreferences.defaultTitleStyle)) {
                    NoteUtils.applyTextStyleWithIndent(activity, AppPreferences.defaultTitleStyleList, holder.smallTitle, 2);
                } else {
                    NoteUtils.applyTextStyleWithIndent(activity, layout, holder.smallTitle, 2);
                }

                // Ascending order shows the date on every row and hides the category icon.
                // Otherwise the date shows only for order types 4 and 5.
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
                    // In folder layout, with a current folder id of -1 or more, rows leave out the
                    // category icon.
                    if (AppPreferences.folderLayout && currentFolderId > -1) {
                        holder.smallButtonWrapper.setVisibility(View.GONE);
                    } else {
                        holder.smallButtonWrapper.setVisibility(View.VISIBLE);
                        avatarLoader.bindIcon(holder.smallButtonWrapper, note.getStyleId());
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

                if (note.hasEntries()) {
                    holder.smallImage.setVisibility(View.INVISIBLE);

                    // attnum is 2 for more than one entry. The badge shows the extra count: 4
                    // entries give "+3".
                    int attnum = 1;
                    if (note.getEntryCount() > 1) {
                        attnum = 2;
                    } else {
                        attnum = 1;
                    }
                    ThumbnailLoader thumb = new ThumbnailLoader();
                    thumb.setTinted(darkTheme2);
                    int iconPx = AppPreferences.minithumbPx;
                    // Values 10 and 11 are tested before isAtLeastTen, so they always get their
                    // own loaders and never reach that branch.
                    if (note.getFirstIndex() == 10) {
                        thumb.initRemote(activity, note.getFirstPath(), iconPx, true);
                        holder.videoPlay.setVisibility(View.GONE);
                    } else if (note.getFirstIndex() == 11) {
                        thumb.initCloud(activity, note.getFirstPath(), iconPx, true);
                        holder.videoPlay.setVisibility(View.VISIBLE);
                    } else if (AppPreferences.isAtLeastTen(note.getFirstIndex())) {
                        thumb.initByType(activity, note.getFirstPath(), AppPreferences.dp15Px * 5, note.getFirstIndex());
                        holder.videoPlay.setVisibility(View.GONE);
                    } else if (note.getFirstIndex() == 1) {
                        thumb.initUri(activity, note.getFirstPath(), iconPx);
                        holder.videoPlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoPlay.setVisibility(View.GONE);
                        if (note.getFirstIndex() == 0) {
                            thumb.initDownload(activity, note.getFirstPath(), iconPx, false, true);
                        } else if (note.getFirstIndex() == 3) {
                            thumb.initVideo(activity, note.getFirstPath(), iconPx, true);
                        } else {
                            thumb.initByType(activity, note.getFirstPath(), AppPreferences.dp15Px * 3, note.getFirstIndex());
                        }
                    }
                    thumb.execute(holder.smallImage);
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
                        SpannableString str;
                        // If styling the summary runs out of memory, the raw text is shown
                        // unstyled and the failure is logged with the title and page count.
                        try {
                            str = NoteUtils.applyMarkdownStyles(note.getSummaryLine());
                            holder.smallText.setText(str);
                        } catch (OutOfMemoryError e) {
                            holder.smallText.setText(note.getText());
                            StorageHelper.logMessage(activity, "MainL", "OOME setText: title=" + note.getTitle() + "; nsec = " + note.getPageCount() + "; " + e.getMessage());
                        }
                    } else {
                        String highlightSeq = AppPreferences.searchIgnoreTildes ? highlightText : searchText;
                        SpannableString str1 = NoteUtils.applyMarkdownStyles(note.getSummaryLine());
                        NoteUtils.highlightSearchMatches(context, str1, highlightSeq);
                        holder.smallText.setText(str1);
                    }

                    NoteUtils.applyTextStyle(activity, note.getHeaderText(), holder.smallText);
                } else {
                    holder.smallText.setVisibility(View.GONE);
                    // Without a snippet the title gets a minimum height so the row does not
                    // shrink.
                    holder.smallTitle.setMinimumHeight(AppPreferences.dp15Px * 3);
                }

                // The short-circuit matters: on the last row the index selectedPosition + 1 is
                // past the end, so headerFlags is read only when a next row exists. headerFlags
                // needs an entry for every position in notes. This row ends its group when it is
                // last or the next row opens a header.
                holder.startLocked = notes.size() == holder.selectedPosition + 1 || headerFlags.get(holder.selectedPosition + 1);
                // The colored second separator is drawn only in ascending order, and only on rows
                // that do not end a group.
                holder.endLocked = AppPreferences.filterOrderAscending;
                if (holder.startLocked) {
                    holder.smallSeparator.setVisibility(View.INVISIBLE);
                    holder.smallSeparator2.setVisibility(View.INVISIBLE);
                } else {
                    holder.smallSeparator.setVisibility(View.VISIBLE);
                    if (holder.endLocked) {
                        holder.smallSeparator2.setVisibility(View.VISIBLE);
                        holder.smallSeparator2.setBackgroundColor(note.getStyleWidth());
                    } else {
                        holder.smallSeparator2.setVisibility(View.INVISIBLE);
                    }
                }

                holder.highlightBorder.setVisibility(View.GONE);
                if (deleteMode) {
                    // multi-selection mode
                    holder.small.setOnTouchListener(null);

                    setWidth(holder.swipeStart, 0);
                    int swipeId = NoteViewHolder.endSwipeId;
                    holder.getSwipeIcon(swipeId).setVisibility(View.VISIBLE);
                    holder.setSwiped(swipeId, true);

                    holder.optionsButton.setVisibility(View.GONE);

                    // The swipe area is half of actionWidth here and the full actionWidth in
                    // single-select mode.
                    setWidth(holder.getSwipeView(swipeId), actionWidth / 2);
                    // The icon shows the pending bulk action. Trash view with emptyTrash set shows
                    // restore, and every other trashMode2 case shows delete.
                    if (trashMode2) {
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
                    // Rows are recycled, so the checked state is restored from selectedIds on
                    // every bind instead of being kept in the view.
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
                } else if (singleSelectMode) {
                    // special case: we want only one selected at a time!
                    holder.small.setOnTouchListener(null);

                    setWidth(holder.swipeStart, 0);
                    int swipeId = NoteViewHolder.endSwipeId;
                    holder.swipeEnd.setVisibility(View.GONE);
                    holder.setSwiped(swipeId, true);
                    holder.optionsButton.setVisibility(View.GONE);

                    setWidth(holder.getSwipeView(swipeId), actionWidth);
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
                                if (selectedIds.size() > 0) {
                                    // remove old (displayed) selection marker
                                    listAdapter.c(selectedIds.keyAt(0));
                                }
                                // After this clear, selectedIds never holds more than one key, so
                                // keyAt(0) above is always the single previous selection.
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
                    holder.small.setOnClickListener(null);
                    // Filtered mode shows only the start swipe, with the reorder icon. No delete
                    // action is wired up.
                    setWidth(holder.swipeEnd, 0);
                    holder.swipeEnd.setVisibility(View.GONE);
                    int swipeId = NoteViewHolder.startSwipeId;
                    holder.setSwiped(swipeId, true);
                    holder.optionsButton.setVisibility(View.GONE);

                    setWidth(holder.getSwipeView(swipeId), actionWidth / 2);

                    holder.swipeStartIcon.setImageResource(R.drawable.ic_reorder);

                    // start dragging on touch down
                    holder.small.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                holder.highlightBorder.setVisibility(View.VISIBLE);
                                // dragHelper starts as null, so it must be assigned before a row
                                // bound in filtered mode receives a touch.
                                dragHelper.b(holder);
                            }
                            // Returning false leaves the event unconsumed, so the row keeps
                            // getting the rest of the gesture.
                            return false;
                        }
                    });
                } else {
                    // default setting, the normal note-list
                    holder.small.setOnTouchListener(null);
                    holder.small.setOnClickListener(null);
                    // do not show the checkbox, but only the icon
                    holder.endCheckboxButton.setVisibility(View.GONE);
                    holder.swipeEndIcon.setImageResource(R.drawable.ic_delete);

                    if (AppPreferences.showListHeaders) {
                        holder.optionsButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.optionsButton.setVisibility(View.GONE);
                    }
                    holder.swipeEnd.setVisibility(View.VISIBLE);

                    // Only the normal list gets swipe handling; every other mode clears the touch
                    // listener first.
                    holder.small.setOnTouchListener(new SwipeTouchListener(this, holder, note));

                    holder.swipeSeparatorTop.setVisibility(View.GONE);
                    holder.swipeSeparatorBottom.setVisibility(View.GONE);

                    setWidth(holder.swipeStart, 0);

                    if (trashMode) {
                        holder.swipeStartIcon.setImageResource(R.drawable.ic_untrash);
                    } else {
                        holder.swipeStartIcon.setImageResource(R.drawable.ic_send);
                    }

                    holder.swipeStartClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideMultiSelectBar();

                            // In trash view the start swipe restores the note instead of sharing
                            // it.
                            if (trashMode) {
                                note.setArchived(false);
                                new TrashNoteTask(activity, note).execute();

                            } else if (note.getEntryCount() > 1 || note.getFirstIndex() == 3) {
                                // Records which row launched ActivityShowNote with request code 5.
                                clickedPosition = holder.selectedPosition;

                                Intent intent = new Intent(getBaseContext(), ActivityShowNote.class);
                                intent.putExtra("note_id", note.getRowId());
                                if (AppPreferences.noteNavigation) {
                                    // navPos is passed only when note navigation is on.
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
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so it is
                                // added only there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                }
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                if (note.hasEntries()) {
                                    String path = note.getFirstPath();
                                    Uri uri;
                                    try {
                                        if (MediaUtils.isContentUri(path)) {
                                            uri = Uri.parse(path);
                                        } else {
                                            // FileProvider throws IllegalArgumentException when
                                            // the path is outside the roots configured for this
                                            // authority. The catch below then shares plain text
                                            // with no stream attached.
                                            uri = FileProvider.getUriForFile(activity, "com.belrafen.notes.provider", new File(path));
                                        }
                                        if (MediaUtils.isImageType(note.getFirstIndex())) {
                                            intent.setType("image/*");
                                        } else if (MediaUtils.isVideoType(note.getFirstIndex())) {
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
                                String title = note.getStyleName();
                                if (note.hasTitle()) {
                                    title += ": " + note.getTitle();
                                }
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);

                                // Parts are joined with newlines. Title "A", text "B", style name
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
                                    String tagStr = "#" + note.getStyleName();
                                    for (MediaSpec t : note.getTagSpecs()) {
                                        tagStr += " #" + t.getPath();
                                    }
                                    sharedContent += tagStr;
                                }

                                intent.putExtra(Intent.EXTRA_TEXT, AppPreferences.shareWatermark ? activity.getString(R.string.shared_from, sharedContent) : sharedContent);
                                // Nothing is started when no installed app can handle the send
                                // intent.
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

                            // With the trash folder enabled and outside trash view, the note is
                            // archived right away. In any other case the delete has to go through
                            // the confirm dialog.
                            if (AppPreferences.useTrashFolder && !trashMode) {
                                note.setArchived(true);
                                new TrashNoteTask(activity, note).execute();

                            } else {
                                try {
                                    SelectFolderDialog dialog = new SelectFolderDialog();

                                    dialog.setTexts(R.string.dialog_confirm_delete,
                                            R.string.dialog_delete_note,
                                            R.string.delete);
                                    dialog.setIcon(R.drawable.ic_delete);
                                    dialog.setNote(note);
                                    dialog.setDeleteMode(true);
                                    dialog.a(activity.g(), "DialogConfirm");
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
                            // is ignored while trashMode2 is set.
                            if (!trashMode2) {
                                selectedIds.put(holder.selectedPosition, note.getRowId());
                                setSelectionMode(0);

                                (new Handler()).postDelayed(new
                                                                    Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // The check runs again after 1850 ms because the bar
                                                                            // may already be hidden by then.
                                                                            if (appBar.getVisibility() != View.GONE) {
                                                                                appBar.a(false, false);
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

            // The header tag holds the section number for ItemClickListener. Ascending order shows
            // a category header and the other orders show a date header. Order type 4 uses the
            // section label instead of a formatted date.
            if (headerFlags.get(holder.selectedPosition)) {
                ItemClickListener headerlistener = new ItemClickListener(this, holder);
                long nid = note.getSectionNumber();
                holder.smallHeader.setTag(nid);
                holder.smallHeader.setOnClickListener(headerlistener);
                holder.smallHeader.setVisibility(View.VISIBLE);

                if (AppPreferences.filterOrderAscending) {
                    holder.headerDateContainer.setVisibility(View.GONE);
                    holder.headerCategoryContainer.setVisibility(View.VISIBLE);
                    avatarLoader.bindIcon(holder.headerCategoryButton, note.getStyle());
                    holder.headerCategoryBar.setBackgroundColor(note.getStyleWidth());
                    // The "more" marker shows on headers whose section is collapsed.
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
            // Reports 0 until notes is assigned, so no bind happens before that.
            return notes != null ? notes.size() : 0;
        }

        /**
         * The view must already have layout params. Setting them back afterwards is what applies
         * the new width.
         */
        private void setWidth(View view, int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Holds the activity only weakly, so a pending task does not keep it alive. The write is
     * skipped once the activity is gone or finishing.
     */
    static class StarNoteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Note note;

        StarNoteTask(ActivityMainList activity, Note note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Writes the note's pinned value into its "star" field.
                NotesDatabase.getInstance(activity).setNoteField(note.getRowId(), "star", note.getPinnedValue());
            }
            return null;
        }
    }

    /**
     * Saves the row id to position map in the background. The activity is held weakly.
     */
    private static class MoveNotesTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> orderMap;

        MoveNotesTask(ActivityMainList activity, Map<Long, Long> orderMap) {
            activityRef = new WeakReference<>(activity);
            this.orderMap = orderMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Activity activity = activityRef.get();
            // An empty map skips the database write, but onPostExecute still reloads the list.
            if (activity != null && !activity.isFinishing() && !orderMap.isEmpty()) {
                NotesDatabase.getInstance(activity).updateNotePositions(orderMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void p1) {
            super.onPostExecute(p1);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.restoreBrowseView();
                activity.loadMoreItems(false);
            }
        }
    }

}
