/*
 * Remembers whether a Back key event reached this field before the input method handled it, and
 * lets a caller read that once.
 */
package com.belrafen.notes.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class SmartEditText extends androidx.appcompat.widget.AppCompatEditText {

    boolean backPressed = false;

    public SmartEditText(Context context) {
        super(context);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads and clears the flag, so a second call after one press returns false.
     */
    public boolean consumeBackPressed() {
        boolean wasBackPressed = backPressed;
        if (wasBackPressed) {
            backPressed = false;
        }
        return wasBackPressed;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checks only the key code, so both the down and up events of one Back press set the flag.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backPressed = true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
