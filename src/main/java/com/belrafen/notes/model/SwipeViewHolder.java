/*
 * Base holder that finds the start and end swipe panels, their click areas and icons, and tracks
 * which side is swiped with two public flags. Id 0 means start, 1 end and -1 neither;
 * getSelectedSwipeId prefers start when both flags are set.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class SwipeViewHolder extends RecyclerView.ViewHolder {

    public final View swipeStart;
    public final View swipeStartClick;
    public final ImageView swipeStartIcon;
    public final View swipeEnd;
    public final View swipeEndClick;
    /**
     * Typed as View while swipeStartIcon is an ImageView, so callers need a cast to use image
     * methods on the end icon.
     */
    public final View swipeEndIcon;

    public static int startSwipeId = 0, endSwipeId = 1, noSwipeId = -1;

    public boolean startSwiped = false;
    public boolean endSwiped = false;

    public SwipeViewHolder(View itemView) {
        super(itemView);
        swipeStart = itemView.findViewById(R.id.note_swipe_start);
        swipeStartClick = itemView.findViewById(R.id.swipe_start_click);
        swipeStartIcon = itemView.findViewById(R.id.swipe_start_icon);
        swipeEnd = itemView.findViewById(R.id.note_swipe_end);
        swipeEndClick = itemView.findViewById(R.id.swipe_end_click);
        swipeEndIcon = itemView.findViewById(R.id.swipe_end_icon);
    }

    public int getSelectedSwipeId(){
        if (startSwiped)
            return startSwipeId;
        if (endSwiped)
            return endSwipeId;
        return noSwipeId;
    }

    /**
     * Any id other than startSwipeId, -1 included, sets the end flag.
     */
    public void setSwiped(int id, boolean state){
        if (id == startSwipeId)
            startSwiped = state;
        else
            endSwiped = state;
    }

    /**
     * These lookups treat every id except endSwipeId as the start side, so -1 returns the start
     * views and the start flag.
     */
    public View getSwipeIcon(int id){
        return id == endSwipeId ? swipeEndIcon : swipeStartIcon;
    }

    public View getSwipeView(int id){
        return id == endSwipeId ? swipeEnd : swipeStart;
    }

    public boolean isSwiped(int id) {
        return id == endSwipeId ? endSwiped : startSwiped;
    }
}
