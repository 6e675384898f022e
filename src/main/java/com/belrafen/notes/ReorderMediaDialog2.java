/*
 * Lets the user reorder a list of media items by long-press dragging rows of a RecyclerView, then
 * hands the result back to the host activity. setMediaData must run before the dialog is created,
 * since the adapter reads mediaPaths for its item count and rows. Paths, types and labels are
 * parallel lists that each drag moves in step, and bound rows may fill empty labels in place. The
 * host must implement ReorderListener and be a BaseActivity. On confirm, the host receives this
 * fragment and reads the reordered lists through the getters.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

public class ReorderMediaDialog2 extends FullWidthDialogFragment {

  /**
   * Private copies made by setMediaData; index i in the paths, types and labels lists describes
   * the same item and the same row.
   */
  private List<String> mediaPaths;
  private List<Integer> mediaTypes;
  private List<String> mediaLabels;
  /**
   * Passed to each ThumbnailLoader as its tinted setting.
   */
  private boolean showPreviews = true;
  int section;
  private RecyclerView recyclerView;
  private ReorderAdapter adapter;
  /**
   * Set in onAttach from the host activity.
   */
  private ReorderListener listener;

/* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it. */
  interface ReorderListener {
    void onConfirm(DialogFragment dialog);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = requireContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View dialogView = View.inflate(context, R.layout.dialog_reorder_media, null);
    recyclerView = dialogView.findViewById(R.id.dialog_reorder_recycler);
    setupRecycler();
    TextView negative = dialogView.findViewById(R.id.dialog_button_negative);
    negative.setText(R.string.cancel);
    negative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    TextView positive = dialogView.findViewById(R.id.dialog_button_positive);
    positive.setText(R.string.filter);
    positive.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The listener runs before dismissal so the host can read the reordered lists from this
        // fragment.
        listener.onConfirm(ReorderMediaDialog2.this);
        dialog.dismiss();
      }
    });
    builder.setView(dialogView);
    ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
    TextView title = titleView.findViewById(R.id.dialog_title);
    title.setText(R.string.reorder_media_title);
    builder.setCustomTitle(titleView);
    return builder.create();
  }

  private void setupRecycler() {
    adapter = new ReorderAdapter(getContext());
    recyclerView.setAdapter(adapter);
    // Drag directions are UP | DOWN. Swipe directions 0 disable swiping,
    // which is why onSwiped does nothing.
    ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

      // True from onMove until onMoved or the delayed check runs; it tells that check whether to
      // clear the highlight.
      boolean dragging = false;
      @Override
      public void onMoved(RecyclerView viewRef, RecyclerView.ViewHolder dragged, int dragPos,
                                RecyclerView.ViewHolder swapped, int swapPos, int x, int y) {
        // Clearing the flag here lets the pending check posted in onMove deactivate the row.
        dragging = false;
        super.onMoved(viewRef, dragged, dragPos, swapped, swapPos, x, y);
        // dragged to swapped => swapped moves to former place of dragged
        adapter.notifyItemMoved(dragPos, swapPos);
        // Each list does remove then add, so dragging from 0 to 2 in [A, B, C] gives [B, C, A],
        // matching the adapter's notifyItemMoved(0, 2).
        String dragPath = mediaPaths.remove(dragPos);
        mediaPaths.add(swapPos, dragPath);
        Integer dragType = mediaTypes.remove(dragPos);
        mediaTypes.add(swapPos, dragType);
        String dragLabel = mediaLabels.remove(dragPos);
        mediaLabels.add(swapPos, dragLabel);
      }

      @Override
      public boolean onMove(RecyclerView viewRef, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder swapped) {
        final ReorderAdapter.ReorderViewHolder holder = (ReorderAdapter.ReorderViewHolder)dragged;
        holder.rootView.setActivated(true);
        dragging = true;
        // After 100 ms the highlight is cleared only if dragging is false by then, and the flag is
        // reset either way. With two onMove calls inside 100 ms, the first check sees true and
        // keeps the highlight, and the second clears it.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!dragging)
              holder.rootView.setActivated(false);
            dragging = false;
            }
        }, 100L);
        // Returning true accepts every move, so ItemTouchHelper goes on to call onMoved for each
        // swap.
        return true;
      }

      @Override
      public boolean isItemViewSwipeEnabled() {
        return false;
      }

      @Override
      public boolean isLongPressDragEnabled() {
        // A long press on any row starts a drag.
        return true;
      }

      @Override
      public int getMovementFlags(RecyclerView viewRef, RecyclerView.ViewHolder dragged) {
        // Drag only, up or down.
        return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder moving, int direction) {
        // ignore
      }

      @Override
      public void onChildDraw(Canvas c, RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, float dX, float dY,
                    int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
      }
    };
    ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
    mItemTouchHelper.attachToRecyclerView(recyclerView);
  }

  /**
   * These getters return the live lists, which reflect drags and any labels filled in while
   * binding.
   */
  List<String> getMediaPaths() {
    return mediaPaths;
  }

  List<Integer> getMediaTypes() {
    return mediaTypes;
  }

  List<String> getMediaLabels() {
    return mediaLabels;
  }

  void setMediaData(int section, List<String> mediaPaths, List<Integer> mediaTypes, List<String> mediaLabels,
      boolean showPreviewTints) {
    this.section = section;
    // Copying lets drags and label edits leave the caller's lists untouched until the caller reads
    // them back.
    this.mediaPaths = new ArrayList<>(mediaPaths);
    this.mediaTypes = new ArrayList<>(mediaTypes);
    this.mediaLabels = new ArrayList<>(mediaLabels);
    // Labels are padded with empty strings up to the path count: 5 paths and 3 labels add 2
    // entries, which onBindViewHolder later resolves. A negative difference adds nothing, and
    // types are never padded.
    int nrMediaNew = mediaPaths.size() - this.mediaLabels.size();
    if (nrMediaNew > 0) {
      for (int i = 0; i < nrMediaNew; i++)
        this.mediaLabels.add("");
    }
    this.showPreviews = showPreviewTints;
  }

  // Override the Fragment.onAttach() method to obtain the ReorderListener
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Verify that the host activity implements the callback interface
    try {
      // The cast throws ClassCastException when the host lacks the interface; it is rethrown with
      // the context in the message.
      listener = (ReorderListener) context;
    }
    catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString()
              + " must implement NoticeDialogListener");
    }
  }

  class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ReorderViewHolder> {

    /**
     * Read once, when the adapter is built.
     */
    int thumbSize = AppPreferences.minithumbPx;
    BaseActivity activity;

    ReorderAdapter(Context context) {
      // The context must be a BaseActivity or this cast throws; it is passed to every thumbnail
      // loader.
      this.activity = (BaseActivity) context;
    }

    @Override
    public void onBindViewHolder(ReorderViewHolder viewHolder, int i) {
      String path = mediaPaths.get(i);
      // Missing types default to 0, so a types list shorter than the paths list still binds.
      int type = (mediaTypes.size() > i) ? mediaTypes.get(i) : 0;
      ThumbnailLoader taskThumb = new ThumbnailLoader();
      taskThumb.setTinted(showPreviews);
      viewHolder.audioText.setVisibility(View.GONE);
      // Types 1 and 11 show the video icon; 0, 3 and 10 choose their own loaders without it; any
      // other type uses initByType and shows a text label.
      if (type == 1) {
        taskThumb.initUri(activity, path, thumbSize);
        viewHolder.videoIcon.setVisibility(View.VISIBLE);
      }
      else if (type == 11) {
        taskThumb.initCloud(activity, path, thumbSize, true);
        viewHolder.videoIcon.setVisibility(View.VISIBLE);
      }
      else {
        viewHolder.videoIcon.setVisibility(View.GONE);
        if (type == 0)
          taskThumb.initDownload(activity, path, thumbSize, false, true);
        else if (type == 3)
          taskThumb.initVideo(activity, path, thumbSize, true);
        else if (type == 10)
          taskThumb.initRemote(activity, path, thumbSize, true);
        else {
          taskThumb.initByType(activity, path, thumbSize, type);
          viewHolder.audioText.setVisibility(View.VISIBLE);
          String name = mediaLabels.get(i);
          // An empty label is resolved from the path once and stored back in mediaLabels, so later
          // binds and the host's getMediaLabels see the resolved name.
          if (name.isEmpty()) {
            name = MediaUtils.resolveName(activity, path);
            mediaLabels.remove(i);
            mediaLabels.add(i, name);
          }
          viewHolder.audioText.setText(name);
        }
      }
      // The loader starts only after its init call and tint have been set.
      taskThumb.execute(viewHolder.image);
      // A new listener is made on each bind, and the same one goes on the drag icon and the whole
      // row, so long-pressing either one highlights the row.
      final CellLongClickListener cellLongClickListener = new CellLongClickListener(this, viewHolder);
      viewHolder.dragIcon.setOnLongClickListener(cellLongClickListener);
      viewHolder.rootView.setOnLongClickListener(cellLongClickListener);
    }

    @Override
    public ReorderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View itemView = LayoutInflater.from(viewGroup.getContext())
              .inflate(R.layout.cell_reorder_media, viewGroup, false);
      return new ReorderViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
      // The row count follows the paths list; types and labels are indexed by the same position.
      return mediaPaths.size();
    }

    class ReorderViewHolder extends RecyclerView.ViewHolder {

      /**
       * The activated state of this view is the drag highlight toggled by onMove and
       * CellLongClickListener.
       */
      final View rootView;
      final View dragIcon;
      final ImageView image;
      final ImageView videoIcon;
      final TextView audioText;

      ReorderViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        this.dragIcon = rootView.findViewById(R.id.reorder_drag_icon);
        this.image = rootView.findViewById(R.id.reorder_img);
        this.videoIcon = rootView.findViewById(R.id.reorder_videoplay);
        this.audioText = rootView.findViewById(R.id.reorder_audiotext);
      }
    }
  }
}
