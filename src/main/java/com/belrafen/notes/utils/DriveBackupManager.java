/*
 * Backs up the notes database and the settings file to Drive's app data folder, and restores them
 * from it. Sign-in (connect, connectSilently, handleSignInResult, continueAfterAuth) produces a
 * server auth code. getDriveService exchanges that code once and caches the Drive client.
 * listBackups fills files, which findBackupName, uploadBackup, deleteBackup, deleteOldBackups and
 * restoreBackup then read. The Drive methods use driveService directly, so getDriveService must
 * have returned non-null first. Failures come back as false or null, with the status kept in
 * lastResponseCode.
 */
package com.belrafen.notes.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.belrafen.notes.ActivityBackupAndRestore2;
import com.belrafen.notes.BaseActivity;
import com.belrafen.notes.NotesDatabase;
import com.belrafen.notes.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Google Drive backup of the database and the settings file, kept in the app's appDataFolder.
 * A backup is named "basicnotes_KEY_COUNT_SIZE" (KEY the yyyyMMddHHmm time of the database,
 * COUNT its notes); the backup before it is kept as "basicnotes_KEY_COUNT_buk".
 * The Drive root URL, the token endpoint and the client id/secret are read from the default
 * SharedPreferences keys driveRootUrl, driveTokenUrl, driveClientId and driveClientSecret.
 */
public class DriveBackupManager {
    // the live files: dataDirs[i] + dataFiles[i] under Environment.getDataDirectory()
    public static final String[] dataDirs = {"/data/com.belrafen.notes/databases/", "/data/com.belrafen.notes/shared_prefs/"};
    /**
     * Index i here pairs with dataDirs[i], and index 0 must stay the database because
     * getDbModifiedTime reads getDataFile(0); restoreBackup walks dataDirs.length over this array,
     * so both need the same length.
     */
    public static final String[] dataFiles = {"basicnotes.db", "com.belrafen.notes_preferences.xml"};
    // a server auth code not yet exchanged, handed from one manager to the next
    public static String pendingAuthCode = null;
    /**
     * Static and shared by every manager: updateLocalInfo sets both, and uploadBackup's name and
     * createBackupZip's meta entry read them, so they hold whatever the last update left (0 before
     * any).
     */
    public static int  dbVersion;   // number of notes in the local db
    public static long dbModified;  // last modified time of the local db
    private static final String BACKUP_PREFIX = "basicnotes";

    private final BaseActivity activity;
    private Drive driveService = null;
    public boolean syncing = false;
    public GoogleSignInAccount account = null;
    public String authCode;
    public boolean bukEnabled = false;   // the older backup is shown instead of the last one
    /**
     * Null until listBackups runs; each listing replaces it, even one that failed partway.
     */
    public List<DriveFile> files = null;
    /**
     * Stays "?" until uploadBackup has built a zip.
     */
    public String lastBackupSize = "?";
    /**
     * Methods treat any value above 299 as failure; it holds an HTTP status, 500 for non-HTTP I/O
     * errors, 401 when no code is available, or a sign-in status code.
     */
    public int lastResponseCode = 200;

    /**
     * One Drive file from the app data listing, holding only the two fields the listing requests.
     */
    public static class DriveFile {
        public String id, name;

        DriveFile(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public DriveBackupManager(BaseActivity activity) {
        this.activity = activity;
        authCode = pendingAuthCode;
        pendingAuthCode = null;
    }

    /**
     * keeps a code that was not exchanged yet for the next manager
     */
    public static void copyAuthCode(DriveBackupManager manager) {
        // A manager without a code leaves any earlier pending code in place instead of clearing
        // it.
        if (manager != null && manager.authCode != null) pendingAuthCode = manager.authCode;
    }

    //-----   Sign in   -----//
    private String setting(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, defaultValue);
    }

    private GoogleSignInClient getSignInClient() {
        // Email and the app-data Drive scope are always requested.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_APPDATA));
        String clientId = setting("driveClientId", "");
        // A server auth code is only requested when a client id is configured.
        if (!clientId.isEmpty()) builder.requestServerAuthCode(clientId);
        return GoogleSignIn.getClient(activity, builder.build());
    }

    /**
     * starts the sign in; the result comes back to the activity with request code 9002
     */
    public void connect() {
        // Skips the sign-in screen when a client or an unexchanged code already exists.
        if (driveService != null || authCode != null) continueAfterAuth();
        else activity.startActivityForResult(getSignInClient().getSignInIntent(), 9002);
    }

