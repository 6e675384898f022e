/*
 * Tests the notes list screen against a real NotesDatabase holding notes made by the helpers
 * below. Before each test the app's statics are reset and a new database instance is fetched, and
 * after each test that instance is closed. The order matters: the folders, notes and settings a
 * test needs must exist before openList, because the list reads them when it starts. The shared
 * Screens object keeps every opened activity, and clicks go through a helper that settles
 * background work, so each title check sees the finished list.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The notes list (ActivityMainList) and its actions, on notes made through NotesDatabase. */
@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    Context context;
    NotesDatabase db;
    /**
     * JUnit makes a new test object for each test, so this Screens only collects the activities
     * opened within one test.
     */
    Screens screens = new Screens();

    @Before
    public void resetApp() {
        Screens.resetApp();
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
    }

    @After
    public void unpaid() {
        // Closing here means the next test's resetApp and getInstance open a fresh database.
        db.close();
    }

    int addFolder(String name) {
        // The row id returned as a long is narrowed to int, and the tests use it as the folder id.
        return (int) db.insertCategory(new Folder(name, 0, 20));
    }

    long addNote(int folderId, String title, String text, String tags) {
        // If no folder has that id, the note is stored with a null folder.
        Folder inFolder = null;
        for (Folder folder : db.getCategories(null, null)) {
            if (folder.getRowId() == folderId) inFolder = folder;
        }
        return Screens.addNote(db, title, text, tags, inFolder);
    }

    void setting(String key, boolean value) {
        // commit writes synchronously, so a list opened next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    ActivityMainList openList(String extra, Object value) {
        Intent intent = new Intent(context, ActivityMainList.class);
        // An Integer value goes in as an int extra, and any other value is cast to String, so a
        // value of another type throws ClassCastException.
        if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
        else intent.putExtra(extra, (String) value);
        return (ActivityMainList) screens.open(intent);
    }

    static List<String> titles(ActivityMainList list) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's own note list in display order, and gives an empty list while the
        // adapter holds none.
        if (list.listAdapter.notes != null) {
            for (Note note : list.listAdapter.notes) titles.add(note.getTitle());
        }
        return titles;
    }

    /**
     * Uses the first note with that title. Scrolling to it and settling makes the RecyclerView
     * bind that row, so a view holder exists for that position.
     */
    static NoteViewHolder row(ActivityMainList list, String title) {
        int position = titles(list).indexOf(title);
        assertTrue("no row " + title + " in " + titles(list), position > -1);
        list.notesList.scrollToPosition(position);
        Screens.settle();
        return (NoteViewHolder) list.notesList.findViewHolderForAdapterPosition(position);
    }

    static void click(View view) {
        // performClick returns true only if the view has a click listener, so clicking a control
        // that does nothing fails here.
        assertTrue(view.performClick());
        Screens.settle();
    }

    @Test
    public void folderAndTagSelectionListTheirNotes() {
        int home = addFolder("Home");
        int work = addFolder("Work");
        addNote(home, "Groceries", "milk", "|shop|");
        addNote(work, "Report", "numbers", "|office|");
        addNote(work, "Budget", "sums", "|shop|");

        // In the folder view the later-added note comes first. The tag filter is given without
        // bars, yet it matches notes stored with "|shop|" in both folders.
        assertEquals(Arrays.asList("Budget", "Report"), titles(openList("folderId", work)));
        assertEquals(Arrays.asList("Budget", "Groceries"), titles(openList("tagFilter", "shop")));
    }

    @Test
    public void aKeyWithATimeOfDayAndItsClockReadAsTheyShould() {
        Calendar fivePastTwo = Calendar.getInstance();
        fivePastTwo.set(Calendar.HOUR_OF_DAY, 14);
        fivePastTwo.set(Calendar.MINUTE, 5);
        // Today at 14:05. The key built from it must read as the "today" string, and the clock
        // text must be in 24-hour form.
        long key = NoteUtils.toTimestampKey(fivePastTwo.getTimeInMillis(), true);
        assertEquals(context.getString(R.string.today), NoteUtils.formatRelativeDate(context, key, false, false));
        assertEquals("14:05", NoteUtils.formatClockTime(fivePastTwo.getTimeInMillis()));
    }

    @Test
    public void searchFindsANoteByAWordOfItsText() {
        int home = addFolder("Home");
        addNote(home, "Recipe", "bake the bread slowly", null);
        addNote(home, "Trip", "pack the tent", null);
        ActivityMainList list = openList("folderId", home);
        View searchButton = list.fabBar.findViewById(R.id.button_search);

        // Without the search pack the button offers the pack; the store sells it.
        BillingClient.ownedSkus = new ArrayList<>();
        // Without the pack, this click shows a confirm dialog. Its positive button starts the
        // premium screen, follow opens that screen, and buying there succeeds because ownedSkus is
        // an empty list rather than null.
        click(searchButton);
        click(Screens.dialog(list, "DialogConfirm").findViewById(R.id.dialog_button_positive));
        click(screens.follow().findViewById(R.id.premium_search));
        assertTrue(AppPreferences.hasSearchPack);

        // With the pack bought, the same button now opens the search bar instead of the dialog.
        click(searchButton);
        assertEquals(View.VISIBLE, list.searchBar.getVisibility());
        list.searchView.setQuery("bread", false);
        Screens.settle();
        assertEquals(Arrays.asList("Recipe"), titles(list));

        click(list.searchView.findViewById(R.id.search_close_btn));
        // Closing the search restores the whole folder in its usual order.
        assertEquals(Arrays.asList("Trip", "Recipe"), titles(list));
    }

    @Test
    public void filterByStarredAndLongPressClearsIt() {
        int home = addFolder("Home");
        long starred = addNote(home, "Star", "shine", null);
        addNote(home, "Plain", "dull", null);
        // Stars the first note directly in the database before the list opens.
        db.setNoteColumnValue(starred, "star", 1);
        ActivityMainList list = openList("folderId", home);
        View filterButton = list.fabBar.findViewById(R.id.button_filter);

        click(filterButton);
        Dialog filters = Screens.dialog(list, "DialogFilters");
        click(filters.findViewById(R.id.filter_star));
        click(filters.findViewById(R.id.dialog_button_positive));
        assertEquals(Arrays.asList("Star"), titles(list));

        // A long press on the filter button removes the star filter, and the list shows both notes
        // again.
        assertTrue(filterButton.performLongClick());
        Screens.settle();
        assertEquals(Arrays.asList("Plain", "Star"), titles(list));
    }

    @Test
    public void trashThenRestore() {
        setting("useTrashFolder", true);
        int home = addFolder("Home");
        long old = addNote(home, "Old", "stale", null);
        addNote(home, "Keep", "fresh", null);

        ActivityMainList list = openList("folderId", home);
        // The row's swipe-end action is expected to leave the note flagged archived and take it
        // off the folder's list.
        click(row(list, "Old").swipeEndClick);
        assertTrue(db.getNote(old).isArchived());
        assertEquals(Arrays.asList("Keep"), titles(list));

        // Folder id -2 is expected to list the note just removed, and its swipe-start action
        // clears the archived flag.
        list = openList("folderId", -2);
        assertEquals(Arrays.asList("Old"), titles(list));
        click(row(list, "Old").swipeStartClick);
        assertFalse(db.getNote(old).isArchived());
    }

    @Test
    public void moveSelectedNotesToAnotherFolder() {
        int home = addFolder("Home");
        int work = addFolder("Work");
        long plan = addNote(home, "Plan", "steps", null);
        addNote(home, "Stay", "here", null);
        ActivityMainList list = openList("folderId", home);

        // Enters multi-select, picks the move action, ticks one row and confirms with the footer
        // OK, which opens the folder picker.
        click(list.findViewById(R.id.button_multi));
        click(list.findViewById(R.id.button_multi_move));
        click(row(list, "Plan").small);
        click(list.footerOkButton.findViewById(R.id.button_ok));
        Dialog folders = Screens.dialog(list, "DialogSelectFolder");
        RecyclerView rows = folders.findViewById(R.id.dialog_select_recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's tag must be an Integer equal to the folder id. A tag of another type,
            // such as a Long, would never match, so no row would be clicked.
            if (Integer.valueOf(work).equals(rows.getChildAt(i).getTag())) click(rows.getChildAt(i));
        }
        click(folders.findViewById(R.id.dialog_button_positive));

        // The moved note leaves the open folder's list, and only the note that stayed remains.
        assertEquals(work, db.getNote(plan).getFolderId());
        assertEquals(Arrays.asList("Stay"), titles(list));
    }

    @Test
    public void emptyTrashDeletesOnlyTrashedNotes() {
        setting("useTrashFolder", true);
        int home = addFolder("Home");
        long old = addNote(home, "Old", "stale", null);
        long keep = addNote(home, "Keep", "fresh", null);
        // Marks only the first note trashed, directly in the database, so the second note must
        // survive emptying the trash.
        db.setNoteColumnValue(old, "trashed", 1);
        ActivityMainList list = openList("folderId", -2);

        // In the -2 list this button is expected to ask for confirmation and then delete the
        // trashed notes.
        click(list.findViewById(R.id.button_add));
        click(Screens.dialog(list, "DialogConfirm").findViewById(R.id.dialog_button_positive));

        assertNull(db.getNote(old));
        assertEquals("Keep", db.getNote(keep).getTitle());
    }

    @Test
    public void tapOpensTheTappedNote() {
        int home = addFolder("Home");
        addNote(home, "First", "one", null);
        long second = addNote(home, "Second", "two", null);
        ActivityMainList list = openList("folderId", home);

        // Sends real touch events instead of performClick, so the row's own touch handling decides
        // what opens. The started intent must name the note shown, and the -1 default would fail
        // the check.
        Screens.tap(row(list, "Second").small);

        Intent started = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityShowNote.class.getName(), started.getComponent().getClassName());
        assertEquals(second, started.getLongExtra("note_id", -1));
    }

    @Test
    public void deletingOneSelectedNoteForeverLeavesSelectionMode() {
        setting("useTrashFolder", true);
        int home = addFolder("Home");
        long old = addNote(home, "Old", "stale", null);
        addNote(home, "Older", "staler", null);
        db.setNoteColumnValue(old, "trashed", 1);
        // Relies on the second note having the row id right after the first note's id.
        db.setNoteColumnValue(old + 1, "trashed", 1);
        ActivityMainList list = openList("folderId", -2);

        click(list.findViewById(R.id.button_multi));
        click(list.findViewById(R.id.button_multi_delete));
        click(row(list, "Old").small);
        click(list.footerOkButton.findViewById(R.id.button_ok));
        click(Screens.dialog(list, "DialogConfirm").findViewById(R.id.dialog_button_positive));

        assertNull(db.getNote(old));
        assertEquals(Arrays.asList("Older"), titles(list));
        // The fab bar showing again means the list left selection mode after its last selected
        // note was deleted.
        assertEquals(View.VISIBLE, list.fabBar.getVisibility());
    }

    @Test
    public void afterLeavingMultiSelectTheFirstTapOpensTheNote() {
        int home = addFolder("Home");
        long plan = addNote(home, "Plan", "steps", null);
        ActivityMainList list = openList("folderId", home);
        click(list.findViewById(R.id.button_multi));
        click(list.findViewById(R.id.button_multi_move));
        // Back leaves multi-select before any row is ticked. The next tap must open the note
        // rather than tick it.
        list.onBackPressed();
        Screens.settle();

        Screens.tap(row(list, "Plan").small);
        Intent started = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(plan, started.getLongExtra("note_id", -1));
    }

    @Test
    public void emptyingTheSearchBoxAtOnceListsAllNotesAgain() {
        int home = addFolder("Home");
        addNote(home, "Recipe", "bake the bread slowly", null);
        addNote(home, "Trip", "pack the tent", null);
        // Owns the pack before the list opens, so the search button opens the bar directly.
        Screens.ownSkuAndSyncPurchases(context, "p_search");
        ActivityMainList list = openList("folderId", home);
        click(list.fabBar.findViewById(R.id.button_search));
        list.searchView.setQuery("bread", false);
        Screens.settle();
        assertEquals(Arrays.asList("Recipe"), titles(list));

        // Clearing the query without closing the search must bring back every note in the folder.
        list.searchView.setQuery("", false);
        Screens.settle();
        assertEquals(Arrays.asList("Trip", "Recipe"), titles(list));
    }
}
