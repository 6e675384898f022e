/*
 * Turns the folders held in FolderCache into styled category buttons and tag chips, and tracks
 * which folder ids are chosen. Two selections are kept side by side: a single-select id
 * (selectedId, starting at 1) and a multi-select id list (selectedIds). The constructor fills
 * FolderCache from NotesDatabase when it is empty, so later lookups by id have data to read.
 * layoutCategories reads both selections and builds one button per folder through
 * createCategoryButton. It packs the buttons into horizontal rows by measured width and moves rows
 * past the first two into a collapsible container with show-more and show-less toggles.
 */
package com.belrafen.notes.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.belrafen.notes.NotesDatabase;
import com.belrafen.notes.R;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.MediaSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and styles category and tag buttons, lays out the category rows
 * with a "more" container for the rows beyond the first two, and keeps
 * the selected category state.
 */
public class CategorySelector {

    /**
     * Context used for every inflate, color and drawable lookup in the instance methods; it is set
     * once in the constructor.
     */
    private Context context;

    // Returns a ImageView button, that provides the user with a way to
    // show all remaining categories, that will not fit on the first two lines.
    private FrameLayout inflateUnfoldButton() {
        // Inflated without a parent, so the caller decides where it goes; layoutCategories uses it
        // for both the show-more and the show-less toggle, swapping the image for the latter.
        return (FrameLayout) View.inflate(context, R.layout.btn_unfold, null);
    }

    // the selected category/tag as in folder/tag list
    private int selectedId;

    // single select
    public Folder getSelectedCategory() { return FolderCache.getFolder(selectedId); }

    /**
     * Returns the selected folder's background color, or -1 when FolderCache has no folder for
     * selectedId.
     */
    public int getSelectedCategoryNumber() {
        final Folder category = FolderCache.getFolder(selectedId);
        return category != null ? category.getBgColor() : -1;
    }

    public int getSelectedId() { return this.selectedId; }

    public String getSelectedIdString() { return String.valueOf(this.selectedId); }

    // multi select
    private List<Integer> selectedIds;

    /**
     * Resolves each selected id through FolderCache in list order and, as a side effect, drops ids
     * whose folder no longer exists. For example, ids [3, 7, 9] with folder 7 gone return folders
     * 3 and 9 and leave selectedIds as [3, 9].
     */
    public List<Folder> getSelectedCategories() {
        final List<Folder> selectedCategories = new ArrayList<> (this.selectedIds.size());
        // Stale ids are collected first and removed after the loop, because removing from
        // selectedIds inside the for-each loop would throw ConcurrentModificationException.
        final List<Integer> idsToRemove = new ArrayList<>();
        for (int selectedListId : this.selectedIds) {
            final Folder category = FolderCache.getFolder(selectedListId);
            if (category == null) {
                idsToRemove.add(selectedListId);
                continue;
            }
            selectedCategories.add(category);
        }
        // Clean up ids that have no folder.
        if (!idsToRemove.isEmpty()) {
            for (Integer staleId : idsToRemove) {
                // staleId is an Integer, so List.remove(Object) deletes that value rather than the
                // element at that index.
                selectedIds.remove(staleId);
            }
        }
        return selectedCategories;
    }

