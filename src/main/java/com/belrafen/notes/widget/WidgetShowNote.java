package com.belrafen.notes.widget;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.belrafen.notes.ActivityLauncher;
import com.belrafen.notes.ActivityShowNote;
import com.belrafen.notes.NotesDatabase;
import com.belrafen.notes.R;
import com.belrafen.notes.model.ImageLoadState;
import com.belrafen.notes.model.MediaSpec;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.model.NoteColors;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.CategorySelector;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.NoteUtils;

import java.util.List;

// This class handles the display of a single note in the homescreen.
// Each instance of this class represents a copy of a widget that the user has added in the homescreen, and not an instance of an actual note.
public class WidgetShowNote extends AppWidgetProvider {
	/**
	 * Pixel thresholds filled on first use by whichever of getSizeBucket or getRoundedSize runs
	 * first. They are then kept for the life of the process.
	 */
	private static float[] widthDimens;

	// Returns the size bucket (1-5) for a dimension in pixels
	private static int getSizeBucket(Context context, int size) {
		if(widthDimens == null) {	// Prepare on demand because context is required
			widthDimens = new float[] {
					context.getResources().getDimension(R.dimen.widget_d1),
					context.getResources().getDimension(R.dimen.widget_d2),
					context.getResources().getDimension(R.dimen.widget_d3),
					context.getResources().getDimension(R.dimen.widget_d4),
					context.getResources().getDimension(R.dimen.widget_d5)
			};
		}

		int n;
		if(size < widthDimens[1])
			n = 1;
		else if(size < widthDimens[2])
			n = 2;
		else if(size < widthDimens[3])
			n = 3;
		else if(size < widthDimens[4])
			n = 4;
		else
			n = 5;
		return n;
	}

