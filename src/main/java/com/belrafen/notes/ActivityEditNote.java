/*
 * Builds or edits one note on a single screen and keeps every input in fields until the user saves
 * or leaves. onCreate fills those fields from the static editingNote after a recreation, from the
 * stored note named by the intent, or with defaults for a new note. Each section's media, media
 * types, media names, mosaic code, text style and separator sit in parallel SparseArrays keyed by
 * section index, and the section views in sectionsContainer must stay in that same order. The
 * dialogs report through onConfirm, while the picker, camera, tag search and text style screens
 * return through onActivityResult; new media always ends in addMedia, either directly or after
 * CopyUriTask copies it. A save turns the fields into a Note with buildNoteFromInputs and lets
 * SaveNoteTask write it and finish, while cancelEdit releases the uri grants taken here that no
 * record uses.
 */
package com.belrafen.notes;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.MediaRecord;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.MediaLoadTask;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.PasswordCheckTask;
import com.belrafen.notes.utils.StorageHelper;
import com.belrafen.notes.widget.WidgetShowNote;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates, edits or clones a note: title, sections of text with media, folder, tags, star,
 * private flag and date. Started with folderId (int) or isStarFolder for a new note, note_id
 * (long) to edit, note_id with cloneNote to save a copy, or WidgetAddNote from the widget. A save
 * returns RESULT_OK with the note's folderId.
 */
