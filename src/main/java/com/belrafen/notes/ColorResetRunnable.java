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
        // The note colour is used only when note colours are enabled and the note's folder is a
        // subfolder; otherwise the list background is used.
        if (AppPreferences.cellBgColor && highlight.swipe.note.isInSubfolder()) {
            highlight.view.setBackgroundColor(highlight.swipe.note.getFolderLabelColor());
        } else {
            highlight.view.setBackgroundColor(highlight.swipe.adapter.mainList.backgroundColor);
        }
        highlight.view.invalidate();
    }
}
