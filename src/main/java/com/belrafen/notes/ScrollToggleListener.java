/*
 * Decides which jump button to show as the note scrolls, and acts only while the editor is
 * resumed. The scrolling flag is shared with the tasks it posts, and each task checks the flag
 * when it runs, so a later scroll event can cancel an earlier decision.
 */
package com.belrafen.notes;

import android.os.Handler;
import android.view.View;

import com.belrafen.notes.utils.AppPreferences;

class ScrollToggleListener implements View.OnScrollChangeListener {
    final ActivityEditNote editor;
    boolean scrolling;
    ScrollToggleListener(ActivityEditNote editor) {
        this.editor = editor;
        scrolling = false;
    }
    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (editor.resumed) {
            float height = editor.noteScroll.getHeight();
            float contentheight = editor.noteScroll.getChildAt(0).getMeasuredHeight();
            // Within dp10Px of the top, or of the last reachable scroll position, both buttons
            // hide at once and no task is posted.
            if (scrollY < AppPreferences.dp10Px || (scrollY > contentheight - height - AppPreferences.dp10Px)) {
                scrolling = false;
                editor.gotoTop.setVisibility(View.GONE);
                editor.gotoBottom.setVisibility(View.GONE);
                return;
            }
            // Moves of dp3Px or less count as standing still, which posts a hide two seconds
            // later; larger moves up or down show the matching button after 50 ms.
            if (scrollY + AppPreferences.dp3Px < oldScrollY) {
                scrolling = true;
                new Handler().postDelayed(new ShowUpperTask(this), 50);
            } else if (scrollY > oldScrollY + AppPreferences.dp3Px) {
                scrolling = true;
                new Handler().postDelayed(new ShowLowerTask(this), 50);
            } else {
                scrolling = false;
                new Handler().postDelayed(new HideBothTask(this), 2000);
            }
        }
    }
}
