/*
 * Click handler that puts the cursor at the start of the note and scrolls the editor's view up to
 * the text's top.
 */
package com.belrafen.notes;

import android.view.View;

class GotoTopClick implements View.OnClickListener {
    final ScrollShortcutSetup setup;
    GotoTopClick(ScrollShortcutSetup shortcut) {
        this.setup = shortcut;
    }
    @Override
    public void onClick(View v) {
        setup.text.setSelection(0);
        setup.editor.noteScroll.scrollTo(0, setup.text.getTop());
    }
}
