/*
 * Runs the backup and restore screens end to end under Robolectric: each test seeds notes into
 * NotesDatabase, opens ActivityBackupAndRestore2 or the launcher, clicks its buttons, answers the
 * document picker, Google sign-in and permission requests by hand, then checks files, Drive
 * listings, toasts and the sorted note titles. Local exports go into a per-test temp directory,
 * and Drive backups go to a DriveServer whose URLs are written into the default preferences.
 * Restores end with the app exiting to restart, which expectRestart catches. The static fields
 * Environment.DIR_ANDROID_DATA, ActivityBackupAndRestore2.progressDialog and
 * SilentSignInShadow.authCode are shared state that the @Before and @After methods or each test
 * set first.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.stubs.DriveServer;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.StorageHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.DriveScopes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    Context context = RuntimeEnvironment.getApplication();
    File tempDir;
    /**
     * Captured when the test instance is built, before resetApp swaps the field, so stopDrive can
     * put the real data directory back afterwards.
     */
    File androidData = Environment.getDataDirectory();
    /**
     * Stays null unless a test starts a Drive server, and stopDrive stops it only then.
     */
    DriveServer drive;

    @Before
    public void resetApp() throws IOException {
        Screens.resetApp();
        // progressDialog is static, so a dialog left over from an earlier test would keep settle
        // looping; clearing it starts each test with no task showing.
        ActivityBackupAndRestore2.progressDialog = null;
        tempDir = Files.createTempDirectory("backup-test").toFile();
        // On a device the live files are Environment.getDataDirectory() + DriveBackupManager.dataDirs[i]
        // (/data/data/<package>/...); Robolectric keeps the app's data elsewhere: link it there.
        File data = new File(tempDir, "android-data");
        new File(data, "data").mkdirs();
        // The link makes tempDir/android-data/data/<package> lead to the app's Robolectric data
        // directory, so a path built from getDataDirectory() plus the package's data dirs reaches
        // the live files.
        Files.createSymbolicLink(new File(data, "data/" + context.getPackageName()).toPath(), context.getDataDir().toPath());
        // Environment.getDataDirectory() returns this static field, so from here on it points at
        // the linked tree.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        // Storage and network-state permissions are granted up front; the reindex test denies read
        // access again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopDrive() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", androidData);
        if (drive != null) drive.stop();
    }

    /** Settles, and goes on while the screen's background task runs (it shows a progress dialog meanwhile). */
    static void settle() {
        Screens.settle();
        // Up to 30 more rounds while the progress dialog is showing; the cap bounds the wait on a
        // task that never clears the dialog.
        for (int i = 0; i < 30 && ActivityBackupAndRestore2.progressDialog != null; i++) Screens.settle();
    }

    NotesDatabase db() {
        return NotesDatabase.getInstance(context);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Sorted so tests can compare against a fixed list whatever order getNotes returns.
        for (Note note : db().getNotes(null, -1, -1)) titles.add(note.getTitle());
        Collections.sort(titles);
        return titles;
    }

    ActivityBackupAndRestore2 backupScreen(String... titles) {
        Screens.addInboxFolder(db());
        for (String title : titles) Screens.addNote(db(), title, "text of " + title);
        return (ActivityBackupAndRestore2) Screens.start(new Intent(context, ActivityBackupAndRestore2.class)).current();
    }

    /** Plays the document picker: answers the request 30 with a content Uri backed by file. */
    static void answerPicker(Activity activity, String action, File file) {
        // Screens.answerPicker returns the request code the screen used, so this also checks the
        // screen asked the picker with code 30.
        assertEquals(30, Screens.answerPicker(activity, action, file));
        settle();
    }

    /** Export button, then the format picked in the format dialog, then the picker's file. */
    File export(ActivityBackupAndRestore2 screen, int format, String fileName) {
        screen.findViewById(R.id.backup_export).performClick();
        settle();
        // The format dialog is found by its fragment tag; format is the index of the radio button,
        // 0 for the .bkp backup and 1 for CSV in these tests.
        RadioGroup options = Screens.dialog(screen, "DialogOptions").findViewById(R.id.radio_group);
        options.getChildAt(format).performClick();
        settle();
        File file = new File(tempDir, fileName);
        answerPicker(screen, Intent.ACTION_CREATE_DOCUMENT, file);
        return file;
    }

    /** The app restarts itself with Runtime.exit: catch the exit, then open the database anew. */
    static void expectRestart(Activity screen, Runnable action) {
        // Lets every other permission check pass, so the run keeps working with a manager
        // installed, and turns only exit calls into a SecurityException carrying the status.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            action.run();
            settle();
            // Reached only when the action and the settled tasks never call exit; AssertionError
            // is not a SecurityException, so it passes the catch below and fails the test.
            throw new AssertionError("the app did not restart");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so later tests and the runner itself can exit normally, even when
            // the assertion above fails.
            System.setSecurityManager(null);
        }
        // Before exiting, the app must have started ActivityLauncher as its next activity.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLauncher.class.getName(), restart.getComponent().getClassName());
        Screens.resetApp();
    }

    static void confirm(Activity screen) {
        // The positive button of the dialog tagged DialogConfirm; settle then runs whatever the
        // confirmation starts.
        Screens.dialog(screen, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        settle();
    }

    /** Drive backups need the backup pack: owned in the billing stand-in, synced as the app does. */
    void driveSettingsAndPack(Activity screen) throws IOException {
        drive = new DriveServer();
        // commit() writes synchronously, so the screen reads the Drive URLs at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("driveRootUrl", drive.rootUrl())
                .putString("driveTokenUrl", drive.tokenUrl()).commit();
        // Owning p_backup and syncing purchases must leave hasBackupPack set, as asserted below.
        Screens.ownSkuAndSyncPurchases(screen, "p_backup");
        settle();
        assertTrue(AppPreferences.hasBackupPack);
    }

    /**
     * Plays Google's sign-in screen: it leaves the signed-in account where GoogleSignIn keeps it
     * and answers with that account, holding a server auth code and the Drive appdata scope.
     */
    void signIn(Activity screen, String authCode) throws JSONException {
        // The connect click must have started the sign-in screen for a result, with request code
        // 9002.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9002, request.requestCode);
        // The account and a success status go in the extras the sign-in result is read from.
        Intent result = new Intent().putExtra("googleSignInAccount", signedIn(authCode)).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    static GoogleSignInAccount signedIn(String authCode) throws JSONException {
        Context context = RuntimeEnvironment.getApplication();
        // The expiry is the current time in seconds plus 3600, so the account stays valid for the
        // whole test.
        JSONObject account = new JSONObject().put("id", "1").put("email", "tester@example.com")
                .put("serverAuthCode", authCode).put("obfuscatedIdentifier", "1")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email").put(DriveScopes.DRIVE_APPDATA));
        // Saved as the default account under id 1 in the sign-in library's own preferences file,
        // so lookups of the last signed-in account find it; commit makes it readable at once.
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "1").putString("googleSignInAccount:1", account.toString()).commit();
        // Reading it back through Storage yields the account object the library itself builds from
        // those preferences.
        return Storage.getInstance(context).getSavedDefaultGoogleSignInAccount();
    }

    /**
     * Plays Google's sign-in service for a sign-in without screen (the host's part): it answers
     * with the signed-in account holding authCode, or with SIGN_IN_REQUIRED while authCode is null.
     */
    @Implements(GoogleSignInClient.class)
    public static class SilentSignInShadow {
        /**
         * Static because Robolectric creates the shadow instances itself; each test sets it before
         * the app starts.
         */
        static String authCode;

        @Implementation
        protected Task<GoogleSignInAccount> silentSignIn() throws JSONException {
            // A null code stands for a user who never signed in: the task fails with
            // SIGN_IN_REQUIRED.
            if (authCode == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            return Tasks.forResult(signedIn(authCode));
        }
    }

    /** A user of some years, auto-backup on, a day's backup due since yesterday, on wifi: then the app starts from the launcher. */
    Screens startWithBackupDue(String authCode) throws IOException {
        SilentSignInShadow.authCode = authCode;
        drive = new DriveServer();
        Screens.addInboxFolder(db());
        Screens.addNote(db(), "Shopping list", "milk");
        // lastAutobackupDBdate lies two days back, 2 × 24 × 3600 × 1000 = 172,800,000 ms, so a
        // daily backup is overdue.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("driveRootUrl", drive.rootUrl())
                .putString("driveTokenUrl", drive.tokenUrl()).putInt("installationDate", 20200101).putInt("lastUpDate", 111).putBoolean("autoBackup", true)
                .putLong("lastAutobackupDBdate", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        AppPreferences.showWelcome = false;
        // Owned and synced on the application context, since no screen is open yet.
        Screens.ownSkuAndSyncPurchases(context, "p_backup");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Only the active network's capabilities change: they now report wifi transport.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Started from ActivityLauncher so the app's own start path decides whether to back up.
        Screens screens = Screens.startAndFollow(new Intent(context, ActivityLauncher.class));
        settle();
        return screens;
    }

    @Test
    @Config(shadows = SilentSignInShadow.class, instrumentedPackages = "com.google.android.gms.auth.api.signin")
    public void dueAutoBackupUploadsOnStart() throws IOException {
        startWithBackupDue("code-auto");
        assertEquals(1, drive.names().size());
        // The name is basicnotes_, twelve digits, then _1_ and any rest; the 1 matches the single
        // note added, as the two-note Drive test expects _2_.
        assertTrue(drive.names().get(0), drive.names().get(0).matches("basicnotes_\\d{12}_1_.+"));
    }

    @Test
    @Config(shadows = SilentSignInShadow.class, instrumentedPackages = "com.google.android.gms.auth.api.signin")
    public void dueAutoBackupWithoutSignInAsksForIt() throws IOException {
        Activity screen = startWithBackupDue(null).current();
        // With no code the silent sign-in fails, so the app must start the sign-in screen with
        // code 9002 and upload nothing.
        assertEquals(9002, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertEquals(List.of(), drive.names());
    }

    /** Connect button, sign-in, then the backup on Drive is uploaded. */
    ActivityBackupAndRestore2 driveBackup(String... titles) throws IOException, JSONException {
        ActivityBackupAndRestore2 screen = backupScreen(titles);
        driveSettingsAndPack(screen);
        screen.findViewById(R.id.cnct2bkp).performClick();
        signIn(screen, "code-1");
        // backup_empty right after sign-in shows Drive held no backup before the create button
        // runs.
        assertEquals(context.getString(R.string.backup_empty), status(screen));
        screen.findViewById(R.id.backup_create_button).performClick();
        settle();
        return screen;
    }

    static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.backup_status)).getText().toString();
    }

    @Test
    public void exportedBackupImportsBackTheNotes() {
        ActivityBackupAndRestore2 screen = backupScreen("Shopping list", "Meeting notes");
        File backup = export(screen, 0, "notes.bkp");
        assertTrue(backup.length() > 0);

        // Deleting one note and adding another makes the database differ from the backup both
        // ways, so the sorted titles after the restore show the import replaced the data rather
        // than merging it.
        db().deleteNote(context, db().getNotes(null, -1, -1).get(0));
        Screens.addNote(db(), "Written after the backup", "");

        screen.findViewById(R.id.backup_import).performClick();
        settle();
        answerPicker(screen, Intent.ACTION_OPEN_DOCUMENT, backup);
        // Confirming the import is the step that makes the app exit.
        expectRestart(screen, () -> confirm(screen));
        assertEquals(List.of("Meeting notes", "Shopping list"), titles());
    }

    @Test
    public void csvHoldsOneLinePerNote() throws IOException {
        ActivityBackupAndRestore2 screen = backupScreen("Shopping list", "Meeting notes");
        List<String> lines = Files.readAllLines(export(screen, 1, "notes.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // Each != is an exclusive or: a title must be on exactly one of the two lines; both lines
        // holding Shopping list gives true != true, which is false.
        assertTrue(lines.toString(), lines.get(0).contains("Shopping list") != lines.get(1).contains("Shopping list"));
        assertTrue(lines.toString(), lines.get(0).contains("Meeting notes") != lines.get(1).contains("Meeting notes"));
    }

    @Test
    public void exportedBackupIsNotThePlainZip() throws IOException {
        File backup = export(backupScreen("Shopping list"), 0, "notes.bkp");
        byte[] bytes = Files.readAllBytes(backup.toPath());
        assertTrue(bytes.length > 0);
        // Zip files start with the bytes P and K, so the export must not; the ZipInputStream check
        // below confirms no entry can be read either.
        assertFalse(bytes[0] == 'P' && bytes[1] == 'K');
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backup))) {
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    public void driveBackupIsListedAndRestoresTheNotes() throws Exception {
        ActivityBackupAndRestore2 screen = driveBackup("Shopping list", "Meeting notes");
        assertEquals(1, drive.names().size());
        assertTrue(drive.names().get(0), drive.names().get(0).matches("basicnotes_\\d{12}_2_.+"));

        // A second connect lists Drive again and must now report backup_found.
        screen.findViewById(R.id.cnct2bkp).performClick();
        settle();
        assertEquals(context.getString(R.string.backup_found), status(screen));

        db().deleteNote(context, db().getNotes(null, -1, -1).get(0));
        Screens.addNote(db(), "Written after the backup", "");
        // The restore button goes straight to the restart, with no confirm dialog.
        expectRestart(screen, () -> screen.findViewById(R.id.backup_restore_button).performClick());
        assertEquals(List.of("Meeting notes", "Shopping list"), titles());
    }

    @Test
    public void deletingTheDriveBackupEmptiesTheList() throws Exception {
        ActivityBackupAndRestore2 screen = driveBackup("Shopping list");
        assertEquals(1, drive.names().size());
        screen.findViewById(R.id.backup_delete_button).performClick();
        settle();
        confirm(screen);
        assertEquals(List.of(), drive.names());
        // Listing again must show the empty status, so the delete reached the server and not only
        // the screen.
        screen.findViewById(R.id.cnct2bkp).performClick();
        settle();
        assertEquals(context.getString(R.string.backup_empty), status(screen));
    }

    @Test
    public void damagedBackupIsNotImported() throws IOException {
        ActivityBackupAndRestore2 screen = backupScreen("Shopping list");
        File backup = export(screen, 0, "notes.bkp");
        byte[] bytes = Files.readAllBytes(backup.toPath());
        // Flips the lowest bit of the middle byte: a 1000-byte file gets byte 500 changed, well
        // away from both ends.
        bytes[bytes.length / 2] ^= 1;
        Files.write(backup.toPath(), bytes);
        Screens.addNote(db(), "Written after the backup", "");

        screen.findViewById(R.id.backup_import).performClick();
        settle();
        answerPicker(screen, Intent.ACTION_OPEN_DOCUMENT, backup);
        // No confirm dialog opens, the missing-backup toast shows, and the notes, including the
        // one written after the export, stay as they were.
        assertNull(Screens.fragment(screen, "DialogConfirm"));
        assertEquals(context.getString(R.string.backup_import_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Shopping list", "Written after the backup"), titles());
    }

    @Test
    public void driveNeedsTheBackupPack() {
        ActivityBackupAndRestore2 screen = backupScreen("Shopping list");
        screen.findViewById(R.id.cnct2bkp).performClick();
        settle();
        // With no pack the connect click shows PremiumDialog under the DialogConfirm tag and
        // starts no sign-in activity.
        assertTrue(Screens.fragment(screen, "DialogConfirm") instanceof PremiumDialog);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void importingPickedBackupPartsIgnoresOldPartsInTheBackupFolder() throws IOException {
        // Cleared before the export; the copy below then reads the parts from the directory the
        // export leaves in baseDirectory.
        StorageHelper.baseDirectory = null;
        ActivityBackupAndRestore2 screen = backupScreen("Shopping list", "Meeting notes");
        // Run directly with format 0, the export writes backup parts notes0.bkp to notes2.bkp,
        // which the loop copies out of the backup folder.
        new ActivityBackupAndRestore2.ExportTask(screen, 0, null).execute();
        settle();
        ClipData picked = null;
        for (int i = 0; i < 3; i++) {
            File part = Files.copy(new File(StorageHelper.baseDirectory, "notes" + i + ".bkp").toPath(),
                    new File(tempDir, "notes" + i + ".bkp").toPath()).toFile();
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + part.getName());
            // Each copy gets a content Uri whose supplier opens a new stream per call, so every
            // read starts at the first byte; the checked FileNotFoundException is rethrown as
            // AssertionError because the supplier may not throw it.
            shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(part);
                } catch (FileNotFoundException e) {
                    throw new AssertionError(e);
                }
            });
            // The first Uri starts the ClipData and the others are added, as a multi-select picker
            // returns them.
            if (picked == null) picked = ClipData.newRawUri("backup", uri);
            else picked.addItem(new ClipData.Item(uri));
        }
        Screens.addNote(db(), "Written after the backup", "");
        // This second export, with a third note, overwrites the parts in the backup folder, so
        // getting back only the two older titles shows the import read the picked copies.
        new ActivityBackupAndRestore2.ExportTask(screen, 0, null).execute();
        settle();

        screen.findViewById(R.id.backup_import).performClick();
        settle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(30, request.requestCode);
        Intent result = new Intent();
        // The picker answer carries the three Uris as ClipData rather than as one data Uri.
        result.setClipData(picked);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
        expectRestart(screen, () -> confirm(screen));
        assertEquals(List.of("Meeting notes", "Shopping list"), titles());
    }

    @Test
    public void importAfterADeniedReindexOpensThePickerOnceGranted() {
        ActivityBackupAndRestore2 screen = backupScreen("Shopping list");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        screen.findViewById(R.id.button_reindex).performClick();
        // The reindex asks for read access under request code 21 and is answered with a denial.
        screen.onRequestPermissionsResult(21, read, new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        screen.findViewById(R.id.backup_import).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The import then asks again; granting and answering under the same code 21 must open the
        // document picker for the import.
        screen.onRequestPermissionsResult(21, read, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(30, picker.requestCode);
    }
}