    /**
     * Joins the row ids of the selected folders that still exist with semicolons, e.g. "3;9", and
     * returns the empty string when none remain; parseSelectedIds reads this same format back.
     */
    public String getSelectedIdsAsString() {
        final StringBuilder builder = new StringBuilder();
        for (Folder folder : this.getSelectedCategories()) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(folder.getRowId());
        }
        return builder.toString();
    }

    public boolean hasSelectedIds() {
        // Checks only the raw list, so ids whose folders were deleted still count until
        // getSelectedCategories prunes them.
        return (this.selectedIds != null && !this.selectedIds.isEmpty());
    }

    public boolean isMoreContainerVisible() {
        // False before layoutCategories has run, and also after a layout that needed neither extra
        // rows nor a separate "+" row, because that path sets the container to null.
        return (mMoreCatsContainer != null && mMoreCatsContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Reset selection to default (category 1) without recreating this instance.
     */
    public void resetSelection() {
        this.selectedId = 1;
    }

    /**
     * Every category button from the last layoutCategories call, in layout order, including those
     * placed in the hidden container; a new list is made on each call.
     */
    private List<FrameLayout> buttonViews;

    public List<FrameLayout> getButtonViews() {
        return this.buttonViews;
    }

    public void setSelectedId(int newSelectedId) {
        this.selectedId = newSelectedId;
    }

    /**
     * Holds the rows that stay hidden until the show-more toggle is pressed; rebuilt on each
     * layoutCategories call.
     */
    private LinearLayout mMoreCatsContainer = null;
    /**
     * The "+" button, built only when layoutCategories is called with showMoreButton true; exposed
     * through getMoreButton.
     */
    private FrameLayout mMoreCatsButton = null;
    /**
     * Toggle appended to the second visible row; pressing it reveals the container.
     */
    private FrameLayout mShowMoreButton = null;
    /**
     * Toggle appended to the container's last row; it is only built when the container has more
     * than one row.
     */
    private FrameLayout mShowLessButton = null;

    /**
     * Creates a category button, styled as selected or not, in normal or small size.
     */
    private FrameLayout createCategoryButton(Folder folder, boolean selected, boolean smallSize) {
        // Frame and label both carry the tag "cat" followed by the folder row id, e.g. "cat5" for
        // folder 5.
        final FrameLayout categoryFrame = (FrameLayout) View.inflate(this.context, R.layout.btn_cat, null);
        categoryFrame.setTag("cat" + folder.getRowId());
        final TextView categoryLabel = categoryFrame.findViewById(R.id.awe_cat_button);
        categoryLabel.setTag("cat" + folder.getRowId());
        // A generated id replaces the layout's id, so several buttons inflated into one parent
        // don't share a view id.
        categoryLabel.setId(NoteUtils.generateViewId());
        categoryLabel.setText(folder.getName());
        // Text color changes only in night mode; in day mode the layout's own text color stays.
        if (AppPreferences.nightMode) {
            if (selected) {
                categoryLabel.setTextColor(ContextCompat.getColor(this.context, R.color.textDarkGray));
            } else {
                categoryLabel.setTextColor(ContextCompat.getColor(this.context, R.color.textNormal));
            }
        }
        categoryLabel.setPressed(false);
        categoryFrame.setActivated(selected);
        categoryLabel.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_cat));
        // getCurrent() takes the drawable in use for the current state, and mutate() gives this
        // button its own copy of that drawable's state, so recoloring it leaves other views loaded
        // from button_cat unchanged.
        GradientDrawable categoryDrawable = (GradientDrawable) categoryLabel.getBackground().getCurrent().mutate();
        int strokeWidth = AppPreferences.dp4Px;
        int verticalPadding = AppPreferences.dp12Px;
        int horizontalPadding = AppPreferences.dp14Px;
        // Small buttons, used by the multi-select layout, get a thinner stroke, less padding and
        // smaller text: stroke dp4Px becomes dp3Px, and padding dp12Px/dp14Px becomes
        // dp10Px/dp12Px.
        if (smallSize) {
            strokeWidth = AppPreferences.dp3Px;
            verticalPadding = AppPreferences.dp10Px;
            horizontalPadding = AppPreferences.dp12Px;
            categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp15Px);
        }
        // Selected buttons are filled with the folder's light color and outlined in its stroke
        // color; unselected ones are filled with colorBlanco and outlined in the folder's theme
        // color.
        if (selected) {
            categoryDrawable.setColor(folder.getColorLight());
            categoryDrawable.setStroke(strokeWidth, folder.getStrokeColor());
        } else {
            categoryDrawable.setColor(ContextCompat.getColor(this.context, R.color.colorBlanco));
            categoryDrawable.setStroke(strokeWidth, folder.getThemeColor());
        }
        // Setting the extracted gradient itself as the background means the label keeps this one
        // look from now on, whatever states the original resource defined.
        categoryLabel.setBackground(categoryDrawable);
        categoryLabel.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Elevation is added only in day mode.
        if (!AppPreferences.nightMode) {
            ViewCompat.setElevation(categoryLabel, AppPreferences.dp3Px);
        }
        return categoryFrame;
    }

    /**
     * Compares against the single-select id only; selectedIds is not consulted.
     */
    public boolean isNotSelected(final int folderId) {
        return this.selectedId != folderId;
    }

    /**
     * Creates a delete (trash) button view.
     */
    public static ConstraintLayout createDeleteButton(Context context) {
        // Static, so a delete button can be built without a selector instance; it uses the same
        // mutate-and-recolor steps as the category buttons, so each delete button gets its own
        // background color.
        ConstraintLayout deleteButton = (ConstraintLayout) View.inflate(context, R.layout.btn_cat_icon_small, null);
        ImageView deleteIcon = deleteButton.findViewById(R.id.button_icon);
        deleteIcon.setImageResource(R.drawable.ic_delete);
        deleteIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorBlancoDark));
        deleteButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_icon_full));
        GradientDrawable deleteDrawable = (GradientDrawable)deleteButton.getBackground().getCurrent().mutate();
        // The fill is colorBlancoLight in night mode and textDarkGray in day mode.
        if (AppPreferences.nightMode) {
            deleteDrawable.setColor(ContextCompat.getColor(context, R.color.colorBlancoLight));
        } else {
            deleteDrawable.setColor(ContextCompat.getColor(context, R.color.textDarkGray));
        }
        deleteButton.setPadding(AppPreferences.dp1Px, AppPreferences.dp1Px, AppPreferences.dp1Px, AppPreferences.dp1Px);
        return deleteButton;
    }

    /**
     * Restyles an existing TextView as a selected, full-size category button: light fill, dp4Px
     * stroke, dp14Px/dp12Px padding, and elevation in both themes, whereas createCategoryButton
     * adds no elevation at night.
     */
    public void applyCategoryStyle(TextView textView, Folder folder) {
        textView.setText(folder.getName());
        textView.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_cat));
        GradientDrawable deleteDrawable = (GradientDrawable) textView.getBackground().getCurrent().mutate();
        deleteDrawable.setColor(folder.getColorLight());
        deleteDrawable.setStroke(AppPreferences.dp4Px, folder.getStrokeColor());
        textView.setBackground(deleteDrawable);
        textView.setPadding(AppPreferences.dp14Px, AppPreferences.dp12Px, AppPreferences.dp14Px, AppPreferences.dp12Px);
        ViewCompat.setElevation(textView, AppPreferences.dp3Px);
    }

    /**
     * Lays out the category buttons in rows in the provided container. Rows after
     * the first two go to a "more" container that can be shown and hidden.
     */
    public LinearLayout layoutCategories(Activity activity, LinearLayout linScrollView,
                                         int viewWidth, boolean showMoreButton, boolean showMoreRows) {
        // Everything from a previous layout is discarded: the container's children, the button
        // list and the hidden-rows container are all rebuilt.
        linScrollView.removeAllViews();
        buttonViews = new ArrayList<>();
        mMoreCatsContainer = new LinearLayout(context);
        mMoreCatsContainer.setOrientation(LinearLayout.VERTICAL);
        mMoreCatsContainer.setTag("moreCatsContainer");
        // Usable row width is the given view width minus the container margin; a button joins a
        // row only while that row's running width stays below this value.
        int maxWidth = viewWidth - AppPreferences.catContainerMarginPx;
        boolean usesTwoRows = false;
        int numberOfRows = 0;
        // width of linLayoutTemp
        int rowsTotalWidth = 0;
        // width of linLayoutNew
        int currentLineWidth = 0;
        // Two rows stay open at a time: linLayoutNew is the one being filled, and linLayoutTemp is
        // the previous one, which can still take a button that fits. A row is placed into the view
        // tree only when a further row has to start.
        LinearLayout linLayoutTemp = null;
        LinearLayout linLayoutNew = new LinearLayout(context);
        linLayoutNew.setOrientation(LinearLayout.HORIZONTAL);
        final List<Folder> categoriesToLoad = FolderCache.folders;
        // Selected folders come first, then every other cached folder in cache order, each once;
        // contains relies on Folder equality, and getSelectedCategories also prunes stale
        // multi-select ids here.
        final List<Folder> categoriesWithSelectedFirst = new ArrayList<>(
                this.getSelectedCategories());
        // Fallback: ensure selected category is in the list
        if (categoriesWithSelectedFirst.isEmpty() && this.getSelectedCategory() != null) {
            // When no multi-select id resolves to a folder, the single selected folder is put
            // first instead.
            categoriesWithSelectedFirst.add(this.getSelectedCategory());
        }
        for (Folder categoryAll : categoriesToLoad) {
            if (!categoriesWithSelectedFirst.contains(categoryAll)) {
                categoriesWithSelectedFirst.add(categoryAll);
            }
        }
        for (Folder folder : categoriesWithSelectedFirst) {
            if (folder != null) {
                // Without an activity (multi-select), folders with a note count of 0 or less are
                // left out.
                if (folder.getNoteCount() > 0 || activity != null) {
                    FrameLayout linSelCatButton;
                    // single select
                    if (activity != null) {
                        // Single select compares the row id with selectedId and uses full-size
                        // buttons; multi select checks selectedIds and uses small buttons.
                        boolean selected = this.selectedId == folder.getRowId();
                        linSelCatButton = createCategoryButton(folder, selected, false);
                    } else { // multi select, small buttons
                        boolean selected = this.selectedIds.contains(folder.getRowId());
                        linSelCatButton = createCategoryButton(folder, selected, true);
                    }
                    // measure(0, 0) passes UNSPECIFIED specs, so the button reports its natural
                    // width before it is attached to any parent.
                    linSelCatButton.measure(0, 0);
                    int tmpWidth = linSelCatButton.getMeasuredWidth();
                    // The previous row is tried first, then the current one. With maxWidth 1000,
                    // previous row at 700 and current row at 300, a 250-wide button joins the
                    // previous row (950 < 1000), while a 350-wide one goes to the current row (650
                    // < 1000).
                    if (linLayoutTemp != null && rowsTotalWidth + tmpWidth < maxWidth) {
                        rowsTotalWidth += tmpWidth;
                        // dp12Px is counted as a gap after each button, so the running widths
                        // include one gap per button.
                        rowsTotalWidth += AppPreferences.dp12Px;
                        linLayoutTemp.addView(linSelCatButton);
                    } else if (currentLineWidth + tmpWidth < maxWidth) {
                        currentLineWidth += tmpWidth;
                        currentLineWidth += AppPreferences.dp12Px;
                        linLayoutNew.addView(linSelCatButton);
                    } else {
                        // Neither open row has room, so the previous row is committed, the current
                        // row becomes the previous one, and a fresh row starts with this button.
                        // On the first overflow linLayoutTemp is still null, so nothing is
                        // committed yet.
                        if (linLayoutTemp != null) {
                            numberOfRows++;
                            // if we first added two rows to linScrollView, we must add the following to
                            // the more cats container, where more rows can be added later
                            if (numberOfRows < 3) {
                                linScrollView.addView(linLayoutTemp);
                            }
                            else {
                                mMoreCatsContainer.addView(linLayoutTemp);
                            }
                        }
                        linLayoutTemp = linLayoutNew;
                        rowsTotalWidth = currentLineWidth;
                        linLayoutNew = new LinearLayout(context);
                        linLayoutNew.setOrientation(LinearLayout.HORIZONTAL);
                        linLayoutNew.addView(linSelCatButton);
                        currentLineWidth = tmpWidth;
                        currentLineWidth += AppPreferences.dp12Px;
                    }
                    buttonViews.add(linSelCatButton);
                }
            }
        }
        // True once two rows have been committed to linScrollView, meaning the rows still open
        // come after the first two.
        if (mMoreCatsContainer.getChildCount() > 0 || numberOfRows >= 2) {
            usesTwoRows = true;
        }
        // add the "+" button
        if (showMoreButton) {
            // Built from the same btn_cat layout as the category buttons, but styled with bold
            // 28sp "+" text, an accent-colored stroke and a fill that depends on the theme.
            mMoreCatsButton = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
            TextView categoryLabel = (TextView) mMoreCatsButton.getChildAt(0);
            categoryLabel.setId(NoteUtils.generateViewId());
            categoryLabel.setText("+");
            categoryLabel.setTypeface(null, Typeface.BOLD);
            categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp28Px);
            categoryLabel.setTextColor(AppPreferences.resolveColorAttr(context, R.attr.themeColorAccent));
            categoryLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
            GradientDrawable cat_bg_drawable = (GradientDrawable) categoryLabel.getBackground().getCurrent().mutate();
            // Night mode fills with the primary theme color, day mode with the tag background
            // color.
            int bg_color = AppPreferences.nightMode
                ? R.attr.themeColorPrimary : R.attr.themeColorTagBg;
            cat_bg_drawable.setColor(AppPreferences.resolveColorAttr(context, bg_color));
            cat_bg_drawable.setStroke(AppPreferences.dp4Px, AppPreferences.resolveColorAttr(context, R.attr.themeColorAccent));
            categoryLabel.setBackground(cat_bg_drawable);
            categoryLabel.setPadding(AppPreferences.dp15Px, AppPreferences.dp3Px,
                AppPreferences.dp15Px, AppPreferences.dp4Px);
            // View.setElevation needs API 21 (LOLLIPOP), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                categoryLabel.setElevation(AppPreferences.dp3Px);
            }
            // The "+" joins the last open row if it fits within maxWidth minus dp10Px;
            // showMoreButton is then cleared, so the branches below don't place it a second time.
            linLayoutNew.measure(0, 0);
            mMoreCatsButton.measure(0, 0);
            if (linLayoutNew.getMeasuredWidth() + mMoreCatsButton.getMeasuredWidth() < maxWidth - AppPreferences.dp10Px) {
                linLayoutNew.addView(mMoreCatsButton);
                showMoreButton = false;
            }
        }
        // Extra-rows layout: both open rows go into the hidden container, and a show-more toggle
        // is appended to the second visible row.
        if (usesTwoRows) {
            if (linLayoutTemp != null) {
                mMoreCatsContainer.addView(linLayoutTemp);
            }
            if (linLayoutNew.getChildCount() > 0) {
                mMoreCatsContainer.addView(linLayoutNew);
            }
            if (showMoreButton) {
                LinearLayout moreButtonRow = new LinearLayout(context);
                moreButtonRow.setOrientation(LinearLayout.HORIZONTAL);
                moreButtonRow.addView(mMoreCatsButton);
                mMoreCatsContainer.addView(moreButtonRow);
            }
            // Child 1 exists here, because usesTwoRows means at least two rows were committed to
            // the container, which was emptied at the start.
            LinearLayout last = (LinearLayout) linScrollView.getChildAt(1);
            View lastChild = last.getChildAt(last.getChildCount() - 1);
            FrameLayout lastCatView;
            // Exact class comparison rather than instanceof, so any view in that position that is
            // not a plain FrameLayout is passed over in favor of the view before it.
            if (lastChild.getClass().equals(FrameLayout.class)) {
                lastCatView = (FrameLayout) lastChild;
            } else {
                lastCatView = (FrameLayout) last.getChildAt(last.getChildCount() - 2);
            }
            mShowMoreButton = inflateUnfoldButton();
            mShowMoreButton.setTag("show more");

            // If row plus toggle plus dp10Px would exceed maxWidth, the row's last category is
            // hidden to make room. Showing more brings it back, and showing less hides it again
            // through finalShowLastButton.
            last.measure(0, 0);
            mShowMoreButton.measure(0, 0);
            boolean showLastButton = false;
            if (last.getMeasuredWidth() + mShowMoreButton.getMeasuredWidth() + AppPreferences.dp10Px > maxWidth) {
                showLastButton = true;
                lastCatView.setVisibility(View.GONE);
            }
            // Effectively final copy that the anonymous show-less listener can capture.
            boolean finalShowLastButton = showLastButton;
            mShowMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the soft keyboard, then hides this toggle and shows both the
                    // space-hidden category and the extra rows; the show-less listener reverses
                    // each step.
                    hideKeyboard(activity);
                    v.setVisibility(View.GONE);
                    lastCatView.setVisibility(View.VISIBLE);
                    mMoreCatsContainer.setVisibility(View.VISIBLE);
                }
            });

            last.addView(mShowMoreButton);
            // A show-less toggle is added only when the container holds more than one row.
            if (mMoreCatsContainer.getChildCount() > 1) {
                mShowLessButton = inflateUnfoldButton();
                ((ImageView) mShowLessButton.getChildAt(0)).setImageResource(R.drawable.ic_less);
                mShowLessButton.setTag("show less");
                mShowLessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(activity);
                        mShowMoreButton.setVisibility(View.VISIBLE);
                        if (finalShowLastButton) {
                            lastCatView.setVisibility(View.GONE);
                        }
                        mMoreCatsContainer.setVisibility(View.GONE);
                    }
                });
                // The toggle goes at the end of the container's last row, or on a new row if it
                // would not fit there with the dp10Px margin.
                LinearLayout addLastRow = (LinearLayout) mMoreCatsContainer.getChildAt(mMoreCatsContainer.getChildCount() - 1);
                addLastRow.measure(0, 0);
                mShowLessButton.measure(0, 0);
                boolean createNewRow = false;
                if (addLastRow.getMeasuredWidth() + mShowLessButton.getMeasuredWidth() + AppPreferences.dp10Px > maxWidth) {
                    createNewRow = true;
                    addLastRow = new LinearLayout(context);
                    addLastRow.setOrientation(LinearLayout.HORIZONTAL);
                }
                addLastRow.addView(mShowLessButton);
                if (createNewRow) {
                    mMoreCatsContainer.addView(addLastRow);
                }
            }
            linScrollView.addView(mMoreCatsContainer);
            // With showMoreRows the layout starts expanded, in the same state as after pressing
            // show more; otherwise the container starts collapsed.
            if (showMoreRows) {
                mShowMoreButton.setVisibility(View.GONE);
                lastCatView.setVisibility(View.VISIBLE);
                mMoreCatsContainer.setVisibility(View.VISIBLE);
            }
            else {
                mMoreCatsContainer.setVisibility(View.GONE);
            }
        }
        else {     // only two lines of categories
            // At most three rows land here, all added directly: none or one committed earlier,
            // plus the two still open.
            if (linLayoutTemp != null) {
                linScrollView.addView(linLayoutTemp);
            }
            if (linLayoutNew.getChildCount() > 0) {
                linScrollView.addView(linLayoutNew);
            }
            // A "+" that did not fit on the last row gets its own row inside the container, which
            // is added visible.
            if (showMoreButton) {
                LinearLayout moreButtonRow = new LinearLayout(context);
                moreButtonRow.setOrientation(LinearLayout.HORIZONTAL);
                moreButtonRow.addView(mMoreCatsButton);
                mMoreCatsContainer.addView(moreButtonRow);
                linScrollView.addView(mMoreCatsContainer);
            }
            else {
                // With no extra rows and no separate "+" row, the container is dropped, so
                // isMoreContainerVisible reports false.
                mMoreCatsContainer = null;
            }
        }
        return linScrollView;
    }

    private void hideKeyboard(Activity activity) {
        // Does nothing for a null activity, which the multi-select layout passes, or when no view
        // has focus.
        if (activity != null) {
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Inflates a small category button, or restyles the given one.
     */
    public FrameLayout bindSmallCategory(FrameLayout linReturnLayout, int catNumber) {
        // Reuses the passed frame when there is one and restyles it instead of inflating a new
        // one; its tag is the Integer folder id, not the "cat" string that full-size buttons use.
        final Folder categoryAll = FolderCache.getFolder(catNumber);
        if (linReturnLayout == null) {
            linReturnLayout = (FrameLayout) View.inflate(context, R.layout.btn_cat_small, null);
        }
        linReturnLayout.setTag(catNumber);
        linReturnLayout.setId(NoteUtils.generateViewId());
        TextView textViewTemp = (TextView) linReturnLayout.getChildAt(0);
        textViewTemp.setText(categoryAll.getName());
        textViewTemp.setPressed(false);
        textViewTemp.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable cat_bg_drawableCopy = (GradientDrawable) textViewTemp.getBackground().getCurrent().mutate();
        cat_bg_drawableCopy.setColor(categoryAll.getColorLight());
        // Small buttons use a dp2Px stroke and tight padding: dp6Px left, dp5Px right, dp3Px top
        // and bottom.
        cat_bg_drawableCopy.setStroke(AppPreferences.dp2Px, categoryAll.getStrokeColor());
        textViewTemp.setBackground(cat_bg_drawableCopy);
        textViewTemp.setPadding(AppPreferences.dp6Px, AppPreferences.dp3Px, AppPreferences.dp5Px, AppPreferences.dp3Px);
        return linReturnLayout;
    }

    public FrameLayout inflateSmallCategory(LinearLayout linCat, int catNumber) {
        final Folder category = FolderCache.getFolder(catNumber);
        // Inflating with linCat as parent attaches the new button and returns linCat itself, so
        // the new button is its last child.
        final LinearLayout view = (LinearLayout) View.inflate(context, R.layout.btn_cat_small, linCat);
        FrameLayout linReturnLayout = (FrameLayout) view.getChildAt(view.getChildCount() - 1);
        linReturnLayout.setTag(catNumber);
        linReturnLayout.setId(NoteUtils.generateViewId());
        TextView textViewTemp = (TextView) linReturnLayout.getChildAt(0);
        textViewTemp.setText(category.getName());
        textViewTemp.setPressed(false);
        textViewTemp.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
        GradientDrawable cat_bg_drawableCopy = (GradientDrawable) textViewTemp.getBackground().getCurrent().mutate();
        cat_bg_drawableCopy.setColor(category.getColorLight());
        cat_bg_drawableCopy.setStroke(AppPreferences.dp2Px, category.getStrokeColor());
        textViewTemp.setBackground(cat_bg_drawableCopy);
        textViewTemp.setPadding(AppPreferences.dp6Px, AppPreferences.dp3Px, AppPreferences.dp5Px, AppPreferences.dp3Px);

        return linReturnLayout;
    }

    /**
     * Falls back to folder 1 when selectedId has no folder, and reloads FolderCache from the
     * database if folder 1 is missing too. Returns the light color in day mode and the theme color
     * in night mode.
     */
    public int getSelectedColor(Context context) {
        if (FolderCache.getFolder(selectedId) == null) {
            selectedId = 1;
            if (FolderCache.getFolder(selectedId) == null) {
                FolderCache.reload(NotesDatabase.getInstance(context));
            }
        }
        int return_color = FolderCache.getFolder(selectedId).getColorLight();
        return_color = AppPreferences.nightMode
            ? FolderCache.getFolder(selectedId).getThemeColor() : return_color;
        return return_color;
    }

    /**
     * Selection starts at folder 1 with an empty multi-select list. FolderCache is filled only
     * when it is null or empty, with each loaded folder also indexed by row id; otherwise the
     * shared cache is reused as it is.
     */
    public CategorySelector(Context cContext) {
        selectedId = 1;
        selectedIds = new ArrayList<>();
        this.context = cContext;
        if (FolderCache.folders == null || FolderCache.folders.isEmpty()) {
            FolderCache.folders = NotesDatabase.getInstance(context)
                .getCategories(null, null);
            for (Folder folder : FolderCache.folders) {
                FolderCache.foldersById.put(folder.getRowId(), folder);
            }
        }
    }

    /**
     * Replaces the multi-select list with this folder's id alone, or empties it for null;
     * selectedId is left unchanged.
     */
    public void selectCategory(Folder folder) {
        selectedIds = new ArrayList<>();
        if (folder != null) {
            selectedIds.add(folder.getRowId());
        }
    }

    /**
     * Reads the semicolon format written by getSelectedIdsAsString, so "3;9" becomes [3, 9]; null
     * or empty input clears the list. Duplicates are kept, and a non-numeric part makes
     * Integer.parseInt throw NumberFormatException after earlier ids are already added.
     */
    public void parseSelectedIds(String folderIds) {
        selectedIds = new ArrayList<>();
        if (folderIds == null || folderIds.isEmpty()) {
            return;
        }
        final String[] tmpSelectedIds = folderIds.split(";");
        for (String s : tmpSelectedIds) {
            selectedIds.add(Integer.parseInt(s));
        }
    }

    /**
     * Adds the id only if it is absent, so repeated calls keep a single entry; each Integer is
     * unboxed for ==, so values are compared.
     */
    public void addSelectedId(int tagNumber) {
        boolean is_in_list = false;
        for (Integer id : this.selectedIds) {
            if (id == tagNumber) {
                is_in_list = true;
            }
        }
        if (!is_in_list) {
            this.selectedIds.add(tagNumber);
        }
    }

    /**
     * Takes an Integer so List.remove(Object) removes by value; an int argument would remove by
     * index.
     */
    public void removeSelectedId(Integer tagNumber) { this.selectedIds.remove(tagNumber); }

    public FrameLayout getMoreButton() { return mMoreCatsButton; }

    /**
     * Tag chip for a MediaSpec in the caller's color; unlike createTagViewWithColor it sets no
     * view tag and adds dp1Px elevation.
     */
    public FrameLayout createTagChip(MediaSpec spec, int color) {
        FrameLayout linLayout = (FrameLayout) View.inflate(context, R.layout.btn_tag, null);
        TextView tagTextView = (TextView) linLayout.getChildAt(0);
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp14Px);
        // For example, name "work" shows as "#work".
        tagTextView.setText(String.format("#%1$s", spec.getName()));
        tagTextView.setBackgroundColor(color);
        tagTextView.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        ViewCompat.setElevation(tagTextView, AppPreferences.dp1Px);
        return linLayout;
    }

    /**
     * Uses the theme's tag background color.
     */
    public static FrameLayout createTagView(Context context, String tagText) {
        int tagBg = AppPreferences.resolveColorAttr(context, R.attr.themeColorTagBg);
        return createTagViewWithColor(context, tagText, tagBg);
    }

    public static FrameLayout createTagViewWithColor(Context context, String tagText, int bgColor) {
        FrameLayout linLayout = (FrameLayout) View.inflate(context, R.layout.btn_tag, null);
        // The view tag holds the bare text, without the "#" prefix.
        linLayout.setTag(tagText);
        TextView tagTextView = (TextView) linLayout.getChildAt(0);
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp14Px);
        tagTextView.setText(String.format("#%1$s", tagText));
        tagTextView.setBackgroundColor(bgColor);
        tagTextView.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
        return linLayout;
    }

    /**
     * Restyles an existing tag view in place, the same way createTagViewWithColor does, except
     * that the view tag is left as it is.
     */
    public static void styleTagView(Context context, FrameLayout view, String tagText, int bgColor) {
        TextView tagTextView = (TextView) view.getChildAt(0);
        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.textSp14Px);
        tagTextView.setText(String.format("#%1$s", tagText));
        tagTextView.setBackgroundColor(bgColor);
        tagTextView.setTextColor(ContextCompat.getColor(context, R.color.colorTagText));
    }
}
