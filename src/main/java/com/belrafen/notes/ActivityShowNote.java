/*
 * Shows one stored note read-only and lets the user search inside it, step to neighbouring notes,
 * trash, restore or delete it, and share, save, clone or print it. onCreate reads the note id,
 * search text, share flag and navigation position from the Intent and wires the views, search and
 * buttons. onResume then calls reloadNote, which runs NoteLoadTask, and its result goes to
 * showNote, which inflates one section per page through addSection. The share bar's selected tab
 * (shareTab) and the tapped option's tag together pick a branch in performShare, which either
 * sends an Intent directly or starts one of the nested AsyncTasks that capture views, write PNG,
 * text or PDF output and finally unlock the orientation that performShare locked. Each task holds
 * the activity through a WeakReference and skips its work when the activity is gone or finishing;
 * tempUri and progressDialog are static and shared by every instance.
 */
package com.belrafen.notes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belrafen.notes.model.ImageLoadState;
import com.belrafen.notes.model.MediaPath;
import com.belrafen.notes.model.MediaSpec;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.ImportUriTask;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.MediaLoadTask;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.PdfPrintAdapter;
import com.belrafen.notes.utils.StorageHelper;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityShowNote extends ActivityTabManager implements ConfirmDialog.OnConfirmListener, PremiumDialog.PremiumDialogListener {
    /**
     * Self reference used inside the anonymous listeners and handed to tasks and dialogs, so those
     * bodies can pass the activity without writing ActivityShowNote.this.
     */
    ActivityShowNote activity = this;

    View noteContainer;
    ImageView privateIcon;
    TextView dateView;
    View starIcon;

    TextView titleView;
    LinearLayout sectionsContainer;

    /**
     * Static, so every instance of this activity shares it. showProgress replaces it, and
     * dismissProgress, which onDestroy and PdfExportTask also call, dismisses it and sets it back
     * to null.
     */
    static ProgressDialog progressDialog;

    /**
     * -1 means no note id is known yet; onResume treats any value above -1 as an id it can load
     * through reloadNote.
     */
    long noteId = -1L;
    /**
     * Stays null until showNote receives a loaded note. onActivityResult and onNewIntent set it
     * back to null so that the next onResume reloads it, and most button handlers do nothing while
     * it is null.
     */
    Note note = null;

    View showNoteFooter;
    ImageView middleIcon;
    ImageView navPrev;
    ImageView navNext;
    View landHeaderHighlight;

    android.view.View highlightButton;
    View highlightIcon;
    android.view.View shareSaveContainer;
    View dateContainer;
    LinearLayout tagContainer;
    View wordCountContainer;

    View tabShowNote;

    /**
     * Static and shared by every instance. ShareMosaicTask and SendMosaicTask set it to the PNG
     * they saved, or to null when capture or saving fails. Whenever it is not null, onCreate, the
     * main-tab button, onBackPressed and onNewIntent hand it to ImportUriTask.
     */
    static Uri tempUri;

    /**
     * Mirrors whether the search UI is showing; setEditMode sets it, and findViews first derives
     * it from whether a search text arrived with the Intent.
     */
    boolean searchVisible;
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;
    /**
     * Flag polled by waitForKeyboard every 300 ms; setting it to false ends the polling at its
     * next check and closes the search.
     */
    boolean keyboardWatch = false;
    /**
     * Current query. An empty string means no highlighting; a non-empty value is highlighted in
     * the title and every section and keeps the search UI open.
     */
    String searchText = "";

    /**
     * Set when the launching Intent carries a "share" extra. onResume then polls through
     * waitForMediaThenSend, which clears this flag before it shares, so the automatic send happens
     * once.
     */
    boolean sendOnOpen = false;
    /**
     * Remembers the tapped option across the document picker (request 30) and the permission
     * request (request 22), so onActivityResult and onRequestPermissionsResult can call
     * performShare again with the same type.
     */
    int pendingShareType = -1;
    int whiteColor;
    /**
     * First attached_share_container that addSection finds in a section with several media items.
     * When it is set and note.canSplit() is true, share-as-text captures this view as a bitmap
     * instead of building a text Intent; reloadNote clears it.
     */
    LinearLayout attachedShareContainer = null;

    View tab1View;
    View tab2View;
    View tab3View;
    View tab1BottomLine;
    View tab12BottomLine;
    View tab2BottomLine;
    View tab23BottomLine;
    View tab3BottomLine;
    ImageView textIconAsText;
    TextView labelAsText;
    ImageView textIconAsImage;
    TextView labelAsImage;
    ImageView textIconAsPdf;
    TextView labelAsPdf;
    View shareAsImageView;
    View shareAsPdfView;
    /**
     * Background for share-bar options that can be used; lockedColor marks options whose pack is
     * not owned.
     */
    int selectedColor;
    int lockedColor;
    boolean hasStoragePermission;
    String noteTags;
    /**
     * Starts at -1 so that the first setShareTab(0) differs from it and applies the tab styling. 0
     * is the share tab, 1 the save tab and 2 the tab with clone, PDF options and print.
     */
    int shareTab = -1;
    /**
     * True from reloadNote until showNote finishes. While set, the previous and next buttons
     * ignore taps and onResume does not start a second load.
     */
    boolean navigating = false;
    /**
     * Only the first section with media, in the order addSection runs, sets stateCode for
     * send-on-open.
     */
    boolean firstMediaPending = true;
    /**
     * Position of the shown note in the navigation order. -1 means the note is loaded by noteId;
     * any other value makes NoteLoadTask load by position when noteNavigation is on.
     */
    int navPosition = -1;
    /**
     * Number of sections showNote inflated; the action-mode callbacks and highlightSearch walk
     * exactly this many children of sectionsContainer.
     */
    int sectionCount;
    /**
     * Raw text per section index, kept so highlightSearch can rebuild each section's spans without
     * reloading the note.
     */
    SparseArray<String> sectionTexts;
    /**
     * Document URI chosen in the system picker. shareNote resets it to null first, so branches
     * that skip the picker save to their default location.
     */
    Uri shareUri = null;

    /**
     * Refreshes the screen fields of the base class and reports the orientation; onCreate calls it
     * before findViews because findViews reads isPortrait and screenHeight.
     */
    @Override
    public boolean updateScreenMetrics() {
        super.updateScreenMetrics();
        Math.min(screenWidth, screenHeight);
        getResources().getDimension(R.dimen.dp60);
        return isPortrait;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_note);
        setupTabs(R.id.tab_show_note);
        // Must run before findViews and the setup methods, which size the share bar and choose
        // layouts from isPortrait, screenWidth and screenHeight.
        updateScreenMetrics();

        // Cached permission state; onResume and onRequestPermissionsResult refresh it, and every
        // save or export branch checks it before writing.
        hasStoragePermission = AppPreferences.hasStoragePermission(activity);
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("finishActivity") || "finishActivity".equals(intent.getAction())) {
                    finish();
                }
            }
        };

        Intent targetIntent = getIntent();
        if(targetIntent != null) {
            Bundle extras = targetIntent.getExtras();
            String intentAction = targetIntent.getAction();
            // An action such as "note_id-42" is split on "-" and the second piece parsed, giving
            // noteId 42. The extra "note_id" is used only when the action does not carry the id.
            if( intentAction != null && intentAction.startsWith("note_id-")) {
                noteId = Long.parseLong(intentAction.split("-")[1]);
            } else if( extras != null && extras.containsKey("note_id")) {
                noteId = extras.getLong("note_id");
            }
            if(targetIntent.hasExtra("searchText")) {
                searchText = targetIntent.getStringExtra("searchText");
            }
            // Only the presence of the "share" extra matters; its value is not read.
            sendOnOpen = targetIntent.hasExtra("share");

            // The navigation position is read only when noteNavigation is on; without it
            // navPosition stays -1 and the note is loaded by id.
            if(AppPreferences.noteNavigation && extras != null) {
                navPosition = extras.getInt("navPos", -1);
            }

        }
        // After recreation the saved position replaces the one from the Intent, so the user stays
        // on the note they had navigated to.
        if(savedInstanceState != null) {
            navPosition = savedInstanceState.getInt("navPos");
        }
        // A URI left over from an earlier image share is passed to ImportUriTask as soon as the
        // activity starts.
        if (tempUri != null) {
            new ImportUriTask(activity, tempUri).execute();
        }

        whiteColor = ContextCompat.getColor(this, R.color.colorBlancoDark);
        int bgColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorBg);
        int fgColor = AppPreferences.accentColor;

        lockedColor = ContextCompat.getColor(activity, R.color.colorBgLockedDialog);
        selectedColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorDialogBg);

// initializing views and vars
        findViews();
        setupSearch();
        setupButtons();
        setupShareTabs();
        // stateCode counts media still loading for the send-on-open wait. addSection raises it for
        // the first section with media when sendOnOpen is set, and waitForMediaThenSend waits
        // until it is no longer above zero.
        stateCode = 0;
    }

    /**
     * Looks up every view the activity uses and, when noteNavigation is on, shows the navigation
     * bar and wires its buttons.
     */
    private void findViews() {
        tabShowNote = findViewById(R.id.tab_show_note);

        noteContainer = findViewById(R.id.note_container);
        privateIcon = findViewById(R.id.note_private);
        dateView = findViewById(R.id.note_date);
        starIcon = findViewById(R.id.note_star);
        titleView = findViewById(R.id.note_title);
        sectionsContainer = findViewById(R.id.sections_container);

        showNoteFooter = findViewById(R.id.show_note_footer);
        middleIcon = findViewById(R.id.shownote_middle_icon);
        landHeaderHighlight = findViewById(R.id.land_header_highlight);

        highlightButton = findViewById(R.id.highlight_button);
        highlightIcon = findViewById(R.id.highlight_icon);
        // In landscape the highlight icon starts visible; in portrait setEditMode decides its
        // visibility.
        if (!isPortrait) {
            highlightIcon.setVisibility(View.VISIBLE);
        }
        searchView = findViewById(R.id.text_searchbox);
        searchEditText = findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on onCreate having read the "searchText" extra first: a non-empty query starts
        // with the search UI open.
        searchVisible = !searchText.isEmpty();

        shareSaveContainer = findViewById(R.id.share_save_container);
        dateContainer = findViewById(R.id.date_container);

        // In landscape the share bar is sized from screenHeight minus two 16 dp margins, for
        // example 1080 - 2 × 42 = 996 px; setupButtons later sets this width again to
        // screenHeight.
        if (!isPortrait) {
            ViewGroup.LayoutParams lp = shareSaveContainer.getLayoutParams();
            lp.width = screenHeight - (AppPreferences.dp16Px * 2);
            shareSaveContainer.setLayoutParams(lp);
        }
        shareAsImageView = shareSaveContainer.findViewById(R.id.share_as_image);
        shareAsPdfView = shareSaveContainer.findViewById(R.id.share_as_pdf);
        wordCountContainer = findViewById(R.id.word_count_container);
        if(AppPreferences.noteNavigation) {
            findViewById(R.id.note_navigation).setVisibility(View.VISIBLE);
            navPrev = findViewById(R.id.nav_prev);
            navNext = findViewById(R.id.nav_next);

            // Moves one step back and reloads by position; the navigating flag drops taps that
            // arrive while a load is still running.
            navPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position 0 is the first note, so there is nothing before it.
                    if(!navigating && navPosition > 0) {
                        navPosition--;
                        reloadNote();
                    }
                }
            });
            navNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moving forward is allowed only while the current note reports isSelected();
                    // showNote dims this button under the same condition.
                    if(!navigating && note.isSelected()) {
                        navPosition++;
                        reloadNote();
                    }
                }
            });
        }

    }

    /**
     * Hides the share bar, caches its tab and option views, raises its tab icons above the bar on
     * Lollipop and later, and applies tab 0.
     */
    private void setupShareTabs() {
        shareSaveContainer.setVisibility(View.GONE);

        tab1View = shareSaveContainer.findViewById(R.id.tab1);
        tab2View = shareSaveContainer.findViewById(R.id.tab2);
        tab3View = shareSaveContainer.findViewById(R.id.tab3);
        tab1BottomLine = shareSaveContainer.findViewById(R.id.tab1_bottom);
        tab12BottomLine = shareSaveContainer.findViewById(R.id.tab12_bottom);
        tab2BottomLine = shareSaveContainer.findViewById(R.id.tab2_bottom);
        tab23BottomLine = shareSaveContainer.findViewById(R.id.tab23_bottom);
        tab3BottomLine = shareSaveContainer.findViewById(R.id.tab3_bottom);

        textIconAsText = shareSaveContainer.findViewById(R.id.icon_as_text);
        textIconAsImage = shareSaveContainer.findViewById(R.id.icon_as_image);
        textIconAsPdf = shareSaveContainer.findViewById(R.id.icon_as_pdf);
        labelAsText = shareSaveContainer.findViewById(R.id.text_as_text);
        labelAsImage = shareSaveContainer.findViewById(R.id.text_as_image);
        labelAsPdf = shareSaveContainer.findViewById(R.id.text_as_pdf);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            androidx.core.view.ViewCompat.setElevation(shareSaveContainer, 1.0f);
            androidx.core.view.ViewCompat.setElevation(shareSaveContainer.findViewById(R.id.icon_tab_share), 5.0f);
            androidx.core.view.ViewCompat.setElevation(shareSaveContainer.findViewById(R.id.icon_tab_save), 5.0f);
            androidx.core.view.ViewCompat.setElevation(shareSaveContainer.findViewById(R.id.icon_tab_other), 5.0f);
        }
        shareAsImageView.setBackgroundColor(selectedColor);
        shareAsPdfView.setBackgroundColor(selectedColor);

        // Applies because shareTab still holds -1 here; setShareTab ignores a call with the tab
        // that is already selected.
        setShareTab(0);
    }

    /**
     * Connects the highlight button, the main tab button, the SearchView and its inner EditText so
     * that typing highlights matches live and the search closes when the keyboard goes away.
     */
    private void setupSearch() {
        // The search UI starts open only when a query came with the Intent.
        setEditMode(!searchVisible);
// búsqueda -- botón de texto buscado, símbolo de búsqueda
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the search pack, portrait always opens the search, while landscape toggles
                // it: setEditMode(searchVisible) hides it when it is showing and shows it when it
                // is not.
                if (AppPreferences.hasSearchPack) {
                    if(isPortrait) {
                        setEditMode(false);
                    } else {
                        setEditMode(searchVisible);
                    }
                } else {
                    // Without the pack a PremiumDialog is shown; confirming it reaches onConfirm,
                    // which opens ActivityPremium. The IllegalStateException from showing a
                    // fragment after state is saved is ignored.
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_search);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {}
                }
            }
        });
