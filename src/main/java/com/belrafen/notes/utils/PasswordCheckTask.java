/*
 * Stores or checks a password off the main thread while a progress dialog shows, then reports the
 * result to the registered screen. Callers first call setContextAndMessage, which onPreExecute and
 * doInBackground read, then one target setter, which chooses between storing (isUpdate) and
 * verifying, and whether lock mode applies. The password is execute's first argument. A
 * lock-screen target receives any result; for the other targets, success flags preferences for
 * refresh and sync and updates the target, and failure shows a wrong-password toast.
 */
package com.belrafen.notes.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.Toast;

import com.belrafen.notes.ActivityEditFolder;
import com.belrafen.notes.ActivityEditNote;
import com.belrafen.notes.ActivityLockApp;
import com.belrafen.notes.ActivityMainList;
import com.belrafen.notes.R;

import java.lang.ref.WeakReference;

public class PasswordCheckTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Weak references let the task finish without keeping a closed screen alive.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<CheckBox> checkBoxRef;
    private WeakReference<ActivityEditNote> editorRef;
    private WeakReference<ActivityEditFolder> folderRef;
    private WeakReference<ActivityMainList> listRef;
    private WeakReference<ActivityLockApp> lockAppRef;
    private ProgressDialog progressDialog;
    private String message;
    private boolean hasTarget = false;
    private boolean updateMode = false;
    private boolean lockMode = false;

    public void setContextAndMessage(Context context, String progressMessage) {
        contextRef = new WeakReference<> (context);
        message = progressMessage;
    }

    public void setCheckBoxTarget(CheckBox checkBox, boolean isUpdate) {
        hasTarget = true;
        checkBoxRef = new WeakReference<> (checkBox);
        updateMode = isUpdate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage(message);
        try {
            // If showing throws IllegalStateException, the exception is ignored and the task goes
            // on without the dialog.
            progressDialog.show();
        }
        catch (IllegalStateException ex) {
        }
    }

    public void setNoteTarget(ActivityEditNote editNote, boolean isUpdate) {
        hasTarget = true;
        editorRef = new WeakReference<> (editNote);
        updateMode = isUpdate;
    }

    public void setFolderTarget(ActivityEditFolder editFolder, boolean isUpdate) {
        hasTarget = true;
        folderRef = new WeakReference<> (editFolder);
        updateMode = isUpdate;
    }

    public void setListTarget(ActivityMainList mainList, boolean isUpdate) {
        hasTarget = true;
        listRef = new WeakReference<> (mainList);
        updateMode = isUpdate;
    }

    public void setLockAppTarget(ActivityLockApp activityLockApp) {
        hasTarget = true;
        lockMode = true;
        lockAppRef = new WeakReference<> (activityLockApp);
    }

    public void setCheckBoxLockTarget(CheckBox checkBox, boolean isUpdate) {
        hasTarget = true;
        checkBoxRef = new WeakReference<> (checkBox);
        updateMode = isUpdate;
        lockMode = true;
    }

    @Override
    protected Boolean doInBackground(String... password) {
        if (hasTarget) {
            if (updateMode) {
                // Update mode stores the password and always reports success; check mode returns
                // PasswordHelper.verifyPassword's answer.
                PasswordHelper.storePassword(contextRef.get(), password[0], lockMode);
                return true;
            }
            else {
                return PasswordHelper.verifyPassword(contextRef.get(), password[0], lockMode);
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean pwdOK) {
        progressDialog.dismiss();
        if (hasTarget) {
            // The lock-screen target is checked first and gets the result either way. The others
            // are tried in a fixed order (note editor, folder, list, then checkbox), so only the
            // first one set is used.
            if (lockAppRef != null) {
                lockAppRef.get().onPasswordChecked(pwdOK);
            }
            else if (pwdOK) {
                AppPreferences.refreshNeeded = true;
                AppPreferences.syncPending = true;
                if (editorRef != null) {
                    editorRef.get().isPrivate = true;
                    editorRef.get().setPrivate(true);
                }
                else if (folderRef != null) {
                    // The folder's private flag is toggled rather than set.
                    folderRef.get().isPrivate = !folderRef.get().isPrivate;
                    folderRef.get().updatePrivateState();
                }
                else if (listRef != null) {
                    listRef.get().setSelectionMode(3);
                }
                else {
                    if (lockMode) {
                        AppPreferences.setBooleanPref(contextRef.get(), 81, true);
                    }
                    checkBoxRef.get().setChecked(true);
                }
            }
            else {
                Toast toast = Toast.makeText(contextRef.get(), R.string.error_pwd_wrong, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }
}
