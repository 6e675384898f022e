/*
 * Handles a tap on a label header: the view's tag is the label id, and labelCounts gives how many
 * rows the group spans from the header's selectedPosition. Membership in labelIds is toggled;
 * adding hides the header's more icon, removing brings it back through ShowIconRunnable after 100
 * ms. The group's rows are then redrawn one by one, so position 5 with count 3 refreshes rows 5, 6
 * and 7.
 */
package com.belrafen.notes;

import android.os.Handler;
import android.view.View;

import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;

class ItemClickListener implements View.OnClickListener {
    final NoteViewHolder holder;
    final ActivityMainList.NoteAdapter adapter;

    ItemClickListener(ActivityMainList.NoteAdapter adapter, NoteViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
    @Override
    public void onClick(View v) {
        this.adapter.mainList.hideMultiSelectBar();
        if (this.adapter.labelCounts != null) {
            Long labelId = (Long) v.getTag();
            if (labelId != null) {
                Integer labelCounter = this.adapter.labelCounts.get(labelId);
                if (labelCounter != null) {
                    int listEnd = holder.selectedPosition + labelCounter;
                    boolean unSelect = false;
                    if (!this.adapter.labelIds.remove(labelId)) {
                        this.adapter.labelIds.add(labelId);
                        if (AppPreferences.filterOrderAscending) {
                            holder.headerCategoryMore.setVisibility(View.GONE);
                        } else {
                            holder.headerMore.setVisibility(View.GONE);
                        }
                        if (!this.adapter.mainList.loadingMore) {
                            int fullCount = this.adapter.getItemCount();
                            // With over 30 items and fewer than 30 after the group, such as 50
                            // items and listEnd 25, more items are loaded and the row refresh is
                            // skipped; loadingMore keeps a second load from starting.
                            if (fullCount > 30 && (fullCount - listEnd) < 30) {
                                this.adapter.mainList.loadingMore = true;
                                this.adapter.mainList.loadMoreItems(true);
                                unSelect = true;
                            }
                        }
                    } else {
                        new Handler().postDelayed(new ShowIconRunnable(this), 100);
                    }
                    if (!unSelect) {
                        for (int i = holder.selectedPosition;
                             i < listEnd;
                             i++) {
                            this.adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    }
}
