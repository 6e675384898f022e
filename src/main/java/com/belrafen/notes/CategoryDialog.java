/*
 * Runs a filter dialog for notes that covers category chips, tag chips, private-only and
 * starred-only toggles, five media-type checkboxes and a sort order. onCreateDialog loads the
 * working state from one of three sources: a saved instance Bundle, the pending values in Globals
 * (when requestReset was called), or the committed values in AppPreferences and Globals. It then
 * binds the views and listeners that edit that state. The confirm button writes the state back to
 * AppPreferences and Globals and notifies the host's FilterListener, while the tag button stashes
 * the state in Globals before starting the tag search activity. Category chips are laid out later
 * in onResume, and setCategoryFilter must be called before creation whenever requestReset is used.
 */
package com.belrafen.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement FilterListener, which onAttach enforces by casting the attached
 * context.
 */
public class CategoryDialog extends FullWidthDialogFragment {
    /**
     * Callback the host receives after the confirm button has written the chosen filters to
     * AppPreferences and Globals; the dialog passes itself and dismisses right after the call
     * returns.
     */
    public interface FilterListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Set from requireContext() in onCreateDialog and reused later by populateCategoryChips to
     * read resources.
     */
    private Context context;
    /**
     * Reference handed to setCategoryFilter; the cancel button points categoryFilter back at it.
     */
    private CategorySelector savedCategoryFilter;
    /**
     * Working category selection; onCreateDialog creates a new selector here when restoring from a
     * Bundle or when setCategoryFilter was never called.
     */
    CategorySelector categoryFilter;
    /**
     * Tag names shown as removable chips; onCreateDialog and the remove link replace the whole
     * list rather than editing it.
     */
    private List<String> selectedTags = new ArrayList<>();
    private FilterListener listener;
    /**
     * When true, onCreateDialog reads the pending values kept in Globals instead of the committed
     * ones.
     */
    private boolean resetFilters = false;
    /**
     * When true the star row is hidden, enableStarToggle is forced off, and starIcon and
     * starCheckBox are never bound.
     */
    private boolean hideStars = false;

    /**
     * Bundle keys used by onSaveInstanceState and read back in the Bundle branch of
     * onCreateDialog.
     */
    private static final String KEY_SELECTED_CATEGORIES = "selectedCatsString";
    private static final String KEY_MEDIA = "tempFilterMedia";
    private static final String KEY_PRIVATE_ONLY = "privateOnly";
    private static final String KEY_STARS_ONLY = "starsOnly";

    private ScrollView scrollView;
    private View filterButton, tagScroll;
    private View mediaTextRow, mediaPhotosRow, mediaVideosRow, mediaAudioRow, mediaFilesRow;
    private ImageView mediaMoreIcon, orderMoreIcon;
    private LinearLayout labelsContainer;
    private View orderByContainer;
    private TextView mediaHeader, orderBySummary;
    private CheckBox mediaTextCheckBox, mediaPhotosCheckBox, mediaVideosCheckBox, mediaAudioCheckBox, mediaFilesCheckBox;
    /**
     * Working media choices, always handled in the order text, photos, videos, audio, files when
     * packed, unpacked or summarised.
     */
    private boolean mediaTextSelected, mediaPhotosSelected, mediaVideosSelected, mediaAudioSelected, mediaFilesSelected;
    /**
     * sortOrder is the active sort option (0 to 5, see selectSortOrder) and also indexes
     * AppPreferences.orderByLabels for the summary text.
     */
    private int sortOrder, colorText, colorTextNormal, colorTextList;
    private boolean enablePrivateMode = false, enableStarToggle = false;

    private ImageView lockIcon, starIcon;
    private CheckBox lockCheckBox, starCheckBox;
    private View selectedDate, ob_date_old, ob_cat_pop, ob_cat_name, ob_title_alpha, ob_custom;
    /**
     * Sort row currently activated; selectSortOrder deactivates it before activating the new one,
     * so it must be non-null before the first call.
     */
    private View selectedView;
    private TextView removeCats;

