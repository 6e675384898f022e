/*
 * Shows a configurable confirmation dialog whose title, message and positive-button text come from
 * setResources, and calls the host's OnConfirmListener when the positive button is pressed.
 * Callers attach context through setters: a note, selected ids, an anchor id and index, a position
 * list and an EditCategoryDialog. These can be read back through the matching getters. Only the
 * note id or the selected ids, plus the three resource ids, survive recreation through
 * onSaveInstanceState. onCreateDialog restores them and reloads the note from NotesDatabase.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.model.Note;

import java.util.List;

/**
 * Confirmation dialog
 */
public class ConfirmDialog extends FullWidthDialogFragment {

  public interface OnConfirmListener {
    void onConfirm (androidx.fragment.app.DialogFragment dialog);
  }

  private int titleRes;
  private int messageRes;
  private int positiveRes;
  private boolean hasIcon = false;
  private boolean hasNeutral = false;
  private boolean accepted = false;
  private boolean declined = false;
  private boolean showCancel = true;
  private Note note = null;
  private long[] selectedIds = null;
  private long anchorId;
  private int anchorIndex;
  private List<Integer> positionList;
  private OnConfirmListener listener;
  private EditCategoryDialog pendingNoteRef;
  private int neutralRes;
  private int iconRes;

  /**
   * Setting an icon also turns on hasIcon so the title icon is shown; neither value is saved
   * across recreation.
   */
  public void setIconRes (int res) {
    iconRes = res;
    hasIcon = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    // A note takes priority: when both a note and selected ids are set, only the note's row id is
    // stored.
    if (note != null) {
      outState.putLong("NOTE_ID", note.getRowId());
    } else if (selectedIds != null) {
      outState.putLongArray("SELECTED_IDS", selectedIds);
    }
    outState.putInt("msg", messageRes);
    outState.putInt("title", titleRes);
    outState.putInt("posButton", positiveRes);
  }

  List<Integer> getPositionList() {
    return positionList;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final Context context = requireContext();

    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

    // On recreation the note is fetched again by its row id, and showCancel is derived from the
    // restored title the same way setResources does it.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("NOTE_ID")) {
        note = NotesDatabase.getInstance(getContext()).getNote(savedInstanceState.getLong("NOTE_ID"));
      }
      else if (savedInstanceState.containsKey("SELECTED_IDS")) {
        selectedIds = savedInstanceState.getLongArray("SELECTED_IDS");
      }
      messageRes = savedInstanceState.getInt("msg");
      titleRes = savedInstanceState.getInt("title");
      positiveRes = savedInstanceState.getInt("posButton");
      showCancel = titleRes != R.string.disclaimer_title;
    }

    final View v = View.inflate(context, R.layout.dialog_confirm, null);

    TextView msgTextView = v.findViewById(R.id.dialog_confirm_msg);
    // With selected ids the message resource is used as a format string given the count. For
    // example, three ids pass 3 as its argument; otherwise the plain string is shown.
    if (selectedIds != null) {
      msgTextView.setText(getString(messageRes, selectedIds.length));
    } else {
      msgTextView.setText(messageRes);
    }
    float textSize = context.getResources().getDimension(R.dimen.text_sp17);
    msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    TextView negButton = v.findViewById(R.id.dialog_button_negative);

    // For the disclaimer title the cancel button is gone, so the positive button is the only
    // button that closes the dialog.
    if (showCancel) {
      negButton.setText(R.string.cancel);
      negButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
        }
      });
    }
    else {
      negButton.setVisibility(View.GONE);
    }

    TextView posButton = v.findViewById(R.id.dialog_button_positive);
    posButton.setText(positiveRes);
    // Only the positive button notifies the listener; cancel just dismisses without any callback.
    posButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onConfirm(ConfirmDialog.this);
        dialog.dismiss();
      }
    });

    if (hasNeutral) {
      TextView neuButton = v.findViewById(R.id.dialog_button_neutral);
      neuButton.setVisibility(View.VISIBLE);
      neuButton.setText(neutralRes);
      neuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The neutral button acts only when its text is the see-more string. With any other
          // neutral text, a click does nothing.
          if (neutralRes == R.string.button_see_more) {
            Intent intent = new Intent(requireActivity(), ActivityUriPermits.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            requireActivity().startActivity(intent);
          }
        }
      });
    }

    builder.setView(v);

    ViewGroup title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);

    TextView titleView = title.findViewById(R.id.dialog_title);
    titleView.setText(titleRes);

    if (hasIcon) {
      ImageView icon = title.findViewById(R.id.dialog_title_icon);
      icon.setImageResource(iconRes);
      // The icon is tinted with the textBlack colour so it matches the title text.
      icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.textBlack));
      icon.setVisibility(View.VISIBLE);
    }

    builder.setCustomTitle(title);

    return builder.create();
  }

  long getAnchorId() {
    return anchorId;
  }

  EditCategoryDialog getPendingNoteRef() {
    return pendingNoteRef;
  }

  int getAnchorIndex() {
    return anchorIndex;
  }

  public Note getNote() {
    return note;
  }

  int getPositiveRes() {
    return positiveRes;
  }

  /**
   * A null field is replaced by an empty array and kept, so callers never get null. Later checks
   * such as onSaveInstanceState then see a non-null array.
   */
  long[] getSelectedIds() {
    if (selectedIds == null) {
      selectedIds = new long[0];
    }
    return selectedIds;
  }

  public int getTitleRes() {
    return titleRes;
  }

  boolean isDeclined() {
    return declined;
  }

  boolean isAccepted() {
    return accepted;
  }

  /**
   * accept and decline only set flags that isAccepted and isDeclined read back; nothing in this
   * class reads or resets them.
   */
  void accept() {
    accepted = true;
  }

  void decline() {
    declined = true;
  }

  /**
   * Call before showing, since onCreateDialog reads these ids. showCancel is recomputed here so
   * that a disclaimer title hides the cancel button.
   */
  public void setResources (int titleRes, int messageRes, int positiveButtonRes) {
    this.titleRes = titleRes;
    this.messageRes = messageRes;
    this.positiveRes = positiveButtonRes;
    this.showCancel = titleRes != R.string.disclaimer_title;
  }

  /**
   * This overload stores the EditCategoryDialog in pendingNoteRef and leaves note unchanged.
   */
  void setNote(EditCategoryDialog editCategoryDialog) {
    pendingNoteRef = editCategoryDialog;
  }

  public void setNote(Note note) {
    this.note = note;
  }

  void setPositionList(List<Integer> selectionState) {
    positionList = selectionState;
  }

  void setSelectedIds(long[] selectedIds) {
    this.selectedIds = selectedIds;
  }

  void setAnchor(long anchorId, int anchorIndex) {
    this.anchorId = anchorId;
    this.anchorIndex = anchorIndex;
  }

  @Override
  public void onAttach(Context context) {
    // The host context must implement OnConfirmListener, because the positive button calls it with
    // no null check.
    super.onAttach(context);
    // Verify that the host activity implements the callback interface
    try {
      // Instantiate the listener so we can send events to the host
      listener = (OnConfirmListener) context;
    } catch (ClassCastException e) {
      // The context doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
    }
  }
}
