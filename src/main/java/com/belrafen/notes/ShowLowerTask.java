/*
 * Posted task that shows only the go-to-bottom button, and does nothing if scrolling stopped after
 * it was posted.
 */
package com.belrafen.notes;

import android.view.View;

class ShowLowerTask implements Runnable {
    final ScrollToggleListener toggle;
    ShowLowerTask(ScrollToggleListener listener) {
        this.toggle = listener;
    }
    @Override
    public void run() {
        if (toggle.scrolling) {
            toggle.editor.gotoTop.setVisibility(View.GONE);
            toggle.editor.gotoBottom.setVisibility(View.VISIBLE);
        }
    }
}
