package com.belrafen.notes;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager
		implements CategoryDialog.OnNoteActionListener,
		SelectFolderDialog.DialogListener,
		ShareDialog.OnColorPickedListener,
		BackupDialog.BackupDialogListener,
		PremiumDialog.OnFolderSelectedListener,
		PasswordDialog.OnSortChangedListener,
		OrderDialog.OnRefreshListener {

	ActivityMainList activity = this;

	View emptyView;
	RecyclerView recyclerView;
	View folderBar;


	class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {
		Context context;
		List<Note> notes = null;
		long focusedId = -1;

		LongSparseArray<Integer> labelCounts = new LongSparseArray<>();

		Map<Long, Long> dirtyTimes = null;//id -> original label; null until the first move snapshots it

		Map<Long, Long> labelOverrides;//overrides: id -> effective label while dragging

		List<Note> displayNotesCopy;//working copy reordered by moveItem()

		void moveItem(int fromPos, int toPos) {
			if (dirtyTimes == null) snapshotOrder();//capture original order before first move
			long idA = displayNotesCopy.get(fromPos).getId(),
					idB = displayNotesCopy.get(toPos).getId();
			//effective labels: overrides if already moved, else snapshot
			Long labelA = labelOverrides.containsKey(idA) ? labelOverrides.get(idA)
					: dirtyTimes.get(idA);
			Long labelB = labelOverrides.containsKey(idB) ? labelOverrides.get(idB)
					: dirtyTimes.get(idB);

			// If either note has no label, neither the labels nor the order change.
			if (labelA != null && labelB != null) {
				// Overrides hold only labels that differ from the snapshot, so a note swapped back
				// to its original label leaves no entry.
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
					.append(n.getId());
		}

		@Override
		public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView attaches the view itself; parent only
			// supplies layout params.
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
				// Match by id rather than by reference, so another instance of the same note still
				// removes the stored one; only the first match goes.
				long targetId = note.getId();
				Note toRemove = null;
				for (Note n : notes) {
					if (n.getId() == targetId) {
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
			// Also true when nothing was removed but the list was already null or empty.
			return notes == null ||
					notes.isEmpty();
		}
	}
}
