package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.FolderViewHolder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    Context context;
    NotesDatabase db;
    Screens screens;

    @Before
    public void resetApp() {
        Screens.resetApp();
        ActivityEditFolder.editingFolder = null;
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
    }

    /** Starts the app as the launcher does, with the folder counts setting on; returns the folder screen. */
    ActivityFolders startApp() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showFolderCount", true).commit();
        screens = Screens.start(new Intent(context, ActivityLauncher.class));
        screens.follow();
        dismissDialogs();
        return (ActivityFolders) screens.current();
    }

    void dismissDialogs() {
        for (androidx.fragment.app.Fragment f : ((ActivityFolders) screens.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        }
        Screens.settle();
    }

    /** The stored folder of that name, or null. */
    Folder folder(String name) {
        for (Folder folder : db.getCategories(null, null)) {
            if (name.equals(folder.getName())) return folder;
        }
        return null;
    }

    void addNote(String title, Folder folder) {
        Note note = new Note();
        note.setTitle(title);
        SparseArray<String> lines = new SparseArray<>();
        lines.put(0, title);
        note.setLines(lines);
        note.setStyle(folder);
        db.insertNote(note);
    }

    FolderViewHolder row(ActivityFolders activity, String name) {
        RecyclerView list = activity.folderList;
        for (int i = 0; i < list.getChildCount(); i++) {
            FolderViewHolder holder = (FolderViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.name != null && name.contentEquals(holder.name.getText())) return holder;
        }
        return null;
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Returns the finished current screen's result to the one below it, as the system does. */
    void returnResult(Activity caller) {
        Activity done = screens.current();
        assertTrue(done.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(done);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        Shadows.shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        screens.controllers.remove(screens.controllers.size() - 1);
        Screens.settle();
    }

    /** Fills the folder screen's name and picks the colour at the given position. */
    void editFolder(ActivityEditFolder edit, String name, int colour) {
        EditText nameInput = edit.findViewById(R.id.folder_name);
        nameInput.setText(name);
        if (colour >= 0) {
            edit.findViewById(R.id.folder_color).performClick();
            Screens.settle();
            ColorPickerDialog picker = (ColorPickerDialog) edit.getSupportFragmentManager().findFragmentByTag("DialogColorPicker");
            GridView grid = picker.getDialog().findViewById(R.id.dialog_edit_cat_color_picker);
            grid.performItemClick(grid.getChildAt(colour), colour, 0);
            picker.getDialog().findViewById(R.id.dialog_button_positive).performClick();
            Screens.settle();
        }
        edit.findViewById(R.id.button_ok).performClick();
        Screens.settle();
    }

    @Test
    public void newFolderWithNameAndColourIsListedWithItsCount() {
        ActivityFolders folders = startApp();
        folders.buttonNewFolder.performClick();
        ActivityEditFolder edit = (ActivityEditFolder) screens.open(Shadows.shadowOf(folders).peekNextStartedActivityForResult().intent);
        editFolder(edit, "Recipes", 3);
        returnResult(folders);
        assertNotNull(screens.texts(), row(folders, "Recipes"));

        Folder recipes = folder("Recipes");
        assertEquals(3, recipes.getColorIndex());
        addNote("Soup", recipes);
        addNote("Bread", recipes);
        folders = startApp();
        assertEquals("2", row(folders, "Recipes").count.getText().toString());
    }

    @Test
    public void renamingAFolderShowsTheNewName() {
        ActivityFolders folders = startApp();
        int workId = folder("Work").getRowId();
        row(folders, "Work").swipeStartClick.performClick();
        ActivityEditFolder edit = (ActivityEditFolder) screens.open(Shadows.shadowOf(folders).peekNextStartedActivityForResult().intent);
        editFolder(edit, "Office", -1);
        returnResult(folders);
        String texts = screens.texts();
        assertTrue(texts, texts.contains("Office"));
        assertFalse(texts, texts.contains("Work"));
        assertEquals(workId, folder("Office").getRowId());
    }

    @Test
    public void deletingAFolderMovesItsNotes() {
        ActivityFolders folders = startApp();
        addNote("Budget", folder("Work"));
        addNote("Agenda", folder("Work"));
        row(folders, "Work").swipeEndClick.performClick();
        Screens.settle();
        ConfirmDialog confirm = (ConfirmDialog) folders.getSupportFragmentManager().findFragmentByTag("DialogConfirm");
        confirm.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();

        assertNull(folder("Work"));
        assertEquals(2, db.countNotes("_idCat = 1"));
        String texts = screens.texts();
        assertFalse(texts, texts.contains("Work"));
    }

    @Test
    public void tappingAFolderListsOnlyItsNotes() {
        ActivityFolders folders = startApp();
        addNote("Holiday plans", folder("Personal"));
        addNote("Quarterly report", folder("Work"));
        tap(row(folders, "Personal").root);
        screens.follow();
        String texts = screens.texts();
        assertTrue(texts, texts.contains("Holiday plans"));
        assertFalse(texts, texts.contains("Quarterly report"));
    }
}
