/*
 * Runs the folder list screen: a RecyclerView whose top-level FolderAdapter shows an All notes
 * row, optional Trash and Starred rows, the folders and a swipe-instructions row, with nested
 * adapters for expanded subfolders. Loading and saving run in AsyncTask subclasses that hold the
 * activity through a WeakReference and use the shared NotesDatabase. FolderListTask hands its
 * result to showFolders; the other tasks write into row views, the noteCounts map or the database.
 * The fields searchQuery, searchCleared and searchActive decide both what FolderListTask queries
 * and which headers are visible. Row positions are offset by the header rows counted from
 * hasTopHeader and hasBottomHeader.
 */
package com.belrafen.notes;

import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.FolderViewHolder;
import com.belrafen.notes.model.SwipeViewHolder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.DriveBackupManager;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.StorageHelper;
import com.belrafen.notes.utils.ThumbnailLoader;
import com.belrafen.notes.widget.WidgetShowNote;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Folder list screen with search, swipe actions and expandable subfolders.
 */
public class ActivityFolders extends BaseActivity implements
    OptionsDialog.OptionsDialogListener,
    ConfirmDialog.OnConfirmListener,
    FeedbackShareDialog.ShareListener,
    AutoBackupDialog.AutoBackupListener,
    PremiumDialog.PremiumDialogListener {

    /**
     * Toolbar views, bound in findViews; the setup methods attach listeners to them, so onCreate
     * must call findViews before any of those.
     */
    View iconConfig;
    View buttonOrder;
    View greenWarning;
    View buttonSearch;
    ImageView iconSearch;
    View buttonNewFolder;
    View buttonNewNote;
    /**
     * Checked for null before every use, since findViewById returns null when the current layout
     * has no view with this id.
     */
    View foldersHeaderContainer;

    RecyclerView folderList;
    FolderAdapter adapter;
    View folderFooter;
    /**
     * Note counts keyed by folder id, with -1, -2 and -3 for the All notes, Trash and Starred
     * rows. Created in onCreate only when showFolderCount is on and filled by NoteCountTask as
     * rows bind. When a pending sync resets the list, it is replaced by an empty map so every
     * count is fetched again.
     */
    protected HashMap<Integer, Integer> noteCounts;
    /**
     * Ids of folders whose subfolders are expanded. Being static, it outlives this activity
     * instance, so a recreated screen reopens the same folders; onBindViewHolder copies ids from
     * here into the adapter's selectedStates. It is replaced by an empty set after a new-folder or
     * edit-folder result and on a pending sync.
     */
    private static HashSet<Integer> selectedFolderIds =
        new HashSet<>();
    /**
     * Shown by the scroll listener while scrolling up past row 15, and hidden half a second after
     * other scrolls or after scrolling stops.
     */
    View gotoTopButton;

    /** Subfolder adapters cached per parent folder id. */
    protected HashMap<Integer, FolderAdapter> subfolderAdapters;

    // Loading overlay shown until the folder list has loaded.
    View loadingBackground;
    View headerSearch;
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;

    /**
     * searchActive is set while the search box has focus or its keyboard stays up, and cleared by
     * closeSearch and waitForKeyboard. searchQuery is what FolderListTask filters by; empty means
     * the plain folder tree. searchCleared keeps the search header visible after the box is
     * emptied. loadingMore blocks repeated reloads from the scroll listener until showFolders
     * clears it.
     */
    boolean searchActive = false;
    boolean searchCleared = false;
    String searchQuery = "";
    boolean loadingMore = false;

    /**
     * Both are set by FolderListTask just before showFolders runs. Every adapter position
     * calculation adds one row for each flag that is true, on top of the always-present All notes
     * row.
     */
    boolean hasTopHeader = false;   // Trash row is shown
    boolean hasBottomHeader = false; // Starred row is shown

    /**
     * Largest width in pixels that a swipe panel may open to, a quarter of the shorter screen
     * side; computeSwipeWidth recomputes it on each resume.
     */
    int swipeMaxWidth = 0;
    /**
     * Theme and palette colors resolved once in onCreate and read whenever rows are bound.
     */
    int accentColor;
    int primaryColor;
    int backgroundColor;
    int blancoLightColor;
    int blancoDarkColor;
    int darkGrayColor;
    int starBackgroundColor;

    /**
     * Kept so onDestroy can unregister it from the application context it was registered on.
     */
    BroadcastReceiver screenOffReceiver;

    // Drive backup helper, used by the automatic backup and its sign-in result.
    private DriveBackupManager driveBackupHelper = null;

    /**
     * The activity itself, for use inside anonymous listeners and runnables, where this would name
     * the inner object.
     */
    ActivityFolders self = this;

    /**
     * Attaches the top-level adapter and the scroll handling. onCreate runs it after findViews
     * because it uses folderList and gotoTopButton.
     */
    private void setupFolderList() {
        adapter = new FolderAdapter(this, false);
        folderList.setAdapter(adapter);

        folderList.addOnScrollListener(
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                    // Near-end reload: with more than 40 rows and fewer than 40 from the top
                    // visible row to the end, a reload starts. Example: 100 rows with row 70 on
                    // top leaves 30, so reloadFolders runs. loadingMore stays true until
                    // showFolders resets it, which stops further scroll events from starting more
                    // reloads.
                    if (!loadingMore) {
                        int firstVisiblePosition = rv.getChildAdapterPosition(rv.getChildAt(0));
                        int totalItemCount = adapter.getItemCount();
                        if (totalItemCount > 40 &&
                            (totalItemCount - firstVisiblePosition) < 40) {
                            loadingMore = true;
                            reloadFolders(true);
                        }
                        // When scrolling stops, the go-to-top button is hidden 500 ms later; this
                        // is also skipped while a reload is in progress.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        gotoTopButton.setVisibility(View.GONE);
                                    }
                                }, 500);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // getChildAt(0) is the topmost attached row, so this is the adapter position
                    // at the top of the screen.
                    int firstVisiblePosition = rv.getChildAdapterPosition(rv.getChildAt(0));
                    // The button appears only while moving up (negative dy) with more than 15 rows
                    // above. Any other scroll schedules a hide 500 ms later, so the button goes
                    // away shortly after the upward motion stops.
                    if (dy < 0 && firstVisiblePosition > 15) {
                        gotoTopButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    gotoTopButton.setVisibility(View.GONE);
                                }
                            }, 500);
                    }
                }
            }
        );

        gotoTopButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps straight to row 0, the All notes row in the top-level list.
                    folderList.scrollToPosition(0);
                }
            }
        );
    }

    /**
     * Each call posts a single check 300 ms later. While searchActive is set and the keyboard
     * still accepts text, that check posts another, so the polling runs as a chain of delayed
     * runnables rather than a blocking loop. Once the keyboard is gone, or searchActive was
     * cleared elsewhere, the chain stops by clearing the flag and calling closeSearch.
     */
    private synchronized void waitForKeyboard() {
        // Polls until the keyboard no longer accepts text, then closes the search.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchActive && inputMethodManager.isAcceptingText()) {
                    waitForKeyboard();
                }
                else {
                    searchActive = false;
                    closeSearch();
                }
            }
        }, 300);
    }

    /**
     * Shows either the search header or the footer and folders header, depending on the search state.
     */
    private void updateHeaderVisibility() {
        // An empty query without searchCleared means the normal list: the footer and folders
        // header show, and the search header hides. A non-empty query, or one just cleared from
        // the box, keeps the search header and hides the other two. Called from onResume and
        // showFolders, so each finished load resets these views.
        if (searchQuery.isEmpty() && !searchCleared) {
            headerSearch.setVisibility(View.GONE);
            folderFooter.setVisibility(View.VISIBLE);
            if (foldersHeaderContainer != null) {
                foldersHeaderContainer.setVisibility(View.VISIBLE);
            }
        }
        else {
            headerSearch.setVisibility(View.VISIBLE);
            folderFooter.setVisibility(View.GONE);
            if (foldersHeaderContainer != null) {
                foldersHeaderContainer.setVisibility(View.GONE);
            }
        }
    }

    private void findViews() {
        iconConfig = findViewById(R.id.icon_config);
        buttonOrder = findViewById(R.id.button_order);
        greenWarning = findViewById(R.id.green_warning);
        buttonSearch = findViewById(R.id.button_search);
        iconSearch = findViewById(R.id.icon_search);
        buttonNewFolder = findViewById(R.id.button_new_folder);
        buttonNewNote = findViewById(R.id.button_new_note);
        View buttonOk = findViewById(R.id.button_ok);
        ImageView iconOk = findViewById(R.id.icon_ok);
        ScrollView scroll = findViewById(R.id.scroll);
        folderList = findViewById(R.id.folder_list);
        gotoTopButton = findViewById(R.id.goto_top);
        loadingBackground = findViewById(R.id.loading_background);
        foldersHeaderContainer = findViewById(R.id.folders_header_container);
        headerSearch = findViewById(R.id.header_search);
        folderFooter = findViewById(R.id.folder_footer);

        // The list stays hidden behind the loading overlay until showFolders swaps the two after a
        // load.
        loadingBackground.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.GONE);

        if (searchQuery.isEmpty()) {
            headerSearch.setVisibility(View.GONE);
            if (foldersHeaderContainer != null) {
                foldersHeaderContainer.setVisibility(View.VISIBLE);
            }
        }
        else {
            headerSearch.setVisibility(View.VISIBLE);
            // In portrait the folders header and footer stay visible next to an active query.
            if (!isPortrait) {
                if (foldersHeaderContainer != null) {
                    foldersHeaderContainer.setVisibility(View.GONE);
                }
                folderFooter.setVisibility(View.GONE);
            }
        }

        // The SearchView's inner EditText is reached through the AppCompat id search_src_text.
        // setupSearch styles it and attaches its listeners, so it has to be found here first.
        searchView = findViewById(R.id.text_searchbox);
        if (searchView != null) {
            searchEditText = searchView.findViewById(R.id.search_src_text);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Screen-off broadcasts reach only receivers registered at run time, so this one is registered
     * in code on the application context. onCreate calls this only when folderLayout is on and
     * useAllNotesAsMain is off.
     */
    private void registerScreenOffReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Acts only when the screen turned off while the keyguard restricts input, that
                // is, while the device is locked.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(KEYGUARD_SERVICE);
                    if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
                        // If private notes were unlocked, they are hidden again, the private-only
                        // filter is dropped, save and sync flags are raised so this screen
                        // rebuilds its list on the next onResume, and the note widgets redraw. The
                        // app lock is then re-armed from the useAppLock setting, whether or not
                        // private notes were shown.
                        if (AppPreferences.showPrivateNotes) {
                            AppPreferences.showPrivateNotes = false;
                            AppPreferences.privateOnly = false;
                            AppPreferences.savePending = true;
                            AppPreferences.syncPending = true;
                            WidgetShowNote.updateAll(context);
                        }
                        AppPreferences.appLockEnabled = AppPreferences.useAppLock;
                    }
                }
            }
        };
        // A registration that throws IllegalStateException is ignored, and the screen then does
        // not react to screen-off.
        try {
            getApplicationContext().registerReceiver(screenOffReceiver, intentFilter);
        }
        catch (IllegalStateException ie) {}
    }

    /**
     * Wires the toolbar buttons. Each launch uses REORDER_TO_FRONT and NO_ANIMATION, so an
     * existing instance of the target screen in the task is brought forward without a transition.
     */
    private void setupButtons() {
        iconConfig.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                   startActivity(intent);
                }
            }
        );

        buttonOrder.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Folders sort order picker.
                    try {
                        // The dialog gets option key 45 and the current folderOrderby. On confirm,
                        // onConfirm receives it as an OptionsDialog and reloads, and
                        // FolderListTask then applies the order setting read from AppPreferences.
                        // Like every dialog here, an IllegalStateException from show, as after the
                        // state has been saved, skips the dialog.
                        OptionsDialog dialog = new OptionsDialog();
                        dialog.setTitle(R.string.order_by);
                        String[] labels = getResources().getStringArray(R.array.folders_order_by_options);
                        dialog.setLabels(labels);
                        dialog.setTexts(labels);
                        dialog.setOptionKey(45);
                        dialog.setOptionValue(AppPreferences.folderOrderby);
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogOptions");
                    }
                    catch (IllegalStateException ie) {}
                }
            }
        );

        buttonSearch.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without hasSearchPack the button shows PremiumDialog. With it, the button
                    // toggles the search header, and in portrait the folders header swaps places
                    // with it.
                    if (AppPreferences.hasSearchPack) {
                        if (headerSearch.getVisibility() == View.VISIBLE) {
                            headerSearch.setVisibility(View.GONE);
                            if (isPortrait) {
                                if (foldersHeaderContainer != null) {
                                    foldersHeaderContainer.setVisibility(View.VISIBLE);
                                }
                            }
                            // Closing the header with this button drops focus and the keyboard but
                            // keeps searchQuery, so an active filter stays applied to the list.
                            closeSearch();
                        }
                        else {
                            headerSearch.setVisibility(View.VISIBLE);
                            if (isPortrait) {
                                if (foldersHeaderContainer != null) {
                                    foldersHeaderContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    else {
                        try {
                            // PremiumDialog answers through onConfirm, which opens ActivityPremium
                            // with FROM_DIALOG set.
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessage(R.string.dialog_premium_search);
                            dialog.setCancelable(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                        }
                        catch (IllegalStateException ie) {}
                    }
                }
            }
        );

        buttonNewFolder.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   Intent intent = new Intent(getBaseContext(), ActivityEditFolder.class);
                   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                   // Request code 7: onActivityResult either inserts the returned folder at the
                   // top or marks a sync.
                   startActivityForResult(intent, 7);
                }
            }
        );

        buttonNewNote.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                   // Request code 1: onActivityResult opens the folder the new note was saved in.
                   startActivityForResult(intent, 1);
                }
            }
        );
    }

    /**
     * Configures the search header. It runs after findViews because it uses searchView and
     * searchEditText, and it ends by closing the search when no query is set, so the screen opens
     * with the keyboard down.
     */
    private void setupSearch() {
        View backButton = findViewById(R.id.search_back_button);
        backButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A press while a query is set clears it in the field, the text box and the
                    // SearchView, then reloads the full tree. A press with no query hides the
                    // search header and closes the search.
                    if (!searchQuery.isEmpty()) {
                        searchQuery = "";
                        searchEditText.setText("");
                        searchView.setQuery("", false);
                        searchCleared = false;
                        reloadFolders(false);
                    }
                    else {
                        headerSearch.setVisibility(View.GONE);
                        if (isPortrait) {
                            if (foldersHeaderContainer != null) {
                                foldersHeaderContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        iconSearch.setImageResource(R.drawable.ic_search);
                        closeSearch();
                    }
                }
            }
        );

        // setIconified(false) keeps the box expanded, and the current query is restored without
        // submitting it.
        searchView.setIconified(false);
        searchView.setQuery(searchQuery, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        // Gives the box the searchable configuration that the system holds for this activity's
        // component.
        SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Every change reloads the list, so results follow the text as it is typed.
                    // Example: typing "ab" and then deleting both letters: "a" and "ab" set
                    // searchQuery and the highlighted icon; the empty text then clears searchQuery
                    // and sets searchCleared. An empty change while searchQuery is already empty
                    // only reloads.
                    searchCleared = false;
                    // Emptying the box clears the query but sets
                    // searchCleared, so the search header stays open.
                    if (query.isEmpty() && !searchQuery.isEmpty()) {
                        searchQuery = query;
                        searchView.setQuery(query, false);
                        searchCleared = true;
                        iconSearch.setImageResource(R.drawable.ic_search);
                    }
                    else if (!query.isEmpty()) {
                        searchQuery = query;
                        iconSearch.setImageResource(R.drawable.ic_search_on);
                    }
                    // The reload and the hidden footer and folders header apply to every change,
                    // the empty one included.
                    reloadFolders(false);
                    folderFooter.setVisibility(View.GONE);
                    if (foldersHeaderContainer != null) {
                        foldersHeaderContainer.setVisibility(View.GONE);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting sets the query, reloads and closes the keyboard; the list has
                    // normally already been updated by onQueryTextChange.
                    searchQuery = query;
                    reloadFolders(false);
                    closeSearch();
                    return true;
                }
           }
        );

        // The close button works in two steps. With text present, it clears the query and keeps
        // the header through searchCleared. With no text, it hides the keyboard, closes the search
        // and hides the search header.
        ImageView button = searchView.findViewById(R.id.search_close_btn);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchCleared = false;
                    if (searchQuery.isEmpty()) {
                        if (getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                        closeSearch();
                        headerSearch.setVisibility(View.GONE);
                        if (isPortrait) {
                            if (foldersHeaderContainer != null) {
                                foldersHeaderContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {
                        searchQuery = "";
                        searchEditText.setText("");
                        searchView.setQuery("", false);
                        searchCleared = true;
                        iconSearch.setImageResource(R.drawable.ic_search);
                        reloadFolders(false);
                    }
                }
            }
        );

        // Losing focus on the SearchView closes the search, which also brings the footer back.
        searchView.setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!searchView.hasFocus()) {
                        closeSearch();
                    }
                }
            }
        );

        // getDimension already returns pixels, so COMPLEX_UNIT_PX sets the size without scaling it
        // a second time.
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // NO_EXTRACT_UI and NO_FULLSCREEN keep the keyboard from replacing the screen with its own
        // full-screen editor. ACTION_SEARCH gives the enter key the search action handled below.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus hides the footer and folders header, shows the keyboard and
                    // starts the waitForKeyboard chain, which closes the search once the keyboard
                    // is dismissed. On losing focus, the chain starts only if the keyboard is
                    // still up and accepting text.
                    if (searchEditText.hasFocus()) {
                        folderFooter.setVisibility(View.GONE);
                        if (foldersHeaderContainer != null) {
                            foldersHeaderContainer.setVisibility(View.GONE);
                        }
                        inputMethodManager.showSoftInput(v.findFocus(), 0);
                        searchActive = true;
                        waitForKeyboard();
                    }
                    else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                        searchActive = true;
                        waitForKeyboard();
                    }
                }
            }
        );

        searchEditText.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // SEARCH/DONE/GO close the keyboard; the search itself already runs while typing.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO) {
                        closeSearch();
                        // Runs closeSearch a second time 100 ms later, after the editor action has
                        // finished being handled.
                        new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    closeSearch();
                                }
                            }, 100);
                    }
                    // Returning true for every action marks it handled, so no default editor
                    // action runs.
                    return true;
                }
            }
        );

        // A tap on a box that already has focus fires no focus change, so this listener hides the
        // footer and folders header in that case.
        searchEditText.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    folderFooter.setVisibility(View.GONE);
                    if (foldersHeaderContainer != null) {
                        foldersHeaderContainer.setVisibility(View.GONE);
                    }
                }
            }
        );

        // Dropping focus here keeps the keyboard closed when the screen first appears.
        searchView.clearFocus();

        if (searchQuery.isEmpty()) {
            closeSearch();
        }
    }

    /**
     * Example: a 1080 by 2340 portrait screen gives 1080 / 4 = 270 px, and the same device in
     * landscape also gives 270, because the shorter side is always used.
     */
    private void computeSwipeWidth() {
        int width = screenWidth;
        int height = screenHeight;
        swipeMaxWidth = width > height ? height/4 : width/4;
    }

    // region Activity Callbacks
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 7 comes from the new-folder button, 1 from the new-note button and 8 from
        // a row's edit panel, and these three act only on RESULT_OK. 9002 carries the Google
        // sign-in result and is handled only while driveBackupHelper exists.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 7) {
                // New folder: insert it at the top unless a full reload is requested.
                int folderId = data.getIntExtra("folderId", 0);
                // A missing or zero folderId, or a forceReload extra, leaves the list alone and
                // raises syncPending. onResume, which runs after this result is delivered, then
                // builds a new adapter and reloads.
                if (folderId > 0 && !data.hasExtra("forceReload")) {
                    adapter.addFolderAtTop(FolderCache.getFolder(folderId));
                    folderList.scrollToPosition(0);
                }
                else {
                    AppPreferences.syncPending = true;
                }
                // Expanded folders are forgotten after any successful new-folder result.
                selectedFolderIds = new HashSet<>();
            }
            else if (requestCode == 1) {
                // New note: open the folder it was saved in.
                if (data != null) {
                    int folderId = data.getIntExtra("folderId", 0);
                    // Only a positive folderId opens that folder's notes; syncPending is raised
                    // either way, so the list and counts refresh on resume.
                    if (folderId > 0) {
                        Intent intent = new Intent(self, ActivityMainList.class);
                        intent.putExtra("folderId", folderId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
                AppPreferences.syncPending = true;
            }
            else if (requestCode == 8) {
                // After a folder is edited through its swipe panel, expansion state resets and the
                // list reloads at once.
                selectedFolderIds = new HashSet<>();
                reloadFolders(false);
            }
        }

        if (requestCode == 9002) {
            if (driveBackupHelper != null) {
                if (resultCode == RESULT_OK) {
                    // The account from the last sign-in supplies the server auth code. Only when a
                    // code is present does the automatic backup start, with backupDue and any
                    // pending code cleared first.
                    driveBackupHelper.account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(self);
                    if (driveBackupHelper.account != null) {
                        driveBackupHelper.authCode = driveBackupHelper.account.getServerAuthCode();
                        if (driveBackupHelper.authCode != null) {
                            AppPreferences.backupDue = false;
                            DriveBackupManager.pendingAuthCode = null;
                            new ActivityBackupAndRestore2.AutoBackupTask(this, driveBackupHelper).execute();
                        }
                    }
                }
                else {
                    // On a failed sign-in, the exception, if there is one, is written to the app
                    // log under driveBackup.
                    Exception e = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (e != null) StorageHelper.logMessage(self, "driveBackup", "signin= " + e.getMessage());
                }
            }
        }
    }

    /**
     * Back first closes an active search. Otherwise it opens the All notes list (folderId -1) when
     * that is the main screen, or hands the user to the home screen.
     */
    @Override
    public void onBackPressed() {
        if (searchActive) {
            closeSearch();
        }
        else if (AppPreferences.useAllNotesAsMain) {
            // Go back to the "All notes" list.
            Intent intent = new Intent(this.getApplicationContext(), ActivityMainList.class);
            intent.putExtra("folderId", -1);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else {
            // Send the user to the home screen.
            try {
                // Starting the home launcher leaves this task in the background instead of
                // finishing it. If no launcher resolves, or starting it throws, finishAffinity
                // closes this task's activities instead.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    try {
                        startActivity(intent);
                    }
                    catch (Exception se) {
                        // Fall back to a hard exit of the activity stack.
                        finishAffinity();
                    }
                }
                else {
                    finishAffinity();
                }
            }
            catch (SecurityException e) {
                // A SecurityException while reaching the home screen leads to ActivityLauncher
                // with CLEAR_TOP and an Exit extra.
                Intent intent = new Intent(this.getApplicationContext(), ActivityLauncher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Order matters here. The content view must exist before updateScreenMetrics and findViews,
     * colors are resolved before any row binds, and setupButtons, setupFolderList and setupSearch
     * need the views from findViews. The list is not loaded here: onResume starts the first load
     * because the new adapter is still empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folders);
        updateScreenMetrics();
        findViews();
        ActivityTabManager.currentTab = R.id.tab_folders;

        accentColor = AppPreferences.resolveColorAttr(this, R.attr.themeColorAccent);
        primaryColor = AppPreferences.resolveColorAttr(this, R.attr.themeColorPrimary);
        backgroundColor = AppPreferences.resolveColorAttr(this, R.attr.themeColorBg);
        blancoLightColor = androidx.core.content.ContextCompat.getColor(this, R.color.colorBlancoLight);
        blancoDarkColor = androidx.core.content.ContextCompat.getColor(this, R.color.colorBlancoDark);
        darkGrayColor = androidx.core.content.ContextCompat.getColor(this, R.color.textDarkGray);
        starBackgroundColor = androidx.core.content.ContextCompat.getColor(this, R.color.starFolderBg);

        if (AppPreferences.showFolderCount) {
            noteCounts = new HashMap<>();
        }

        if (selectedFolderIds == null) {
            selectedFolderIds = new HashSet<>();
        }

        setupButtons();
        setupFolderList();
        setupSearch();

        // The screen-off receiver, and with it the lock handling, is registered only under these
        // two settings.
        if (AppPreferences.folderLayout && !AppPreferences.useAllNotesAsMain) {
            registerScreenOffReceiver();
        }
    }

    /**
     * Unregisters from the application context it was registered on. Any failure, such as an
     * IllegalArgumentException for a receiver that never got registered, is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (screenOffReceiver != null) {
               getApplicationContext().unregisterReceiver(screenOffReceiver);
            }
        }
        catch (Exception e) {}
    }

    /**
     * The transition override and the current tab are set before super.onResume. All the work
     * below runs only when the resumeChecked flag is set.
     */
    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        ActivityTabManager.setCurrentTab(R.id.tab_folders);
        super.onResume();

        if (resumeChecked) {
            // Swipe width is recomputed from screenWidth and screenHeight on every resume.
            computeSwipeWidth();

            // Reload when the list is empty or a change is pending; a pending change also
            // drops the cached state and attaches a fresh adapter.
            if (adapter.isListEmpty () || AppPreferences.syncPending) {
                if (AppPreferences.syncPending) {
                    selectedFolderIds = new HashSet<>();
                    if (AppPreferences.showFolderCount) {
                        noteCounts = new HashMap<>();
                    }
                    // A new adapter drops the old rows and their expansion state. syncPending is
                    // cleared before the reload, so the next resume does not rebuild again unless
                    // another change raises it.
                    adapter = new FolderAdapter(this, false);
                    folderList.setAdapter(adapter);
                    AppPreferences.syncPending = false;
                }
                reloadFolders(false);
            }
            updateHeaderVisibility();

            // At most one of: welcome, Android 10 storage warning, auto-backup dialog,
            // or the backup/premium/rate checks.
            if (AppPreferences.showWelcome) {
                try {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setTitleAndMessage(R.string.welcome, R.string.welcome_message);
                    dialog.setIcon(R.drawable.ic_feedback);
                    dialog.show(getSupportFragmentManager(), "DialogComment");
                    AppPreferences.setBooleanPref(self, 21, false);
                }
                catch (IllegalStateException ie) {}
            }
            else if (AppPreferences.warningStorageRestrictions) {
                try {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setTitleAndMessage(R.string.warning_android10_storage_title, R.string.warning_android10_storage_msg);
                    dialog.setIcon(R.drawable.ic_feedback);
                    dialog.show(getSupportFragmentManager(), "DialogComment");
                    AppPreferences.setBooleanPref(self, 76, false);
                }
                catch (IllegalStateException ie) {}
            }
            else if (AppPreferences.autoBackupDue) {
                // The flag is cleared before show, so this dialog is offered once even if show
                // throws.
                AppPreferences.autoBackupDue = false;
                try {
                    AutoBackupDialog autoBackupDialog = new AutoBackupDialog();
                    autoBackupDialog.setCancelable(true);
                    autoBackupDialog.show(getSupportFragmentManager(), "DialogOptions");
                }
                catch (IllegalStateException ie) {}
            }
            else {
                // refreshNetworkStatus updates isConnected before it is read; the backup, purchase
                // sync and rating checks below all require a connection.
                AppPreferences.refreshNetworkStatus(this);
                if (AppPreferences.isConnected) {
                    // Automatic Drive backup, unless one is already running.
                    if (AppPreferences.backupDue && AppPreferences.isNetworkAvailable()) {
                        // A new DriveBackupManager is made only when none exists or the previous
                        // one is no longer syncing. syncing and backupDue are set before the task
                        // starts, so a later resume does not launch a second backup.
                        if (driveBackupHelper == null || !driveBackupHelper.syncing) {
                            driveBackupHelper = new DriveBackupManager(this);
                            driveBackupHelper.syncing = true;
                            AppPreferences.backupDue = false;
                            new ActivityBackupAndRestore2.AutoBackupRetryTask(this, driveBackupHelper).execute();
                        }
                    }
                    if (AppPreferences.premiumVerified) {
                        // Purchase sync is posted 100 ms later, so it runs after this resume has
                        // returned.
                        new Handler().postDelayed(
                            new Runnable() {
                               @Override
                               public void run() {
                                   ActivityPremium.syncPurchasesFromStore(self);
                               }
                            }, 100);
                    }
                    // The next rating is scheduled with 0 right after the dialog shows, while the
                    // share path in onConfirm schedules with 3.
                    if (AppPreferences.rateDue) {
                        try {
                            RateAppDialog dialog = new RateAppDialog();
                            dialog.setCancelable(true);
                            dialog.show(getSupportFragmentManager(), "DialogOptions");
                            AppPreferences.scheduleNextRating(this, 0);
                        }
                        catch (IllegalStateException ie) {}
                    }
                }
            }

            // The green warning mark follows showUpdatesGreenWarning on every resume.
            if (AppPreferences.showUpdatesGreenWarning) {
                greenWarning.setVisibility(View.VISIBLE);
            }
            else {
                greenWarning.setVisibility(View.GONE);
            }
        }
    }
    // endregion

    /**
     * Hides the keyboard, releases the search focus and shows the footer again.
     */
    public void closeSearch() {
        // Can be called repeatedly, and it hides the keyboard only when some view has focus. The
        // footer is always shown again, but the folders header only when no query is set, so an
        // active filter keeps the search header in place.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchView.clearFocus();
        searchActive = false;
        folderFooter.setVisibility(View.VISIBLE);
        if (foldersHeaderContainer != null) {
            if (searchQuery.isEmpty()) {
                foldersHeaderContainer.setVisibility(View.VISIBLE);
            }
        }
        // Focus moves to the list so the search box does not take it back.
        folderList.requestFocus();
    }

    /**
     * Creates an adapter for a folder's subfolder list.
     */
    public FolderAdapter createSubfolderAdapter() {
        // Subfolder adapters show folder rows only, with no fixed rows or instructions row;
        // SubfolderListTask calls this for each expanded folder.
        return new FolderAdapter(self, true);
    }

    /**
     * Loads the top-level folders, or the search results, in the background.
     */
    void reloadFolders(boolean addToView) {
        // Each call starts a new FolderListTask that reads searchQuery in the background when it
        // runs. AsyncTask.execute runs tasks one after another, so the result of the last call is
        // the one left on screen.
        new FolderListTask(this).execute();
    }

    /**
     * Shows the loaded folder list.
     */
    private void showFolders(List<Folder> folders) {
        // Called from FolderListTask on the main thread. The subfolder adapter cache is emptied
        // before setItems, so rows bound from the new data load their subfolders fresh; setItems
        // also resets expansion, firstDeletePending and the search flag.
        loadingBackground.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        loadingMore = false;
        subfolderAdapters = new HashMap<>();
        adapter.setItems(folders);
        updateHeaderVisibility();
    }

    /**
     * Dialog callback.
     */
    @Override
    public void onConfirm(androidx.fragment.app.DialogFragment dialog) {
        // Dispatches on the exact dialog class, so a subclass of these dialogs would match no
        // branch. For ConfirmDialog, the anchor id is the folder row id and the anchor index is an
        // adapter position or -1, both set when the delete panel was tapped.
        if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog cd = (ConfirmDialog)dialog;
            // The folder is saved in the background while the row is removed at once; removeItem
            // reloads instead when the index is -1 or does not map to a folder item.
            new FolderSaveTask(self, FolderCache.getFolder((int)cd.getAnchorId())).execute();
            adapter.removeItem(cd.getAnchorIndex());
        }
        else if (OptionsDialog.class.equals(dialog.getClass())) {
            // The order dialog was confirmed, so the list reloads and FolderListTask applies the
            // order setting from AppPreferences.
            reloadFolders(false);
        }
        else if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            // The message typed in the dialog, if any, goes first followed by a blank line, then
            // the links text formatted with this package name.
            AppPreferences.scheduleNextRating(this, 3);
            String shareMessage = ((FeedbackShareDialog)dialog).getMessage();
            String shareText = "";
            if (!shareMessage.isEmpty()) {
                shareText += shareMessage + "\n\n";
            }
            shareText += getString(R.string.feedback_share_msg_links, this.getPackageName());
            String title = getString(R.string.feedback_share_subject);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser opens only if some app handles a plain-text ACTION_SEND.
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
            }
        }
        else if (AutoBackupDialog.class.equals(dialog.getClass())) {
            Intent i = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
        else if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent i = new Intent(getBaseContext(), ActivityPremium.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("FROM_DIALOG", true);
            startActivity(i);
        }
    }

    /**
     * Loads the direct subfolders of a folder and binds them to a nested RecyclerView.
     */
    private static class SubfolderListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak references let the activity and the nested list be collected if the screen goes
         * away before the query finishes; both are checked again in onPostExecute.
         */
        private final WeakReference<ActivityFolders> activityRef;
        private final WeakReference<RecyclerView> viewRef;
        int folderId;
        List<Folder> subfolders = null;

        SubfolderListTask(ActivityFolders activity, int folderId, RecyclerView view) {
            activityRef = new WeakReference<>(activity);
            this.folderId = folderId;
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityFolders activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase notesDatabase = NotesDatabase.getInstance(activity);
                // Order setting 0 reads through getChildCategories; other values pass
                // getFolderOrderBy to getCategoriesForParent, as FolderListTask does for the top
                // level.
                if (AppPreferences.folderOrderby == 0) {
                    subfolders = notesDatabase.getChildCategories(folderId);
                }
                else {
                    subfolders = notesDatabase.getCategoriesForParent(folderId, null, AppPreferences.getFolderOrderBy());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityFolders activity = activityRef.get();
            RecyclerView recyclerView = viewRef.get();

            // The result is bound only while the activity and view still exist. A null list, as
            // left when the activity was finishing, hides the nested list. The new adapter is
            // cached in subfolderAdapters under the parent id, so later binds of the same row
            // reuse it without a query.
            if (activity != null && !activity.isFinishing() && recyclerView != null) {
                if (subfolders != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                    FolderAdapter subAdapter = activity.createSubfolderAdapter();
                    subAdapter.setItems(subfolders);
                    recyclerView.setAdapter(subAdapter);
                    activity.subfolderAdapters.put(folderId, subAdapter);
                }
                else {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Counts the notes inside a folder for the badge shown when
     * {@link AppPreferences#showFolderCount} is on.
     */
    private static class NoteCountTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task counts one folder and writes the result into noteCounts and into the badge
         * view it was given.
         */
        private final WeakReference<ActivityFolders> activityRef;
        private final WeakReference<TextView> countViewRef;
        int folderId;
        int count = 0;

        NoteCountTask(ActivityFolders activity, TextView countView, int folderId) {
            activityRef = new WeakReference<>(activity);
            countViewRef = new WeakReference<>(countView);
            this.folderId = folderId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityFolders activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Selection passed to countNotes. Example: folderId 12 gives "trashed = 0 AND
                // _idCat = 12". -1 for All notes, and any other id not above zero except -2 and
                // -3, keeps "trashed = 0" and so counts every note outside the trash. -3 adds
                // "star = 1".
                String selectionStr = "trashed = 0";
                if (folderId > 0) {
                    selectionStr += " AND _idCat = " + folderId;
                }
                else if (folderId == -2) {
                    // folderId -2 is the Trash row: count trashed notes.
                    selectionStr = "trashed = 1";
                }
                else if (folderId == -3) {
                    selectionStr += " AND star = 1";
                }
                NotesDatabase notesDatabase = NotesDatabase.getInstance(activity);
                count = (int) notesDatabase.countNotes(selectionStr);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityFolders activity = activityRef.get();
            TextView countView = countViewRef.get();

            if (activity != null && !activity.isFinishing() && countView != null) {
                // The count is cached even when zero, so rebinding the row reads the map instead
                // of starting another task; a zero hides the badge.
                activity.noteCounts.put(folderId, count);
                if (count > 0) {
                    countView.setText(String.valueOf(count));
                    countView.setVisibility(View.VISIBLE);
                }
                else {
                    countView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Saves a folder with its name cleared and refreshes the folder cache.
     */
    private static class FolderSaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the folder taken from FolderCache in onConfirm. doInBackground reloads FolderCache
         * after saving, so later lookups see the change.
         */
        private final WeakReference<ActivityFolders> activityRef;
        Folder folder;

        FolderSaveTask(ActivityFolders activity, Folder folder) {
            activityRef = new WeakReference<>(activity);
            this.folder = folder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityFolders activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                folder.setName(null);
                NotesDatabase notesDatabase = NotesDatabase.getInstance(activity);
                notesDatabase.saveCategory(activity, folder);
                FolderCache.reload(notesDatabase);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityFolders activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                boolean updateParentCount = false;
                // Runs only with counts on and the folder's own count cached. Example: folder 7
                // with 5 notes under parent 3 whose count is 12 leaves noteCounts[3] at 17; a
                // parent id of -1 adds to key 1 instead.
                if (AppPreferences.showFolderCount && activity.noteCounts.containsKey(folder.getRowId())) {
                    int count = activity.noteCounts.get(folder.getRowId());
                    if (count > 0) {
                        // Add the folder's count to its parent's; -1 stands for folder 1.
                        int parentFolderId = folder.getParentId();
                        if (parentFolderId == -1) {
                            parentFolderId = 1;
                        }
                        Integer parentNoteCount = activity.noteCounts.get(parentFolderId);
                        if (parentNoteCount == null) {
                            parentNoteCount = 0;
                        }
                        activity.noteCounts.put(parentFolderId, parentNoteCount + count);
                        updateParentCount = true;
                    }
                }
                // A folder with a parent id or subfolder ids triggers a full reload. Otherwise the
                // list is only touched when a count moved.
                if (folder.hasParent() || folder.hasSubfolderIds()) {
                    activity.reloadFolders(false);
                }
                else if (updateParentCount) {
                    // Example: with both the Trash and Starred rows shown the value is 3, the
                    // adapter position of the first folder row; with neither it is 1.
                    int headerRowCount = 1;
                    if (activity.hasTopHeader) {
                        headerRowCount++;
                    }
                    if (activity.hasBottomHeader) {
                        headerRowCount++;
                    }
                    // Redraw the row so its badge picks up the new note count.
                    activity.adapter.notifyItemChanged(headerRowCount);
                }
            }
        }
    }

    /**
     * Loads the folder list and checks whether the Trash and Starred rows should be shown.
     */
    private static class FolderListTask extends AsyncTask<Void, Void, List<Folder>> {
        /**
         * The header flags are computed in the background along with the list and applied together
         * with it in onPostExecute, so row offsets and items change in the same step.
         */
        private final WeakReference<ActivityFolders> activityRef;
        boolean showOptionOne = false;   // show Trash row
        boolean showOptionTwo = false;   // show Starred row

        FolderListTask(ActivityFolders activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<Folder> doInBackground(Void... params) {
            List<Folder> folders = new ArrayList<>();
            ActivityFolders activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase notesDatabase = NotesDatabase.getInstance(activity);
                // A non-empty query is searched in lower case with the current order. Otherwise
                // the top level (parent -1) is read, through getChildCategories for order setting
                // 0 and getCategoriesForParent for any other order.
                if (!activity.searchQuery.isEmpty()) {
                    folders = notesDatabase.searchCategories(null, activity.searchQuery.toLowerCase(), AppPreferences.getFolderOrderBy());
                }
                else if (AppPreferences.folderOrderby == 0) {
                    folders = notesDatabase.getChildCategories(-1);
                }
                else {
                    folders = notesDatabase.getCategoriesForParent(-1, null, AppPreferences.getFolderOrderBy());
                }

                // The Trash and Starred rows appear only when their setting is on and the database
                // reports such notes; otherwise the flags stay false.
                if (AppPreferences.useTrashFolder) {
                   showOptionOne = notesDatabase.hasTrashedNotes();
                }
                if (AppPreferences.useStarFolder) {
                   showOptionTwo = notesDatabase.hasStarredNotes();
                }
            }
            // When the activity was gone, an empty list comes back and onPostExecute skips it.
            return folders;
        }

        @Override
        protected void onPostExecute(List<Folder> folders) {
            super.onPostExecute(folders);
            ActivityFolders activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.hasTopHeader = showOptionOne;
                activity.hasBottomHeader = showOptionTwo;
                activity.showFolders(folders);
            }
        }
    }

    /**
     * Adapter for the folder list.
     *
     * <p>The top-level adapter ({@code subfolder=false}) also shows the All notes, Trash and
     * Starred rows above the folders and the swipe instructions row after them, unless a search
     * is active. The subfolder adapter ({@code subfolder=true}) only shows folders.</p>
     */
    public class FolderAdapter extends RecyclerView.Adapter<FolderViewHolder> {
        Context context;

        // Expanded state per folder id.
        SparseBooleanArray selectedStates;

        List<Folder> items = null;
        /**
         * The last row a swipe moved; a swipe that starts on another row closes this row's panels
         * first.
         */
        FolderViewHolder swipedHolder;
        /**
         * True for nested adapters, which skip the fixed rows and the instructions row.
         */
        boolean subfolder = false;
        boolean firstDeletePending = true; // only the first delete dialog gets the row position
        /**
         * Captured from searchQuery in setItems, so it describes the query that produced the
         * current items, not text still being typed.
         */
        boolean noSearchActive = true;     // false during a search regardless of results count

        /**
         * Also true before the first setItems, which is how onResume knows to start the first
         * load.
         */
        public boolean isListEmpty() {
            return (items == null || items.isEmpty());
        }

        /** Index here is the RecyclerView adapter position (header rows already counted). */
        void removeItem(int index) {
            // Example: with only the Trash row shown the offset is 2, so position 4 maps to item
            // 2, which is removed and animated out at position 4. A nested adapter, an active
            // search, or an item index of 0 or past the end leads to a full reload instead.
            if (index > -1 && !subfolder && noSearchActive) {
                int headerOffset = 1;
                if (hasTopHeader) {
                    headerOffset++;
                }
                if (hasBottomHeader) {
                    headerOffset++;
                }
                int itemIndex = index - headerOffset;
                if (itemIndex > 0 && itemIndex < items.size()) {
                    items.remove(itemIndex);
                    notifyItemRemoved(index);
                    return;
                }
            }
            reloadFolders(false);
        }

        /**
         * Callers pass folder row ids, so the map is keyed by id.
         */
        boolean isSelected(int position) {
            return selectedStates.get(position, false);
        }

        /**
         * Replaces the list and resets per-list state. Expanded folders survive only through the
         * static selectedFolderIds, which onBindViewHolder reads back.
         */
        void setItems(List<Folder> newItems) {
            items = newItems;
            firstDeletePending = true;
            noSearchActive = searchQuery.isEmpty();
            selectedStates = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /** Inserts a new folder as the first folder row. */
        void addFolderAtTop(Folder folder) {
            // Does nothing before the first load. Example: with Trash and Starred shown, the new
            // folder is inserted at adapter position 3.
            if (items != null) {
                items.add(0, folder);
                // Row index = item index (0) + leading rows (All notes, maybe Trash and Starred).
                int position = 1;
                if (hasTopHeader) position++;
                if (hasBottomHeader) position++;
                notifyItemInserted(position);
            }
        }

        FolderAdapter(Context ctx, boolean isSubfolder) {
            context = ctx;
            subfolder = isSubfolder;
        }

        /**
         * Keyed by folder row id, like isSelected.
         */
        void setSelected(int position, boolean isSelected) {
            selectedStates.put(position, isSelected);
        }

        @Override
        public int getItemCount() {
            // Nested adapters and search results show folders only. A search with no results still
            // returns 1, and onBindViewHolder draws that row as All notes; an empty nested list
            // returns 0. Example at the top level: 5 folders with Trash and Starred gives 3 + 5 +
            // 1 = 9 rows.
            if (subfolder || !noSearchActive) {
                return items == null ? 0 : (items.size() > 0 ? items.size() : (noSearchActive ? 0 : 1));
            }

            int headerCount = 1; // "All notes" row is unconditional
            if (hasTopHeader)
                headerCount++;
            if (hasBottomHeader)
                headerCount++;
            int footerCount = 1; // swipe-instructions row, last
            return headerCount + (items == null ? 0 : items.size()) + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: 5 folders with both extra rows gives headerCount 3, so position 8 has index
            // 5, which equals itemCount and gets the instructions layout. Positions 3 to 7 are
            // folders, and positions 0 to 2 reuse the folder layout for the fixed rows.
            if (subfolder || !noSearchActive) {
                return R.layout.cell_folder_list;
            }

            int headerCount = 1; // "All notes" row is unconditional
            if (hasTopHeader)
                headerCount++;
            if (hasBottomHeader)
                headerCount++;

            int index = position - headerCount;
            int itemCount = (items == null) ? 0 : items.size();

            // The row after the last folder holds the swipe instructions.
            if (items != null && index == itemCount) {
                return R.layout.cell_folder_swipe_instructions;
            }

            return R.layout.cell_folder_list;
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The view type is itself a layout resource id, so it is inflated directly.
            View v = inflater.inflate(viewType, parent, false);
            return new FolderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            // Rows are recycled, so every branch sets each view it uses. The private icon is
            // hidden here first and shown again only for private folders.
            holder.privateIcon.setVisibility(View.GONE);

            // "All notes" row (id -1)
            if (!subfolder && (noSearchActive || items.size() == 0) && holder.getAdapterPosition() == 0) {
                // Fixed rows get zero-width swipe panels and no touch listener, so they cannot be
                // swiped and a tap goes straight to the click listener.
                setViewWidth(holder.swipeStart, 0);
                setViewWidth(holder.swipeEnd, 0);
                holder.image.setVisibility(View.GONE);
                holder.imageForeground.setVisibility(View.GONE);
                holder.initials.setVisibility(View.GONE);
                holder.initialsRing.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_app_notes);
                holder.icon.setColorFilter(null);
                holder.icon.clearColorFilter();
                // mutate() gives this row its own copy of the background, so recoloring it does
                // not change other views that share the drawable.
                GradientDrawable bg1 = (GradientDrawable) holder.icon.getBackground().getCurrent().mutate();
                if (AppPreferences.nightMode) {
                    bg1.setColor(accentColor);
                }
                else {
                    bg1.setColor(primaryColor);
                }
                holder.icon.setBackground(bg1);
                holder.name.setText(getString(R.string.all_notes));
                holder.count.setVisibility(View.GONE);
                if (AppPreferences.showFolderCount) {
                    // A cached count is shown only when above zero. A missing one starts a
                    // NoteCountTask that fills both the badge and the cache.
                    if (noteCounts.containsKey(-1)) {
                        int count = noteCounts.get(-1);
                        if (count > 0) {
                            holder.count.setVisibility(View.VISIBLE);
                            holder.count.setText(String.valueOf(count));
                        }
                    }
                    else {
                        new NoteCountTask(self, holder.count, -1).execute();
                    }
                }
                holder.root.setOnTouchListener(null);
                holder.root.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ActivityMainList.class);
                            intent.putExtra("folderId", -1);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    }
                );

                // Fixed rows use the base dp6Px indent and never show the expand button or a
                // nested list.
                ViewGroup.LayoutParams remoteParams = holder.margin.getLayoutParams();
                remoteParams.width = AppPreferences.dp6Px;
                holder.margin.setLayoutParams(remoteParams);
                holder.treeButton.setVisibility(View.GONE);
                holder.treeButtonIcon.setVisibility(View.GONE);
                holder.subfolders.setVisibility(View.GONE);
                holder.body.setBackgroundColor(backgroundColor);
            }
            // Trash row (id -2)
            else if (!subfolder && noSearchActive && hasTopHeader && holder.getAdapterPosition() == 1) {
                setViewWidth(holder.swipeStart, 0);
                setViewWidth(holder.swipeEnd, 0);
                holder.image.setVisibility(View.GONE);
                holder.imageForeground.setVisibility(View.GONE);
                holder.initials.setVisibility(View.GONE);
                holder.initialsRing.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_delete);
                // The trash icon is tinted dark, on a circle colored light in night mode and dark
                // gray otherwise.
                holder.icon.setColorFilter(blancoDarkColor);

                GradientDrawable bgi = (GradientDrawable) holder.icon.getBackground().getCurrent().mutate();
                if (AppPreferences.nightMode) {
                    bgi.setColor(blancoLightColor);
                }
                else {
                    bgi.setColor(darkGrayColor);
                }
                holder.icon.setBackground(bgi);
                holder.name.setText(getString(R.string.trash_folder));
                holder.count.setVisibility(View.GONE);
                if (AppPreferences.showFolderCount) {
                    if (noteCounts.containsKey(-2)) {
                        int count = noteCounts.get(-2);
                        if (count > 0) {
                            holder.count.setVisibility(View.VISIBLE);
                            holder.count.setText(String.valueOf(count));
                        }
                    }
                    else {
                        new NoteCountTask(self, holder.count, -2).execute();
                    }
                }

                holder.root.setOnTouchListener(null);
                holder.root.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ActivityMainList.class);
                            intent.putExtra("folderId", -2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    }
                );

                ViewGroup.LayoutParams remoteParams = holder.margin.getLayoutParams();
                remoteParams.width = AppPreferences.dp6Px;
                holder.margin.setLayoutParams(remoteParams);
                holder.treeButton.setVisibility(View.GONE);
                holder.treeButtonIcon.setVisibility(View.GONE);
                holder.subfolders.setVisibility(View.GONE);
                holder.body.setBackgroundColor(backgroundColor);
            }
            // Starred row (id -3)
            else if (!subfolder && noSearchActive && hasBottomHeader && (
                    (hasTopHeader && holder.getAdapterPosition() == 2) || (!hasTopHeader && holder.getAdapterPosition() == 1))) {
                // The Starred row sits at position 2 when Trash is shown and at 1 otherwise,
                // matching the header count used in getItemCount.
                setViewWidth(holder.swipeStart, 0);
                setViewWidth(holder.swipeEnd, 0);
                holder.image.setVisibility(View.GONE);
                holder.imageForeground.setVisibility(View.GONE);
                holder.initials.setVisibility(View.GONE);
                holder.initialsRing.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_star);
                holder.icon.setColorFilter(null);

                GradientDrawable bgi = (GradientDrawable) holder.icon.getBackground().getCurrent().mutate();
                bgi.setColor(starBackgroundColor);
                holder.icon.setBackground(bgi);
                holder.name.setText(getString(R.string.star_folder));
                holder.count.setVisibility(View.GONE);
                if (AppPreferences.showFolderCount) {
                    if (noteCounts.containsKey(-3)) {
                        int count = noteCounts.get(-3);
                        if (count > 0) {
                            holder.count.setVisibility(View.VISIBLE);
                            holder.count.setText(String.valueOf(count));
                        }
                    }
                    else {
                        new NoteCountTask(self, holder.count, -3).execute();
                    }
                }

                holder.root.setOnTouchListener(null);
                holder.root.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ActivityMainList.class);
                            intent.putExtra("folderId", -3);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    }
                );

                ViewGroup.LayoutParams remoteParams = holder.margin.getLayoutParams();
                remoteParams.width = AppPreferences.dp6Px;
                holder.margin.setLayoutParams(remoteParams);
                holder.treeButton.setVisibility(View.GONE);
                holder.treeButtonIcon.setVisibility(View.GONE);
                holder.subfolders.setVisibility(View.GONE);
                holder.body.setBackgroundColor(backgroundColor);
            }
            else {
                {
                    // selectedPosition keeps the adapter position for the touch and delete
                    // handlers below and for comparing against swipedHolder.
                    holder.selectedPosition = holder.getAdapterPosition();

                    // Offset from adapter position to item index. Example: at the top level with
                    // Trash only it is 2, so position 5 is item 3. During a search it is 1 with no
                    // results and 0 otherwise, and nested lists use 0.
                    int headerOffset = 0;
                    if (!subfolder && noSearchActive) {
                        headerOffset = 1;
                        if (hasTopHeader)
                            headerOffset++;
                        if (hasBottomHeader)
                            headerOffset++;
                    }
                    if (!noSearchActive) {
                        headerOffset = (items.size() == 0 ? 1 : 0);
                    }

                    int selectedIndex = holder.selectedPosition;
                    boolean instructions = false;
                    Folder folder;
                    // The row after the last folder holds the swipe instructions.
                    if(!subfolder && noSearchActive &&
                        items != null && selectedIndex - headerOffset == items.size()) {
                        folder = new Folder("swipe");
                        instructions = true;
                    }
                    else {
                        folder = (items != null ? items.get(selectedIndex - headerOffset) :
                            new Folder("Error"));
                    }
                    final Folder rowFolder = folder;

                    // The folder's own background color, when set, also tints the image overlay
                    // below, so a thumbnail is drawn in the row's color.
                    int rowColor = backgroundColor;
                    if (folder.hasBgColor()) {
                        rowColor = folder.getBgColor();
                    }
                    holder.body.setBackgroundColor(rowColor);

                    if (folder.hasImagePath()) {
                        holder.initialsRing.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.imageForeground.setVisibility(View.VISIBLE);
                        holder.imageForeground.setColorFilter(rowColor);
                        ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
                        // The loader is chosen by media type (3, 10 or any other), given the mini
                        // thumbnail size, and draws into the row's image view when it finishes.
                        if (folder.getMediaType() == 3) {
                            thumbnailLoader.initVideo(self, folder.getImagePath(), AppPreferences.minithumbPx, true);
                        }
                        else if (folder.getMediaType() == 10) {
                            thumbnailLoader.initRemote(self, folder.getImagePath(), AppPreferences.minithumbPx, true);
                        }
                        else {
                            thumbnailLoader.initDownload(self, folder.getImagePath(), AppPreferences.minithumbPx, false, true);
                        }
                        thumbnailLoader.enableRounded();
                        thumbnailLoader.execute(holder.image);
                    }
                    else if (folder.hasInitials()) {
                        holder.image.setVisibility(View.GONE);
                        holder.imageForeground.setVisibility(View.GONE);
                        holder.initialsRing.setVisibility(View.VISIBLE);
                        holder.icon.setVisibility(View.GONE);
                        holder.initials.setVisibility(View.VISIBLE);
                        holder.initials.setText(folder.getInitials());

                        GradientDrawable bgrp = (GradientDrawable) holder.initials.getBackground().getCurrent().mutate();
                        bgrp.setColor(folder.getFolderColor());
                        holder.initials.setBackground(bgrp);
                    }
                    else if (instructions) {
                        holder.image.setVisibility(View.GONE);
                        holder.imageForeground.setVisibility(View.GONE);
                        holder.initialsRing.setVisibility(View.GONE);
                    }
                    else {
                        holder.image.setVisibility(View.GONE);
                        holder.imageForeground.setVisibility(View.GONE);
                        holder.initialsRing.setVisibility(View.VISIBLE);
                        holder.initials.setVisibility(View.GONE);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.icon.setImageResource(folder.getFolderIcon());
                        holder.icon.setColorFilter(blancoLightColor);

                        GradientDrawable bgi = (GradientDrawable) holder.icon.getBackground().getCurrent().mutate();
                        bgi.setColor(folder.getFolderColor());
                        holder.icon.setBackground(bgi);
                    }

                    // Only turned on here; the reset at the top of the method hides it for every
                    // other row.
                    if (folder.isPrivate()) {
                        holder.privateIcon.setVisibility(View.VISIBLE);
                    }

                    if (!instructions)
                        holder.name.setText(folder.getName());
                    holder.count.setVisibility(View.GONE);
                    if (!instructions && AppPreferences.showFolderCount) {
                        // The map is created on demand when showFolderCount was off during
                        // onCreate, which left it null.
                        if (noteCounts == null) {
                            noteCounts = new HashMap<>();
                        }
                        if (noteCounts.containsKey(folder.getRowId())) {
                            int count = noteCounts.get(folder.getRowId());
                            if (count > 0) {
                                holder.count.setVisibility(View.VISIBLE);
                                holder.count.setText(String.valueOf(count));
                            }
                        }
                        else {
                            // INVISIBLE keeps the badge's space while the count loads, so the row
                            // does not shift when the number appears.
                            holder.count.setVisibility(View.INVISIBLE);
                            new NoteCountTask(self, holder.count, folder.getRowId()).execute();
                        }
                    }

                    if (!instructions && noSearchActive && AppPreferences.hasSubfoldersPack) {
                        ViewGroup.LayoutParams remoteParams = holder.margin.getLayoutParams();
                        // The indent is dp6Px plus the folder's nesting indent, and it is set only
                        // when subfolders are enabled.
                        remoteParams.width = AppPreferences.dp6Px + folder.getNestingIndent();
                        holder.margin.setLayoutParams(remoteParams);
                    }

                    if (!instructions && noSearchActive && AppPreferences.hasSubfoldersPack &&
                            folder.hasSubfolderIds()) {
                        holder.treeButton.setVisibility(View.VISIBLE);
                        holder.treeButtonIcon.setVisibility(View.VISIBLE);
                        // The expand button toggles the folder id in both selectedStates and the
                        // static selectedFolderIds, so the state survives setItems and new
                        // activity instances; the minus sign marks an open folder.
                        holder.treeButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (isSelected(rowFolder.getRowId())) {
                                        selectedFolderIds.remove(rowFolder.getRowId());
                                        setSelected(rowFolder.getRowId(), false);
                                        holder.treeButtonIcon.setText("+");
                                        holder.subfolders.setVisibility(View.GONE);
                                    }
                                    else {
                                        selectedFolderIds.add(rowFolder.getRowId());
                                        setSelected(rowFolder.getRowId(), true);
                                        holder.treeButtonIcon.setText("\u2212");
                                        bindSubfolders(holder, rowFolder);
                                    }
                                }
                            }
                        );

                        // On bind, the adapter's map is checked first, then the static set, whose
                        // ids are copied into the map. A folder found in neither is drawn closed.
                        if (isSelected(folder.getRowId())) {
                            holder.treeButtonIcon.setText("\u2212");
                            bindSubfolders(holder, folder);
                        }
                        else if (selectedFolderIds.contains(folder.getRowId())) {
                            setSelected(folder.getRowId(), true);
                            holder.treeButtonIcon.setText("\u2212");
                            bindSubfolders(holder, folder);
                        }
                        else {
                            holder.treeButtonIcon.setText("+");
                            holder.subfolders.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.treeButton.setVisibility(View.GONE);
                        holder.treeButtonIcon.setVisibility(View.GONE);
                        holder.subfolders.setVisibility(View.GONE);
                    }

                    // headerLength counts All notes and Trash, but not Starred. Rows at a position
                    // below it get both swipe directions disabled in the touch listener.
                    int headerLength = 0;
                    if (!subfolder) {
                        headerLength = hasTopHeader ? 2 : 1;
                    }
                    // The instructions row shows both panels at two thirds of swipeMaxWidth and
                    // has no touch listener.
                    if (instructions) {
                        holder.root.setOnTouchListener(null);
                        setViewWidth(holder.swipeStart, swipeMaxWidth * 2 / 3);
                        setViewWidth(holder.swipeEnd, swipeMaxWidth * 2 / 3);
                    }
                    else {
                        boolean locked = holder.selectedPosition < headerLength;
                        holder.root.setOnTouchListener(
                            new View.OnTouchListener() {

                                // Per-row gesture state: side is the panel being dragged,
                                // baseWidth its width when the drag began (-1 until read), downX
                                // and downY the press point, and swipe whether the move passed the
                                // horizontal threshold.
                                int side = SwipeViewHolder.noSwipeId;
                                int baseWidth = -1;

                                float downX = 0;
                                float downY = 0;
                                boolean swipe = false;
                                boolean disableStartSwipe = locked;
                                // End-side swipes are off for the folder with row id 1, so its
                                // delete panel, wired to swipeEndClick below, is never
                                // revealed by swiping.
                                boolean disableEndSwipe = locked || (rowFolder.getRowId() == 1);
                                // Movement thresholds in pixels. ACTION_DOWN changes them for
                                // landscape, and they then stay changed for this listener.
                                int dpDiffY = 10;
                                int dpDiffX = 5;
                                // Snaps a panel fully open at swipeMaxWidth with its icon and
                                // swiped flag set, or fully closed with both cleared.
                                private void setSwipeItem(int side, boolean set) {
                                    View icon = holder.getSwipeIcon(side);
                                    if (set) {
                                        icon.setVisibility(View.VISIBLE);
                                        holder.setSwiped(side, true);
                                        setViewWidth(holder.getSwipeView(side), swipeMaxWidth);
                                    }
                                    else {
                                        icon.setVisibility(View.INVISIBLE);
                                        holder.setSwiped(side, false);
                                        setViewWidth(holder.getSwipeView(side), 0);
                                    }

                                }

                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        downX = event.getX();
                                        downY = event.getY();
                                        swipe = false;
                                        // The side is read back from the holder, so a side already
                                        // chosen on this row carries into the new drag.
                                        side = holder.getSelectedSwipeId();
                                        baseWidth = -1;

                                        // In landscape the vertical tolerance grows to 20 dp in
                                        // pixels and the horizontal one drops to 3 px. Portrait
                                        // keeps 10 px and 5 px. A sideways swipe therefore starts
                                        // sooner in landscape.
                                        if (!isPortrait) {
                                            dpDiffY = AppPreferences.dp1Px * 20;
                                            dpDiffX = 3;
                                        }
                                    }
                                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        // deltaX is positive when the finger moved toward smaller
                                        // x, to the left. diffX and diffY are the horizontal and
                                        // vertical distances from the press point for on-view
                                        // coordinates.
                                        float deltaX = downX - event.getX();
                                        float diffX = Math.abs(Math.abs(downX) - Math.abs(event.getX()));
                                        float diffY = Math.abs(Math.abs(Math.abs(downY) - Math.abs(event.getY())));

                                        // A mainly vertical move past the vertical threshold ends
                                        // the swipe and returns false, so the list can scroll.
                                        // Example in portrait: moving 12 px down and 4 px sideways
                                        // gives diffY 12, above 10 and above 4, so the row lets
                                        // go.
                                        if (diffY > dpDiffY && diffY > diffX) {
                                            swipe = false;
                                            return false;
                                        }

                                        // With no horizontal movement and no side chosen on the
                                        // holder, the side and base width are reset.
                                        if (deltaX == 0 && holder.getSelectedSwipeId() == SwipeViewHolder.noSwipeId) {
                                            side = SwipeViewHolder.noSwipeId;
                                            baseWidth = -1;
                                        }

                                        // Example: pressing at x 200 and moving to x 180 gives
                                        // deltaX 20 and diffX 20, past the 5 px portrait
                                        // threshold, so the swipe starts; because the finger moved
                                        // left, a left-to-right layout picks the end panel.
                                        if (diffX > dpDiffX) {
                                            swipe = true;

                                            if (swipedHolder != null && holder.selectedPosition != swipedHolder.selectedPosition) {
                                                // Closes the previously swiped row
                                                setViewWidth(swipedHolder.swipeStart, 0);
                                                setViewWidth(swipedHolder.swipeEnd, 0);
                                            }
                                            swipedHolder = holder;
                                            // The side is picked once per drag from the direction
                                            // of the first move past the threshold, mirrored when
                                            // useRTL is set.
                                            if (side == SwipeViewHolder.noSwipeId) {
                                                if (downX - event.getX() < 0) {
                                                    side =  (AppPreferences.useRTL ? SwipeViewHolder.endSwipeId : SwipeViewHolder.startSwipeId);
                                                }
                                                else if (deltaX > 0) {
                                                    side =  (AppPreferences.useRTL ? SwipeViewHolder.startSwipeId : SwipeViewHolder.endSwipeId);
                                                }
                                            }

                                            View swipeView = holder.getSwipeView(side);
                                            // The width at the start of the drag, which deltaX
                                            // from the press point adjusts.
                                            if (baseWidth < 0) {
                                                baseWidth = swipeView.getLayoutParams().width;
                                            }
                                            int width = baseWidth;
                                            int newWidth = 0;

                                            // In RTL the width formulas are swapped, so each panel
                                            // still grows as the finger moves away from that
                                            // panel's own edge. Every width is clamped to the
                                            // range 0 to swipeMaxWidth.
                                            if (AppPreferences.useRTL) {
                                                if (side == SwipeViewHolder.endSwipeId && !disableEndSwipe) {
                                                    newWidth = (int)(width - deltaX);
                                                    if (newWidth < 0) {
                                                        newWidth = 0;
                                                    }
                                                    else if (newWidth > swipeMaxWidth) {
                                                        newWidth = swipeMaxWidth;
                                                    }
                                                    setViewWidth(swipeView, newWidth);
                                                }
                                                else if (side == SwipeViewHolder.startSwipeId && !disableStartSwipe) {
                                                    newWidth = (int)(width + deltaX);
                                                    if (newWidth < 0) {
                                                        newWidth = 0;
                                                    }
                                                    else if (newWidth > swipeMaxWidth) {
                                                        newWidth = swipeMaxWidth;
                                                    }
                                                    setViewWidth(swipeView, newWidth);
                                                }
                                            }
                                            else if (side == SwipeViewHolder.startSwipeId && !disableStartSwipe) {
                                                newWidth = (int)(width - deltaX);
                                                if (newWidth < 0) {
                                                    newWidth = 0;
                                                }
                                                else if (newWidth > swipeMaxWidth) {
                                                    newWidth = swipeMaxWidth;
                                                }
                                                setViewWidth(swipeView, newWidth);
                                            }
                                            else if (!disableEndSwipe) {
                                                // Example: a left-to-right end panel with base width
                                                // 0, swipeMaxWidth 270 and deltaX 300 gives 300,
                                                // which is clamped to 270.
                                                newWidth = (int)(width + deltaX);
                                                if (newWidth < 0) {
                                                    newWidth = 0;
                                                }
                                                else if (newWidth > swipeMaxWidth) {
                                                    newWidth = swipeMaxWidth;
                                                }
                                                setViewWidth(swipeView, newWidth);
                                            }
                                            // Hide the action icon until the swipe is wide enough.
                                            if (newWidth < AppPreferences.dp10Px + AppPreferences.dp12Px) {
                                                holder.getSwipeIcon(side).setVisibility(View.INVISIBLE);
                                            }
                                            else {
                                                holder.getSwipeIcon(side).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // On release, a panel opened past half of swipeMaxWidth
                                        // snaps fully open, otherwise it closes. Example: with a
                                        // 270 px maximum the half is 135, so 140 px opens and 130
                                        // px closes.
                                        if (swipe) {
                                            swipe = false;
                                            if (holder.getSwipeView(side).getLayoutParams().width > swipeMaxWidth/2) {
                                                setSwipeItem(side, true);
                                            }
                                            else {
                                                setSwipeItem(side, false);
                                            }
                                        }

                                        // Tap: closes an open swipe panel, otherwise opens the folder.
                                        else if (holder.isSwiped(SwipeViewHolder.startSwipeId) ||
                                                 holder.isSwiped(SwipeViewHolder.endSwipeId)) {
                                            setSwipeItem(SwipeViewHolder.startSwipeId, false);
                                            setSwipeItem(SwipeViewHolder.endSwipeId, false);
                                        }
                                        else {
                                            Intent intent = new Intent(context, ActivityMainList.class);
                                            intent.putExtra("folderId", rowFolder.getRowId());
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                        }
                                    }
                                    else if (event.getAction() == MotionEvent.ACTION_CANCEL && swipe) {
                                        // A cancelled swipe, as when a parent view takes over the
                                        // gesture, settles the same way as a release.
                                        if (event.getAction() == MotionEvent.ACTION_CANCEL && swipe) {
                                            swipe = false;
                                            if (holder.getSwipeView(side).getLayoutParams().width > swipeMaxWidth/2) {
                                                setSwipeItem(side, true);
                                            }
                                            else {
                                                setSwipeItem(side, false);
                                            }
                                        }
                                    }
                                    // Returning true keeps the rest of the gesture coming to this
                                    // listener; only the vertical case above returns false.
                                    return true;
                                }
                            }
                        );

                        // Panels start closed on every bind because row views are recycled.
                        setViewWidth(holder.swipeStart, 0);
                        holder.swipeStartClick.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The edit screen gets the row id under note_id with request
                                    // code 8, and that result resets expansion and reloads the
                                    // list.
                                    Intent intent = new Intent(getBaseContext(), ActivityEditFolder.class);
                                    intent.putExtra("note_id", rowFolder.getRowId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(intent, 8);
                                }
                            }
                        );

                        setViewWidth(holder.swipeEnd, 0);
                        holder.swipeEndClick.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ConfirmDialog confirmDialog = new ConfirmDialog();
                                    // The message depends on whether the folder has a parent and
                                    // whether it has subfolders, four combinations in all.
                                    int stringId = R.string.dialog_delete_folder;
                                    if (rowFolder.hasParent()) {
                                        stringId = R.string.dialog_delete_subfolder;

                                        if (rowFolder.hasSubfolderIds()) {
                                            stringId = R.string.dialog_delete_subfolder_with_subfolders;
                                        }
                                    }
                                    else if (rowFolder.hasSubfolderIds()) {
                                        stringId = R.string.dialog_delete_folder_with_subfolders;
                                    }
                                    confirmDialog.setResources(R.string.dialog_confirm_delete, stringId, R.string.delete);
                                    // Only the first delete after setItems passes the row's
                                    // adapter position. Later ones pass -1, which makes removeItem
                                    // reload the list rather than remove by a position that an
                                    // earlier removal may have shifted.
                                    if (firstDeletePending) {
                                        firstDeletePending = false;
                                        confirmDialog.setAnchor(rowFolder.getRowId(), holder.selectedPosition);
                                    }
                                    else {
                                        confirmDialog.setAnchor(rowFolder.getRowId(), -1);
                                    }
                                    confirmDialog.setCancelable(true);
                                    confirmDialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                                }
                            }
                        );
                    }
                }
            }
        }

        /**
         * Shows the subfolders of a folder, from the cached adapter or by loading them.
         */
        private void bindSubfolders(FolderViewHolder holder, Folder folder) {
            // A cached adapter is reattached and shown at once. Otherwise SubfolderListTask loads
            // the list, shows or hides the nested view when done, and caches the adapter for next
            // time. subfolderAdapters is set in showFolders before any row binds.
            if (subfolderAdapters.containsKey(folder.getRowId())) {
                holder.subfolders.setAdapter(subfolderAdapters.get(folder.getRowId()));
                holder.subfolders.setVisibility(View.VISIBLE);
            }
            else {
                new SubfolderListTask(self, folder.getRowId(), holder.subfolders).execute();
            }
        }

        /**
         * Writes the width into the view's existing layout params and sets them again so the view
         * is laid out anew; this drives how far each swipe panel is open.
         */
        private void setViewWidth(View view, int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }
}
