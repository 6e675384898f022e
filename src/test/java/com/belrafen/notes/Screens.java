package com.belrafen.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.StorageHelper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Test helper: starts an activity, lets its background tasks finish, follows the activities it starts. */
public class Screens {

    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** The app keeps its database and caches in statics: start each test from a new database. */
    public static void resetApp() {
        try {
            java.lang.reflect.Field instance = NotesDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Settings and the folder cache load again, as in a new process.
            com.belrafen.notes.utils.AppPreferences.installationDate = null;
            com.android.billingclient.api.BillingClient.ownedSkus = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Storage as on a device, for tests that share or open files: the public Pictures, Documents...
     * folders lie in external storage (the FileProvider root), and FileProvider forgets the roots
     * it cached from an earlier test's temporary folders.
     */
    public static void resetStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache",
                new java.util.HashMap<>());
    }

    public static Screens start(Intent intent) {
        Screens screens = new Screens();
        screens.open(intent);
        return screens;
    }

    /** Starts the intent (the launcher's, say) and follows the activities it starts to the screen that stays open. */
    public static Screens startAndFollow(Intent intent) {
        Screens screens = start(intent);
        while (screens.current().isFinishing() && screens.follow() != null) {
            settle();
        }
        return screens;
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the AsyncTasks are done and it stays idle a few rounds (a slow
     * machine takes longer, up to 30 s).
     */
    public static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public Activity current() {
        return controllers.get(controllers.size() - 1).get();
    }

    /** Opens the activity that the current one started last, if any. */
    public Activity follow() {
        Intent next = Shadows.shadowOf(current()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** Hands the finished current screen's result to the screen below it, as the system does, and goes back to that screen. */
    public void returnResult() {
        Activity done = current();
        Activity caller = controllers.get(controllers.size() - 2).get();
        org.junit.Assert.assertTrue(done.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(done);
        Intent request = Shadows.shadowOf(caller).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        controllers.remove(controllers.size() - 1);
        settle();
    }

    /** The folder the tests' notes go in when they name none. */
    public static long addInboxFolder(NotesDatabase db) {
        return db.insertCategory(new Folder("Inbox", 0, 20));
    }

    /** A note of one text line in the folder, with tags as "|a|b|" (or null), not yet stored. */
    public static Note newNote(String title, String text, String tags, Folder folder) {
        Note note = new Note();
        note.setTitle(title);
        SparseArray<String> lines = new SparseArray<>();
        lines.put(0, text);
        note.setLines(lines);
        note.setTagsRaw(tags);
        note.setFolder(folder);
        return note;
    }

    /** Stores a note of one text line in the folder; returns its id. */
    public static long addNote(NotesDatabase db, String title, String text, String tags, Folder folder) {
        return db.insertNote(newNote(title, text, tags, folder));
    }

    /** Stores a note of one text line in the first folder; returns its id. */
    public static long addNote(NotesDatabase db, String title, String text, String tags) {
        return addNote(db, title, text, tags, db.getCategories(null, null).get(0));
    }

    public static long addNote(NotesDatabase db, String title, String text) {
        return addNote(db, title, text, null);
    }

    /** Writes a small PNG under that name in the app's picture folder; returns its path. */
    public static String picture(Context context, String name) throws IOException {
        File picture = new File(StorageHelper.getMediaDirectory(context, 0), name);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture.getPath();
    }

    /** Gives the note one media group per section, each item of the given media type. */
    @SafeVarargs
    public static void setMedia(Note note, int type, List<String>... sections) {
        SparseArray<List<String>> paths = new SparseArray<>();
        SparseArray<List<Integer>> types = new SparseArray<>();
        for (int i = 0; i < sections.length; i++) {
            paths.put(i, new ArrayList<>(sections[i]));
            types.put(i, new ArrayList<>(Collections.nCopies(sections[i].size(), type)));
        }
        note.setUriLists(paths);
        note.setMediaTypes(types);
    }

    /** The fragment the activity shows under that tag (dialogs are shown under one), or null. */
    public static Fragment fragment(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The window of the dialog fragment the activity shows under that tag. */
    public static Dialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) fragment(activity, tag);
        if (fragment == null) throw new AssertionError("no dialog " + tag);
        return fragment.getDialog();
    }

    /** Clicks the view of that id in the dialog shown under the tag, and lets the app answer. */
    public static void clickInDialog(Activity activity, String tag, int id) {
        dialog(activity, tag).findViewById(id).performClick();
        settle();
    }

    /** A finger's tap: DOWN then UP near the view's top left corner. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Plays the document picker: answers the activity's request with a content Uri whose
     * document is kept in the file; returns the request code.
     */
    public static int answerPicker(Activity activity, String action, File file) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(action, request.intent.getAction());
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
        Shadows.shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        return request.requestCode;
    }

    /** Owns the SKU in the billing stand-in and lets the app's ActivityPremium sync the store's purchases. */
    public static void ownSkuAndSyncPurchases(Context context, String sku) {
        BillingClient.ownedSkus = new ArrayList<>(List.of(sku));
        ActivityPremium.syncPurchasesFromStore(context);
        settle();
    }

    /** Draws the current screen into a PNG file (needs Robolectric's native graphics mode). */
    public void savePng(java.io.File file) throws java.io.IOException {
        View root = current().getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public String texts() {
        StringBuilder out = new StringBuilder();
        collect(current().getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
