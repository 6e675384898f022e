/*
 * Checks under Robolectric that ActivityMainList shows the notes stored in NotesDatabase: the test
 * adds an inbox folder and two notes, starts the screen, then looks for both titles in the
 * screen's joined text.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainListTest {

    @Before
    public void resetApp() {
        Screens.resetApp();
    }

    @Test
    public void listsTheNotesOfTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        Screens.addNote(db, "Meeting notes", "agenda");

        Screens screens = Screens.start(new Intent(context, ActivityMainList.class));
        String texts = screens.texts();
        // The joined text is the failure message, so a missing title shows what was listed
        // instead.
        assertTrue(texts, texts.contains("Shopping list"));
        assertTrue(texts, texts.contains("Meeting notes"));
    }
}
