/*
 * Click handler that moves the cursor to the end of the note and scrolls the editor's view down to
 * the text's bottom edge.
 */
package com.belrafen.notes;

import android.view.View;

class GotoBottomClick implements View.OnClickListener {
    final ScrollShortcutSetup setup;
    GotoBottomClick(ScrollShortcutSetup shortcut) {
        this.setup = shortcut;
    }
    @Override
    public void onClick(View v) {
        setup.text.setSelection(setup.text.getText().length());
        setup.editor.noteScroll.scrollTo(0, setup.text.getBottom());
    }
}
