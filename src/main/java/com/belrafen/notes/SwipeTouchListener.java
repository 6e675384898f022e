/*
 * Drives one note row through a touch gesture. A press records its start point and schedules the
 * long-press highlight, and horizontal moves widen one of the two swipe panels. On release the
 * panel snaps open or shut, or the gesture is treated as a tap or a long press. Panel width is
 * clamped to 0..actionCounter and opens on release when wider than half of that. isSwiping and
 * pressTime are shared with HighlightRunnable, and adapter.activeHolder lets a drag on one row
 * collapse panels still widened on another. Taps open the note view; presses over one second edit
 * or pin the note.
 */
package com.belrafen.notes;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteViewHolder;
import com.belrafen.notes.utils.AppPreferences;

import java.util.Date;

class SwipeTouchListener implements View.OnTouchListener {
    final NoteViewHolder holder;
    final Note note;
    final ActivityMainList.NoteAdapter adapter;

    float startX, startY;
    /**
     * True once horizontal travel passes dp4Px; it makes the release snap instead of click and
     * keeps the highlight from firing.
     */
    boolean isSwiping;
    /**
     * Panel being dragged; it starts as the row's open side, so a drag on an open panel continues
     * that panel.
     */
    int activeSide;
    /**
     * Panel width captured at the first swiping move; -1 means it is not captured yet for this
     * gesture.
     */
    int baseWidth = -1;

    /**
     * Time of the press in ms; 0 means no live press, which blocks both the highlight and the
     * long-press action.
     */
    long pressTime;

    SwipeTouchListener(ActivityMainList.NoteAdapter adapter, NoteViewHolder holder, Note note) {
        this.adapter = adapter;
        this.holder = holder;
        this.note = note;

        isSwiping = false;
        activeSide = NoteViewHolder.noSwipeId;
        pressTime = 0;
    }

    /**
     * Collapses one panel to width 0, hides its icon and wide separators, and restores the small
     * separators and header margin as the holder's lock flags and preferences require.
     */
    private void closeSide(int activeSide) {
        holder.swipeSeparatorTop.setVisibility(View.GONE);
        holder.swipeSeparatorBottom.setVisibility(View.GONE);
        if (!holder.startLocked) {
            holder.smallSeparator.setVisibility(View.VISIBLE);
        }
        if (holder.endLocked) {
            holder.smallSeparator2.setVisibility(View.VISIBLE);
        }
        if (AppPreferences.showListHeaders) {
            holder.margin.setVisibility(View.VISIBLE);
        }
        holder.getSwipeIcon(activeSide).setVisibility(View.INVISIBLE);
        holder.setSwiped(activeSide, false);
        this.adapter.setWidth(holder.getSwipeView(activeSide), 0);
    }

