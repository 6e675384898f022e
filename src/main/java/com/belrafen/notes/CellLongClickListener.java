/*
 * Highlights a reorder row on long press: onLongClick activates the holder's root view and posts a
 * ResetActivatedRunnable that deactivates it 100 ms later.
 */
package com.belrafen.notes;

import android.os.Handler;
import android.view.View;

class CellLongClickListener implements View.OnLongClickListener {

  final ReorderMediaDialog2.ReorderAdapter.ReorderViewHolder holder;

  CellLongClickListener(ReorderMediaDialog2.ReorderAdapter adapter, ReorderMediaDialog2.ReorderAdapter.ReorderViewHolder holder) {
    this.holder = holder;
  }

  @Override
  public boolean onLongClick(View v) {
    // highlight the item briefly; the long click is not consumed
    holder.rootView.setActivated(true);
    new Handler().postDelayed(new ResetActivatedRunnable(this), 100L);
    return false;
  }
}
