/*
 * Runs the backup screen: Drive backup creation, restore, deletion and listing, plus export,
 * import and transfer of notes through the storage access framework or files in a base directory.
 * Button handlers and dialog confirmations start AsyncTask subclasses that hold the activity
 * weakly, do their work off the main thread and update views in onPostExecute. State shared
 * between steps lives in fields: the static progressDialog, the local and remote times and counts,
 * the pending permission action, and the picked Uris, which onActivityResult fills before
 * ExportTask and ImportTask read them. An import runs in two passes: ExportTask in mode 3 reads
 * the chosen backup's meta line and asks for confirmation, and only the confirmed ImportTask
 * overwrites the data files and restarts the app.
 */
package com.belrafen.notes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.DriveBackupManager;
import com.belrafen.notes.utils.FileCipher;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for Drive backup, local export/import and transfer of notes.
 */
public class ActivityBackupAndRestore2 extends ActivityTabManager
        implements ConfirmDialog.OnConfirmListener, OptionsDialog.OptionsDialogListener, PremiumDialog.PremiumDialogListener {
    /**
     * Self reference used inside the anonymous listeners and passed to the tasks, where a plain
     * this would name the listener instead of the activity.
     */
    ActivityBackupAndRestore2 activity = this;
    /**
     * Static so the static task classes and every instance share one dialog; while it is non-null,
     * onBackPressed ignores the back key. showProgress sets it and dismissProgress clears it.
     */
    static ProgressDialog progressDialog;
    View backupContainer;
    TextView statusText, summaryText;
    CheckBox autoCheckbox, olderCheckbox;
    View createWarning, restoreWarning;
    static long localTime, remoteTime;  // last modified times of the local db and of the Drive backup
    /**
     * Static so the static tasks can read them: onResume takes localCount from
     * DriveBackupManager.dbVersion, and remoteCount comes from the backup name in showBackupList
     * or from localCount after an upload.
     */
    static int  localCount, remoteCount;
    /**
     * Set by showBackupList and by the list and delete tasks; hasLocalBackup makes the create
     * button ask before overwriting and shows createWarning, while hasRemoteBackup selects the
     * restore button's path and shows restoreWarning.
     */
    boolean hasLocalBackup = false, hasRemoteBackup = false;
    int pendingPermissionAction = -1;   // 0=export, 3=import, -1=none
    View autoBackupPanel, wifiPanel, freqPanel, offlinePanel;
    /**
     * Its activated state records whether the auto backup options are expanded; bindViews starts
     * it collapsed.
     */
    ImageView moreButton;
    CheckBox wifiCheckbox;
    TextView freqText;

    // Flag for handling reindex permission flow
    boolean reindexPending = false;

    /**
     * Created in onCreate before bindViews, which reads its bukEnabled flag, and set to null in
     * onDestroy.
     */
    private DriveBackupManager backupManager;

    // Uris chosen in the system file picker or used for the last transfer
    private Uri  transferUri;
    /**
     * Uri from a single-item picker result; it becomes the target of the next ExportTask, and a
     * non-null value makes ImportTask copy from the temp directory.
     */
    private Uri  singleUri;
    /**
     * Maps slots 0, 1 and 2 to picked files whose paths end in 0.bkp, 1.bkp and 2.bkp; it is kept
     * only when all three slots are filled.
     */
    private HashMap<Integer, Uri> uriMap = null;
    /**
     * Saved by startFileAction so the picker result, which arrives later in onActivityResult, can
     * start the task with the same title and format.
     */
    private int  pendingTitleRes;
    private int  pendingFormat;

    /**
     * Format parsed from the tag of the clicked export view; it is -1 until exportFiles runs, and
     * the value 2 skips the format dialog.
     */
    int  exportFormat     = -1;
    TextView manualPathText;
    /**
     * Set once ManualPathTask has shown the path, so later resumes and toggles do not load it
     * again.
     */
    boolean pathLoaded    = false;
    //-----   Activity methods    -----//
    /**
     * called on entering screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The body layout is inflated into the ViewStub before bindViews, because every
        // findViewById there looks up views that come from that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_text_header);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.config_backup_restore);
        stub.inflate();
        currentTab = R.id.tab_config;

        // Must exist before bindViews, which reads backupManager.bukEnabled for the older-backup
        // checkbox.
        backupManager = new DriveBackupManager(this);
        bindViews();
    }

    /**
     * prepares UI
     */
    private void bindViews() {
        // Finds the views and wires their listeners. Listeners that touch freqPanel run only on a
        // click, after freqPanel has been assigned further down in this method.
        backupContainer = findViewById(R.id.backup_container);
        statusText = findViewById(R.id.backup_status);
        summaryText = findViewById(R.id.backup_summary);
        createWarning = findViewById(R.id.warning_create);
        restoreWarning = findViewById(R.id.warning_restore);
        autoBackupPanel = findViewById(R.id.backup_auto);
        autoCheckbox = findViewById(R.id.backup_auto_checkbox);
        wifiPanel = findViewById(R.id.backup_wifi);
        wifiCheckbox = findViewById(R.id.backup_wifi_checkbox);
        offlinePanel = findViewById(R.id.backup_offline);
        final View explanation = findViewById(R.id.backup_explanation);
        final View showExplanation = findViewById(R.id.backup_show_explanation);

        // The header variant is wired when updateScreenMetrics returns true; otherwise a separate
        // back view is wired if the layout contains one.
        if(updateScreenMetrics()){
            ((TextView)findViewById(R.id.headerTitle)).setText(R.string.config_backup_restore);
            findViewById(R.id.icon_header_button).setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
        } else {
            View backButton = findViewById(R.id.config_back);
            if (null != backButton) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }

        findViewById(R.id.backup_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing the network flag first lets the check below see the current
                // connection; when offline, the tap only shows the offline panel.
                updateOfflineView();
                if(AppPreferences.isConnected) {
                    // hasLocalBackup means the Drive copy has more notes or is newer than the
                    // local data, so uploading asks first; the dialog's R.string.overwrite button
                    // leads through onConfirm to startCreate.
                    if (hasLocalBackup) {
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setResources(R.string.dialog_confirm_overwrite, R.string.dialog_confirm_backup_upload, R.string.overwrite);
                            dialog.setCancelable(true);
                            dialog.show(getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    } else
                        startCreate();
                }
            }
        });
        findViewById(R.id.backup_restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOfflineView();
                if(AppPreferences.isConnected) {
                    // With hasRemoteBackup set, a confirmation with R.string.replace is shown when
                    // remoteCount is above zero, and onConfirm starts the Drive restore; without
                    // the flag the restore starts at once.
                    if (hasRemoteBackup) {
                        if (remoteCount > 0) try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setResources(R.string.dialog_confirm_restore, R.string.dialog_confirm_backup_restore, R.string.replace);
                            dialog.setCancelable(true);
                            dialog.show(getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {}
                    } else
                        startRestore();
                }
            }
        });
        findViewById(R.id.backup_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOfflineView();
                if(AppPreferences.isConnected) {
                    // The delete confirmation carries R.string.delete as its positive resource,
                    // which onConfirm maps to startDelete.
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_backup, R.string.delete);
                        dialog.setIconRes(R.drawable.ic_delete);
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                }
            }
        });
        // Clears the in-memory auto backup flag while autoBackupDuePrev is set, so the checkbox
        // below shows auto backup as off after AutoBackupTask or AutoBackupRetryTask has raised
        // that flag on a failed run.
        AppPreferences.autoBackup &= !AppPreferences.autoBackupDuePrev;
        moreButton = findViewById(R.id.backup_create_more);
        moreButton.setActivated(false);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles expansion. The Wi-Fi and frequency rows appear only when auto backup is
                // on, and collapsing hides all three rows.
                v.setActivated(!v.isActivated());
                if(v.isActivated()){
                    moreButton.setImageResource(R.drawable.ic_less);
                    autoBackupPanel.setVisibility(View.VISIBLE);
                    if(AppPreferences.autoBackup){
                        wifiPanel.setVisibility(View.VISIBLE);
                        freqPanel.setVisibility(View.VISIBLE);
                    }
                } else {
                    moreButton.setImageResource(R.drawable.ic_more);
                    autoBackupPanel.setVisibility(View.GONE);
                    wifiPanel.setVisibility(View.GONE);
                    freqPanel.setVisibility(View.GONE);
                }
            }
        });
        autoCheckbox.setChecked(AppPreferences.autoBackup);
        autoBackupPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning auto backup off hides its sub-options; turning it on also writes
                // preference key 6 and clears autoBackupDuePrev, so the check at screen start does
                // not switch it off again.
                if(AppPreferences.autoBackup){
                    autoCheckbox.setChecked(false);
                    AppPreferences.setBooleanPref(activity, 4, false);
                    wifiPanel.setVisibility(View.GONE);
                    freqPanel.setVisibility(View.GONE);
                } else {
                    autoCheckbox.setChecked(true);
                    AppPreferences.setBooleanPref(activity, 4, true);
                    AppPreferences.setBooleanPref(activity, 6, true);
                    AppPreferences.autoBackupDuePrev = false;
                    wifiPanel.setVisibility(View.VISIBLE);
                    freqPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        wifiCheckbox.setChecked(AppPreferences.wifiOnlyBackup);
        wifiPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox reads the flag back after saving, so it shows whatever value
                // setBooleanPref leaves in wifiOnlyBackup.
                AppPreferences.setBooleanPref(activity, 30, !AppPreferences.wifiOnlyBackup);
                wifiCheckbox.setChecked(AppPreferences.wifiOnlyBackup);
            }
        });
        freqPanel = findViewById(R.id.backup_freq);
        freqText = findViewById(R.id.backup_freq_text);
        // backupFreqOption is used as an index into backupFreqLabels, so it must stay within that
        // array's range.
        freqText.setText(AppPreferences.backupFreqLabels[AppPreferences.backupFreqOption]);
        freqText.setTextColor(AppPreferences.resolveColorAttr(this, R.attr.themeColorAccent));
        freqPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog receives the frequency labels, option key 31 and freqText; its
                    // confirmation comes back through onConfirm.
                    OptionsDialog dialog = new OptionsDialog();
                    dialog.setTitle(R.string.backup_freq_text);
                    dialog.setIcon(R.drawable.ic_repeat);
                    dialog.setLabels(AppPreferences.backupFreqLabels);
                    dialog.setTexts(AppPreferences.backupFreqLabels);
                    dialog.setOptionKey(31);
                    dialog.setTextView(freqText);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {}
            }
        });
        // On the first backup the explanation is shown outright; otherwise a link reveals it and
        // hides itself.
        if(AppPreferences.firstBackup){
            explanation.setVisibility(View.VISIBLE);
            showExplanation.setVisibility(View.GONE);
        } else {
            explanation.setVisibility(View.GONE);
            showExplanation.setVisibility(View.VISIBLE);
            showExplanation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    explanation.setVisibility(View.VISIBLE);
                    showExplanation.setVisibility(View.GONE);
                }
            });
        }

        // long click saves the Drive backup log as a note
        findViewById(R.id.cnct2bkp).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                File logFile = new File(activity.getFilesDir() + "/logs/driveBackup.log");
                if(!logFile.exists()) Toast.makeText(activity, "Error: No log??", Toast.LENGTH_SHORT).show();
                else {
                    String log = StorageHelper.readFileText(logFile);
                    Note note = new Note();
                    note.setTitle("Backup log "+ NoteUtils.formatSlashDateTime(new Date().getTime()));
                    SparseArray<String> lines = new SparseArray<>();
                    lines.put(0, log);
                    note.setLines(lines);
                    NotesDatabase.getInstance(activity).insertNote(note);
                    Toast.makeText(activity, "Backup log saved as a note", Toast.LENGTH_LONG).show();
                }
                // Returning true consumes the long click, so no normal click follows it.
                return true;
            }
        });

        olderCheckbox = findViewById(R.id.switch_older_backup_checkbox);
        // Shows backupManager.bukEnabled; toggleOlderBackup switches that flag and reloads the
        // Drive list.
        olderCheckbox.setChecked(backupManager.bukEnabled);
        findViewById(R.id.switch_older_backup_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOlderBackup();
            }
        });
        manualPathText = findViewById(R.id.manual_backup_path);
        // The old backup system option exists only on API 23 to 28; on other versions its row is
        // hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final CheckBox oldCheckbox = findViewById(R.id.use_old_bkp_system_checkbox);
            oldCheckbox.setChecked(AppPreferences.useOldBackupSystem);
            findViewById(R.id.use_old_bkp_system).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the inverted flag under key 82 and reads it back; the path text is
                    // loaded by a task only the first time, and later toggles just show or hide
                    // it.
                    AppPreferences.setBooleanPref(activity, 82, !AppPreferences.useOldBackupSystem);
                    oldCheckbox.setChecked(AppPreferences.useOldBackupSystem);
                    if (AppPreferences.useOldBackupSystem){
                        if (!pathLoaded) {
                            new ManualPathTask(activity, manualPathText).execute();
                        } else manualPathText.setVisibility(View.VISIBLE);
                    } else {
                        manualPathText.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            findViewById(R.id.use_old_bkp_system).setVisibility(View.GONE);
        }
        // On API 29 and above the transfer explanation gets a different string resource.
        if (AppPreferences.isApi29Plus){
            TextView backupTransferTextView = findViewById(R.id.backup_transfer_explanation);
            backupTransferTextView.setText(R.string.backup_NM_explanation11);
        }
        findViewById(R.id.button_reindex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With read permission the reindex runs at once; otherwise reindexPending makes
                // onRequestPermissionsResult start it after a grant.
                if(AppPreferences.hasReadStoragePermission(activity)) {
                    showProgress(getString(R.string.processing));
                    new ActivityBackupAndRestore2.ReindexTask(activity).execute();
                } else {
                    reindexPending = true;
                    // API 29 and above asks for read permission with request code 21, older
                    // versions for write permission with code 22; a rationale dialog comes first
                    // when the system asks for one.
                    if(AppPreferences.isApi29Plus){
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            try {
                                ConfirmDialog dialog = new ConfirmDialog();
                                dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                dialog.setCancelable(true);
                                dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException ignored) {}
                        } else
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            try {
                                ConfirmDialog dialog = new ConfirmDialog();
                                dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                                dialog.setCancelable(true);
                                dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException ignored) {}
                        } else
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                    }
                }
            }
        });
    }

    /**
     * refreshes local db info and the status views
     */
    @Override
    protected void onResume() {
        // Refreshes the local database info on every resume and copies it into the static fields
        // used by the comparisons and by the export meta line.
        super.onResume();
        backupManager.updateLocalInfo();
        localCount = DriveBackupManager.dbVersion;
        localTime = DriveBackupManager.dbModified;
        // The backup area stays hidden until a Drive list load succeeds.
        backupContainer.setVisibility(View.GONE);
        // Reloads the manual path while it has not been shown; when the old system is off the task
        // only hides the text, and pathLoaded stays false.
        if(!pathLoaded) new ManualPathTask(this, manualPathText).execute();
        updateOfflineView();
        // Runs the transfer cleanup unless a transfer to a picked Uri has finished in this
        // instance, which sets remoteChecked.
        if(!remoteChecked) new DeleteTransferTask(activity).execute();
    }
    /**
     * Set by ExportTask after a transfer export to a picked Uri; once true, onResume skips
     * DeleteTransferTask.
     */
    boolean remoteChecked = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results 9001 and 9002 are handed to backupManager. Code 30 is the document picker opened
        // by startFileAction, and it returns here for imports and exports alike.
        switch (requestCode) {
            case 9002:
                backupManager.handleSignInResult(resultCode, resultData);
                break;

            case 9001:
                if (resultCode == RESULT_OK) {
                    backupManager.continueAfterAuth();
                }
                break;

            case 30: //Request for Backup File Reading
                if (resultCode == RESULT_OK && resultData != null) {
                    // action stays -2 unless a usable Uri is found; 0 starts the task and anything
                    // else shows the error toast.
                    int action = -2;
                    ClipData clipData = resultData.getClipData();
                    // A multi-select result fills uriMap by path ending. For example, picking only
                    // files ending in 0.bkp and 1.bkp gives two keys, so uriMap is dropped and the
                    // error toast shows.
                    if (clipData != null) { // Multiple files selected
                        uriMap = new HashMap<>();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri backupUri = clipData.getItemAt(i).getUri();
                            if (backupUri != null) {
                                String path = backupUri.getPath();
                                if (path != null) {
                                    if (path.endsWith("0.bkp")) {
                                        uriMap.put(0, backupUri);
                                    } else if (path.endsWith("1.bkp")) {
                                        uriMap.put(1, backupUri);
                                    } else if (path.endsWith("2.bkp")) {
                                        uriMap.put(2, backupUri);
                                    }
                                }
                            }
                        }
                        if (uriMap.keySet().size() == 3) action = 0;
                        else uriMap = null;
                    } else {
                        // A single result is either the backup to import or the document just
                        // created for an export, since the create-document picker also returns
                        // with code 30.
                        singleUri = resultData.getData();
                        if(singleUri != null) action = 0;
                    }
                    if (action != 0){
                        Toast toast = Toast.makeText(activity, "SAF error", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0,0);
                        toast.show();
                    } else {
                        // startImportTask runs ExportTask with pendingFormat, so this one call
                        // serves both an export to the new document and the meta check of an
                        // import.
                        startImportTask();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, resultData);
        }
    }
    @Override
    public void onBackPressed() {
        // While progressDialog is set, back does nothing, so the screen cannot be left during a
        // task.
        if(progressDialog == null) { //only if not inside progress
            super.onBackPressed();
            // Leaving copies the auth code through DriveBackupManager and empties the temp
            // directory, which also removes files an unconfirmed single-file import left there.
            DriveBackupManager.copyAuthCode(backupManager);
            StorageHelper.clearTempDirectory(activity);
            this.finish();
        }
    }

    /**
     * deletes temporary files, if any
     */
    @Override
    protected void onDestroy() {
        // dismissProgress runs first, so the shared static dialog is released and the orientation
        // unlocked before the activity is torn down.
        dismissProgress();
        DriveBackupManager.copyAuthCode(backupManager);
        StorageHelper.clearTempDirectory(activity);
        backupManager = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted;
        // The permission is checked again instead of reading grantResults: request 21 checks read
        // access, and any other code checks the storage permission.
        if (requestCode == 21) granted = AppPreferences.hasReadStoragePermission(activity);
        else granted = AppPreferences.hasStoragePermission(activity);
        if (granted) {
            // A pending reindex comes before a pending file action. The action marker is reset
            // only after a grant, so after a refusal it remains for the next result.
            if (reindexPending) {
                reindexPending = false;
                showProgress(getString(R.string.processing));
                new ActivityBackupAndRestore2.ReindexTask(activity).execute();
            } else if (pendingPermissionAction == 3){
                startFileAction(R.string.backup_import, 3);
            } else if (pendingPermissionAction == 0){
                chooseExportFormat();
            }
            pendingPermissionAction = -1;
        }
    }

    //-----    UI methods     -----//
    /**
     * locks screen orientation
     */
    @SuppressWarnings("deprecation")
    void lockOrientation() {
        // Pins the orientation to the current one while a task runs. Portrait with rotation 0 or
        // 270 stays portrait, and with 90 or 180 it becomes reverse portrait; landscape with 0 or
        // 90 stays landscape, and otherwise becomes reverse landscape. When no WindowManager is
        // returned, nothing is locked.
        Display display;
        int rotation, orientation;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            display = wm.getDefaultDisplay();
            rotation = display.getRotation();
            orientation = activity.getResources().getConfiguration().orientation;
            int roundedOrientation = 0;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270){
                    roundedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else roundedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
                    roundedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else roundedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            activity.setRequestedOrientation(roundedOrientation);
        }
    }

    /**
     * unlocks screen orientation
     */
    public void unlockOrientation() {
        // API 18 and above hands orientation back to full user control; older versions use the
        // unspecified value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * detects if there's a backup, updates the UI accordingly
     */
    private void showBackupList(List<DriveBackupManager.DriveFile> backupFiles){
        // Stores the list on backupManager and then asks it for the backup name; an empty name
        // leaves the screen as it was.
        backupManager.files = backupFiles;
        String backupName = backupManager.findBackupName();
        if (backupName.isEmpty()) return;

        //Parse timestamp_noteCount_size bit from fileName and present its data in statusText
        if(backupManager.bukEnabled) backupName = backupName.replace("_buk", "");
        // For a name like notes_1234_42_512KB, numbers[1] 1234 goes through parseDateTimeKey,
        // numbers[2] gives 42 notes and numbers[3] the size text 512KB. With bukEnabled the _buk
        // marker is removed first and the size shows as ??.
        String[] numbers = backupName.split("_");
        remoteTime = NoteUtils.parseDateTimeKey(Long.parseLong(numbers[1]));
        remoteCount = Integer.parseInt(numbers[2]);
        if(backupManager.bukEnabled) backupManager.lastBackupSize = "??";
        else backupManager.lastBackupSize = numbers[3];
        String backupTime = NoteUtils.formatSlashDateTime(remoteTime);
        statusText.setText(R.string.backup_found);
        // The local time is cut to the minute before it is compared with the remote time.
        long localMinutes = NoteUtils.truncateToMinute(localTime);
        summaryText.setText(getString(R.string.backup_summary, backupTime,
                NoteUtils.describeTimeRelation(activity, remoteTime, localMinutes), remoteCount,
                NoteUtils.describeCountRelation(activity, remoteCount, localCount), backupManager.lastBackupSize));
        // Example with equal times: 42 remote notes and 40 local notes set hasLocalBackup and not
        // hasRemoteBackup, and 45 local notes flip the two. With a non-empty local database, a
        // newer remote time also sets hasLocalBackup and an older one sets hasRemoteBackup.
        hasLocalBackup = (remoteCount > localCount || (localCount > 0 && remoteTime > localMinutes));
        hasRemoteBackup = (remoteCount < localCount || (localCount > 0 && remoteTime < localMinutes));
        updateWarnings();
        summaryText.setVisibility(View.VISIBLE);
    }

    /**
     * After backup upload gets successfull, display new backup information
     */
    private void showFoundBackup() {
        // After an upload the remote copy is taken to match the local database: times and counts
        // are equal, both flags clear and no warning shows. The size keeps whatever
        // backupManager.lastBackupSize holds.
        remoteTime  = localTime;
        remoteCount = localCount;
        String backupTime = NoteUtils.formatSlashDateTime(remoteTime);
        statusText.setText(R.string.backup_found);
        summaryText.setText(getString(R.string.backup_summary, backupTime,
                NoteUtils.describeTimeRelation(activity, remoteTime, remoteTime), localCount,
                NoteUtils.describeCountRelation(activity, localCount, localCount), backupManager.lastBackupSize));
        hasLocalBackup  = false;
        hasRemoteBackup = false;
        updateWarnings();
        summaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Check network status
     *  Show offline view if no active network
     *  Update isConnected flag
     */
    private void updateOfflineView(){
        // Updates AppPreferences.isConnected, which the button handlers read right after calling
        // this method.
        AppPreferences.refreshNetworkStatus(this);
        if(AppPreferences.isConnected) offlinePanel.setVisibility(View.GONE);
        else {
            offlinePanel.setVisibility(View.VISIBLE);
            // When offline, the backup area is hidden as well.
            backupContainer.setVisibility(View.GONE);
        }
    }

    //-----    Backup Actions     -----//
    public void exportFiles(View view) {
        // The view's tag must be an integer string, or parseInt throws NumberFormatException.
        // Without storage permission the export is stored as pendingPermissionAction 0 and resumed
        // by onRequestPermissionsResult.
        exportFormat = Integer.parseInt((String) view.getTag());
        if (!AppPreferences.hasStoragePermission(activity)) {
            pendingPermissionAction = 0;
            reindexPending = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) { }
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else {
            chooseExportFormat();
        }
    }

    public void importFiles(View view){
        // Without read permission the import is stored as pendingPermissionAction 3, with the same
        // rationale-or-request split as the reindex button; with permission it goes straight to
        // the picker.
        if (!AppPreferences.hasReadStoragePermission(activity)) {
            pendingPermissionAction = 3;
            reindexPending = false;
            if(AppPreferences.isApi29Plus){
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) { }
                } else
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) { }
                } else
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else {
            startFileAction(R.string.backup_import, 3);
        }
    }

    //-----   Cloud Actions   -----//
    public void initDriveBackup(View v) {
        // Clears autoBackupDue, then connects only when hasBackupPack is set and the device is
        // online; otherwise a PremiumDialog is shown, and its confirmation opens ActivityPremium
        // in onConfirm.
        AppPreferences.autoBackupDue = false;
        if(AppPreferences.hasBackupPack) {
            updateOfflineView();
            if(AppPreferences.isConnected) backupManager.connect();
        } else {
            try {
                PremiumDialog dialog = new PremiumDialog();
                dialog.setMessage(R.string.dialog_premium_backup);
                dialog.setCancelable(true);
                dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
            } catch (IllegalStateException ignored) { }
        }
    }

    @Override
    public void onConfirm(DialogFragment dialogFragment) {
        // Dispatches on the dialog's class and, for a ConfirmDialog, on its positive button
        // resource: delete, overwrite and replace each map to one action, and other resources do
        // nothing here.
        if(ConfirmDialog.class.equals(dialogFragment.getClass())) {
            ConfirmDialog dialog = (ConfirmDialog) dialogFragment;
            int mode = dialog.getPositiveRes();
            if(mode == R.string.delete) {
                startDelete();
            } else if (mode == R.string.overwrite) {
                startCreate();
            } else if (mode == R.string.replace) {
                // A replace dialog marked with decline() comes from ExportTask's import check, so
                // ImportTask copies the picked files over the local data; an unmarked one comes
                // from the restore button and restores from Drive.
                if(dialog.isDeclined()) {
                    showProgress(getString(R.string.backup_restoring));
                    new ActivityBackupAndRestore2.ImportTask(activity).execute();
                } else startRestore();
            }
        } else if(OptionsDialog.class.equals(dialogFragment.getClass())) {
            // The chosen option value becomes the format passed to startFileAction for an export.
            startFileAction(R.string.backup_export, ((OptionsDialog) dialogFragment).getOptionValue());
        } else if (PremiumDialog.class.equals(dialogFragment.getClass())) {
            // Opens ActivityPremium, reordered to the front without animation and carrying the
            // FROM_DIALOG extra.
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
    }

    private void startCreate(){
        // Each start method shows a progress dialog, which also locks the orientation, before
        // launching its task; the task's onPostExecute dismisses it.
        showProgress(getString(R.string.backup_creating));
        new ActivityBackupAndRestore2.BackupCreateTask(activity).execute();
    }
    private void startRestore(){
        showProgress(getString(R.string.backup_restoring));
        new ActivityBackupAndRestore2.RestoreTask(activity).execute();
    }
    private void startDelete(){
        showProgress(getString(R.string.backup_deleting));
        new ActivityBackupAndRestore2.BackupDeleteTask(activity).execute();
    }

    /**
     * handle file list found in backup folder on drive
     */
    static class BackupListTask extends AsyncTask<Void, Void, List<DriveBackupManager.DriveFile>> {
        /**
         * The default 200 counts as success. It is replaced with backupManager.lastResponseCode
         * after the call, and any value above 299 is treated as a failed read.
         */
        int code = 200;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        BackupListTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected List<DriveBackupManager.DriveFile> doInBackground(Void... params) {
            // Starts as an empty list, so a missing Drive service leads to the empty case rather
            // than null.
            List<DriveBackupManager.DriveFile> backupFiles = new ArrayList<>();
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getDriveService() != null) {
                    backupFiles = activity.backupManager.listBackups();
                }
                code = activity.backupManager.lastResponseCode;
            }
            return backupFiles;
        }
        @Override
        protected void onPostExecute(List<DriveBackupManager.DriveFile> backupFiles) {
            super.onPostExecute(backupFiles);
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                activity.dismissProgress();
                if (code > 299) {
                    Toast toast = Toast.makeText(activity, R.string.backup_error_read, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                } else {
                    // No files shows the empty state and sets hasRemoteBackup, so restoreWarning
                    // appears and createWarning hides.
                    if (backupFiles.isEmpty()) {
                        activity.statusText.setText(R.string.backup_empty);
                        activity.summaryText.setVisibility(View.GONE);
                        activity.hasRemoteBackup = true;
                        activity.hasLocalBackup  = false;
                        activity.updateWarnings();
                    } else {
                        activity.showBackupList(backupFiles);
                    }
                    activity.backupContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * uploads a backup to Drive and updates the UI
     */
    static class BackupCreateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Follows the same response-code rule as BackupListTask: 200 by default, lastResponseCode
         * after the call, above 299 is a failure.
         */
        int code = 200;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        BackupCreateTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean success = false;
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getDriveService() != null) {
                    // Media names are filled once, and the cleared flag is saved to the default
                    // preferences so later uploads, exports and automatic runs skip this step.
                    if(AppPreferences.needsMediaNames) {
                        NotesDatabase.getInstance(activity).fillMediaNames();
                        AppPreferences.needsMediaNames = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("needsMediaNames", false);
                        editor.apply();
                    }
                    success = activity.backupManager.uploadBackup();
                }
                code = activity.backupManager.lastResponseCode;
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                activity.dismissProgress();
                // A response code above 299 wins over the success flag: the toast shows the code
                // and the backup area is hidden.
                if(code > 299) {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(code)), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                } else if (success) {
                    // On success the local time is stored under long preference key 6 and
                    // backupDue clears; key 7 is written false while firstBackup is set, and the
                    // old-backup cleanup task starts when deleteOldVersionBackup is set.
                    activity.showFoundBackup();
                    activity.backupContainer.setVisibility(View.VISIBLE);
                    AppPreferences.setLongPref(activity, 6, localTime);
                    AppPreferences.backupDue = false;
                    if (AppPreferences.firstBackup) {
                        AppPreferences.setBooleanPref(activity, 7, false);
                    }
                    if (AppPreferences.deleteOldVersionBackup) {
                        new AutoBackupCheckTask(activity).execute();
                    }
                }
            }
        }
    }

    /**
     * handles ui for backup deletion
     */
    static class BackupDeleteTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Unlike the list and create tasks, the outcome here depends on the success flag, and the
         * code only appears in the error toast.
         */
        int code = 200;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        BackupDeleteTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean success = false;
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getDriveService() != null) success = activity.backupManager.deleteBackup();
                code = activity.backupManager.lastResponseCode;
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                // A successful delete shows the same empty state as an empty list load.
                if (success) {
                    activity.statusText.setText(R.string.backup_empty);
                    activity.summaryText.setVisibility(View.GONE);
                    activity.hasRemoteBackup = true;
                    activity.hasLocalBackup = false;
                    activity.updateWarnings();
                } else {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(code)), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                }
                // Progress is dismissed after the views have been updated, in both branches.
                activity.dismissProgress();
            }
        }
    }

    /**
     * restores the Drive backup and restarts the app
     */
    static class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        int code = 200;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        RestoreTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean success = false;
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getDriveService() != null) {
                    // getRestoreName selects the backup to restore. An empty name leaves success
                    // false, so the error toast shows the last response code.
                    String backupName = activity.backupManager.getRestoreName();
                    if (!backupName.isEmpty())
                        success = activity.backupManager.restoreBackup(activity, backupName);
                }
                code = activity.backupManager.lastResponseCode;
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                activity.dismissProgress();
                if (success) {
                    // On success the whole app is restarted through restartApp rather than only
                    // this screen being refreshed.
                    activity.restartApp();
                } else {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_connect_error, String.valueOf(code)), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();
                    activity.summaryText.setVisibility(View.GONE);
                    activity.backupContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    public void restartApp() {
        // Starts the launch activity as a new task and then ends the process with exit(0). When no
        // launch intent is found, nothing happens and the process keeps running.
        Intent startActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (startActivity != null) {
            ComponentName component = startActivity.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(component);
            startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * display proper warnings
     */
    private void updateWarnings() {
        // Each warning view follows its flag directly: visible when true, gone when false.
        if (hasLocalBackup) {
            createWarning.setVisibility(View.VISIBLE);
        } else {
            createWarning.setVisibility(View.GONE);
        }
        if (hasRemoteBackup) {
            restoreWarning.setVisibility(View.VISIBLE);
        } else {
            restoreWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Public entry that reloads the Drive list behind a syncing progress dialog.
     */
    public void refreshBackupList() {
        showProgress(getString(R.string.backup_syncing));
        new ActivityBackupAndRestore2.BackupListTask(activity).execute();
    }

    /**
     * Flips the older-backup mode on backupManager, shows the new state, then reloads the list,
     * because showBackupList parses names differently while bukEnabled is set.
     */
    public void toggleOlderBackup() {
        backupManager.toggleOlderBackup();
        olderCheckbox.setChecked(backupManager.bukEnabled);
        showProgress(getString(R.string.backup_syncing));
        new ActivityBackupAndRestore2.BackupListTask(activity).execute();
    }

    /**
     * runs an automatic Drive backup
     */
    public static class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Takes any BaseActivity and a manager supplied by the caller, so the task can run from
         * screens other than this one.
         */
        private DriveBackupManager manager;
        private final WeakReference<BaseActivity> activityRef;
        AutoBackupTask(BaseActivity activity, DriveBackupManager manager) {
            this.activityRef = new WeakReference<>(activity);
            this.manager = manager;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            BaseActivity activity = activityRef.get();
            boolean success = false;
            if (activity != null && !activity.isFinishing()) {
                if (AppPreferences.needsMediaNames) {
                    NotesDatabase.getInstance(activity).fillMediaNames();
                    AppPreferences.needsMediaNames = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putBoolean("needsMediaNames", false);
                    editor.apply();
                }
                // Calls manager.runAutoBackup directly; there is no getDriveService check before
                // it, unlike the manual tasks.
                success = manager.runAutoBackup();
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // backupDue is cleared even when the activity is gone. With a live activity, the
            // result goes under key 6 and into the log; success stores dbModified under long key
            // 6, and failure raises autoBackupDue and autoBackupDuePrev, the second of which
            // bindViews uses to switch auto backup off.
            AppPreferences.backupDue = false;
            BaseActivity activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                AppPreferences.setBooleanPref(activity, 6, success);
                StorageHelper.logMessage(activity, "driveBackup", "autobackup= " + success);
                if (success) {
                    AppPreferences.setLongPref(activity, 6, DriveBackupManager.dbModified);
                    AppPreferences.backupDue = false;
                } else {
                    AppPreferences.autoBackupDue = true;
                    AppPreferences.autoBackupDuePrev = true;
                }
                // The auth code copy and the reset of the manager's syncing flag happen only while
                // the activity is alive.
                DriveBackupManager.copyAuthCode(manager);
                manager.syncing = false;
            }
        }
    }

    /**
     * Retries an automatic backup only after manager.connectSilently succeeds; attempted records
     * that the backup actually ran.
     */
    public static class AutoBackupRetryTask extends AsyncTask<Void, Void, Boolean> {
        private DriveBackupManager manager;
        private final WeakReference<BaseActivity> activityRef;
        boolean attempted = false;
        AutoBackupRetryTask(BaseActivity activity, DriveBackupManager manager) {
            this.activityRef = new WeakReference<>(activity);
            this.manager = manager;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            BaseActivity activity = activityRef.get();
            boolean success = false;
            if (activity != null && !activity.isFinishing()) {
                if (manager.connectSilently()) {
                    attempted = true;
                    success = manager.runAutoBackup();
                }
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            BaseActivity activity = activityRef.get();
            // When no attempt was made or the activity is gone, backupDue is set to true, which
            // keeps the backup marked as due. Otherwise the result is stored the same way as in
            // AutoBackupTask.
            if(activity != null && !activity.isFinishing() && attempted) {
                AppPreferences.setBooleanPref(activity, 6, success);
                StorageHelper.logMessage(activity, "driveBackup", "autobackup= " + success);
                if (success) {
                    AppPreferences.setLongPref(activity, 6, DriveBackupManager.dbModified);
                    AppPreferences.backupDue = false;
                } else {
                    AppPreferences.autoBackupDue = true;
                    AppPreferences.autoBackupDuePrev = true;
                }
            } else AppPreferences.backupDue = true;
        }
    }

    /**
     * runs the cleanup of old-version backups after an upload
     */
    static class AutoBackupCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Started after a successful manual upload when deleteOldVersionBackup is set; a true
         * result from deleteOldBackups writes preference key 151 as false.
         */
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        AutoBackupCheckTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean deletable = false;
            if (activity != null && !activity.isFinishing()) {
                if (activity.backupManager.getDriveService() != null)
                    deletable = activity.backupManager.deleteOldBackups();
            }
            return deletable;
        }
        @Override
        protected void onPostExecute(Boolean deletable) {
            super.onPostExecute(deletable);
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (deletable) {
                    AppPreferences.setBooleanPref(activity, 151, false);
                }
            }
        }
    }

    /**
     * Locks the orientation first, so rotating the device does not recreate the activity during
     * the task. The message is drawn at textSp16Px through an AbsoluteSizeSpan, and an
     * IllegalStateException from showing the dialog is ignored.
     */
    private void showProgress(String message) {
        lockOrientation();
        try {
            progressDialog = new ProgressDialog(this);
            SpannableString span = new SpannableString(message);
            span.setSpan(new AbsoluteSizeSpan(AppPreferences.textSp16Px), 0, span.length(), 0);
            progressDialog.setMessage(span);
            progressDialog.show();
        } catch (IllegalStateException ignored) { }
    }

    /**
     * Can run more than once: after the first call the field is null, and only the orientation
     * unlock repeats.
     */
    void dismissProgress(){
        unlockOrientation();
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // --- Exports ---
    static String backupFileName(int i){
        // Maps an index to a file name, so 2 gives notes2.bkp. Slot 2 holds the encrypted meta
        // line in the export path and is read as the meta file in both import paths.
        return "notes"+ i +".bkp";
    }
    /**
     * shows the folder path used by the old backup system
     */
    private static class ManualPathTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        private final WeakReference<TextView> viewRef;
        private String path;
        private boolean enabled;
        ManualPathTask(ActivityBackupAndRestore2 activity, TextView manualPathTextView) {
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(manualPathTextView);
            // Decided when the task is built: before API 23 the path is always shown, and from API
            // 23 on only while the old backup system is on.
            enabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppPreferences.useOldBackupSystem;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Activity activity = activityRef.get();
            if(enabled && activity != null && !activity.isFinishing()) {
                // initBaseDirectory fills StorageHelper.baseDirectory, which the formatted path
                // string needs; this happens on the background thread.
                StorageHelper.initBaseDirectory(activity);
                path = activity.getString(R.string.manual_backup_path, StorageHelper.baseDirectory);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                // Only a shown path sets pathLoaded. The disabled case just hides the view, so a
                // later toggle still loads it.
                if (enabled) {
                    viewRef.get().setText(path);
                    viewRef.get().setVisibility(View.VISIBLE);
                    activity.pathLoaded = true;
                } else {
                    viewRef.get().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Format 2 goes straight to the transfer export. Any other tag opens an OptionsDialog over
     * export_format_options, and its confirmation passes the chosen value to startFileAction
     * through onConfirm.
     */
    private void chooseExportFormat() {
        if (exportFormat == 2) {
            startFileAction(R.string.backup_export, 2);
        } else {
            try {
                OptionsDialog dialog = new OptionsDialog();
                dialog.setTitle(R.string.config_export_format);
                String[] options = getResources().getStringArray(R.array.export_format_options);
                dialog.setLabels(options);
                dialog.setTexts(options);
                dialog.setOptionKey(8);
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogOptions");
            } catch (IllegalStateException ignored) {
            }
        }
    }

    private void startFileAction(int titleRes, int format) {
        // Clears the Uris from any earlier action so an old pick cannot reach the next task, then
        // saves the title and format for the picker result.
        transferUri    = null;
        singleUri   = null;
        uriMap      = null;
        pendingTitleRes = titleRes;
        pendingFormat  = format;

        // The picker is used on API 29 and above, and on API 23 to 28 unless the old backup system
        // is chosen. Otherwise the task runs at once with no Uri and works on files in
        // StorageHelper.baseDirectory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppPreferences.useOldBackupSystem)) {
            // Format 3 is the import: an open-document picker for octet-stream files with multiple
            // selection allowed, so either the three .bkp files or one encrypted zip can be
            // picked.
            if (format == 3) {
                Intent safIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                safIntent.addCategory(Intent.CATEGORY_OPENABLE);
                safIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                safIntent.setFlags(
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                safIntent.setType("application/octet-stream");
                startActivityForResult(safIntent, 30);
            } else {
                // Formats 0, 1 and 2 create a new document with different suggested names: 1 is a
                // .csv, 0 a .bkp carrying a timestamp key, and 2 a timestamp key joined to
                // StorageHelper.dataFileName.
                Intent safIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                safIntent.addCategory(Intent.CATEGORY_OPENABLE);
                if (format == 1) {
                    safIntent.setType("text/csv");
                    safIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backup_file_csv) + ".csv");
                } else if (format == 0) {
                    safIntent.setType("application/octet-stream");
                    safIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backup_file_csv) + "_" + NoteUtils.toTimestampKey(0L, true) + ".bkp");
                } else if (format == 2) {
                    safIntent.setType("application/octet-stream");
                    safIntent.putExtra(Intent.EXTRA_TITLE, NoteUtils.toTimestampKey(0L, true) + "_" + StorageHelper.dataFileName);
                }
                startActivityForResult(safIntent, 30);
            }
        } else {
            startImportTask();
        }
    }
    /**
     * Runs ExportTask in pendingFormat with singleUri as its target, for imports and exports
     * alike; singleUri is null on the no-picker path.
     */
    private void startImportTask() {
        showProgress(getString(pendingTitleRes));
        new ExportTask(activity, pendingFormat, singleUri).execute();
    }
    /** Deletes the transfer file left from the last transfer export. */
    static class DeleteTransferTask extends AsyncTask<Void, Void, Void> {
        /**
         * With transferUri set, the document it names is deleted and any failure is only logged;
         * otherwise the dataFileName file in baseDirectory is removed if it exists.
         */
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        DeleteTransferTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // baseDirectory must be initialised before the fallback path below is built from
                // it.
                StorageHelper.initBaseDirectory(activity);
                if (activity.transferUri != null){
                    try {
                        androidx.documentfile.provider.DocumentFile document = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, activity.transferUri);
                        if (document != null) {
                            document.delete();
                        }
                    } catch (Exception e) {
                        StorageHelper.logMessage(activity, "driveBackup", "deleteTransferFile: " + e.getMessage());
                    }
                } else {
                    File internalFile = new File(StorageHelper.baseDirectory, StorageHelper.dataFileName);
                    if (internalFile.exists()) internalFile.delete();
                }
            }
            return null;
        }
    }

    /**
     * Runs one of four jobs selected by mode: 3 reads an import's meta line, 0 writes a full
     * backup, 2 writes an encrypted transfer file, and any other value exports CSV. The result
     * string is either a numeric code or, for an import, the time-count meta line.
     */
    static class ExportTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;
        int mode;
        Uri targetUri;

        ExportTask(ActivityBackupAndRestore2 activity, int mode, Uri targetUri){
            this.activityRef = new WeakReference<>(activity);
            this.mode = mode;
            this.targetUri = targetUri;
        }
        @Override
        protected String doInBackground(Void... params) {
            // "0" is the default result. FileCipher results below zero count as success throughout
            // this class, so a non-negative code from decrypt ends the import check with this
            // default.
            String errorCode = "0";
            int    code = -1;
            boolean success = true;
            boolean copied = false;
            if(mode == 3) { //IMPORT
                ActivityBackupAndRestore2 activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    StorageHelper.initBaseDirectory(activity);
                    String result = "4";
                    // Three-file pick: only the file in slot 2 is decrypted here, into metas.bkp
                    // in the temp directory, and the first line of that file is returned.
                    if (activity.uriMap != null) {
                       try {
                           InputStream inputStream = activity.getContentResolver().openInputStream(activity.uriMap.get(2));
                           File tempDir = StorageHelper.getStorageDirectory(activity, "temp");
                           // The temp directory is emptied, or created, first so that leftovers
                           // from an earlier attempt are not read.
                           if (tempDir.exists()) StorageHelper.clearTempDirectory(activity);
                           else tempDir.mkdir();
                           String path = StorageHelper.writeStreamToFile(activity, inputStream, tempDir, "encrypted2.bkp");
                           if (FileCipher.decrypt(activity, new File(path), new File(tempDir, "metas.bkp")) >= 0) return errorCode;
                           List<String> metaLines = StorageHelper.readLinesFromFile(activity, tempDir.getPath(), "metas.bkp");
                           if (!metaLines.isEmpty()) return metaLines.get(0);
                       } catch (FileNotFoundException e) {
                           e.printStackTrace();
                           return errorCode;
                       }
                    } else if (targetUri != null) {
                        // Single pick: the file is decrypted to temp.zip and unzipped into the
                        // temp directory. The unpacked files stay there for ImportTask, which
                        // copies them once the user confirms, and the meta file supplies the
                        // returned line.
                        try {
                            InputStream inputStream = activity.getContentResolver().openInputStream(targetUri);
                            File tempDir = StorageHelper.getStorageDirectory(activity, "temp");
                            if (tempDir.exists()) StorageHelper.clearTempDirectory(activity);
                            else tempDir.mkdir();
                            String path = StorageHelper.writeStreamToFile(activity, inputStream, tempDir, "encrypted.zip");
                            File encrypted = new File(path);
                            File zipFile = new File(tempDir, "temp.zip");
                            if (FileCipher.decrypt(activity, encrypted, zipFile) >= 0 || !DriveBackupManager.unzipBackup(activity, zipFile))
                                return errorCode;
                            List<String> metaLines = StorageHelper.readLinesFromFile(activity, tempDir.getPath(), "meta");
                            if (!metaLines.isEmpty()) return metaLines.get(0);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return errorCode;
                        }
                    } else {
                        // No picker: notes0.bkp to notes2.bkp must all exist in baseDirectory, and
                        // the loop stops at the first missing one, so a missing notes1.bkp returns
                        // "0". When all three exist, backupFile ends at notes2.bkp, which is
                        // decrypted into meta.
                        File backupFile = null;
                        int i = 0;
                        while (i < 3 && success) {
                            backupFile = new File(StorageHelper.baseDirectory, backupFileName(i));
                            success = backupFile.exists();
                            i++;
                        }
                        if (!success) return errorCode;
                        File metaFile = new File(StorageHelper.baseDirectory, "meta");
                        code = FileCipher.decrypt(activity, backupFile, metaFile);
                        // A non-negative decrypt code becomes the result; otherwise the meta's
                        // first line is used. The meta file is deleted in both cases.
                        if (code > -1) {
                            result = String.valueOf(code);
                        } else {
                            List<String> metaStr = StorageHelper.readBackupLines(activity, "meta");
                            if (metaStr != null && !metaStr.isEmpty()) {
                                result = metaStr.get(0);
                            }
                        }
                        metaFile.delete();
                    }
                    // result stays "4" when nothing above replaced it, for example when the
                    // decrypted meta file held no lines.
                    errorCode = result;
                }
            } else if (mode == 0) { //EXPORT BACKUP
                ActivityBackupAndRestore2 activity = activityRef.get();
                if(activity != null && !activity.isFinishing()) {
                    // Key 9 is written true when the export starts and false at its end.
                    AppPreferences.setBooleanPref(activity, 9, true);
                    if(AppPreferences.needsMediaNames) {
                        NotesDatabase.getInstance(activity).fillMediaNames();
                        AppPreferences.needsMediaNames = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("needsMediaNames", false);
                        editor.apply();
                    }
                    // With a picked Uri, DriveBackupManager.createBackupZip builds the zip, which
                    // is copied to the document and then deleted; a missing zip or a failed copy
                    // gives code 17.
                    if (targetUri != null) {
                        File backupZip = DriveBackupManager.createBackupZip(activity, true);
                        success = (backupZip != null) && StorageHelper.copyFileToUri(activity, backupZip, targetUri);
                        if (backupZip != null) backupZip.delete();
                        if (!success) code = 17;
                    }
                    else {
                        StorageHelper.initBaseDirectory(activity);
                        int i = 0;
                        // Encrypts each data file into notes0.bkp, notes1.bkp and so on. The loop
                        // continues only while code is negative, so the first non-negative
                        // FileCipher code stops it and is reported.
                        while (i < DriveBackupManager.dataDirs.length && code < 0) {
                            File dataFile = new File(Environment.getDataDirectory(), DriveBackupManager.dataDirs[i] + DriveBackupManager.dataFiles[i]);
                            // A file not found under the data directory is tried again with /data
                            // put in front of its path.
                            if (!dataFile.exists())
                                dataFile = new File("/data"+dataFile.getPath());
                            if (dataFile.exists()) {
                                code = FileCipher.encrypt(dataFile, new File(StorageHelper.baseDirectory, ActivityBackupAndRestore2.backupFileName(i)));
                            }
                            i++;
                        }
                        if (code < 0) {
                            // The meta line is localTime and localCount joined by a hyphen, for
                            // example 5000-12, which the import side splits at the hyphen.
                            String metaLines = String.valueOf(localTime) + "-" + localCount;
                            ArrayList<String> metas = new ArrayList<>(1);
                            metas.add(metaLines);
                            StorageHelper.writeLinesToBaseDirectory(activity, metas, "meta");
                            File metaFile = new File(StorageHelper.baseDirectory, "meta");
                            // The meta line is encrypted into slot 2 and the plain file deleted;
                            // when the meta file was not written, code becomes 0.
                            if (metaFile.exists()) {
                                code = FileCipher.encrypt(metaFile, new File(StorageHelper.baseDirectory, ActivityBackupAndRestore2.backupFileName(2)));
                                metaFile.delete();
                            } else code = 0;
                        }
                    }
                    if(activity != null && !activity.isFinishing()) AppPreferences.setBooleanPref(activity, 9, false);
                }
                errorCode = String.valueOf(code);
            } else if (mode ==2) { //EXPORT TRANSFER FILE
                ActivityBackupAndRestore2 activity = activityRef.get();
                if(activity != null && !activity.isFinishing()) {
                    if(AppPreferences.needsMediaNames) {
                        NotesDatabase.getInstance(activity).fillMediaNames();
                        AppPreferences.needsMediaNames = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("needsMediaNames", false);
                        editor.apply();
                    }
                    // Database rows are written to clearFile in an emptied temp directory,
                    // encrypted into the file named encrypted, then copied to the picked document
                    // or to dataFileName in baseDirectory.
                    List<String> backupLines = NotesDatabase.getInstance(activity).exportBackupRows(activity);
                    File cacheFolder = StorageHelper.getStorageDirectory(activity, "temp");
                    if(cacheFolder.exists()) StorageHelper.clearTempDirectory(activity);
                    else cacheFolder.mkdir();
                    File cacheFile = StorageHelper.writeLinesToFile(activity, backupLines, cacheFolder.getPath(), "clearFile");
                    File exportFile = new File(cacheFolder, "encrypted");
                    code = FileCipher.encrypt(cacheFile, exportFile);
                    // Code 12 is set before copying, so a failed copy reports 12 and a successful
                    // copy leaves the result at "0". A FileCipher code other than DONE is reported
                    // unchanged.
                    if (code == FileCipher.DONE) {
                        code = 12;
                        if (targetUri != null) {
                            copied = StorageHelper.copyFileToUri(activity, exportFile, targetUri);
                        } else {
                            copied = StorageHelper.copyFile(exportFile, new File(StorageHelper.baseDirectory, StorageHelper.dataFileName));
                        }
                    }
                    // The temp directory is emptied after the copy, which removes the plain
                    // clearFile.
                    StorageHelper.clearTempDirectory(activity);
                    if (!copied) errorCode = String.valueOf(code);
                }
            } else { //EXPORT CSV
                ActivityBackupAndRestore2 activity = activityRef.get();
                if(activity != null && !activity.isFinishing()) {
                    // The CSV export returns its own code string from NotesDatabase.exportNotes.
                    errorCode = NotesDatabase.getInstance(activity).exportNotes(activity, targetUri);
                }
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(String errorCode) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                activity.dismissProgress();
                // For exports the result is parsed as an integer: above zero gives a failure
                // toast, and zero or below counts as success.
                if(mode < 3) {
                    int code = Integer.parseInt(errorCode);
                    String message = activity.getString(R.string.backup_export_success, targetUri != null? targetUri.getPath() : StorageHelper.baseDirectory);
                    if (code > 0) {
                        try {
                            // If formatting the failure message throws IllegalArgumentException,
                            // the message for -99 is shown with the raw code on a new line.
                            message = activity.getString(R.string.backup_export_fail, code);
                        } catch (IllegalArgumentException ie){
                            message = activity.getString(R.string.backup_export_fail, -99) + "\n" + code;
                        }
                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // A successful transfer export is sent to a fixed package with
                        // ACTION_SEND. A picked Uri is remembered in transferUri and remoteChecked
                        // is set; the no-picker path shares a FileProvider Uri for a file in
                        // baseDirectory.
                        if(mode == 2){
                            Uri contentUri = targetUri;
                            if(targetUri != null) {
                                activity.transferUri = targetUri;
                                activity.remoteChecked = true;
                                activity.singleUri = null;
                            } else contentUri = FileProvider.getUriForFile(activity,
                                    "com.belrafen.notes.provider", new File(StorageHelper.baseDirectory, "notes.dnnmtf"));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            }
                            intent.setType("application/dnnmtf");
                            intent.setPackage("com.belrafen.notemanager");
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            // Read and write access to the Uri is granted to each activity that
                            // answers the intent; when none resolves, only the success toast is
                            // shown.
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                try {
                                    for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
                                        activity.grantUriPermission(resolveInfo.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // shareWithoutChooser decides between a direct start and a
                                    // chooser; a SecurityException from granting or starting is
                                    // printed and logged under BackupSAF.
                                    if(AppPreferences.shareWithoutChooser) {
                                        // falls back to the chooser if the direct start fails
                                        try {
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_to)));
                                        }
                                    }
                                    else activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_to)));
                                } catch (SecurityException se) {
                                    se.printStackTrace();
                                    StorageHelper.logMessage(activity, "BackupSAF", "transfer: "+contentUri.getPath()+"; "+se.getMessage());
                                }
                            } else Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                } else if (errorCode.length() != 1 && errorCode.contains("-")) {
                    // An import result longer than one character that contains a hyphen is the
                    // meta line. Example: 5000-12 gives fileTime 5000 and fileCount 12; with 15
                    // local notes, or 12 local notes and a localTime above 5000, the dialog uses
                    // the restore wording instead of the import one.
                    String[] numbers = errorCode.split("-");
                    long fileTime = Long.parseLong(numbers[0]);
                    int fileCount = Integer.parseInt(numbers[1]);
                    int messageRes = R.string.dialog_confirm_backup_import;
                    if (localCount > fileCount
                            || (localCount == fileCount && localTime > fileTime)) {
                        messageRes = R.string.dialog_confirm_backup_restore;
                    }
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setResources(R.string.dialog_confirm_restore, messageRes, R.string.replace);
                        // decline() marks the dialog, so onConfirm sends its confirmation to
                        // ImportTask instead of the Drive restore.
                        dialog.decline();
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    // Any other import result is a code: 0 means the backup files were missing,
                    // and other values show the import failure message with that code.
                    int code = Integer.parseInt(errorCode);
                    Toast.makeText(activity, code == 0 ? activity.getString(R.string.backup_import_missing) :
                                    activity.getString(R.string.backup_import_fail, code),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Overwrites the live data files from one of three sources and is started only from a
     * confirmed import dialog; the app restarts on success. success starts true, and each loop
     * stops at its first failure.
     */
    static class ImportTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        ImportTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            boolean success = true;
            if(activity != null && !activity.isFinishing()) {
                // Three-file pick: each picked file i is copied into temp and decrypted there to
                // dataFiles[i]; on a negative cipher code it is copied over the current file, with
                // the /data prefix used when the target path is not found.
                if (activity.uriMap != null) {
                    File tempDir = StorageHelper.getStorageDirectory(activity, "temp");
                    int i = 0;
                    while (i < DriveBackupManager.dataDirs.length && success) {
                        try {
                            String path = StorageHelper.writeStreamToFile(activity, activity.getContentResolver().openInputStream(activity.uriMap.get(i)), tempDir, "encrypted" + i + ".bkp");
                            File encrypted = new File(path);
                            File realDBFile = new File(tempDir, DriveBackupManager.dataFiles[i]);
                            int code = FileCipher.decrypt(activity, encrypted, realDBFile);
                            if (code < 0) {
                                File currentFile = new File(Environment.getDataDirectory(), DriveBackupManager.dataDirs[i] + DriveBackupManager.dataFiles[i]);
                                if (!currentFile.exists()) currentFile = new File("/data" + currentFile.getPath());
                                success = StorageHelper.copyFile(realDBFile, currentFile);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            success = false;
                        }
                        i++;
                    }
                    StorageHelper.clearTempDirectory(activity);
                }
                // Single pick: the files ExportTask unzipped into temp are copied over the current
                // files, so temp must still hold them; leaving the screen empties it.
                if (activity.singleUri != null) {
                    File tempDir = StorageHelper.getStorageDirectory(activity, "temp");
                    int i = 0;
                    while (i < DriveBackupManager.dataDirs.length && success) {
                        File realDBFile = new File(tempDir, DriveBackupManager.dataFiles[i]);
                        File currentFile = new File(Environment.getDataDirectory(), DriveBackupManager.dataDirs[i] + DriveBackupManager.dataFiles[i]);
                        if (!currentFile.exists()) currentFile = new File("/data" + currentFile.getPath());
                        success = StorageHelper.copyFile(realDBFile, currentFile);
                        i++;
                    }
                    StorageHelper.clearTempDirectory(activity);
                } else if (activity.uriMap == null) {
                    // No picker: each notesN.bkp in baseDirectory is decrypted next to itself and
                    // copied over the current file. A missing file is skipped, a non-negative
                    // cipher code fails the import, and each plain copy is deleted after it has
                    // been copied.
                    int i = 0;
                    while (i < DriveBackupManager.dataDirs.length && success) {
                        File encrypted = new File(StorageHelper.baseDirectory, backupFileName(i));
                        if (encrypted.exists()) {
                            File realDBFile = new File(StorageHelper.baseDirectory, DriveBackupManager.dataFiles[i]);
                            int code = FileCipher.decrypt(activity, encrypted, realDBFile);
                            if (code < 0) {
                                File currentFile = new File(Environment.getDataDirectory(), DriveBackupManager.dataDirs[i] + DriveBackupManager.dataFiles[i]);
                                if (!currentFile.exists()) currentFile = new File("/data" + currentFile.getPath());
                                success = StorageHelper.copyFile(realDBFile, currentFile);
                                if (success) realDBFile.delete();
                            } else success = false;
                        }
                        i++;
                    }
                }
            }
            return success;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                activity.dismissProgress();
                // Any failure shows the import failure message with code 5.
                if (success) activity.restartApp();
                else {
                    Toast.makeText(activity, activity.getString(R.string.backup_import_fail, 5), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Refills media names, repairs media paths and resets failed media keys on a background
     * thread, then shows a done toast. It starts from the reindex button, either directly or after
     * the storage permission is granted.
     */
    static class ReindexTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        ReindexTask(ActivityBackupAndRestore2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase db = NotesDatabase.getInstance(activity);
                db.fillMediaNames();
                db.fixMediaPaths();
                MediaHelper.resetFailedKeys();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ActivityBackupAndRestore2 activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissProgress();
                Toast.makeText(activity, R.string.toast_done, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