    /**
     * Must be called before the dialog is created so onCreateDialog restores the pending filters
     * that the tag button stashed in Globals.
     */
    void requestReset() {
        resetFilters = true;
    }

    void setHideStars(boolean hide) {
        hideStars = hide;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stored for populateCategoryChips, which runs later from onResume and the remove link.
        context = requireContext();
        final Activity a = requireActivity();

        colorText = ContextCompat.getColor(context, R.color.colorBlanco);
        colorTextNormal = ContextCompat.getColor(context, R.color.textNormal);
        colorTextList = ContextCompat.getColor(context, R.color.textDarkGray);

        // Build the filter dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Reloads the folder cache from the database so FolderCache.getFolder in
        // populateCategoryChips sees the current folders.
        FolderCache.reload(NotesDatabase.getInstance(context));

        // Display auxiliary lists and initiate controllers.
        View dialogBody = View.inflate(context, R.layout.dialog_filters, null);
        scrollView = dialogBody.findViewById(R.id.filter_scroll);
        labelsContainer = dialogBody.findViewById(R.id.filter_tag_container);
        View tagButton = dialogBody.findViewById(R.id.filter_tag_button);
        tagScroll = dialogBody.findViewById(R.id.filter_tag_scroll);

        filterButton = dialogBody.findViewById(R.id.filter_media);
        mediaMoreIcon = dialogBody.findViewById(R.id.filter_media_more);
        mediaTextRow = dialogBody.findViewById(R.id.filter_media_text);
        mediaPhotosRow = dialogBody.findViewById(R.id.filter_media_photos);
        mediaVideosRow = dialogBody.findViewById(R.id.filter_media_videos);
        mediaAudioRow = dialogBody.findViewById(R.id.filter_media_audio);
        mediaFilesRow = dialogBody.findViewById(R.id.filter_media_files);
        mediaTextCheckBox = dialogBody.findViewById(R.id.filter_media_text_checkbox);
        mediaPhotosCheckBox = dialogBody.findViewById(R.id.filter_media_photos_checkbox);
        mediaVideosCheckBox = dialogBody.findViewById(R.id.filter_media_videos_checkbox);
        mediaAudioCheckBox = dialogBody.findViewById(R.id.filter_media_audio_checkbox);
        mediaFilesCheckBox = dialogBody.findViewById(R.id.filter_media_files_checkbox);

        // A Bundle takes precedence over both other sources; only categories, media, private and
        // star flags are restored here, while sortOrder and selectedTags keep their field
        // defaults.
        if (savedInstanceState != null) {
            if (categoryFilter == null) {
                categoryFilter = new CategorySelector(getActivity());
            }

            categoryFilter.parseSelectedIds(savedInstanceState.getString(KEY_SELECTED_CATEGORIES));
            enablePrivateMode = savedInstanceState.getBoolean(KEY_PRIVATE_ONLY, false);
            enableStarToggle = savedInstanceState.getBoolean(KEY_STARS_ONLY, false);

            // Media filter is packed as decimal digits: text, photos, videos, audio, files.
            int i = savedInstanceState.getInt(KEY_MEDIA, 0);
            // For example, photos and audio give 1010: not above 9999; above 999, so 10 remains;
            // not above 99; above 9, so 0 remains; files ends up false.
            mediaTextSelected = i > 9999;
            if (mediaTextSelected) {
                i -= 10000;
            }
            mediaPhotosSelected = i > 999;
            if (mediaPhotosSelected) {
                i -= 1000;
            }
            mediaVideosSelected = i > 99;
            if (mediaVideosSelected) {
                i -= 100;
            }
            mediaAudioSelected = i > 9;
            if (mediaAudioSelected) {
                i -= 10;
            }
            mediaFilesSelected = i > 0;
        } else if (resetFilters) {
            // Restores the values the tag button stashed in Globals; this branch creates no
            // selector, so setCategoryFilter must have been called beforehand.
            categoryFilter.parseSelectedIds(Globals.SelectedCategoryIds);
            sortOrder = Globals.sortOrder;
            // Reads the list flagged true, the same one the tag button writes with
            // setSelectedItems(true, ...).
            selectedTags = AppPreferences.getSelectedItems(true);

            // Private-only is restored only when private notes are shown at all; otherwise it
            // stays false.
            if (AppPreferences.showPrivateNotes) {
                enablePrivateMode = Globals.pendingPrivateOnly;
            }
            enableStarToggle = Globals.pendingStarsOnly;

            // Same digit unpacking as the Bundle branch, but it subtracts from
            // Globals.pendingMediaFilter itself, so afterwards that field holds only the files
            // digit (0 or 1).
            mediaTextSelected = Globals.pendingMediaFilter > 9999;
            if (mediaTextSelected) {
                Globals.pendingMediaFilter -= 10000;
            }
            mediaPhotosSelected = Globals.pendingMediaFilter > 999;
            if (mediaPhotosSelected) {
                Globals.pendingMediaFilter -= 1000;
            }
            mediaVideosSelected = Globals.pendingMediaFilter > 99;
            if (mediaVideosSelected) {
                Globals.pendingMediaFilter -= 100;
            }
            mediaAudioSelected = Globals.pendingMediaFilter > 9;
            if (mediaAudioSelected) {
                Globals.pendingMediaFilter -= 10;
            }
            mediaFilesSelected = Globals.pendingMediaFilter > 0;
        } else {
            // Simply assign saved filters.
            enablePrivateMode = AppPreferences.privateOnly;
            enableStarToggle = Globals.starsOnly;
            sortOrder = AppPreferences.filterOrderBy;
            selectedTags = AppPreferences.getSelectedItems(false);

            // getMediaFilterQuery's flags in order: text, photos, videos, audio, files.
            mediaTextSelected = AppPreferences.filterNoMedia;
            mediaPhotosSelected = AppPreferences.filterOtherMedia;
            mediaVideosSelected = AppPreferences.filterPhotos;
            mediaAudioSelected = AppPreferences.filterVideos;
            mediaFilesSelected = AppPreferences.filterFiles;
        }
        // Applied after every source, so a hidden star row never leaves a starred-only filter
        // active.
        if (hideStars) {
            enableStarToggle = false;
        }

        // Covers the default branch when setCategoryFilter was not called.
        if (categoryFilter == null) {
            categoryFilter = new CategorySelector(getActivity());
        }

        // The remove link appears only when at least one filter is active; selected category ids
        // count only outside folder layout, where the category chips are shown.
        if ((!AppPreferences.folderLayout && categoryFilter.hasSelectedIds())
                || !selectedTags.isEmpty()
                || enablePrivateMode
                || enableStarToggle
                || hasMediaFilter()) {
            removeCats = dialogBody.findViewById(R.id.filter_remove);
            removeCats.setText(getString(R.string.no_res_remove).toLowerCase());
            removeCats.setVisibility(View.VISIBLE);
            VectorDrawableCompat drawableClear = VectorDrawableCompat.create(getResources(), R.drawable.ic_remove_filter, removeCats.getContext().getTheme());
            removeCats.setCompoundDrawablesWithIntrinsicBounds(drawableClear, null, null, null);
            removeCats.setCompoundDrawablePadding((int) (getResources().getDimension(R.dimen.dp8)));
            removeCats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the category selection; the chips are redrawn so their highlight
                    // matches, except in folder layout where they are hidden.
                    categoryFilter.selectCategory((Folder) null);
                    if (!AppPreferences.folderLayout) {
                        populateCategoryChips();
                    }
                    selectedTags = new ArrayList<>();
                    AppPreferences.selectedItemsAlt = new ArrayList<>();
                    labelsContainer.setVisibility(View.GONE);
                    removeCats.setVisibility(View.GONE);

                    enablePrivateMode = false;
                    // The toggle views are bound only when their rows are shown, so each refresh
                    // is guarded by the same condition used to bind it.
                    if (AppPreferences.showPrivateNotes) {
                        refreshPrivateToggle();
                    }
                    enableStarToggle = false;
                    if (!hideStars) {
                        refreshStarToggle();
                    }
                    mediaTextSelected = false;
                    mediaPhotosSelected = false;
                    mediaVideosSelected = false;
                    mediaAudioSelected = false;
                    mediaFilesSelected = false;
                    // Collapses the media rows, then resets the header to the collapsed summary,
                    // which now reads as any media.
                    collapseMediaRows();
                    syncMediaCheckBoxes();
                }
            });
        }

        // Options to specify the content of the filters.
        if (AppPreferences.folderLayout) {
            dialogBody.findViewById(R.id.filter_cats_container).setVisibility(View.GONE);
        }
        if (selectedTags.isEmpty()) {
            tagScroll.setVisibility(View.GONE);
        } else {
            // Each tag chip removes itself and its tag when clicked; the tag strip is hidden once
            // the last tag is gone.
            for (String tag : selectedTags) {
                FrameLayout catView = CategorySelector.createTagView(getActivity(), tag);
                catView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        labelsContainer.removeView(v);
                        // The String cast selects List.remove(Object), so the entry equal to the
                        // chip's view tag is removed rather than one chosen by index.
                        selectedTags.remove((String) v.getTag());
                        if (selectedTags.isEmpty()) {
                            tagScroll.setVisibility(View.GONE);
                        }
                    }
                });
                labelsContainer.addView(catView);
            }
        }
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save filters to use in next activity.
                Globals.SelectedCategoryIds = categoryFilter.getSelectedIdsAsString();
                AppPreferences.setSelectedItems(true, selectedTags);
                Globals.pendingPrivateOnly = enablePrivateMode;
                Globals.pendingStarsOnly = enableStarToggle;
                Globals.sortOrder = sortOrder;
                // Packs the five media flags as decimal digits; for example text and files give
                // 10001, which the reset branch later unpacks.
                Globals.pendingMediaFilter = toInt(mediaTextSelected) * 10000
                        + toInt(mediaPhotosSelected) * 1000
                        + toInt(mediaVideosSelected) * 100
                        + toInt(mediaAudioSelected) * 10
                        + toInt(mediaFilesSelected);

                // Start the activity and close the dialog.
                Intent i = new Intent(a, ActivityTagSearch.class);
                // Started from the activity with request code 6, so the result is delivered to the
                // activity; the dialog closes right after.
                a.startActivityForResult(i, 6);
                getDialog().dismiss();
            }
        });

        View privateRow = dialogBody.findViewById(R.id.filter_private);
        // lockIcon and lockCheckBox are bound only in this branch, so refreshPrivateToggle may run
        // only when private notes are shown.
        if (AppPreferences.showPrivateNotes) {
            lockIcon = dialogBody.findViewById(R.id.filter_private_icon);
            lockCheckBox = dialogBody.findViewById(R.id.filter_private_checkbox);
            refreshPrivateToggle();
            privateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enablePrivateMode = !enablePrivateMode;
                    refreshPrivateToggle();
                }
            });
        } else {
            privateRow.setVisibility(View.GONE);
        }

        View starRow = dialogBody.findViewById(R.id.filter_star);
        // Star views stay unbound while hidden, matching the guard used before each
        // refreshStarToggle call.
        if (hideStars) {
            starRow.setVisibility(View.GONE);
        } else {
            starIcon = dialogBody.findViewById(R.id.filter_star_icon);
            starCheckBox = dialogBody.findViewById(R.id.filter_star_checkbox);
            refreshStarToggle();
            starRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableStarToggle = !enableStarToggle;
                    refreshStarToggle();
                }
            });
        }

        mediaHeader = dialogBody.findViewById(R.id.filter_media_header);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text row's visibility stands for the whole group, because all five rows are
                // always shown and hidden together.
                if (mediaTextRow.getVisibility() == View.VISIBLE) {
                    updateMediaSummary(false);
                    collapseMediaRows();
                } else {
                    // While expanded, the header drops the selection list, since the checkboxes
                    // themselves are visible.
                    updateMediaSummary(true);
                    mediaMoreIcon.setImageResource(R.drawable.ic_less);
                    mediaTextRow.setVisibility(View.VISIBLE);
                    mediaPhotosRow.setVisibility(View.VISIBLE);
                    mediaVideosRow.setVisibility(View.VISIBLE);
                    mediaAudioRow.setVisibility(View.VISIBLE);
                    mediaFilesRow.setVisibility(View.VISIBLE);
                }
            }
        });
        // Sets the collapsed header and each checkbox from the state loaded above.
        syncMediaCheckBoxes();
        // Each row toggles its flag and mirrors it in its checkbox; the header summary is
        // recomputed only when the group collapses.
        mediaTextRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaTextSelected = !mediaTextSelected;
                mediaTextCheckBox.setChecked(mediaTextSelected);
            }
        });
        mediaPhotosRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPhotosSelected = !mediaPhotosSelected;
                mediaPhotosCheckBox.setChecked(mediaPhotosSelected);
            }
        });
        mediaVideosRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaVideosSelected = !mediaVideosSelected;
                mediaVideosCheckBox.setChecked(mediaVideosSelected);
            }
        });
        mediaAudioRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaAudioSelected = !mediaAudioSelected;
                mediaAudioCheckBox.setChecked(mediaAudioSelected);
            }
        });
        mediaFilesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaFilesSelected = !mediaFilesSelected;
                mediaFilesCheckBox.setChecked(mediaFilesSelected);
            }
        });

        // Setup orderby options.
        View orderByButton = dialogBody.findViewById(R.id.orderby_more);
        orderBySummary = dialogBody.findViewById(R.id.orderby_summary);
        // sortOrder indexes AppPreferences.orderByLabels, so it must lie within that array.
        orderBySummary.setText(getString(R.string.filter_order, AppPreferences.orderByLabels[sortOrder]));
        orderMoreIcon = dialogBody.findViewById(R.id.orderby_more_icon);
        orderByContainer = dialogBody.findViewById(R.id.orderby_container);
        // Sort options start collapsed, with the current sort label shown in the summary.
        orderByContainer.setVisibility(View.GONE);
        selectedDate = dialogBody.findViewById(R.id.orderby_date_new);
        ob_cat_pop = dialogBody.findViewById(R.id.orderby_cat_pop);
        ob_cat_name = dialogBody.findViewById(R.id.orderby_cat_name);
        ob_date_old = dialogBody.findViewById(R.id.orderby_date_old);
        ob_title_alpha = dialogBody.findViewById(R.id.orderby_title_alpha);
        ob_custom = dialogBody.findViewById(R.id.orderby_custom);
        // Must be assigned before selectSortOrder, which deactivates the previous row first.
        selectedView = selectedDate;

        orderByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding blanks the label in the summary and scrolls to the bottom; collapsing
                // restores the current sort label and the more icon.
                if (orderByContainer.getVisibility() == View.GONE) {
                    orderMoreIcon.setImageResource(R.drawable.ic_less);
                    orderByContainer.setVisibility(View.VISIBLE);
                    orderBySummary.setText(getString(R.string.filter_order, ""));
                    // Delayed by 100 ms so the scroll runs after the newly visible options have
                    // had a chance to be laid out.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    }, 100);
                } else {
                    orderMoreIcon.setImageResource(R.drawable.ic_more);
                    orderByContainer.setVisibility(View.GONE);
                    orderBySummary.setText(getString(R.string.filter_order, AppPreferences.orderByLabels[sortOrder]));
                }
            }
        });
        // Highlights the row that matches the loaded sortOrder.
        selectSortOrder(sortOrder);

        // Assign the callbacks for each sort order option.
        View.OnClickListener sortCallback = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option is a LinearLayout whose first child carries the sort index as a
                // numeric string tag; a non-numeric tag makes parseInt throw
                // NumberFormatException.
                LinearLayout parent = (LinearLayout) view;
                View child = parent.getChildAt(0);
                int i = Integer.parseInt((String) child.getTag());
                selectSortOrder(i);
            }
        };
        selectedDate.setOnClickListener(sortCallback);
        ob_date_old.setOnClickListener(sortCallback);
        ob_title_alpha.setOnClickListener(sortCallback);
        ob_custom.setOnClickListener(sortCallback);
        // In folder layout the two category options get no listener as well as being hidden.
        if (AppPreferences.folderLayout) { // Remove unavailable orderby options.
            ob_cat_pop.setVisibility(View.GONE);
            ob_cat_name.setVisibility(View.GONE);
        } else {
            ob_cat_pop.setOnClickListener(sortCallback);
            ob_cat_name.setOnClickListener(sortCallback);
        }

        TextView negativeButton = dialogBody.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points categoryFilter back at the reference from setCategoryFilter and clears
                // the pending category, tag, sort and private values kept in Globals and
                // AppPreferences.
                categoryFilter = savedCategoryFilter;
                // Cancel filters that may have been manually assigned.
                AppPreferences.selectedItemsAlt = new ArrayList<>();
                Globals.SelectedCategoryIds = "";
                Globals.sortOrder = 0;
                Globals.pendingPrivateOnly = false;
                getDialog().dismiss();
            }
        });

        TextView confirmButton = dialogBody.findViewById(R.id.dialog_button_positive);
        confirmButton.setText(R.string.filter);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the working state; only here are the choices written to the committed
                // fields that the default branch of onCreateDialog reads next time.
                AppPreferences.setIntPref(getContext(), 1, sortOrder);
                AppPreferences.setSelectedItems(false, selectedTags);
                AppPreferences.privateOnly = enablePrivateMode;
                Globals.starsOnly = enableStarToggle;
                // getMediaFilterQuery's flags in order: text, photos, videos, audio, files.
                AppPreferences.filterNoMedia = mediaTextSelected;
                AppPreferences.filterOtherMedia = mediaPhotosSelected;
                AppPreferences.filterPhotos = mediaVideosSelected;
                AppPreferences.filterVideos = mediaAudioSelected;
                AppPreferences.filterFiles = mediaFilesSelected;

                // listener is set in onAttach; the host is notified before the dialog is
                // dismissed.
                listener.onConfirm(CategoryDialog.this);
                getDialog().dismiss();
            }
        });

        builder.setView(dialogBody);
        // The custom title layout replaces the builder's default title view.
        ViewGroup title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(getString(R.string.filters_title));
        builder.setCustomTitle(title);

        return builder.create();
    }

    /**
     * Helper method to hide the layouts of media filter options and reset their button icon.
     */
    private void collapseMediaRows() {
        mediaMoreIcon.setImageResource(R.drawable.ic_more);
        mediaTextRow.setVisibility(View.GONE);
        mediaPhotosRow.setVisibility(View.GONE);
        mediaVideosRow.setVisibility(View.GONE);
        mediaAudioRow.setVisibility(View.GONE);
        mediaFilesRow.setVisibility(View.GONE);
    }

    /**
     * Lays out the category chips in the dialog and toggles their selection on click.
     * A selected chip is highlighted with the folder's colors; a deselected one gets
     * the plain background and a text color depending on the settings.
     */
    private void populateCategoryChips() {
        // Needs the created dialog to find the container, so it is called from onResume and the
        // remove link rather than from onCreateDialog.
        final LinearLayout container = getDialog().findViewById(R.id.filter_cats_container);

        DisplayMetrics metrics = new DisplayMetrics();
        final Resources resources = context.getResources();
        final Window window = getDialog().getWindow();
        // Without a window nothing is laid out and the chips get no listeners.
        if (window != null) {
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            // Width is the larger of a fixed width and dialog_ptj percent of the screen width,
            // minus three 16dp margins; a 1080 px screen with dialog_ptj 90 gives 972, and with
            // dp16Px at 48 leaves 828 when the fixed width is smaller.
            int dialogWidth = (int) Math.max(resources.getDimension(R.dimen.dialog_width), resources.getDimension(R.dimen.dialog_ptj) * screenWidth / 100);
            dialogWidth -= AppPreferences.dp16Px * 3;

            // Wider dialog in landscape.
            if (screenWidth > metrics.heightPixels) {
                // In landscape the margins come off five sixths of the screen before the max, so
                // the fixed width acts as a floor; a 1920 px wide screen with dp16Px 48 gives 1600
                // - 144 = 1456.
                dialogWidth = (int) Math.max(resources.getDimension(R.dimen.dialog_width), screenWidth * 5 / 6f - AppPreferences.dp16Px * 3);
            }

            // Lays the chips out to fit the computed width, keeping the more container's current
            // expanded state.
            categoryFilter.layoutCategories(null, container, dialogWidth, false, categoryFilter.isMoreContainerVisible());
            for (FrameLayout catView : categoryFilter.getButtonViews()) {
                final TextView label = (TextView) catView.getChildAt(0);
                // The label tag holds three characters before the folder id; a tag of any other
                // form makes parseInt throw.
                int columnId = Integer.parseInt(label.getTag().toString().substring(3));
                final Folder folder = FolderCache.getFolder(columnId);
                catView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mutate() gives this chip its own drawable state, so recolouring it does
                        // not change other views sharing the same background.
                        GradientDrawable drawableCat = (GradientDrawable) label.getBackground().getCurrent().mutate();
                        // The activated state marks a selected chip: clicking it deselects it,
                        // restores the outlined look with the larger elevation and drops its row
                        // id; clicking an inactive chip fills it with the folder's light colour
                        // and adds its row id.
                        if (v.isActivated()) {
                            v.setActivated(false);
                            drawableCat.setColor(colorText);
                            drawableCat.setStroke((int) resources.getDimension(R.dimen.cat_stroke), folder.getThemeColor());
                            label.setBackground(drawableCat);
                            androidx.core.view.ViewCompat.setElevation(v, resources.getDimension(R.dimen.dp3));
                            categoryFilter.removeSelectedId(folder.getRowId());
                            if (AppPreferences.nightMode) {
                                label.setTextColor(colorTextNormal);
                            } else {
                                label.setTextColor(colorTextList);
                            }
                        } else {
                            v.setActivated(true);
                            drawableCat.setColor(folder.getColorLight());
                            drawableCat.setStroke((int) resources.getDimension(R.dimen.cat_stroke), folder.getStrokeColor());
                            label.setBackground(drawableCat);
                            androidx.core.view.ViewCompat.setElevation(v, resources.getDimension(R.dimen.dp1));
                            categoryFilter.addSelectedId(folder.getRowId());
                            // A selected chip changes its text color only when nightMode is
                            // set. Otherwise it keeps the color it already had.
                            if (AppPreferences.nightMode) {
                                label.setTextColor(colorTextList);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns a flag into one decimal digit for packing the media filter.
     */
    private int toInt(boolean b) {
        if (b) {
            return 1;
        }
        return 0;
    }

    /**
     * True when any media type is checked; decides whether the remove link is shown.
     */
    private boolean hasMediaFilter() {
        return mediaTextSelected || mediaPhotosSelected || mediaVideosSelected || mediaAudioSelected || mediaFilesSelected;
    }

    /**
     * starIcon and starCheckBox exist only when hideStars is false, so callers check that first.
     */
    private void refreshStarToggle() {
        starCheckBox.setChecked(enableStarToggle);
        if (enableStarToggle) {
            starIcon.setImageResource(R.drawable.ic_star);
        } else {
            starIcon.setImageResource(R.drawable.ic_star_off);
        }
    }

    /**
     * lockIcon and lockCheckBox exist only when private notes are shown, so callers check that
     * first.
     */
    private void refreshPrivateToggle() {
        lockIcon.setActivated(enablePrivateMode);
        lockCheckBox.setChecked(enablePrivateMode);
    }

    /**
     * Resets the header to the collapsed summary and sets every checkbox from its flag, without
     * touching row visibility.
     */
    private void syncMediaCheckBoxes() {
        updateMediaSummary(false);
        mediaTextCheckBox.setChecked(mediaTextSelected);
        mediaPhotosCheckBox.setChecked(mediaPhotosSelected);
        mediaVideosCheckBox.setChecked(mediaVideosSelected);
        mediaAudioCheckBox.setChecked(mediaAudioSelected);
        mediaFilesCheckBox.setChecked(mediaFilesSelected);
    }

    /**
     * Collapsed, the title gets the checked names in the fixed order text, photos, videos, audio,
     * files, joined by a comma and space, or the any-media string if none; photos and files give
     * the photos string, ", ", then the files string. Expanded, it gets an empty string.
     */
    private void updateMediaSummary(boolean expanded) {
        String selected = "";
        if (!expanded) {
            if (mediaTextSelected) {
                selected += getString(R.string.filter_media_text);
            }
            if (mediaPhotosSelected) {
                if (!selected.isEmpty()) {
                    selected += ", ";
                }
                selected += getString(R.string.filter_media_photos);
            }
            if (mediaVideosSelected) {
                if (!selected.isEmpty()) {
                    selected += ", ";
                }
                selected += getString(R.string.filter_media_videos);
            }
            if (mediaAudioSelected) {
                if (!selected.isEmpty()) {
                    selected += ", ";
                }
                selected += getString(R.string.filter_media_audio);
            }
            if (mediaFilesSelected) {
                if (!selected.isEmpty()) {
                    selected += ", ";
                }
                selected += getString(R.string.filter_media_files);
            }
            if (selected.isEmpty()) {
                selected = getString(R.string.filter_media_any);
            }
        }
        mediaHeader.setText(getString(R.string.filter_media_title, selected));
    }

    /**
     * Stores the index and moves the highlight: 0 to orderby_date_new, 1 to orderby_cat_pop, 2 to
     * orderby_cat_name, 3 to orderby_date_old, 4 to orderby_title_alpha, 5 to orderby_custom; any
     * other value is still stored but leaves no row activated.
     */
    private void selectSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        selectedView.setActivated(false);
        switch (sortOrder) {
            case 0:
                selectedDate.setActivated(true);
                selectedView = selectedDate;
                break;
            case 3:
                ob_date_old.setActivated(true);
                selectedView = ob_date_old;
                break;
            case 5:
                ob_custom.setActivated(true);
                selectedView = ob_custom;
                break;
            case 1:
                ob_cat_pop.setActivated(true);
                selectedView = ob_cat_pop;
                break;
            case 2:
                ob_cat_name.setActivated(true);
                selectedView = ob_cat_name;
                break;
            case 4:
                ob_title_alpha.setActivated(true);
                selectedView = ob_title_alpha;
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chips are built here because their container is found through getDialog(), which returns
        // the dialog only after onCreateDialog has returned; in folder layout the container is
        // hidden and skipped.
        if (!AppPreferences.folderLayout) {
            populateCategoryChips();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Media flags use the same digit packing that the Bundle branch of onCreateDialog unpacks;
        // sortOrder and tags are not written.
        outState.putString(KEY_SELECTED_CATEGORIES, categoryFilter.getSelectedIdsAsString());
        outState.putInt(KEY_MEDIA, toInt(mediaTextSelected) * 10000
                + toInt(mediaPhotosSelected) * 1000
                + toInt(mediaVideosSelected) * 100
                + toInt(mediaAudioSelected) * 10
                + toInt(mediaFilesSelected));
        outState.putBoolean(KEY_PRIVATE_ONLY, enablePrivateMode);
        outState.putBoolean(KEY_STARS_ONLY, enableStarToggle);
    }

    /**
     * Both fields get the same reference; call before the dialog is created, since the reset
     * branch of onCreateDialog relies on categoryFilter being set.
     */
    public void setCategoryFilter(CategorySelector filter) {
        categoryFilter = filter;
        savedCategoryFilter = categoryFilter;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Attaching fails with a ClassCastException naming the activity when it does not
            // implement FilterListener, so the confirm button can call listener without a null
            // check.
            listener = (FilterListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