    /**
     * signs in without UI, from a background thread. If the user must sign in, the sign in is
     * started with request code 9002 and false is returned.
     */
    public boolean connectSilently() {
        // With a code already at hand, the silent sign-in is skipped and the code goes straight to
        // the exchange below.
        if (authCode == null) {
            try {
                // bounded: the caller runs on AsyncTask's serial executor, which a hang would block
                account = Tasks.await(getSignInClient().silentSignIn(), 60, TimeUnit.SECONDS);
                // A null code here makes getDriveService return null with 401.
                authCode = account.getServerAuthCode();
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                StorageHelper.logMessage(activity, "driveBackup", "silent signin= " + e.getMessage());
                // Only a sign-in-required failure opens the interactive sign-in; a timeout or
                // other error just returns false.
                if (e.getCause() instanceof ApiException
                        && ((ApiException) e.getCause()).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                    // Posted to the UI thread because this method runs on a background thread and
                    // the sign-in screen is started from the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivityForResult(getSignInClient().getSignInIntent(), 9002);
                        }
                    });
                }
                return false;
            }
        }
        // True once the exchange succeeds or a client already exists.
        return getDriveService() != null;
    }

    /**
     * resultCode is only logged; success is judged from the intent's account result.
     */
    public void handleSignInResult(int resultCode, Intent data) {
        try {
            // getResult throws ApiException when the sign-in was cancelled or failed.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            authCode = account.getServerAuthCode();
            Scope driveScope = new Scope(DriveScopes.DRIVE_APPDATA);
            // the Drive permission is asked for with request code 9001
            if (!GoogleSignIn.hasPermissions(account, driveScope))
                GoogleSignIn.requestPermissions(activity, 9001, account, driveScope);
            else continueAfterAuth();
        } catch (ApiException e) {
            lastResponseCode = e.getStatusCode();
            StorageHelper.logMessage(activity, "driveBackup", "signin= " + resultCode + " " + e.getMessage());
            Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(e.getStatusCode())), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * called once signed in with the Drive permission: lists the backups
     */
    public void continueAfterAuth() {
        // Covers calls from connect where no sign-in result set the account.
        if (account == null) account = GoogleSignIn.getLastSignedInAccount(activity);
        // A new code is only needed while no client exists.
        if (authCode == null && driveService == null && account != null) authCode = account.getServerAuthCode();
        // Only that activity shows the list; elsewhere this call does nothing more.
        if (activity instanceof ActivityBackupAndRestore2) ((ActivityBackupAndRestore2) activity).refreshBackupList();
    }

    /**
     * exchanges the server auth code for an access token once, then returns the Drive service;
     * null when that fails (lastResponseCode tells why)
     */
    public Drive getDriveService() {
        // Once built, the client is reused and no further exchange happens.
        if (driveService == null) {
            if (authCode == null) {
                lastResponseCode = 401;
                return null;
            }
            try {
                NetHttpTransport transport = new NetHttpTransport();
                GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                // The token URL, client id and secret come from settings, and the library's token
                // server is the default.
                String tokenUrl = setting("driveTokenUrl", GoogleOAuthConstants.TOKEN_SERVER_URL);
                String clientId = setting("driveClientId", "");
                String clientSecret = setting("driveClientSecret", "");
                GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(transport, jsonFactory,
                        tokenUrl, clientId, clientSecret, authCode, "").execute();
                // The credential carries the token URL and client parameters alongside the access
                // token from the response.
                Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                        .setTransport(transport).setJsonFactory(jsonFactory).setTokenServerEncodedUrl(tokenUrl)
                        .setClientAuthentication(new ClientParametersAuthentication(clientId, clientSecret))
                        .build().setFromTokenResponse(response);
                // The root URL can be redirected through settings; the package name is sent as the
                // application name.
                driveService = new Drive.Builder(transport, jsonFactory, credential)
                        .setRootUrl(setting("driveRootUrl", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName(activity.getPackageName()).build();
            } catch (IOException e) {
                fail("token", e);
            }
            // a server auth code can be exchanged only once
            authCode = null;
        }
        // After a failed exchange driveService stays null and authCode is cleared, so later calls
        // return null with 401 until a new sign-in supplies a code.
        return driveService;
    }

    private void fail(String action, IOException e) {
        // An error without an HTTP status, such as a broken connection, is recorded as 500.
        lastResponseCode = (e instanceof HttpResponseException) ? ((HttpResponseException) e).getStatusCode() : 500;
        StorageHelper.logMessage(activity, "driveBackup", action + "= " + lastResponseCode + " " + e.getMessage());
    }

    //-----   Drive files   -----//
    public List<DriveFile> listBackups() {
        List<DriveFile> list = new ArrayList<>();
        // Reset so a caller checking above 299 afterwards sees only this listing's outcome.
        lastResponseCode = 200;
        try {
            String pageToken = null;
            do {
                // Only id and name are fetched, and pages are followed until the response has no
                // next page token.
                FileList result = driveService.files().list().setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
                for (com.google.api.services.drive.model.File file : result.getFiles())
                    list.add(new DriveFile(file.getId(), file.getName()));
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        } catch (IOException e) {
            fail("list", e);
        }
        // After an error this keeps the pages read before it.
        files = list;
        return list;
    }

    private static boolean isBackupName(String name, boolean buk) {
        // The name is prefix, underscore, 12 digits, underscore, digits, underscore, then "buk" or
        // a run without underscores. Because "[^_]+" also matches "buk", the endsWith check keeps
        // the two kinds apart. For example, "basicnotes_123456789012_42_1.2 MB" counts only when
        // buk is false.
        return name != null && name.matches(BACKUP_PREFIX + "_\\d{12}_\\d+_" + (buk ? "buk" : "[^_]+"))
                && (buk || !name.endsWith("_buk"));
    }

    /**
     * name of the latest backup in files (of the older one when bukEnabled), "" if none
     */
    public String findBackupName() {
        String found = "";
        if (files != null) {
            for (DriveFile file : files)
                if (isBackupName(file.name, bukEnabled) && file.name.compareTo(found) > 0) found = file.name;
        }
        return found;
    }

    /**
     * lists the backups again and returns the name findBackupName gives
     */
    public String getRestoreName() {
        // On a failed listing the name is taken from whatever the partial list holds.
        listBackups();
        return findBackupName();
    }

    public void toggleOlderBackup() {
        // Takes effect on the next findBackupName call.
        bukEnabled = !bukEnabled;
    }

    public void updateLocalInfo() {
        // File.lastModified gives 0 when the database file is missing.
        dbModified = getDbModifiedTime();
        dbVersion = (int) NotesDatabase.getInstance(activity).countAllNotes();
    }

    public boolean uploadBackup() {
        updateLocalInfo();
        listBackups();
        // Stops when listing failed, so the rotation below always works from a complete list.
        if (lastResponseCode > 299) return false;
        File zip = createBackupZip(activity, false);
        if (zip == null) {
            lastResponseCode = 500;
            return false;
        }
        boolean success = false;
        // The size text is formatted for the locale, for example "1.2 MB", and becomes the last
        // part of the name.
        lastBackupSize = Formatter.formatShortFileSize(activity, zip.length());
        String name = BACKUP_PREFIX + "_" + NoteUtils.toTimestampKey(dbModified, true) + "_" + dbVersion + "_" + lastBackupSize;
        try {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(name).setParents(Collections.singletonList("appDataFolder"));
            // files was listed before this upload, so the rotation below never touches the new
            // file.
            driveService.files().create(metadata, new FileContent("application/zip", zip)).setFields("id").execute();
            // the last backup becomes the older one, and the older one is dropped
            for (DriveFile file : files) {
                // Any existing older backup is deleted.
                if (isBackupName(file.name, true)) {
                    driveService.files().delete(file.id).execute();
                } else if (isBackupName(file.name, false)) {
                    com.google.api.services.drive.model.File renamed = new com.google.api.services.drive.model.File()
                            .setName(file.name.substring(0, file.name.lastIndexOf('_')) + "_buk");
                    driveService.files().update(file.id, renamed).execute();
                }
            }
            success = true;
        } catch (IOException e) {
            // An error during rotation also returns false, though the new backup may already be on
            // Drive.
            fail("upload", e);
        }
        // The local zip is removed whether or not the upload worked.
        zip.delete();
        return success;
    }

    /**
     * deletes the backup findBackupName shows
     */
    public boolean deleteBackup() {
        // An empty name (no backup) matches no file, and the method still returns true.
        String name = getRestoreName();
        if (lastResponseCode > 299) return false;
        try {
            // Every file with that name is deleted, including duplicates.
            for (DriveFile file : files)
                if (file.name.equals(name)) driveService.files().delete(file.id).execute();
            return true;
        } catch (IOException e) {
            fail("delete", e);
            return false;
        }
    }

    /**
     * deletes the files in appDataFolder that are not backups of this version
     */
    public boolean deleteOldBackups() {
        listBackups();
        if (lastResponseCode > 299) return false;
        try {
            // A name must fail both patterns to be deleted, so latest and older backups both
            // survive.
            for (DriveFile file : files)
                if (!isBackupName(file.name, true) && !isBackupName(file.name, false))
                    driveService.files().delete(file.id).execute();
            return true;
        } catch (IOException e) {
            fail("delete old", e);
            return false;
        }
    }

    public boolean runAutoBackup() {
        // Short-circuit: nothing is uploaded unless a client was obtained.
        return getDriveService() != null && uploadBackup();
    }

    /**
     * downloads the backup, unzips it and copies its files over the live ones
     */
    public boolean restoreBackup(Context context, String name) {
        lastResponseCode = 200;
        String fileId = null;
        if (files != null) {
            // With duplicate names, the last listed file wins.
            for (DriveFile file : files) if (file.name.equals(name)) fileId = file.id;
        }
        // Unlisted names or a null files list give false while lastResponseCode stays 200.
        if (fileId == null) return false;
        // The download and the extracted files all go in the cache dir, because unzipBackup writes
        // next to the zip.
        File zip = new File(context.getCacheDir(), "restore.zip");
        boolean success = false;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(zip);
            driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            success = true;
        } catch (IOException e) {
            fail("restore", e);
        } finally {
            closeQuietly(outputStream);
        }
        // Extraction only runs after a complete download.
        success = success && unzipBackup(context, zip);
        int i = 0;
        // The loop stops at the first failed copy, leaving the live files after it unchanged.
        while (i < dataDirs.length && success) {
            File restored = new File(context.getCacheDir(), dataFiles[i]);
            // A data file absent from the zip is skipped, and its live copy is kept.
            if (restored.exists()) success = StorageHelper.copyFile(restored, getDataFile(i));
            restored.delete();
            i++;
        }
        // The meta entry is extracted but not read here, only removed.
        new File(context.getCacheDir(), "meta").delete();
        zip.delete();
        return success;
    }

    //-----   Local files   -----//
    private static File getDataFile(int i) {
        File dataFile = new File(Environment.getDataDirectory(), dataDirs[i] + dataFiles[i]);
        File altFile = new File("/data" + dataFile.getPath());
        // The alternative path is used only when the main one is missing and it exists; otherwise
        // the main path is returned even if missing, so callers check exists().
        return (!dataFile.exists() && altFile.exists()) ? altFile : dataFile;
    }

    public static long getDbModifiedTime() {
        return getDataFile(0).lastModified();
    }

    /**
     * zips the data files and a "meta" file holding "dbModified-dbVersion" into the cache dir;
     * encrypted with FileCipher when asked. Returns null on failure.
     */
    public static File createBackupZip(Context context, boolean encrypted) {
        // A fixed name, so each call overwrites the previous zip.
        File zip = new File(context.getCacheDir(), "backup.zip");
        ZipOutputStream zipStream = null;
        boolean success = false;
        try {
            zipStream = new ZipOutputStream(new FileOutputStream(zip));
            byte[] buffer = new byte[8192];
            for (int i = 0; i < dataDirs.length; i++) {
                File dataFile = getDataFile(i);
                // Missing data files are left out; the zip then may hold only meta.
                if (!dataFile.exists()) continue;
                // Entries use bare file names, which restoreBackup matches against dataFiles.
                zipStream.putNextEntry(new ZipEntry(dataFiles[i]));
                InputStream inputStream = new FileInputStream(dataFile);
                try {
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) zipStream.write(buffer, 0, count);
                } finally {
                    inputStream.close();
                }
                zipStream.closeEntry();
            }
            zipStream.putNextEntry(new ZipEntry("meta"));
            // With dbModified 5000 and dbVersion 42 the entry reads "5000-42\n"; both are static,
            // so updateLocalInfo should run before this.
            zipStream.write((dbModified + "-" + dbVersion + "\n").getBytes("UTF-8"));
            zipStream.closeEntry();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(zipStream);
        }
        // A partly written zip is deleted rather than returned.
        if (!success) {
            zip.delete();
            return null;
        }
        if (!encrypted) return zip;
        File encryptedZip = new File(context.getCacheDir(), "backup.bkp");
        // Only a negative code from encrypt is taken as success here, and the plain zip is removed
        // either way.
        int code = FileCipher.encrypt(zip, encryptedZip);
        zip.delete();
        return code < 0 ? encryptedZip : null;
    }

    /**
     * extracts the backup zip next to it (the data files and "meta"); the live files are not touched
     */
    public static boolean unzipBackup(Context context, File zipFile) {
        File dir = zipFile.getParentFile();
        ZipInputStream zipStream = null;
        boolean success = false;
        try {
            zipStream = new ZipInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Directory parts of an entry name are dropped, so "x/y/basicnotes.db" is written
                // as dir/basicnotes.db.
                File outFile = new File(dir, new File(entry.getName()).getName());
                OutputStream outputStream = new FileOutputStream(outFile);
                try {
                    int count;
                    while ((count = zipStream.read(buffer)) != -1) outputStream.write(buffer, 0, count);
                } finally {
                    outputStream.close();
                }
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            StorageHelper.logMessage(context, "driveBackup", "unzip= " + e.getMessage());
        } finally {
            closeQuietly(zipStream);
        }
        return success;
    }

    /**
     * Errors while closing are only printed, so they never replace the caller's result.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
