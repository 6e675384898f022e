/*
 * Robolectric tests that drive the settings screens by clicking their views and then check what
 * the app stored or showed. The checks cover shared preferences, the notes database, which
 * activities open and the theme they end up with. Every test starts from Screens.resetApp, and
 * AppCompat's default night mode is reset both before and after each test, because it is
 * process-wide and a dark choice would otherwise carry into later tests. Dialogs are looked up by
 * fragment tag only after Screens.settle, so that the transaction showing them has run.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used to build intents and to read the default shared
     * preferences.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() {
        Screens.resetApp();
        // Reset before the test as well as after it, so a night mode left by an earlier test class
        // cannot change how these screens are themed.
        resetNightMode();
    }

    @After
    public void unpay() {
        resetNightMode();
    }

    /** AppCompat keeps the night mode in a static. */
    static void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static Dialog dialog(Activity activity, String tag) {
        // The click that shows a dialog only queues its fragment transaction. Settling first lets
        // the dialog be found under its tag instead of missing it.
        Screens.settle();
        return Screens.dialog(activity, tag);
    }

    @Test
    public void gridLayoutChosenInConfigIsStoredAndReadByTheList() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        Activity config = Screens.start(new Intent(context, ActivityConfig.class)).current();

        // Opens the layout chooser. In its radio group, child 1 is the option that must store
        // gridLayout as true, as the assertion below checks.
        config.findViewById(R.id.config_layout).performClick();
        ViewGroup options = dialog(config, "DialogOptions").findViewById(R.id.radio_group);
        options.getChildAt(1).performClick();
        Screens.settle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gridLayout", false));

        // Cleared before the list screen starts, so that screen begins without a cached
        // installation date.
        AppPreferences.installationDate = null;
        Activity list = Screens.start(new Intent(context, ActivityMainList.class)).current();
        // The list reads the stored gridLayout preference at start, so the grid view being visible
        // shows that the value written above was picked up.
        assertEquals(View.VISIBLE, list.findViewById(R.id.note_grid).getVisibility());
    }

    @Test
    public void deleteAllEmptiesTheNotes() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        Activity config = Screens.start(new Intent(context, ActivityConfig.class)).current();

        config.findViewById(R.id.config_delete_all).performClick();
        // Deleting everything takes two steps: the checkbox dialog first, then a confirmation.
        // Both positive buttons must be clicked in this order before anything is deleted.
        dialog(config, "DialogCheckboxes").findViewById(R.id.dialog_button_positive).performClick();
        dialog(config, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();
        // A last note id of 0 means the notes table no longer holds the note added above.
        assertEquals(0, db.getLastNoteId());
    }

    @Test
    public void menuOpensEachOfItsPages() {
        Screens screens = Screens.start(new Intent(context, ActivityMenu.class));
        Activity menu = screens.current();
        // These three arrays run in parallel and are read at the same index: the menu row clicked,
        // the activity class it must open, and the fragment that page must host. A null fragment
        // means that page hosts none that is checked.
        int[] rows = {R.id.config_config, R.id.config_howto, R.id.config_feedback, R.id.config_premium,
                R.id.menu_damapio, R.id.menu_updates};
        Class<?>[] pages = {ActivityConfig.class, ActivityConfigFrame.class, ActivityConfigFrame.class,
                ActivityPremium.class, ActivityDamapio.class, ActivityConfigFrame.class};
        Class<?>[] fragments = {null, HowToConfigFragment.class, FeedbackFragment.class, null, null,
                UpdatesConfigFragment.class};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            // Returns the activity started by the click, so each row is checked against the screen
            // it really opened.
            Activity page = screens.follow();
            assertEquals(pages[i], page.getClass());
            if (fragments[i] != null) {
                // The frame activity serves several rows. Its frag_container fragment is what
                // tells how-to, feedback and updates apart, and a non-null view shows that the
                // fragment was created and laid out.
                Fragment shown = ((AppCompatActivity) page).getSupportFragmentManager().findFragmentById(R.id.frag_container);
                assertEquals(fragments[i], shown.getClass());
                assertNotNull(shown.getView());
            }
        }
    }

    static boolean night(Activity activity) {
        // Masks uiMode down to its night bits. For example, a configuration in night mode compares
        // equal to UI_MODE_NIGHT_YES, whatever the other bits hold.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void darkChosenInConfigDarkensConfigAndTheListBeneath() {
        Screens screens = Screens.startAndFollow(new Intent(context, ActivityLauncher.class));
        // The launcher hands off to the list, which is the last controller. Pausing and stopping
        // it leaves it in the background beneath Config, the way it would sit on a device.
        ActivityController<? extends Activity> list = screens.controllers.get(screens.controllers.size() - 1);
        list.pause().stop();
        screens.open(new Intent(context, ActivityConfig.class)).findViewById(R.id.config_color_theme).performClick();
        ActivityController<? extends Activity> config = screens.controllers.get(screens.controllers.size() - 1);
        // Config is stopped in turn beneath the color screen that the theme row opens. Both
        // screens below can then be brought back later to see whether they pick up the dark theme.
        config.pause().stop();
        Activity themeColors = screens.follow();
        // Screens created from the choice on: the screen itself and those beneath it.
        Map<String, Integer> created = new HashMap<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                created.merge(activity.getClass().getSimpleName(), 1, Integer::sum);
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // Choosing dark must darken the color screen right away. After OK it must finish that
        // screen and store colorScheme as 2.
        themeColors.findViewById(R.id.color_scheme_dark).performClick();
        Screens.settle();
        assertTrue(night(screens.current()));
        screens.current().findViewById(R.id.button_ok).performClick();
        assertTrue(screens.current().isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("colorScheme", 0));
        // The finished color screen is destroyed by hand so that the screen below it can be
        // resumed.
        screens.controllers.get(screens.controllers.size() - 1).pause().stop().destroy();

        // Config is restarted from its stopped state, as when the screen above it closes. It must
        // come back in night mode and not keep its old configuration.
        config.restart().resume();
        Screens.settle();
        assertTrue(night(config.get()));
        config.pause().stop().destroy();
        list.restart().resume();
        Screens.settle();
        assertTrue(night(list.get()));
        assertTrue(AppPreferences.nightMode);
        // The resolved background attribute must differ from white, so the list's colors change
        // along with the night flag.
        assertNotEquals(Color.WHITE, AppPreferences.resolveColorAttr(list.get(), R.attr.themeColorBg));
        // No screen class may be created more than twice after the choice. The map is passed as
        // the message, so a failure shows the counts.
        assertTrue(created.toString(), Collections.max(created.values()) <= 2);
    }

    /** Owns the text styles pack through the premium screen, then opens the title style from Config. */
    Activity titleStyleFromConfig(Screens screens) {
        // An empty list of owned products is set before the premium screen runs, so the purchase
        // flow starts from nothing owned.
        BillingClient.ownedSkus = new ArrayList<>();
        screens.open(new Intent(context, ActivityPremium.class)).findViewById(R.id.premium_text_styles).performClick();
        Screens.settle();
        screens.open(new Intent(context, ActivityConfig.class)).findViewById(R.id.default_style_title).performClick();
        // Returns the text style screen that the default title style row starts.
        return screens.follow();
    }

    @Test
    public void textStyleChosenComesBackToConfigAndIsStored() {
        Screens screens = new Screens();
        Activity textStyle = titleStyleFromConfig(screens);
        RecyclerView fonts = textStyle.findViewById(R.id.fonts_list);
        // A RecyclerView binds only rows it has laid out, so position 6 is scrolled into view and
        // settled first. Without that, findViewHolderForAdapterPosition would return null.
        fonts.scrollToPosition(6);
        Screens.settle();
        fonts.findViewHolderForAdapterPosition(6).itemView.performClick();
        textStyle.findViewById(R.id.italic_text).performClick();
        Screens.settle();
        // Checks that the lobster font loads and is not the sans-serif fallback, so the style
        // being saved uses a font that exists.
        assertNotEquals(Typeface.SANS_SERIF, NoteUtils.getTypeface(textStyle, "lobster"));
        textStyle.findViewById(R.id.button_ok).performClick();
        dialog(textStyle, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();
        assertTrue(textStyle.isFinishing());

        // Delivers the text style screen's result to Config. Config stores the style in two
        // places, the static field and the preference, which must then match.
        screens.returnResult();
        assertEquals("lobster|1|0|5|1|1|0", AppPreferences.defaultTitleStyle);
        assertEquals("lobster|1|0|5|1|1|0", PreferenceManager.getDefaultSharedPreferences(context).getString("defaultTitleStyle", ""));
    }

    @Test
    public void textStyleOkWithNothingChangedKeepsTheNotesTitleStyles() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        // Built with the first folder in the database, which the inbox added above supplies.
        com.belrafen.notes.model.Note note = Screens.newNote("Styled", "text", null, db.getCategories(null, null).get(0));
        note.setTitleStyle("serif|3|0|5|1|0|0");
        long id = db.insertNote(note);
        Screens screens = new Screens();
        Activity textStyle = titleStyleFromConfig(screens);
        textStyle.findViewById(R.id.button_ok).performClick();
        dialog(textStyle, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();
        screens.returnResult();
        // OK with nothing changed still goes through the confirmation, yet the note's own title
        // style must come back exactly as it was inserted.
        assertEquals("serif|3|0|5|1|0|0", db.getNote(id).getTitleStyle());
    }

    @Test
    public void manageSpaceStartedAloneDeletesTheNotesFolderFiles() throws java.io.IOException {
        // The backup file is created inside the directory that the manage space screen is expected
        // to clear.
        java.io.File backup = new java.io.File(com.belrafen.notes.utils.StorageHelper.getStorageDirectory(context, null), "old.bkp");
        assertTrue(backup.createNewFile());
        // The system starts the screen in a new process, where no other screen has run.
        com.belrafen.notes.utils.StorageHelper.baseDirectory = null;
        // Started on its own with no other screen before it, so the screen must find the storage
        // directory by itself.
        Activity manageSpace = Screens.start(new Intent(context, ActivityManageSpace.class)).current();
        ViewGroup options = manageSpace.findViewById(R.id.manage_space_container);
        // Only "Backups and other files in the Notes folder", the last option, stays checked.
        for (int i = 0; i < 4; i++) ((ViewGroup) options.getChildAt(i)).getChildAt(0).performClick();

        manageSpace.findViewById(R.id.dialog_button_positive).performClick();
        // Deleting needs the screen's positive button and then the confirmation. Only then does
        // the success toast appear and the file disappear.
        dialog(manageSpace, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        assertEquals(context.getString(R.string.config_msg_deleted_ok), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(backup.exists());
    }
}
