/*
 * Drives the folder screens from the launcher under Robolectric. startApp turns the folder count
 * setting on, follows the launcher to ActivityFolders and closes any dialog fragments present at
 * start. Helpers find a stored Folder by name in the database or a laid-out list row by its name
 * text, and editFolder fills in ActivityEditFolder, optionally picks a colour, and confirms. Tests
 * open the edit screen from the intent the folder screen started, return its result, then check
 * both the database and the screen texts.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.FolderViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    Context context;
    NotesDatabase db;
    /**
     * Set by startApp; the helpers read the current activity from it, so startApp must run before
     * them.
     */
    Screens screens;

    @Before
    public void resetApp() {
        Screens.resetApp();
        // editingFolder is static, so it outlives any activity and is cleared here before each
        // test.
        ActivityEditFolder.editingFolder = null;
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
    }

    /** Starts the app as the launcher does, with the folder counts setting on; returns the folder screen. */
    ActivityFolders startApp() {
        // commit writes synchronously, so the setting is in place before the launcher starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showFolderCount", true).commit();
        screens = Screens.startAndFollow(new Intent(context, ActivityLauncher.class));
        // Closes every DialogFragment present at start, so the tests begin with none open.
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
        // Scans all folders in order; the first exact name match wins, so with duplicate names the
        // earliest listed one is returned.
        for (Folder folder : db.getCategories(null, null)) {
            if (name.equals(folder.getName())) return folder;
        }
        return null;
    }

    FolderViewHolder row(ActivityFolders activity, String name) {
        // Only rows currently laid out as children are searched, so a folder scrolled off screen
        // gives null just like a missing one.
        RecyclerView list = activity.folderList;
        for (int i = 0; i < list.getChildCount(); i++) {
            FolderViewHolder holder = (FolderViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Rows without a name view are skipped; contentEquals compares with the CharSequence
            // directly.
            if (holder.name != null && name.contentEquals(holder.name.getText())) return holder;
        }
        return null;
    }

    /** Fills the folder screen's name and picks the colour at the given position. */
    void editFolder(ActivityEditFolder edit, String name, int colour) {
        EditText nameInput = edit.findViewById(R.id.folder_name);
        nameInput.setText(name);
        // A negative colour leaves the colour untouched and changes only the name, as the rename
        // test does with -1.
        if (colour >= 0) {
            edit.findViewById(R.id.folder_color).performClick();
            Screens.settle();
            GridView grid = Screens.dialog(edit, "DialogColorPicker").findViewById(R.id.dialog_edit_cat_color_picker);
            // The same value picks the child view and serves as its position, so it must fall
            // within the grid's laid-out children.
            grid.performItemClick(grid.getChildAt(colour), colour, 0);
            Screens.clickInDialog(edit, "DialogColorPicker", R.id.dialog_button_positive);
        }
        edit.findViewById(R.id.button_ok).performClick();
        Screens.settle();
    }

    @Test
    public void newFolderWithNameAndColourIsListedWithItsCount() {
        ActivityFolders folders = startApp();
        folders.buttonNewFolder.performClick();
        // The started intent is only peeked and opened through Screens, so returnResult can hand
        // the result back to the folder screen.
        ActivityEditFolder edit = (ActivityEditFolder) screens.open(Shadows.shadowOf(folders).peekNextStartedActivityForResult().intent);
        editFolder(edit, "Recipes", 3);
        screens.returnResult();
        assertNotNull(screens.texts(), row(folders, "Recipes"));

        Folder recipes = folder("Recipes");
        assertEquals(3, recipes.getColorIndex());
        Screens.addNote(db, "Soup", "Soup", null, recipes);
        Screens.addNote(db, "Bread", "Bread", null, recipes);
        // The app is started again so the list is rebuilt and counts the two notes added straight
        // to the database.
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
        screens.returnResult();
        String texts = screens.texts();
        assertTrue(texts, texts.contains("Office"));
        assertFalse(texts, texts.contains("Work"));
        // The row id is unchanged, so renaming updated the same folder rather than adding a new
        // one.
        assertEquals(workId, folder("Office").getRowId());
    }

    @Test
    public void deletingAFolderMovesItsNotes() {
        ActivityFolders folders = startApp();
        Screens.addNote(db, "Budget", "Budget", null, folder("Work"));
        Screens.addNote(db, "Agenda", "Agenda", null, folder("Work"));
        // The end-side swipe action asks for confirmation before the folder is deleted.
        row(folders, "Work").swipeEndClick.performClick();
        Screens.settle();
        Screens.clickInDialog(folders, "DialogConfirm", R.id.dialog_button_positive);

        assertNull(folder("Work"));
        // Both notes of the deleted folder are now counted under _idCat 1.
        assertEquals(2, db.countNotes("_idCat = 1"));
        String texts = screens.texts();
        assertFalse(texts, texts.contains("Work"));
    }

    @Test
    public void tappingAFolderListsOnlyItsNotes() {
        ActivityFolders folders = startApp();
        Screens.addNote(db, "Holiday plans", "Holiday plans", null, folder("Personal"));
        Screens.addNote(db, "Quarterly report", "Quarterly report", null, folder("Work"));
        // Tapping the row opens that folder's note list, which follow makes the current screen.
        Screens.tap(row(folders, "Personal").root);
        screens.follow();
        String texts = screens.texts();
        assertTrue(texts, texts.contains("Holiday plans"));
        assertFalse(texts, texts.contains("Quarterly report"));
    }

    @Test
    public void choosingAParentFolderRightAfterFocusingItsSearchDoesNotCrash() {
        ActivityFolders folders = startApp();
        // Marks p_search as owned and syncs purchases before any search control is used.
        Screens.ownSkuAndSyncPurchases(context, "p_search");
        folders.buttonNewFolder.performClick();
        ActivityEditFolder edit = (ActivityEditFolder) screens.open(Shadows.shadowOf(folders).peekNextStartedActivityForResult().intent);
        edit.findViewById(R.id.parent_container).performClick();
        Screens.settle();

        Screens.clickInDialog(edit, "DialogSelectFolder", R.id.dialog_search_button);
        // Focus moves to the search text just before the positive button is clicked, the order
        // this test covers.
        Screens.dialog(edit, "DialogSelectFolder").findViewById(R.id.search_src_text).requestFocus();
        Screens.clickInDialog(edit, "DialogSelectFolder", R.id.dialog_button_positive);
        // Idles the main looper for one second so work posted after the choice runs before the
        // checks.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertNull(Screens.fragment(edit, "DialogSelectFolder"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void emptyingTheFolderSearchAtOnceListsAllFoldersAgain() {
        ActivityFolders folders = startApp();
        Screens.ownSkuAndSyncPurchases(context, "p_search");
        folders.buttonSearch.performClick();
        // Wo matches Work but not Personal, so Personal's row must disappear.
        folders.searchView.setQuery("Wo", false);
        Screens.settle();
        assertNull(screens.texts(), row(folders, "Personal"));

        // Clearing the query straight away must bring every folder back, Personal and Work
        // included.
        folders.searchView.setQuery("", false);
        Screens.settle();
        assertNotNull(screens.texts(), row(folders, "Personal"));
        assertNotNull(screens.texts(), row(folders, "Work"));
    }
}
