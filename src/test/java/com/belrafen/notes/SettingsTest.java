package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() {
        Screens.resetApp();
        resetNightMode();
    }

    @After
    public void unpay() {
        resetNightMode();
    }

    /**
     * AppCompat keeps the night mode and the open activities in statics, and a change of mode
     * recreates them: Robolectric never destroys a test's activities, so forget them first.
     */
    static void resetNightMode() {
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static Dialog dialog(Activity activity, String tag) {
        Screens.settle();
        return Screens.dialog(activity, tag);
    }

    @Test
    public void gridLayoutChosenInConfigIsStoredAndReadByTheList() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        Activity config = Screens.start(new Intent(context, ActivityConfig.class)).current();

        config.findViewById(R.id.config_layout).performClick();
        ViewGroup options = dialog(config, "DialogOptions").findViewById(R.id.radio_group);
        options.getChildAt(1).performClick();
        Screens.settle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gridLayout", false));

        AppPreferences.installationDate = null;
        Activity list = Screens.start(new Intent(context, ActivityMainList.class)).current();
        assertEquals(View.VISIBLE, list.findViewById(R.id.note_grid).getVisibility());
    }

    @Test
    public void deleteAllEmptiesTheNotes() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        Activity config = Screens.start(new Intent(context, ActivityConfig.class)).current();

        config.findViewById(R.id.config_delete_all).performClick();
        dialog(config, "DialogCheckboxes").findViewById(R.id.dialog_button_positive).performClick();
        dialog(config, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();
        assertEquals(0, db.getLastNoteId());
    }

    @Test
    public void menuOpensEachOfItsPages() {
        Screens screens = Screens.start(new Intent(context, ActivityMenu.class));
        Activity menu = screens.current();
        int[] rows = {R.id.config_config, R.id.config_howto, R.id.config_feedback, R.id.config_premium,
                R.id.menu_damapio, R.id.menu_updates};
        Class<?>[] pages = {ActivityConfig.class, ActivityConfigFrame.class, ActivityConfigFrame.class,
                ActivityPremium.class, ActivityDamapio.class, ActivityConfigFrame.class};
        Class<?>[] fragments = {null, HowToConfigFragment.class, FeedbackFragment.class, null, null,
                UpdatesConfigFragment.class};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            Activity page = screens.follow();
            assertEquals(pages[i], page.getClass());
            if (fragments[i] != null) {
                Fragment shown = ((AppCompatActivity) page).getSupportFragmentManager().findFragmentById(R.id.frag_container);
                assertEquals(fragments[i], shown.getClass());
                assertNotNull(shown.getView());
            }
        }
    }

    @Test
    public void nightSchemeApplies() {
        Screens screens = Screens.start(new Intent(context, ActivityThemeColors.class));
        Activity themeColors = screens.current();
        themeColors.findViewById(R.id.color_scheme_dark).performClick();
        themeColors.findViewById(R.id.button_ok).performClick();
        assertTrue(themeColors.isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("colorScheme", 0));
        // The screen asked to be recreated for its preview, and AppCompat for the new night mode:
        // Robolectric cannot nest those recreates, so the closing screen is destroyed first.
        screens.controllers.get(0).pause().stop().destroy();
        for (int i = 0; i < 3; i++) {
            try {
                Screens.settle();
                break;
            } catch (IllegalStateException destroyedAlready) {
                // a recreate of the closed screen
            }
        }

        Activity menu = screens.open(new Intent(context, ActivityMenu.class));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, menu.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(AppPreferences.nightMode);
        assertNotEquals(Color.WHITE, AppPreferences.resolveColorAttr(menu, R.attr.themeColorBg));
    }

    /** Owns the text styles pack through the premium screen, then opens the title style from Config. */
    Activity titleStyleFromConfig(Screens screens) {
        BillingClient.ownedSkus = new ArrayList<>();
        screens.open(new Intent(context, ActivityPremium.class)).findViewById(R.id.premium_text_styles).performClick();
        Screens.settle();
        screens.open(new Intent(context, ActivityConfig.class)).findViewById(R.id.default_style_title).performClick();
        return screens.follow();
    }

    @Test
    public void textStyleChosenComesBackToConfigAndIsStored() {
        Screens screens = new Screens();
        Activity textStyle = titleStyleFromConfig(screens);
        RecyclerView fonts = textStyle.findViewById(R.id.fonts_list);
        fonts.scrollToPosition(6);
        Screens.settle();
        fonts.findViewHolderForAdapterPosition(6).itemView.performClick();
        textStyle.findViewById(R.id.italic_text).performClick();
        Screens.settle();
        assertNotEquals(Typeface.SANS_SERIF, NoteUtils.getTypeface2(textStyle, "lobster"));
        textStyle.findViewById(R.id.button_ok).performClick();
        dialog(textStyle, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();
        assertTrue(textStyle.isFinishing());

        screens.returnResult();
        assertEquals("lobster|1|0|5|1|1|0", AppPreferences.defaultTitleStyle);
        assertEquals("lobster|1|0|5|1|1|0", PreferenceManager.getDefaultSharedPreferences(context).getString("defaultTitleStyle", ""));
    }

    @Test
    public void textStyleOkWithNothingChangedKeepsTheNotesTitleStyles() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        com.belrafen.notes.model.Note note = Screens.newNote("Styled", "text", null, db.getCategories(null, null).get(0));
        note.setLayout("serif|3|0|5|1|0|0");
        long id = db.insertNote(note);
        Screens screens = new Screens();
        Activity textStyle = titleStyleFromConfig(screens);
        textStyle.findViewById(R.id.button_ok).performClick();
        dialog(textStyle, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        Screens.settle();
        screens.returnResult();
        assertEquals("serif|3|0|5|1|0|0", db.getNote(id).getLayout());
    }

    @Test
    public void manageSpaceStartedAloneDeletesTheNotesFolderFiles() throws java.io.IOException {
        java.io.File backup = new java.io.File(com.belrafen.notes.utils.StorageHelper.getStorageDirectory(context, null), "old.bkp");
        assertTrue(backup.createNewFile());
        // The system starts the screen in a new process, where no other screen has run.
        com.belrafen.notes.utils.StorageHelper.baseDirectory = null;
        Activity manageSpace = Screens.start(new Intent(context, ActivityManageSpace.class)).current();
        ViewGroup options = manageSpace.findViewById(R.id.manage_space_container);
        // Only "Backups and other files in the Notes folder", the last option, stays checked.
        for (int i = 0; i < 4; i++) ((ViewGroup) options.getChildAt(i)).getChildAt(0).performClick();

        manageSpace.findViewById(R.id.dialog_button_positive).performClick();
        dialog(manageSpace, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        assertEquals(context.getString(R.string.config_msg_deleted_ok), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(backup.exists());
    }
}
