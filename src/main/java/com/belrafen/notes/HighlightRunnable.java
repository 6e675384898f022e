/*
 * Runs 800 ms after a press. If the row is not being swiped, the press is still live (pressTime
 * above 0) and neither panel is open, it paints the locked colour and schedules ColorResetRunnable
 * 200 ms later.
 */
package com.belrafen.notes;

import android.os.Handler;
import android.view.View;

import com.belrafen.notes.model.NoteViewHolder;

class HighlightRunnable implements Runnable {
    final SwipeTouchListener swipe;
    final View view;

    HighlightRunnable(SwipeTouchListener swipe, View view) {
        this.swipe = swipe;
        this.view = view;
    }

    @Override
    public void run() {
        if (!swipe.isSwiping && swipe.pressTime > 0 && (!swipe.holder.isSwiped(NoteViewHolder.startSwipeId)) && (!swipe.holder.isSwiped(NoteViewHolder.endSwipeId))) {
            view.setBackgroundColor(swipe.adapter.mainList.lockedBgColor);
            view.invalidate();
            new Handler().postDelayed(new ColorResetRunnable(this), 200);
        }
    }
}
