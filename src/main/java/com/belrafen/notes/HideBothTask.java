/*
 * Delayed task that hides both jump buttons, unless scrolling has started again since it was
 * posted, in which case they stay.
 */
package com.belrafen.notes;

import android.view.View;

class HideBothTask implements Runnable {
    final ScrollToggleListener toggle;
    HideBothTask(ScrollToggleListener listener) {
        this.toggle = listener;
    }
    @Override
    public void run() {
        if (!toggle.scrolling) {
            toggle.editor.gotoTop.setVisibility(View.GONE);
            toggle.editor.gotoBottom.setVisibility(View.GONE);
        }
    }
}
