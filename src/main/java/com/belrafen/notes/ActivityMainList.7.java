package com.belrafen.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrafen.notes.model.FileEntry;
import com.belrafen.notes.model.FileViewHolder;
import com.belrafen.notes.model.ImageViewHolder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.MediaLoadTask;
import com.belrafen.notes.utils.ThumbnailLoader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityMainList extends ActivityTabManager implements CategoryDialog.OnNoteActionListener,
		SelectFolderDialog.DialogListener, ShareDialog.OnColorPickedListener,
		BackupDialog.BackupDialogListener, PremiumDialog.OnFolderSelectedListener,
		PasswordDialog.OnSortChangedListener, OrderDialog.OnRefreshListener {

	ActivityMainList activity = this;
	boolean deleteMode = false;
	boolean privateMode = false;
	boolean filteredMode = false;
	boolean hideLeftPanel = false;
	boolean archiveMode = false;
	boolean folderMode = false;
	boolean actionModeActive = false;
	boolean darkTheme2;
	int selectedPosition = -1;
	RecyclerView recyclerView;
	View folderBar;
	View mainLayout;
	View leftPanelLayout;
	View emptyView;
	NoteAdapter listAdapter;
	CardNoteAdapter gridAdapter;
	InputMethodManager inputMethodManager;
	/**
	 * Static, so one value is shared by all instances and survives the activity being recreated
	 * within the same process.
	 */
	static Uri cameraUri;

	// Deletes a single note, a set of notes by id, or all notes, then refreshes the list
	private static class DeleteNotesTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Held weakly so a running task does not keep a closed activity alive. Every step checks
		 * that the activity still exists and is not finishing.
		 */
		private final WeakReference<ActivityMainList> activityRef;
		Note note;
		long[] noteIds;
		boolean deleteAll;

		DeleteNotesTask(ActivityMainList context, Note note, long[] noteIds, boolean deleteAll) {
			activityRef = new WeakReference<ActivityMainList>(context);
			this.note = note;
			this.noteIds = noteIds;
			this.deleteAll = deleteAll;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// Exactly one kind of delete runs. deleteAll wins over note, and note wins over
				// noteIds. If all three are unset, nothing is deleted.
				if (deleteAll) {
					NotesDatabase.getInstance(activity).deleteAllNotes(activity);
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
				// Deleting everything leaves this screen instead of reloading it. The flag tells
				// the next screen that its data is stale.
				if (deleteAll) {
					AppPreferences.refreshNeeded = true;
					activity.onBackPressed();
				} else {
					Note deleted = note;
					if (deleted != null) {
						// A single deleted note is removed from whichever adapter matches the
						// current layout. More items are loaded only when that adapter reports the
						// note was actually removed.
						if (AppPreferences.cardLayout ? activity.gridAdapter.removeNote(deleted)
								: activity.listAdapter.removeNote(deleted)) {
							activity.loadMoreItems(false);
						}
					} else if (noteIds != null) {
						// A batch delete by ids does not patch the adapter. The list state is
						// reset and reloaded, so the removed rows disappear with the reload.
						activity.resetListState();
						activity.loadMoreItems(false);
					}
				}
			}
		}
	}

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
			// An empty list is returned, never null, when the activity is gone. The result is then
			// dropped in onPostExecute.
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
				activity.onMediaFilesLoaded(list, refresh);
			}
		}
	}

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
				activity.onFolderMediaLoaded(list, refresh);
			}
		}
	}

	private static class LoadItemsTask extends AsyncTask<Void, Void, List<Note>> {

		private final WeakReference<ActivityMainList> activityRef;
		List<String> tags;
		int categoryId;
		int pageOffset;
		int pageSize;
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
				if (hasCategory) {
					// Despite the field name, this stores the count of notes in the category. The
					// count is queried and reported only after setCategoryId was called.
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
				activity.onNotesLoaded(list, sortAscending, showHidden);
				if (hasCategory) {
					activity.onNoteCountLoaded(firstNoteId);
				}
			}
		}
	}

	private class GridNoteAdapter extends RecyclerView.Adapter<ImageViewHolder> {

		BaseActivity activity;
		List<FileEntry> items = null;
		int columnWidth;
		int cellSize;

		GridNoteAdapter(BaseActivity activity, int columnWidth) {
			this.activity = activity;
			this.columnWidth = columnWidth;
			// The image is square and slightly smaller than its column. For example, with
			// columnWidth 200 and dp4Px 8, cellSize is 192.
			this.cellSize = columnWidth - AppPreferences.dp4Px;
		}

		void addItems(List<FileEntry> items) {
			// The size is taken before appending, so the inserted range starts at the old end.
			// With 20 items and 10 added, positions 20 to 29 are notified. setItems must have been
			// called first, or items is null here.
			int pos = this.items.size();
			this.items.addAll(items);
			this.notifyItemRangeInserted(pos, items.size());
		}

		public boolean isListEmpty() {
			return this.items == null || this.items.isEmpty();
		}

		void setItems(List<FileEntry> items) {
			// The adapter keeps this list itself, not a copy. Later addItems calls append to the
			// caller's list.
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, int position) {
			final int pos = holder.getAdapterPosition();
			final FileEntry entry = items.get(pos);
			// Hidden before a new load is started, so a recycled cell does not keep showing its
			// previous thumbnail.
			holder.image.setVisibility(View.INVISIBLE);
			ThumbnailLoader task = new ThumbnailLoader();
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
				// Any type not matched above is left to initByType.
				task.initByType(activity, entry.getPath(), cellSize, type);
			}
			task.setDescription(entry.getName());
			task.enableClick();
			task.setNoteId(entry.getId());
			task.execute(holder.image);
		}

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(activity).inflate(R.layout.cell_media_photo, parent, false);
			ImageViewHolder vh = new ImageViewHolder(v);
			ViewGroup.LayoutParams params = vh.root.getLayoutParams();
			params.width = columnWidth;
			// The cell is columnWidth wide but shorter by gridCellInset, while the image inside
			// stays a cellSize square.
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
			int icon = entry.resolveIcon();
			holder.icon.setImageResource(icon);
			if (entry.isFallback()) {
				// The filter is cleared in the else branch because holders are reused. Otherwise a
				// gray tint from a fallback entry would carry over to the next one.
				holder.icon.setColorFilter(AppPreferences.grayColor);
			} else {
				holder.icon.setColorFilter((ColorFilter) null);
			}
			holder.name.setText(entry.getName());
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The app flag is true only for audio when the media pack is present, or for
					// documents when the media files pack is present.
					boolean app = (entry.isAudio() && AppPreferences.hasMediaPack)
							|| (entry.isDocument() && AppPreferences.hasMediaFilesPack);
					MediaLoadTask.openMedia(activity, entry.getPath(), entry.getType(),
							entry.getName(), entry.isRemote(), entry.isArchive(), app, !darkTheme2);
				}
			});
			holder.root.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press opens the owning note instead of the file. Request code 5
					// identifies that result.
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
}
