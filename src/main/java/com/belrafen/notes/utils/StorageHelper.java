/*
 * Picks where the notes app keeps its files on each Android version, empties and probes those
 * folders, and reads and writes text, PDF and raw streams to files and content URIs. Directory
 * choice runs through getStorageDirectory: on API 30+ it tries the "Notes" and then the "notes"
 * folder under the external storage root, on Q it goes straight to the app-specific external
 * folder, and on older versions it also proves the folder writable with a probe file. Any route
 * that fails ends in findAppFilesDir. The static baseDirectory is set once by initBaseDirectory
 * and shared by the backup read/write, PDF-text and clearing methods. Failures are mostly logged
 * and turned into empty, null or false results, and logMessage appends them to a log file in the
 * background.
 */
package com.belrafen.notes.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.belrafen.notes.model.MediaPath;
import com.belrafen.notes.model.Note;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StorageHelper {

    /**
     * Timestamp prefix for every log line; the trailing spaces keep the message apart from the
     * time. All queued log tasks share this one instance.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS   ", Locale.getDefault());

    public static String dataFileName = "notes.dnnmtf";
    /**
     * Path cached by initBaseDirectory and null until it first runs. Only initBaseDirectory
     * assigns it, so it keeps the same path even after clearBaseDirectory deletes that folder.
     */
    public static String baseDirectory;

    /**
     * Despite its name, this deletes the files in the general media folder and in the type 0, 1
     * and 4 media folders, then the folders themselves. The result is false only when clearing
     * throws. A file or folder that simply refuses to delete still counts as success.
     */
    static boolean checkStorageWritable(Context context) {
        boolean canWrite = true;
        // stops at the first directory that can't be cleared; 0, 1 and 4 are media item types
        if (!clearDirectory(context, getMediaDir(context))) canWrite = false;
        if (canWrite && !clearDirectory(context, getMediaDirectory(context, 0))) canWrite = false;
        // The type 1 folder is only touched when the media pack flag is set, and the type 4 folder
        // when either pack flag is set.
        if (AppPreferences.hasMediaPack) {
            if (canWrite && !clearDirectory(context, getMediaDirectory(context, 1))) canWrite = false;
        }
        if (AppPreferences.hasMediaPack || AppPreferences.hasMediaFilesPack) {
            if (canWrite && !clearDirectory(context, getMediaDirectory(context, 4))) canWrite = false;
        }
        return canWrite;
    }

    /**
     * AppPreferences.isApi30Plus, not the running SDK level, picks the API 30+ route. Below that,
     * only Q (29) uses the app-specific folder, and every other level goes through the probing
     * search. A null subDir means the top-level app folder itself.
     */
    public static File getStorageDirectory(Context context, String subDir) {
        File sdDir;
        if (AppPreferences.isApi30Plus) {
            sdDir = findStorageDirectory(context, subDir);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                sdDir = findAppFilesDir(context, subDir);
            } else {
                sdDir = findWritableStorage(context, subDir);
            }
        }

        // The "temp" folder gets a .nomedia marker so media scanners skip its files. A failure to
        // create the marker is only printed and the folder is still returned.
        if (subDir != null && subDir.equals("temp")) {
            File nomedia = new File(sdDir, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sdDir;
    }

    /**
     * Tries the root "Notes" folder and then the lowercase "notes" one, both only while external
     * storage is mounted, and falls back to the app-specific folder. Unlike findWritableStorage,
     * it does not test whether the chosen folder can be written.
     */
    private static File findStorageDirectory(Context context, String subDir) {
        File sdDir = null;
        String failedPaths = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // failedPaths holds the candidate path being tried, so after a total failure the log
            // shows the last path attempted.
            failedPaths += Environment.getExternalStorageDirectory().getAbsolutePath() + "/Notes";
            sdDir = ensureDirectory(failedPaths, subDir);
            if (sdDir == null) {
                failedPaths = Environment.getExternalStorageDirectory().getAbsolutePath() + "/notes";
                sdDir = ensureDirectory(failedPaths, subDir);
            }
        }
        // The fallback is logged either way: either the paths that failed or the alternative path
        // that was used.
        if (sdDir == null) {
            sdDir = findAppFilesDir(context, subDir);
            if (sdDir == null) {
                logMessage(context, "storage", "failed paths: " + failedPaths);
            } else {
                logMessage(context, "storage", "alt path: " + sdDir.getAbsolutePath());
            }
        }
        return sdDir;
    }

    /**
     * Only the first call resolves the folder. Later calls reuse the cached path even if storage
     * state has changed since.
     */
    public static void initBaseDirectory(Context context) {
        if (baseDirectory == null) {
            File sdDir = getStorageDirectory(context, null);
            baseDirectory = sdDir.getPath();
        }
    }

    /**
     * Used below Q. It tries up to four candidates in order: root "Notes", root "notes", the
     * internal files folder with subDir, and the internal files folder itself. A probe file then
     * confirms the winner can be written, and if it can't, the app-specific external folder is
     * used.
     */
    private static File findWritableStorage(Context context, String subDir) {
        File storageDir;
        File sdDir = null;
        String failedPaths = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // preferred public directory
            failedPaths += Environment.getExternalStorageDirectory() + "/Notes";
            sdDir = ensureDirectory(failedPaths, subDir);
            if (sdDir == null) {
                failedPaths = Environment.getExternalStorageDirectory() + "/notes";
                sdDir = ensureDirectory(failedPaths, subDir);
            }
        }
        if (sdDir == null) {
            // app files directory
            failedPaths = context.getFilesDir().getPath();
            sdDir = ensureDirectory(failedPaths, subDir);
            // When subDir is given and cannot be created, files land directly in the internal
            // files folder, not in a subfolder.
            if (sdDir == null && subDir != null) {
                // app files directory without subfolder
                failedPaths = context.getFilesDir().getPath();
                sdDir = ensureDirectory(failedPaths, null);
            }
        }
        // check that the directory is writable
        File testFile = new File(sdDir, "test");
        boolean failure = true;
        try {
            if (testFile.createNewFile() && testFile.canWrite()) {
                failure = false;
            }
        } catch (Exception ignored) {
        }
        // The probe is deleted only on success. After a failed probe the storageDir null check
        // below triggers the fallback.
        if (!failure) {
            //noinspection ResultOfMethodCallIgnored
            testFile.delete();
            storageDir = sdDir;
        } else {
            storageDir = null;
        }
        if (storageDir == null) {
            storageDir = findAppFilesDir(context, subDir);
            if (storageDir == null) {
                logMessage(context, "storage", "failed paths: " + failedPaths);
            } else {
                logMessage(context, "storage", "alt path: " + storageDir.getAbsolutePath());
            }
        }
        return storageDir;
    }

    /**
     * Deletes only the plain files in the pictures folder and then tries to delete the folder.
     * Subfolders are kept, so the folder stays whenever one exists. The result reflects exceptions
     * only. If list() returns null, the loop throws a NullPointerException, which is caught and
     * reported as false.
     */
    static boolean clearPicturesDirectory(Context context, String subDir) {
        boolean failed = false;
        try {
            File dir = getPicturesDirectory(context, subDir);
            if (dir.exists()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File file = new File(dir, children[i]);
                    if (!file.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                String dirPath = dir.getAbsolutePath();
                //noinspection ResultOfMethodCallIgnored
                dir.delete();
                // Below Q, a media-scan broadcast for the removed path lets the gallery drop
                // entries for the deleted files.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    refresh.setData(Uri.parse("file://" + dirPath));
                    context.sendBroadcast(refresh);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        return !failed;
    }

    /**
     * Same deletion and scan steps as clearPicturesDirectory, but for a folder the caller has
     * already resolved. checkStorageWritable passes it the media folders.
     */
    private static boolean clearDirectory(Context context, File dir) {
        boolean failed = false;
        try {
            if (dir.exists()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File file = new File(dir, children[i]);
                    if (!file.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                String dirPath = dir.getAbsolutePath();
                //noinspection ResultOfMethodCallIgnored
                dir.delete();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    refresh.setData(Uri.parse("file://" + dirPath));
                    context.sendBroadcast(refresh);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        return !failed;
    }

    /**
     * Unlike the two methods above, this also tries to delete child folders, which only succeeds
     * when they are empty. It sends no media-scan broadcast.
     */
    static boolean clearBaseDirectory(Context context) {
        initBaseDirectory(context);
        boolean failed = false;
        try {
            final File dir = new File(baseDirectory);
            if (dir.exists()) {
                // dir.list() can return null on an I/O error. The loop then throws, and the method
                // reports false.
                for (String child : dir.list()) {
                    File file = new File(dir, child);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                //noinspection ResultOfMethodCallIgnored
                dir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        return !failed;
    }

    /**
     * A null listing is treated as an empty folder here, so nothing throws. Subfolders are left in
     * place and the temp folder itself is kept.
     */
    public static void clearTempDirectory(Context context) {
        try {
            File tempDir = getStorageDirectory(context, "temp");
            if (tempDir.exists()) {
                String[] children = tempDir.list();
                if (children == null) {
                    children = new String[0];
                }
                for (String child : children) {
                    // keep the marker that hides the folder from media scanners
                    if (!child.equals(".nomedia")) {
                        File file = new File(tempDir, child);
                        if (!file.isDirectory()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the folder if it exists or a single-level mkdir creates it, otherwise null. With a
     * subDir it first ensures the parent and ignores that result, so ("/x/Notes", "temp") creates
     * /x/Notes and then /x/Notes/temp. The parent of path itself must already exist, because mkdir
     * does not create missing ancestors.
     */
    private static File ensureDirectory(String path, String subDir) {
        File sdDir = null;
        if (subDir != null) {
            ensureDirectory(path, null);
            path += "/" + subDir;
        }
        File chkDir = new File(path);
        if (!chkDir.exists() && !chkDir.mkdir()) {
            // path does not exist and could not be created
        } else {
            // path already exists or was created
            sdDir = chkDir;
        }
        return sdDir;
    }

    /**
     * From P on, this is the app-specific "media" folder. Earlier versions use the probing search,
     * which can place it under the public Notes folder.
     */
    public static File getMediaDir(Context context) {
        File store;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            store = findAppFilesDir(context, "media");
        } else {
            store = findWritableStorage(context, "media");
        }
        return store;
    }

    /**
     * From P on, this is the app-specific Pictures folder plus an optional subDir. Earlier
     * versions use the public Pictures folder plus "/Notes" and the optional subDir. For example,
     * subDir "shots" on API 27 gives <public Pictures>/Notes/shots. That folder is made with one
     * mkdir, so it is only created when Notes already exists, and the File is returned either way.
     */
    public static File getPicturesDirectory(Context context, String subDir) {
        File cacheDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String dirName = Environment.DIRECTORY_PICTURES;
            if (subDir != null) {
                dirName += "/" + subDir;
            }
            cacheDir = findAppFilesDir(context, dirName);
        } else {
            cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String path = "/Notes";
            if (subDir != null) {
                path += "/" + subDir;
            }
            cacheDir = new File(cacheDir, path);
            ensureDirectory(cacheDir.getPath(), null);
        }
        return cacheDir;
    }

    /**
     * The lock only serialises creating and queuing the task. With AsyncTask's default serial
     * executor, the queued writes then run one at a time in the order they were submitted.
     */
    public static synchronized void logMessage(Context context, String logName, String logLine) {
        new LogWriterTask(context, logName, logLine).execute();
    }

    /**
     * Appends one timestamped line to filesDir/logs/<logName>.log off the main thread. The context
     * is held weakly so a queued task does not keep it alive; if it has been collected, the line
     * is dropped.
     */
    private static class LogWriterTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;

        private String logName;
        private String logLine;

        LogWriterTask(Context context, String logName, String logLine) {
            this.contextRef = new WeakReference<>(context);
            this.logName = logName;
            this.logLine = logLine;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context != null) {
                File filesDir = context.getFilesDir();
                final File dir = new File(filesDir + "/logs/");
                if (!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdir();
                }
                final File logFile = new File(dir, logName + ".log");
                FileOutputStream fileOutputStream = null;
                OutputStreamWriter outputStreamWriter = null;
                BufferedWriter writer = null;
                try {
                    // Opened in append mode, so the log grows with every call. Nothing here trims
                    // it.
                    fileOutputStream = new FileOutputStream(logFile, true);
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                    writer = new BufferedWriter(outputStreamWriter);
                    writer.write(dateFormat.format(new Date()) + logLine);
                    writer.newLine();
                } catch (FileNotFoundException fnf) {
                    Log.e("DFile", fnf.getMessage());
                } catch (UnsupportedEncodingException uee) {
                    Log.e("DFile", uee.getMessage());
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                } finally {
                    //always close streams in finally
                    if (writer != null) {
                        try {
                            writer.flush();
                            writer.close();
                        } catch (IOException ioe) {
                            Log.e("DFile", ioe.getMessage());
                        }
                    }
                    if (outputStreamWriter != null) {
                        try {
                            outputStreamWriter.close();
                        } catch (IOException ioe) {
                            Log.e("DFile", ioe.getMessage());
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ioe) {
                            Log.e("DFile", ioe.getMessage());
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Filled lazily on the first normalizeLineBreaks call, with systemLineSeparator serving as the
     * "already initialised" flag.
     */
    private static String lineBreak, safeLineBreak, carriageReturn, lineSeparator, paragraphSeparator, nextLine, emptyString;
    private static String systemLineSeparator = null;
    /**
     * System.lineSeparator() is only available from KitKat (API 19).
     */
    private static boolean supportsSystemLineSeparator = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

    public static String normalizeLineBreaks(String content, boolean isTextContent) {
        if (systemLineSeparator == null) {
            // initialization
            safeLineBreak = "\u205e";
            lineBreak = "\n";
            carriageReturn = "\r";
            lineSeparator = "\u2028";
            paragraphSeparator = "\u2029";
            nextLine = "\u0085";
            emptyString = "";

            // preferred API for system line separator
            if (supportsSystemLineSeparator) {
                systemLineSeparator = System.lineSeparator();
            } else {
                systemLineSeparator = lineBreak;
            }
        }
        // a. line breaks
        String safeLine = lineBreak;
        if (isTextContent) {
            // swap line feeds with the safe line break
            safeLine = safeLineBreak;
            content = content.replace(lineBreak, safeLine);
        }
        // On Android the system separator is "\n". In text mode it has already been replaced, and
        // otherwise it is swapped for itself, so this step changes nothing there.
        if (supportsSystemLineSeparator) {
            content = content.replace(systemLineSeparator, safeLine);
        }
        // b. carriage return symbols
        content = content.replace(carriageReturn, emptyString);
        // c. other line breaks
        content = content.replace(lineSeparator, safeLineBreak);
        // d. paragraph break (inserted as line break)
        content = content.replace(paragraphSeparator, safeLineBreak);
        // e. next line breaks
        content = content.replace(nextLine, safeLineBreak);
        return content;
    }

    /**
     * Returns an empty string on success and the exception message on failure, so callers test for
     * emptiness. The PdfDocument is only written here and stays open for the caller to close.
     */
    public static String writeDocumentToUri(Context context, Uri uri, PdfDocument pdfDocument) {
        String result = "";
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(uri);
            pdfDocument.writeTo(outputStream);
        } catch (FileNotFoundException fnf) {
            result = fnf.getMessage();
            Log.e("DFile", fnf.getMessage());
        } catch (UnsupportedEncodingException uee) {
            result = uee.getMessage();
            Log.e("DFile", uee.getMessage());
        } catch (IOException ioe) {
            result = ioe.getMessage();
            Log.e("DFile", ioe.getMessage());
        } finally {
            //always close streams in finally
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Despite the name, this writes a plain file and not a content URI. On API 30+ the file goes
     * to the media folder for item type 4, otherwise to the top-level storage folder. It returns
     * the file path on success or an empty string on failure, after deleting any file of the same
     * name first.
     */
    public static String writePdfToUri(Context context, PdfDocument pdfDocument, String fileName) {
        String result = "";
        File targetDir = AppPreferences.isApi30Plus ? getMediaDirectoryNamed(context, 4, null) : getStorageDirectory(context, null);
        File target = new File(targetDir, fileName + ".pdf");
        if (target.exists()) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(target);
            pdfDocument.writeTo(fileOutputStream);
            result = target.getPath();
        } catch (FileNotFoundException fnf) {
            Log.e("DFile", fnf.getMessage());
        } catch (UnsupportedEncodingException uee) {
            Log.e("DFile", uee.getMessage());
        } catch (IOException ioe) {
            Log.e("DFile", ioe.getMessage());
        } finally {
            //always close streams in finally
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Writes the note's full text as UTF-8 to <cache key>.txt in baseDirectory, replacing any
     * earlier copy. The MediaPath always carries the target path, and its flag is false when
     * writing failed.
     */
    public static MediaPath savePdf(Context context, Note note) {
        boolean failed = false;
        initBaseDirectory(context);
        getStorageDirectory(context, null);
        File target = new File(baseDirectory, note.buildCacheKey(context, false) + ".txt");
        if (target.exists()) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            fileOutputStream = new FileOutputStream(target);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            outputStreamWriter.write(note.getFullText());
            outputStreamWriter.flush();
        } catch (FileNotFoundException fnf) {
            failed = true;
            Log.e("DFile", fnf.getMessage());
        } catch (UnsupportedEncodingException uee) {
            failed = true;
            Log.e("DFile", uee.getMessage());
        } catch (IOException ioe) {
            failed = true;
            Log.e("DFile", ioe.getMessage());
        } finally {
            //always close streams in finally
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
        }
        return new MediaPath(target.getPath(), !failed);
    }

    /**
     * baseDirectory is read before readLinesFromFile initialises it, so initBaseDirectory must
     * already have run for the path to be the intended one.
     */
    public static synchronized ArrayList<String> readBackupLines(Context context, String fileName) {
        return readLinesFromFile(context, baseDirectory, fileName);
    }

    /**
     * Returns lines without their terminators. A missing file gives an empty list, and a read
     * error gives whatever lines were read before it. Closing the file stream releases the file
     * handle for the whole reader chain.
     */
    public static synchronized ArrayList<String> readLinesFromFile(Context context, String directoryPath, String fileName) {
        initBaseDirectory(context);
        File storage = new File(directoryPath, fileName);
        ArrayList<String> lines = new ArrayList<>();
        if (storage.exists()) {
            FileInputStream fis = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(storage);
                inputStreamReader = new InputStreamReader(fis, "UTF-8");
                reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                Log.e("DFile", uee.getMessage());
            } catch (FileNotFoundException fnf) {
                Log.e("DFile", fnf.getMessage());
            } catch (IOException ioe) {
                Log.e("DFile", ioe.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return lines;
    }

    /**
     * Reads a bundled asset as UTF-8 lines. A missing or unreadable asset gives an empty or
     * partial list and only a printed stack trace.
     */
    public static synchronized List<String> readAssetLines(Context context, String fileName) {
        List<String> lines = new ArrayList<>();
        AssetManager am = context.getAssets();
        InputStream fis = null;
        try {
            fis = am.open(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }

    /**
     * Like readBackupLines, this passes the field before initialisation happens, so
     * initBaseDirectory must have run first.
     */
    public static synchronized File writeLinesToBaseDirectory(Context context, List<String> lines, String fileName) {
        return writeLinesToFile(context, lines, baseDirectory, fileName);
    }

    /**
     * Replaces the file, and if it cannot be created in directoryPath, writes to the root of the
     * app-specific folder instead and logs both paths. The returned File shows where the data
     * really went. Write errors are only logged, so the file may be partial.
     */
    public static synchronized File writeLinesToFile(Context context, List<String> lines, String directoryPath, String fileName) {
        initBaseDirectory(context);
        File file = new File(directoryPath, fileName);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        // The probe creates the empty target file. The FileOutputStream below then writes into
        // that same file.
        boolean failed = true;
        try {
            if (file.createNewFile() && file.canWrite()) {
                failed = false;
            }
        } catch (Exception ignored) {
        }
        if (failed) {
            logMessage(context, "BackupSAF", "writeFile error: inaccesible path: " + directoryPath);
            File appDir = findAppFilesDir(context, null);
            directoryPath = appDir.getPath();
            file = new File(directoryPath, fileName);
            logMessage(context, "BackupSAF", "writeFile error: new path: " + directoryPath);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter writer = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            writer = new BufferedWriter(outputStreamWriter);
            // newLine() ends every line, including the last, with the system separator.
            for (String content : lines) {
                writer.write(content);
                writer.newLine();
            }
        } catch (FileNotFoundException fnf) {
            Log.e("DFile", fnf.getMessage());
        } catch (UnsupportedEncodingException uee) {
            Log.e("DFile", uee.getMessage());
        } catch (IOException ioe) {
            Log.e("DFile", ioe.getMessage());
        } finally {
            //always close streams in finally
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                    Log.e("DFile", ioe.getMessage());
                }
            }
        }
        return file;
    }

    /**
     * Ends each line with a line break, as writeLinesToFile does. Returns false when no stream can
     * be opened or a write fails.
     */
    public static synchronized boolean writeLinesToUri(Context context, Uri uri, List<String> lines) {
        OutputStream outputStream = null;
        boolean result = false;
        try {
            outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                for (String content : lines) {
                    outputStream.write((content + "\n").getBytes(StandardCharsets.UTF_8));
                }
                outputStream.flush();
                // Closing inside the try means a failed close is caught and reported as false. The
                // second close in the finally block then has no effect.
                outputStream.close();
                result = true;
            }
        } catch (IOException e) {
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Drops the persisted write grant for this URI after every call, whether or not the write
        // succeeded.
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            // safe to ignore this exception
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks and overwrites any existing destination. A 2500-byte file is read as
     * 1024, 1024 and 452 bytes, and then -1 ends the loop. On failure the destination may be left
     * partly written.
     */
    public static boolean copyFile(File filePath, File newFilePath) {
        boolean result = false;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            outputStream = new FileOutputStream(newFilePath);
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int data;
            while ((data = inputStream.read(buffer, 0, bufferSize)) != -1) {
                outputStream.write(buffer, 0, data);
                outputStream.flush();
            }
            result = true;
        } catch (FileNotFoundException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Streams the file to the URI in 1 KB chunks. totalRead counts the bytes written before any
     * failure, so the log line shows how far the transfer got. A null output stream gives false
     * without a log entry. Any other exception, such as one from the content resolver, is caught
     * and logged the same way.
     */
    public static boolean copyFileToUri(Context context, File filePath, Uri newUri) {
        boolean result = false;
        int totalRead = 0;
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            inputStream = new FileInputStream(filePath);
            outputStream = context.getContentResolver().openOutputStream(newUri);
            if (outputStream != null) {
                int read;
                while ((read = inputStream.read(buffer, 0, bufferSize)) != -1) {
                    outputStream.write(buffer, 0, read);
                    outputStream.flush();
                    totalRead += read;
                }
                outputStream.close();
                result = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logMessage(context, "BackupSAF", "transfer: read= " + totalRead + "; " + filePath.getPath() + "; " + newUri.getPath() + "; " + e.getMessage());
            result = false;
        } catch (IOException io) {
            io.printStackTrace();
            result = false;
            logMessage(context, "BackupSAF", "transfer: read= " + totalRead + "; " + filePath.getPath() + "; " + newUri.getPath() + "; " + io.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
            logMessage(context, "BackupSAF", "transfer: read= " + totalRead + "; " + filePath.getPath() + "; " + newUri.getPath() + "; " + ex.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Same as getMediaDirectoryNamed with no subfolder.
     */
    public static File getMediaDirectory(Context context, int itemType) {
        return getMediaDirectoryNamed(context, itemType, null);
    }

    /**
     * Picks the public folder by item type: Movies for video, Documents for audio and document
     * types, and Pictures for everything else, then adds "/Notes" and the optional subDir. For
     * example, a video with subDir "clips" gives <public Movies>/Notes/clips. mkdirs creates the
     * whole chain. If that fails it tries Downloads with the same suffix, and then getMediaDir.
     */
    public static File getMediaDirectoryNamed(Context context, int itemType, String subDir) {
        String typeDir = Environment.DIRECTORY_PICTURES;
        if (MediaUtils.isVideoType(itemType)) {
            typeDir = Environment.DIRECTORY_MOVIES;
        } else if (MediaUtils.isAudioType(itemType) || MediaUtils.isDocumentType(itemType)) {
            // DIRECTORY_DOCUMENTS only exists from KitKat, so below that audio and documents stay
            // under Pictures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                typeDir = Environment.DIRECTORY_DOCUMENTS;
            } else {
                getMediaDir(context);
            }
        }
        String appDir = File.separator + "Notes";
        if (subDir != null) {
            appDir = appDir + File.separator + subDir;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(typeDir) + appDir);
        boolean dirExists = directory.exists();
        if (!dirExists) {
            dirExists = directory.mkdirs();
        }
        if (!dirExists) {
            // fall back to the public Downloads directory
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + appDir);
            dirExists = directory.exists();
            if (!dirExists) {
                dirExists = directory.mkdirs();
            }
        }
        if (!dirExists) {
            return getMediaDir(context);
        } else {
            return directory;
        }
    }

    /**
     * Stores the stream under the media folder for the given item type and returns the resulting
     * path, or null on failure.
     */
    public static String saveInputStreamToMedia(Context context, int itemType, InputStream inputStream, String fileName) {
        File mediaDir = getMediaDirectory(context, itemType);
        return writeStreamToFile(context, inputStream, mediaDir, fileName);
    }

    /**
     * Copies the stream into mediaDir/fileName and returns the path, or null when an I/O error
     * escapes. The input stream is closed in every case, so the caller must not reuse it.
     */
    public static String writeStreamToFile(Context context, InputStream inputStream, File mediaDir, String fileName) {
        String resultPath = null;
        FileOutputStream fileOutputStream = null;
        try {
            File outputFile = new File(mediaDir, fileName);
            // an existing file is kept and its path returned
            if (!outputFile.exists()) {
                // The probe file is created and then deleted so that the exists() check below lets
                // the copy run. If the probe fails, the name moves to the root of the app-specific
                // folder, and a file already there under that name is kept unread.
                boolean failed = true;
                try {
                    if (outputFile.createNewFile() && outputFile.canWrite()) {
                        failed = false;
                    }
                } catch (Exception ignored) {
                }
                if (failed) {
                    logMessage(context, "BackupSAF", "writeFile error: inaccesible path: " + mediaDir);
                    File appDir = findAppFilesDir(context, null);
                    outputFile = new File(appDir, fileName);
                    logMessage(context, "BackupSAF", "writeFile error: new path: " + appDir);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.delete();
                }
            }
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            // Reached with an existing file only when it already existed under the chosen name. In
            // that case the stream is not read at all.
            if (!outputFile.exists()) {
                fileOutputStream = new FileOutputStream(outputFile);
                int data;
                while ((data = inputStream.read(buffer, 0, bufferSize)) != -1) {
                    fileOutputStream.write(buffer, 0, data);
                    fileOutputStream.flush();
                }
            }
            resultPath = outputFile.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultPath;
    }

    /**
     * Picks the last entry that getExternalFilesDirs reports, which is the last listed storage
     * volume. Entries can be null for volumes that are not available. Only that last entry is
     * checked, so if it is null the method moves on to the external cache folders and then the app
     * data folder, even when an earlier entry exists.
     */
    public static File findAppFilesDir(Context context, String subDir) {
        File[] availableDirs = ContextCompat.getExternalFilesDirs(context, subDir);
        File screenshotsCacheDir = null;
        if (availableDirs.length > 0) {
            // prefer the last listed storage, if available
            screenshotsCacheDir = availableDirs[availableDirs.length - 1];
        }
        if (screenshotsCacheDir == null) {
            availableDirs = ContextCompat.getExternalCacheDirs(context);
            if (availableDirs.length > 0) {
                screenshotsCacheDir = availableDirs[availableDirs.length - 1];
            }
            if (screenshotsCacheDir == null) {
                screenshotsCacheDir = ContextCompat.getDataDir(context);
            }
        }
        return screenshotsCacheDir;
    }

    /**
     * Joins all lines with "\n", adding one after the last line too. "\r\n" endings therefore
     * become "\n", and a file without a final newline gains one. A missing file or a read failure
     * gives an empty or partial string.
     */
    public static synchronized String readFileText(File htmlFile) {
        StringBuilder cachedText = new StringBuilder();
        if (htmlFile.exists()) {
            FileInputStream fIn = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;

            try {
                fIn = new FileInputStream(htmlFile);
                inputStreamReader = new InputStreamReader(fIn, "UTF-8");
                reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    cachedText.append(line);
                    cachedText.append("\n");
                }
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                Log.e("DFile", uee.getMessage());
            } catch (FileNotFoundException fnf) {
                Log.e("DFile", fnf.getMessage());
            } catch (IOException ioe) {
                Log.e("DFile", ioe.getMessage());
            } finally {
                if (fIn != null) {
                    try {
                        fIn.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return cachedText.toString();
    }
}
