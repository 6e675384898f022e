package com.belrafen.notes;

import com.belrafen.notes.utils.AppPreferences;

/**
 * Restores a row's background after the highlight flash, the note's own colour or the list
 * background.
 */
class ColorResetRunnable implements Runnable {
    final HighlightRunnable highlight;

    ColorResetRunnable(HighlightRunnable highlight) {
        this.highlight = highlight;
    }

    @Override
    public void run() { // reset color
        HighlightRunnable view_to_reset = highlight;
        // The note colour is used only when note colours are enabled and the note's style is
        // visible; otherwise the list background is used.
        if (AppPreferences.cellBgColor && view_to_reset.swipe.note.isStyleVisible()) {
            view_to_reset.view.setBackgroundColor(view_to_reset.swipe.note.getStyleCode());
        } else {
            view_to_reset.view.setBackgroundColor(view_to_reset.swipe.adapter.mainList.backgroundColor);
        }
        highlight.view.invalidate();
    }
}
