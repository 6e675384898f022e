package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.widget.WidgetAddNote;
import com.belrafen.notes.widget.WidgetShowNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    Context context;
    NotesDatabase db;
    AppWidgetManager widgets;
    ShadowAppWidgetManager shadowWidgets;

    @Before
    public void resetApp() {
        Screens.resetApp();
        context = RuntimeEnvironment.getApplication();
        db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        widgets = AppWidgetManager.getInstance(context);
        shadowWidgets = Shadows.shadowOf(widgets);
    }

    /** A note as the editor stores it, with the default title and text styles. */
    long addNote(String title, String text) {
        Note note = Screens.newNote(title, text, null, db.getCategories(null, null).get(0));
        SparseArray<String> headers = new SparseArray<>();
        headers.put(0, AppPreferences.defaultTextStyle);
        note.setTextStyles(headers);
        note.setTitleStyle(AppPreferences.defaultTitleStyle);
        return db.insertNote(note);
    }

    /** Places a note widget of 3x2 cells on the home screen, as the launcher does. */
    int placeNoteWidget() {
        int id = shadowWidgets.createWidget(WidgetShowNote.class, R.layout.widget_show_note);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        widgets.updateAppWidgetOptions(id, size);
        return id;
    }

    /** Stores the widget's note as the list's widget selection does; the widgets redraw 100 ms later. */
    void storeNote(int widgetId, long noteId) {
        AppPreferences.setLongPref(context, AppPreferences.addCodeOffset(widgetId), noteId);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    String shown(int widgetId, int viewId) {
        TextView view = shadowWidgets.getViewFor(widgetId).findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void widgetShowsItsNote() {
        long id = addNote("Shopping list", "milk and bread");
        int widgetId = placeNoteWidget();
        storeNote(widgetId, id);

        assertEquals("Shopping list", shown(widgetId, R.id.widget_title));
        assertEquals("milk and bread", shown(widgetId, R.id.widget_notes));
        assertEquals(null, shown(widgetId, R.id.widget_empty));
    }

    @Test
    public void savingTheNoteRedrawsTheWidget() {
        long id = addNote("Shopping list", "milk and bread");
        int widgetId = placeNoteWidget();
        storeNote(widgetId, id);

        Intent edit = new Intent(context, ActivityEditNote.class);
        edit.putExtra("note_id", id);
        Activity editor = Screens.start(edit).current();
        ((EditText) editor.findViewById(R.id.note_title_edit)).setText("Groceries");
        editor.findViewById(R.id.button_ok).performClick();
        Screens.settle();

        assertEquals("Groceries", shown(widgetId, R.id.widget_title));
    }

    @Test
    public void savingANoteLeavesOtherWidgetsOnTheirNotes() {
        long a = addNote("Shopping list", "milk and bread");
        long b = addNote("Garden", "water the roses");
        int widgetA = placeNoteWidget();
        int widgetB = placeNoteWidget();
        storeNote(widgetA, a);
        storeNote(widgetB, b);
        shadowWidgets.setAlwaysRecreateViewsDuringUpdate(true);
        try {
            Intent edit = new Intent(context, ActivityEditNote.class);
            edit.putExtra("note_id", a);
            Activity editor = Screens.start(edit).current();
            ((EditText) editor.findViewById(R.id.note_title_edit)).setText("Groceries");
            editor.findViewById(R.id.button_ok).performClick();
            Screens.settle();
        } finally {
            shadowWidgets.setAlwaysRecreateViewsDuringUpdate(false);
        }

        assertEquals("Groceries", shown(widgetA, R.id.widget_title));
        assertEquals("Garden", shown(widgetB, R.id.widget_title));
        assertEquals(null, shown(widgetB, R.id.widget_empty));
    }

    @Test
    public void wideWidgetWithAPictureHasRoomForTheTags() throws Exception {
        String picture = Screens.picture(context, "IMG_1.png");
        Note note = Screens.newNote("Garden", "water the roses", "|roses|", db.getCategories(null, null).get(0));
        SparseArray<String> headers = new SparseArray<>();
        headers.put(0, AppPreferences.defaultTextStyle);
        note.setTextStyles(headers);
        note.setTitleStyle(AppPreferences.defaultTitleStyle);
        Screens.setMedia(note, 0, List.of(picture));
        long id = db.insertNote(note);
        int widgetId = placeNoteWidget();
        Bundle wide = new Bundle();
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        widgets.updateAppWidgetOptions(widgetId, wide);
        storeNote(widgetId, id);

        ImageView tags = shadowWidgets.getViewFor(widgetId).findViewById(R.id.widget_cattags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        int width = ((BitmapDrawable) tags.getDrawable()).getBitmap().getWidth();
        assertTrue("tag strip width " + width, width > 1);
    }

    @Test
    public void emptyWidgetStoresTheSelectedNote() {
        long id = addNote("Shopping list", "milk and bread");
        int widgetId = placeNoteWidget();
        assertEquals(context.getString(R.string.widget_select), shown(widgetId, R.id.widget_empty));

        shadowWidgets.getViewFor(widgetId).findViewById(R.id.widget_empty).performClick();
        Intent tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityLauncher.class.getName(), tap.getComponent().getClassName());
        Activity list = Screens.startAndFollow(tap).current();
        assertEquals(ActivityMainList.class, list.getClass());

        View row = findText(list.getWindow().getDecorView(), "Shopping list");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.cell_note_small).performClick();
        list.findViewById(R.id.footer_ok_widget).findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        String key = String.valueOf(AppPreferences.addCodeOffset(widgetId));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(context).getLong(key, -1));
        assertEquals("Shopping list", shown(widgetId, R.id.widget_title));
    }

    @Test
    public void addNoteWidgetOpensTheEditorThroughTheLauncher() {
        int widgetId = shadowWidgets.createWidget(WidgetAddNote.class, R.layout.widget_button);

        shadowWidgets.getViewFor(widgetId).findViewById(R.id.widget_button).performClick();
        Intent tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityLauncher.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("WidgetAddNote", false));
        assertEquals(ActivityEditNote.class, Screens.startAndFollow(tap).current().getClass());
    }

    @Test
    public void widgetConfigTurnsOffTheText() {
        long id = addNote("Shopping list", "milk and bread");
        int widgetId = placeNoteWidget();
        storeNote(widgetId, id);

        Screens screens = Screens.start(new Intent(context, ActivityWidgetConfig.class));
        Activity config = screens.current();
        assertTrue(screens.texts().contains("Shopping list"));
        config.findViewById(R.id.show_more).performClick();
        config.findViewById(R.id.widget_show_text).performClick();
        config.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        String key = AppPreferences.addCodeOffset(widgetId) + "_conf";
        assertEquals("11011", PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));
        assertEquals("Shopping list", shown(widgetId, R.id.widget_title));
        assertEquals(null, shown(widgetId, R.id.widget_notes));
    }

    @Test
    public void widgetConfigChangesTheNoteThroughTheList() {
        long first = addNote("Shopping list", "milk and bread");
        long second = addNote("Garden", "water the roses");
        int widgetId = placeNoteWidget();
        storeNote(widgetId, first);

        Screens screens = Screens.start(new Intent(context, ActivityWidgetConfig.class));
        Activity config = screens.current();
        config.findViewById(R.id.show_more).performClick();
        config.findViewById(R.id.change_note).performClick();
        Activity list = screens.follow();
        View row = findText(list.getWindow().getDecorView(), "Garden");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.cell_note_small).performClick();
        list.findViewById(R.id.footer_ok_widget).findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);

        assertEquals("Garden", shown(widgetId, R.id.widget_title));
        Intent back = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityWidgetConfig.class.getName(), back.getComponent().getClassName());
    }
}