// atrás / search icon (cerrar SearchView)
        findViewById(R.id.tab_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap closes an open search: in portrait when the SearchView is visible,
                // in landscape when the highlight header is visible. Only when no search is
                // showing does the tap leave for the main list.
                if(isPortrait && searchView.getVisibility() == View.VISIBLE
                || !isPortrait && landHeaderHighlight != null && landHeaderHighlight.getVisibility() == View.VISIBLE) {
                    // la barra de búsqueda está visible -- ocultarla
                    setEditMode(true);
                } else {
                    // A pending image URI is imported before leaving, as in onBackPressed.
                    if (tempUri != null) {
                        new ImportUriTask(activity, tempUri).execute();
                    }
                    // REORDER_TO_FRONT brings an existing main list forward instead of stacking a
                    // new one, and NO_ANIMATION suppresses the transition.
                    Intent intent = new Intent(getBaseContext(), ActivityMainList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        });
        // Keeps the SearchView expanded and fills in the query without submitting it.
        searchView.setIconified(false);
        searchView.setQuery(searchText,false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        // Each change stores the query and re-highlights at once; in portrait the footer is hidden
        // while typing so the keyboard does not push it over the note.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the query also clears the SearchView.
                if (newText.isEmpty() && !searchText.isEmpty()) {
                    // Clearing the text of a previously non-empty query empties searchText as
                    // well, so highlightSearch removes all highlights.
                    searchText = newText;
                    searchView.setQuery(newText, false);
                } else if (!newText.isEmpty()) {
                    searchText = newText;
                }
                highlightSearch();
                if(isPortrait) {
                    showNoteFooter.setVisibility(View.GONE);
                }
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submitting stores the query as it stands, even an empty one, and re-highlights.
                searchText = newText;
                highlightSearch();
                return true;
            }
        });
// search close button
        ImageView searchCloseIcon = searchView.findViewById(R.id.search_close_btn);
        // The close button works in two steps: with text present it clears the query and the
        // highlights; with the query already empty it hides the keyboard and closes the search.
        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// cuando searchView está vacío, el icon cierra SearchView
                if (searchText.isEmpty()) {
                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    hideKeyboardAndSearch();
                } else {
                    searchText = "";
                    searchEditText.setText(searchText);
                    searchView.setQuery(searchText, false);
                    highlightSearch();
                }
            }
        });
        // Losing focus closes the search; hideKeyboardAndSearch keeps the bar open while a query
        // remains.
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( !searchView.hasFocus() ) {
                    hideKeyboardAndSearch();
                }
            }
        });
        // Text size is given in pixels from a dimension resource, so it already includes the
        // device density.
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_sp18));
        // No extract UI and no fullscreen keep the note visible behind the keyboard in landscape,
        // and the action key shows as search.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        // On focus the keyboard is requested and waitForKeyboard starts polling. When focus leaves
        // while the input method is still accepting text, polling starts as well, so the search
        // closes once the keyboard disappears.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( searchEditText.hasFocus() ) {
                    if (isPortrait) {
                        showNoteFooter.setVisibility(View.GONE);
                    }
                    inputMethodManager.showSoftInput(v.findFocus(),0);
                    keyboardWatch = true;
                    waitForKeyboard();
                } else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    keyboardWatch = true;
                    waitForKeyboard();
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done and go all dismiss the keyboard and close the search; returning
                // false leaves the event to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideKeyboardAndSearch();
                }
                return false;
            }
        });
        // Tapping the field again hides the portrait footer in case the keyboard reopens.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPortrait) {
                    showNoteFooter.setVisibility(View.GONE);
                }
            }
        });
