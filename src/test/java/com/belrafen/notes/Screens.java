package com.belrafen.notes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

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
