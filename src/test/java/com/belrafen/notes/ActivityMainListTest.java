package com.belrafen.notes;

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
public class ActivityMainListTest {

    static long addNote(NotesDatabase db, String title, String text) {
        Note note = new Note();
        note.setTitle(title);
        SparseArray<String> lines = new SparseArray<>();
        lines.put(0, text);
        note.setLines(lines);
        note.setStyle(db.getCategories(null, null).get(0));
        return db.insertNote(note);
    }

    @Before
    public void resetApp() {
        Screens.resetApp();
    }

    @Test
    public void listsTheNotesOfTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        NotesDatabase db = NotesDatabase.getInstance(context);
        db.insertCategory(new Folder("Inbox", 0, 20));
        addNote(db, "Shopping list", "milk and bread");
        addNote(db, "Meeting notes", "agenda");

        Screens screens = Screens.start(new Intent(context, ActivityMainList.class));
        String texts = screens.texts();
        assertTrue(texts, texts.contains("Shopping list"));
        assertTrue(texts, texts.contains("Meeting notes"));
    }
}