	// Update widget contents when its options have changed
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// Only the resized widget is redrawn, and noteId -1 matches any note.
		updateWidgets(context, true, appWidgetId, -1);
	}

	// The widget is being deleted
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The plain code key holds the note id and the "_conf" key holds the display flags, both
		// read back in updateWidgets.
		super.onDeleted(context, appWidgetIds);
		// Remove the configuration parameters for the deleted widgets from the saved shared preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		for(int appWidgetId : appWidgetIds) {
			int widgetCode = AppPreferences.addCodeOffset(appWidgetId);
			edit.remove(String.valueOf(widgetCode));
			edit.remove(widgetCode + "_conf");
		}
		edit.apply();
		AppPreferences.savePending = true;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Refreshes every instance of this provider, not only the ids passed in.
		updateWidgets(context, false, 0, -1);
	}

	// Refresh all widgets
	public static void updateAll(Context context) {
		updateWidgets(context, false, 0, -1);
	}

	// Refresh the widgets for the note specified by noteId
	public static void updateForNote(Context context, long noteId) {
		updateWidgets(context, false, 0, noteId);
	}

	// newWidget restricts the update to the widget with widgetId
	private static void updateWidgets(Context context, boolean newWidget, int widgetId, long noteId) {
		// Get all installed widgets
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, WidgetShowNote.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		NotesDatabase db = NotesDatabase.getInstance(context);
		AppPreferences.loadSettings(context);

		// Run through each of the widgets and update contents
		Resources res = context.getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		for (int appWidgetId : appWidgetIds) {
			if(newWidget && appWidgetId != widgetId)
				continue;

			boolean empty = false;
			// Retrieve current options from the widget
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			// Minimum widget width used to determine the maximum size of the picture
			int fullWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), res.getDisplayMetrics());
			// A widget with no reported width is skipped and left as it is.
			if(fullWidth <= 0)
				continue;

			int widgetCode = AppPreferences.addCodeOffset(appWidgetId);
			String spKey = String.valueOf(widgetCode);
			String displayFlags = pref.getString(spKey + "_conf", "");  // Get the display flags for the note
			// Missing flags default to all on. Only a '0' at index 4 picks the nowrap layout, and
			// flags shorter than 5 characters keep the wrapping one.
			if(displayFlags.isEmpty())
				displayFlags = "11111";
			int layoutType = (displayFlags.length() > 4 && displayFlags.charAt(4) == '0') ? R.layout.widget_show_note_nowrap : R.layout.widget_show_note;
			// Create a new remoteview
			RemoteViews views = new RemoteViews(context.getPackageName(), layoutType);
			long currentNoteId = pref.getLong(spKey, -1);
			if(noteId != -1 && noteId != currentNoteId)
				continue;
			// Fetch the data for the note being shown
			Note note = null;
			// The note is loaded only when noteId is -1 or matches this widget's note. Other
			// widgets were skipped above and keep their contents.
			if((noteId == -1 || noteId == currentNoteId) && (note = db.getNote(currentNoteId)) != null) {
				// Set the border color of the widget
				views.setInt(R.id.widget_border_color, "setBackgroundColor", note.getFolderStrokeColor());

				// Set the widget background color based on the selected color or the theme
				if(note.isInSubfolder())
					views.setInt(R.id.widget_bg, "setBackgroundColor", note.getFolderLabelColor());
				else {
					int id = AppPreferences.resolveColorAttr(context, R.attr.themeColorBg);
					views.setInt(R.id.widget_bg, "setBackgroundColor", id);
				}

				// Determine the layout to use depending on user preferences and visibility of elements in the widget
				PendingIntent pintV;
				int widgetBodyOrEmpty;
				String action;

				// If private mode is on and the note is private, display "Private Mode"
				if(note.isLocked() && !AppPreferences.showPrivateNotes) {
					// Hide all controls
					views.setViewVisibility(R.id.widget_pic_top, View.GONE);
					views.setViewVisibility(R.id.widget_pic_left, View.GONE);
					views.setViewVisibility(R.id.widget_pic_left, View.GONE);
					views.setViewVisibility(R.id.widget_pic_top, View.GONE);
					views.setViewVisibility(R.id.widget_title, View.GONE);
					views.setViewVisibility(R.id.widget_notes, View.GONE);
					// Show private mode message
					views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
					views.setTextViewText(R.id.widget_empty, context.getString(R.string.config_private_mode));
					// Tapping the message opens the note activity with the "Config" action
					action = "Config";
					widgetBodyOrEmpty = R.id.widget_empty;
				}
				else {
					// Apply the widget's display flags to the note
					note.setDisplayFlags(displayFlags);
					// Tapping the widget opens the note
					action = "note_id-" + note.getRowId() + "-" + currentNoteId;
					// Make sure the empty text is hidden and display the entire note
					views.setViewVisibility(R.id.widget_empty, View.GONE);
					// The full summary is the default, and only the wide layout swaps in the
					// single summary line.
					String notes = note.getSummary();

					// Configure default sizing of elements in the widget
					int heightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), res.getDisplayMetrics());
					// Height is bucketed with the same width thresholds.
					int wNo = getSizeBucket(context, fullWidth);
					int hNo = getSizeBucket(context, heightPx);

					int rounded;
					int pic_id;
					int pic_id_1x1;
					boolean reduceTags;
					// Taller than wide: show the picture on top
					if(hNo > wNo) {
						// Example: 300 px wide and 500 px tall gives min(300, 250) = 250.
						rounded = Math.min(fullWidth, heightPx / 2);
						pic_id = R.id.widget_pic_left;
						pic_id_1x1 = R.id.widget_pic_top;
						reduceTags = false;
					}
					// Single row or much wider than tall: show the picture on the left
					else if(hNo == 1 || wNo > hNo + 1) {
						// Example: 100 px tall and 400 px wide gives min(100, 200) = 100.
						rounded = Math.min(heightPx, fullWidth / 2);
						// When the picture side is no larger than the bucket-1 threshold, the
						// small 1x1 slot is used and the large left slot is hidden.
						if(rounded <= widthDimens[1]) {
							views.setViewVisibility(R.id.widget_pic_left, View.GONE);
							pic_id_1x1 = R.id.widget_pic_left_1x1;
						}
						else {
							pic_id_1x1 = R.id.widget_pic_left;
							rounded = (int)getRoundedSize(context, rounded);
							views.setViewVisibility(R.id.widget_pic_left_1x1, View.GONE);
						}
						// Use the summary line in this layout
						notes = note.getSummaryLine();
						pic_id = R.id.widget_pic_top;
						reduceTags = true;
					}
					// Otherwise show the picture on top, limited to half of the smaller side
					else {
						// Example: 400 x 400 px with dp2Px 3 and wNo 3 gives 200 - 9 = 191.
						rounded = Math.min(heightPx, fullWidth) / 2 - AppPreferences.dp2Px * wNo;
						pic_id = R.id.widget_pic_left;
						pic_id_1x1 = R.id.widget_pic_top;
						reduceTags = false;
					}

					// If the note has text and the preview should be displayed
					boolean thumbVisible;
					// Only pic_id_1x1 ever shows an image. pic_id is hidden in both branches.
					if(!note.hasEntries() || !note.isShowImage()) {
						// Hide the images
						views.setViewVisibility(pic_id_1x1, View.GONE);
						views.setViewVisibility(pic_id, View.GONE);
						thumbVisible = false;
					}
					// Load the preview image based on the type of the selected thumbnail
					else {
						ImageLoadState state;
						int iconSize = (int)res.getDimension(R.dimen.minithumb); // Thumbnail icon size
						if(note.getFirstMediaType() == 1) {
							state = MediaHelper.loadVideoThumbnail(context, note.getFirstPath(), rounded);
						}
						else if(note.getFirstMediaType() == 0) {
							state = MediaHelper.loadImageThumbnail(context, note.getFirstPath(), rounded, false, true, true);
						}
						else if(note.getFirstMediaType() == 3) {
							// Load the picture asynchronously straight into the widget
							Glide.with(context)
									.asBitmap().load(note.getFirstPath())
									.into(new AppWidgetTarget(context, pic_id_1x1, views, appWidgetId));
							// Glide fills the view itself later, so the state is marked cancelled.
							// This keeps the code below from touching that view, and thumbVisible
							// stays false.
							state = new ImageLoadState();
							state.markCancelled();
						}
						else if(note.getFirstMediaType() == 10) {
							state = MediaHelper.loadUriThumbnail(context, Uri.parse(note.getFirstPath()), rounded, false, true, true);
						}
						else if(note.getFirstMediaType() == 11) {
							state = MediaHelper.loadVideoUriThumbnail(context, Uri.parse(note.getFirstPath()), rounded, true);
						}
						else {
							// Other entry types get a fixed icon: audio by default, the file icon
							// for 4 and 14, and the online-file icon for 5. The icon is scaled to
							// minithumb size.
							int resId = R.drawable.ic_audio;
							if(note.getFirstMediaType() == 4 || note.getFirstMediaType() == 14)
								resId = R.drawable.ic_media_file;
							else if(note.getFirstMediaType() == 5)
								resId = R.drawable.ic_media_online_file;
							Bitmap bmp = MediaHelper.drawableToBitmap(VectorDrawableCompat.create(context.getResources(), resId, context.getTheme()));
							bmp = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, false);
							state = new ImageLoadState(bmp, 0);
						}

						// Only a mode-none result is shown. Any other mode hides the slot.
						if(!state.isCancelled()) {
							if(state.isModeNone()) {
								views.setImageViewBitmap(pic_id_1x1, state.getBitmap());
								views.setViewVisibility(pic_id_1x1, View.VISIBLE);
								thumbVisible = true;
							}
							else {
								views.setViewVisibility(pic_id_1x1, View.GONE);
								thumbVisible = false;
							}
						}
						else
							thumbVisible = false;
						views.setViewVisibility(pic_id, View.GONE);
					}

					if(note.hasTitle() && note.isShowTitle()) {
						views.setTextViewText(R.id.widget_title, note.getTitle());
						views.setViewVisibility(R.id.widget_title, View.VISIBLE);
						// Set font size and color for the header
						String[] paramText = note.getTitleStyle().split("\\|");
						// The layout string needs at least three '|'-separated fields, with
						// integers at indexes 1 and 2, or parsing throws. For example, 3 at index
						// 1 gives 17 * textSp1 px.
						views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(paramText[1])-3+17)* AppPreferences.textSp1);
						views.setTextColor(R.id.widget_title, NoteColors.getNamedColor(Integer.parseInt(paramText[2])));
					}
					else
						views.setViewVisibility(R.id.widget_title, View.GONE);

					if(note.hasSummary() && note.isShowText()) {
						views.setTextViewText(R.id.widget_notes, NoteUtils.applyMarkdownStyles(notes));
						views.setViewVisibility(R.id.widget_notes, View.VISIBLE);
						// Set font size and color for text
						String[] paramText = note.getTextStyle().split("\\|");
						// Same format as the title, but with offset 4, so 4 at index 1 gives 17 *
						// textSp1 px.
						views.setTextViewTextSize(R.id.widget_notes, TypedValue.COMPLEX_UNIT_PX, ((Integer.parseInt(paramText[1])-4+17)* AppPreferences.textSp1));
						views.setTextColor(R.id.widget_notes, NoteColors.getNamedColor(Integer.parseInt(paramText[2])));
					}
					else
						views.setViewVisibility(R.id.widget_notes, View.GONE);

					// Tags are left out only when text is shown in a single-row widget.
					if(note.hasTags() && note.isShowTags() && (!note.hasText() || !note.isShowText() || hNo > 1)) {
						int cattagWidth = (reduceTags && thumbVisible) ? fullWidth - rounded : fullWidth;
						views.setViewVisibility(R.id.widget_cattags, View.VISIBLE);
						views.setImageViewBitmap(R.id.widget_cattags, buildTagsBitmap(context, note, cattagWidth));
					}
					else
						views.setViewVisibility(R.id.widget_cattags, View.GONE);

					widgetBodyOrEmpty = R.id.widget_body;
				}
				// Action decides the purpose of the intent when the widget is tapped
				Intent intV = new Intent(context, ActivityShowNote.class);
				intV.setAction(action);
				// Request code 0 is shared, but each note's action differs. Since the action takes
				// part in intent matching, each note gets its own PendingIntent.
				pintV = PendingIntent.getActivity(context, 0, intV, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(widgetBodyOrEmpty, pintV);

				// Push the updated views to this widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
			else
				empty = true;

			// Configure the widget as "Select Note" if no assigned note is available
			if(empty) {
				// Uses the freshly inflated layout for this widget, with only the prompt text
				// filled in.
				views.setTextViewText(R.id.widget_empty, context.getString(R.string.widget_select));

				// Start the activity when button image is clicked
				Intent intV = new Intent(context, ActivityLauncher.class);
				// Putting widgetCode in the action gives each widget a distinct PendingIntent.
				intV.setAction("WidgetShowSelect-" + widgetCode);
				PendingIntent pintV = PendingIntent.getActivity(context, 0, intV, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget_empty, pintV);

				// Push the updated views to this widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	// Prepare bitmap for the widget to show multiple tags
	private static Bitmap buildTagsBitmap(Context context, Note note, int widgetWidth)
	{
		LinearLayout viewContainer = new LinearLayout(context);
		viewContainer.setOrientation(LinearLayout.HORIZONTAL);
		List<String> tags = note.getTagNames();
		int style = note.getFolderLabelColor();
		int totalWidth = 0;

		CategorySelector selector = new CategorySelector(context);
		// Add layout for each of the tags to a horizontal linear layout
		for(int i = 0; i < tags.size(); i++) {
			String tag = tags.get(i);
			MediaSpec info = new MediaSpec(tag, -1);
			FrameLayout tagLayout = selector.createTagChip(info, style);
			tagLayout.setTag(null);
			TextView tagLabel = (TextView)tagLayout.getChildAt(0); // The textview is the first child of the frame layout
			// Change color and size of textview
			tagLabel.setTextColor(ContextCompat.getColor(context, R.color.textGray));
			tagLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)context.getResources().getDimension(R.dimen.text_sp12));
			// Measure the size of the tag layout
			tagLayout.measure(0, 0);
			// If the width of the sum of tags reaches the widget width then skip this tag
			if(totalWidth + tagLayout.getMeasuredWidth() >= widgetWidth)
				continue;
			totalWidth += tagLayout.getMeasuredWidth();

			viewContainer.addView(tagLayout); // Add the tag
		}

		return MediaHelper.viewToBitmap(viewContainer, widgetWidth);
	}

	// Get a useable length from available attribute within a set of limits
	private static float getRoundedSize(Context context, int size) {
		if(widthDimens == null) {    // Prepare on demand because context is required
			widthDimens = new float[] {
					context.getResources().getDimension(R.dimen.widget_d1f),
					context.getResources().getDimension(R.dimen.widget_d2),
					context.getResources().getDimension(R.dimen.widget_d3),
					context.getResources().getDimension(R.dimen.widget_d4),
					context.getResources().getDimension(R.dimen.widget_d5)
			};
        }

		int no;
		// Picks the largest index whose threshold is at most size. If size is below all
		// thresholds, index 0 is used.
		for(no = 4; no >= 0; --no) {
			if(widthDimens[no] <= size)
				break;
		}
		if(no < 0)
			no = 0;

		int rounded;
		// Index 0 gives half of widthDimens[1]. Otherwise the result is a third of widthDimens[0]
		// + widthDimens[1], times (no + 1). For example, with 60 and 90 and no = 2, this gives 50
		// * 3 = 150.
		if(no == 0)
			rounded = (int)widthDimens[1]/2;
		else
			rounded = (int)((widthDimens[0]+widthDimens[1])/3) * (no+1);
		return rounded;
	}
}