// Iniciar searchView
        searchView.clearFocus();
        // With no initial query the search starts closed and the keyboard hidden.
        if (searchText.isEmpty()) {
            hideKeyboardAndSearch();
        }
    }

    /**
     * Wires the delete, send and edit buttons; the send button also opens and closes the share
     * bar.
     */
    private void setupButtons() {
// ui buttons actions
        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open share bar is closed first so it does not stay over the note after a
                // trash or delete.
                if (shareSaveContainer.getVisibility() == View.VISIBLE) {
                    shareSaveContainer.setVisibility(View.GONE);
                }
                if (note != null) {
                    // With the trash folder enabled a note that is not yet trashed is only marked
                    // archived and saved; NoteStateTask then shows the trash chip. A note already
                    // in the trash, or any note without the trash folder, goes to a ConfirmDialog
                    // whose confirmation deletes it for good in onConfirm.
                    if( AppPreferences.useTrashFolder && !note.isArchived() ) {
                        note.setArchived(true);
                        NoteStateTask noteStateTask = new NoteStateTask(activity,note);
                        noteStateTask.execute();
                    } else {
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setResources(R.string.dialog_confirm_delete, R.string.dialog_delete_note, R.string.delete);
                            dialog.setIconRes(R.drawable.ic_delete);
                            dialog.setNote(note);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ex) {
                        }
                    }
                }
            }
        });

        // In landscape the share bar is as wide as screenHeight, replacing the width findViews
        // set.
        if (!isPortrait) {
            ViewGroup.LayoutParams lp = shareSaveContainer.getLayoutParams();
            lp.width = this.screenHeight;
            shareSaveContainer.setLayoutParams(lp);
        }

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(note != null) {
                    // For a trashed note the send button restores it: setArchived(false) is saved
                    // and NoteStateTask swaps the icon back and removes the trash chip.
                    if( note.isArchived() ) {
                        note.setArchived(!note.isArchived());
                        NoteStateTask noteStateTask = new NoteStateTask(activity, note);
                        noteStateTask.execute();
                    } else if (shareSaveContainer.getVisibility() == View.VISIBLE) {
                        hideShareSaveBar();
                    } else {
                        // Portrait slides the bar up from below. Landscape slides it in from the
                        // right.
                        TranslateAnimation show = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f
                        );
                        if (!isPortrait) {
                            show = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f
                            );
                        }
                        // 300 ms matches the hide animation in hideShareSaveBar.
                        show.setDuration(300);
                        shareSaveContainer.setVisibility(View.VISIBLE);
                        shareSaveContainer.startAnimation(show);
                    }
                }
            }
        });
        // Request code 2 is handled in onActivityResult, which reloads the note or closes the
        // activity if the note changed folder.
        findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                intent.putExtra("note_id", noteId);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Polls every 300 ms on a Handler bound to the calling thread's Looper. When keyboardWatch was
     * cleared or the input method no longer accepts text, it stops and closes the search;
     * otherwise it posts itself again.
     */
    private synchronized void waitForKeyboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!keyboardWatch || !inputMethodManager.isAcceptingText()) {
                    keyboardWatch = false;
                    hideKeyboardAndSearch();
                } else {
                    waitForKeyboard();
                }
            }
        }, 300);
    }

    /**
     * Checks every 300 ms until stateCode reaches zero. sendOnOpen is cleared before
     * sharing, so the automatic send runs only once.
     */
    private synchronized void waitForMediaThenSend() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If sendOnOpen has been cleared in the meantime, polling stops without sharing.
                if (sendOnOpen) {
                    if(stateCode > 0) {
                        waitForMediaThenSend();
                    } else {
                        sendOnOpen = false;
                        // shareTab is forced to 0 so performShare(0) takes the share-as-text
                        // branch whatever tab the bar shows.
                        shareTab = 0;
                        performShare(0);
                    }
                }
            }
        }, 300);
    }

    /**
     * Below Lollipop the bar is hidden at once. Otherwise it slides down in portrait or right in
     * landscape over 300 ms, and GONE is posted to the view's next animation frame.
     */
    private void hideShareSaveBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shareSaveContainer.setVisibility(View.GONE);
        } else {
            TranslateAnimation hide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f
            );
            if (!isPortrait) {
                hide = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
            }
            hide.setDuration(300);
            shareSaveContainer.startAnimation(hide);
            shareSaveContainer.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    shareSaveContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Restyles the share bar for tab 0, 1 or any other value, and does nothing when the tab is
     * unchanged. The selected tab gets the selected background and elevation 4, the bottom lines
     * under it and at its joints are hidden, and the three options get the icons and labels for
     * that tab.
     */
    private void setShareTab(int newShareTab) {
        if (newShareTab != shareTab) {
            shareTab = newShareTab;
            if (shareTab == 0) {
                tab1View.setBackgroundResource(R.drawable.dialog_bg_tab_left_selected);
                tab2View.setBackgroundResource(R.drawable.dialog_bg_tab_center_unselected);
                tab3View.setBackgroundResource(R.drawable.dialog_bg_tab_right_unselected);
                tab1BottomLine.setVisibility(View.GONE);
                tab12BottomLine.setVisibility(View.GONE);
                tab2BottomLine.setVisibility(View.VISIBLE);
                tab23BottomLine.setVisibility(View.VISIBLE);
                tab3BottomLine.setVisibility(View.VISIBLE);
                androidx.core.view.ViewCompat.setElevation(tab1View, 4.0f);
                androidx.core.view.ViewCompat.setElevation(tab2View, 3.0f);
                androidx.core.view.ViewCompat.setElevation(tab3View, 2.0f);

                textIconAsText.setImageResource(R.drawable.ic_send_as_text);
                textIconAsImage.setImageResource(R.drawable.ic_send_as_image2);
                textIconAsPdf.setImageResource(R.drawable.ic_send_as_pdf);
                labelAsText.setText(R.string.share_attached);
                labelAsImage.setText(R.string.share_as_image);
                labelAsPdf.setText(R.string.share_as_pdf);
                // On the share and save tabs the image option needs the share pack and the PDF
                // option needs the print pack; a missing pack shows lockedColor, although the
                // click still reaches shareNote, which shows the premium dialog.
                if (AppPreferences.hasSharePack) {
                    shareAsImageView.setBackgroundColor(selectedColor);
                } else {
                    shareAsImageView.setBackgroundColor(lockedColor);
                }
                if (AppPreferences.hasPrintPdfPack) {
                    shareAsPdfView.setBackgroundColor(selectedColor);
                } else {
                    shareAsPdfView.setBackgroundColor(lockedColor);
                }
            } else if (shareTab == 1) {
                tab1View.setBackgroundResource(R.drawable.dialog_bg_tab_left_unselected);
                tab2View.setBackgroundResource(R.drawable.dialog_bg_tab_center_selected);
                tab3View.setBackgroundResource(R.drawable.dialog_bg_tab_right_unselected);
                tab1BottomLine.setVisibility(View.VISIBLE);
                tab12BottomLine.setVisibility(View.GONE);
                tab2BottomLine.setVisibility(View.GONE);
                tab23BottomLine.setVisibility(View.GONE);
                tab3BottomLine.setVisibility(View.VISIBLE);
                androidx.core.view.ViewCompat.setElevation(tab1View, 3.0f);
                androidx.core.view.ViewCompat.setElevation(tab2View, 4.0f);
                androidx.core.view.ViewCompat.setElevation(tab3View, 2.0f);

                textIconAsText.setImageResource(R.drawable.ic_save_as_text);
                textIconAsImage.setImageResource(R.drawable.ic_save_as_image);
                textIconAsPdf.setImageResource(R.drawable.ic_save_as_pdf);
                labelAsText.setText(R.string.save_as_text);
                labelAsImage.setText(R.string.save_as_image);
                labelAsPdf.setText(R.string.save_as_pdf);
                if (AppPreferences.hasSharePack) {
                    shareAsImageView.setBackgroundColor(selectedColor);
                } else {
                    shareAsImageView.setBackgroundColor(lockedColor);
                }
                if (AppPreferences.hasPrintPdfPack) {
                    shareAsPdfView.setBackgroundColor(selectedColor);
                } else {
                    shareAsPdfView.setBackgroundColor(lockedColor);
                }
            } else {
                tab1View.setBackgroundResource(R.drawable.dialog_bg_tab_left_unselected);
                tab2View.setBackgroundResource(R.drawable.dialog_bg_tab_center_unselected);
                tab3View.setBackgroundResource(R.drawable.dialog_bg_tab_right_selected);
                tab1BottomLine.setVisibility(View.VISIBLE);
                tab12BottomLine.setVisibility(View.VISIBLE);
                tab2BottomLine.setVisibility(View.VISIBLE);
                tab23BottomLine.setVisibility(View.GONE);
                tab3BottomLine.setVisibility(View.GONE);
                androidx.core.view.ViewCompat.setElevation(tab1View, 3.0f);
                androidx.core.view.ViewCompat.setElevation(tab2View, 2.0f);
                androidx.core.view.ViewCompat.setElevation(tab3View, 4.0f);

                textIconAsText.setImageResource(R.drawable.ic_clone_note);
                labelAsText.setText(R.string.clone_note);
                textIconAsImage.setImageResource(R.drawable.ic_pdf_options);
                labelAsImage.setText(R.string.pdf_options);
                textIconAsPdf.setImageResource(R.drawable.ic_print);
                labelAsPdf.setText(R.string.print_pdf);
                // On the third tab both the PDF-options and print entries depend on the print
                // pack; clone keeps its default background.
                if(AppPreferences.hasPrintPdfPack) {
                    shareAsImageView.setBackgroundColor(selectedColor);
                    shareAsPdfView.setBackgroundColor(selectedColor);
                } else {
                    shareAsImageView.setBackgroundColor(lockedColor);
                    shareAsPdfView.setBackgroundColor(lockedColor);
                }
            }
        }
    }

    /**
     * The view's tag must be a String holding the tab number, for example "1" for the save tab;
     * any other tag makes parseInt or the cast throw.
     */
    public void setActiveShareSaveTab(View activeTab) {
        setShareTab(Integer.parseInt((String) activeTab.getTag()));
    }

    /**
     * Entry point for a tapped option; its tag "0", "1" or "2" selects text, image or PDF. On
     * Android Q and later the save tab first asks the user for a target through
     * ACTION_CREATE_DOCUMENT and continues in onActivityResult; every other case goes straight to
     * performShare.
     */
    public void shareNote(View share) {
        // Cleared so a stale picker URI from an earlier save does not redirect this action.
        shareUri = null;
        final int shareType = Integer.parseInt((String) share.getTag());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(shareTab == 1) {  //  SAVE TAB - saving after short ACTION_CREATE_DOCUMENT dialog
                // Kept for onActivityResult, which calls performShare with it once the picker
                // returns a URI.
                pendingShareType = shareType;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                boolean doSend = true;
                // For example, tag "2" with the print pack suggests "<cache key>.pdf" with type
                // application/pdf, while without the pack only the premium dialog appears and
                // doSend stays false, so no picker opens.
                if (shareType == 2) {
                    if (AppPreferences.hasPrintPdfPack) {
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_TITLE, note.buildCacheKey(activity,true) + ".pdf");
                    } else {
                        try {
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessage(R.string.dialog_premium_pdf);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogPremium");
                        } catch (IllegalStateException e) {}
                        doSend = false;
                    }
                } else if (shareType == 1) {
                    if (AppPreferences.hasSharePack) {
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_TITLE, note.buildCacheKey(activity,true) + ".png");
                    } else {
                        try {
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessage(R.string.dialog_premium_share);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException e) {}
                        doSend = false;
                    }
                } else {
                    // Text saving needs no pack and suggests "<cache key>.txt".
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TITLE, note.buildCacheKey(activity,true) + ".txt");
                }
                if (doSend) {  //  if not premium -- Dialog
                    // Request code 30 returns the chosen document URI to onActivityResult.
                    startActivityForResult(intent, 30);
                }
                return;
            }
        }
        performShare(shareType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK
                && resultData != null && note != null) {
            // The old folder is read before note is cleared, so it can be compared with the
            // "folderId" the editor returns. For example, a note in folder 3 with a result of 5
            // closes the activity when folderLayout is on; with folderLayout off or equal folders,
            // the note is reloaded.
            int noteFolderId = note.getFolderId();
            note = null; // no mostrar nota hasta nuevo load -- ver más abajo en AsyncTask onPostExecute
            int folderIdExt = resultData.getIntExtra("folderId", -1);
            // With folderLayout, a note moved to another folder no longer belongs in this view,
            // so the activity closes.
            if (AppPreferences.folderLayout && noteFolderId != folderIdExt) {
                // SÍ-CAMBIO / folderLayout -- salir de la vista de esta Nota
                finish();
            } else {
                // repintar (redraw)
                if (AppPreferences.noteNavigation) {
                    // Reloading by id instead of by position, because editing may have changed the
                    // note's place in the list.
                    navPosition = -1;
                }
                reloadNote();
            }
        } else if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
            // The picked URI becomes shareUri, which performShare passes to SaveImageTask,
            // SaveTextTask or PdfExportTask; a result without a URI shows "SAF error" and nothing
            // is saved.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultData != null) {
                shareUri = resultData.getData();
                if(shareUri == null) {
                    Toast toast = Toast.makeText(activity,"SAF error",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    performShare(pendingShareType);
                }
            }
        }
    }

    /**
     * Dispatches on shareTab and shareType. Tab 2 with type 0 clones; type 2 or tab 2 builds a
     * PDF; type 1 makes an image; tab 1 with type 0 saves text; tab 0 with type 0 shares text,
     * media or a captured mosaic. Branches that write files check the pack and the storage
     * permission first and lock the orientation until their task finishes, and the share bar is
     * hidden at the end in every case.
     */
    private void performShare(int shareType) {
        if(note != null) {
            if( shareTab == 2 && shareType == 0 ) {  //  clone note
                 // Reuses the edit screen with the "cloneNote" extra; the result comes back under
                 // request code 2 like a normal edit.
                 final Intent intent = new Intent(activity, ActivityEditNote.class);
                 intent.putExtra("note_id", noteId);
                 intent.putExtra("cloneNote", true);     // this will make ActivityEditNote clone note
                 startActivityForResult(intent, 2);
             } else if (shareType == 2 || shareTab == 2) {  //  export pdf
                if(!AppPreferences.hasPrintPdfPack) {  //  PDF *not* enabled
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_pdf);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogPremium");
                    } catch (IllegalStateException e) {}
                } else if (shareType == 1) {  // PDF + OPTS
                    try {
                        PdfOptionsDialog dialog = new PdfOptionsDialog();
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfigPDF");
                    } catch (IllegalStateException e) {
                    }
                } else {
                    // Without permission the type is remembered and onRequestPermissionsResult
                    // calls performShare again once the user answers.
                    if (!hasStoragePermission) {
                        pendingShareType = shareType;
                        requestStoragePermission();
                    } else {
                        // Fixing the orientation keeps a rotation from recreating the activity
                        // while the task draws from its views; the task's onPostExecute calls
                        // unlockOrientation.
                        lockOrientation();
                        // PdfDocument exists only from KitKat, so on older versions nothing is
                        // exported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            PdfExportTask pdfTask = new PdfExportTask(activity, note, noteContainer, shareUri);
                            pdfTask.execute();
                            showProgress(getString(R.string.processing));
                        }
                    }
                }
            } else if (shareType == 1) {  //  share or save the note as image
                if (!AppPreferences.hasSharePack) {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_share);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {}
                } else if (!hasStoragePermission) {
                    pendingShareType = shareType;
                    requestStoragePermission();
                } else {
                    lockOrientation();
                    // Before the note view is captured, the tag row is hidden unless tags are
                    // shared, the word count is hidden, and the watermark is shown or hidden by
                    // preference. ShareMosaicTask and SaveImageTask restore the tag row and word
                    // count and set the watermark to INVISIBLE afterwards.
                    final View tagScroll = findViewById(R.id.note_tag_scroll);
                    final View sharedFromBody = findViewById(R.id.shared_from_body);
                    if (!AppPreferences.shareTags) {
                        tagScroll.setVisibility(View.GONE);
                    }
                    wordCountContainer.setVisibility(View.GONE);
                    if (AppPreferences.shareWatermark) {
                        sharedFromBody.setVisibility(View.VISIBLE);
                    } else {
                        sharedFromBody.setVisibility(View.GONE);
                    }
                    if (shareTab == 1) {
                        // The 50 ms delay gives the layout a pass to apply the visibility changes
                        // before the task captures noteContainer.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new SaveImageTask(activity, note, tagScroll, sharedFromBody, shareUri).execute();
                            }
                        }, 50);
                    } else if (shareTab == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new ShareMosaicTask(activity, note, tagScroll, sharedFromBody).execute();
                            }
                        }, 50);
                    }
                }
            } else if( shareTab == 1 ) {  //  save as text
                if(!hasStoragePermission) {
                    pendingShareType = shareType;
                    requestStoragePermission();
                } else {
                    lockOrientation();
                    new SaveTextTask(activity, note, shareUri).execute();
                }
            } else if(shareTab == 0) {  // share as text with attachments
                // A plain text Intent is built when the note cannot be split or no multi-media
                // section set attachedShareContainer; otherwise the attached media are captured as
                // one image.
                if( !note.canSplit() || attachedShareContainer == null) {
                    // A note with exactly one entry, of media type 3, is first fetched as a
                    // File through Glide, then sent by SendImageTask. The first callback returns
                    // false and shares nothing. The second starts the task only while the activity
                    // is alive.
                    if(note.getEntryCount() == 1 && note.getFirstMediaType() == 3) {
                        com.bumptech.glide.Glide.with(activity)
                            .download(note.getFirstPath())
                            .listener(new com.bumptech.glide.request.RequestListener<File>() {
                                @Override
                                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model,
                                        com.bumptech.glide.request.target.Target<File> target,
                                        boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(File resource, Object model,
                                        com.bumptech.glide.request.target.Target<File> target,
                                        com.bumptech.glide.load.DataSource dataSource,
                                        boolean isFirstResource) {
                                    if(activity != null && !activity.isFinishing()) {
                                        new SendImageTask(activity, note, resource).execute();
                                    }
                                    return false;
                                }
                           })
                            .submit();
                    } else {
                        // Links starting with "http" go into the shared text as lines, content
                        // URIs are attached as they are, and file paths are turned into content
                        // URIs through the app's FileProvider authority so receivers can read
                        // them.
                        final List<String> recipients = new ArrayList<>();
                        final ArrayList<Uri> attachments = new ArrayList<>();
                        Intent shareIntent = null;
                        boolean isMultiple = false;
                        if(note.hasEntries()) {
                            // Any path count other than one switches to ACTION_SEND_MULTIPLE and
                            // warns with a toast, then gathers the attachments from every section.
                            if(note.getPathCount() != 1) {
                                Toast toast = Toast.makeText(activity, R.string.error_multiple_send,Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                isMultiple = true;
                                shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.setType("text/plain");
                                SparseArray<List<String>> uriArray = note.getUriLists();
                                for (int i=0; i < uriArray.size(); i++) {
                                    List<String> partialUris = uriArray.valueAt(i);
                                    if (partialUris != null) {
                                        for(int j=0; j < partialUris.size(); j++) {
                                            String itemUri = partialUris.get(j);
                                            if(itemUri.startsWith("http")) {
                                                recipients.add(itemUri);
                                            } else {
                                                if(MediaUtils.isContentUri(itemUri)) {
                                                    attachments.add(Uri.parse(itemUri));
                                                } else {
                                                    File attached = new File(itemUri);
                                                    Uri attachedUri = FileProvider.getUriForFile(activity,
                                                            "com.belrafen.notes.provider", attached);
                                                    attachments.add(attachedUri);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                String pathToShare = note.getFirstPath();
                                if (pathToShare.startsWith("http")) {
                                    recipients.add(pathToShare);
                                    shareIntent.setType("text/plain");
                                } else {
                                    try {
                                        Uri uriOne;
                                        if(MediaUtils.isContentUri(pathToShare)) {
                                           uriOne = Uri.parse(pathToShare);
                                        } else {
                                            File attached = new File(pathToShare);
                                            uriOne = FileProvider.getUriForFile(activity,
                                                    "com.belrafen.notes.provider", attached);
                                        }
                                        if (note.getFirstMediaType() == 0
                                                || note.getFirstMediaType() == 10) {
                                            shareIntent.setType("image/*");
                                        } else if (note.getFirstMediaType() == 1
                                                || note.getFirstMediaType() == 11) {
                                            shareIntent.setType("video/*");
                                        } else {
                                            shareIntent.setType(activity.getContentResolver().getType(uriOne));
                                        }
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, uriOne);
                                    } catch (IllegalStateException ise) {
                                        StorageHelper.logMessage(activity, "FileProvider",
                                                ise.getMessage() + "\n" + pathToShare);
                                        Toast toast = Toast.makeText(activity,
                                                ise.getMessage() + "\n" + pathToShare, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            }
                        } else {
                            // A note without entries shares its text only.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                        }
                        // With tags enabled the title is "Folder: Title", or just the folder name
                        // when there is no title. Otherwise it is the title or empty.
                        String title = "";
                        if (AppPreferences.shareTags) {
                            title = note.getFolderName();
                            if (note.hasTitle()) {
                                title = title + ": " + note.getTitle();
                            }
                        } else {
                            if (note.hasTitle()) {
                                title = note.getTitle();
                            }
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        }
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        StringBuilder sb = new StringBuilder();
                        if (note.hasTitle()) {
                            sb.append(note.getTitle());
                        }
                        String text = note.getBody();
                        if (!text.isEmpty()) {
                            if(sb.length() > 0) {
                                sb.append("\n\n");
                            }
                            sb.append(text);
                        }
                        if(!recipients.isEmpty()) {
                            for(String recipient: recipients) {
                                if(sb.length() > 0) {
                                    sb.append("\n");
                                }
                                sb.append(recipient);
                            }
                        }
                       if (AppPreferences.shareTags) {
                            if(sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(noteTags);
                        }
                        String shareText = sb.toString();
                        if (AppPreferences.shareWatermark)
                            shareText = activity.getString(R.string.shared_from, sb.toString());
                        // For several attachments the full text is also written to "<cache
                        // key>.txt" in the base directory and attached as one more stream
                        // alongside EXTRA_TEXT.
                        if (isMultiple) {
                            List<String> fileLines = new ArrayList<>(1);
                            fileLines.add(shareText);
                            File outFile = StorageHelper.writeLinesToBaseDirectory(activity,fileLines,note.buildCacheKey(activity,true) + ".txt");
                            Uri contentUri = FileProvider.getUriForFile(activity,
                                    "com.belrafen.notes.provider", outFile);
                            attachments.add(contentUri);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                        }
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        // With shareWithoutChooser the Intent is started directly and the chooser
                        // is the fallback if that throws; a second failure shows the error in a
                        // toast. Without the preference the chooser is used at once.
                        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                            if(AppPreferences.shareWithoutChooser) {
                                try {
                                    activity.startActivity(shareIntent);
                                } catch (Exception e) {
                                    try {
                                        activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                                    } catch (Exception e1) {
                                        Toast toast = Toast.makeText(activity, "Intent Error:\n"+e1.getMessage(),Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            } else {
                                activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                            }
                        } else {
                            // When no app takes the multiple send, a single ACTION_SEND is tried
                            // with the first path and the text from sb, which does not include the
                            // watermark wrapper.
                            if (isMultiple) {
                                Intent textIntent = new Intent(Intent.ACTION_SEND);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    textIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                }
                                textIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                textIntent.putExtra(Intent.EXTRA_TITLE, title);
                                textIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                String pathToShare = note.getFirstPath();
                                if (pathToShare.startsWith("http")) {
                                    textIntent.setType("text/plain");
                                } else {
                                    Uri uriOne;
                                    if(MediaUtils.isContentUri(pathToShare)) {
                                        uriOne = Uri.parse(pathToShare);
                                    } else {
                                        File attached = new File(pathToShare);
                                        uriOne = FileProvider.getUriForFile(activity,
                                                "com.belrafen.notes.provider", attached);
                                    }
                                    if (note.getFirstMediaType() == 0
                                            || note.getFirstMediaType() == 10) {
                                        textIntent.setType("image/*");
                                    } else if (note.getFirstMediaType() == 1
                                            || note.getFirstMediaType() == 11) {
                                        textIntent.setType("video/*");
                                    } else {
                                        textIntent.setType(activity.getContentResolver().getType(uriOne));
                                    }
                                    textIntent.putExtra(Intent.EXTRA_STREAM, uriOne);
                                }
                                textIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                                if (textIntent.resolveActivity(activity.getPackageManager()) != null) {
                                    if(AppPreferences.shareWithoutChooser) {
                                        try {
                                            activity.startActivity(textIntent);
                                        } catch (Exception e) {
                                            try {
                                                activity.startActivity(Intent.createChooser(textIntent, activity.getString(R.string.send_to)));
                                            } catch (Exception e1) {
                                                Toast toast = Toast.makeText(activity, "Intent Error:\n" + e1.getMessage(), Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    } else {
                                        activity.startActivity(Intent.createChooser(textIntent, activity.getString(R.string.send_to)));
                                    }
                                }
                            }
                        }
                    }
                } else {  // SPLIT TAB -- repintar attached media para poder generar con el Bitmap
                    // The attached media container is captured with whiteColor as background after
                    // 50 ms, once the watermark visibility is applied, and SendMosaicTask saves
                    // and shares that bitmap.
                    lockOrientation();
                    final View sharedFrom = attachedShareContainer.findViewById(R.id.shared_from);
                    if( AppPreferences.shareWatermark ) {
                        sharedFrom.setVisibility(View.VISIBLE);
                    } else {
                        sharedFrom.setVisibility(View.GONE);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = MediaHelper.captureViewWithColor(activity, attachedShareContainer, whiteColor);
                            new SendMosaicTask(activity, note, bitmap, sharedFrom).execute();
                        }
                    }, 50);
                }
            }
        }
        // Runs after every branch, including those that only showed a dialog.
        hideShareSaveBar();
    }

    /**
     * On API 29 and later the rationale and request use READ_EXTERNAL_STORAGE, otherwise
     * WRITE_EXTERNAL_STORAGE. If the system says a rationale should be shown, a ConfirmDialog
     * explains it; otherwise the request goes out with code 22.
     */
    private void requestStoragePermission() {
        if(AppPreferences.isApi29Plus) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) {
                }
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        22);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) {
                }
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        22);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        hasStoragePermission = AppPreferences.hasStoragePermission(activity);
        if(hasStoragePermission) {
            performShare(pendingShareType);
        } else {
            hideShareSaveBar();
        }
    }

    @Override
    public void onConfirm(androidx.fragment.app.DialogFragment dialog) {
        if( ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            NoteStateTask noteStateTask = new NoteStateTask(activity,confirmDialog.getNote());
            noteStateTask.markDeleteForever();   // this is delete-forever
            noteStateTask.execute();
        } else if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);  // from Dialog
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (tempUri != null) {
            new ImportUriTask(activity, tempUri).execute();
        }
        finish();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        for (int s = 0; s < sectionCount; s++) {
            // Every child is cast to ConstraintLayout, since addSection inflates only
            // note_section_show layouts into this container.
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(s);
            TextView sectionText = section.findViewById(R.id.note_text);
            sectionText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        }
        titleView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
    }

    @Override
    public void onActionModeFinished(android.view.ActionMode mode) {
        super.onActionModeFinished(mode);
        for (int s = 0; s < sectionCount; s++) {
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(s);
            if (section != null) {
                TextView sectionText = section.findViewById(R.id.note_text);
                sectionText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0,0);
        super.onResume();
        // resumeChecked, from the base class, gates all work here.
        if( resumeChecked ) {
            ActivityTabManager.setCurrentTab(R.id.tab_show_note);
            updateScreenMetrics();
            hasStoragePermission = AppPreferences.hasStoragePermission(activity);
            // Loading starts only when no note is shown and no load is running. Without a stored
            // id the Intent is read again: the action form "note_id-<id>", then the "note_id"
            // extra, and with neither the user is sent to ActivityConfig and this activity
            // finishes.
            if( note == null && !navigating) {
                if(noteId > -1) {
                    reloadNote();
                } else {
                    if( getIntent() != null) {
                        Bundle extras = getIntent().getExtras();
                        String intentAction = getIntent().getAction();
                        if( intentAction != null && intentAction.startsWith("note_id-")) {
                            noteId = Long.parseLong(intentAction.split("-")[1]);
                            reloadNote();
                        } else if( extras != null && extras.containsKey("note_id")) {
                            noteId = extras.getLong("note_id");
                            note = null;
                            reloadNote();
                        } else {
                            // sin nota -- salir a Config
                            Intent intent = new Intent(getBaseContext(), ActivityConfig.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        finish(); // sin intent, finish
                    }
                }
            } else if( note != null && note.isLocked() && !AppPreferences.showPrivateNotes) {
                // nota privada sin desbloquear -- salir
                onBackPressed();
            }
            // Polls until media loads finish, then shares once; see waitForMediaThenSend.
            if(sendOnOpen) {
                waitForMediaThenSend();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        String intentAction = intent.getAction();
        if( intentAction != null && intentAction.startsWith("note_id-")) {
            noteId = Long.parseLong(intentAction.split("-")[1]);
            note = null;
        } else if( extras != null && extras.containsKey("note_id")) {
            noteId = extras.getLong("note_id");
            note = null;
        }
        if(AppPreferences.noteNavigation && extras != null) {
            navPosition = extras.getInt("navPos", -1);
        }
        if(intent.hasExtra("searchText")) {
            searchText = intent.getStringExtra("searchText");
        }
        if (tempUri != null) {
            new ImportUriTask(activity, tempUri).execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate, so rotation keeps the navigation position.
        super.onSaveInstanceState(outState);
        outState.putInt("navPos", navPosition);
    }

    /**
     * Sets the message size in pixels through AbsoluteSizeSpan and ignores the
     * IllegalStateException that showing a dialog can throw when the window is not usable.
     */
    private void showProgress(final String message) {
        try {
            progressDialog = new ProgressDialog(this);
            SpannableString msg = new SpannableString(message);
            msg.setSpan(new AbsoluteSizeSpan(AppPreferences.textSp16Px),0,msg.length(),0);
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch(IllegalStateException ignored) {}
    }

    void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Hides the keyboard, stops the keyboard polling and closes the search bar only when the query
     * is empty; a non-empty query leaves it open. The portrait footer comes back, and focus moves
     * to the title so the SearchView does not take it again.
     */
    public void hideKeyboardAndSearch() {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchView.clearFocus();
        keyboardWatch = false;
        setEditMode(searchText.isEmpty());
        if (isPortrait && showNoteFooter != null) {
            showNoteFooter.setVisibility(View.VISIBLE);
        }
        titleView.requestFocus();
    }

    /**
     * editMode true hides search: in portrait the header buttons come back, and in landscape the
     * highlight header is hidden. false shows search.
     */
    private void setEditMode(boolean editMode) {
        if( editMode) {
            searchVisible = false;
            if (isPortrait) {
                searchView.setVisibility(View.GONE);
                highlightButton.setVisibility(View.VISIBLE);
                highlightIcon.setVisibility(View.VISIBLE);
                tabShowNote.setVisibility(View.VISIBLE);
                // configTab is looked up only in this branch. The show branch below uses it as it
                // is.
                if (configTab == null) {
                    configTab = findViewById(R.id.tab_config);
                }
                configTab.setVisibility(View.VISIBLE);// mantener el botón de menú
            } else {
                if( landHeaderHighlight != null ) {
                    landHeaderHighlight.setVisibility(View.GONE);
                }
            }
        } else {
            searchVisible = true;
            if (isPortrait) {
                searchView.setVisibility(View.VISIBLE);
                highlightButton.setVisibility(View.GONE);
                highlightIcon.setVisibility(View.GONE);
                tabShowNote.setVisibility(View.GONE);
                configTab.setVisibility(View.GONE);
            } else {
                if( landHeaderHighlight != null ) {
                    landHeaderHighlight.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns control to the user's rotation setting after a task that locked it: FULL_USER on API
     * 18 and later, UNSPECIFIED before.
     */
    public void unlockOrientation() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Turns the current configuration and display rotation into a fixed orientation. For example,
     * a portrait configuration at ROTATION_180 locks REVERSE_PORTRAIT, and a landscape one at
     * ROTATION_270 locks REVERSE_LANDSCAPE. A configuration that is neither keeps the LANDSCAPE
     * default.
     */
    void lockOrientation() {
        android.view.WindowManager wm = (android.view.WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            int rotation = wm.getDefaultDisplay().getRotation();
            int orientation = activity.getResources().getConfiguration().orientation;
            int layoutOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    layoutOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    layoutOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    layoutOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    layoutOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
            activity.setRequestedOrientation(layoutOrientation);
        }
    }

    /**
     * Receives NoteLoadTask's result and rebuilds the screen: header icons, title, tag chips, one
     * section per page, word count, search highlights and the navigation arrows.
     */
    public void showNote(Note noteToShow) {
        this.note = noteToShow;
        // A missing note, or a locked one while showPrivateNotes is off, closes the activity
        // instead.
        if( note == null || note.isLocked() && !AppPreferences.showPrivateNotes ) {
            // no hay nota cargada
            finish();
        } else {
            // Taking the id from the loaded note matters when it was loaded by position, so edit
            // and clone open the note actually shown.
            noteId = note.getRowId();
            boolean hasHeader = false;
            // Background colours change only when noteBgColor is on. Otherwise the views keep
            // whatever colour they already have.
            if( AppPreferences.noteBgColor) {
                if(note.isInSubfolder()) {
                    int noteColor = note.getFolderLabelColor();
                    tabShowNote.setBackgroundColor(noteColor);
                    noteContainer.setBackgroundColor(noteColor);
                } else {
                    tabShowNote.setBackgroundColor(Color.TRANSPARENT);
                    noteContainer.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // The date container is shown only when at least one of date, lock icon or pin icon is
            // present.
            if (AppPreferences.showNoteDate) {
                dateView.setText(NoteUtils.formatDateTimeForDisplay(note.getEndKeyValue()));
                hasHeader = true;
            } else {
                dateView.setText("");
            }
            if( note.isLocked()) {
                privateIcon.setVisibility(View.VISIBLE);
                hasHeader = true;
            } else {
                privateIcon.setVisibility(View.GONE);
            }
            if( note.isPinned()) {
                starIcon.setVisibility(View.VISIBLE);
                hasHeader = true;
            } else {
                starIcon.setVisibility(View.GONE);
            }
            if (hasHeader) {
                dateContainer.setVisibility(View.VISIBLE);
            } else {
                dateContainer.setVisibility(View.GONE);
            }
            if (note.hasTitle()) {
                titleView.setVisibility(View.VISIBLE);
                if( searchText.isEmpty() ) {
                    titleView.setText(NoteUtils.applyMarkdownStyles(note.getTitle()));
                } else {
                    SpannableString titleString = NoteUtils.applyMarkdownStyles(note.getTitle());
                    NoteUtils.highlightSearchMatches(activity,titleString, searchText);
                    titleView.setText(titleString);
                }
                NoteUtils.applyTextStyle(activity,note.getTitleStyle(),titleView);
                // Links are detected 300 ms after the text is set, and LinkMovementMethod then
                // makes them clickable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        androidx.core.text.util.LinkifyCompat.addLinks(titleView, 15);
                        titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                },300);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Old chips are removed before the folder chip is inflated, so repeated loads do not
            // pile them up.
            tagContainer = findViewById(R.id.note_tag_container);
            tagContainer.removeAllViews();
            CategorySelector sel = new CategorySelector(ActivityShowNote.this);
            View noteTag = sel.inflateSmallCategory(tagContainer, note.getFolderId());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) noteTag.getLayoutParams();
            mlp.setMargins(0, AppPreferences.dp2Px, AppPreferences.dp5Px, 0);
            noteTag.setLayoutParams(mlp);

            // noteTags is built as "#Folder #tag1 #tag2". It is appended to shared text when
            // shareTags is on.
            noteTags = "#"+note.getFolderName();
            StringBuilder tagsText = new StringBuilder(noteTags);
            for(MediaSpec tag: note.getTags()) {
                final String tagName = tag.getName();
                tagsText.append(" #");
                tagsText.append(tagName);
                int tagColor = note.getFolderLabelColor();
                // nightMode takes the tag colour from getFolderThemeColor, not getFolderLabelColor.
                if (AppPreferences.nightMode) {
                    tagColor = note.getFolderThemeColor();
                }
                View tagView = sel.createTagChip(tag, tagColor);
                tagView.setPadding(0, AppPreferences.dp3Px, 0, 0);  // un margen menor
                // Tapping a tag opens the main list filtered by that tag name and marks it for
                // refresh.
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(), ActivityMainList.class);
                        intent.putExtra("tagFilter", tagName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        AppPreferences.refreshNeeded = true;   // ok refrescar ActivityMainList
                    }
                });
                tagContainer.addView(tagView);
            }
            noteTags = tagsText.toString();
            // The trash chip is inserted at index 0; NoteStateTask removes the child at index 0
            // when a note is restored, relying on this position.
            if(note.isArchived()) {
                // nota en la PAPELERA
                View deletedTag = CategorySelector.createDeleteButton(activity);
                tagContainer.addView(deletedTag,0);
                ViewGroup.MarginLayoutParams trashTagParams = (ViewGroup.MarginLayoutParams) deletedTag.getLayoutParams();
                trashTagParams.rightMargin = AppPreferences.dp6Px;
                trashTagParams.topMargin = AppPreferences.dp5Px;
            }

            // The container is emptied once here; the second removeAllViews under noteNavigation
            // runs on a container already empty.
            sectionCount = note.getPageCount();
            sectionTexts = note.getLines();
            sectionsContainer.removeAllViews();

            SparseArray<List<String>> uriLists = note.getUriLists();
            SparseArray<List<Integer>> indexLists = note.getMediaTypes();
            SparseArray<List<String>> extensionLists = note.getExtras();
            SparseArray<String> mosaicCodes = note.getMosaicCodes();
            SparseArray<String> textStyles = note.getTextStyles();
            if (AppPreferences.noteNavigation) {
                sectionsContainer.removeAllViews();
            }
            // Section i gets the text, URIs, media types, extras, mosaic code and text style
            // stored under key i; a missing key yields null, which addSection handles for text,
            // URIs, types and extras.
            for (int i = 0; i < sectionCount; i++) {
                addSection(i, sectionTexts.get(i), uriLists.get(i), indexLists.get(i), extensionLists.get(i), mosaicCodes.get(i), textStyles.get(i));
            }
            // Hidden until WordCountTask finishes, which shows it only for a count above zero.
            wordCountContainer.setVisibility(View.GONE);
            if(AppPreferences.showWordCount && note.hasText()) {
                WordCountTask countTask = new WordCountTask(activity, note);
                countTask.execute();
            }

            if( !searchText.isEmpty() ) {
                highlightSearch();
            }

            // A trashed note shows the restore icon on the send button; NoteStateTask switches it
            // back to the send icon after restoring.
            if(note.isArchived()) {
                middleIcon.setImageResource(R.drawable.ic_untrash);
            }
            if( AppPreferences.noteNavigation ) {
                // The arrows are shown when a position is known and it is not the only note. For
                // example, position 0 with isSelected() true shows both arrows with the previous
                // one at 20 % opacity; position -1 hides the bar.
                if(navPosition != -1 && (navPosition != 0 || note.isSelected())) {
                    navPrev.setAlpha(1.0f);
                    navNext.setAlpha(1.0f);
                    if (navPosition == 0) {
                        navPrev.setAlpha(0.2f);
                    }
                    if (!note.isSelected()) {
                        navNext.setAlpha(0.2f);
                    }
                } else {
                    findViewById(R.id.note_navigation).setVisibility(View.GONE);
                }
            }
            // Re-enables the navigation buttons and the load in onResume.
            navigating = false;
        }
    }

    /**
     * Rebuilds the markdown spans of the title and every non-empty section, adding match
     * highlights when the query is not empty.
     */
    private void highlightSearch() {
        if( note != null ) {
            String hlText = searchText;
            // With searchIgnoreTildes, sections and the title are matched against the normalized
            // query. The empty check on the title uses the raw searchText.
            if(!hlText.isEmpty() && AppPreferences.searchIgnoreTildes) {
                hlText = NoteUtils.accentTolerantRegex(searchText);
            }
            if(note.hasTitle()) {
                if( searchText.isEmpty()) {
                    titleView.setText(NoteUtils.applyMarkdownStyles(note.getTitle()));
                } else {
                    SpannableString titleString = NoteUtils.applyMarkdownStyles(note.getTitle());
                    NoteUtils.highlightSearchMatches(activity,titleString, hlText);
                    titleView.setText(titleString);
                }
            }
            for (int s = 0; s < sectionCount; s++) {
                ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(s);
                if (section != null) {
                    TextView sectionText = section.findViewById(R.id.note_text);
                    String sectionString = sectionTexts.get(s);
                    if(sectionString != null && !sectionString.isEmpty()) {
                        if (hlText.isEmpty()) {
                            sectionText.setText(NoteUtils.applyMarkdownStyles(sectionString));
                        } else {
                            SpannableString sectionSpan = NoteUtils.applyMarkdownStyles(sectionString);
                            NoteUtils.highlightSearchMatches(activity, sectionSpan, hlText);
                            sectionText.setText(sectionSpan);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates one section for page p, appends it to sectionsContainer and fills its separator,
     * text and media. One media item uses the single container, several use either a vertical list
     * of up to six items or a mosaic, chosen by the section's mosaic code.
     */
    private void addSection(int p, String sectionText, List<String> sectionUri, List<Integer> sectionIndex,
                            List<String> sectionExtension, String mosaicCount, String lineHeader) {
        ConstraintLayout section = (ConstraintLayout) View.inflate(this, R.layout.note_section_show, null);
        // The page index is stored as the view tag.
        section.setTag(p);
        sectionsContainer.addView(section);

        // The separator appears only on sections after the first whose separator is not empty,
        // matching the separators in the PDF.
        if( p > 0 && !note.getSeparator(p).isEmpty() ) {
            section.findViewById(R.id.section_separator_line).setVisibility(View.VISIBLE);
            section.findViewById(R.id.section_separator_margin).setVisibility(View.VISIBLE);
        } else {
            section.findViewById(R.id.section_separator_line).setVisibility(View.GONE);
            section.findViewById(R.id.section_separator_margin).setVisibility(View.GONE);
        }
        final TextView sectionTextView = section.findViewById(R.id.note_text);
        if (sectionText == null || sectionText.isEmpty()) {
            sectionTextView.setVisibility(View.GONE);
        } else {
            // Highlighting here uses the raw query; highlightSearch, which showNote calls
            // afterwards for a non-empty query, applies the accent-tolerant form when
            // searchIgnoreTildes is on.
            if( searchText.isEmpty() ) {
                sectionTextView.setText(NoteUtils.applyMarkdownStyles(sectionText));
            } else {
                SpannableString sectionSpan = NoteUtils.applyMarkdownStyles(sectionText);
                NoteUtils.highlightSearchMatches(activity,sectionSpan, searchText);
                sectionTextView.setText(sectionSpan);
            }
            if (lineHeader != null) {
                NoteUtils.applyTextStyle(activity, lineHeader, sectionTextView);
            }
            new Handler().postDelayed(new Runnable( ){
                @Override
                public void run() {
                    androidx.core.text.util.LinkifyCompat.addLinks(sectionTextView, 15);
                    sectionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            },300);
        }
        int count = 0;
        // Media without a type list get a one-element list [0], so the first item is treated as
        // type 0.
        if (sectionUri != null) {
            count = sectionUri.size();
            if (sectionIndex == null) {
                sectionIndex = new ArrayList<>();
                sectionIndex.add(0);
            }
        }
        if (count > 0) {
            // For example, a 1080 px wide screen with dp16Px 42 gives 996 px; in landscape the
            // width is screenHeight instead.
            int mediaWidth = screenWidth - (AppPreferences.dp16Px * 2);
            if (!isPortrait) {
                mediaWidth = screenHeight;
            }
            if (count == 1) {
                ConstraintLayout mediaContainer = section.findViewById(R.id.single_media_container);
                MediaLoadTask mediaTask = new MediaLoadTask(activity, mediaContainer,
                        sectionUri.get(0), sectionIndex.get(0), sectionExtension != null && !sectionExtension.isEmpty() ? sectionExtension.get(0) : "", mediaWidth, hasStoragePermission);
                mediaTask.execute();
                // Marks one pending load for waitForMediaThenSend, only for the first section with
                // media.
                if( sendOnOpen && firstMediaPending ) {
                    firstMediaPending = false;
                    stateCode = 1;
                }
            } else {
                section.findViewById(R.id.single_media_container).setVisibility(View.GONE);
                // incluir sangría extra para que más cuadros siga en el margen
                if( isPortrait && !AppPreferences.bigImages) {
                    // Continuing the example, 996 - 4 × dp15Px of 39 gives 840 px per item.
                    mediaWidth -= (AppPreferences.dp15Px * 4);
                }
                // The mosaic code equal to mosaicCodeOff selects the vertical list; any other code
                // selects a mosaic layout.
                if( mosaicCount.equals(AppPreferences.mosaicCodeOff) ) {
                    section.findViewById(R.id.mosaic_container).setVisibility(View.GONE);
                    LinearLayout mediaContainer = section.findViewById(R.id.multiple_media_container);
                    if(attachedShareContainer == null) {
                        attachedShareContainer = section.findViewById(R.id.attached_share_container);
                    }
                    // At most six items are shown, and fewer if the type list is shorter than the
                    // URI list; extras missing for an index become "".
                    int limit = Math.min(6, sectionUri.size());
                    for (int m = 0; m < sectionUri.size() && m < sectionIndex.size() && m < limit; m++) {
                        String mediaUri = sectionUri.get(m);
                        // mediaContainer para multiple imágenes
                        ConstraintLayout multiContainer = (ConstraintLayout) View.inflate(this, R.layout.multiple_photo_show, null);
                        int imageType = sectionIndex.get(m);
                        String mediaExtension = sectionExtension != null && sectionExtension.size() > m
                            ? sectionExtension.get(m) : "";
                        MediaLoadTask mediaTask = new MediaLoadTask(activity, multiContainer,
                            mediaUri, imageType, mediaExtension, mediaWidth, hasStoragePermission);
                        mediaTask.execute();
                        mediaContainer.addView(multiContainer);
                    }
                    if( sendOnOpen && firstMediaPending ) {
                        firstMediaPending = false;
                        // The pending count is the full number of URIs in the section.
                        stateCode = sectionUri.size();
                    }
                } else {
                    if( AppPreferences.bigImages) {
                        // Mosaics with bigImages lose one more dp15Px.
                        mediaWidth = mediaWidth - AppPreferences.dp15Px;
                    }
                    section.findViewById(R.id.multiple_media_container).setVisibility(View.GONE);
                    FrameLayout mosaicContainer = section.findViewById(R.id.mosaic_container);
                    if(attachedShareContainer == null) {
                        attachedShareContainer = section.findViewById(R.id.attached_share_container);
                    }
                    String mosaicLabel = note.getMosaicCode(p);
                    // The mosaic is laid out and filled later, in ThumbnailLoadTask's
                    // onPostExecute, once the ratios are read from the database.
                    ThumbnailLoadTask mediaTask = new ThumbnailLoadTask(activity, mosaicContainer, sectionUri,
                            sectionIndex, sectionExtension, mosaicLabel, mediaWidth, hasStoragePermission);
                    mediaTask.execute();
                    if( sendOnOpen && firstMediaPending ) {
                        firstMediaPending = false;
                        stateCode = sectionUri.size();
                    }
                }
            }
        } else {
            // A section without media hides every media container and the margin that separates
            // media from text.
            section.findViewById(R.id.single_media_container).setVisibility(View.GONE);
            section.findViewById(R.id.multiple_media_container).setVisibility(View.GONE);
            section.findViewById(R.id.mosaic_container).setVisibility(View.GONE);
            section.findViewById(R.id.media_margin).setVisibility(View.GONE);
        }
    }

////////////////////////////////////////////////////////
// AsyncTasks

    private static class WordCountTask extends AsyncTask<Void, Void, Void> {
        /**
         * Counts the words and characters of the whole note off the main thread and shows the
         * result in the word count row.
         */
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        int count = 0;   //  0 ó número de palabras
        int chars;

        WordCountTask(ActivityShowNote activity, Note note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    // The full text is counted with NoteUtils.countWords, and chars is its length
                    // in UTF-16 units.
                    String tally = note.getFullText();
                    count = NoteUtils.countWords(tally);
                    chars = tally.length();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // A zero count keeps the row hidden, as showNote left it.
                if(count > 0) {
                    activity.wordCountContainer.setVisibility(View.VISIBLE);
                    TextView wordCountView = activity.findViewById(R.id.word_count_text);
                    wordCountView.setText(activity.getString(R.string.word_count, count, chars));
                }
            }
        }
    }

    /**
     * Saves a note's changed state (trash or restore), or deletes it for good after
     * markDeleteForever, then updates the icon and trash chip to match.
     */
    private static class NoteStateTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        boolean deleteForever = false;

        NoteStateTask(ActivityShowNote activity, Note note) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        /**
         * Must be called before execute; doInBackground reads the flag to choose delete over
         * update.
         */
        void markDeleteForever() {
            deleteForever = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    if(deleteForever) {
                        NotesDatabase.getInstance(activity).deleteNote(activity,note);
                    } else {
                        NotesDatabase.getInstance(activity).updateNote(activity, note);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Both flags tell other screens that the stored notes changed.
                AppPreferences.refreshNeeded = true;
                AppPreferences.syncPending = true;
                // After a permanent delete the activity returns RESULT_OK and closes, since the
                // note no longer exists.
                if(deleteForever) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else if(note.isArchived()) {
                    activity.middleIcon.setImageResource(R.drawable.ic_untrash);
                    View noteTag = CategorySelector.createDeleteButton(activity);
                    activity.tagContainer.addView(noteTag,0);
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) noteTag.getLayoutParams();
                    mlp.rightMargin = AppPreferences.dp6Px;
                    mlp.topMargin = AppPreferences.dp5Px;
                } else {
                    activity.middleIcon.setImageResource(R.drawable.ic_send);
                    if( activity.tagContainer.getChildCount() > 0 ) {
                        activity.tagContainer.removeViewAt(0);
                    }
                }
            }
        }
    }

    /**
     * Loads a note in the background, by position when noteNavigation is on and a position was
     * set, otherwise by id, and hands the result, which can be null, to showNote.
     */
    private static class NoteLoadTask extends AsyncTask<Void, Void, Note> {
        private final WeakReference<ActivityShowNote> activityRef;
        long noteId;
        int position = -1;

        NoteLoadTask(ActivityShowNote activity, long noteId) {
            activityRef = new WeakReference<>(activity);
            this.noteId = noteId;
        }

        void setPosition(int position) {
            this.position = position;
        }

        @Override
        protected Note doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // A position above -1 wins over noteId; setPosition has to be called before
                // execute for this.
                if(AppPreferences.noteNavigation && position > -1) {
                    return NotesDatabase.getInstance(activity).getNoteAt(position);
                } else {
                    return NotesDatabase.getInstance(activity).getNote(noteId);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Note note) {
            super.onPostExecute(note);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showNote(note);
            }
        }
    }

    /**
     * Sets navigating so the arrows and onResume do not start another load, and clears
     * attachedShareContainer so addSection records the one from the new note.
     */
    private void reloadNote() {
        navigating = true;
        attachedShareContainer = null;
        NoteLoadTask noteLoadTask = new NoteLoadTask(activity, noteId);
        if( AppPreferences.noteNavigation && navPosition > - 1) {
            noteLoadTask.setPosition(navPosition);
        }
        noteLoadTask.execute();
    }

    /**
     * Reads the mosaic ratios for a section in the background, then inflates the mosaic layout and
     * starts one ThumbnailLoader per image slot.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        final WeakReference<FrameLayout> layoutRef;
        int count;
        int size;
        List<String> paths;
        List<Float> ratios;
        List<Integer> types;
        List<String> captions;
        boolean tinted;
        String label;

        ThumbnailLoadTask(ActivityShowNote activity, FrameLayout mosaicContainer,
                          List<String> sectionUri, List<Integer> sectionIndex, List<String> sectionExtension,
                          String mosaicLabel, int mediaWidth, boolean hasPermission) {
            activityRef = new WeakReference<>(activity);
            layoutRef = new WeakReference<>(mosaicContainer);
            this.paths = sectionUri;
            this.types = sectionIndex;
            this.captions = sectionExtension;
            this.label = mosaicLabel;
            size = mediaWidth;
            count = sectionUri.size();
            // Receives hasStoragePermission and hands it to ThumbnailLoader.setTinted.
            tinted = hasPermission;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                ratios = NotesDatabase.getInstance(activity).getMosaicFactors(count, label);
                // With no stored ratios for this count and label, the mosaics are imported and
                // queried again; if that also finds none, every image gets 0.2 of the width.
                if (ratios.isEmpty()) {
                    NotesDatabase database = NotesDatabase.getInstance(activity);
                    database.importMosaics(activity,true);
                    ratios = database.getMosaicFactors(count, label);
                    if (ratios.isEmpty()) {
                        ratios = new ArrayList<>();
                        for (int r=0; r < count; r++) {
// no-ratios provided -- using equal for each
                            ratios.add(0.2f);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                FrameLayout mosaicContainer = layoutRef.get();
                // Slots are found by the tags "img0", "img1" and so on; a missing slot is skipped.
                FrameLayout summaryContainer = MediaHelper.inflateMultiplePicsLayout(activity, mosaicContainer, count, label);
                if (summaryContainer != null) {
                    for (int i = 0; i < count;  i++) {
                        final ImageView mosaicImage = summaryContainer.findViewWithTag("img" + i);
                        if( mosaicImage != null) {
                            ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
                            thumbnailLoader.setTinted(tinted);

                            // The tag is cleared after the lookup, before the loader takes over
                            // the view.
                            mosaicImage.setTag(null);
                            // For example, a width of 840 px with ratio 0.5 gives 420 px
                            // thumbnails.
                            int imageSize = Math.round(size * ratios.get(i));
                            int type = 0;
                            // A type list shorter than the paths makes the remaining items type 0.
                            if( types.size() > i ) {
                                type = types.get(i);
                            }
                            // Types 10, 11, 1, 0 and 3 each use their own ThumbnailLoader init
                            // method; every other type goes through initByType.
                            if( type == 10) {
                                thumbnailLoader.initRemote(activity,paths.get(i), imageSize, true);
                            } else if( type == 11 ) {
                                thumbnailLoader.initCloud(activity, paths.get(i), imageSize, true);
                            } else if( type == 1 ) {
                                thumbnailLoader.initUri(activity, paths.get(i), imageSize);
                            } else if( type == 0) {
                                thumbnailLoader.initDownload(activity, paths.get(i), imageSize, false, true);
                            } else if( type == 3) {
                                thumbnailLoader.initVideo(activity, paths.get(i), imageSize, true);
                            } else {
                                thumbnailLoader.initByType(activity, paths.get(i), imageSize, type);
                            }
                            thumbnailLoader.enableClick();  // con este extra para todos
                            if( captions != null && captions.size() > i ) {
                                thumbnailLoader.setDescription(captions.get(i));
                            }
                            thumbnailLoader.execute(mosaicImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the note's text either to the document the user picked or through StorageHelper, then
     * reports the path in a toast and unlocks the orientation.
     */
    private static class SaveTextTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        Uri targetUri;
        boolean success = false;
        String resultPath;

        SaveTextTask(ActivityShowNote activity, Note note, Uri targetUri) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            this.targetUri = targetUri;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    // Without a picked URI, the path and the success flag both come from the
                    // MediaPath that StorageHelper.savePdf returns.
                    if(targetUri == null) {
                        MediaPath textPath = StorageHelper.savePdf(activity, note);
                        resultPath = textPath.getPath();
                        success = textPath.isRemote();
                    } else {
                        resultPath = targetUri.getPath();
                        try {
                            // With a picked URI the full text is written using the platform
                            // default charset; an IOException only marks failure, and the stream
                            // is closed in finally once it was opened.
                            final OutputStream os = activity.getContentResolver().openOutputStream(targetUri);
                            if( os != null ){
                                try {
                                    os.write(note.getFullText().getBytes());
                                    os.flush();
                                    success = true;
                                } finally {
                                    os.close();
                                }
                            }
                        } catch(IOException e) {
                            success= false;
                        }
                        // Gives up a persisted write grant on the picked URI after writing.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            activity.getContentResolver().releasePersistableUriPermission(targetUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity,
                        success ? activity.getString(R.string.msg_save_ok, resultPath ) :
                                activity.getString(R.string.msg_save_error, resultPath ),
                        Toast.LENGTH_LONG).show();
                    activity.unlockOrientation();
             }
        }
    }

    /**
     * Copies a downloaded media file into the app's media directory under the note's file name and
     * shares it with the note's title, body and tags as text.
     */
    private static class SendImageTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        File file;
        Uri sharedUri = null;

        SendImageTask(ActivityShowNote activity, Note note, File file) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    String pngFileName = note.getFileName();
                    File pngFile = new File(StorageHelper.getMediaDir(activity),pngFileName);
                    StorageHelper.copyFile(file, pngFile);
                    // The authority is built from the package name plus ".provider".
                    sharedUri = FileProvider.getUriForFile(activity,
                            activity.getApplicationContext().getPackageName() + ".provider",
                            pngFile);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
                String title = "";
                if (AppPreferences.shareTags) {
                    // Reads the title and text from the activity's current note field, not from
                    // the task's own note.
                    title = activity.note.getFolderName();
                    if (activity.note.hasTitle()) {
                        title = title + ": " + activity.note.getTitle();
                    }
                } else {
                    if (activity.note.hasTitle()) {
                        title = activity.note.getTitle();
                    }
                }
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                // Here title and body are joined by a single newline, unlike the blank line used
                // in performShare.
                String shareText = "";
                if (activity.note.hasTitle()) {
                    shareText += activity.note.getTitle();
                }
                if (activity.note.hasText()) {
                    if (!shareText.isEmpty()) {
                        shareText += "\n";
                    }
                    shareText += activity.note.getBody();
                }
                if (AppPreferences.shareTags) {
                   if (!shareText.isEmpty()) {
                        shareText += "\n";
                    }
                    shareText += activity.noteTags;
                }
                if (AppPreferences.shareWatermark)
                    shareText = activity.getString(R.string.shared_from, shareText);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    if(AppPreferences.shareWithoutChooser) {
                        try {
                            activity.startActivity(shareIntent);
                        } catch (Exception e) {
                            try {
                                activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                            } catch (Exception e1) {
                                Toast toast = Toast.makeText(activity, "Intent Error:\n"+e1.getMessage(),Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    } else {
                        activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                    }
                }
            }
        }
    }

    /**
     * Saves a bitmap of the attached media as temp/mosaic.png, stores its URI in tempUri and
     * shares it with the note's text.
     */
    private static class SendMosaicTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        Bitmap bitmap;
        boolean saved = false;
        private final WeakReference<View> viewRef;

        SendMosaicTask(ActivityShowNote activity, Note note, Bitmap bitmap, View view) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            this.bitmap = bitmap;
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && note != null) {
                // Cleared first, so a failed save leaves null and onPostExecute reports the error.
                ActivityShowNote.tempUri = null;
                if(bitmap != null) {
                    saved = true;
                    ActivityShowNote.tempUri = MediaHelper.saveBitmapPng(activity, bitmap,
                            "temp", "mosaic.png");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                Uri mosaicUri = ActivityShowNote.tempUri;
                if(mosaicUri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, mosaicUri);
                    String title = "";
                    if (AppPreferences.shareTags) {
                        title = note.getFolderName();
                        if (note.hasTitle()) {
                            title = title + ": " + note.getTitle();
                        }
                    } else {
                        if (note.hasTitle()) {
                            title = note.getTitle();
                        }
                    }
                    shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    String shareText = "";
                    if (note.hasTitle()) {
                        shareText = note.getTitle();
                    }
                    if (note.hasText()) {
                        if (!shareText.isEmpty()) {
                            shareText += "\n";
                        }
                        shareText += note.getBody();
                    }
                    if (AppPreferences.shareTags) {
                        if (!shareText.isEmpty()) {
                            shareText += "\n";
                        }
                        shareText += activity.noteTags;
                    }
                    if (AppPreferences.shareWatermark)
                        shareText = activity.getString(R.string.shared_from, shareText);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                        if(AppPreferences.shareWithoutChooser) {
                            try {
                                activity.startActivity(shareIntent);
                            } catch (Exception e) {
                                try {
                                    activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                                } catch (Exception e1) {
                                    Toast toast = Toast.makeText(activity, "Intent Error:\n"+e1.getMessage(),Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } else {
                            activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                        }
                    }
                } else {
                    // saved is true when a bitmap existed, so the toast names the temp folder, or
                    // "path error" when it cannot be resolved; without a bitmap it says "no
                    // memory".
                    File baseFolder = StorageHelper.getStorageDirectory(activity, "temp");
                    Toast.makeText(activity, activity.getString(R.string.msg_save_error,
                            saved ? (baseFolder != null ? baseFolder.getPath() : "path error") : "no memory"),
                            Toast.LENGTH_LONG).show();
                }
                // Hides the watermark view shown for the capture and releases the orientation.
                viewRef.get().setVisibility(View.GONE);
                activity.unlockOrientation();
            }
        }
    }

    /**
     * Captures the whole note view, saves it as temp/mosaic.png in tempUri and shares it as an
     * image with the title and subject only.
     */
    private static class ShareMosaicTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        boolean saved = false;
        private final WeakReference<View> viewRef;
        private final WeakReference<View> secondViewRef;

        ShareMosaicTask(ActivityShowNote activity, Note note, View view1, View view2) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            viewRef = new WeakReference<>(view1);
            secondViewRef = new WeakReference<>(view2);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    Bitmap tempBitmap = MediaHelper.captureView(activity, activity.noteContainer);
                    ActivityShowNote.tempUri = null;
                    if(tempBitmap != null) {
                        saved = true;
                        ActivityShowNote.tempUri = MediaHelper.saveBitmapPng(activity, tempBitmap,
                                "temp", "mosaic.png");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                String title = "";
                if (AppPreferences.shareTags) {
                    title = note.getFolderName();
                    if (note.hasTitle()) {
                        title = title + ": " + note.getTitle();
                    }
                } else {
                    if (note.hasTitle()) {
                        title = note.getTitle();
                    }
                }
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                if(ActivityShowNote.tempUri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, ActivityShowNote.tempUri);
                    if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                        if(AppPreferences.shareWithoutChooser) {
                            try {
                                activity.startActivity(shareIntent);
                            } catch (Exception e) {
                                try {
                                    activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                                } catch (Exception e1) {
                                    Toast toast = Toast.makeText(activity, "Intent Error:\n"+e1.getMessage(),Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } else {
                            activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.send_to)));
                        }
                    }
                } else {
                    File baseFolder = StorageHelper.getStorageDirectory(activity, "temp");
                    Toast.makeText(activity, activity.getString(R.string.msg_save_error,
                            saved ? (baseFolder != null ? baseFolder.getPath() : "path error") : "no memory"),
                            Toast.LENGTH_LONG).show();
                }
                // The tag row is restored only when performShare hid it, which happens only with
                // shareTags off.
                if(!AppPreferences.shareTags) {
                    viewRef.get().setVisibility(View.VISIBLE);
                }
                if (AppPreferences.showWordCount && note.hasText()) {
                   activity.wordCountContainer.setVisibility(View.VISIBLE);
               }
                // The watermark ends INVISIBLE, not GONE, so it keeps its space in the layout.
                secondViewRef.get().setVisibility(View.INVISIBLE);
                activity.unlockOrientation();
            }
        }
    }

    /**
     * Captures the whole note view and writes the PNG either to the picked document or to the
     * saved-notes folder as "<cache key>.png", then reports the result and restores the views
     * hidden for the capture.
     */
    private static class SaveImageTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        boolean saved = false;
        private final WeakReference<View> viewRef;
        private final WeakReference<View> secondViewRef;
        Uri sharedUri;
        Uri resultUri = null;

        SaveImageTask(ActivityShowNote activity, Note note, View view1, View view2, Uri sharedUri) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            viewRef = new WeakReference<>(view1);
            secondViewRef = new WeakReference<>(view2);
            this.sharedUri = sharedUri;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    Bitmap tempBitmap = MediaHelper.captureView(activity, activity.noteContainer);
                    if(tempBitmap != null) {
                        saved = true;
                        if(sharedUri != null) {
                            resultUri = MediaHelper.writeBitmapToUri(activity, tempBitmap, sharedUri);
                        } else {
                            resultUri = MediaHelper.saveBitmapPng(activity, tempBitmap,
                                    activity.getString(R.string.saved_notes_dir),
                                    note.buildCacheKey(activity,true) + ".png");
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                String placePath;
                // A null result with a bitmap means the write failed, and the toast names the
                // target folder; without a bitmap it says "no memory".
                if( resultUri == null ) {
                    File baseFolder = StorageHelper.getStorageDirectory(activity, activity.getString(R.string.saved_notes_dir));
                    placePath = saved ? (baseFolder!=null?baseFolder.getPath():"path error") : "no memory";
                    Toast.makeText(activity, activity.getString(R.string.msg_save_error, placePath),
                           Toast.LENGTH_LONG).show();
                } else {
                    placePath = resultUri.getPath();
                    Toast.makeText(activity, activity.getString(R.string.msg_save_ok, placePath),
                            Toast.LENGTH_LONG).show();
                }
                if(!AppPreferences.shareTags) {
                   viewRef.get().setVisibility(View.VISIBLE);
                }
                if (AppPreferences.showWordCount && note.hasText()) {
                   activity.wordCountContainer.setVisibility(View.VISIBLE);
                }
                secondViewRef.get().setVisibility(View.INVISIBLE);
                activity.unlockOrientation();
            }
        }
    }

    /**
     * Builds a multi-page PDF from the note by rendering the date, title, separators, media and
     * section text into bitmaps and drawing them down fixed-size pages, starting a new page when
     * the next item does not fit. The PDF is then saved, shared, printed or reported according to
     * shareTab.
     */
    private static class PdfExportTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowNote> activityRef;
        Note note;
        /**
         * For example, defaultPageMargin 1.0 gives a margin of 118 px, a content width of 2480 -
         * 236 = 2244 px and a content height of 3508 - 236 = 3272 px.
         */
        int margin = (int) (AppPreferences.defaultPageMargin * 118.0f) ;
        int pageWidth = 2480 - (margin * 2);
        int pageHeight = 3508 - (margin * 2);
        PdfDocument document;
        String outputPath;
        boolean hasContent = false;
        boolean saved = false;
        float mediaScale;  // pageWidth / viewWidth
        float textScale;
        float imageScale;
        float fontSize;
        int padding;
        int backgroundColor;
        Paint pagePaint;
        Paint linePaint;
        Uri targetUri;
        ViewGroup.LayoutParams layoutParams;
        int yOffset;
        private final WeakReference<View> viewRef;
        Canvas canvas;
        int pageNumber;
        PdfDocument.Page page;
        Uri shareUri;

        PdfExportTask(ActivityShowNote activity, Note note, View view, Uri targetUri) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            viewRef = new WeakReference<>(view);
            this.targetUri = targetUri;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (note != null) {
                    // A view not yet measured is measured unconstrained so the scale does not
                    // divide by zero.
                    int viewWidth = viewRef.get().getMeasuredWidth();
                    if( viewWidth <= 0 ) {
                        viewRef.get().measure(0, 0);
                        viewWidth = viewRef.get().getMeasuredWidth();
                    }
                    // mediaScale maps on-screen pixels to page pixels. For example, a 1080 px wide
                    // note view on a 2244 px wide page gives 2244 / 1080 ≈ 2.08. With
                    // defaultTextReduction at 50, textScale is then 50 × 2.08 / 100 ≈ 1.04.
                    mediaScale = pageWidth * 1.0f / viewWidth;
                    this.textScale = AppPreferences.defaultTextReduction * mediaScale / 100.0f ;
                    this.imageScale = AppPreferences.defaultImageReduction * mediaScale / 100.0f ;
                    // When the page is narrower than the view, text uses the raw mediaScale and
                    // ignores defaultTextReduction. imageScale still applies its percentage in that
                    // case.
                    if(mediaScale < 1.0f) {
                        this.textScale = mediaScale;
                    }
                    // Padding under each text block follows the text scale, for example dp10Px of
                    // 26 × 1.04 ≈ 27 px.
                    this.padding = (int) (AppPreferences.dp10Px * textScale);
                    // The base size is 17 px at textSp1 1.0. For example, with textScale 1.04
                    // the card text is about 17.7 px. Only renderFileCard uses this value.
                    this.fontSize = AppPreferences.textSp1 * 17.0f * textScale;
                    if( AppPreferences.noteBgColor && note.isInSubfolder()) {
                        backgroundColor = note.getFolderLabelColor();
                    } else {
                        backgroundColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorBg);
                    }
                    int lineColor = ContextCompat.getColor(activity, R.color.textDarkGray);

                    linePaint = new Paint();
                    linePaint.setColor(lineColor);
                    // Separator thickness and spacing scale with the text.
                    int lineThick = (int) (AppPreferences.dp1Px * textScale);
                    int lineSpacing = (int) (AppPreferences.dp15Px * 2 * textScale);
                    // The separator spans the middle two thirds of the content width; with a 2244
                    // px width and 118 px margin it runs from 374 + 118 = 492 to 1870 + 118 =
                    // 1988.
                    int startX = pageWidth/6 + margin ;
                    int endX = pageWidth * 5/6 + margin;

                    document = new PdfDocument();
                    pageNumber = 1;
                    // The first page is started and filled with the background colour, and drawing
                    // starts at the top margin.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(2480, 3508, pageNumber).create();
                    page = document.startPage(pageInfo);
                    canvas = page.getCanvas();
                    pagePaint = new Paint();
                    pagePaint.setColor(backgroundColor);
                    canvas.drawColor(backgroundColor);
                    yOffset = margin;
                    layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Each text block is laid out as a TextView at exactly the page width with
                    // unbounded height, captured as a bitmap, drawn at the left margin and
                    // followed by advancing yOffset by its height.
                    if( AppPreferences.showNoteDate ) {
                        TextView textView = new TextView(activity);
                        textView.setBackgroundColor(backgroundColor);
                        textView.setLayoutParams(layoutParams);
                        textView.setWidth(pageWidth);
                        textView.setPadding(0, 0, 0, this.padding);
                        textView.setText(NoteUtils.applyMarkdownStyles(NoteUtils.formatDateTimeForDisplay(note.getEndKeyValue())));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp1 * 16.0f * textScale);
                        textView.setTextColor(ContextCompat.getColor(activity, R.color.textNormal));
                        textView.setGravity(Gravity.END);
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED);
                        textView.measure(widthSpec, heightSpec);
                        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
                        Bitmap measuredBitmap = MediaHelper.captureView(activity,textView);
                        if (measuredBitmap != null) {
                            canvas.drawBitmap(measuredBitmap, margin, yOffset, pagePaint);
                            yOffset += measuredBitmap.getHeight();
                        }
                    }
                    if (note.hasTitle()) {
                        TextView textTitleView = new TextView(activity);
                        textTitleView.setBackgroundColor(backgroundColor);
                        textTitleView.setLayoutParams(layoutParams);
                        textTitleView.setWidth(pageWidth);
                        textTitleView.setPadding(0, 0, 0, this.padding);
                        textTitleView.setText(NoteUtils.applyMarkdownStyles(note.getTitle()));
                        NoteUtils.applyScaledTextStyle(activity, note.getTitleStyle(), textTitleView, 0, textScale);
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED);
                        textTitleView.measure(widthSpec, heightSpec);
                        textTitleView.layout(0, 0, textTitleView.getMeasuredWidth(), textTitleView.getMeasuredHeight());
                        Bitmap measuredTitleBitmap = MediaHelper.captureView(activity,textTitleView);
                        if (measuredTitleBitmap != null) {
                            canvas.drawBitmap(measuredTitleBitmap, margin, yOffset, pagePaint);
                            yOffset += measuredTitleBitmap.getHeight();
                        }
                    }
                    for(int p = 0; p < note.getPageCount(); p++) {
                        if ( !note.getSeparator(p).isEmpty() ) {
                            yOffset += lineThick;
                            // Separators are drawn only before sections whose separator is not
                            // empty. Each one advances yOffset by lineThick, then by dp2Px
                            // plus lineSpacing.
                            canvas.drawLine(startX, yOffset, endX, yOffset + AppPreferences.dp2Px, linePaint);
                            yOffset = yOffset + AppPreferences.dp2Px + lineSpacing;
                        }
                        // Media come first in a section, then its text, the same order as on
                        // screen.
                        if(note.hasUriList(p)) {
                            List<String> paths = note.getUriList(p);
                            List<Integer> types = note.getIndexList(p);
                            List<String> names = note.getExtras().get(p);
                            int count = paths.size();
                            // Stored names may be missing or fewer than the paths; a missing
                            // name is "", as on screen.
                            List<String> filenames = new ArrayList<>(count);
                            for (int n = 0; n < count; n++) {
                                filenames.add(names != null && names.size() > n ? names.get(n) : "");
                            }
                            // The on-screen media width is scaled to the page; for example 996 px
                            // × imageScale 1.04 ≈ 1035 px with bigImages, or 996 × the mean of
                            // textScale and imageScale without it.
                            int mediaWidth = activity.screenWidth - (AppPreferences.dp16Px * 2);
                            if (!activity.isPortrait) {
                                mediaWidth = activity.screenHeight;
                            }
                            if( AppPreferences.bigImages) {
                                mediaWidth = (int) (mediaWidth * imageScale);
                            } else {
                                mediaWidth = (int) (mediaWidth * ((textScale + imageScale) / 2.0f));
                            }

                            // A single item is drawn through drawMedia; several items are drawn as
                            // a list of up to six or as one captured mosaic, following the
                            // section's mosaic code.
                            if( count == 1) {
                                drawMedia(activity, paths.get(0), types.get(0), filenames.get(0), mediaWidth);
                            } else {
                                if(activity.isPortrait ) {
                                    if( AppPreferences.bigImages) {
                                        // In portrait, multi-item sections lose extra width, as
                                        // addSection does on screen. The amount is 2 media units
                                        // at mediaScale with the name strip, or 4 units at
                                        // textScale without it.
                                        mediaWidth = (int) (mediaWidth - (AppPreferences.dp15Px * 2 * mediaScale));
                                    } else {
                                        mediaWidth = (int) (mediaWidth - (AppPreferences.dp15Px * 4 * textScale));
                                    }
                                }
                                if( note.getMosaicCode(p).equals(AppPreferences.mosaicCodeOff) ) {
                                    for (int m = 0; m < paths.size() && m < types.size() && m < 6; m++) {
                                        String path = paths.get(m);
                                        int index = types.get(m);
                                        String filename = filenames.get(m);
                                        drawMedia(activity, path, index, filename, mediaWidth);
                                    }
                                } else {
                                    if(AppPreferences.bigImages) {
                                        mediaWidth = (int) (mediaWidth - (AppPreferences.dp15Px * mediaScale));
                                    }
                                    String mosaicLabel = note.getMosaicCode(p);
                                    List<Float> ratios = NotesDatabase.getInstance(activity).getMosaicFactors(count, mosaicLabel);
                                    FrameLayout parentView = new FrameLayout(activity);
                                    parentView.setBackgroundColor(backgroundColor);
                                    parentView.setLayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                    FrameLayout mosaicContainer = MediaHelper.inflateMultiplePicsLayout(activity, parentView, count, mosaicLabel);
                                    // The mosaic is drawn only when the database returns at least
                                    // one ratio per item; otherwise the section's media are left
                                    // out of the PDF.
                                    if (mosaicContainer != null && ratios.size() >= count ) {
                                        for (int i = 0; i < count; i++) {
                                            final ImageView mosaicImage = mosaicContainer.findViewWithTag("img" + i);
                                            if (mosaicImage != null) {
                                                int imageSize = Math.round(mediaWidth * ratios.get(i));
                                                int index = 0;
                                                if (types.size() > i) {
                                                    index = types.get(i);
                                                }
                                                ImageLoadState loadState = MediaLoadTask
                                                        .loadMedia(activity, paths.get(i), index, filenames.get(i), imageSize, true);
                                                // An item that fails to load shows its type icon
                                                // centred in a square of the item's size.
                                                if(loadState.isFailed()) {
                                                    mosaicImage.setImageResource(MediaUtils.iconForType(index));
                                                    mosaicImage.setMinimumWidth(imageSize);
                                                    mosaicImage.setMinimumHeight(imageSize);
                                                    mosaicImage.setScaleType(ImageView.ScaleType.CENTER);
                                                } else {
                                                    mosaicImage.setImageBitmap(loadState.getBitmap());
                                                }
                                            }
                                        }
                                        int widthSpec, heightSpec;
                                        // With bigImages the mosaic is measured at exactly the
                                        // page width, otherwise unconstrained, so it keeps the
                                        // width its items give it.
                                        if (AppPreferences.bigImages) {
                                            widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
                                            heightSpec  = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED);
                                        } else {
                                            widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.UNSPECIFIED);
                                            heightSpec  = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED);
                                        }
                                        mosaicContainer.measure(widthSpec, heightSpec);
                                        mosaicContainer.layout(0, 0,
                                                mosaicContainer.getMeasuredWidth(), mosaicContainer.getMeasuredHeight());
                                        Bitmap measuredMosaicBitmap = MediaHelper.captureView(activity, mosaicContainer);
                                        if (measuredMosaicBitmap != null) {
                                            int height = measuredMosaicBitmap.getHeight();
                                            // Page overflow rule: the content ends at pageHeight +
                                            // margin, 3390 px with the numbers above. For example,
                                            // yOffset 3000 and a 500 px block exceed it, so the
                                            // block starts on a new page at 118.
                                            if(yOffset + height > (pageHeight + margin)) {
                                                newPage();
                                            }
                                            // recentrar el mosaico en el ancho de página
                                            canvas.drawBitmap(measuredMosaicBitmap, margin + (pageWidth - mosaicContainer.getWidth())/2, yOffset, pagePaint);
                                            yOffset += height;
                                            // A block taller than a page is still drawn whole; the
                                            // check after drawing only starts a fresh page for the
                                            // next item.
                                            if(yOffset > (pageHeight + margin)) {
                                                newPage();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(note.hasLine(p)) {
                            TextView textTitleView = new TextView(activity);
                            textTitleView.setBackgroundColor(backgroundColor);
                            textTitleView.setLayoutParams(layoutParams);
                            textTitleView.setWidth(pageWidth);
                            textTitleView.setPadding(0, 0, 0, this.padding);
                            textTitleView.setText(NoteUtils.applyMarkdownStyles(note.getLine(p)));
                            NoteUtils.applyScaledTextStyle(activity, note.getTextStyle(p), textTitleView, 0, textScale);
                            int widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
                            int heightSpec = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED);
                            textTitleView.measure(widthSpec, heightSpec);
                            textTitleView.layout(0, 0, textTitleView.getMeasuredWidth(), textTitleView.getMeasuredHeight());
                            Bitmap measuredTitleBitmap = MediaHelper.captureView(activity,textTitleView);
                            if (measuredTitleBitmap != null) {
                                int height = measuredTitleBitmap.getHeight();
                                if(yOffset + height > (pageHeight + margin)) {
                                    newPage();
                                }
                                canvas.drawBitmap(measuredTitleBitmap, margin, yOffset, pagePaint);
                                yOffset += height;
                                if(yOffset > (pageHeight + margin)) {
                                    newPage();
                                }
                            }
                        }
                    }
                    // Reflects only the last page, since newPage resets yOffset; onPostExecute
                    // uses it only to choose the failure message.
                    hasContent = yOffset > margin;
                    document.finishPage(page);
                    // Without a picked URI the PDF is written through StorageHelper under the
                    // cache key, and a non-empty path counts as saved. With a picked URI the write
                    // returns an error text, and an empty one counts as success.
                    if( targetUri == null ) {
                        outputPath = StorageHelper.writePdfToUri(activity, document, note.buildCacheKey(activity,false));
                        saved = !outputPath.isEmpty();
                    } else {
// para salvar en SAF -- un resultado vacío indica éxito
                        String error = StorageHelper.writeDocumentToUri(activity, targetUri, document);
                        saved = error.isEmpty();
                        if(saved) {
                            shareUri = targetUri;
                            outputPath = shareUri.getPath();
                        } else {
                            outputPath = error;
                        }
                    }
                    // Closing releases the document's pages; it runs after writing, whichever
                    // target was used.
                    document.close();
                    // Only the share tab needs a content URI for the file just written; save and
                    // print use outputPath.
                    if( targetUri == null && saved ) {
                        if (activity.shareTab == 0) {
                            shareUri = FileProvider.getUriForFile(activity,
                                    activity.getApplicationContext().getPackageName() + ".provider",
                                    new File(outputPath));
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Loads one media item at the given width and draws it centred: a 1035 px wide image sits
         * at 118 + (2244 - 1035) / 2 = 722. A failed load is drawn as a file card, and yOffset
         * advances by the height plus padding.
         */
        private void drawMedia(Activity activity, String mediaUri, Integer index, String filename, int mediaWidth) {
            Bitmap measuredMedia;
            ImageLoadState loadState = MediaLoadTask.loadMedia(activity, mediaUri, index, filename, mediaWidth, AppPreferences.bigImages);
            if( loadState.isFailed()) {
                measuredMedia = renderFileCard(activity, index, filename);
            } else {
                measuredMedia = loadState.getBitmap();
            }
            int height = measuredMedia.getHeight();
            if(yOffset + height > (pageHeight + margin)) {
                newPage();
            }
            // recentrar compensando width de la imagen
            canvas.drawBitmap(measuredMedia, margin + (pageWidth - measuredMedia.getWidth())/2, yOffset, pagePaint);
            yOffset += height + padding;
            if(yOffset > (pageHeight + margin)) {
                newPage();
            }
        }

        /**
         * Draws a failed item as a card with its type icon and file name at page width. The icon
         * side is 2 × dp15Px × mediaScale, for example 2 × 39 × 2.08 ≈ 162 px.
         */
        private Bitmap renderFileCard(Context context, int index, String filename) {
            ConstraintLayout fileCardTemplate = (ConstraintLayout) View.inflate(context, R.layout.cell_media_file, null);
            fileCardTemplate.setBackgroundColor(backgroundColor);
            fileCardTemplate.setLayoutParams(layoutParams);
            ImageView fileIcon = fileCardTemplate.findViewById(R.id.file_icon);
            fileIcon.setImageResource(MediaUtils.iconForType(index));
            ViewGroup.LayoutParams lp = fileIcon.getLayoutParams();
            // Creates layout params if the inflated icon has none; the width and height set just
            // below apply either way.
            if(lp == null) {
                lp = new ViewGroup.LayoutParams(
                        (int) (AppPreferences.dp15Px * 2 * mediaScale), (int) (AppPreferences.dp15Px * 2 * mediaScale));
            }
            lp.width = (int) (AppPreferences.dp15Px * 2 * mediaScale);
            lp.height = (int) (AppPreferences.dp15Px * 2 * mediaScale);
            TextView fileName = fileCardTemplate.findViewById(R.id.file_name);
            fileName.setText(filename);
            fileName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            fileName.setPadding((int) (AppPreferences.dp16Px * mediaScale), 0, 0, 0);
            fileCardTemplate.setPadding(0, 0, 0, padding);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.UNSPECIFIED);
            fileCardTemplate.measure(widthSpec, heightSpec);
            fileCardTemplate.layout(0, 0, fileCardTemplate.getMeasuredWidth(), fileCardTemplate.getMeasuredHeight());
            return MediaHelper.captureView(context, fileCardTemplate);
        }

        /**
         * Closes the current page, starts the next numbered page of the same size, paints its
         * background and resets yOffset to the top margin.
         */
        private void newPage() {
            document.finishPage(page);
            pageNumber++;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(2480, 3508, pageNumber).create();
            page = document.startPage(pageInfo);
            canvas = page.getCanvas();
            canvas.drawColor(backgroundColor);
            yOffset = margin;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityShowNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // On the share tab with a URI the PDF goes out with ACTION_SEND; on the third tab
                // a saved PDF goes to the print adapter; any other case, including a failure on
                // those tabs, ends in a toast.
                if ( shareUri != null && activity.shareTab == 0) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    }
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("application/pdf");

                    String title = "";
                    if (AppPreferences.shareTags) {
                        title = note.getFolderName();
                        if (note.hasTitle()) {
                            title = title + ": " + note.getTitle();
                        }
                    } else {
                        if (note.hasTitle()) {
                            title = note.getTitle();
                        }
                    }
                    shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                        if(AppPreferences.shareWithoutChooser) {
                            try {
                                activity.startActivity(shareIntent);
                            } catch (Exception e) {
                                try {
                                    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_to)));
                                } catch (Exception e1) {
                                    Toast toast = Toast.makeText(activity, "Intent Error:\n" + e1.getMessage(), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } else {
                            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_to)));
                        }
                    } else {
                        // When no app handles a PDF, the toast names the file's URI.
                        Toast toast = Toast.makeText(activity,
                                activity.getString(R.string.no_app_for_intent, shareUri.toString()), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else if (saved && activity.shareTab == 2) {
                    PdfPrintAdapter.printPdf(activity, outputPath);
                } else {
                    // Failure messages: with a picked URI the error text from the write is shown;
                    // otherwise it is the storage folder when something was drawn, or "no memory"
                    // when nothing was.
                    String detail;
                    if (saved) {
                        detail = activity.getString(R.string.msg_save_ok, outputPath);
                    } else {
                        if (targetUri != null) {
                            detail = outputPath;
                        } else {
                            if (hasContent) {
                                File baseFolder = StorageHelper.getStorageDirectory(activity, null);
                                detail = baseFolder != null ? baseFolder.getPath() : "path error";
                            } else {
                                detail = "no memory";
                            }
                        }
                        detail = activity.getString(R.string.msg_save_error, detail);
                    }
                    Toast.makeText(activity, detail, Toast.LENGTH_LONG).show();
                }
                // The orientation locked in performShare is released and the progress dialog
                // opened after execute is closed, on every outcome.
                activity.unlockOrientation();
                activity.dismissProgress();
            }
        }
    }
}
