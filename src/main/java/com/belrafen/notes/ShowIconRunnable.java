/*
 * Shows again the more icon that matches the sort order and scrolls the list back to the header
 * row.
 */
package com.belrafen.notes;

import android.view.View;

import com.belrafen.notes.utils.AppPreferences;

class ShowIconRunnable implements Runnable {
    final ItemClickListener item;

    ShowIconRunnable(ItemClickListener item) {
        this.item = item;
    }

    @Override
    public void run() {
        if (AppPreferences.filterOrderAscending) {
            item.holder.headerCategoryMore.setVisibility(View.VISIBLE);
        } else {
            item.holder.headerMore.setVisibility(View.VISIBLE);
        }
        item.adapter.mainList.notesList.scrollToPosition(item.holder.selectedPosition);
    }
}
