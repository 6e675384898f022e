package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    Context context;
    NotesDatabase db;

    @Before
    public void resetApp() {
        Screens.resetApp();
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
        db.insertCategory(new Folder("Inbox", 0, 20));
    }

    static void returnResult(Activity caller, Intent request, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        Screens.settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void typeSectionText(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.sections_container).findViewById(R.id.note_text)).setText(text);
    }

    @Test
    public void newNoteWithTwoTagsIsSavedAndListed() {
        Screens screens = Screens.start(new Intent(context, ActivityMainList.class));
        Activity list = screens.current();
        list.findViewById(R.id.button_add).performClick();
        Intent editRequest = shadowOf(list).peekNextStartedActivityForResult().intent;
        Activity editor = screens.follow();
        assertTrue(editor instanceof ActivityEditNote);

        type(editor, R.id.note_title_edit, "Groceries");
        typeSectionText(editor, "milk and bread");

        // ActivityTagSearch (issue 9) answers pick mode with the picked tags joined by "|".
        editor.findViewById(R.id.note_add_tags).performClick();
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
        assertEquals("|shop|home|", notes.get(0).getAttachmentsRaw());

        returnResult(list, editRequest, editor);
        StringBuilder texts = new StringBuilder();
        Screens.collect(list.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Groceries"));
    }
}
