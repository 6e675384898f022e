/*
 * Checks layout resources and that chosen controls are really drawn when their screens run under
 * Robolectric. Each test first clears the app's static state with Screens.resetApp. One test scans
 * the raw layout XML files for an id declared twice. The other tests start an activity through
 * Screens and require each named control to have a visible rectangle in the window. The grid test
 * must store its folder, its note and the "gridLayout" setting before the list starts, because the
 * list reads them when it opens.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The layouts: one view per id, and the screens show the controls that come after a placeholder. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() {
        Screens.resetApp();
    }

    /**
     * Passes only when getGlobalVisibleRect finds some part of the view inside the window. The
     * failure message is the view's resource entry name, so a failing check names the id.
     */
    static void assertOnScreen(Activity screen, View view) {
        assertTrue(screen.getResources().getResourceEntryName(view.getId()), view.getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void noLayoutHoldsAnIdTwice() throws IOException {
        // Matches only declarations of the form "@+id/name" and captures the name up to the
        // closing quote, so references such as "@id/name" are not counted.
        Pattern id = Pattern.compile("android:id=\"@\\+id/([^\"]+)\"");
        // The relative path is resolved against the working directory the tests run in.
        for (File layout : new File("src/main/res/layout").listFiles()) {
            // A new set for each file, so the same id may appear in different layouts but not
            // twice in one.
            Set<String> seen = new HashSet<>();
            Matcher ids = id.matcher(new String(Files.readAllBytes(layout.toPath())));
            while (ids.find()) assertTrue(layout.getName() + ": " + ids.group(1), seen.add(ids.group(1)));
        }
    }

    @Test
    public void backupScreenShowsExportImportAndDrive() {
        Activity screen = Screens.start(new Intent(context, ActivityBackupAndRestore2.class)).current();
        for (int control : new int[] {R.id.backup_export, R.id.backup_import, R.id.cnct2bkp}) {
            assertOnScreen(screen, screen.findViewById(control));
        }
    }

    @Test
    public void gridCardShowsTitleAndText() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        // The setting is committed synchronously before the list starts, so the list opens as a
        // grid.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gridLayout", true).commit();
        Activity list = Screens.start(new Intent(context, ActivityMainList.class)).current();

        RecyclerView grid = list.findViewById(R.id.note_grid);
        // Exactly one card is expected because only one note was stored.
        assertEquals(1, grid.getChildCount());
        assertOnScreen(list, grid.getChildAt(0).findViewById(R.id.grid_title));
        assertOnScreen(list, grid.getChildAt(0).findViewById(R.id.grid_text));
    }
}
