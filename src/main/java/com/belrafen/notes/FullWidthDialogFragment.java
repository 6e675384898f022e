/*
 * Base dialog fragment that, once started, stops outside touches from closing the dialog and lets
 * its window take input focus. In landscape it widens the window. It also dismisses itself
 * whenever the fragment pauses, and it fills the dialog field that subclasses use in their button
 * handlers.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.utils.AppPreferences;

public class FullWidthDialogFragment extends DialogFragment {

    /**
     * Set in onStart from getDialog(), so it stays null until the first start; subclasses call
     * dismiss on it from their buttons.
     */
    protected Dialog dialog = null;

    @Override
    public void onDestroyView() {
        // When the instance is retained, clearing the dismiss message keeps view teardown from
        // sending the dialog's dismiss callback.
        if ((getDialog() != null) && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on every pause means the dialog never stays open once the fragment leaves the
        // foreground.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog == null) {
            return;
        }
        if (dialog.getWindow() == null) {
            return;
        }

        dialog.setCanceledOnTouchOutside(false);

        // let the dialog window take focus and the soft keyboard
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Resources resources = requireContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if (width > height) {
            // landscape: widen the dialog
            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            // Takes the larger of the dialog_width dimension and five sixths of the screen width
            // minus dp16Px; e.g. 1920 px wide with dp16Px of 48 gives 1600 − 48 = 1552, unless the
            // dimension is larger.
            int dialogWidth = (int) Math.max(resources.getDimension(R.dimen.dialog_width), (width * 5 / 6f - AppPreferences.dp16Px));
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
