/*
 * Lists folders from NotesDatabase in a RecyclerView so the user can pick one as a target, either
 * in select mode or in move mode (multipleMove). Callers configure the fragment through the
 * package-private setters before it is shown. onAttach then casts the host to MoveFolderListener
 * or SelectFolderListener, depending on the mode at that moment. onCreateDialog builds the filter
 * clauses once, and refreshFolders reloads the list from those clauses plus the search text, with
 * FolderAdapter rendering the result. Taps in the adapter write selectedId and selectedFolder,
 * which the listener reads back through the getters when a button is pressed.
 */
package com.belrafen.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for selecting a folder as target for moving or adding other items.
 */

public class FolderSelectDialog extends FullWidthDialogFragment {

    /**
     * Implemented by the host in select mode; it is also called when the Add folder row is tapped.
     */
    interface SelectFolderListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Implemented by the host in move mode, which gets a separate callback for Cancel.
     */
    interface MoveFolderListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
        void onFolderMoveCancelled(androidx.fragment.app.DialogFragment dialog);
    }

    private SelectFolderListener selectListener;
    private MoveFolderListener moveListener;

    /**
     * -1 means no folder is excluded; any value above -1 adds an _id clause in onCreateDialog.
     */
    private int excludeFolderId = -1;

    /**
     * Row id of the chosen folder; -2 is written when the Add folder row is tapped.
     */
    private int selectedId;
    /**
     * Set only by tapping a folder row, so it stays null when the id came from setSelectedId or
     * from the Add row.
     */
    private Folder selectedFolder = null;

    private Context context;
    private View rootView;
    private NotesDatabase repository;
    /**
     * Clauses passed to both repository queries in refreshFolders.
     */
    private List<String> filters;
    /**
     * Replaced on each refresh; the adapter indexes into it directly.
     */
    private List<Folder> folders;
    private boolean multipleMove = false;
    /**
     * When true, the adapter shows an Add folder row at position 0 and shifts every folder down by
     * one position.
     */
    private boolean addFolder = false;
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    private boolean filterSubfolders = false;
    private FolderAdapter adapter;
    private int backgroundColor;

    //region Search
    private InputMethodManager inputMethodManager;
    private ImageView searchButton;
    private SearchView searchView;
    private EditText searchEditText;
    /**
     * Set while focus is on the search box or just leaving it; pollKeyboard keeps rescheduling
     * itself while this flag and the IME both stay active.
     */
    private boolean keyboardPending = false;
    /**
     * Saved and restored with the instance state, so an active search survives recreation.
     */
    private String searchText = "";

    /**
     * Checks every 300 ms through a Handler on the calling thread's looper. While keyboardPending
     * is true and the IME still accepts text, it posts itself again. Once either stops, it clears
     * the flag and hides the keyboard.
     */
    private synchronized void pollKeyboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keyboardPending && inputMethodManager.isAcceptingText()) {
                    pollKeyboard();
                } else {
                    keyboardPending = false;
                    hideKeyboard();
                }
            }
        }, 300);
    }

    private void hideKeyboard() {
        Activity activity = this.getActivity();
        // Skipped once the activity is gone or finishing, which leaves keyboardPending as it was.
        if (activity != null && !activity.isFinishing()) {
            if (searchEditText.hasFocus()) {
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            View v = activity.getCurrentFocus();
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // Moving focus to the dialog's root takes it off the search box, so the box's focus
            // listeners see the change.
            rootView.requestFocus();
            keyboardPending = false;
        }

    }

    /**
     * An empty search text lists every folder passing the filters; otherwise the lowercased text
     * is matched. Both queries use the current folder order, and the whole list is rebound because
     * the list object is replaced.
     */
    private void refreshFolders() {
        if (searchText.isEmpty()) {
            folders = repository.getCategories(filters, AppPreferences.getFolderOrderBy());
        } else {
            folders = repository.searchCategories(filters, searchText.toLowerCase(),
                    AppPreferences.getFolderOrderBy());
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupSearch() {
        // Starts expanded, with any restored search text already in the box, without submitting
        // it.
        searchView.setIconified(false);
        searchView.setQuery(searchText, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration is taken from the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        // Typing and submitting both refresh the list immediately; returning true marks the event
        // handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                searchText = query;
                refreshFolders();
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchText = query;
                refreshFolders();
                return true;
            }
        });
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button does two jobs. With no text, it collapses search back to the
                // search button. With text, it only clears the query and reloads the full list.
                if (searchText.isEmpty()) {
                    //... is empty, shrink away the search view
                    View view = requireActivity().getCurrentFocus();
                    if (view != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    hideKeyboard();
                    searchView.setVisibility(View.GONE);
                    // The button becomes VISIBLE again; opening search made it INVISIBLE, so its
                    // space was kept.
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    // ... is clicked, clear any search text
                    searchText = "";
                    searchEditText.setText("");
                    searchView.setQuery(searchText, false);
                    refreshFolders();
                }
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!searchView.hasFocus()) {
                    //...focus has changed from search field,
                    //   hide keyboard if not already done.
                    hideKeyboard();
                }
            }
        });
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // Requests a Search action key and keeps the keyboard from taking over the screen with an
        // extract view, so the list stays visible.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Gaining focus shows the keyboard and starts polling. Losing focus while the IME
                // is still taking text also starts polling, so the keyboard is hidden once input
                // ends.
                if (searchEditText.hasFocus()) {
                    inputMethodManager.showSoftInput(v.findFocus(), 0);
                    keyboardPending = true;
                    pollKeyboard();
                } else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    //...focus has changed away from search field, try and hide keyboard.
                    keyboardPending = true;
                    pollKeyboard();
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action_id, KeyEvent event) {

                // Returning false lets the view still apply its default handling of the action.
                if (action_id == EditorInfo.IME_ACTION_SEARCH
                        || action_id == EditorInfo.IME_ACTION_GO
                        || action_id == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    hideKeyboard();
                }
                return false;
            }
        });

        // Clears focus after setup, and hides the keyboard only when no text was restored.
        searchView.clearFocus();
        if (searchText.isEmpty()) {
            hideKeyboard();
        }
    }
    //endregion

    @Override
    public void onDestroyView() {
        // Dismisses the dialog whenever its view is torn down; the IllegalStateException that
        // dismiss can throw after state is saved is ignored.
        super.onDestroyView();
        try {
            dismiss();
        } catch (IllegalStateException ignore) {}
    }

    /**
     * Must be called before the dialog is created and together with setExcludeFolderId, since the
     * subfolder clause is built only for an excluded folder.
     */
    void enableSubfolderFilter() {
        this.filterSubfolders = true;
    }

    Folder getSelectedFolder() {
        return selectedFolder;
    }

    /**
     * Returns -2 after the Add folder row was tapped, the preset id if nothing was tapped, or
     * otherwise the tapped row's id.
     */
    int getSelectedId() {
        return selectedId;
    }

    /**
     * Switches to move mode; it must be called before the fragment attaches, because onAttach
     * picks the listener type from this flag.
     */
    void setMultipleMove() {
        multipleMove = true;
    }

    void setAddFolder() {
        addFolder = true;
    }

    /**
     * With 5, the folder with _id 5 is left out, and with the subfolder filter enabled its
     * subfolders are left out too.
     */
    void setExcludeFolderId(int folderId) {
        this.excludeFolderId = folderId;
    }

    void setSelectedId(int id) {
        this.selectedId = id;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.context = requireContext();
        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(context);

        // Restores the five values saved in onSaveInstanceState; the other configuration fields
        // keep whatever this fragment instance holds.
        if (savedInstanceState != null) {
            multipleMove = savedInstanceState.getBoolean("multipleMove2Folder");
            selectedId = savedInstanceState.getInt("selectedId");
            excludeFolderId = savedInstanceState.getInt("excludeFolderId", -1);
            addFolder = savedInstanceState.getBoolean("addFolder", false);
            searchText = savedInstanceState.getString("searchText", "");
        }
        this.backgroundColor = ContextCompat.getColor(context, R.color.dialogBg);
        @SuppressLint("InflateParams") //Inflating with root: null below.
        final
        View msgLayout = View.inflate(context, R.layout.dialog_select_folder, null);

        rootView = msgLayout;
        repository = NotesDatabase.getInstance(context);

        // Holds up to three clauses: the excluded id, its subfolder clause, and the private-folder
        // clause.
        filters = new ArrayList<>(1);
        if (excludeFolderId > -1) {
            // An excludeFolderId of 12 adds the clause _id <> 12.
            filters.add("_id <> " + excludeFolderId);
            if (filterSubfolders) {
                // also exclude any subfolders
                String subfolderFilter = FolderCache.getFolder(excludeFolderId).getExclusionClause();
                // An empty exclusion clause is skipped, so no blank condition reaches the query.
                if (!subfolderFilter.isEmpty()) {
                    filters.add(subfolderFilter);
                }
            }
        }
        // Private folders are listed only when showPrivateNotes is set.
        if (!AppPreferences.showPrivateNotes) {
            // hide private folders
            filters.add("isPrivate = 0");
        }

        RecyclerView recyclerView = msgLayout.findViewById(R.id.dialog_select_recycler);
        // The adapter is assigned before refreshFolders, which calls notifyDataSetChanged on it.
        recyclerView.setAdapter(adapter = new FolderAdapter((BaseActivity) this.requireActivity()));
        refreshFolders();

        TextView cancelText = msgLayout.findViewById(R.id.dialog_button_negative);
        cancelText.setText(R.string.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only move mode reports a cancel; in select mode Cancel just closes the dialog.
                if (multipleMove)
                    moveListener.onFolderMoveCancelled(FolderSelectDialog.this);
                getDialog().dismiss();
            }
        });

        TextView saveText = msgLayout.findViewById(R.id.dialog_button_positive);
        if (multipleMove) {
            saveText.setText(R.string.move);
        } else {
            saveText.setText(R.string.select);
        }
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the selection through the getters before the dialog is
                // dismissed.
                if (multipleMove) {
                    moveListener.onConfirm(FolderSelectDialog.this);
                } else {
                    selectListener.onConfirm(FolderSelectDialog.this);
                }
                getDialog().dismiss();
            }
        });

        // Set up the search button if search is available
        searchButton = msgLayout.findViewById(R.id.dialog_search_button);
        // Without the search pack, the search view, its text box and the keyboard manager are
        // never assigned, and the button is only tinted gray.
        if (AppPreferences.hasSearchPack) {
            searchButton.setVisibility(View.VISIBLE);
            searchView = msgLayout.findViewById(R.id.dialog_searchbox);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    searchButton.setVisibility(View.INVISIBLE);
                }
            });
            searchEditText = searchView.findViewById(R.id.search_src_text);
            inputMethodManager = (InputMethodManager)
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs after searchEditText and inputMethodManager are assigned, since setupSearch
            // uses both.
            setupSearch();
        } else {
            searchButton.setColorFilter(AppPreferences.grayColor);
        }

        builder.setView(msgLayout);

        @SuppressLint("InflateParams") ConstraintLayout titleLayout =
                (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView dlgTitle = titleLayout.findViewById(R.id.dialog_title);
        // The title follows the same mode flag as the positive button's label.
        if (multipleMove) {
            dlgTitle.setText(R.string.dialog_move_to_folder);
        } else {
            dlgTitle.setText(R.string.dialog_select_folder_title);
        }


        builder.setCustomTitle(titleLayout);

        // Create the dialog
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Each key here must match the key read back in onCreateDialog.
        savedInstanceState.putBoolean("multipleMove2Folder", multipleMove);
        savedInstanceState.putInt("selectedId", selectedId);
        savedInstanceState.putInt("excludeFolderId", excludeFolderId);
        savedInstanceState.putBoolean("addFolder", addFolder);
        savedInstanceState.putString("searchText", searchText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // The mode at attach time decides which interface the host is cast to; the other
            // listener field stays null.
            if (multipleMove) {
                this.moveListener = (MoveFolderListener) context;
            } else {
                this.selectListener = (SelectFolderListener) context;
            }
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Shows the folders in list order, optionally after an Add folder row, and writes the user's
     * choice back into the dialog's fields.
     */
    private class FolderAdapter
            extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

        class FolderViewHolder extends RecyclerView.ViewHolder {

            final View rootView;
            final ImageView selectButton;
            final ImageView folderImage;
            final ImageView folderImageOverlay;
            final View initialsRing;
            final ImageView folderIcon;
            final TextView initialsText;
            final TextView nameText;

            FolderViewHolder(View v) {
                super(v);
                rootView = v;
                selectButton = v.findViewById(R.id.folder_select_button);
                folderImage = v.findViewById(R.id.folder_img);
                folderImageOverlay = v.findViewById(R.id.folder_img_fg);
                initialsRing = v.findViewById(R.id.folder_initials_icon_ring);
                folderIcon = v.findViewById(R.id.folder_icon);
                initialsText = v.findViewById(R.id.folder_initials);
                nameText = v.findViewById(R.id.folder_name);
            }
        }

        /**
         * The one select button currently shown as activated, so a tap on another row can
         * deactivate it.
         */
        View selectedView = null;
        BaseActivity activity;
        int lightColor;
        /**
         * Theme colors are resolved once here instead of on every bind.
         */
        int accentColor;
        int footerColor;

        FolderAdapter(BaseActivity activity) {
            this.activity = activity;
            this.lightColor = ContextCompat.getColor(activity, R.color.colorBlancoLight);
            this.accentColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent);
            this.footerColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorFooter);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public FolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_folder_select, parent, false);

            return new FolderViewHolder(itemLayoutView);
        }

        @SuppressLint("ClickableViewAccessibility")
        // 'onBindViewHolder' is called by the layout manager.
        @Override
        public void onBindViewHolder(final FolderViewHolder holder, int position) {
            // Set 'Add folder' as first item (position 0) if indicated.
            if (addFolder && position == 0) {
                // The visibility of each part is set explicitly because the holder may be recycled
                // from a folder row.
                holder.selectButton.setImageResource(R.drawable.ic_add_small);
                holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                // hide the photo or label background
                holder.folderImage.setVisibility(View.GONE);
                holder.folderImageOverlay.setVisibility(View.GONE);
                // Restore initials ring
                holder.initialsRing.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                // set the icon to Add
                holder.folderIcon.setVisibility(View.VISIBLE);
                holder.folderIcon.setImageResource(R.drawable.ic_add_folder);
                holder.folderIcon.setColorFilter(accentColor);
                // use the footer color as icon background
                GradientDrawable bg = (GradientDrawable)
                        holder.folderIcon.getBackground().getCurrent().mutate();
                // The drawable was mutated above, so this color affects only this row and not
                // others sharing the same background.
                bg.setColor(footerColor);
                holder.folderIcon.setBackground(bg);
                // set the name
                holder.nameText.setText(R.string.add_folder);

                // If user taps the 'Add' button, they get to add a folder and proceed with that.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // -2 marks the Add row for the host, which reads it through getSelectedId.
                        FolderSelectDialog.this.selectedId = -2;
                        selectListener.onConfirm(FolderSelectDialog.this);
                        getDialog().dismiss();
                    }
                });
            } else {
                // With the Add row shown, position 3 maps to folders index 2.
                int folderPosition = (addFolder) ? position - 1 : position;
                final Folder folder = folders.get(folderPosition);

                holder.selectButton.setImageResource(R.drawable.button_select);
                // mark the currently selected folder
                if (folder.getRowId() == selectedId) {
                    // Remembering the button lets a later tap on another row deactivate it.
                    selectedView = holder.selectButton;
                    holder.selectButton.setActivated(true);
                } else {
                    holder.selectButton.setActivated(false);
                }
                // display the folder item
                if (folder.hasBgColor()) {
                    // Rows of folders with their own background color use it. Other rows fall back
                    // to the dialog background.
                    int backgroundColor = folder.getBgColor();
                    holder.rootView.setBackgroundColor(backgroundColor);
                    // The overlay takes the row's own color so it blends with it; the other branch
                    // uses the dialog color for a transparent row.
                    holder.folderImageOverlay.setColorFilter(backgroundColor);
                } else {
                    holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                    holder.folderImageOverlay.setColorFilter(FolderSelectDialog.this.backgroundColor);
                }
                if (folder.hasImagePath()) {
                    // set the thumbnail
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderImageOverlay.setVisibility(View.VISIBLE);
                    // The ring is hidden so the thumbnail and its overlay take its place.
                    holder.initialsRing.setVisibility(View.GONE);
                    ThumbnailLoader thumbLoader = new ThumbnailLoader();
                    // Media types 3 and 10 pick other loader sources. Every other type uses
                    // initDownload.
                    if (folder.getMediaType() == 3) {
                        thumbLoader.initVideo(activity, folder.getImagePath(), AppPreferences.minithumbPx, true);
                    } else if (folder.getMediaType() == 10) {
                        thumbLoader.initRemote(activity, folder.getImagePath(), AppPreferences.minithumbPx, true);
                    } else {
                        thumbLoader.initDownload(activity, folder.getImagePath(),
                                AppPreferences.minithumbPx, false, true);
                    }
                    // enableRounded() is called before execute(), on a new loader for each bind.
                    thumbLoader.enableRounded();
                    thumbLoader.execute(holder.folderImage);
                } else if (folder.hasInitials()){
                    // Display the folder label(s)
                    holder.folderImage.setVisibility(View.GONE);
                    holder.folderImageOverlay.setVisibility(View.GONE);
                    holder.initialsRing.setVisibility(View.VISIBLE);
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.initialsText.setVisibility(View.VISIBLE);
                    // Initials sit on a circle filled with the folder color, mutated the same way
                    // as in the Add row.
                    holder.initialsText.setText(folder.getInitials());
                    GradientDrawable btnShape = (GradientDrawable)
                            holder.initialsText.getBackground().getCurrent().mutate();
                    btnShape.setColor(folder.getFolderColor());
                    holder.initialsText.setBackground(btnShape);

                } else {
                    // Display the folder icon (no thumbnail available)
                    holder.folderImage.setVisibility(View.GONE);
                    holder.folderImageOverlay.setVisibility(View.GONE);
                    holder.initialsRing.setVisibility(View.VISIBLE);
                    holder.initialsText.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.VISIBLE);
                    holder.folderIcon.setImageResource(folder.getFolderIcon());
                    // The icon is tinted light so it shows on the folder-colored circle.
                    holder.folderIcon.setColorFilter(lightColor);
                    GradientDrawable btnShape = (GradientDrawable)
                            holder.folderIcon.getBackground().getCurrent().mutate();
                    btnShape.setColor(folder.getFolderColor());
                    holder.folderIcon.setBackground(btnShape);
                }

                holder.nameText.setText(folder.getName());
                // Row id read back by the click listener
                holder.rootView.setTag(folder.getRowId());

                // Each tap moves the activated state to this row and stores both the id and the
                // Folder.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedView != null)
                            selectedView.setActivated(false);
                        holder.selectButton.setActivated(true);
                        selectedView = holder.selectButton;
                        // The tag was set to the row id during bind, so it is unboxed here as an
                        // Integer.
                        selectedId = (Integer) v.getTag();
                        selectedFolder = folder;
                    }
                });
            }

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Four folders with the Add row give five items.
            int folderCount = folders.size();
            if (addFolder)
                folderCount++;
            return folderCount;
        }
    }

}
