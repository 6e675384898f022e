/*
 * Robolectric tests for what happens at start: seeding the default folders, opening a note from
 * the launcher action, the app lock and private notes, and the rate dialog. restartApp runs before
 * and after each test and also inside tests. After each restart, state has to come back from
 * stored settings and the database rather than from statics. Paid packs are taken through the
 * premium screen's restore path, with BillingClient.ownedSkus setting which products count as
 * owned. Password dialogs are filled in and confirmed through their DialogPwd fragment.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.belrafen.notes.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartAndLockTest {

    Context context = RuntimeEnvironment.getApplication();

    /** A new process: new database connection, settings loaded again, private notes locked. */
    static void restartApp() {
        Screens.resetApp();
        // Cleared as well, so private notes are hidden after every restart until the password is
        // entered again.
        AppPreferences.showPrivateNotes = false;
    }

    @Before
    public void setUp() {
        restartApp();
    }

    @After
    public void unpay() {
        restartApp();
    }

    /** Starts the app as the launcher does and follows it to the screen that stays open. */
    Screens launch(String action) {
        // A null action starts the app as an ordinary launch. "note_id-" plus an id opens that
        // note directly.
        return Screens.startAndFollow(new Intent(context, ActivityLauncher.class).setAction(action));
    }

    /** Owns the SKU in the store stand-in and restores it through the premium screen. */
    void buy(String sku) {
        BillingClient.ownedSkus = new ArrayList<>(Collections.singletonList(sku));
        ActivityPremium premium = (ActivityPremium) Screens.start(new Intent(context, ActivityPremium.class)).current();
        // Restoring reads ownedSkus through the billing client. Settling lets its callbacks run,
        // so the pack is recorded before the test goes on.
        premium.restorePurchases(null);
        Screens.settle();
    }

    static void enterPassword(Activity activity, String password) {
        ((EditText) Screens.dialog(activity, "DialogPwd").findViewById(R.id.dialog_pwd_edit)).setText(password);
        Screens.clickInDialog(activity, "DialogPwd", R.id.dialog_button_positive);
    }

    @Test
    public void firstStartSeedsTheDefaultFoldersOnce() {
        String[] defaults = context.getResources().getStringArray(R.array.default_cats);
        Screens screens = launch(null);
        assertTrue(screens.current() instanceof ActivityFolders);
        // The last name in the default array must be on screen, which shows the seeding ran all
        // the way to its end.
        assertTrue(screens.texts(), screens.texts().contains(defaults[defaults.length - 1]));
        assertEquals(defaults.length, NotesDatabase.getInstance(context).getCategories(null, null).size());

        restartApp();
        launch(null);
        // The count is unchanged after a second launch in a fresh process, so seeding does not add
        // the folders again.
        assertEquals(defaults.length, NotesDatabase.getInstance(context).getCategories(null, null).size());
    }

    @Test
    public void noteIdActionOpensThatNote() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk");
        // There are two notes, so opening the second by its id shows that the id is honored and
        // the screen did not simply pick the first note.
        long id = Screens.addNote(db, "Meeting notes", "agenda");

        Screens screens = launch("note_id-" + id);
        assertTrue(screens.current() instanceof ActivityShowNote);
        assertTrue(screens.texts(), screens.texts().contains("Meeting notes"));
    }

    @Test
    public void appLockAsksForThePasswordAtStart() {
        buy("p_applock");
        // Restarting after the purchase makes the pack flag load from storage, as the next line
        // checks.
        restartApp();
        Activity config = Screens.start(new Intent(context, ActivityConfig.class)).current();
        assertTrue(AppPreferences.hasAppLockPack);
        config.findViewById(R.id.config_applock).performClick();
        Screens.settle();
        enterPassword(config, "1234");
        enterPassword(config, "1234");
        assertTrue(AppPreferences.useAppLock);

        restartApp();
        Screens screens = launch(null);
        ActivityLockApp lock = (ActivityLockApp) screens.current();
        ((EditText) lock.findViewById(R.id.edit_lock_pwd)).setText("4321");
        lock.findViewById(R.id.unlock_button).performClick();
        Screens.settle();
        // A wrong password leaves the lock screen open and shows the contact button.
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.contact_button).getVisibility());

        ((EditText) lock.findViewById(R.id.edit_lock_pwd)).setText("1234");
        lock.findViewById(R.id.unlock_button).performClick();
        Screens.settle();
        assertTrue(lock.isFinishing());
        // The right password finishes the lock screen and goes on to the folder screen that a
        // normal launch reaches.
        assertTrue(screens.follow() instanceof ActivityFolders);
    }

    @Test
    public void privateNoteIsHiddenUntilUnlocked() {
        buy("p_private");
        restartApp();
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Diary", "secret");
        Screens.addNote(db, "Groceries", "milk");

        // set the private password from the list's private mode and mark "Diary" private
        ActivityMainList list = (ActivityMainList) Screens.start(new Intent(context, ActivityMainList.class)).current();
        list.findViewById(R.id.button_multi).performClick();
        // In multi-select mode the private button first asks the user to set the private password,
        // before any note is marked.
        list.findViewById(R.id.button_multi_private).performClick();
        Screens.settle();
        enterPassword(list, "password1");
        enterPassword(list, "password1");
        RecyclerView rows = list.findViewById(R.id.note_list);
        // Only rows currently laid out are searched, and the small cell of the row titled "Diary"
        // is clicked to select it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.cell_note_small_title);
            if (title != null && title.getText().toString().equals("Diary"))
                rows.getChildAt(i).findViewById(R.id.cell_note_small).performClick();
        }
        // OK in the footer marks the selected notes as private.
        list.findViewById(R.id.footer_ok).findViewById(R.id.button_ok).performClick();
        Screens.settle();

        restartApp();
        String texts = Screens.start(new Intent(context, ActivityMainList.class)).texts();
        // After a restart the private note is hidden while the other note still shows.
        assertFalse(texts, texts.contains("Diary"));
        assertTrue(texts, texts.contains("Groceries"));

        Activity config = Screens.start(new Intent(context, ActivityConfig.class)).current();
        config.findViewById(R.id.config_private).performClick();
        Screens.settle();
        // Entering the password from the Config private row unlocks private notes, so a list
        // started afterwards shows the diary again.
        enterPassword(config, "password1");
        texts = Screens.start(new Intent(context, ActivityMainList.class)).texts();
        assertTrue(texts, texts.contains("Diary"));
    }

    @Test
    public void rateDialogShowsOnceItsDateHasCome() {
        // A user of some years, online, whose rating date has passed.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("installationDate", 20200101)
                .putInt("lastUpDate", 111).putInt("rateDate", 20200201).commit();
        AppPreferences.showWelcome = false;
        // Grants network state access so the app can check that it is online before offering the
        // rating.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);

        Activity folders = launch(null).current();
        // The rate dialog is shown under the DialogOptions tag on the folder screen that the
        // launch reaches.
        assertTrue(Screens.fragment(folders, "DialogOptions") instanceof RateAppDialog);
    }
}
