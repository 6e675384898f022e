/*
 * Screen for choosing tags, either to filter notes or, when started with a "tagString" extra, to
 * pick tags for a note. The chosen tags live in selectedTags and appear as chips that are removed
 * on tap. The SearchView starts TagLoadTask, which queries NotesDatabase in the background and
 * passes the matches to showSearchResults. Tapping a result chip calls addTag. Any change sets
 * selecting, which lights up the OK button; OK then returns the tags joined by "|" or saves them
 * through AppPreferences.setSelectedItems. Focus listeners and a 300 ms keyboard poll hide the
 * header and footer while typing and restore them when typing ends.
 */
package com.belrafen.notes;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.NoteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements both dialog listeners; onConfirm tells the two dialogs apart by their class.
 */
public class ActivityTagSearch extends BaseActivity implements OptionsDialog.OptionsDialogListener, TagReorderDialog.TagReorderListener {

    /**
     * Alias used inside anonymous listeners, where this refers to the listener.
     */
    ActivityTagSearch self = this;
    View noResultsView, tagScroll, okButton, header, footer, container, reorderButton;
    ScrollView scrollView;
    SearchView searchView;
    EditText searchEditText;
    LinearLayout selectedTagsLayout, searchTagsLayout;
    TextView headerTitle, tagTitle;
    ImageView okIcon;
    View headerButton, deleteMessage, sortButton;
    InputMethodManager inputMethodManager;
    /**
     * categoryFilter holds a ready SQL condition, or "" when no valid category id was given; while
     * null, getCategoryFilter builds it from the default search text.
     */
    String categoryFilter = null, query = "";
    String[] orderOptions = null;
    /**
     * tempSelectedTags is the source list that refreshSelectedTags replays into selectedTags,
     * which is the live selection.
     */
    List<String> selectedTags, tempSelectedTags;
    /**
     * While true, pollKeyboardState keeps rescheduling itself.
     */
    boolean searchPending = false;
    /**
     * Becomes true after the first change to the selection; the OK button does nothing until then.
     */
    boolean selecting = false;
    /**
     * True when started with a "tagString" extra; it switches OK from saving a filter to returning
     * tags, and lets typed text be added as a new tag.
     */
    boolean addingTags = false;
    int tagBgColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_footer_ok);

        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_tag_search);
        stub.inflate();

        selectedTags = new ArrayList<>();

        // The live selection was saved under "tempSelectedTags", so after recreation it is
        // replayed as the starting list.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempSelectedTags")) {
            tempSelectedTags = savedInstanceState.getStringArrayList("tempSelectedTags");
            // Only the presence of the "active" key is checked, matching onSaveInstanceState,
            // which writes it only when selecting.
            selecting = savedInstanceState.containsKey("active");
            addingTags = savedInstanceState.getBoolean("addTags", false);
            tagBgColor = savedInstanceState.getInt("tagBgColor", AppPreferences.resolveColorAttr(self, R.attr.themeColorTagBg));
            categoryFilter = savedInstanceState.getString("catFilter", "");
        } else {
            Intent intent = getIntent();
            if (intent.hasExtra("tagString")) {
                addingTags = true;
                String tagString = intent.getStringExtra("tagString");
                // Expects a delimiter at each end: "|work|home|" loses its first and last
                // characters to become "work|home", which splits into [work, home]. A string of
                // two characters or fewer gives an empty list.
                if (tagString != null && tagString.length()>2) {
                    tempSelectedTags = Arrays.asList(tagString.substring(1, tagString.length() - 1).split("\\|"));
                } else {
                    tempSelectedTags = new ArrayList<>();
                }
            } else {
                // In filter mode the previous selection comes from preferences.
                tempSelectedTags = AppPreferences.getSelectedItems(true);
            }
            tagBgColor = intent.getIntExtra("tagBgColor", AppPreferences.resolveColorAttr(self, R.attr.themeColorTagBg));
            // selectedCats is a ";"-separated list of category ids, turned into a SQL condition
            // here.
            setCategoryIds(intent.getStringExtra("selectedCats") != null ? intent.getStringExtra("selectedCats") : "");
        }

        // findViews must come first because refreshSelectedTags and the search setup use its
        // views. addingTags is already known here, so the header title can be chosen.
        findViews();
        refreshSelectedTags();
        updateReorderVisibility();
        setupSearchView();
        loadTags();

        // Tapping outside the search box leaves search mode.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearchMode();
            }
        });

        setupButtons();
        updateOkButtonColor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen closes the keyboard and restores the header and footer.
        exitSearchMode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because selectedTags is only ever created as an ArrayList.
        outState.putStringArrayList("tempSelectedTags", (ArrayList<String>) selectedTags);
        if (selecting) {
            outState.putBoolean("active", true);
        }
        outState.putBoolean("addTags", addingTags);
        outState.putInt("tagBgColor", tagBgColor);
        outState.putString("catFilter", categoryFilter);
    }

    private void findViews() {
        container = findViewById(R.id.container);
        scrollView = container.findViewById(R.id.scroll);

        header = container.findViewById(R.id.header);
        headerTitle = container.findViewById(R.id.headerTitle);

        headerButton = findViewById(R.id.icon_header_button);
        sortButton = findViewById(R.id.icon_sort_button);
        reorderButton = findViewById(R.id.reorder_tag_icon);

        // When the layout has a header, the sort action goes on the header button; otherwise the
        // separate sort button is shown.
        if (header != null) {
            if (addingTags) {
                headerTitle.setText(R.string.select_tags);
            } else {
                headerTitle.setText(R.string.filter_by_tags);
            }
            headerButton.setVisibility(View.VISIBLE);
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderDialog();
                }
            });
            sortButton.setVisibility(View.GONE);
        } else {
            sortButton.setVisibility(View.VISIBLE);
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderDialog();
                }
            });
        }

        footer = container.findViewById(R.id.footer);

        tagTitle = container.findViewById(R.id.tag_title);
        deleteMessage = container.findViewById(R.id.tag_msg_delete);
        tagScroll = container.findViewById(R.id.tag_scroll);

        selectedTagsLayout = container.findViewById(R.id.selected_tags);
        searchTagsLayout = container.findViewById(R.id.search_tags);

        searchView = container.findViewById(R.id.tags_searchbox);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);

        // A tap on the body also leaves search mode.
        findViewById(R.id.body_tag_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSearchMode();
            }
        });

        noResultsView = findViewById(R.id.search_tags_no_res);

        // The reorder dialog gets the current selection; its result comes back through onConfirm.
        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TagReorderDialog dialog = new TagReorderDialog();
                    dialog.setData(selectedTags, tagBgColor);
                    dialog.show(self.getSupportFragmentManager(), "DialogReorder");
                } catch (IllegalStateException e) { }
            }
        });
    }

    private void setupButtons() {
        container.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also reports RESULT_OK, but with no data and without saving the
                // selection.
                setResult(RESULT_OK, null);
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any change are ignored.
                if (selecting) {
                    if (addingTags) {
                        Intent intent = new Intent();
                        // Joins without outer delimiters: [work, home] becomes "work|home", unlike
                        // the wrapped form read from "tagString".
                        StringBuilder sb = new StringBuilder();
                        for (String tag : selectedTags) {
                            if (sb.length() > 0) sb.append("|");
                            sb.append(tag);
                        }
                        intent.putExtra("selectedTags", sb.toString());
                        setResult(RESULT_OK, intent);
                    } else {
                        // In filter mode the selection is stored in preferences instead of being
                        // returned.
                        AppPreferences.setSelectedItems(true, selectedTags);
                        setResult(RESULT_OK, null);
                    }
                    finish();
                }
            }
        });
        updateOkButtonColor();
    }

    private void loadTags() {
        // Old results are cleared at once; the new ones arrive later from the background task.
        searchTagsLayout.removeAllViews();
        noResultsView.setVisibility(View.GONE);

        String processedQuery = query;
        // With searchIgnoreTildes the query becomes an accent-tolerant regex before the search.
        if (AppPreferences.searchIgnoreTildes) {
            processedQuery = NoteUtils.accentTolerantRegex(query);
        }

        TagLoadTask task = new TagLoadTask(self, processedQuery, getCategoryFilter());
        // The raw query, not the regex, is passed so it can be offered as a new tag.
        if (addingTags) {
            task.setTypedTag(query);
        }
        task.execute();
    }

    private void setupSearchView() {
        searchView.setIconified(false);
        searchView.setQuery(query, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                boolean saveListener = false;

                // Deleting the only character clears query without reloading the list.
                if (newText.isEmpty() && query.length() == 1) {
                    newText = newText.replace("\"", "\u201c");
                    query = newText;
                    searchView.setQuery(newText, false);
                } else if (!newText.isEmpty()) {
                    // A trailing comma commits the typed text. In add mode "work," adds "work" and
                    // empties the box. In filter mode the comma is just stripped.
                    if (newText.endsWith(",")) {
                        if (addingTags) {
                            addTag(newText.substring(0, newText.length() - 1));
                            query = newText = "";
                            searchEditText.setText("");
                            searchView.setQuery("", false);
                            if (!selecting) {
                                selecting = true;
                                updateOkButtonColor();
                            }
                        } else {
                            newText = newText.substring(0, newText.length() - 1);
                            searchEditText.setText(newText);
                            searchView.setQuery(newText, false);
                        }
                    } else {
                        // Any other non-empty text reloads the matches.
                        saveListener = true;
                    }
                    query = newText;
                } else {
                    saveListener = true;
                    query = newText;
                }

                // On a reload the header and footer are hidden, and 200 ms later the box is
                // scrolled to the top.
                if (saveListener) {
                    loadTags();
                    if (header != null) {
                        header.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, searchView.getTop());
                        }
                    }, 200);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                query = newText;
                loadTags();
                return true;
            }
        });

        ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon clears the text when there is some; on an empty box it hides the
                // keyboard and leaves search mode.
                if (query.isEmpty()) {
                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    exitSearchMode();
                } else {
                    query = "";
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    loadTags();
                }
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (searchView.hasFocus()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, searchView.getTop());
                        }
                    }, 200);
                } else {
                    exitSearchMode();
                }
            }
        });

        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the keyboard is shown and polling starts. Losing focus while the
                // keyboard still accepts text also starts polling, so the header returns only
                // after the keyboard goes away.
                if (searchEditText.hasFocus()) {
                    scrollView.scrollTo(0, searchEditText.getTop());
                    if (header != null) {
                        header.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                    }
                    inputMethodManager.showSoftInput(v.findFocus(), 0);
                    searchPending = true;
                    pollKeyboardState();
                } else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    searchPending = true;
                    pollKeyboardState();
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done and Go end the search; returning false lets the default handling go
                // on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    exitSearchMode();
                }
                return false;
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.scrollTo(0, searchView.getTop());
                if (header != null) {
                    header.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                }
            }
        });

        // The screen starts unfocused, and with an empty query the header and footer are shown.
        searchView.clearFocus();
        if (query.isEmpty()) exitSearchMode();
    }

    // Loads the tags matching the query off the UI thread
    private static class TagLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference lets a finished activity be collected while the task runs; both
         * callbacks stop if it is gone or finishing.
         */
        private final WeakReference<ActivityTagSearch> activityReference;
        List<String> results;
        String query, typedTag, category;

        TagLoadTask(ActivityTagSearch context, String query, String category) {
            activityReference = new WeakReference<>(context);
            this.query = query;
            this.category = category;
        }

        /**
         * Called only in add mode; otherwise typedTag stays null, and the addingTags check in
         * doInBackground runs first so it is never read.
         */
        void setTypedTag(String tag) {
            typedTag = tag.trim();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityTagSearch activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return null;

            NotesDatabase nd = NotesDatabase.getInstance(activity);
            results = nd.searchTags(query, category);

            // The typed text goes first in the list unless it is already among the results. It is
            // compared both trimmed and as the trimmed query, which may be a regex.
            if (activity.addingTags && !typedTag.isEmpty() &&
                    !results.contains(typedTag) && !results.contains(query.trim())) {
                results.add(0, typedTag);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityTagSearch activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // onPostExecute runs on the main thread, so the views can be updated here.
            activity.showSearchResults(results);
        }
    }

    private void showSearchResults(List<String> results) {
        // An empty result with an empty query shows nothing, not even the no-results message.
        if (!results.isEmpty()) {
            searchTagsLayout.removeAllViews();
            for (String tag : results) {
                FrameLayout fv = CategorySelector.createTagViewWithColor(this, tag, tagBgColor);
                fv.setTag(tag);
                fv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped result leaves the result list and joins the selection.
                        searchTagsLayout.removeView(v);
                        exitSearchMode();
                        addTag((String) v.getTag());
                        if (!selecting) {
                            selecting = true;
                            updateOkButtonColor();
                        }
                    }
                });
                searchTagsLayout.addView(fv);

                // Layout params are read after addView so the parent's margin params are present.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fv.getLayoutParams();
                layoutParams.bottomMargin = AppPreferences.dp12Px;
                fv.setLayoutParams(layoutParams);
            }
        } else if (!query.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
        }
    }

    private void addTag(String tag) {
        // Duplicates are ignored, so each tag is selected once.
        if (!selectedTags.contains(tag)) {
            selectedTags.add(tag);
            // The header changes only when the list goes from empty to one tag.
            if (selectedTags.size() < 2) {
                updateTagsHeader();
            }
            FrameLayout fv = CategorySelector.createTagViewWithColor(this, tag, tagBgColor);
            fv.setTag(tag);
            fv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a chip counts as a change; the header and reorder button are
                    // refreshed when fewer than two tags remain.
                    selectedTags.remove((String) v.getTag());
                    selectedTagsLayout.removeView(v);
                    if (selectedTags.size() < 2) {
                        updateTagsHeader();
                        updateReorderVisibility();
                    }
                    if (!selecting) {
                        selecting = true;
                        updateOkButtonColor();
                    }
                }
            });
            selectedTagsLayout.addView(fv);
            updateReorderVisibility();
        }
    }

    /**
     * Tags are replayed through addTag, so duplicates collapse. The final updateTagsHeader also
     * covers an empty list.
     */
    private void refreshSelectedTags() {
        selectedTagsLayout.removeAllViews();
        if (!tempSelectedTags.isEmpty()) {
            for (String tag : tempSelectedTags) {
                addTag(tag);
            }
        }
        updateTagsHeader();
    }

    /**
     * Hides the keyboard, stops polling, restores the header and footer, and moves focus to the
     * container so the search box does not take it back.
     */
    public void exitSearchMode() {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchView.clearFocus();
        searchPending = false;
        if (header != null) {
            header.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
        }
        container.requestFocus();
        scrollView.scrollTo(0, 0);
    }

    /**
     * Checks every 300 ms; as soon as searchPending is off or the keyboard stops accepting text,
     * it leaves search mode.
     */
    private synchronized void pollKeyboardState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchPending && inputMethodManager.isAcceptingText()) {
                    pollKeyboardState();
                } else {
                    searchPending = false;
                    exitSearchMode();
                }
            }
        }, 300);
    }

    /**
     * Builds an OR condition: "3;x;7" becomes "(_idCat = 3 OR _idCat = 7)". Parts that do not
     * parse as a long are skipped, and an empty or all-invalid list gives "".
     */
    private void setCategoryIds(String filterList) {
        if (!filterList.isEmpty()) {
            String[] vs = filterList.split(";");
            StringBuilder sb = new StringBuilder("");
            for (String category : vs) {
                long categoryId;
                try {
                    categoryId = Long.parseLong(category.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(" OR ");
                }
                sb.append("_idCat = ").append(categoryId);
            }
            categoryFilter = sb.length() > 0 ? "(" + sb.toString() + ")" : "";
        } else {
            categoryFilter = "";
        }
    }

    /**
     * Builds the filter lazily from AppPreferences.defaultSearchText when nothing has set it yet.
     */
    private String getCategoryFilter() {
        if (categoryFilter == null) {
            setCategoryIds(AppPreferences.defaultSearchText);
        }
        return categoryFilter;
    }

    private void showOrderDialog() {
        exitSearchMode();
        try {
            if (orderOptions == null) {
                orderOptions = getResources().getStringArray(R.array.tag_order_by_options);
            }
            OptionsDialog oDialog = new OptionsDialog();
            oDialog.setTitle(R.string.order_by);
            oDialog.setLabels(orderOptions);
            oDialog.setTexts(orderOptions);
            oDialog.setOptionKey(3);
            oDialog.setHasIcon(true);
            oDialog.show(getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException e) { }
    }

    @Override
    public void onConfirm(androidx.fragment.app.DialogFragment dialog) {
        // Exact class match, so subclasses of either dialog are not handled.
        if (OptionsDialog.class.equals(dialog.getClass())) {
            loadTags();
        } else if (TagReorderDialog.class.equals(dialog.getClass())) {
            // The reorder result rebuilds the selection in the dialog's order and counts as a
            // change.
            selectedTags = new ArrayList<>();
            tempSelectedTags = ((TagReorderDialog) dialog).getTags();
            refreshSelectedTags();
            if (!selecting) {
                selecting = true;
                updateOkButtonColor();
            }
        }
    }

    /**
     * Active: accent icon, plus an accent background in day mode only. Inactive: muted icon and
     * footer-colored background.
     */
    private void updateOkButtonColor() {
        if (selecting) {
            okIcon.setColorFilter(AppPreferences.resolveColorAttr(this, R.attr.themeColorAccent));
            int baseColor = AppPreferences.resolveColorAttr(this, R.attr.themeColorAccentMed);

            if (!AppPreferences.nightMode) {
                okButton.setBackgroundColor(baseColor);
            }
        } else {
            int bgColor = AppPreferences.resolveColorAttr(this, R.attr.themeColorFooter);
            if (AppPreferences.nightMode) {
                okIcon.setColorFilter(AppPreferences.resolveColorAttr(this, R.attr.themeColorAccentDark));
            } else {
                okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorGris));
            }
            okButton.setBackgroundColor(bgColor);
        }
    }

    /**
     * The title and the chip area follow whether any tag is selected.
     */
    private void updateTagsHeader() {
        if (selectedTags.isEmpty()) {
            tagTitle.setText(R.string.no_tags_selected);
            deleteMessage.setVisibility(View.GONE);
            tagScroll.setVisibility(View.GONE);
        } else {
            tagTitle.setText(R.string.selected_tags);
            deleteMessage.setVisibility(View.VISIBLE);
            tagScroll.setVisibility(View.VISIBLE);
        }
    }

    private void updateReorderVisibility() {
        // Reordering is offered only in add mode with at least two tags.
        if (addingTags && selectedTags.size() > 1) {
            reorderButton.setVisibility(View.VISIBLE);
        } else {
            reorderButton.setVisibility(View.GONE);
        }
    }
}
