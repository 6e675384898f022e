/*
 * Holds the views of one note row: a compact layout with title, text, date, image and badges, a
 * header with category and date parts, start and end swipe panels, an end checkbox and a highlight
 * border. It keeps its own swipe state in two private flags with the same id scheme as
 * SwipeViewHolder, which it does not extend: id 0 is the start side, 1 the end side, and -1 means
 * neither. All views are looked up once in the constructor.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class NoteViewHolder extends RecyclerView.ViewHolder {

    public final View body;
    public final View small;
    public final TextView smallTitle;
    public final TextView smallText;
    public final TextView smallDate;
    public final FrameLayout smallButtonWrapper;
    public final View smallSeparator;
    public final View smallSeparator2;
    public final ImageView smallImage;
    public final TextView imageCount;
    public final View videoPlay;
    public final View star;
    public final View privateIcon;
    public final View margin;
    public final View swipeSeparatorTop;
    public final View swipeSeparatorBottom;
    public final View swipeStart;
    public final View swipeStartClick;
    public final ImageView swipeStartIcon;
    public final View swipeEnd;
    public final View swipeEndClick;
    public final ImageView swipeEndIcon;

    public final View highlightBorder;

    public final View smallHeader;
    public final View headerMore;
    public final View headerCategoryMore;
    public final View headerCategoryContainer;
    public final TextView headerCategoryButton;
    public final View headerCategoryBar;
    public final View headerDateContainer;
    public final TextView headerDate;

    public final FrameLayout endCheckboxButton;
    public final CheckBox endCheckbox;

    /**
     * Starts at -1; nothing in this class reads or changes it.
     */
    public int selectedPosition = -1;

    /**
     * These ids are public and static but not final, and the swipe methods compare against
     * whatever values they hold at call time.
     */
    public static int startSwipeId = 0, endSwipeId = 1, noSwipeId = -1;

    private boolean startSwiped, endSwiped;

    /**
     * Public flags that nothing in this class reads or sets after they start false.
     */
    public boolean startLocked = false, endLocked = false;

    /**
     * Each lookup returns null when the inflated layout lacks that id, leaving the matching field
     * null.
     */
    public NoteViewHolder(View itemView) {
        super(itemView);

        startSwiped = false;
        endSwiped = false;
        body = itemView.findViewById(R.id.cell_note_body);
        small = itemView.findViewById(R.id.cell_note_small);
        smallTitle = itemView.findViewById(R.id.cell_note_small_title);
        smallText = itemView.findViewById(R.id.cell_note_small_text);
        smallDate = itemView.findViewById(R.id.cell_note_small_date);
        smallButtonWrapper = itemView.findViewById(R.id.small_cat_button_wrapper2);
        smallSeparator = itemView.findViewById(R.id.cell_note_small_separator);
        smallSeparator2 = itemView.findViewById(R.id.cell_note_small_separator2);
        smallImage = itemView.findViewById(R.id.cell_note_small_image);
        imageCount = itemView.findViewById(R.id.cell_img_count);
        videoPlay = itemView.findViewById(R.id.cell_videoplay);
        star = itemView.findViewById(R.id.list_star);
        privateIcon = itemView.findViewById(R.id.list_private);
        margin = itemView.findViewById(R.id.cell_note_margin);

        smallHeader = itemView.findViewById(R.id.cell_note_small_header);
        headerMore = itemView.findViewById(R.id.header_more);
        headerCategoryMore = itemView.findViewById(R.id.header_cat_more);
        headerCategoryContainer = itemView.findViewById(R.id.header_cat_container);
        headerCategoryButton = itemView.findViewById(R.id.header_cat_button);
        headerCategoryBar = itemView.findViewById(R.id.header_cat_bar);
        headerDateContainer = itemView.findViewById(R.id.header_date_container);
        headerDate = itemView.findViewById(R.id.header_date);

        swipeSeparatorTop = itemView.findViewById(R.id.cell_note_swipe_separator_top);
        swipeSeparatorBottom = itemView.findViewById(R.id.cell_note_swipe_separator_btm);
        swipeStart = itemView.findViewById(R.id.note_swipe_start);
        swipeStartClick = itemView.findViewById(R.id.swipe_start_click);
        swipeStartIcon = itemView.findViewById(R.id.swipe_start_icon);
        swipeEnd = itemView.findViewById(R.id.note_swipe_end);
        swipeEndClick = itemView.findViewById(R.id.swipe_end_click);
        swipeEndIcon = itemView.findViewById(R.id.swipe_end_icon);

        endCheckboxButton = itemView.findViewById(R.id.end_checkbox_button);
        endCheckbox = itemView.findViewById(R.id.end_checkbox);

        highlightBorder = itemView.findViewById(R.id.highlight_border);
    }

    /**
     * When both sides are flagged the start side wins, so the result is 0 even if endSwiped is
     * also true; with neither flagged it is -1.
     */
    public int getSelectedSwipeId(){
        if (startSwiped)
            return startSwipeId;
        if (endSwiped)
            return endSwipeId;
        return noSwipeId;
    }

    /**
     * Any id other than startSwipeId, noSwipeId included, updates the end flag: setSwiped(-1,
     * true) makes getSelectedSwipeId return 1 unless the start side is also swiped.
     */
    public void setSwiped(int id, boolean state){
        if (id == startSwipeId)
            startSwiped = state;
        else
            endSwiped = state;
    }

    /**
     * Unlike setSwiped, these lookups treat any id other than endSwipeId as the start side, so -1
     * maps to the start views.
     */
    public View getSwipeIcon(int id){
        return id == endSwipeId ? swipeEndIcon : swipeStartIcon;
    }

    public View getSwipeView(int id){
        return id == endSwipeId ? swipeEnd : swipeStart;
    }

    /**
     * Same mapping: isSwiped(-1) reports the start flag, even after setSwiped(-1, true) has
     * changed the end flag.
     */
    public boolean isSwiped(int id) {
        return id == endSwipeId ? endSwiped : startSwiped;
    }
}
