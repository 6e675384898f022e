/*
 * Runs once the note text has been laid out, since it reads the text's height and line count. For
 * long notes it shows the go-to-top and go-to-bottom sections and wires their clicks. Then it
 * either hides the advanced editor and focuses the title, or hides the keyboard, depending on a
 * preference.
 */
package com.belrafen.notes;

import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;

class ScrollShortcutSetup implements Runnable {
    final ActivityEditNote editor;
    final EditText text;
    final ConstraintLayout layout;
    ScrollShortcutSetup(ActivityEditNote editor, EditText text, ConstraintLayout layout) {
        this.editor = editor;
        this.text = text;
        this.layout = layout;
    }

    @Override
    public void run() {
        int height = text.getHeight();
        // A note counts as long above 20 lines, or, when the height limit is on, when it is taller
        // than 1.5 × maxEditHeight; a maxEditHeight of 400 gives 3 * 400 / 2 = 600 px.
        if (text.getLineCount() > 20 || (AppPreferences.advancedLimitEditTextHeight && (height > 3*editor.maxEditHeight/2))) {
            View gotoTopView = layout.findViewById(R.id.section_goto_top);
            View gotoBottomView = layout.findViewById(R.id.section_goto_bottom);
            gotoTopView.setVisibility(View.VISIBLE);
            gotoBottomView.setVisibility(View.VISIBLE);
            gotoTopView.setOnClickListener(new GotoTopClick(this));
            gotoBottomView.setOnClickListener(new GotoBottomClick(this));
        }

        if (AppPreferences.noteKeyboardFocus) {
            editor.hideAdvancedEditor();
            editor.titleEdit.requestFocus();
        } else {
            editor.hideKeyboard();
        }
    }
}
