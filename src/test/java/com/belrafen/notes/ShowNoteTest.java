package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowNoteTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() {
        Screens.resetApp();
    }

    long addNote(String title, String text, String tags) {
        NotesDatabase db = NotesDatabase.getInstance(context);
        db.insertCategory(new Folder("Inbox", 0, 20));
        Note note = new Note();
        note.setTitle(title);
        SparseArray<String> lines = new SparseArray<>();
        lines.put(0, text);
        note.setLines(lines);
        note.setAttachmentsRaw(tags);
        note.setStyle(db.getCategories(null, null).get(0));
        return db.insertNote(note);
    }

    Screens showNote(long id) {
        Intent intent = new Intent(context, ActivityShowNote.class);
        intent.setAction("note_id-" + id);
        return Screens.start(intent);
    }

    @Test
    public void aNoteOpenedByIdShowsTitleTextAndTags() {
        long id = addNote("Shopping list", "milk and bread", "|food|weekly|");
        String texts = showNote(id).texts();
        assertTrue(texts, texts.contains("Shopping list"));
        assertTrue(texts, texts.contains("milk and bread"));
        assertTrue(texts, texts.contains("food"));
        assertTrue(texts, texts.contains("weekly"));
    }
}