public class ActivityEditNote extends BaseActivity implements PremiumDialog.PremiumDialogListener,
        PasswordDialog.PasswordDialogListener, FolderSelectDialog.SelectFolderListener,
        EditCategoryDialog.CategoryListener, OnlineMediaDialog.OnlineMediaListener,
        CloneConfirmDialog.OnCloneListener, MediaWarningDialog.MediaWarningListener,
        DateInputDialog.OnDateSetListener, DatePickerDialog2.DateSelectListener,
        ReorderMediaDialog.MediaReorderListener, ReorderMediaDialog2.ReorderListener,
        LayoutFilterDialog.LayoutListener, BackButtonDialog.BackButtonListener, ConfirmDialog.OnConfirmListener {

    /**
     * Shared by every instance, as in ActivityEditFolder. onSaveInstanceState stores the current
     * inputs here and a recreated screen rebinds them instead of reading the intent. Every way out
     * of the screen resets it to null.
     */
    static Note editingNote;

    // Media actions, kept in pendingMediaAction while a warning or a permission request is open.
    private static final int MEDIA_PICK = 0;
    /**
     * A camera capture stores a photo as type 0, and MEDIA_VIDEO stores a video as type 1, through
     * pendingCameraType.
     */
    private static final int MEDIA_CAMERA = 1;
    private static final int MEDIA_VIDEO = 2;

    /**
     * Anonymous listeners and tasks use this reference, because inside a listener "this" is the
     * listener and not the screen.
     */
    ActivityEditNote activity = this;
    /**
     * Stays -1 for a new note. onCreate also resets it to -1 when the id from the intent finds no
     * stored note.
     */
    long noteId = -1L;
    /**
     * When true, buildNoteFromInputs gives the Note no row id, so SaveNoteTask inserts a copy and
     * leaves the original as it was.
     */
    boolean cloning = false;
    /**
     * Folder 1 is also the default of the "folderId" extra. Only a FolderSelectDialog pick above 0
     * or a newly created folder changes it afterwards.
     */
    int folderId = 1;
    public boolean isPrivate = false;
    boolean starred = false;
    /**
     * Neither archived nor sortOrder can be edited here. Both are taken from the bound note and
     * written back unchanged, so a save does not reset them.
     */
    boolean archived = false;
    long sortOrder = -1L;
    String titleStyle;
    /**
     * Tags as stored in the note, "|a|b|", or null when the note has none.
     */
    String tags = null;
    /**
     * 0 means the moment of saving. It is set by the date dialogs, and kept from the note when
     * manualNoteDate is on.
     */
    long noteDate = 0L;
    /**
     * Read again in onCreate, onResume and onRequestPermissionsResult, because access can change
     * while the screen is away. It is handed to the media loaders and the media dialogs.
     */
    boolean storagePermitted;
    boolean resumed = false;
    /**
     * For a 1080 x 1920 screen this is 960. With advancedLimitEditTextHeight a section text may
     * grow to twice this value, 1920.
     */
    int maxEditHeight;
    /**
     * The size passed to MediaLoadTask for each media cell, a third of the shorter side: 360 on a
     * 1080 x 1920 screen.
     */
    int mediaSize;
    int accentColor, grayColor, lockedBgColor, tagBgColor;
    /**
     * The first entry of a new password. The second dialog must match it before PasswordCheckTask
     * stores it.
     */
    String pendingPassword;

    // One entry per section, keyed 0..sectionCount-1 as in Note. Media lists are kept parallel.
    int sectionCount = 0;
    /**
     * For section s, entry m of uriLists, indexLists and mediaNames describes the same media item.
     * Every add, remove or reorder must change all three lists together, or types and names drift
     * to the wrong media.
     */
    SparseArray<List<String>> uriLists = new SparseArray<>();
    SparseArray<List<Integer>> indexLists = new SparseArray<>();
    SparseArray<List<String>> mediaNames = new SparseArray<>();
    /**
     * The first character of a code minus AppPreferences.mosaicCodeBase is the layout index that
     * bindSectionMedia checks against the icon set for the media count.
     */
    SparseArray<String> mosaicCodes = new SparseArray<>();
    SparseArray<String> textStyles = new SparseArray<>();
    /**
     * Taken from the note and written back. A new section gets "", and nothing on this screen
     * edits it.
     */
    SparseArray<String> separators = new SparseArray<>();
    /**
     * The section that takes new media: the one whose text last had focus.
     */
    int currentSection = 0;
    /**
     * What the text style button styles: 0 the title, s + 1 section s, as ActivityTextStyle's
     * "section" extra.
     */
    int styleSection = 1;

    /**
     * -1 means no action is waiting. startMediaAction resets it, so a later permission result
     * cannot start the same action twice.
     */
    int pendingMediaAction = -1;
    /**
     * Saved in onSaveInstanceState, because the camera app may cause this screen to be recreated
     * before request 12 returns.
     */
    String pendingCameraPath = null;
    int pendingCameraType = 0;
    /**
     * Held while CloneConfirmDialog is open. onConfirm copies it and onCancel drops it, and both
     * set it back to null.
     */
    Uri pendingUri = null;
    int pendingUriType = -1;
    /**
     * Uris whose grant was persisted on this screen. A grant no record uses is released when its
     * media is removed or the edit is cancelled.
     */
    ArrayList<String> persistedUris = new ArrayList<>();

    /**
     * hideKeyboard gives this container the focus, which moves it away from the title and section
     * inputs.
     */
    View noteContainer;
    EditText titleEdit;
    ScrollView noteScroll;
    LinearLayout sectionsContainer;
    LinearLayout tagContainer;
    TextView folderView;
    TextView dateView;
    ImageView starIcon;
    ImageView privateIcon;
    View advancedEditor;
    View gotoTop;
    View gotoBottom;
    InputMethodManager inputMethodManager;
    CategorySelector categorySelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        // Must run first, because the sizes computed next read screenWidth and screenHeight.
        updateScreenMetrics();
        storagePermitted = AppPreferences.hasStoragePermission(activity);
        // Half the longer screen side. ScrollShortcutSetup offers the jump buttons for a text
        // taller than 1.5 times this.
        maxEditHeight = Math.max(screenWidth, screenHeight) / 2;
        // Media cells are a third of the shorter side, so on both orientations a row holds about
        // three of them.
        mediaSize = Math.min(screenWidth, screenHeight) / 3;
        // The selector loads the folder cache when it is still empty, e.g. when started from the
        // widget.
        categorySelector = new CategorySelector(activity);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing "note_id" gives -1, which leads to the new-note path below.
            noteId = intent.getLongExtra("note_id", -1);
            cloning = intent.getBooleanExtra("cloneNote", false);
        }
        // The views must be found before bindButtons and any bind method, because all of them
        // write to these fields.
        findViews();
        bindButtons();

        // The static editingNote counts only when the system also passes saved state. A new launch
        // with a leftover editingNote ignores it and reads its intent.
        if (savedInstanceState != null && editingNote != null) {
            noteDate = savedInstanceState.getLong("noteDate", 0L);
            currentSection = savedInstanceState.getInt("currentSection", 0);
            pendingCameraPath = savedInstanceState.getString("cameraPath");
            pendingCameraType = savedInstanceState.getInt("cameraType", 0);
            // The grants already persisted on this screen, so a cancel after a recreation can
            // still release them.
            ArrayList<String> persisted = savedInstanceState.getStringArrayList("persistedUris");
            if (persisted != null) {
                persistedUris = persisted;
            }
            bindNote(editingNote);
        } else {
            Note note = null;
            // An id from the intent is used for both editing and cloning. For a clone only the
            // save differs, through the cloning flag.
            if (noteId > -1) {
                note = NotesDatabase.getInstance(activity).getNote(noteId);
            }
            // No id, or an id whose note no longer exists: the screen starts a blank note, and
            // cloning is turned off because there is nothing to copy.
            if (note == null) {
                noteId = -1L;
                cloning = false;
                if (intent != null) {
                    // A new note starts in the folder that the caller was showing. It is starred
                    // when the caller was the star folder.
                    folderId = intent.getIntExtra("folderId", 1);
                    starred = intent.getBooleanExtra("isStarFolder", false);
                }
                titleStyle = AppPreferences.defaultTitleStyle;
                NoteUtils.applyTextStyle(activity, titleStyle, titleEdit);
                bindFolder();
                setPrivate(false);
                bindStar();
                bindTags();
                // One empty section, added as section 0, which appendSection does not give the
                // focus.
                appendSection("");
                showDate();
            } else {
                // Without manualNoteDate, noteDate stays 0 for an existing note as well.
                if (AppPreferences.manualNoteDate) {
                    noteDate = note.getEndKey();
                }
                bindNote(note);
            }
        }
        // Runs after every path above, since it expects one section view per sectionCount.
        setupScrollShortcuts();
    }

    private void findViews() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        noteContainer = findViewById(R.id.note_container);
        titleEdit = findViewById(R.id.note_title_edit);
        noteScroll = findViewById(R.id.note_scroll);
        sectionsContainer = findViewById(R.id.sections_container);
        tagContainer = findViewById(R.id.note_tag_container);
        folderView = findViewById(R.id.note_folder);
        dateView = findViewById(R.id.note_date);
        starIcon = findViewById(R.id.note_star);
        privateIcon = findViewById(R.id.note_private);
        advancedEditor = findViewById(R.id.note_advanced_bar);
        gotoTop = findViewById(R.id.goto_top);
        gotoBottom = findViewById(R.id.goto_bottom);

        // accentColor and grayColor tint the private icon, lockedBgColor marks buttons whose pack
        // is missing, and tagBgColor colours the tag chips.
        accentColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent);
        grayColor = ContextCompat.getColor(activity, R.color.colorGris);
        lockedBgColor = ContextCompat.getColor(activity, R.color.colorBgLocked);
        tagBgColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorTagBg);
        // Saved and restored through editingNote, so the title is not restored twice.
        titleEdit.setSaveEnabled(false);
    }

    private void bindButtons() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel may ask for confirmation first, depending on confirmDiscard.
                discardEdit();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        // Tapping outside the inputs closes the keyboard.
        noteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        folderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // FragmentManager throws IllegalStateException when a dialog is shown after the
                // state was saved. Each dialog here is then simply not shown.
                try {
                    FolderSelectDialog folderSelectDialog = new FolderSelectDialog();
                    // The current folder is shown as already selected.
                    folderSelectDialog.setSelectedId(folderId);
                    // Its first row creates a folder, through EditCategoryDialog.
                    folderSelectDialog.setAddFolder();
                    folderSelectDialog.setCancelable(true);
                    folderSelectDialog.show(getSupportFragmentManager(), "DialogSelectFolder");
                } catch (IllegalStateException ignored) {}
            }
        });
        starIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starred = !starred;
                bindStar();
            }
        });
        // A locked button keeps its listener, so tapping it opens the premium dialog instead of
        // the action.
        if (!AppPreferences.hasPrivatePack) {
            privateIcon.setBackgroundColor(lockedBgColor);
        }
        privateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!AppPreferences.hasPrivatePack) {
                    showPremiumDialog(R.string.dialog_premium_private);
                } else if (isPrivate) {
                    // Turning private off needs no password.
                    setPrivate(false);
                } else {
                    // Marking a note private needs the password, or a new one when none is set.
                    // PasswordCheckTask then calls setPrivate(true).
                    try {
                        PasswordDialog passwordDialog = new PasswordDialog();
                        // With a password set the dialog only asks for it. Without one, the dialog
                        // asks for a new password and shows the first-time text.
                        if (AppPreferences.hasPwd) {
                            passwordDialog.setDialogResources(R.string.private_title, 0, android.R.string.ok);
                        } else {
                            passwordDialog.setDialogResources(R.string.private_first_title, R.string.private_first, android.R.string.ok);
                        }
                        passwordDialog.setCancelable(true);
                        passwordDialog.show(getSupportFragmentManager(), "DialogPwd");
                    } catch (IllegalStateException ignored) {}
                }
            }
        });
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date line opens the dialog only with manualNoteDate, while the note_set_date
                // button below opens it in every case.
                if (AppPreferences.manualNoteDate) {
                    showDateDialog();
                }
            }
        });
        View.OnClickListener tagsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // ActivityTagSearch in pick mode returns the chosen tags as "a|b" (request 14).
                Intent intent = new Intent(activity, ActivityTagSearch.class);
                // The raw "|a|b|" form, or "" when the note has no tags. The current folder goes
                // along as a string.
                intent.putExtra("tagString", tags != null ? tags : "");
                intent.putExtra("tagBgColor", tagBgColor);
                intent.putExtra("selectedCats", String.valueOf(folderId));
                startActivityForResult(intent, 14);
            }
        };
        tagContainer.setOnClickListener(tagsClickListener);
        findViewById(R.id.note_add_tags).setOnClickListener(tagsClickListener);

        findViewById(R.id.media_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMedia(MEDIA_PICK);
            }
        });
        findViewById(R.id.media_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMedia(MEDIA_CAMERA);
            }
        });
        View videoButton = findViewById(R.id.media_video);
        // Video capture needs the media pack, and picking from the gallery does not.
        if (!AppPreferences.hasMediaPack) {
            videoButton.setBackgroundColor(lockedBgColor);
        }
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPreferences.hasMediaPack) {
                    requestMedia(MEDIA_VIDEO);
                } else {
                    showPremiumDialog(R.string.dialog_premium_media);
                }
            }
        });
        View onlinePicButton = findViewById(R.id.media_online_pic);
        if (!AppPreferences.hasOnlinePicsPack) {
            onlinePicButton.setBackgroundColor(lockedBgColor);
        }
        onlinePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPreferences.hasOnlinePicsPack) {
                    showOnlineMediaDialog(false);
                } else {
                    showPremiumDialog(R.string.premium_description_online_pics);
                }
            }
        });
        View onlineFileButton = findViewById(R.id.media_online_file);
        if (!AppPreferences.hasMediaFilesPack) {
            onlineFileButton.setBackgroundColor(lockedBgColor);
        }
        onlineFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPreferences.hasMediaFilesPack) {
                    showOnlineMediaDialog(true);
                } else {
                    showPremiumDialog(R.string.dialog_premium_media_files);
                }
            }
        });
        findViewById(R.id.media_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the extra tool bar, which also closes when a section text gets the
                // focus.
                advancedEditor.setVisibility(advancedEditor.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        View.OnClickListener sectionsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // One listener serves the add, reorder and delete buttons, and tells them apart by
                // view id.
                if (!AppPreferences.hasSectionsPack) {
                    showPremiumDialog(R.string.dialog_premium_sections);
                } else if (v.getId() == R.id.section_add) {
                    appendSection("");
                } else if (sectionCount > 1) {
                    // Reorders the sections, or in delete mode drops some of them (at least one
                    // stays).
                    try {
                        ReorderMediaDialog reorderDialog = new ReorderMediaDialog();
                        // The dialog works on a Note built from the inputs. When it is confirmed,
                        // onConfirm rebuilds every section from the dialog's stored Note.
                        reorderDialog.setData(buildNoteFromInputs(), storagePermitted);
                        if (v.getId() == R.id.sections_delete) {
                            reorderDialog.enableDeleteMode();
                        }
                        reorderDialog.setCancelable(true);
                        reorderDialog.show(getSupportFragmentManager(), "DialogReorderSections");
                    } catch (IllegalStateException ignored) {}
                }
            }
        };
        View addSectionButton = findViewById(R.id.section_add);
        View reorderSectionsButton = findViewById(R.id.sections_reorder);
        View deleteSectionsButton = findViewById(R.id.sections_delete);
        if (!AppPreferences.hasSectionsPack) {
            addSectionButton.setBackgroundColor(lockedBgColor);
            reorderSectionsButton.setBackgroundColor(lockedBgColor);
            deleteSectionsButton.setBackgroundColor(lockedBgColor);
        }
        addSectionButton.setOnClickListener(sectionsClickListener);
        reorderSectionsButton.setOnClickListener(sectionsClickListener);
        deleteSectionsButton.setOnClickListener(sectionsClickListener);
        findViewById(R.id.note_set_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Only a focus gain changes the target, so the last focused input stays the
                    // style target after the focus leaves.
                    styleSection = 0;
                }
            }
        });
        View textStyleButton = findViewById(R.id.note_text_style);
        if (!AppPreferences.hasTextStylesPack) {
            textStyleButton.setBackgroundColor(lockedBgColor);
        }
        textStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!AppPreferences.hasTextStylesPack) {
                    showPremiumDialog(R.string.dialog_premium_text_styles);
                } else {
                    // The title or the section that last had focus; the result comes back with
                    // the same "section" (request 23).
                    Intent intent = new Intent(activity, ActivityTextStyle.class);
                    intent.putExtra("section", styleSection);
                    // Sections are numbered from 1 here, so section s is textStyles key s - 1: the
                    // text style for section 2 is textStyles.get(1).
                    intent.putExtra("textStyle", styleSection == 0 ? titleStyle : textStyles.get(styleSection - 1));
                    startActivityForResult(intent, 23);
                }
            }
        });

        gotoTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteScroll.scrollTo(0, 0);
            }
        });
        gotoBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the full content height. ScrollView clamps the value, so the end of
                // the note comes into view.
                noteScroll.scrollTo(0, noteScroll.getChildAt(0).getHeight());
            }
        });
        // ScrollToggleListener is a View.OnScrollChangeListener, which needs API 23.
        if (AppPreferences.useNoteScrollButtons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            noteScroll.setOnScrollChangeListener(new ScrollToggleListener(activity));
        }
    }

    /**
     * Every dialog shown here reports to this one method. Dialogs are matched by exact class, as
     * in ActivityEditFolder.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        // Exact class matching means a subclass of one of these dialogs would match no branch.
        Class<?> dialogClass = dialog.getClass();
        if (PremiumDialog.class.equals(dialogClass)) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        } else if (PasswordDialog.class.equals(dialogClass)) {
            PasswordDialog passwordDialog = (PasswordDialog) dialog;
            // With a password already set it is verified. Otherwise the first entry is kept in
            // pendingPassword, and a second dialog asks for it again before it is stored.
            if (AppPreferences.hasPwd) {
                // Verifies the entered password. The false target tells PasswordCheckTask that no
                // new password is being stored.
                PasswordCheckTask passwordCheckTask = new PasswordCheckTask();
                passwordCheckTask.setContextAndMessage(activity, getString(R.string.processing));
                passwordCheckTask.setNoteTarget(activity, false);
                passwordCheckTask.execute(passwordDialog.getPassword());
            } else if (passwordDialog.getPositiveRes() == R.string.button_confirm) {
                if (pendingPassword != null && pendingPassword.equals(passwordDialog.getPassword())) {
                    PasswordCheckTask passwordCheckTask = new PasswordCheckTask();
                    passwordCheckTask.setContextAndMessage(activity, getString(R.string.processing));
                    passwordCheckTask.setNoteTarget(activity, true);
                    passwordCheckTask.execute(pendingPassword);
                } else {
                    // On a mismatch nothing is stored, and pendingPassword keeps the first entry.
                    Toast.makeText(activity, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();
                }
            } else {
                // First entry of a new password: it is kept, and the second dialog with
                // button_confirm asks for it again.
                pendingPassword = passwordDialog.getPassword();
                try {
                    PasswordDialog retryPasswordDialog = new PasswordDialog();
                    retryPasswordDialog.setDialogResources(R.string.private_first_title, R.string.private_confirm, R.string.button_confirm);
                    retryPasswordDialog.setCancelable(true);
                    retryPasswordDialog.show(getSupportFragmentManager(), "DialogPwd");
                } catch (IllegalStateException ignored) {}
            }
        } else if (FolderSelectDialog.class.equals(dialogClass)) {
            int selectedId = ((FolderSelectDialog) dialog).getSelectedId();
            // -2 is the 'Add folder' row.
            if (selectedId == -2) {
                try {
                    EditCategoryDialog editCategoryDialog = new EditCategoryDialog();
                    editCategoryDialog.setCancelable(true);
                    editCategoryDialog.show(getSupportFragmentManager(), "DialogEditCat");
                } catch (IllegalStateException ignored) {}
            } else if (selectedId > 0) {
                folderId = selectedId;
                bindFolder();
            }
        } else if (EditCategoryDialog.class.equals(dialogClass)) {
            Folder folder = ((EditCategoryDialog) dialog).getCategory();
            // A row id above 0 means the insert worked. Otherwise the dialog's folder is dropped
            // and the note keeps its folder.
            long newFolderId = NotesDatabase.getInstance(activity).insertCategory(folder);
            if (newFolderId > 0) {
                folder.setRowId((int) newFolderId);
                FolderCache.add(folder);
                // The folder list reloads on its next resume.
                AppPreferences.syncPending = true;
                folderId = (int) newFolderId;
                bindFolder();
            }
        } else if (OnlineMediaDialog.class.equals(dialogClass)) {
            OnlineMediaDialog onlineMediaDialog = (OnlineMediaDialog) dialog;
            // The files mode stores each url as type 5, the picture mode as type 3. Each url goes
            // to the section that last had focus.
            int type = onlineMediaDialog.isFilesMode() ? 5 : 3;
            for (String url : onlineMediaDialog.getUrls()) {
                addMedia(currentSection, url, type);
            }
        } else if (CloneConfirmDialog.class.equals(dialogClass)) {
            // The grant could not be kept, so the content is copied instead.
            if (pendingUri != null) {
                // The uri type and section come from the moment of picking and the current focus.
                // The copy runs in the background and addMedia adds it when done.
                new CopyUriTask(activity, pendingUri, pendingUriType, currentSection).execute();
                pendingUri = null;
            }
        } else if (MediaWarningDialog.class.equals(dialogClass)) {
            // Read once: both warnings are turned off, then the held back action goes on.
            AppPreferences.setBooleanPref(activity, 35, false);
            AppPreferences.setBooleanPref(activity, 64, false);
            // Calls requestMedia again with the held back action, which decides again whether the
            // warning is shown.
            requestMedia(pendingMediaAction);
        } else if (DateInputDialog.class.equals(dialogClass)) {
            setNoteDate(((DateInputDialog) dialog).getSelectedMillis());
        } else if (DatePickerDialog2.class.equals(dialogClass)) {
            setNoteDate(((DatePickerDialog2) dialog).getSelectedDate());
        } else if (ReorderMediaDialog.class.equals(dialogClass)) {
            Note store = ((ReorderMediaDialog) dialog).getStore();
            // Rebuilds every section view from the dialog's result. The scroll shortcuts then
            // follow, because the section views are new.
            bindSections(store);
            setupScrollShortcuts();
        } else if (ReorderMediaDialog2.class.equals(dialogClass)) {
            ReorderMediaDialog2 reorderDialog = (ReorderMediaDialog2) dialog;
            int section = reorderDialog.section;
            // A section removed while the dialog was open is ignored, rather than recreated under
            // its old key.
            if (section < sectionCount) {
                // The three lists are replaced together, which keeps them parallel.
                uriLists.put(section, new ArrayList<>(reorderDialog.getMediaPaths()));
                indexLists.put(section, new ArrayList<>(reorderDialog.getMediaTypes()));
                mediaNames.put(section, new ArrayList<>(reorderDialog.getMediaLabels()));
                bindSectionMedia(section);
            }
        } else if (LayoutFilterDialog.class.equals(dialogClass)) {
            LayoutFilterDialog layoutDialog = (LayoutFilterDialog) dialog;
            int section = layoutDialog.section;
            if (section < sectionCount) {
                // Only the code changes. bindSectionMedia redraws the layout icon and the preview
                // button for it.
                mosaicCodes.put(section, layoutDialog.encodeLayout());
                bindSectionMedia(section);
            }
        } else if (BackButtonDialog.class.equals(dialogClass)) {
            // The choice is stored now, so going back again applies it.
            onBackPressed();
        } else if (ConfirmDialog.class.equals(dialogClass)) {
            // Discard was confirmed: the inputs are dropped and the screen closes.
            cancelEdit();
        }
    }

    /**
     * A declined clone offer drops the uri that could not be kept.
     */
    @Override
    public void onCancel(DialogFragment dialog) {
        pendingUri = null;
    }

    @Override
    public void onBackPressed() {
        // -1 means no choice has been made yet, so the user is asked. 0 saves, 1 discards and 2
        // keeps the screen open.
        if (AppPreferences.editBackButtonOption == -1) {
            // super.onBackPressed is never called, so the back key closes the screen only through
            // saveNote or discardEdit.
            try {
                BackButtonDialog backButtonDialog = new BackButtonDialog();
                backButtonDialog.enableAttach();
                backButtonDialog.setCancelable(true);
                backButtonDialog.show(getSupportFragmentManager(), "DialogConfigBackButton");
            } catch (IllegalStateException ignored) {}
        } else if (AppPreferences.editBackButtonOption == 0) {
            saveNote();
        } else if (AppPreferences.editBackButtonOption == 1) {
            discardEdit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The inputs go to the static field and not into the Bundle. onCreate rebinds them from
        // there when a recreation passes saved state.
        editingNote = buildNoteFromInputs();
        outState.putLong("noteDate", noteDate);
        outState.putInt("currentSection", currentSection);
        outState.putString("cameraPath", pendingCameraPath);
        outState.putInt("cameraType", pendingCameraType);
        // The grants persisted here, so a recreated screen can still release them on cancel.
        outState.putStringArrayList("persistedUris", persistedUris);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access may have been changed in the system settings while the screen was away.
        storagePermitted = AppPreferences.hasStoragePermission(activity);
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storagePermitted = AppPreferences.hasStoragePermission(activity);
        // Request 22 comes from requestMedia. The action resumes only when access was given and an
        // action is still waiting.
        if (requestCode == 22 && storagePermitted && pendingMediaAction > -1) {
            startMediaAction(pendingMediaAction);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only the read and write bits are passed on to takePersistableUriPermission.
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ClipData clipData = data.getClipData();
                // A multiple selection comes as ClipData, and a single pick as the intent's data.
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        if (uri != null) {
                            handlePickedUri(uri, flags);
                        }
                    }
                } else if (data.getData() != null) {
                    handlePickedUri(data.getData(), flags);
                }
            }
        } else if (requestCode == 12) {
            // The camera writes to the file prepared in startMediaAction. A capture counts only if
            // that file got content.
            if (pendingCameraPath != null) {
                File capturedFile = new File(pendingCameraPath);
                // A camera app may return RESULT_OK without writing, so an empty file counts as no
                // capture.
                if (resultCode == Activity.RESULT_OK && capturedFile.length() > 0) {
                    addMedia(currentSection, pendingCameraPath, pendingCameraType);
                    // Asks the media scanner to index the new file, so galleries can list it.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(capturedFile));
                    sendBroadcast(scanIntent);
                } else if (capturedFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    capturedFile.delete();
                }
                // Cleared in every case, so a later result does not reuse this path.
                pendingCameraPath = null;
            }
        } else if (requestCode == 14) {
            // Cancel in ActivityTagSearch returns RESULT_OK without data, which keeps the tags.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("selectedTags")) {
                String selectedTags = data.getStringExtra("selectedTags");
                // "a|b" becomes "|a|b|", and an empty selection becomes null, which means no tags.
                tags = (selectedTags == null || selectedTags.isEmpty()) ? null : "|" + selectedTags + "|";
                bindTags();
            }
        } else if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The section number comes back as it was sent: 0 the title, s + 1 section s.
                int section = data.getIntExtra("section", 1);
                String textStyle = data.getStringExtra("textStyle");
                if (section == 0) {
                    titleStyle = textStyle;
                    NoteUtils.applyTextStyle(activity, titleStyle, titleEdit);
                } else if (section <= sectionCount) {
                    textStyles.put(section - 1, textStyle);
                    NoteUtils.applyTextStyle(activity, textStyle, (EditText) sectionsContainer.getChildAt(section - 1).findViewById(R.id.note_text));
                }
            }
        }
    }

    public void hideKeyboard() {
        // With no focused view there is no window token to close the keyboard from.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Moving focus to the container takes it away from the text inputs.
        noteContainer.requestFocus();
    }

    void hideAdvancedEditor() {
        advancedEditor.setVisibility(View.GONE);
    }

    /**
     * Called by PasswordCheckTask once the password is verified, and when private is turned off.
     */
    public void setPrivate(boolean mustBePrivate) {
        isPrivate = mustBePrivate;
        // The accent tint marks a private note, and gray marks a normal one.
        privateIcon.setColorFilter(isPrivate ? accentColor : grayColor);
    }

    /**
     * Called by the date dialogs with the picked time in milliseconds.
     */
    public void setNoteDate(long time) {
        noteDate = time;
        showDate();
    }

    private void showDate() {
        if (AppPreferences.manualNoteDate || AppPreferences.showNoteDate) {
            dateView.setVisibility(View.VISIBLE);
            // noteDate is turned into a stored timestamp key and formatted from it.
            dateView.setText(NoteUtils.formatDateTimeForDisplay(NoteUtils.toTimestampKey(noteDate, true)));
        } else {
            dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Pref 27 (dateInputFormat) 1 opens the typed date input. Otherwise the calendar opens: the
     * older picker up to API 22, DatePickerDialog2 later, as in DateInputDialog.
     */
    private void showDateDialog() {
        hideKeyboard();
        // When the note has no date yet, the dialogs start at the current time.
        long time = noteDate > 0 ? noteDate : System.currentTimeMillis();
        try {
            if (AppPreferences.dateInputFormat == 1) {
                DateInputDialog dateInputDialog = new DateInputDialog();
                dateInputDialog.setSelectedMillis(time);
                dateInputDialog.setCancelable(true);
                dateInputDialog.show(getSupportFragmentManager(), "DialogDateInput");
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                DatePickerFragment picker = new DatePickerFragment();
                picker.setEditor(activity);
                picker.setSelectedTime(time);
                picker.setCancelable(true);
                picker.show(getSupportFragmentManager(), "DialogOldDatePicker");
            } else {
                DatePickerDialog2 picker = new DatePickerDialog2();
                picker.setSelectedDate(time);
                picker.setCancelable(true);
                picker.show(getSupportFragmentManager(), "DialogCalendar");
            }
        } catch (IllegalStateException ignored) {}
    }

    private void showPremiumDialog(int messageRes) {
        try {
            PremiumDialog premiumDialog = new PremiumDialog();
            premiumDialog.setMessage(messageRes);
            premiumDialog.setCancelable(true);
            premiumDialog.show(getSupportFragmentManager(), "DialogPremium");
        } catch (IllegalStateException ignored) {}
    }

    private void showOnlineMediaDialog(boolean filesMode) {
        hideKeyboard();
        try {
            OnlineMediaDialog onlineMediaDialog = new OnlineMediaDialog();
            if (filesMode) {
                onlineMediaDialog.enableFilesMode();
            }
            onlineMediaDialog.setCancelable(true);
            onlineMediaDialog.show(getSupportFragmentManager(), "DialogOnlineMedia");
        } catch (IllegalStateException ignored) {}
    }

    private void bindFolder() {
        // The folder is read from FolderCache, so a folder created here must be added to the cache
        // before this runs.
        categorySelector.applyCategoryStyle(folderView, FolderCache.getFolder(folderId));
    }

    private void bindStar() {
        starIcon.setImageResource(starred ? R.drawable.ic_star : R.drawable.ic_star_off);
    }

    private void bindTags() {
        tagContainer.removeAllViews();
        // "|a|b|" gives a and b.
        if (tags != null && tags.length() > 2) {
            // A value of length 2 or less, like "||", shows no tags.
            for (String tag : tags.substring(1, tags.length() - 1).split("\\|")) {
                tagContainer.addView(CategorySelector.createTagViewWithColor(activity, tag, tagBgColor));
            }
        }
    }

    /**
     * Fills the inputs from a stored note, a note to clone, or the inputs kept across recreation.
     */
    private void bindNote(Note note) {
        folderId = note.getFolderId();
        isPrivate = note.isLocked();
        starred = note.isPinned();
        archived = note.isArchived();
        sortOrder = note.getSortOrder();
        titleStyle = note.getTitleStyle();
        // A note stored without a title style gets the current default.
        if (titleStyle == null || titleStyle.isEmpty()) {
            titleStyle = AppPreferences.defaultTitleStyle;
        }
        tags = note.getTagsRaw();
        // "||" holds no tag, so it is treated as no tags.
        if (tags != null && tags.length() <= 2) {
            tags = null;
        }
        titleEdit.setText(note.getTitle() != null ? note.getTitle() : "");
        NoteUtils.applyTextStyle(activity, titleStyle, titleEdit);
        bindFolder();
        setPrivate(isPrivate);
        bindStar();
        bindTags();
        showDate();
        bindSections(note);
    }

    /**
     * Rebuilds every section from a note. Each section gets a media list, a type per media item, a
     * name per media item, a mosaic code, a text style and a separator caption.
     */
    private void bindSections(Note note) {
        // Even a note stored with zero pages gets one section to type in.
        sectionCount = Math.max(1, note.getPageCount());
        uriLists = new SparseArray<>();
        indexLists = new SparseArray<>();
        mediaNames = new SparseArray<>();
        mosaicCodes = new SparseArray<>();
        textStyles = new SparseArray<>();
        separators = new SparseArray<>();
        sectionsContainer.removeAllViews();
        for (int s = 0; s < sectionCount; s++) {
            // A copy, so later edits do not change the lists of the note that was bound.
            List<String> uris = new ArrayList<>(note.getUriList(s));
            List<Integer> storedTypes = note.getMediaTypes().get(s);
            List<String> storedNames = note.getExtras().get(s);
            List<Integer> types = new ArrayList<>(uris.size());
            List<String> names = new ArrayList<>(uris.size());
            for (int m = 0; m < uris.size(); m++) {
                // Missing entries are filled with defaults. With 3 uris and 2 stored types, the
                // third item gets type 0 and a name of "".
                types.add(storedTypes != null && storedTypes.size() > m ? storedTypes.get(m) : 0);
                names.add(storedNames != null && storedNames.size() > m && storedNames.get(m) != null ? storedNames.get(m) : "");
            }
            uriLists.put(s, uris);
            indexLists.put(s, types);
            mediaNames.put(s, names);
            String mosaicCode = note.getMosaicCode(s);
            // A stored note without a code gets mosaicCodeOn, whereas a new section in
            // appendSection depends on mosaicByDefault.
            mosaicCodes.put(s, mosaicCode == null || mosaicCode.isEmpty() ? AppPreferences.mosaicCodeOn : mosaicCode);
            String textStyle = note.getTextStyle(s);
            textStyles.put(s, textStyle == null || textStyle.isEmpty() ? AppPreferences.defaultTextStyle : textStyle);
            separators.put(s, note.getSeparator(s));
            String line = note.getLine(s);
            addSectionView(s, line != null ? line : "");
        }
        // New media must go to a section that exists: with 2 sections, a currentSection of 4
        // becomes 1.
        if (currentSection >= sectionCount) {
            currentSection = sectionCount - 1;
        }
    }

    /**
     * Adds an empty section at the end. A section with several media starts as a mosaic only with
     * mosaicByDefault and the mosaics pack.
     */
    private void appendSection(String text) {
        // Keys stay 0..sectionCount-1, so the new section's key is the old count.
        int s = sectionCount;
        sectionCount++;
        uriLists.put(s, new ArrayList<String>());
        indexLists.put(s, new ArrayList<Integer>());
        mediaNames.put(s, new ArrayList<String>());
        mosaicCodes.put(s, AppPreferences.mosaicByDefault && AppPreferences.hasMosaicsPack
                ? AppPreferences.mosaicCodeOn : AppPreferences.mosaicCodeOff);
        textStyles.put(s, AppPreferences.defaultTextStyle);
        separators.put(s, "");
        EditText sectionText = addSectionView(s, text);
        currentSection = s;
        // Only sections added after the first take the focus, so a new note does not open the
        // keyboard on a section.
        if (s > 0) {
            sectionText.requestFocus();
        }
    }

    private EditText addSectionView(int s, String text) {
        // Inflated without a parent and then added, so the section's position in sectionsContainer
        // equals its key s.
        final ConstraintLayout section = (ConstraintLayout) View.inflate(activity, R.layout.note_section_edit, null);
        sectionsContainer.addView(section);
        final EditText sectionText = section.findViewById(R.id.note_text);
        // Section views share their ids, so their text is kept through editingNote only.
        sectionText.setSaveEnabled(false);
        sectionText.setText(text);
        NoteUtils.applyTextStyle(activity, textStyles.get(s), sectionText);
        if (AppPreferences.bigTextbox) {
            // bigTextbox makes each section at least 8 lines tall.
            sectionText.setMinLines(8);
        }
        if (AppPreferences.advancedLimitEditTextHeight) {
            sectionText.setMaxHeight(2 * maxEditHeight);
        }
        sectionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The position is read from the container when the focus changes, not taken
                    // from the s the view was built with.
                    currentSection = sectionsContainer.indexOfChild(section);
                    styleSection = currentSection + 1;
                    // The section text keeps the screen space, so the extra tool bar closes.
                    hideAdvancedEditor();
                }
            }
        });
        // Needs the view added first, because bindSectionMedia finds the section by its child
        // index.
        bindSectionMedia(s);
        return sectionText;
    }

    /**
     * Runs after layout has measured the texts: jump buttons for each long section text, then the
     * starting focus (the title with noteKeyboardFocus, otherwise no keyboard).
     */
    private void setupScrollShortcuts() {
        for (int s = 0; s < sectionCount; s++) {
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(s);
            EditText sectionText = section.findViewById(R.id.note_text);
            // post runs after the text has been laid out, so ScrollShortcutSetup can measure its
            // height.
            sectionText.post(new ScrollShortcutSetup(activity, sectionText, section));
        }
    }

    /**
     * Shows the media of one section, each with a delete button, and the mosaic tools once it has
     * two or more items.
     */
    private void bindSectionMedia(final int s) {
        // The child index must equal the section key, which addSectionView and bindSections both
        // keep.
        ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(s);
        LinearLayout mediaContainer = section.findViewById(R.id.section_media);
        mediaContainer.removeAllViews();
        final List<String> uris = uriLists.get(s);
        final List<Integer> types = indexLists.get(s);
        final List<String> names = mediaNames.get(s);
        for (int m = 0; m < uris.size(); m++) {
            ConstraintLayout cell = (ConstraintLayout) View.inflate(activity, R.layout.cell_media_edit, null);
            mediaContainer.addView(cell);
            // Each cell loads its preview in the background at mediaSize.
            new MediaLoadTask(activity, cell, uris.get(m), types.get(m), names.get(m), mediaSize, storagePermitted).execute();
            final int position = m;
            cell.findViewById(R.id.note_pic_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // With media [a, b, c], deleting position 0 removes a, and b and c shift to
                    // positions 0 and 1.
                    String removedUri = uris.remove(position);
                    types.remove(position);
                    names.remove(position);
                    // Releases a's grant only when no section and no stored record uses it any
                    // more.
                    releaseIfUnused(removedUri);
                    // Redrawn so each delete button captures the item's new position.
                    bindSectionMedia(s);
                }
            });
        }

        final int count = uris.size();
        ImageView layoutButton = section.findViewById(R.id.section_layout);
        View previewButton = section.findViewById(R.id.section_preview);
        View reorderButton = section.findViewById(R.id.section_reorder_media);
        // With fewer than two items there is no mosaic, so the layout, preview and reorder buttons
        // are hidden.
        if (count < 2) {
            layoutButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            reorderButton.setVisibility(View.GONE);
            return;
        }
        // A code from a larger media count has no layout for this count, so it falls back to
        // mosaicCodeOn, which every count has.
        int layoutIndex = mosaicCodes.get(s).charAt(0) - AppPreferences.mosaicCodeBase;
        if (layoutIndex < 0 || layoutIndex >= AppPreferences.getLayoutIconSet(count).length) {
            mosaicCodes.put(s, AppPreferences.mosaicCodeOn);
        }
        final String label = mosaicCodes.get(s);
        layoutButton.setVisibility(View.VISIBLE);
        // The icon depends on both the count and the code, so deleting media can change it.
        layoutButton.setImageResource(AppPreferences.getLayoutIconForCode(count, label));
        if (!AppPreferences.hasMosaicsPack) {
            layoutButton.setBackgroundColor(lockedBgColor);
        }
        layoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!AppPreferences.hasMosaicsPack) {
                    showPremiumDialog(R.string.dialog_premium_mosaics);
                } else {
                    try {
                        LayoutFilterDialog layoutDialog = new LayoutFilterDialog();
                        // The dialog starts at the current code, and its result comes back through
                        // onConfirm with the same section.
                        layoutDialog.restoreState(s, count, label);
                        layoutDialog.setCancelable(true);
                        layoutDialog.show(getSupportFragmentManager(), "DialogLayouts");
                    } catch (IllegalStateException ignored) {}
                }
            }
        });
        // Code mosaicCodeOff shows the media as a list, so there is no mosaic to preview.
        previewButton.setVisibility(label.equals(AppPreferences.mosaicCodeOff) ? View.GONE : View.VISIBLE);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MosaicPreviewDialog previewDialog = new MosaicPreviewDialog();
                    // The preview reads the section's live lists and current code.
                    previewDialog.setPreviewData(uris, types, label, storagePermitted);
                    previewDialog.setCancelable(true);
                    previewDialog.show(getSupportFragmentManager(), "DialogPreviewMosaic");
                } catch (IllegalStateException ignored) {}
            }
        });
        reorderButton.setVisibility(View.VISIBLE);
        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                try {
                    ReorderMediaDialog2 reorderDialog = new ReorderMediaDialog2();
                    // The dialog gets the section's lists, and its confirmed order replaces them
                    // in onConfirm.
                    reorderDialog.setMediaData(s, uris, types, names, storagePermitted);
                    reorderDialog.setCancelable(true);
                    reorderDialog.show(getSupportFragmentManager(), "DialogReorderMedia");
                } catch (IllegalStateException ignored) {}
            }
        });
    }

    private void addMedia(int s, String path, int type) {
        // A CopyUriTask started before sections were deleted may name a section that no longer
        // exists. Its media then goes to the last section.
        if (s >= sectionCount) {
            s = sectionCount - 1;
        }
        uriLists.get(s).add(path);
        indexLists.get(s).add(type);
        // New media has no name yet, and an entry is still added so the names stay parallel to the
        // uris.
        mediaNames.get(s).add("");
        bindSectionMedia(s);
    }

    /**
     * Picking shows the media warning once first. Camera captures need storage access below API
     * 29, so it is requested first and the action resumes in onRequestPermissionsResult.
     */
    private void requestMedia(int action) {
        hideKeyboard();
        pendingMediaAction = action;
        // The pick shows the media warning while either warning option is on, with the action kept
        // in pendingMediaAction.
        if (action == MEDIA_PICK && (AppPreferences.warningFirstImage || AppPreferences.warningFirstImageAndroid11)) {
            try {
                MediaWarningDialog warningDialog = new MediaWarningDialog();
                warningDialog.setCancelable(true);
                warningDialog.show(getSupportFragmentManager(), "DialogMediaWarning");
            } catch (IllegalStateException ignored) {}
        } else if (action != MEDIA_PICK && !storagePermitted) {
            // Request 22, answered in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
        } else {
            startMediaAction(action);
        }
    }

    private void startMediaAction(int action) {
        // Cleared before starting, so onRequestPermissionsResult cannot start the action again.
        pendingMediaAction = -1;
        Intent intent;
        int requestCode;
        if (action == MEDIA_PICK) {
            // Photos always, videos and audio with the media pack, any file with the files pack.
            List<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("image/*");
            if (AppPreferences.hasMediaPack) {
                mimeTypes.add("video/*");
                mimeTypes.add("audio/*");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // ACTION_OPEN_DOCUMENT gives a uri whose read grant handlePickedUri can persist.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            if (!AppPreferences.hasMediaFilesPack) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }
            // Several items can be picked at once. onActivityResult reads them from ClipData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            requestCode = 11;
        } else {
            // The capture goes to a new file in the app's media folder: a photo (type 0) or a
            // video (type 1).
            Bundle fileBundle = action == MEDIA_VIDEO ? MediaHelper.createVideoFileBundle(activity)
                    : MediaHelper.createImageFileBundle(activity);
            // The file path is kept, so request 12 can check the file and add it.
            pendingCameraPath = fileBundle.getString("path");
            pendingCameraType = action == MEDIA_VIDEO ? 1 : 0;
            Uri outputUri;
            // From API 24 a file uri may not leave the app, so the file provider shares it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match the provider declared by the app.
                outputUri = FileProvider.getUriForFile(activity, "com.belrafen.notes.provider", new File(pendingCameraPath));
            } else {
                outputUri = fileBundle.getParcelable("uri");
            }
            intent = new Intent(action == MEDIA_VIDEO ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The camera app needs write access to the uri to store its capture there.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            requestCode = 12;
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            pendingCameraPath = null;
            Toast.makeText(activity, getString(R.string.no_app_for_intent, intent.getAction()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A picked uri is copied into the app's media folder when the copy option of its kind is on.
     * Otherwise its grant is persisted and the uri itself is kept; when that fails the user is
     * offered a copy through CloneConfirmDialog.
     */
    private void handlePickedUri(Uri uri, int flags) {
        ContentResolver contentResolver = getContentResolver();
        // A type below 0 means MediaUtils.mimeToType could not map the uri's MIME type.
        int type = MediaUtils.mimeToType(contentResolver.getType(uri));
        if (type < 0) {
            showEmptyDataToast();
            return;
        }
        if (MediaUtils.isDocumentType(type) && !AppPreferences.hasMediaFilesPack) {
            showPremiumDialog(R.string.dialog_premium_media_files);
            return;
        }
        if ((MediaUtils.isVideoType(type) || MediaUtils.isAudioType(type)) && !AppPreferences.hasMediaPack) {
            showPremiumDialog(R.string.dialog_premium_media);
            return;
        }
        // Type 10 with clonePhotos, 11 with cloneVideos, 12 with cloneAudio or 14 with cloneFiles
        // is copied into the app.
        boolean copy = (type == 10 && AppPreferences.clonePhotos) || (type == 11 && AppPreferences.cloneVideos)
                || (type == 12 && AppPreferences.cloneAudio) || (type == 14 && AppPreferences.cloneFiles);
        // Below API 19 there are no persistable grants, so every pick is copied.
        if (copy || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            new CopyUriTask(activity, uri, type, currentSection).execute();
            return;
        }
        try {
            // Throws SecurityException when the grant cannot be persisted, which leads to the
            // clone offer below.
            contentResolver.takePersistableUriPermission(uri, flags);
            String uriText = uri.toString();
            // Listed once even when picked twice, so release decisions count one grant.
            if (!persistedUris.contains(uriText)) {
                persistedUris.add(uriText);
            }
            addMedia(currentSection, uriText, type);
            warnIfFewPermitsLeft();
        } catch (SecurityException e) {
            pendingUri = uri;
            pendingUriType = type;
            try {
                CloneConfirmDialog cloneDialog = new CloneConfirmDialog();
                cloneDialog.checkSdkSupport();
                cloneDialog.setCancelable(true);
                cloneDialog.show(getSupportFragmentManager(), "DialogContentClone");
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * The system keeps at most 128 persisted grants per app, 512 from Android 11. Under 20 left,
     * UriPermitsDialog tells the user.
     */
    private void warnIfFewPermitsLeft() {
        // With 110 grants held before API 30, 128 - 110 = 18 are left, which is under 20, so the
        // dialog shows 18.
        int maxPermits = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 512 : 128;
        int remainingPermits = maxPermits - getContentResolver().getPersistedUriPermissions().size();
        if (remainingPermits < 20) {
            try {
                UriPermitsDialog uriPermitsDialog = new UriPermitsDialog();
                uriPermitsDialog.setRemainingPermits(remainingPermits);
                uriPermitsDialog.setCancelable(true);
                uriPermitsDialog.show(getSupportFragmentManager(), "DialogUriPermits");
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Releases a grant persisted on this screen once neither the note nor any stored record uses
     * it.
     */
    private void releaseIfUnused(String uriText) {
        // Only grants persisted on this screen are released here, never those taken elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && persistedUris.contains(uriText)) {
            // Another item of any section still uses the uri, so the grant is kept.
            for (int s = 0; s < sectionCount; s++) {
                if (uriLists.get(s).contains(uriText)) {
                    return;
                }
            }
            persistedUris.remove(uriText);
            // The database decides whether any stored record still uses the uri, so media of a
            // saved note keeps its grant.
            if (NotesDatabase.getInstance(activity).isUriUnused(uriText)) {
                try {
                    getContentResolver().releasePersistableUriPermission(Uri.parse(uriText),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException ignored) {}
            }
        }
    }

    private void showEmptyDataToast() {
        Toast toast = Toast.makeText(activity, R.string.error_empty_data, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * The inputs as a Note. The section arrays are copies, so a dialog that reorders them leaves
     * the screen as it is until it is confirmed.
     */
    private Note buildNoteFromInputs() {
        Note note = new Note();
        // Only an edit keeps the row id. A clone or new note has none, which makes SaveNoteTask
        // insert.
        if (noteId > -1 && !cloning) {
            note.setRowId(noteId);
        }
        // The title is trimmed, and section texts below are kept as typed.
        note.setTitle(titleEdit.getText().toString().trim());
        SparseArray<String> lines = new SparseArray<>();
        for (int s = 0; s < sectionCount; s++) {
            EditText sectionText = sectionsContainer.getChildAt(s).findViewById(R.id.note_text);
            lines.put(s, sectionText.getText().toString());
        }
        note.setPageCount(sectionCount);
        note.setLines(lines);
        note.setUriLists(uriLists.clone());
        note.setMediaTypes(indexLists.clone());
        note.setMediaNames(mediaNames.clone());
        note.setMosaicCodes(mosaicCodes.clone());
        note.setTextStyles(textStyles.clone());
        note.setSeparators(separators.clone());
        // The folder object comes from FolderCache; the result keeps its id.
        note.setFolder(FolderCache.getFolder(folderId));
        note.setTagsRaw(tags);
        note.setLocked(isPrivate);
        note.setPinned(starred);
        note.setArchived(archived);
        note.setSortOrder(sortOrder);
        note.setTitleStyle(titleStyle);
        // 0 is passed on as well.
        note.setDateKeys(noteDate);
        return note;
    }

    /**
     * A new note with no title, no text in any section and no media is not stored: leaving adds
     * nothing.
     */
    private void saveNote() {
        Note note = buildNoteFromInputs();
        // A clone also has no row id, so an empty clone is not stored either.
        if (note.getRowId() <= 0 && !note.hasTitle() && note.getBody().trim().isEmpty() && !note.hasEntries()) {
            cancelEdit();
        } else {
            // The task writes in the background and finishes the screen when done.
            new SaveNoteTask(activity, note).execute();
        }
    }

    /**
     * Pref 73 (confirmDiscard) asks before the inputs are dropped; the ConfirmDialog branch of
     * onConfirm then cancels.
     */
    private void discardEdit() {
        if (AppPreferences.confirmDiscard) {
            try {
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setResources(R.string.dialog_confirm_discard, R.string.dialog_discard_message, R.string.discard);
                confirmDialog.setCancelable(true);
                confirmDialog.show(getSupportFragmentManager(), "DialogConfirm");
            } catch (IllegalStateException ignored) {}
        } else {
            cancelEdit();
        }
    }

    /**
     * Clears the static state so the next launch starts from its intent. Grants persisted here and
     * not stored with any record are released.
     */
    private void cancelEdit() {
        // Iterates over a copy, because releaseIfUnused removes entries from persistedUris.
        for (String uriText : new ArrayList<>(persistedUris)) {
            for (int s = 0; s < sectionCount; s++) {
                // The uri is removed from every section first, since releaseIfUnused keeps any
                // grant still listed in a section.
                uriLists.get(s).remove(uriText);
            }
            releaseIfUnused(uriText);
        }
        // Cleared before finishing, so a later launch starts from its intent.
        editingNote = null;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Type codes 10, 11 and 12 (image, video, audio uri) become 0, 1 and 2 once copied to a file,
     * any other document becomes a file, 4.
     */
    private static int localType(int type) {
        // Type 11 becomes 1, and type 14 becomes 4.
        return type >= 10 && type <= 12 ? type - 10 : 4;
    }

    /**
     * Copies the uri's content into the app's media folder and adds the copy to a section.
     */
    private static class CopyUriTask extends AsyncTask<Void, Void, String> {

        /**
         * A weak reference, so a running copy does not hold a closed screen.
         */
        private final WeakReference<ActivityEditNote> editorRef;
        final Uri sourceUri;
        final int type;
        final int section;

        CopyUriTask(ActivityEditNote editor, Uri sourceUri, int type, int section) {
            this.editorRef = new WeakReference<>(editor);
            this.sourceUri = sourceUri;
            this.type = type;
            this.section = section;
        }

        @Override
        protected String doInBackground(Void... none) {
            final ActivityEditNote editor = editorRef.get();
            String savedPath = null;
            // A finishing screen gets no copy, and onPostExecute then adds nothing.
            if (editor != null && !editor.isFinishing()) {
                ContentResolver contentResolver = editor.getContentResolver();
                try {
                    InputStream contentInputStream = contentResolver.openInputStream(sourceUri);
                    if (contentInputStream != null) {
                        // The file name is resolved from the uri and its MIME type.
                        String fileName = MediaHelper.resolveFileName(contentResolver, sourceUri, contentResolver.getType(sourceUri));
                        // localType decides which media kind the copy is saved as.
                        savedPath = StorageHelper.saveInputStreamToMedia(editor, localType(type), contentInputStream, fileName);
                    }
                } catch (FileNotFoundException | SecurityException e) {
                    // An unreadable uri gives a null path, which shows the empty data toast.
                    e.printStackTrace();
                }
            }
            return savedPath;
        }

        @Override
        protected void onPostExecute(String savedPath) {
            super.onPostExecute(savedPath);
            final ActivityEditNote editor = editorRef.get();
            if (editor != null && !editor.isFinishing()) {
                // The section is the one current at the start of the copy, and addMedia clamps it
                // when sections were removed.
                if (savedPath != null) {
                    editor.addMedia(section, savedPath, localType(type));
                } else {
                    editor.showEmptyDataToast();
                }
            }
        }
    }

    /**
     * Inserts or updates the note, adds UriPermissions rows for the persisted grants the stored
     * note did not have yet, and returns the note's folder to the caller.
     */
    private static class SaveNoteTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<ActivityEditNote> editorRef;
        final Note noteToSave;

        SaveNoteTask(ActivityEditNote editor, Note noteToSave) {
            this.editorRef = new WeakReference<>(editor);
            this.noteToSave = noteToSave;
        }

        @Override
        protected Long doInBackground(Void... none) {
            final ActivityEditNote editor = editorRef.get();
            // An edit keeps this id, and a new note gets the id of its insert.
            long savedId = noteToSave.getRowId();
            if (editor != null && !editor.isFinishing()) {
                NotesDatabase notesData = NotesDatabase.getInstance(editor);
                List<String> storedUris = new ArrayList<>();
                // Only an edit has uris already stored, and only those are compared below.
                if (savedId > 0) {
                    Note storedNote = notesData.getNote(savedId);
                    if (storedNote != null) {
                        // The uris the stored note had before this save, each removed once it is
                        // matched below.
                        storedUris = storedNote.getContentUris();
                    }
                    notesData.updateNote(editor, noteToSave);
                } else {
                    savedId = notesData.insertNote(noteToSave);
                    noteToSave.setRowId(savedId);
                }
                // One row per use of a grant, filed under the note table id the database code
                // deletes them by. Media kept from the stored note already has its rows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SparseArray<List<String>> savedUris = noteToSave.getUriLists();
                    SparseArray<List<Integer>> savedTypes = noteToSave.getMediaTypes();
                    // The sections are walked in key order with valueAt, and the types at the same
                    // positions belong to the uris.
                    for (int s = 0; s < savedUris.size(); s++) {
                        List<String> uris = savedUris.valueAt(s);
                        List<Integer> types = savedTypes.valueAt(s);
                        for (int m = 0; m < uris.size(); m++) {
                            String uriText = uris.get(m);
                            // Each match removes one stored entry. A uri stored once but now
                            // listed twice matches the first time, and the second time gets a new
                            // row.
                            if (MediaUtils.isContentNotMedia(uriText) && !storedUris.remove(uriText)) {
                                notesData.insertUriPermission(new MediaRecord(uriText, MediaRecord.counter, savedId, types.get(m)));
                            }
                        }
                    }
                }
            }
            return savedId;
        }

        @Override
        protected void onPostExecute(Long savedId) {
            super.onPostExecute(savedId);
            final ActivityEditNote editor = editorRef.get();
            if (editor != null && !editor.isFinishing()) {
                // The list reloads its notes on its next resume.
                AppPreferences.refreshNeeded = true;
                AppPreferences.pendingSave = true;
                // The first note leaves the empty state that the list's search, filter and multi
                // buttons wait on.
                AppPreferences.isDbEmpty = false;
                AppPreferences.saveDbEmpty(editor);
                // A home screen widget that shows this note is refreshed with the saved version.
                WidgetShowNote.updateForNote(editor, savedId);
                Intent result = new Intent();
                // The caller receives the saved note's folder.
                result.putExtra("folderId", noteToSave.getFolderId());
                editor.setResult(Activity.RESULT_OK, result);
                // Cleared before finishing so the next launch does not rebind these inputs.
                editingNote = null;
                editor.finish();
            }
        }
    }
}
