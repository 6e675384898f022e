/*
 * Lets the user create or edit a folder: its name, colour, optional background colour for notes,
 * parent folder, private flag, and an icon shown as a plain icon, initials or an image. onCreate
 * builds or reuses the static editingFolder, then looks up views, wires listeners, copies the
 * folder into fields and views, and wires the footer buttons. Dialog results all return through
 * onConfirm. Images come from a chooser and onActivityResult, either kept as a content or file
 * reference or copied into app storage by ContentUriLoadTask. saveFolder turns the fields into a
 * Folder that SaveFolderTask writes to the database and FolderCache before finishing.
 */
package com.belrafen.notes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.MediaRecord;
import com.belrafen.notes.model.NoteColors;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.MediaLoadTask;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.PasswordCheckTask;
import com.belrafen.notes.utils.StorageHelper;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityEditFolder extends BaseActivity implements ColorPickerDialog.ColorPickListener,
        ConfirmDialog.OnConfirmListener, PremiumDialog.PremiumDialogListener,CloneConfirmDialog.OnCloneListener,OnlineMediaDialog.OnlineMediaListener,
        FolderSelectDialog.SelectFolderListener, PasswordDialog.PasswordDialogListener {

    /**
     * Shared across instances so the in-progress folder survives recreation: onSaveInstanceState
     * stores a snapshot here and onCreate rebinds it when non-null. cancelEdit and SaveFolderTask
     * set it back to null; otherwise the next launch would reopen this same folder.
     */
    static Folder editingFolder;
    /**
     * True when noteId > -1. It picks the header title and decides whether buildFolderFromInputs
     * carries over the row id and subfolder ids.
     */
    static boolean isEditing;
    /**
     * Where the camera app was asked to write its capture, as either a content uri string or a
     * file path. It is static so it outlives the activity while the camera is in front, and is
     * cleared once handled or by CleanupTempFileTask.
     */
    static String pendingCameraPath;
    ActivityEditFolder activity=this;
    /**
     * Row id of the folder being edited, or -1 for a new folder.
     */
    int noteId=-1;
    String description="";
    String imagePath="";
    /**
     * Media name from the bound folder, passed through unchanged to MediaLoadTask.
     */
    String imageSource;
    /**
     * 0 shows the plain icon, 1 initials and 2 an image, as branched on in applyIconMode and
     * buildFolderFromInputs. Click handlers set it by parsing the clicked view's tag.
     */
    int iconMode=0;
    /**
     * Colour indexes into NoteColors. bgColor > -1 makes applyBgColor use the notes background
     * palette.
     */
    int folderColor=0;
    int bgColor=0;
    /**
     * -1 means no image. This class sets 0 for a local file path, 10 for a content uri and 3 for a
     * URL from OnlineMediaDialog, and the loaders branch on it.
     */
    int imageSourceType=-1;
    /**
     * -1 means no parent; buildFolderFromInputs forces -1 whenever the subfolder toggle is off.
     */
    int parentFolderId=-1;
    boolean subfolderEnabled=false;
    boolean bgColorEnabled=false;
    /**
     * Recomputed by updateSaveButton; saveFolder does nothing while it is false, so back and OK
     * are then no-ops.
     */
    boolean canSave=false;
    /**
     * Stays true until 100 ms after the first onResume. While it is true, bindFolder and
     * loadParentPreview skip tinting backgrounds.
     */
    boolean firstLoad=true;
    public boolean isPrivate=false;
    int accentColor, accentMedColor,okDisabledBgColor,whiteColor,grayColor,lockedBgColor;
    int thumbnailSize;
    boolean storagePermitted;
    /**
     * First entry of a new password, held until the confirmation dialog's entry is compared
     * against it.
     */
    String pendingPassword;
    /**
     * Set when launched with a positive withParentId and kept in the saved state. SaveFolderTask
     * then opens the new folder instead of returning a result.
     */
    boolean openNewFolder=false;
    /**
     * View whose click opened the first-image disclaimer; confirming the disclaimer clicks it
     * again.
     */
    View pendingClickView=null;
    /**
     * Picked uri waiting to be copied by ContentUriLoadTask. It is set when clonePhotos is on or
     * when handleLocalUri cannot take a persistable permission, and cleared by onCancel or
     * pendingUri_process.
     */
    Uri pendingUri=null;

    View folderContainer;
    EditText folderNameInput;
    ImageView colorButton;
    View subfolderButton;
    CheckBox subfolderCheckbox;
    View parentContainer;
    TextView parentName;
    ImageView parentImage;
    View parentImageFg;
    ImageView folderIcon;
    View folderIconRing;
    TextView folderInitials;
    CheckBox bgColorCheckbox;
    ImageView bgColorIcon;
    View privateContainer;
    CheckBox privateCheckbox;
    TextView privateText;
    View privateWarning;
    ImageView privateIcon;
    ImageView previewImage;
    View previewImageFg;
    ImageView previewIcon;
    TextView previewInitials;
    View folderIconContainer;
    ImageView iconSelector;
    ImageView iconView;
    ImageView initialsSelector;
    EditText initialsInput;
    ImageView imageSelector;
    View cameraButton;
    View onlinePicButton;
    View onlinePicLockedBg;
    ConstraintLayout photoContainer;
    InputMethodManager inputMethodManager;
    View okButton;
    ImageView okIcon;
    /**
     * Record for a content uri whose persistable permission was taken in handleLocalUri.
     * saveFolder hands it to SaveFolderTask to be stored, and the delete button releases the
     * permission through it.
     */
    MediaRecord persistedImage=null;


    /**
     * Must run after the body stub is inflated and before bindListeners and bindFolder, which use
     * these fields. It also loads theme colours, because bindListeners paints locked controls with
     * lockedBgColor.
     */
    private void findViews() {
        folderContainer = findViewById(R.id.folder_container);
        folderNameInput = findViewById(R.id.folder_name);
        colorButton = findViewById(R.id.folder_color);

        subfolderButton = findViewById(R.id.subfolder_button);
        subfolderCheckbox=findViewById(R.id.subfolder_checkbox);
        parentContainer = findViewById(R.id.parent_container);
        parentName = findViewById(R.id.parent_name);
        parentImage = findViewById(R.id.parent_img);
        parentImageFg= findViewById(R.id.parent_img_fg);
        // The parent preview views are looked up inside the ring layout because the folder_icon id
        // also exists inside folderIconContainer. Scoped lookups keep the parent icon and the
        // icon-mode view apart.
        ConstraintLayout folderIconInitialsRing = findViewById(R.id.folder_initials_icon_ring);
        folderIcon = folderIconInitialsRing.findViewById(R.id.folder_icon);
        folderIconRing = folderIconInitialsRing.findViewById(R.id.folder_icon_ring);
        folderInitials = folderIconInitialsRing.findViewById(R.id.folder_initials);
        bgColorCheckbox=findViewById(R.id.checkbox_note_bgcolor);
        bgColorIcon=findViewById(R.id.note_bgcolor);
        privateContainer=findViewById(R.id.private_container);
        privateCheckbox=findViewById(R.id.private_checkbox);
        privateText=findViewById(R.id.private_text);
        privateWarning=findViewById(R.id.private_warning_notes);
        privateIcon=findViewById(R.id.private_icon);
        previewImage = findViewById(R.id.preview_img);
        previewImageFg = findViewById(R.id.preview_img_fg);
        previewIcon = findViewById(R.id.preview_icon);
        previewInitials = findViewById(R.id.preview_initials);

        folderIconContainer= findViewById(R.id.folder_icon_container);
        iconSelector= findViewById(R.id.folder_icon_selector);
        iconView=folderIconContainer.findViewById(R.id.folder_icon);
        initialsSelector= findViewById(R.id.folder_initials_selector);
        initialsInput= findViewById(R.id.edit_initials);
        imageSelector= findViewById(R.id.folder_img_selector);
        cameraButton =findViewById(R.id.folder_camera_button);
        onlinePicButton =findViewById(R.id.folder_onlinepic_button);
        onlinePicLockedBg=findViewById(R.id.onlinepic_locked_bg);
        photoContainer=findViewById(R.id.folder_photo_container);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        okButton =findViewById(R.id.button_ok);
        okIcon=findViewById(R.id.icon_ok);
        TextView headerTitle = findViewById(R.id.headerTitle);
        // The header title is set only in portrait.
        if (isPortrait && headerTitle!=null) {
            if (isEditing) {
                headerTitle.setText(R.string.edit_folder);
            } else {
                headerTitle.setText(R.string.add_folder);
            }
        }

        // The image controls start hidden; applyIconMode, reached from bindFolder, decides their
        // final visibility.
        cameraButton.setVisibility(View.GONE);
        onlinePicButton.setVisibility(View.GONE);
        photoContainer.setVisibility(View.GONE);

        loadThemeColors();
    }

    /**
     * Any cancelled dialog, such as the clone prompt, drops the queued uri, so no copy happens
     * later.
     */
    @Override
    public void onCancel(final DialogFragment dialog) {
        pendingUri=null;
    }

    @Override
    public void onConfirm(final DialogFragment dialog) {
        // Dispatch compares exact classes with equals, so a subclass of one of these dialogs would
        // match no branch.
        Class<?> dialogClass=dialog.getClass();
        if (ColorPickerDialog.class.equals(dialogClass)) {
            ColorPickerDialog dialogColorPicker= (ColorPickerDialog) dialog;
            // One picker class serves two purposes; the mode enabled in bindListeners before
            // showing it says which colour field the selected tag goes to.
            if(dialogColorPicker.isFolderColors()){
                folderColor=dialogColorPicker.getSelectedColorTag();
                applyColorsToPreviews();
            }else if(dialogColorPicker.isNotesBgColor()){
                bgColor=dialogColorPicker.getSelectedColorTag();
                applyBgColor();
            }
        }else if(ConfirmDialog.class.equals(dialogClass)) {
            final ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
            // The permission rationale dialog was confirmed. Request code 22 asks for read storage
            // on API 29+ and write storage below, matching the camera button, and the answer
            // arrives in onRequestPermissionsResult.
            if(confirmDialog.getTitleRes()== R.string.dialog_permits_title){
                if(AppPreferences.isApi29Plus){
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
                }else{
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                }
            }else if(confirmDialog.getTitleRes()== R.string.disclaimer_title){
                if(pendingClickView!=null){
                    pendingClickView.performClick();
                }
            }
        }else if(CloneConfirmDialog.class.equals(dialogClass)) {
            // The user agreed to copy the picked content; ContentUriLoadTask copies it and then
            // refreshes the preview.
            pendingUri_process();
        }else if (PremiumDialog.class.equals(dialogClass)){
            Intent intent=new Intent(getBaseContext(),ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG",true);
            startActivity(intent);
        }else if (OnlineMediaDialog.class.equals(dialogClass)){
            OnlineMediaDialog onlineMediaDialog= (OnlineMediaDialog)dialog;
            List<String> onlineUrls=onlineMediaDialog.getUrls();
            // Only the first returned URL is used. Type 3 routes the folder preview to the video
            // loader in loadFolderPreview.
            if(onlineUrls!=null && onlineUrls.size()>0){
                this.imagePath=onlineUrls.get(0);
                this.imageSourceType= 3;
                reloadImagePreview();
            }
        } else if (FolderSelectDialog.class.equals(dialogClass)){
            // loadParentPreview reloads the parent name and thumbnail from FolderCache for the
            // chosen id.
            parentFolderId=((FolderSelectDialog)dialog).getSelectedId();
            loadParentPreview();
        } else if (PasswordDialog.class.equals(dialogClass)){
            PasswordDialog passwordDialog= (PasswordDialog)dialog;
            // Three cases. If a password exists, the typed one is checked. If not and this dialog
            // is the confirmation (positive button_confirm), its entry must equal pendingPassword
            // before the task runs with true. Otherwise this is the first entry: it is stored and
            // a confirmation dialog opens whose button_confirm routes the next confirm to the
            // second case.
            if(AppPreferences.hasPwd){
                PasswordCheckTask passwordCheckTask=new PasswordCheckTask();
                passwordCheckTask.setContextAndMessage(this,getString(R.string.processing));
                passwordCheckTask.setFolderTarget(this,false);
                passwordCheckTask.execute(passwordDialog.getPassword());
            }else if(passwordDialog.getPositiveRes()==R.string.button_confirm){
                if(pendingPassword!=null && pendingPassword.equals(passwordDialog.getPassword())){
                    PasswordCheckTask passwordCheckTask=new PasswordCheckTask();
                    passwordCheckTask.setContextAndMessage(this,getString(R.string.processing));
                    passwordCheckTask.setFolderTarget(this,true);
                    passwordCheckTask.execute(pendingPassword);
                }else{
                    // A mismatch shows a toast and keeps pendingPassword, but no new dialog opens;
                    // the user starts again from the private toggle.
                    Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();
                }
            }else{
                pendingPassword=passwordDialog.getPassword();
                try {
                    PasswordDialog retryPasswordDialog=new PasswordDialog();
                    retryPasswordDialog.setDialogResources(R.string.private_first_title, R.string.private_confirm, R.string.button_confirm);
                    retryPasswordDialog.setCancelable(true);
                    retryPasswordDialog.show(getSupportFragmentManager(), "DialogPwd");
                } catch (IllegalStateException e) {}
            }
        }
    }

    /**
     * Reads the current permission state rather than grantResults, and opens the picker whenever
     * storage access is now granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        storagePermitted= AppPreferences.hasStoragePermission(activity);
        if(storagePermitted){
            pickImage();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A shared layout with an OK/cancel footer; this screen's body is swapped into its stub.
        setContentView(R.layout.activity_with_footer_ok);
        ViewStub bodyStub = findViewById(R.id.body_stub);
        bodyStub.setLayoutResource(R.layout.activity_body_edit_folder);
        // The body layout must be inflated into the stub before updateScreenMetrics and findViews look
        // up its views.
        bodyStub.inflate();

        // Runs before the thumbnail size and findViews, which read the screen fields it fills in.
        updateScreenMetrics();

        storagePermitted= AppPreferences.hasStoragePermission(activity);
        // Preview width is the shorter screen side minus ten margin units. For example, 1080 x
        // 1920 with a dp10Px of 16 gives 1080 - 160 = 920.
        thumbnailSize=Math.min(screenWidth,screenHeight) - (AppPreferences.dp10Px*10);
        // Only openNewFolder travels in the bundle; the folder contents come back through the
        // static editingFolder.
        if(savedInstanceState != null){
            openNewFolder=savedInstanceState.getBoolean("openNewFolder");
        }

        // A null static folder means a fresh launch: a blank Folder is built and the intent may
        // supply note_id and withParentId. A non-null one comes from the caller or from
        // onSaveInstanceState, and its row id becomes noteId.
        if(editingFolder==null) {
            Intent intent = getIntent();
            editingFolder = new Folder("");
            if (intent != null) {
                noteId = intent.getIntExtra("note_id", -1);
                int withParentFromIntent=intent.getIntExtra("withParentId",-1);
                // A positive withParentId makes the new folder a child of that folder (kept in
                // parentId). After saving, the new folder is opened in ActivityMainList instead of
                // returning a result.
                if(withParentFromIntent>0){
                    openNewFolder=true;
                    editingFolder.setParentId(withParentFromIntent);
                }
            }
            // New folders start with a random colour index, which bindFolder copies into
            // folderColor.
            editingFolder.setColorIndex(NoteColors.randomColorIndex());
        }else{
            noteId=editingFolder.getRowId();
        }

        isEditing=(noteId>-1);

        // Order matters: views first, then listeners, which also read the theme colours set in
        // findViews. bindFolder then fills fields and can call applyIconMode and
        // reloadImagePreview, which need the views.
        findViews();
        bindListeners();
        bindFolder(editingFolder);
        bindButtons();
    }

    /**
     * editBackButtonOption -1 asks once through BackButtonDialog, 0 saves (only if canSave), and 1
     * discards; any other value leaves back doing nothing.
     */
    @Override
    public void onBackPressed() {
        if(AppPreferences.editBackButtonOption==-1){
            try {
                BackButtonDialog backButtonDialog=new BackButtonDialog();
                backButtonDialog.setCancelable(true);
                backButtonDialog.show(activity.getSupportFragmentManager(), "DialogConfigBackButton");
            } catch (IllegalStateException e) {}
        }else if(AppPreferences.editBackButtonOption==0){
            saveFolder();
        }else if(AppPreferences.editBackButtonOption==1){
            cancelEdit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current inputs are snapshotted into the static folder so the recreated activity
        // rebinds exactly what was typed, not the stored folder.
        editingFolder=buildFolderFromInputs();
        outState.putBoolean("openNewFolder", openNewFolder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        storagePermitted= AppPreferences.hasStoragePermission(activity);
        // When editing and the static folder holds a different row id, the folder is reloaded from
        // FolderCache and rebound.
        if(noteId>0 && editingFolder.getRowId()!=noteId){
            editingFolder=FolderCache.getFolder(noteId);
            bindFolder(editingFolder);
        }
        hideKeyboard();
        updateSaveButton();
        // Colour work runs once, 100 ms after the first resume, and clears firstLoad. Later
        // bindFolder and loadParentPreview calls then tint backgrounds straight away.
        if (firstLoad) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    firstLoad=false;
                    applyColorsToPreviews();
                    applyBgColor();
                    loadParentPreview();
                }
            }, 100);
        }
    }

    /**
     * Builds a chooser of image sources plus camera apps, with every entry made explicit per
     * component, and starts it with request code 11. The result is read in onActivityResult.
     */
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private void pickImage() {
        Intent candidateIntent;
        List<Intent> allIntents = new ArrayList<>();
        Intent primaryIntent;
        PackageManager packageManager=getPackageManager();
        boolean hasCameraSupport=false;
        // FEATURE_CAMERA_ANY is only queried above Jelly Bean; older releases check the back
        // camera feature instead.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.JELLY_BEAN){
            hasCameraSupport=packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }else{
            hasCameraSupport=packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        Set<String> packageList = new HashSet<>();
        // On Android O+, each GET_CONTENT image handler becomes its own explicit intent, one per
        // package, kept in packageList. Entries are grouped into Google or documentsui, names
        // containing gallery, and the rest.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            primaryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            primaryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            primaryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            primaryIntent.setType("image/*");
            List<ResolveInfo> listCandidate = packageManager.queryIntentActivities(primaryIntent, 0);
            List<Intent> intentsGoogle = new ArrayList<>();
            List<Intent> intentsGallery = new ArrayList<>();
            for (final ResolveInfo res : listCandidate) {
                String currentPackge = res.activityInfo.packageName;
                if (!packageList.contains(currentPackge)) {
                    candidateIntent=new Intent(primaryIntent);
                    ComponentName componentName = new ComponentName(currentPackge,res.activityInfo.name);
                    candidateIntent.setComponent(componentName);
                    candidateIntent.setPackage(currentPackge);
                    if(currentPackge.startsWith("com.google.android") || currentPackge.startsWith("com.android.documentsui")){
                        // On API 29+ the documentsui GET_CONTENT entry is skipped here; the
                        // OPEN_DOCUMENT pass below adds documentsui instead.
                        if(!AppPreferences.isApi29Plus || !currentPackge.startsWith("com.android.documentsui")){
                            intentsGoogle.add(candidateIntent);
                        }
                    }else{
                        if(currentPackge.contains("gallery")){
                            intentsGallery.add(candidateIntent);
                        }else{
                            allIntents.add(candidateIntent);
                        }
                    }
                    packageList.add(currentPackge);
                }
            }
            // Group order follows preferGallery. With it false and candidates from a Google app, a
            // gallery app and app X, allIntents goes from [X] to [Google, X] to [Google, X,
            // gallery].
            if(AppPreferences.preferGallery){
                allIntents.addAll(0,intentsGallery);
                allIntents.addAll(intentsGoogle);
            }else{
                allIntents.addAll(0,intentsGoogle);
                allIntents.addAll(intentsGallery);
            }
            // With no GET_CONTENT candidates, or always on API 29+, the primary intent becomes
            // OPEN_DOCUMENT and its handlers are appended. On API 29+ the loop stops right after
            // adding the first documentsui entry.
            if(allIntents.isEmpty() || AppPreferences.isApi29Plus){
                primaryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                primaryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                primaryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                primaryIntent.setType("image/*");
                listCandidate = packageManager.queryIntentActivities(primaryIntent, 0);
                for (final ResolveInfo res : listCandidate) {
                    String currentPackge = res.activityInfo.packageName;
                    candidateIntent=new Intent(primaryIntent);
                    ComponentName componentName = new ComponentName(currentPackge,res.activityInfo.name);
                    candidateIntent.setComponent(componentName);
                    candidateIntent.setPackage(currentPackge);
                    if(AppPreferences.isApi29Plus && currentPackge.startsWith("com.android.documentsui")){
                        allIntents.add(candidateIntent);
                        break;
                    }else{
                        allIntents.add(candidateIntent);
                        packageList.add(currentPackge);
                    }
                }
            }
        }else{
            // Below O the primary intent is a plain media store pick and allIntents holds only
            // camera entries, if any.
            primaryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            primaryIntent.setType("image/*");
        }
        if(hasCameraSupport){
            final Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                captureImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            List<ResolveInfo> listCandidateCameraActions = packageManager.queryIntentActivities(captureImageIntent, 0);
            Uri capturedFileUri=null;
            // From Android N the capture target is a new MediaStore row; on Q+ it is named and
            // placed under Pictures/<app name>. If the insert throws or returns null, or below N,
            // MediaHelper supplies a uri and path bundle instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, MediaHelper.createMediaFileName(true));
                        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name));
                        ContentResolver content = getContentResolver();
                        capturedFileUri=content.insert(MediaStore.Images.Media.getContentUri("external"),values );
                    }else{
                        capturedFileUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }catch(IllegalArgumentException | UnsupportedOperationException iae){ }
            }
            if(capturedFileUri!=null){
                // The target is remembered statically, because onActivityResult finds a camera
                // capture by this path when the result has no data.
                ActivityEditFolder.pendingCameraPath=capturedFileUri.toString();
            }else{
                Bundle captureData=MediaHelper.createImageFileBundle(activity);
                capturedFileUri=(Uri)captureData.get("uri");
                ActivityEditFolder.pendingCameraPath=captureData.getString("path");
            }
            // Each camera app gets its own explicit intent carrying EXTRA_OUTPUT, so every one
            // writes to the same prepared target.
            for (ResolveInfo knownCameraApps : listCandidateCameraActions) {
                String packageName = knownCameraApps.activityInfo.packageName;
                final Intent intentExt = new Intent(captureImageIntent);
                intentExt.setComponent(new ComponentName(
                        knownCameraApps.activityInfo.packageName, knownCameraApps.activityInfo.name));
                intentExt.setPackage(packageName);
                intentExt.putExtra(MediaStore.EXTRA_OUTPUT, capturedFileUri);
                allIntents.add(intentExt);
            }
        }
        // Multiple selection is allowed, but onActivityResult reads only the first item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            primaryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooserIntent = Intent.createChooser(primaryIntent, getString(R.string.add_picture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[0]));
        startActivityForResult(chooserIntent, 11);
    }

    /**
     * For request 11 a result carrying clip data or a data uri is a picked item; a result without
     * one is treated as a camera capture written to pendingCameraPath. Afterwards thumbnails, a
     * queued copy and the preview refresh are handled.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String cameraImagePath=null;
        boolean cameraImageHandled=false;
        int cameraMediaType=-1;
        if(requestCode==11){
            if(resultCode == Activity.RESULT_OK){
                if(data!=null && (data.getClipData()!=null || data.getData()!=null)){
                    Uri uri = null;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                        // On Android N+ the camera target prepared in pickImage goes unused after
                        // a pick, so CleanupTempFileTask deletes it and clears pendingCameraPath.
                        new CleanupTempFileTask(activity).execute();
                    }
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        // Only the first clip item is used, even when several were selected.
                        ClipData.Item item = clipData.getItemAt(0);
                        uri = item.getUri();
                        if (uri != null) {
                            // With clonePhotos the uri is only queued; the copy starts further
                            // down through pendingUri_process. Otherwise handlePickedUri resolves
                            // it into imagePath and imageSourceType at once.
                            if(AppPreferences.clonePhotos){
                                pendingUri=uri;
                            }else{
                                handlePickedUri(uri,requestCode,data);
                            }
                        }
                        // The add-image buttons are hidden once a path is set. With clonePhotos
                        // imagePath may still hold the previous image here.
                        if (imagePath!=null && !imagePath.isEmpty()) {
                            cameraButton.setVisibility(View.GONE);
                            onlinePicButton.setVisibility(View.GONE);
                            onlinePicLockedBg.setVisibility(View.GONE);
                        }
                    } else {
                        uri = data.getData();
                        if (uri != null) {
                            if(AppPreferences.clonePhotos){
                                pendingUri=uri;
                            }else{
                                handlePickedUri(uri,requestCode,data);
                            }
                            if (imagePath!=null && !imagePath.isEmpty()) {
                                cameraButton.setVisibility(View.GONE);
                                onlinePicButton.setVisibility(View.GONE);
                                onlinePicLockedBg.setVisibility(View.GONE);
                            }
                        }
                    }
                    cameraImageHandled=false;
                }else{
                    // Camera result: a content uri target gives type 10 and an existing file gives
                    // type 0. A missing file leaves cameraImagePath null, so nothing is applied.
                    if(pendingCameraPath!=null && !pendingCameraPath.isEmpty() ){
                        if(MediaUtils.isContentUri(pendingCameraPath)){
                            cameraImagePath=pendingCameraPath;
                            cameraMediaType=10;
                        }else{
                            File f =new File(pendingCameraPath);
                            if(f.exists()) {
                                cameraImagePath=pendingCameraPath;
                                cameraMediaType=0;
                            }
                        }
                    }
                    if(cameraImagePath!=null && !cameraImagePath.isEmpty()){
                        if (AppPreferences.clonePhotos) {
                            InputStream cameraStream = null;
                            try {
                                if (MediaUtils.isContentUri(cameraImagePath)) {
                                    Uri uriFromPath = Uri.parse(cameraImagePath);
                                    cameraStream = getContentResolver().openInputStream(uriFromPath);
                                } else {
                                    File cameraFile = new File(cameraImagePath);
                                    cameraStream = new FileInputStream(cameraFile);
                                }
                                // With clonePhotos the capture is copied into app storage
                                // under a fresh image name. On FileNotFoundException
                                // cameraImagePath keeps the original location and the type is not
                                // lowered.
                                cameraImagePath = StorageHelper.saveInputStreamToMedia(activity, 0, cameraStream, MediaHelper.createMediaFileName(true));
                                // the copy is a local file, so a content uri type becomes its local counterpart
                                if (cameraMediaType >= 10) {
                                    cameraMediaType -= 10;
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (cameraStream != null) try {
                                    cameraStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The scan broadcast uses the original pendingCameraPath, not the copy, so
                        // the capture itself gets indexed before the static path is cleared.
                        imagePath = cameraImagePath;
                        imageSourceType = cameraMediaType;
                        Intent scanCameraIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri;
                        if (MediaUtils.isContentUri(pendingCameraPath)) {
                            contentUri = Uri.parse(pendingCameraPath);
                        } else {
                            contentUri = Uri.fromFile(new File(pendingCameraPath));
                        }
                        scanCameraIntent.setData(contentUri);
                        sendBroadcast(scanCameraIntent);
                        ActivityEditFolder.pendingCameraPath = null;
                        cameraImageHandled = true;
                    }
                }
                // With saveThumbs, ImageSaveTask builds a thumbnail in the background; it acts
                // only for types 0 and 10.
                if(AppPreferences.saveThumbs && (imagePath!=null && !imagePath.isEmpty())){
                    new ImageSaveTask(activity, imagePath,imageSourceType).execute();
                }
                // With clonePhotos the queued uri is copied now. Without it, pendingUri is set
                // when handleLocalUri could not take a persistable permission, so
                // CloneConfirmDialog offers a copy whose confirm runs pendingUri_process.
                if(pendingUri!=null){
                    if(AppPreferences.clonePhotos){
                        pendingUri_process();
                    }else {
                        try {
                            CloneConfirmDialog cloneDialog=new CloneConfirmDialog();
                            cloneDialog.checkSdkSupport();
                            cloneDialog.setCancelable(true);
                            cloneDialog.show(activity.getSupportFragmentManager(), "DialogContentClone");
                        } catch (IllegalStateException e) {}
                    }
                }
                // When a picked uri is being cloned, the preview waits for
                // ContentUriLoadTask.onPostExecute, which calls reloadImagePreview itself.
                if (!AppPreferences.clonePhotos || cameraImageHandled) {
                    reloadImagePreview();
                }
            }else{
                // Cancelled or failed capture or pick: on N+ the prepared camera target is deleted
                // the same way.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    new CleanupTempFileTask(activity).execute();
                }
            }
        }
    }


    /**
     * Needs both a path and a type above -1. The large preview loads into photoContainer at
     * thumbnailSize and the small one through loadFolderPreview. The save button is refreshed in
     * every case, so clearing the image also updates it.
     */
    private void reloadImagePreview(){
        if(imagePath!=null && imageSourceType > -1){
            new MediaLoadTask(activity,photoContainer,imagePath,imageSourceType,imageSource,thumbnailSize,storagePermitted).execute();
            loadFolderPreview();
        }
        updateSaveButton();
    }

    private void bindListeners() {
        // Each edit of the name rechecks whether saving is allowed, since an empty name blocks it.
        folderNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) { updateSaveButton(); }
        });

        // Without the subfolders pack the row is painted as locked, and a click shows
        // PremiumDialog, whose confirm opens ActivityPremium.
        if(!AppPreferences.hasSubfoldersPack){
            subfolderButton.setBackgroundColor(lockedBgColor);
        }
        subfolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(!AppPreferences.hasSubfoldersPack){
                    try {
                        PremiumDialog premiumDialog=new PremiumDialog();
                        premiumDialog.setMessage(R.string.premium_description_subfolders);
                        premiumDialog.setCancelable(true);
                        premiumDialog.show(activity.getSupportFragmentManager(), "DialogPremium");
                    } catch (IllegalStateException ise) {}
                }else{
                    setSubfolderVisible(!subfolderEnabled);
                }
            }
        });

        parentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The picker starts on the current parent, excludes the folder being edited and
                // has its subfolder filter turned on.
                FolderSelectDialog folderSelectDialog=new FolderSelectDialog();
                folderSelectDialog.setSelectedId(parentFolderId);
                if(editingFolder!=null){
                    folderSelectDialog.setExcludeFolderId(editingFolder.getRowId());
                    folderSelectDialog.enableSubfolderFilter();
                }
                folderSelectDialog.setCancelable(true);
                folderSelectDialog.show(getSupportFragmentManager(), "DialogSelectFolder");
                // Runs the dialog transaction now instead of on a later main-loop pass.
                getSupportFragmentManager().executePendingTransactions();
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideKeyboard();
                ColorPickerDialog colorPickerDialog=new ColorPickerDialog();
                // The picker opens on the current folder colour; onConfirm stores the chosen tag
                // in folderColor because folder-colour mode is enabled here.
                colorPickerDialog.setSelectedColorId(folderColor);
                colorPickerDialog.enableFolderColors();
                colorPickerDialog.show(activity.getSupportFragmentManager(),"DialogColorPicker");
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        });

        bgColorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideKeyboard();
                ColorPickerDialog colorPickerDialog=new ColorPickerDialog();
                // Same picker in notes-background mode; onConfirm routes its tag to bgColor and
                // applyBgColor.
                colorPickerDialog.setSelectedColorId(bgColor);
                colorPickerDialog.enableNotesBgColor();
                colorPickerDialog.show(activity.getSupportFragmentManager(),"DialogColorPicker");
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        });
        // One toggler is shared by the checkbox and its label, so tapping either flips
        // bgColorEnabled.
        View.OnClickListener bgColorClickListener=new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setBgColorVisible(!bgColorEnabled);
            }
        };
        bgColorCheckbox.setOnClickListener(bgColorClickListener);
        findViewById(R.id.notes_bgcolor_text).setOnClickListener(bgColorClickListener);

        if(!AppPreferences.hasPrivatePack){
            privateContainer.setBackgroundColor(lockedBgColor);
        }
        // Private toggle: without the pack, PremiumDialog is shown. With showPrivateNotes on, the
        // flag flips directly. Otherwise a password dialog opens, worded for first setup when no
        // password exists, and the outcome goes through onConfirm.
        privateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(!AppPreferences.hasPrivatePack){
                    try {
                        PremiumDialog premiumDialog=new PremiumDialog();
                        premiumDialog.setMessage(R.string.dialog_premium_private);
                        premiumDialog.setCancelable(true);
                        premiumDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ise) {}
                }else{
                    if(AppPreferences.showPrivateNotes){
                        isPrivate=!isPrivate;
                        updatePrivateState();
                    }else{
                        try {
                            PasswordDialog passwordDialog=new PasswordDialog();
                            if(AppPreferences.hasPwd){
                                passwordDialog.setDialogResources(R.string.private_title,0, android.R.string.ok);
                            }else{
                                passwordDialog.setDialogResources(R.string.private_first_title,R.string.private_first, android.R.string.ok);
                            }
                            passwordDialog.setCancelable(true);
                            passwordDialog.show(activity.getSupportFragmentManager(), "DialogPwd");
                        } catch (IllegalStateException ise) {}
                    }
                }
            }
        });

        findViewById(R.id.folder_icon_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain-icon option needs no pack. Its tag must be a numeric string or
                // parseInt throws.
                iconMode=Integer.parseInt((String)v.getTag());
                applyIconMode();
            }
        });

        // The initials and image options share this listener and are gated on the folder styling
        // pack; their tags give iconMode 1 and 2.
        View.OnClickListener iconOptionsListener=new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(!AppPreferences.hasFolderStylingPack){
                    try {
                        PremiumDialog premiumDialog=new PremiumDialog();
                        premiumDialog.setMessage(R.string.premium_description_folder_styling);
                        premiumDialog.setCancelable(true);
                        premiumDialog.show(activity.getSupportFragmentManager(), "DialogPremium");
                    } catch (IllegalStateException ise) {}
                }else{
                    iconMode=Integer.parseInt((String)view.getTag());
                    applyIconMode();
                }
            }
        };
        View folderInitialsContainer= findViewById(R.id.folder_initials_container);
        folderInitialsContainer.setOnClickListener(iconOptionsListener);
        View folderImgContainer= findViewById(R.id.folder_img_container);
        folderImgContainer.setOnClickListener(iconOptionsListener);
        if(!AppPreferences.hasFolderStylingPack){
            folderInitialsContainer.setBackgroundColor(lockedBgColor);
            folderImgContainer.setBackgroundColor(lockedBgColor);
        }

        initialsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Typed initials are mirrored into the preview, and the save rule is rechecked
                // because mode 1 depends on them.
                previewInitials.setText(editable.toString());
                updateSaveButton();
            }
        });

        // Provisional visibility only; applyIconMode, reached later from bindFolder, sets the
        // final state for the active mode.
        if(imagePath!=null && !imagePath.isEmpty()){
            cameraButton.setVisibility(View.GONE);
            onlinePicButton.setVisibility(View.GONE);
        }else{
            cameraButton.setVisibility(View.VISIBLE);
            onlinePicButton.setVisibility(View.VISIBLE);
        }
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first image attempt shows a disclaimer and stores a false boolean
                // preference; the click is replayed on confirm. Later clicks go through the
                // permission check, showing a rationale when the system asks for one, before
                // pickImage.
                if (AppPreferences.warningFirstImage) {
                    pendingClickView=v;
                    try {
                        ConfirmDialog confirmDialog=new ConfirmDialog();
                        confirmDialog.setResources(R.string.disclaimer_title, R.string.warning_images, R.string.continue_);
                        confirmDialog.show(activity.getSupportFragmentManager(), "DialogInfo");
                        AppPreferences.setBooleanPref(activity, 35, false);
                    } catch (IllegalStateException ise) {}
                }else{
                    if(!storagePermitted){
                        if(AppPreferences.isApi29Plus){
                            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)){
                                try {
                                    ConfirmDialog confirmDialog=new ConfirmDialog();
                                    confirmDialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                    confirmDialog.setCancelable(true);
                                    confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                                } catch (IllegalStateException ise) {}
                            }else{
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
                            }
                        }else{
                            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                try {
                                    ConfirmDialog confirmDialog=new ConfirmDialog();
                                    confirmDialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                    confirmDialog.setCancelable(true);
                                    confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                                } catch (IllegalStateException ise) {}
                            }else{
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                            }
                        }
                    }else{
                        pickImage();
                    }
                }
            }
        });

        onlinePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    if(AppPreferences.hasOnlinePicsPack){
                        OnlineMediaDialog onlineMediaDialog=new OnlineMediaDialog();
                        onlineMediaDialog.setMediaType(1);
                        onlineMediaDialog.setCancelable(true);
                        onlineMediaDialog.show(activity.getSupportFragmentManager(), "DialogOnlineMedia");
                    }else{
                        PremiumDialog premiumDialog=new PremiumDialog();
                        premiumDialog.setMessage(R.string.premium_description_online_pics);
                        premiumDialog.setCancelable(true);
                        premiumDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }
                } catch (IllegalStateException ise) {}
            }
        });

        // Removing the image restores the add buttons and clears path and type, which blocks
        // saving in image mode. If the image is the one whose permission was persisted here and
        // isUriUnused confirms no stored record uses it, that permission is released.
        View imageDeleteButton=photoContainer.findViewById(R.id.note_pic_delete);
        imageDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideKeyboard();
                photoContainer.setVisibility(View.GONE);
                cameraButton.setVisibility(View.VISIBLE);
                onlinePicButton.setVisibility(View.VISIBLE);
                if(!AppPreferences.hasOnlinePicsPack) {
                    onlinePicLockedBg.setVisibility(View.VISIBLE);
                }
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && persistedImage!=null && imagePath.equals(persistedImage.getUriText())) {
                   NotesDatabase noteOptions=NotesDatabase.getInstance(activity);
                   if(noteOptions.isUriUnused(imagePath)) {
                       final ContentResolver contentResolver = getContentResolver();
                       contentResolver.releasePersistableUriPermission(persistedImage.getUri(), (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                   }
                   persistedImage=null;
               }
                imagePath=null;
                imageSourceType=-1;
                updateSaveButton();
            }
        });

        folderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    /**
     * Mutating the drawable keeps the tint from spreading to other views built from the same
     * resource. A colour index > -1 uses its 50 shade; otherwise the folder's label colour shows.
     */
    private void applyBgColor(){
        GradientDrawable bgColorBg= (GradientDrawable)  bgColorIcon.getBackground().getCurrent().mutate();
        if(bgColor>-1){
            bgColorBg.setColor(NoteColors.getBgColor50(bgColor));
        }else{
            bgColorBg.setColor(NoteColors.getLabelColor(folderColor));
        }
        bgColorBg.setStroke(AppPreferences.dp4Px,grayColor);
        bgColorIcon.setBackground(bgColorBg);
    }

    private void bindButtons() {
        View cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancelEdit();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveFolder();
            }
        });
    }

    /**
     * The name must be non-blank. Mode 0 then passes. Mode 1 with non-blank initials passes. Mode
     * 1 with blank initials, and mode 2, pass only with a non-empty imagePath. In night mode only
     * the icon tint changes on enable.
     */
    void updateSaveButton(){
        boolean hasDataToSave=true;
        if(folderNameInput.getText().toString().trim().length()<=0){
            hasDataToSave=false;
        }else if(iconMode!=0 && (iconMode!=1 || initialsInput.getText().toString().trim().length()<=0)){
            if(imagePath==null || imagePath.isEmpty()){
                hasDataToSave=false;
            }
        }
        canSave=hasDataToSave;
        if(canSave){
            if(AppPreferences.nightMode){
                okIcon.setColorFilter(accentColor);
            }else{
                okIcon.setColorFilter(whiteColor);
                okButton.setBackgroundColor(accentMedColor);
            }
        }else{
            okButton.setBackgroundColor(okDisabledBgColor);
            okIcon.setColorFilter(grayColor);
        }
    }

    /**
     * Syncs checkbox, text, warning and icon tint with isPrivate; callers change isPrivate first.
     */
    public void updatePrivateState(){
        if(isPrivate){
            privateCheckbox.setChecked(true);
            privateText.setText(R.string.private_folder);
            privateWarning.setVisibility(View.VISIBLE);
            privateIcon.setColorFilter(accentColor);
        }else{
            privateCheckbox.setChecked(false);
            privateText.setText(R.string.mark_as_private);
            privateWarning.setVisibility(View.GONE);
            privateIcon.setColorFilter(grayColor);
        }
    }

    /**
     * Shows the controls and preview for the current iconMode, then rechecks saving and hides the
     * keyboard.
     */
    private void applyIconMode(){
        if(iconMode==0){
            iconSelector.setActivated(true);
            initialsSelector.setActivated(false);
            imageSelector.setActivated(false);
            iconView.setVisibility(View.VISIBLE);
            initialsInput.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);
            onlinePicButton.setVisibility(View.GONE);
            onlinePicLockedBg.setVisibility(View.GONE);
            photoContainer.setVisibility(View.GONE);
            previewIcon.setVisibility(View.VISIBLE);
            previewInitials.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
            previewImageFg.setVisibility(View.GONE);
        } else if(iconMode==1){
            iconSelector.setActivated(false);
            initialsSelector.setActivated(true);
            imageSelector.setActivated(false);
            iconView.setVisibility(View.GONE);
            initialsInput.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            onlinePicButton.setVisibility(View.GONE);
            onlinePicLockedBg.setVisibility(View.GONE);
            photoContainer.setVisibility(View.GONE);
            previewIcon.setVisibility(View.GONE);
            previewInitials.setVisibility(View.VISIBLE);
            String initials=initialsInput.getText().toString();
            // Empty initials are seeded from the name: two characters if it is longer than two,
            // else one. "Work" gives "Wo", "AB" gives "A". Setting the input fires its watcher,
            // which updates the preview.
            if(initials.isEmpty()){
                String folderName=folderNameInput.getText().toString();
                if(!folderName.isEmpty()) {
                    initials=folderName.substring(0,folderName.length()>2?2:1);
                    initialsInput.setText(initials);
                }
            }else{
                previewInitials.setText(initials);
            }
            previewImage.setVisibility(View.GONE);
            previewImageFg.setVisibility(View.GONE);
        }else{
            iconSelector.setActivated(false);
            initialsSelector.setActivated(false);
            initialsInput.setVisibility(View.GONE);
            imageSelector.setActivated(true);
            iconView.setVisibility(View.GONE);
            // Image mode with an image shows the large preview and small thumbnail; without one it
            // offers camera and online buttons, the latter marked locked without the pack.
            if(imagePath!=null && !imagePath.isEmpty()){
                photoContainer.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.GONE);
                onlinePicButton.setVisibility(View.GONE);
                onlinePicLockedBg.setVisibility(View.GONE);
                loadFolderPreview();
            }else{
                cameraButton.setVisibility(View.VISIBLE);
                onlinePicButton.setVisibility(View.VISIBLE);
                if(!AppPreferences.hasOnlinePicsPack) {
                    onlinePicLockedBg.setVisibility(View.VISIBLE);
                }
            }
            previewIcon.setVisibility(View.GONE);
            previewInitials.setVisibility(View.GONE);
            previewImageFg.setVisibility(View.VISIBLE);
        }
        updateSaveButton();
        hideKeyboard();
    }

    /**
     * INVISIBLE keeps the swatch's layout space, unlike GONE used for the parent row below.
     */
    private void setBgColorVisible(boolean mustBeVisible){
        bgColorEnabled=mustBeVisible;
        bgColorCheckbox.setChecked(bgColorEnabled);
        if(bgColorEnabled){
            bgColorIcon.setVisibility(View.VISIBLE);
        }else{
            bgColorIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setSubfolderVisible(boolean mustBeVisible){
        subfolderEnabled=mustBeVisible;
        subfolderCheckbox.setChecked(subfolderEnabled);
        if(subfolderEnabled){
            parentContainer.setVisibility(View.VISIBLE);
        }else{
            parentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the parent row from FolderCache: a rounded thumbnail when the parent has an image,
     * else its initials, else its icon in white.
     */
    private void loadParentPreview(){
        // -1 means no parent and shows the generic folder icon. The parent's media type chooses
        // the loader: 3 uses initVideo, 10 uses initRemote, and anything else uses initDownload.
        if(parentFolderId > -1){
            Folder parentFolder= FolderCache.getFolder(parentFolderId);
            parentName.setText(parentFolder.getName());
            if(parentFolder.hasImagePath()){
                ThumbnailLoader thumbnailLoader=new ThumbnailLoader();
                int parentPreviewThumbSize=AppPreferences.dp15Px * 3;
                if(parentFolder.getMediaType()==3){
                    thumbnailLoader.initVideo(activity,parentFolder.getImagePath(), parentPreviewThumbSize , true);
                }else if(parentFolder.getMediaType()==10){
                    thumbnailLoader.initRemote(activity,parentFolder.getImagePath(), parentPreviewThumbSize , true);
                }else{
                    thumbnailLoader.initDownload(activity,parentFolder.getImagePath(), parentPreviewThumbSize , false, true);
                }
                thumbnailLoader.enableRounded();
                thumbnailLoader.execute(parentImage);
                folderIcon.setVisibility(View.GONE);
                folderIconRing.setVisibility(View.GONE);
                parentImageFg.setVisibility(View.VISIBLE);
                folderInitials.setVisibility(View.GONE);
            }else if(parentFolder.hasInitials()){
                parentImage.setVisibility(View.GONE);
                parentImageFg.setVisibility(View.GONE);
                folderIcon.setVisibility(View.GONE);
                folderIconRing.setVisibility(View.VISIBLE);
                folderInitials.setVisibility(View.VISIBLE);
                folderInitials.setText(parentFolder.getInitials());
                // Tinting waits until firstLoad is false; the delayed run in onResume calls this
                // method again after that.
                if(!firstLoad) {
                    GradientDrawable folderInitialsBg = (GradientDrawable) folderInitials.getBackground().getCurrent().mutate();
                    folderInitialsBg.setColor(parentFolder.getFolderColor());
                    folderInitials.setBackground(folderInitialsBg);
                }
            }else{
                parentImage.setVisibility(View.GONE);
                parentImageFg.setVisibility(View.GONE);
                folderInitials.setVisibility(View.GONE);
                folderIcon.setImageResource(parentFolder.getFolderIcon());
                folderIcon.setVisibility(View.VISIBLE);
                folderIcon.setColorFilter(whiteColor);
                folderIconRing.setVisibility(View.VISIBLE);
                if(!firstLoad) {
                    GradientDrawable folderIconBg = (GradientDrawable) folderIcon.getBackground().getCurrent().mutate();
                    folderIconBg.setColor(parentFolder.getFolderColor());
                    folderIcon.setBackground(folderIconBg);
                }
            }
        }else{
            // With no parent, the generic folder icon is shown.
            parentImage.setVisibility(View.GONE);
            parentImageFg.setVisibility(View.GONE);
            folderInitials.setVisibility(View.GONE);
            folderIcon.setVisibility(View.VISIBLE);
            folderIcon.setImageResource(Folder.getFolderIconRes());
        }
    }

    /**
     * Field mapping used when storing: parentId holds the parent folder id, iconName holds the
     * description, bgColorIndex holds the notes background colour index or -1, mediaType holds the
     * image source type or -1, initials holds the initials, and privateFlag holds the private flag.
     * Only one of imagePath and initials is filled, chosen by iconMode.
     */
    private Folder buildFolderFromInputs(){
        Folder savingFolder=new Folder("");
        // Row id and subfolder ids are carried over only when editing. A new folder keeps Folder's
        // own default row id, and saving assigns the real one.
        if (isEditing && editingFolder!=null) {
            savingFolder.setRowId(noteId);
            savingFolder.setSubfolderIds(editingFolder.getSubfolderIds());
        }
        savingFolder.setName(folderNameInput.getText().toString());

        // This also clears the parentFolderId field, so turning the subfolder toggle back on later
        // starts with no parent selected.
        if(!subfolderEnabled){
            parentFolderId=-1;
        }
        savingFolder.setParentId(parentFolderId);
        savingFolder.setIconName(description);
        savingFolder.setColorIndex(folderColor);

        // A disabled background colour is stored as -1, whatever bgColor holds.
        if(bgColorEnabled){
            savingFolder.setBgColorIndex(bgColor);
        }else{
            savingFolder.setBgColorIndex(-1);
        }

        if(iconMode==2){
            savingFolder.setInitials("");
            savingFolder.setImagePath(imagePath);
            savingFolder.setMediaType(imageSourceType);
        } else if(iconMode==1){
            savingFolder.setImagePath("");
            savingFolder.setMediaType(-1);
            savingFolder.setInitials(initialsInput.getText().toString());
        } else{
            savingFolder.setInitials("");
            savingFolder.setImagePath("");
            savingFolder.setMediaType(-1);
        }
        savingFolder.setPrivate(isPrivate);

        return savingFolder;
    }

    /**
     * Small rounded preview at three times dp15Px. Type 3 uses the video loader, 10 the remote
     * loader, and any other type the download loader.
     */
    private void loadFolderPreview(){
        ThumbnailLoader thumbnailLoader=new ThumbnailLoader();
        int previewThumbSize=AppPreferences.dp15Px * 3;
        if(imageSourceType==3){
            thumbnailLoader.initVideo(activity,imagePath, previewThumbSize , true);
        }else if(imageSourceType==10){
            thumbnailLoader.initRemote(activity,imagePath, previewThumbSize , true);
        }else{
            thumbnailLoader.initDownload(activity,imagePath, previewThumbSize , false, true);
        }
        thumbnailLoader.enableRounded();
        thumbnailLoader.execute(previewImage);
    }

    /**
     * Fallback resolution through the content provider's DATA and MIME columns. No cursor, no row,
     * a missing column, or an empty path or mime all defer to handleLocalUri. A null mime falls
     * back to the intent's type.
     */
    private void handleQueriedUri(Uri uri, int requestCode, Intent intent) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, null, null, null);
        } catch (IllegalArgumentException | SecurityException expected) {
        }
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int indexPath = cursor.getColumnIndex(projection[0]);
            int indexMime = cursor.getColumnIndex(projection[1]);
            if (hasRow && indexPath > -1 && indexMime > -1 && cursor.getColumnCount() > Math.max(indexPath, indexMime)) {
                String filePath = cursor.getString(indexPath);
                String fileMime = cursor.getString(indexMime);
                if (fileMime == null) fileMime = intent.getType();
                if (filePath == null || filePath.isEmpty() || fileMime == null || fileMime.isEmpty()) {
                    handleLocalUri(uri, requestCode, intent);
                } else {
                    int sourceType = -1;
                    // Only request 11 with an image mime is accepted, stored as type 0 with the
                    // file path; any other mime shows the empty-data toast.
                    if (requestCode == 11 && fileMime.startsWith("image")) {
                        sourceType = 0;
                    }
                    if (sourceType > -1) {
                        imageSourceType = sourceType;
                        imagePath = filePath;
                    } else {
                        showEmptyDataToast();
                    }
                }
            } else {
                handleLocalUri(uri, requestCode, intent);
            }
            cursor.close();
        } else {
            handleLocalUri(uri, requestCode, intent);
        }
    }

    /**
     * Keeps the uri itself as type 10 when its type is an image. Below KitKat, or for a non-image
     * type, only the empty-data toast appears.
     */
    private void handleLocalUri(Uri uri, int requestCode, Intent intent) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            final ContentResolver contentResolver = getContentResolver();
            final String pathType=contentResolver.getType(uri);
            int sourceType=-1;
            if (requestCode == 11 && pathType != null && pathType.startsWith("image")){
                sourceType = 10;
            }
            if(sourceType>-1) {
                try {
                    final String inputPath = uri.toString();
                    // For uris that are not media uris, the read/write grants from the result
                    // intent are made persistable, but only when isUriUnused reports no stored
                    // record already uses the uri. persistedImage remembers it for SaveFolderTask.
                    if (!MediaUtils.isMediaUri(inputPath)) {
                        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final NotesDatabase noteOptions = NotesDatabase.getInstance(activity);
                        if(noteOptions.isUriUnused(inputPath)) {
                            contentResolver.takePersistableUriPermission(uri, takeFlags);
                        }
                        long persistedRecordId=editingFolder!=null?editingFolder.getRowId():-1;
                        persistedImage=new MediaRecord(inputPath,MediaRecord.sortOrder,persistedRecordId, sourceType);
                    }
                    imagePath=inputPath;
                    imageSourceType=sourceType;
                } catch (SecurityException expected) {
                    pendingUri=uri;
                }
            }else{
                showEmptyDataToast();
            }
        }else {
            showEmptyDataToast();
        }
    }

    /**
     * Tries the cheap path first: media provider uris are rewritten by MediaUtils, and content
     * uris with an image type are kept directly as type 10. A null type falls back to
     * handleQueriedUri; a non-image type changes nothing.
     */
    private void handlePickedUri(Uri uri, int requestCode, Intent intent) {
        String uriText=uri.toString();
        if(MediaUtils.isMediaProviderUri(uriText)){
            Uri convertedUri=MediaUtils.mediaUriFromId(uriText);
            if(convertedUri!=null){
                uriText=convertedUri.toString();
                uri=convertedUri;
            }
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && MediaUtils.isContentUri(uriText)){
            // a media store uri wrapped in an encoded document uri is cut out and decoded
            if(uriText.contains("content%3A%2F%2Fmedia")){
                uriText=uriText.substring(uriText.indexOf("content%3A%2F%2Fmedia"));
                try {
                    uriText=URLDecoder.decode(uriText, "UTF-8");
                    int externalIndex=uriText.indexOf("external");
                    int tryIndex=uriText.indexOf("media",externalIndex);
                    tryIndex=Math.max(tryIndex,uriText.indexOf("file",externalIndex));
                    if(tryIndex>0) {
                        tryIndex = uriText.indexOf("/", tryIndex);
                        tryIndex = uriText.indexOf("/", tryIndex + 1);
                        if (tryIndex > 0) {
                            uriText = uriText.substring(0, tryIndex);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            final ContentResolver contentResolver = getContentResolver();
            // The type is read from the uri object, which is not replaced by the trimmed text;
            // only imagePath receives the trimmed string.
            final String pathType=contentResolver.getType(uri);
            if(pathType!=null) {
                if (pathType.startsWith("image")) {
                    imageSourceType = 10;
                    imagePath = uriText;
                }
            }else{
                handleQueriedUri(uri,requestCode,intent);
            }
        }else{
            handleQueriedUri(uri,requestCode,intent);
        }
    }

    /**
     * The field is cleared as soon as the copy starts, so a second confirm or result cannot copy
     * the same uri twice.
     */
    private void pendingUri_process() {
        if(pendingUri!=null){
            ContentUriLoadTask contentUriLoadTask=new ContentUriLoadTask(activity,pendingUri);
            contentUriLoadTask.execute();
            pendingUri=null;
        }
    }

    private void hideKeyboard() {
        if(getCurrentFocus()!=null){
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Focus moves to the container even with no keyboard open, so no text field keeps focus.
        folderContainer.requestFocus();
    }

    /**
     * Clears the static state so the next launch starts fresh, and finishes without setting a
     * result.
     */
    private void cancelEdit() {
        editingFolder=null;
        isEditing=false;
        finish();
    }

    /**
     * In night mode the enabled OK colour is the plain accent and the disabled background is the
     * primary colour; in day mode both come from accent variants.
     */
    private void loadThemeColors(){
        accentColor = AppPreferences.resolveColorAttr(this,R.attr.themeColorAccent);
        if(AppPreferences.nightMode){
            accentMedColor=accentColor;
            okDisabledBgColor=AppPreferences.resolveColorAttr(this,R.attr.themeColorPrimary);
        }else{
            accentMedColor = AppPreferences.resolveColorAttr(this,R.attr.themeColorAccentMed);
            okDisabledBgColor=AppPreferences.resolveColorAttr(this,R.attr.themeColorAccentBg);
        }
        grayColor = ContextCompat.getColor(this,R.color.colorGris);
        whiteColor = ContextCompat.getColor(this,R.color.colorBlancoLight);
        lockedBgColor = ContextCompat.getColor(this,R.color.colorBgLocked);
    }

    /**
     * Nothing happens unless updateSaveButton last set canSave. The persisted-uri record, if any,
     * goes with the folder so the database stores it with the saved id.
     */
    private void saveFolder() {
        if(canSave){
            Folder savingFolder=buildFolderFromInputs();
            SaveFolderTask saveFolderTask=new SaveFolderTask(activity, savingFolder);
            if(persistedImage!=null){
                saveFolderTask.setImageRecord(persistedImage);
            }
            saveFolderTask.execute();
        }
    }

    private void showEmptyDataToast() {
        Toast toast=Toast.makeText(this, R.string.error_empty_data,  Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Copies a Folder into the fields and views, then lets applyIconMode choose what to show.
     */
    private void bindFolder(Folder bindingFolder) {
        folderNameInput.setText(bindingFolder.getName());

        // The folder with row id 1 also loses its subfolder and private controls here.
        if(bindingFolder.getRowId() ==1){
            // the folder with row id 1 can be neither a subfolder nor private
            subfolderButton.setVisibility(View.GONE);
            privateContainer.setVisibility(View.GONE);
        }
        // Without the subfolders pack an existing subfolder binds as not a subfolder, so saving
        // then writes parent -1.
        subfolderEnabled=bindingFolder.isSubfolder() && AppPreferences.hasSubfoldersPack;
        parentFolderId=bindingFolder.getParentId();
        setSubfolderVisible(subfolderEnabled);
        isPrivate=bindingFolder.isPrivate();
        updatePrivateState();

        folderColor=bindingFolder.getColorIndex();
        bgColorEnabled=bindingFolder.hasBgColor();
        setBgColorVisible(bgColorEnabled);
        if(bgColorEnabled) {
            bgColor = bindingFolder.getBgColorIndex();
        } else{
            // With no background colour, bgColor starts at the folder colour, so the picker opens
            // on that colour.
            bgColor = folderColor;
        }
        description=bindingFolder.getIconName();

        // An image path selects mode 2 and starts its preview; non-empty initials select mode 1.
        // Otherwise iconMode keeps its current value, which is 0 on the first bind.
        if(bindingFolder.hasImagePath()){
            imagePath=bindingFolder.getImagePath();
            imageSourceType=bindingFolder.getMediaType();
            imageSource=bindingFolder.getMediaName();
            if(imagePath!=null && !imagePath.isEmpty()) {
                iconMode = 2;
                reloadImagePreview();
            }
        } else if(bindingFolder.hasInitials()){
            String initials=bindingFolder.getInitials();
            if(initials!=null && !initials.isEmpty()) {
                iconMode = 1;
                initialsInput.setText(initials);
            }
        }
        applyIconMode();

        if(!firstLoad){
            applyColorsToPreviews();
            applyBgColor();
        }
    }

    /**
     * Paints the folder colour into the colour button and both preview backgrounds; the button's
     * stroke uses stroke colour index 1 in night mode and 0 otherwise.
     */
    private void applyColorsToPreviews(){
        GradientDrawable folderIconBg= (GradientDrawable) colorButton.getBackground().getCurrent().mutate();
        folderIconBg.setColor(NoteColors.getFolderColor(folderColor));
        int surroundingsColor=AppPreferences.nightMode?1:0;
        folderIconBg.setStroke(AppPreferences.dp4Px,NoteColors.getStrokeColor(surroundingsColor));
        colorButton.setBackground(folderIconBg);
        GradientDrawable folderPreviewIconBg= (GradientDrawable) previewIcon.getBackground().getCurrent().mutate();
        folderPreviewIconBg.setColor(NoteColors.getFolderColor(folderColor));
        previewIcon.setBackground(folderPreviewIconBg);
        GradientDrawable folderPreviewInitialsBg= (GradientDrawable) previewInitials.getBackground().getCurrent().mutate();
        folderPreviewInitialsBg.setColor(NoteColors.getFolderColor(folderColor));
        previewInitials.setBackground(folderPreviewInitialsBg);
    }

    /**
     * Background thumbnail builder. The weak reference lets a destroyed activity be collected, and
     * work is skipped if it is gone or finishing. Only types 0 and 10 produce a thumbnail.
     */
    private static class ImageSaveTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityEditFolder> folderRef;
        String path;
        int mediaType;

        ImageSaveTask(final ActivityEditFolder folder,final String path,int mediaType) {
            this.folderRef=new WeakReference<>(folder);
            this.path=path;
            this.mediaType=mediaType;
        }

        @Override
        protected Void doInBackground(final Void... none) {
            final Activity folder=folderRef.get();
            if (folder != null && !folder.isFinishing()) {
                if(this.mediaType==0){
                    MediaHelper.createImageThumbnail(folder,path);
                }else if(this.mediaType==10){
                    MediaHelper.createThumbnailFile(folder,path,this.mediaType);
                }
            }
            return null;
        }
    }

    /**
     * Deletes whatever pendingCameraPath points to and clears the static field, unless the
     * activity is gone or finishing.
     */
    private static class CleanupTempFileTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityEditFolder> folderRef;

        CleanupTempFileTask(final ActivityEditFolder folder) {
            this.folderRef=new WeakReference<>(folder);
        }

        @Override
        protected Void doInBackground(final Void... none) {
            final Activity folder=folderRef.get();
            if (folder != null && !folder.isFinishing()) {
                String cleanupPath=pendingCameraPath;
                if(cleanupPath!=null){
                    MediaUtils.deleteMediaFile(folder,cleanupPath);
                    pendingCameraPath=null;
                }
            }
            return null;
        }
    }

    /**
     * Copies a content uri into app media storage off the main thread, then hands the new path to
     * the activity on the main thread.
     */
    private static class ContentUriLoadTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityEditFolder> folderRef;
        String savedPath=null;
        int savedType=-1;
        Uri sourceUri;

        ContentUriLoadTask(final ActivityEditFolder folder, Uri sourceUri) {
            this.folderRef=new WeakReference<>(folder);
            this.sourceUri=sourceUri;
        }

        @Override
        protected Void doInBackground(final Void... none) {
            final ActivityEditFolder folder=folderRef.get();
            if (folder != null && !folder.isFinishing()) {
                InputStream contentInputStream;
                String mimeType;
                ContentResolver contentResolver=folder.getContentResolver();
                if (sourceUri != null) {
                    try {
                        contentInputStream = contentResolver.openInputStream(sourceUri);
                        if(contentInputStream!=null){
                            mimeType =contentResolver.getType(sourceUri);
                            // An unknown mime defaults to text/plain, which leaves savedType at
                            // -1, so onPostExecute stores the path but keeps the previous source
                            // type.
                            if(mimeType==null){
                                mimeType ="text/plain";
                            }
                            String cloningImgName = sourceUri.getLastPathSegment();
                            // The last path segment names the copy only if it has a dot and no
                            // colon; a segment like "image:42" goes to MediaHelper.resolveFileName
                            // instead.
                            if(cloningImgName==null || !cloningImgName.contains(".") || cloningImgName.contains(":")){
                                cloningImgName= MediaHelper.resolveFileName(contentResolver,sourceUri, mimeType);
                            }
                            savedPath = StorageHelper.saveInputStreamToMedia(folder, 0, contentInputStream, cloningImgName);
                            if(savedPath!=null){
                                if(mimeType.startsWith("image")){
                                    savedType=0;
                                    if(AppPreferences.saveThumbs){
                                        MediaHelper.createImageThumbnail(folder,savedPath);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            final ActivityEditFolder folder=folderRef.get();
            if (folder != null && !folder.isFinishing()) {
                // Nothing changes if the copy failed. Otherwise the preview reloads and the copied
                // file is sent to the media scanner.
                if(savedPath!=null){
                    folder.imagePath=savedPath;
                    if(savedType>-1){
                        folder.imageSourceType=savedType;
                    }
                    folder.reloadImagePreview();
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(savedPath));
                    scanIntent.setData(contentUri);
                    folder.sendBroadcast(scanIntent);
                }
            }
        }
    }

    /**
     * Writes the folder off the main thread, then either opens the new folder in ActivityMainList
     * or returns its id as the result and finishes.
     */
    private static class SaveFolderTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<ActivityEditFolder> folderRef;
        Folder folderToSave;
        MediaRecord imageRecord=null;
        boolean parentChanged=false;

        SaveFolderTask(final ActivityEditFolder folder, Folder folderToSave) {
            this.folderRef=new WeakReference<>(folder);
            this.folderToSave=folderToSave;
        }

        void setImageRecord(MediaRecord imageRecord){
            this.imageRecord=imageRecord;
        }

        @Override
        protected Integer doInBackground(final Void... none) {
            final ActivityEditFolder folder=folderRef.get();
            // If the activity is gone or finishing, nothing is saved and the folder's existing row
            // id is returned.
            int folderId=folderToSave.getRowId();
            if (folder != null && !folder.isFinishing()) {
                final NotesDatabase foldersData = NotesDatabase.getInstance(folder);
                int oldParentId=-1;
                // Only stored folders (row id > 0) have an old parent to compare. A new folder
                // counts as -1, so choosing parent 5 marks a change while choosing none does not.
                if(folderToSave.getRowId()>0){
                    Folder oldFolder=FolderCache.getFolder(folderToSave.getRowId());
                    oldParentId=oldFolder.getParentId();
                }
                parentChanged=oldParentId!=folderToSave.getParentId();
                // The id returned by saveCategory replaces the row id before FolderCache is
                // updated, so new folders are cached under their real id.
                folderId=(int)foldersData.saveCategory(folder,folderToSave);
                folderToSave.setRowId(folderId);
                FolderCache.update(folderToSave);
                if(imageRecord!=null){
                    // The uri record gets the folder id through setDateAdded and
                    // MediaRecord.sortOrder through setSize before insertUriPermission stores it.
                    imageRecord.setDateAdded((long) folderId);
                    imageRecord.setSize(MediaRecord.sortOrder);
                    foldersData.insertUriPermission(imageRecord);
                }
            }
            return folderId;
        }

        @Override
        protected void onPostExecute(final Integer folderId) {
            super.onPostExecute(folderId);
            final ActivityEditFolder folderEdit =folderRef.get();
            if (folderEdit != null && !folderEdit.isFinishing()) {
                // A folder created from inside a parent opens directly. Otherwise the caller gets
                // folderId, plus forceReload when the parent changed.
                if(folderEdit.openNewFolder){
                    Intent folderIntent=new Intent(folderEdit, ActivityMainList.class);
                    folderIntent.putExtra("folderId",folderToSave.getRowId());
                    folderIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    folderIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    folderEdit.startActivity(folderIntent);
                }else{
                    Intent result=new Intent();
                    result.putExtra("folderId",folderId);
                    if(parentChanged){
                        result.putExtra("forceReload",parentChanged);
                    }
                    folderEdit.setResult(Activity.RESULT_OK,result);
                }
                // Clearing the static folder makes the next launch start from its intent instead
                // of this folder.
                editingFolder=null;
                folderEdit.finish();
            }
        }
    }
}
