package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    Context context;
    NotesDatabase db;

    @Before
    public void resetApp() {
        Screens.resetApp();
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
    }

    long addNote(String title, String tags) {
        return Screens.addNote(db, title, "text of " + title, tags);
    }

    /** The tag chips that ActivityTagSearch shows in its result list, in order. */
    static List<String> listedTags(Activity search) {
        ViewGroup results = search.findViewById(R.id.search_tags);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) tags.add((String) results.getChildAt(i).getTag());
        return tags;
    }

    static View tagChip(Activity search, int parentId, String tag) {
        return ((ViewGroup) search.findViewById(parentId)).findViewWithTag(tag);
    }

    @Test
    public void filterModeListsTagsAndFiltersTheList() {
        addNote("Office plan", "|work|");
        addNote("Budget", "|work|");
        addNote("Garden", "|home|");
        Screens screens = Screens.start(new Intent(context, ActivityMainList.class));
        ActivityMainList list = (ActivityMainList) screens.current();
        assertTrue(screens.texts().contains("Garden"));

        list.findViewById(R.id.button_filter).performClick();
        Screens.settle();
        Screens.dialog(list, "DialogFilters").findViewById(R.id.filter_tag_button).performClick();
        Activity search = screens.follow();
        assertEquals(ActivityTagSearch.class, search.getClass());
        // Most used first: work is on two notes, home on one.
        assertEquals(List.of("work", "home"), listedTags(search));
        ((SearchView) search.findViewById(R.id.tags_searchbox)).setQuery("wo", false);
        Screens.settle();
        assertEquals(List.of("work"), listedTags(search));

        tagChip(search, R.id.search_tags, "work").performClick();
        search.findViewById(R.id.button_ok).performClick();
        screens.returnResult();

        Screens.clickInDialog(list, "DialogFilters", R.id.dialog_button_positive);
        String texts = screens.texts();
        assertTrue(texts, texts.contains("Office plan"));
        assertTrue(texts, texts.contains("Budget"));
        assertFalse(texts, texts.contains("Garden"));
    }

    @Test
    public void chosenTagOrderSortsTheTagList() {
        addNote("Office plan", "|work|");
        addNote("Budget", "|work|");
        addNote("Shed", "|wood|");
        Screens screens = Screens.start(new Intent(context, ActivityTagSearch.class));
        ActivityTagSearch search = (ActivityTagSearch) screens.current();
        // The chosen order sorts what a search finds; the empty search lists the most used.
        ((SearchView) search.findViewById(R.id.tags_searchbox)).setQuery("w", false);
        Screens.settle();
        assertEquals(List.of("work", "wood"), listedTags(search));

        search.findViewById(R.id.icon_header_button).performClick();
        Screens.settle();
        ViewGroup options = (ViewGroup) Screens.dialog(search, "DialogOptions").findViewById(R.id.radio_group);
        options.getChildAt(1).performClick();
        Screens.settle();
        assertEquals(List.of("wood", "work"), listedTags(search));
        assertEquals(1, androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("orderTagsBy", 0));
    }

    /** The tags the editor shows for its note, in order. */
    static List<String> editorTags(Activity editor) {
        ViewGroup chips = editor.findViewById(R.id.note_tag_container);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) tags.add((String) chips.getChildAt(i).getTag());
        return tags;
    }

    static Screens openEditor(Context context, long noteId) {
        Intent intent = new Intent(context, ActivityEditNote.class);
        intent.putExtra("note_id", noteId);
        return Screens.start(intent);
    }

    @Test
    public void pickModeReturnsThePickedTags() {
        long id = addNote("Office plan", "|work|");
        addNote("Garden", "|home|");
        Screens screens = openEditor(context, id);
        Activity editor = screens.current();

        editor.findViewById(R.id.note_add_tags).performClick();
        Activity search = screens.follow();
        assertEquals("|work|", search.getIntent().getStringExtra("tagString"));
        assertTrue(screens.texts().contains("#work"));
        tagChip(search, R.id.search_tags, "home").performClick();
        search.findViewById(R.id.button_ok).performClick();
        assertEquals("work|home", Shadows.shadowOf(search).getResultIntent().getStringExtra("selectedTags"));
        screens.returnResult();

        assertEquals(List.of("work", "home"), editorTags(editor));
    }

    /** From the note's editor, drags a row of the tag reorder dialog, confirms and saves the note. */
    void reorderTags(long id, int from, int to, int steps) {
        Screens screens = openEditor(context, id);
        Activity editor = screens.current();
        editor.findViewById(R.id.note_add_tags).performClick();
        ActivityTagSearch search = (ActivityTagSearch) screens.follow();

        search.findViewById(R.id.reorder_tag_icon).performClick();
        Screens.settle();
        RecyclerView rows = (RecyclerView) Screens.dialog(search, "DialogReorder").findViewById(R.id.dialog_reorder_recycler);
        drag(rows, from, to, steps);
        Screens.clickInDialog(search, "DialogReorder", R.id.dialog_button_positive);
        search.findViewById(R.id.button_ok).performClick();
        screens.returnResult();
        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();
    }

    @Test
    public void reorderedTagsKeepTheirOrderNextTime() {
        long id = addNote("Office plan", "|work|home|");
        reorderTags(id, 1, 0, 4);

        assertEquals("|home|work|", db.getNote(id).getTagsRaw());
        assertEquals(List.of("home", "work"), editorTags(openEditor(context, id).current()));
    }

    /**
     * Long-presses row from and drags it onto row to, as a finger does, the way cut into the
     * given number of moves; 1 is a fast drag.
     */
    static void drag(RecyclerView rows, int from, int to, int steps) {
        View start = rows.getLayoutManager().findViewByPosition(from);
        View end = rows.getLayoutManager().findViewByPosition(to);
        float x = start.getLeft() + 10, y = (start.getTop() + start.getBottom()) / 2f;
        // The dragged row has to pass the target's edge a little before they swap.
        float endY = end.getTop() + (y - start.getTop()) + (to < from ? -5 : 5);
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        // No idling while the finger is down: the helper's edge scrolling would run on.
        // The first move only hands the gesture to the drag helper, which then moves rows.
        for (int step = 0; step <= steps; step++) {
            float stepY = y + (endY - y) * step / steps;
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, stepY, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        Screens.settle();
    }

    @Test
    public void aFastDragOverTwoRowsKeepsTheShownOrder() {
        long id = addNote("Office plan", "|a|b|c|");
        reorderTags(id, 2, 0, 1);

        assertEquals("|c|a|b|", db.getNote(id).getTagsRaw());
    }

    @Test
    public void emptyingTheSearchBoxListsEveryTagAgain() {
        addNote("Office plan", "|work|");
        addNote("Garden", "|home|");
        Activity search = Screens.start(new Intent(context, ActivityTagSearch.class)).current();
        SearchView box = search.findViewById(R.id.tags_searchbox);
        box.setQuery("zz", false);
        Screens.settle();
        assertEquals(List.of(), listedTags(search));

        box.setQuery("", false);
        Screens.settle();
        assertEquals(List.of("work", "home"), listedTags(search));
    }
}