    /**
     * Opens a panel to its full actionCounter width and hides the margin.
     */
    private void openSide(int activeSide) {
        holder.getSwipeIcon(activeSide).setVisibility(View.VISIBLE);
        holder.setSwiped(activeSide, true);
        holder.margin.setVisibility(View.GONE);
        this.adapter.setWidth(holder.getSwipeView(activeSide), this.adapter.mainList.actionCounter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            isSwiping = false;
            activeSide = holder.getSelectedSwipeId();
            baseWidth = -1;
            this.adapter.mainList.hideSearch();
            pressTime = new Date().getTime();
            new Handler().postDelayed(new HighlightRunnable(this, v), 800);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float startPos = startX;
            // dx is signed and positive when the finger moves left; dy and dx2 are unsigned travel
            // distances.
            float dx = startPos - event.getX(), dy = Math.abs(Math.abs(startY) - Math.abs(event.getY()));
            float dx2 = Math.abs(Math.abs(startPos) - Math.abs(event.getX()));
            // A mostly vertical move past dp4Px ends the press and returns false, leaving the
            // event unconsumed and skipping the swipe logic.
            if (dy > AppPreferences.dp4Px && dy > dx2) {
                pressTime = 0;
                return false;
            }
            // With no horizontal movement and no open panel, the side choice and base width start
            // over.
            if (dx == 0 && holder.getSelectedSwipeId() == NoteViewHolder.noSwipeId) {
                activeSide = NoteViewHolder.noSwipeId;
                baseWidth = -1;
            }

            if (dx2 > AppPreferences.dp4Px) {
                isSwiping = true;
                // The previous active row's panels are collapsed when a different row starts
                // swiping, so they are not left widened.
                if (this.adapter.activeHolder != null) {
                    if (holder.selectedPosition != this.adapter.activeHolder.selectedPosition) {
                        this.adapter.setWidth(this.adapter.activeHolder.swipeStart, 0);
                        this.adapter.setWidth(this.adapter.activeHolder.swipeEnd, 0);
                        this.adapter.activeHolder.swipeSeparatorTop.setVisibility(View.GONE);
                        this.adapter.activeHolder.swipeSeparatorBottom.setVisibility(View.GONE);
                        if (!this.adapter.activeHolder.startLocked) {
                            this.adapter.activeHolder.smallSeparator.setVisibility(View.VISIBLE);
                        }
                        if (this.adapter.activeHolder.endLocked) {
                            this.adapter.activeHolder.smallSeparator2.setVisibility(View.VISIBLE);
                        }
                    }
                }
                this.adapter.activeHolder = holder;
                int newWidth;
                // The side is chosen once per drag from its direction: right picks the start panel
                // and left the end panel, mirrored when useRTL is set.
                if (activeSide == NoteViewHolder.noSwipeId) {
                    if (startX - event.getX() < 0) {
                        activeSide = NoteViewHolder.startSwipeId;
                        if (AppPreferences.useRTL) {
                            activeSide = NoteViewHolder.endSwipeId;
                        }
                    } else if (dx > 0) {
                        activeSide = NoteViewHolder.endSwipeId;
                        if (AppPreferences.useRTL) {
                            activeSide = NoteViewHolder.startSwipeId;
                        }
                    }
                }

                View view = holder.getSwipeView(activeSide);
                // The new width is the width at the start of the drag adjusted by the offset from
                // the press point, clamped to 0..actionCounter. Example in LTR: start side, width 0,
                // finger 60 px right (dx -60) gives width 60.
                if (baseWidth < 0) {
                    baseWidth = view.getLayoutParams().width;
                }
                int maxX = baseWidth;
                // Under RTL the formulas are mirrored, and the end panel grows with a rightward
                // drag (negative dx). Clamping example with actionCounter 120: base 100 and dx -60
                // gives 160, stored as 120.
                if (AppPreferences.useRTL) {
                    if (activeSide == NoteViewHolder.endSwipeId) {
                        newWidth = (int) (maxX - dx);
                        if (newWidth < 0) {
                            newWidth = 0;
                        } else if (newWidth > this.adapter.mainList.actionCounter) {
                            newWidth = this.adapter.mainList.actionCounter;
                        }
                        this.adapter.setWidth(view, newWidth);
                    } else {
                        newWidth = (int) (maxX + dx);
                        if (newWidth < 0) {
                            newWidth = 0;
                        } else if (newWidth > this.adapter.mainList.actionCounter) {
                            newWidth = this.adapter.mainList.actionCounter;
                        }
                        this.adapter.setWidth(view, newWidth);
                    }
                } else {
                    if (activeSide == NoteViewHolder.startSwipeId) {
                        newWidth = (int) (maxX - dx);
                        if (newWidth < 0) {
                            newWidth = 0;
                        } else if (newWidth > this.adapter.mainList.actionCounter) {
                            newWidth = this.adapter.mainList.actionCounter;
                        }
                        this.adapter.setWidth(view, newWidth);
                    } else {
                        // The end panel grows as the finger moves left, so base 0 and dx 50 gives
                        // 50.
                        newWidth = (int) (maxX + dx);
                        if (newWidth < 0) {
                            newWidth = 0;
                        } else if (newWidth > this.adapter.mainList.actionCounter) {
                            newWidth = this.adapter.mainList.actionCounter;
                        }
                        this.adapter.setWidth(view, newWidth);
                    }
                }
                // The action icon is shown only once the panel is at least as wide as the
                // icon_action dimension.
                if (newWidth < this.adapter.mainList.resources.getDimension(R.dimen.icon_action)) {
                    holder.getSwipeIcon(activeSide).setVisibility(View.INVISIBLE);
                } else {
                    holder.getSwipeIcon(activeSide).setVisibility(View.VISIBLE);
                }
                holder.swipeSeparatorTop.setVisibility(View.VISIBLE);
                holder.swipeSeparatorBottom.setVisibility(View.VISIBLE);
                holder.smallSeparator.setVisibility(View.GONE);
                holder.smallSeparator2.setVisibility(View.GONE);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isSwiping) {
                isSwiping = false;
                // Snap on release: a width above half of actionCounter opens the panel, otherwise
                // it closes; with actionCounter 200, width 101 opens and 100 closes.
                if (holder.getSwipeView(activeSide).getLayoutParams().width > (this.adapter.mainList.actionCounter / 2)) {
                    openSide(activeSide);
                } else {
                    closeSide(activeSide);
                }
            } else {
                this.adapter.mainList.hideMultiSelectBar();
                // A tap on a row with an open panel only closes both panels and does not open the
                // note.
                if (holder.isSwiped(NoteViewHolder.startSwipeId) || holder.isSwiped(NoteViewHolder.endSwipeId)) {
                    closeSide(NoteViewHolder.startSwipeId);
                    closeSide(NoteViewHolder.endSwipeId);
                } else {
                    this.adapter.mainList.clickedPosition = holder.selectedPosition;
                    // Held more than one second with the press still live counts as a long press;
                    // the background colour filter is cleared first.
                    if (pressTime > 0 && (new Date().getTime() - pressTime) > 1000) {
                        Drawable background = v.getBackground();
                        if (background != null) {
                            background.clearColorFilter();
                        }
                        v.invalidate();
                        // long press: edit note or toggle pin, depending on preference
                        if (AppPreferences.longClickList == 0) {
                            Intent i = new Intent(this.adapter.mainList.activity, ActivityEditNote.class);
                            i.putExtra("note_id", note.getRowId());
                            this.adapter.mainList.startActivityForResult(i, 2); // edit
                        } else if (AppPreferences.longClickList == 1) {
                            // The pin is toggled in place by re-inserting the note at the same
                            // position. notifyItemChanged refreshes the row, and StarNoteTask stores
                            // the change.
                            Note current = this.adapter.notes.get(holder.selectedPosition);
                            current.setPinned(!current.isPinned());
                            this.adapter.notes.remove(holder.selectedPosition);
                            this.adapter.notes.add(holder.selectedPosition, current);
                            this.adapter.mainList.listAdapter.notifyItemChanged(holder.selectedPosition);
                            new ActivityMainList.StarNoteTask(this.adapter.mainList.activity, note).execute();
                        }
                    } else {
                        // A plain tap opens the note view with request code 5, adding the list
                        // position when note navigation is on and the search text when there is
                        // any.
                        Intent intentShowNote = new Intent(this.adapter.mainList.getBaseContext(), ActivityShowNote.class);
                        intentShowNote.putExtra("note_id", note.getRowId());
                        if (AppPreferences.noteNavigation) {
                            intentShowNote.putExtra("navPos", holder.selectedPosition);
                        }
                        if (!this.adapter.mainList.searchText.isEmpty()) {
                            intentShowNote.putExtra("searchText", this.adapter.mainList.searchText);
                        }
                        intentShowNote.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentShowNote.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        this.adapter.mainList.startActivityForResult(intentShowNote, 5);// view activity
                    }
                    if (this.adapter.mainList.multiDeleteMode) {
                        this.adapter.mainList.resetListState();
                    }
                }
                // Cleared so a highlight still pending from this press does nothing.
                pressTime = 0;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled drag snaps the same way as a release; a cancel while not swiping does
            // nothing.
            if (isSwiping && event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressTime = 0;
                isSwiping = false;
                if (holder.getSwipeView(activeSide).getLayoutParams().width > (this.adapter.mainList.actionCounter / 2)) {
                    openSide(activeSide);
                } else {
                    closeSide(activeSide);
                }
            }
        }
        // Consuming the event keeps this row receiving the rest of the gesture.
        return true;
    }
}
