/*
 * Shows a dialog that lays a group of images out as a mosaic and loads a thumbnail into each cell.
 * The caller passes labels, type codes and a folder through setPreviewData() before the dialog is
 * shown. onCreateDialog() inflates the layout and keeps its image container. onStart() then sizes
 * the window and starts one ThumbnailLoader per image, each sized by a per-cell factor read from
 * NotesDatabase. The dialog closes itself when paused, when its view is destroyed, or when fewer
 * factors or types than labels are available.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.ThumbnailLoader;

import java.util.List;

public class MosaicPreviewDialog extends FullWidthDialogFragment {

	/**
	 * Set in onCreateDialog() and read in onStart(), which the fragment lifecycle runs afterwards.
	 */
	private Context context;
	private List<String> labels;
	private List<Integer> types;
	/**
	 * Number of images, taken from labels.size(); it drives the layout choice, the factor lookup
	 * and the loader loop.
	 */
	private int count;
	private String folder;
	private FrameLayout container;
	/**
	 * Passed to every ThumbnailLoader through setTinted(); setPreviewData() replaces the default
	 * true.
	 */
	private boolean fullSize = true;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closing here and in onPause() means the dialog never outlives its view; the preview data
		// is held only in fields and is not written to a bundle.
		dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Size the dialog and load the thumbnails
		dialog = getDialog();
		if(dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			// Specify the dialog size
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			int deviceWidth = metrics.widthPixels;
			// deviceWidth was already read from the resource metrics; getMetrics() then fills the
			// same object from the window's display before the height is taken.
			dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int deviceHeight = metrics.heightPixels;
			// Dialog width: 5/6 of the screen minus two paddings, at least dialog_width (landscape)
			final float scale = deviceWidth * 5 / 6f - 2 * AppPreferences.dp10Px;
			int dialogWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width), scale);
			// Only landscape sets the window width here, but dialogWidth is used in both
			// orientations to size the thumbnails.
			if(deviceWidth > deviceHeight) {
				// Landscape
				dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			List<Float> mosaicFactors = NotesDatabase.getInstance(context).getMosaicFactors(count, folder);
			// Each image needs a factor and a type code; if either list is short, nothing is
			// loaded and the dialog closes.
			if(mosaicFactors.size() >= count && types.size() >= count) {
				// The returned layout replaces the placeholder container, and its cells are found
				// by the tags "img0" to "img" + (count - 1).
				container = MediaHelper.inflateMultiplePicsLayout(context, container, count, folder);
				if(container != null) {
					BaseActivity mActivity = (BaseActivity) context;
					for(int i = 0; i < count; i++) {
						ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
						thumbnailLoader.setTinted(fullSize);
						ImageView imgView = container.findViewWithTag("img" + i);
						imgView.setTag(null);
						// The cell size in pixels is the dialog width scaled by this cell's
						// factor, e.g. 840 * 0.5 = 420.
						int size = Math.round(dialogWidth * mosaicFactors.get(i));
						int type = types.size() > i ? types.get(i) : 0;
						// The type code selects the loader's init method; any code other than 10,
						// 11, 0, 1 and 3 goes to initByType().
						if(type == 10) {
							thumbnailLoader.initRemote(mActivity, labels.get(i), size, true);
						} else if(type == 11) {
							thumbnailLoader.initCloud(mActivity, labels.get(i), size, true);
						} else if(type == 0) {
							thumbnailLoader.initDownload(mActivity, labels.get(i), size, false, true);
						} else if(type == 1) {
							thumbnailLoader.initUri(mActivity, labels.get(i), size);
						} else if(type == 3) {
							thumbnailLoader.initVideo(mActivity, labels.get(i), size, true);
						} else {
							thumbnailLoader.initByType(mActivity, labels.get(i), size, type);
						}
						thumbnailLoader.execute(imgView);
					}
				}
			} else {
				dismiss();
			}
		}
	}

	/**
	 * Must be called before the dialog starts, since onStart() reads every field set here; count
	 * always equals the number of labels.
	 */
	void setPreviewData(List<String> labels, List<Integer> types, String folderName, boolean tinted) {
		this.labels = labels;
		this.types = types;
		this.count = labels.size();
		this.folder = folderName;
		this.fullSize = tinted;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = requireContext();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

		View v = View.inflate(context, R.layout.dialog_preview_mosaic, null);
		// Placeholder that MediaHelper.inflateMultiplePicsLayout() receives in onStart().
		container = v.findViewById(R.id.cell_img_container);
		v.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
		TextView btnPositive = v.findViewById(R.id.dialog_button_positive);
		btnPositive.setText(android.R.string.ok);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		builder.setView(v);
		return builder.create();
	}
}
