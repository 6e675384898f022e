/*
 * Drives the note editor under Robolectric, either from the main list or started directly with
 * intent extras, by typing into views and answering dialogs and for-result activities, then checks
 * what the NotesDatabase singleton stored. Every test starts from resetApp, which resets the app
 * through Screens and adds the inbox folder. The helpers type and typeSectionText write straight
 * into EditText views, and openEditor starts ActivityEditNote on its own. Screens carries a test
 * from one activity to the next with follow and back with returnResult. After a click, the tests
 * call Screens.settle before reading the database or dialog state.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    Context context;
    /**
     * Fetched in resetApp after Screens.resetApp, so each test uses the instance obtained after
     * the reset.
     */
    NotesDatabase db;

    @Before
    public void resetApp() {
        Screens.resetApp();
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
        // Later code such as getCategories(...).get(0) in the media test needs at least one stored
        // folder, which this provides.
        Screens.addInboxFolder(db);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The lookup starts at sections_container, so note_text resolves to the first match inside the
     * sections; getLine(0) later reads back what is typed here.
     */
    static void typeSectionText(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.sections_container).findViewById(R.id.note_text)).setText(text);
    }

    @Test
    public void newNoteWithTwoTagsIsSavedAndListed() {
        Screens screens = Screens.start(new Intent(context, ActivityMainList.class));
        Activity list = screens.current();
        // The add button on the list starts the editor, and follow moves the test onto that new
        // activity.
        list.findViewById(R.id.button_add).performClick();
        Activity editor = screens.follow();
        assertTrue(editor instanceof ActivityEditNote);

        type(editor, R.id.note_title_edit, "Groceries");
        typeSectionText(editor, "milk and bread");

        // ActivityTagSearch answers pick mode with the picked tags joined by "|".
        editor.findViewById(R.id.note_add_tags).performClick();
        // The tag picker was started for a result; the intent must carry an empty tagString
        // because no tags are picked yet, and the test then answers with two tags.
        ShadowActivity.IntentForResult tagRequest = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(14, tagRequest.requestCode);
        assertEquals("", tagRequest.intent.getStringExtra("tagString"));
        shadowOf(editor).receiveResult(tagRequest.intent, Activity.RESULT_OK, new Intent().putExtra("selectedTags", "shop|home"));

        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();
        assertTrue(editor.isFinishing());

        List<Note> notes = db.getNotes(null, 10, 0);
        assertEquals(1, notes.size());
        assertEquals("Groceries", notes.get(0).getTitle());
        assertEquals("milk and bread", notes.get(0).getLine(0));
        // Stored tags get a bar at both ends, so the answer shop|home is saved as |shop|home|.
        assertEquals("|shop|home|", notes.get(0).getTagsRaw());
        // Both tags are counted in the note's folder.
        assertEquals(2, db.searchTags("", "_idCat = " + notes.get(0).getFolderId()).size());

        // Returning delivers the editor's result to the list; the texts gathered from the list's
        // decor view must then include the new title.
        screens.returnResult();
        StringBuilder texts = new StringBuilder();
        Screens.collect(list.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Groceries"));
    }

    @Test
    public void theFirstNoteWakesTheListButtons() {
        Screens screens = Screens.start(new Intent(context, ActivityMainList.class));
        Activity list = screens.current();
        list.findViewById(R.id.button_add).performClick();
        Activity editor = screens.follow();
        type(editor, R.id.note_title_edit, "First");
        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();
        screens.returnResult();

        // The check is that, once the first note is saved and the filter button clicked,
        // Screens.dialog finds a DialogFilters dialog.
        list.findViewById(R.id.button_filter).performClick();
        Screens.settle();
        Screens.dialog(list, "DialogFilters");
    }

    static Activity openEditor(Intent intent) {
        // The intent's component is replaced with ActivityEditNote, so extras such as note_id or
        // cloneNote reach the editor without going through the list.
        return Screens.start(intent.setClass(RuntimeEnvironment.getApplication(), ActivityEditNote.class)).current();
    }

    @Test
    public void editingChangesTheNote() {
        long id = Screens.addNote(db, "Old title", "old text");
        Activity editor = openEditor(new Intent().putExtra("note_id", id));
        assertEquals("Old title", ((EditText) editor.findViewById(R.id.note_title_edit)).getText().toString());

        type(editor, R.id.note_title_edit, "New title");
        typeSectionText(editor, "new text");
        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();

        Note note = db.getNote(id);
        assertEquals("New title", note.getTitle());
        assertEquals("new text", note.getLine(0));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result carries folderId, which must equal the folder of the stored note.
        assertEquals(note.getFolderId(), shadowOf(editor).getResultIntent().getIntExtra("folderId", 0));
    }

    @Test
    public void aCloneIsASecondNote() {
        long id = Screens.addNote(db, "Recipe", "flour");
        // With cloneNote set, saving without edits must leave two notes with the same title and
        // first line, so the original is kept alongside the copy.
        Activity editor = openEditor(new Intent().putExtra("note_id", id).putExtra("cloneNote", true));
        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();

        List<Note> notes = db.getNotes(null, 10, 0);
        assertEquals(2, notes.size());
        assertEquals("Recipe", notes.get(0).getTitle());
        assertEquals("Recipe", notes.get(1).getTitle());
        assertEquals("flour", notes.get(0).getLine(0));
        assertEquals("flour", notes.get(1).getLine(0));
    }

    @Test
    public void theDateDialogSetsTheNoteDate() {
        Activity editor = openEditor(new Intent());
        type(editor, R.id.note_title_edit, "Dated");
        // The set-date button opens DialogCalendar, the dialog whose neutral button is clicked
        // next.
        editor.findViewById(R.id.note_set_date).performClick();
        Screens.settle();
        // The calendar's "text" button swaps to the typed date input.
        Screens.clickInDialog(editor, "DialogCalendar", R.id.dialog_button_neutral);
        Dialog dateInput = Screens.dialog(editor, "DialogDateInput");
        ((EditText) dateInput.findViewById(R.id.input_year)).setText("2020");
        ((EditText) dateInput.findViewById(R.id.input_month)).setText("03");
        ((EditText) dateInput.findViewById(R.id.input_day)).setText("15");
        Screens.clickInDialog(editor, "DialogDateInput", R.id.dialog_button_positive);

        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();
        List<Note> notes = db.getNotes(null, 10, 0);
        // The date is stored as the start key in yyyymmdd form: year 2020, month 03 and day 15
        // give 20200315.
        assertEquals(20200315L, notes.get(0).getStartKey());
    }

    @Test
    public void theOlderCalendarsTextButtonOpensTheTypedDateInput() {
        // Up to API 22 the editor opens this picker instead of the newer calendar.
        ActivityEditNote editor = (ActivityEditNote) openEditor(new Intent());
        // The older picker is built and shown by hand with setEditor, so this path is tested
        // whatever API level the test runs on.
        DatePickerFragment picker = new DatePickerFragment();
        picker.setEditor(editor);
        picker.show(editor.getSupportFragmentManager(), "DialogOldDatePicker");
        Screens.settle();
        ((AlertDialog) Screens.dialog(editor, "DialogOldDatePicker")).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.settle();
        // Its neutral button must leave a DialogDateInput fragment in the editor.
        assertNotNull(Screens.fragment(editor, "DialogDateInput"));
    }

    @Test
    public void leavingWithNothingTypedAddsNoNote() {
        Activity editor = openEditor(new Intent());
        editor.onBackPressed();
        Screens.settle();
        // First time back is pressed the editor asks what back should do: save.
        Screens.clickInDialog(editor, "DialogConfigBackButton", R.id.option_save);
        // Confirming the save choice finishes the editor, and since nothing was typed no note is
        // inserted.
        Screens.clickInDialog(editor, "DialogConfigBackButton", R.id.dialog_button_positive);

        assertTrue(editor.isFinishing());
        assertEquals(0, db.getNotes(null, 10, 0).size());
    }

    @Test
    public void discardingAnEditAsksFirstAndKeepsTheNote() {
        long id = Screens.addNote(db, "Kept", "as it was");
        Activity editor = openEditor(new Intent().putExtra("note_id", id));
        // Back discards (pref 68 = 1) after a confirmation (pref 73).
        AppPreferences.setIntPref(editor, 68, 1);
        AppPreferences.setBooleanPref(editor, 73, true);
        type(editor, R.id.note_title_edit, "Changed");
        editor.onBackPressed();
        Screens.settle();
        // The confirmation keeps the editor open until its positive button is clicked.
        assertFalse(editor.isFinishing());
        Screens.clickInDialog(editor, "DialogConfirm", R.id.dialog_button_positive);

        assertTrue(editor.isFinishing());
        // The title stays Kept, so the typed Changed was thrown away.
        assertEquals("Kept", db.getNote(id).getTitle());
    }

    @Test
    public void aFastMediaDragOverTwoRowsIsSavedInTheShownOrder() throws Exception {
        List<String> pictures = new ArrayList<>();
        // Creates three picture files, IMG_1 to IMG_3, keeping their returned strings in creation
        // order.
        for (int i = 1; i <= 3; i++) pictures.add(Screens.picture(context, "IMG_" + i + ".png"));
        Note note = Screens.newNote("Photos", "three of them", null, db.getCategories(null, null).get(0));
        // The pictures are attached to section 0 before the insert, so the editor opens with them
        // in the order 0, 1, 2.
        Screens.setMedia(note, 0, pictures);
        long id = db.insertNote(note);
        Activity editor = openEditor(new Intent().putExtra("note_id", id));

        editor.findViewById(R.id.section_reorder_media).performClick();
        Screens.settle();
        RecyclerView rows = Screens.dialog(editor, "DialogReorderMedia").findViewById(R.id.dialog_reorder_recycler);
        // The drag must end with the order the last line checks: the third picture first, then the
        // first and second.
        TagsTest.drag(rows, 2, 0, 1);
        Screens.clickInDialog(editor, "DialogReorderMedia", R.id.dialog_button_positive);
        // The dialog's positive button alone is not checked; the editor's OK is clicked before the
        // stored list is read.
        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();

        assertEquals(List.of(pictures.get(2), pictures.get(0), pictures.get(1)), db.getNote(id).getUriList(0));
    }
}
