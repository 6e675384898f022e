/*
 * Builds the app's settings screen. onCreate inflates the settings body into a stub and wires each
 * collapsible section. Most rows flip one boolean in AppPreferences through setBooleanPref with a
 * numeric key, read the field back into their checkbox, and may raise refreshNeeded, syncPending
 * or refreshPending. Choices that need a dialog (layout, long press, language, date input,
 * passwords, deletion, reset, premium offers, back button) come back through the single onConfirm,
 * which branches on the dialog's exact class and then on optionKey or the positive button
 * resource. Slow work runs in three static AsyncTask classes that hold the activity weakly and
 * stop once it is gone or finishing. Call order matters: onCreate finds noteCatsView before
 * setupNoteSection and setupListSection use it, and applyAccentColor and onResume rely on views
 * that the setup methods assign.
 */
package com.belrafen.notes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.PasswordCheckTask;
import com.belrafen.notes.utils.StorageHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The dialog listener interfaces let each dialog shown here call back into this activity; the
 * callback handled below is onConfirm, which receives the DialogFragment. currentTab and
 * updateScreenMetrics are inherited, not declared here.
 */
public class ActivityConfig extends ActivityTabManager
		implements CheckboxesDialog.DialogCheckboxesListener, ConfirmDialog.OnConfirmListener, OptionsDialog.OptionsDialogListener, PasswordDialog.PasswordDialogListener, PremiumDialog.PremiumDialogListener, BackButtonDialog.BackButtonListener {

	/**
	 * Labels for the layout picker; updateLayoutText shows index 1 in grid mode and index 0
	 * otherwise.
	 */
	private String[] layoutLabels;
	/**
	 * Refilled from AppPreferences.getLongPressOptions on every updateLongPressText, and indexed
	 * there by longClickGrid or longClickList; the long-press dialog is given whichever copy was
	 * loaded last.
	 */
	private String[] longPressLabels;
	/**
	 * Grid mode as last seen by this screen; the onConfirm branch for key 18 compares it with
	 * AppPreferences.gridLayout to detect a change, then stores the current mode.
	 */
	private boolean lastGridMode;
	/**
	 * dateInputOptionText stays null on API 23 and above, because the date input row is hidden
	 * there and never wired.
	 */
	private TextView defaultTitleStyleText, defaultTextStyleText, dateInputOptionText, langOptionText2;
	private TextView layoutOptionText, longPressText, longPressOptionText;
	private TextView backButtonOptionText;
	/**
	 * Package-private so that onConfirm can hand them to PasswordCheckTask as the targets of a
	 * password check.
	 */
	CheckBox applockCheckBox, privateCheckBox;
	CheckBox mediaWarningCheckBox;
	CheckBox userTlCheckBox;
	/**
	 * Value shown by the media warning checkbox. It is kept as the negation of the stored
	 * first-image warning flag for the running API level.
	 */
	private boolean warnMediaCopies;
	/**
	 * First entry typed while creating a new password; the entry in the confirm dialog must equal
	 * it.
	 */
	String pendingPassword;
	private View privateView;
	private ImageView privateIcon;
	private View noteCatsView;
	private View showListHeadersView;
	/**
	 * Set once ThumbsPathTask has applied the path texts, so later expansions of the photo section
	 * do not run the task again.
	 */
	private boolean pathsLoaded = false;
	/**
	 * Theme accent read from themeColorAccent. onResume reads it again and repaints the option
	 * texts only when the value changed.
	 */
	int accentColor;
	/**
	 * Static, so every instance of this activity shares it. showProgress assigns it and
	 * dismissProgress dismisses it and sets it back to null.
	 */
	static ProgressDialog progressDialog;

	/**
	 * Explicit reference to the activity, used as the Context inside anonymous listeners, where
	 * plain this would be the listener object.
	 */
	ActivityConfig activity = this;

	/**
	 * Builds the media-copy and thumbnail folder texts off the main thread and puts them into the
	 * photo section's two text views.
	 */
	private static class ThumbsPathTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Weak references let the activity and its views be collected while the task is still
		 * running.
		 */
		private final WeakReference<ActivityConfig> activity;
		private final WeakReference<TextView> mediaText;
		private final WeakReference<TextView> thumbsText;
		private String mediaTextStr, thumbsTextStr;

		ThumbsPathTask(ActivityConfig a, TextView mediaText, TextView thumbsText) {
			this.activity = new WeakReference<>(a);
			this.mediaText = new WeakReference<>(mediaText);
			this.thumbsText = new WeakReference<>(thumbsText);
		}

		@Override
		protected Void doInBackground(Void... p) {
			final ActivityConfig a = activity.get();
			// A finishing or collected activity leaves both strings null; onPostExecute makes the
			// same check and returns before using them.
			if (a == null || a.isFinishing()) {
				return null;
			}

			// Each path starts on a new line. Directory 0 is always listed, directory 1 only with
			// hasMediaPack, and directory 4 with either pack. With only hasMediaFilesPack, for
			// example, the text holds the paths of directories 0 and 4.
			String mediaText = "\n" + StorageHelper.getMediaDirectory(a, 0).getPath();
			if (AppPreferences.hasMediaPack) {
				mediaText += "\n" + StorageHelper.getMediaDirectory(a, 1).getPath();
			}
			if (AppPreferences.hasMediaPack || AppPreferences.hasMediaFilesPack) {
				mediaText += "\n" + StorageHelper.getMediaDirectory(a, 4).getPath();
			}
			// The joined path lines fill the placeholder of the media copies resource string.
			mediaTextStr = a.getString(R.string.config_media_copies_path, mediaText);

			thumbsTextStr = a.getString(R.string.config_thumbs_path,
					StorageHelper.getPicturesDirectory(a, "thumbs").getPath());
			return null;
		}

		@Override
		protected void onPostExecute(Void p) {
			super.onPostExecute(p);
			final ActivityConfig a = activity.get();
			if (a == null || a.isFinishing()) {
				return;
			}
			// onPostExecute runs on the main thread, so the views can be updated here. pathsLoaded
			// is set only after both texts were applied.
			mediaText.get().setText(mediaTextStr);
			thumbsText.get().setText(thumbsTextStr);
			a.pathsLoaded = true;
		}
	}

	/**
	 * Runs the password reset started by a long press on the private row: hides private items in
	 * the database, reloads the folder cache from that database, then clears the stored password,
	 * in this order and off the main thread.
	 */
	private static class CacheResetTask extends AsyncTask<Void, Void, Boolean> {

		private final WeakReference<ActivityConfig> activity;
		/**
		 * Passed on to AppPreferences.clearPassword; onConfirm fills it from the confirm dialog's
		 * isDeclined() result.
		 */
		private boolean clearPatterns;

		CacheResetTask(ActivityConfig a, boolean clearPatterns) {
			this.activity = new WeakReference<>(a);
			this.clearPatterns = clearPatterns;
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			final ActivityConfig a = activity.get();
			if (a == null || a.isFinishing()) {
				// false only when the activity is gone, and onPostExecute then returns before any
				// toast, so the success toast is the only message shown.
				return false;
			}
			// The database is hidden and the cache is reloaded before the password is cleared, so
			// the folder cache is rebuilt from the database after private items are hidden.
			NotesDatabase db = NotesDatabase.getInstance(a);
			db.hidePrivateItems(a);
			FolderCache.reload(db);
			AppPreferences.clearPassword(a, clearPatterns);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			super.onPostExecute(ok);
			final ActivityConfig a = activity.get();
			if (a == null || a.isFinishing()) {
				return;
			}
			if (ok) {
				Toast.makeText(a, R.string.reset_ok, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the database for a media count summary in the background. An empty summary counts as
	 * success; any other text is placed inside the error message.
	 */
	static class ThumbsGenerateTask extends AsyncTask<Void, Void, String> {

		private WeakReference<ActivityConfig> activity;

		ThumbsGenerateTask(ActivityConfig a) {
			super();
			activity = new WeakReference<>(a);
		}

		@Override
		protected String doInBackground(Void... params) {
			ActivityConfig a = activity.get();
			if (a == null || a.isFinishing()) {
				// Result when the activity is gone; onPostExecute makes the same check and returns
				// early, so this string is never displayed.
				return "0/-1";
			}
			NotesDatabase db = NotesDatabase.getInstance(a);
			return db.getMediaCountSummary(a);
		}

		@Override
		protected void onPostExecute(String mediaCount) {
			super.onPostExecute(mediaCount);
			ActivityConfig a = activity.get();
			if (a == null || a.isFinishing()) {
				return;
			}
			String message = "";
			// The empty string is the success case; for example, a non-empty summary such as "3/5"
			// goes into generate_thumbs_error.
			if (mediaCount.isEmpty()) {
				message = a.getString(R.string.generate_thumbs_ok);
			} else {
				message = a.getString(R.string.generate_thumbs_error, mediaCount);
			}
			// Closes the progress dialog that the generate button opened, then shows the result
			// toast.
			a.dismissProgress();
			Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Wires the list options section: the folder layout toggle and the rows that depend on it, the
	 * layout and long-press pickers, and the list display toggles.
	 */
	private void setupListSection() {
		final ImageView arrowView = findViewById(R.id.config_list_options_more);
		final View optionsView = findViewById(R.id.config_list_options);
		final View optionsContainer = findViewById(R.id.config_list_options_container);
		// Each section starts collapsed. The header's activated state records whether the section
		// is open and drives both the container's visibility and the arrow icon.
		optionsContainer.setVisibility(View.GONE);
		optionsView.setActivated(false);
		optionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if (v.isActivated()) {
					optionsContainer.setVisibility(View.VISIBLE);
					arrowView.setImageResource(R.drawable.ic_less);
				} else {
					optionsContainer.setVisibility(View.GONE);
					arrowView.setImageResource(R.drawable.ic_more);
				}
			}
		});

		final CheckBox useFoldersCheckBox = findViewById(R.id.config_use_folders_checkbox);
		useFoldersCheckBox.setChecked(AppPreferences.folderLayout);
		final View row_allnotes = findViewById(R.id.config_allnotes);
		final View row_trash = findViewById(R.id.config_trash);
		final View row_star = findViewById(R.id.config_star);
		final View row_folder_count = findViewById(R.id.config_folder_count);
		View v = findViewById(R.id.config_use_folders);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checkbox is read back from AppPreferences after the write, so it shows the
				// stored value. The four folder rows and the note category row switch in opposite
				// ways.
				AppPreferences.setBooleanPref(activity, 40, !AppPreferences.folderLayout);
				useFoldersCheckBox.setChecked(AppPreferences.folderLayout);
				AppPreferences.refreshNeeded = true;
				if (AppPreferences.folderLayout) {
					row_allnotes.setVisibility(View.VISIBLE);
					row_trash.setVisibility(View.VISIBLE);
					row_star.setVisibility(View.VISIBLE);
					row_folder_count.setVisibility(View.VISIBLE);
					// noteCatsView is found in onCreate and wired in setupNoteSection, and both
					// happen before this listener can run.
					noteCatsView.setVisibility(View.GONE);
				} else {
					row_allnotes.setVisibility(View.GONE);
					row_trash.setVisibility(View.GONE);
					row_star.setVisibility(View.GONE);
					row_folder_count.setVisibility(View.GONE);
					noteCatsView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Initial visibility of the folder rows. The initial state of noteCatsView is set in
		// setupNoteSection.
		if (AppPreferences.folderLayout) {
			row_allnotes.setVisibility(View.VISIBLE);
			row_trash.setVisibility(View.VISIBLE);
			row_star.setVisibility(View.VISIBLE);
			row_folder_count.setVisibility(View.VISIBLE);
		} else {
			row_allnotes.setVisibility(View.GONE);
			row_trash.setVisibility(View.GONE);
			row_star.setVisibility(View.GONE);
			row_folder_count.setVisibility(View.GONE);
		}

		final CheckBox aNCheckBox = findViewById(R.id.config_allnotes_checkbox);
		aNCheckBox.setChecked(AppPreferences.useAllNotesAsMain);
		row_allnotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 66,
						!AppPreferences.useAllNotesAsMain);
				aNCheckBox.setChecked(AppPreferences.useAllNotesAsMain);
				// The all-notes, trash, star and folder-count rows raise syncPending, while most
				// display toggles further down raise refreshNeeded.
				AppPreferences.syncPending = true;
			}
		});

		final CheckBox trashCheckBox = findViewById(R.id.config_trash_checkbox);
		trashCheckBox.setChecked(AppPreferences.useTrashFolder);
		row_trash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 41,
						!AppPreferences.useTrashFolder);
				trashCheckBox.setChecked(AppPreferences.useTrashFolder);
				AppPreferences.syncPending = true;
			}
		});

		final CheckBox starCheckBox = findViewById(R.id.config_star_checkbox);
		starCheckBox.setChecked(AppPreferences.useStarFolder);
		row_star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 42,
						!AppPreferences.useStarFolder);
				starCheckBox.setChecked(AppPreferences.useStarFolder);
				AppPreferences.syncPending = true;
			}
		});

		layoutOptionText = findViewById(R.id.config_layout_text_option);
		layoutOptionText.setTextColor(accentColor);
		layoutLabels = getResources().getStringArray(R.array.config_layouts);
		// Remembers the current mode so that a later layout dialog result can be compared against
		// it.
		lastGridMode = AppPreferences.gridLayout;

		longPressText = findViewById(R.id.config_long_press);
		longPressOptionText = findViewById(R.id.config_long_press_option);
		// Needs layoutLabels, longPressText and longPressOptionText assigned above. It also loads
		// longPressLabels, which the long-press dialog uses.
		updateLayoutText();
		findViewById(R.id.config_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					OptionsDialog f = new OptionsDialog();
					f.setTitle(R.string.config_layout_title);
					f.setLabels(layoutLabels);
					f.setTexts(layoutLabels);
					// Key 18 makes onConfirm refresh the layout text and the visibility of the
					// header row. No preference is written in this method.
					f.setOptionKey(18);
					f.setCancelable(true);
					// show() throws IllegalStateException once the activity has saved its instance
					// state; the tap is then dropped.
					f.show(getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException e) {
					// ignore
				}
			}
		});

		showListHeadersView = findViewById(R.id.config_show_list_headers);
		CheckBox showListHeadersCheckBox = findViewById(R.id.config_show_list_headers_checkbox);
		showListHeadersCheckBox.setChecked(AppPreferences.showListHeaders);
		showListHeadersView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 32, !AppPreferences.showListHeaders);
				showListHeadersCheckBox.setChecked(AppPreferences.showListHeaders);
			}
		});
		// The list headers row is hidden in grid mode. onConfirm applies the same rule again after
		// a layout change.
		if (AppPreferences.gridLayout) {
			showListHeadersView.setVisibility(View.GONE);
		} else {
			showListHeadersView.setVisibility(View.VISIBLE);
		}

		final CheckBox folderCountCheckBox = findViewById(R.id.config_folder_count_checkbox);
		folderCountCheckBox.setChecked(AppPreferences.showFolderCount);
		row_folder_count.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 48,
						!AppPreferences.showFolderCount);
				folderCountCheckBox.setChecked(AppPreferences.showFolderCount);
				AppPreferences.syncPending = true;
			}
		});

		final CheckBox showNoteTextSnippetCheckBox = findViewById(R.id.config_notetext_snippet_checkbox);
		showNoteTextSnippetCheckBox.setChecked(AppPreferences.showNoteTextSnippet);
		findViewById(R.id.config_notetext_snippet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 56, !AppPreferences.showNoteTextSnippet);
				showNoteTextSnippetCheckBox.setChecked(AppPreferences.showNoteTextSnippet);
				AppPreferences.refreshNeeded = true;
			}
		});

		final CheckBox showMCountCheckBox = findViewById(R.id.config_show_media_count_checkbox);
		showMCountCheckBox.setChecked(AppPreferences.showExtraMediaCount);
		findViewById(R.id.config_show_media_count).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 47,
						!AppPreferences.showExtraMediaCount);
				showMCountCheckBox.setChecked(AppPreferences.showExtraMediaCount);
				AppPreferences.refreshNeeded = true;
			}
		});

		final CheckBox mediaTabsCheckBox = findViewById(R.id.config_media_tabs_checkbox);
		mediaTabsCheckBox.setChecked(AppPreferences.showMediaTabs);
		findViewById(R.id.config_media_tabs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 67,
						!AppPreferences.showMediaTabs);
				mediaTabsCheckBox.setChecked(AppPreferences.showMediaTabs);
				// This toggle raises refreshPending, not refreshNeeded like its neighbours.
				AppPreferences.refreshPending = true;
			}
		});

		final CheckBox nnCheckBox = findViewById(R.id.config_note_navigation_checkbox);
		nnCheckBox.setChecked(AppPreferences.noteNavigation);
		findViewById(R.id.config_note_navigation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 50,
						!AppPreferences.noteNavigation);
				nnCheckBox.setChecked(AppPreferences.noteNavigation);
				// The flag is assigned, not raised: it ends true after navigation is turned on and
				// false after it is turned off.
				AppPreferences.refreshNeeded = AppPreferences.noteNavigation;
			}
		});

		final CheckBox cellBgColorCheckBox = findViewById(R.id.config_list_note_bgcolor_checkbox);
		cellBgColorCheckBox.setChecked(AppPreferences.cellBgColor);
		findViewById(R.id.config_list_note_bgcolor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 53, !AppPreferences.cellBgColor);
				cellBgColorCheckBox.setChecked(AppPreferences.cellBgColor);
				AppPreferences.refreshNeeded = true;
			}
		});

		longPressOptionText.setTextColor(accentColor);
		updateLongPressText();
		// Shared by the label and the value text. The title, key and preselected value follow the
		// current layout: key 75 with longClickGrid in grid mode, key 74 with longClickList in
		// list mode. onConfirm stores the choice under that same key.
		View.OnClickListener lpListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					OptionsDialog f = new OptionsDialog();
					f.setLabels(longPressLabels);
					f.setTexts(longPressLabels);
					if (AppPreferences.gridLayout) {
						f.setTitle(R.string.config_long_press_grid);
						f.setOptionKey(75);
						f.setOptionValue(AppPreferences.longClickGrid);
					} else {
						f.setTitle(R.string.config_long_press_list);
						f.setOptionKey(74);
						f.setOptionValue(AppPreferences.longClickList);
					}
					f.setCancelable(true);
					f.show(getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException e) {
					// ignore
				}
			}
		};
		longPressText.setOnClickListener(lpListener);
		longPressOptionText.setOnClickListener(lpListener);
	}

	/**
	 * Wires the note editor section: default text style previews, date display, editor toggles and
	 * the back button behaviour.
	 */
	private void setupNoteSection() {
		final ImageView arrowView = findViewById(R.id.config_note_options_more);
		final View optionsView = findViewById(R.id.config_note_options);
		final View optionsContainer = findViewById(R.id.config_note_options_container);
		optionsContainer.setVisibility(View.GONE);
		optionsView.setActivated(false);
		optionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if (v.isActivated()) {
					optionsContainer.setVisibility(View.VISIBLE);
					arrowView.setImageResource(R.drawable.ic_less);
				} else {
					optionsContainer.setVisibility(View.GONE);
					arrowView.setImageResource(R.drawable.ic_more);
				}
			}
		});

		defaultTitleStyleText = findViewById(R.id.default_style_title);
		// The preview text is drawn in the current default title style.
		NoteUtils.applyTextStyle(activity, AppPreferences.defaultTitleStyle, defaultTitleStyleText);
		View v = findViewById(R.id.style_title_icon);
		// With the text styles pack, opens ActivityTextStyle for request 23 with section 0 and the
		// current title style; onActivityResult uses the returned section to decide which default
		// to update. Without the pack, a premium dialog appears, and confirming it opens
		// ActivityPremium.
		View.OnClickListener ccl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppPreferences.hasTextStylesPack) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 0);
					intent.putExtra("textStyle", AppPreferences.defaultTitleStyle);
					intent.putExtra("requireConfirm", true);
					startActivityForResult(intent, 23);
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_text_styles);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		};
		defaultTitleStyleText.setOnClickListener(ccl);
		v.setOnClickListener(ccl);

		defaultTextStyleText = findViewById(R.id.default_style_text);
		NoteUtils.applyTextStyle(activity, AppPreferences.defaultTextStyle, defaultTextStyleText);
		v = findViewById(R.id.style_text_icon);
		// Same flow as the title listener, but with section 1 and the default body text style.
		ccl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppPreferences.hasTextStylesPack) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 1);
					intent.putExtra("textStyle", AppPreferences.defaultTextStyle);
					intent.putExtra("requireConfirm", true);
					startActivityForResult(intent, 23);
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_text_styles);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		};
		defaultTextStyleText.setOnClickListener(ccl);
		v.setOnClickListener(ccl);

		final CheckBox imagesCheckBox = findViewById(R.id.config_big_images_checkbox);
		imagesCheckBox.setChecked(AppPreferences.bigImages);
		findViewById(R.id.config_big_images).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 39, !AppPreferences.bigImages);
				imagesCheckBox.setChecked(AppPreferences.bigImages);
			}
		});

		final CheckBox wcCheckBox = findViewById(R.id.config_note_word_count_checkbox);
		wcCheckBox.setChecked(AppPreferences.showWordCount);
		findViewById(R.id.config_word_count).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 36, !AppPreferences.showWordCount);
				wcCheckBox.setChecked(AppPreferences.showWordCount);
			}
		});

		final CheckBox noteDateCheckBox = findViewById(R.id.config_note_date_checkbox);
		final View time24hView = findViewById(R.id.config_note_time24h);
		noteDateCheckBox.setChecked(AppPreferences.showNoteDate);
		// The 24-hour row only applies when the note date is shown, so its visibility follows
		// showNoteDate here and on each toggle.
		if (AppPreferences.showNoteDate) {
			time24hView.setVisibility(View.VISIBLE);
		} else {
			time24hView.setVisibility(View.GONE);
		}
		findViewById(R.id.config_note_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 24, !AppPreferences.showNoteDate);
				noteDateCheckBox.setChecked(AppPreferences.showNoteDate);
				if (AppPreferences.showNoteDate) {
					time24hView.setVisibility(View.VISIBLE);
				} else {
					time24hView.setVisibility(View.GONE);
				}
			}
		});

		final CheckBox time24hCheckBox = findViewById(R.id.config_note_time24h_checkbox);
		time24hCheckBox.setChecked(AppPreferences.time24h);
		time24hView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 43, !AppPreferences.time24h);
				time24hCheckBox.setChecked(AppPreferences.time24h);
			}
		});

		final CheckBox manualDateCheckBox = findViewById(R.id.config_manual_note_date_checkbox);
		manualDateCheckBox.setChecked(AppPreferences.manualNoteDate);
		findViewById(R.id.config_manual_note_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 72, !AppPreferences.manualNoteDate);
				manualDateCheckBox.setChecked(AppPreferences.manualNoteDate);
			}
		});

		final CheckBox tsCheckBox = findViewById(R.id.config_tag_suggestions_checkbox);
		tsCheckBox.setChecked(AppPreferences.useTagSuggestions);
		findViewById(R.id.config_tag_suggestions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 69,
						!AppPreferences.useTagSuggestions);
				tsCheckBox.setChecked(AppPreferences.useTagSuggestions);
			}
		});

		final CheckBox catsCheckBox = findViewById(R.id.config_note_cats_checkbox);
		catsCheckBox.setChecked(AppPreferences.showNoteCategorySelector);
		// noteCatsView must already be assigned, which onCreate does before calling this method.
		// The row is hidden whenever folder layout is on.
		noteCatsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 33,
						!AppPreferences.showNoteCategorySelector);
				catsCheckBox.setChecked(AppPreferences.showNoteCategorySelector);
			}
		});
		if (AppPreferences.folderLayout) {
			noteCatsView.setVisibility(View.GONE);
		} else {
			noteCatsView.setVisibility(View.VISIBLE);
		}

		final CheckBox directCameraCheckBox = findViewById(R.id.config_direct_camera_mediabutton_checkbox);
		directCameraCheckBox.setChecked(AppPreferences.directCameraButton);
		findViewById(R.id.config_direct_camera_mediabutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 86,
						!AppPreferences.directCameraButton);
				directCameraCheckBox.setChecked(AppPreferences.directCameraButton);
			}
		});

		final CheckBox mlCheckBox = findViewById(R.id.config_note_media_labels_checkbox);
		mlCheckBox.setChecked(AppPreferences.showMediaButtonLabels);
		findViewById(R.id.config_note_media_labels).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 34,
						!AppPreferences.showMediaButtonLabels);
				mlCheckBox.setChecked(AppPreferences.showMediaButtonLabels);
			}
		});

		final CheckBox noteFocusCheckBox = findViewById(R.id.config_note_focus_checkbox);
		noteFocusCheckBox.setChecked(AppPreferences.noteKeyboardFocus);
		findViewById(R.id.config_note_focus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 25,
						!AppPreferences.noteKeyboardFocus);
				noteFocusCheckBox.setChecked(AppPreferences.noteKeyboardFocus);
			}
		});

		final CheckBox limitHeightCheckBox = findViewById(R.id.advanced_limit_height_checkbox);
		limitHeightCheckBox.setChecked(AppPreferences.advancedLimitEditTextHeight);
		findViewById(R.id.advanced_limit_height).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 11,
						!AppPreferences.advancedLimitEditTextHeight);
				limitHeightCheckBox.setChecked(AppPreferences.advancedLimitEditTextHeight);
			}
		});

		final CheckBox hideNontextCheckBox = findViewById(R.id.advanced_hide_checkbox);
		hideNontextCheckBox.setChecked(AppPreferences.advancedHideNontext);
		findViewById(R.id.advanced_hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 13,
						!AppPreferences.advancedHideNontext);
				hideNontextCheckBox.setChecked(AppPreferences.advancedHideNontext);
			}
		});

		// Below API 23 the scroll buttons row is hidden and gets no listener.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			findViewById(R.id.note_scroll_buttons).setVisibility(View.GONE);
		} else {
			final CheckBox scrollCheckBox = findViewById(R.id.note_scroll_buttons_checkbox);
			scrollCheckBox.setChecked(AppPreferences.useNoteScrollButtons);
			findViewById(R.id.note_scroll_buttons).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppPreferences.setBooleanPref(activity, 71,
							!AppPreferences.useNoteScrollButtons);
					scrollCheckBox.setChecked(AppPreferences.useNoteScrollButtons);
				}
			});
		}

		final CheckBox bgcolCheckBox = findViewById(R.id.config_note_bgcolor_checkbox);
		bgcolCheckBox.setChecked(AppPreferences.noteBgColor);
		findViewById(R.id.config_note_bgcolor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 54, !AppPreferences.noteBgColor);
				bgcolCheckBox.setChecked(AppPreferences.noteBgColor);
				AppPreferences.refreshNeeded = true;
			}
		});

		final CheckBox defMosaicsCheckBox = findViewById(R.id.config_default_mosaics_checkbox);
		defMosaicsCheckBox.setChecked(AppPreferences.mosaicByDefault);
		findViewById(R.id.config_default_mosaics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 84, !AppPreferences.mosaicByDefault);
				defMosaicsCheckBox.setChecked(AppPreferences.mosaicByDefault);
			}
		});

		final CheckBox bigTextboxCheckBox = findViewById(R.id.config_big_textbox_checkbox);
		bigTextboxCheckBox.setChecked(AppPreferences.bigTextbox);
		findViewById(R.id.config_big_textbox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 85, !AppPreferences.bigTextbox);
				bigTextboxCheckBox.setChecked(AppPreferences.bigTextbox);
			}
		});

		backButtonOptionText = findViewById(R.id.config_edit_back_button_option);
		backButtonOptionText.setTextColor(accentColor);
		updateBackButtonText();
		// Label and title share this listener. After the dialog is confirmed, onConfirm only
		// refreshes the label from AppPreferences.editBackButtonOption.
		View.OnClickListener bbCL = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					BackButtonDialog f = new BackButtonDialog();
					f.enableAttach();
					f.setCancelable(true);
					f.show(activity.getSupportFragmentManager(), "DialogConfigBackButton");
				} catch (IllegalStateException e) {
					// ignore
				}
			}
		};
		backButtonOptionText.setOnClickListener(bbCL);
		findViewById(R.id.config_edit_back_button_title).setOnClickListener(bbCL);

		final CheckBox discardCheckBox = findViewById(R.id.config_confirm_discard_checkbox);
		discardCheckBox.setChecked(AppPreferences.confirmDiscard);
		findViewById(R.id.config_confirm_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 73, !AppPreferences.confirmDiscard);
				discardCheckBox.setChecked(AppPreferences.confirmDiscard);
			}
		});
	}

	/**
	 * Wires the photo and file section: the media folder paths, the media copy warning, copy
	 * toggles per media type, thumbnail saving and thumbnail generation.
	 */
	private void setupPhotoFileSection() {
		final ImageView arrowView = findViewById(R.id.config_photo_file_options_more);
		final View optionsContainer = findViewById(R.id.config_photo_file_options_container);
		optionsContainer.setVisibility(View.GONE);

		final TextView mediaText = findViewById(R.id.config_media_copies_path);
		final TextView thumbsText = findViewById(R.id.config_thumbs_path);

		final View optionsView = findViewById(R.id.config_photo_file_options);
		optionsView.setActivated(false);
		optionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if (v.isActivated()) {
					optionsContainer.setVisibility(View.VISIBLE);
					arrowView.setImageResource(R.drawable.ic_less);
					// The paths are computed only when the section is opened while pathsLoaded is
					// still false.
					if (!pathsLoaded) {
						new ThumbsPathTask(activity, mediaText, thumbsText).execute();
					}
				} else {
					optionsContainer.setVisibility(View.GONE);
					arrowView.setImageResource(R.drawable.ic_more);
				}
			}
		});

		// On API 29 and above, the Android 11 disclaimer replaces the default text, the
		// explanation is hidden, and the warning reads a separate stored flag.
		if (AppPreferences.isApi29Plus) {
			TextView disclaimer = findViewById(R.id.config_media_disclaimer);
			disclaimer.setText(R.string.config_use_copies_of_media_android11);
			findViewById(R.id.config_use_copies_of_media_explanation).setVisibility(View.GONE);
			// The checkbox means "warn", and the stored flag means the opposite, so the value is
			// negated.
			warnMediaCopies = !AppPreferences.warningFirstImageAndroid11;
		} else {
			warnMediaCopies = !AppPreferences.warningFirstImage;
		}
		mediaWarningCheckBox = findViewById(R.id.config_warning_media_checkbox);
		mediaWarningCheckBox.setChecked(warnMediaCopies);
		findViewById(R.id.config_warning_media).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the current warn value, which equals the negation of the new state.
				// Trace: warn true (flag false), then a tap stores true and warn becomes false, so
				// warn stays equal to !flag. Key 64 is used on API 29 and above, key 35 below.
				if (AppPreferences.isApi29Plus) {
					AppPreferences.setBooleanPref(getBaseContext(), 64,
							warnMediaCopies);
				} else {
					AppPreferences.setBooleanPref(getBaseContext(), 35,
							warnMediaCopies);
				}
				warnMediaCopies = !warnMediaCopies;
				mediaWarningCheckBox.setChecked(warnMediaCopies);
			}
		});

		mediaText.setVisibility(View.VISIBLE);

		final CheckBox copyPhotosCheckBox = findViewById(R.id.config_use_copies_of_photos_checkbox);
		copyPhotosCheckBox.setChecked(AppPreferences.clonePhotos);
		findViewById(R.id.config_use_copies_of_photos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(getBaseContext(), 59,
						!AppPreferences.clonePhotos);
				copyPhotosCheckBox.setChecked(AppPreferences.clonePhotos);
			}
		});

		final CheckBox copyVideosCheckBox = findViewById(R.id.config_use_copies_of_videos_checkbox);
		copyVideosCheckBox.setChecked(AppPreferences.cloneVideos);
		findViewById(R.id.config_use_copies_of_videos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(getBaseContext(), 60,
						!AppPreferences.cloneVideos);
				copyVideosCheckBox.setChecked(AppPreferences.cloneVideos);
			}
		});

		final CheckBox copyAudioCheckBox = findViewById(R.id.config_use_copies_of_audio_checkbox);
		copyAudioCheckBox.setChecked(AppPreferences.cloneAudio);
		findViewById(R.id.config_use_copies_of_audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(getBaseContext(), 61,
						!AppPreferences.cloneAudio);
				copyAudioCheckBox.setChecked(AppPreferences.cloneAudio);
			}
		});

		final CheckBox copyFilesCheckBox = findViewById(R.id.config_use_copies_of_files_checkbox);
		copyFilesCheckBox.setChecked(AppPreferences.cloneFiles);
		findViewById(R.id.config_use_copies_of_files).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(getBaseContext(), 62,
						!AppPreferences.cloneFiles);
				copyFilesCheckBox.setChecked(AppPreferences.cloneFiles);
			}
		});

		// The thumbnail folder text is shown only while thumbnail saving is on, here and on each
		// toggle.
		if (AppPreferences.saveThumbs) {
			thumbsText.setVisibility(View.VISIBLE);
		} else {
			thumbsText.setVisibility(View.GONE);
		}
		final CheckBox saveThumbsCheckBox = findViewById(R.id.config_save_thumbs_checkbox);
		saveThumbsCheckBox.setChecked(AppPreferences.saveThumbs);
		findViewById(R.id.config_thumbs_autosave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(getBaseContext(), 15,
						!AppPreferences.saveThumbs);
				saveThumbsCheckBox.setChecked(AppPreferences.saveThumbs);
				if (AppPreferences.saveThumbs) {
					thumbsText.setVisibility(View.VISIBLE);
				} else {
					thumbsText.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.config_thumbs_generate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The task starts first and the progress dialog is shown right after;
				// ThumbsGenerateTask.onPostExecute dismisses it.
				new ThumbsGenerateTask(activity).execute();
				showProgress(getString(R.string.processing));
			}
		});

	}

	/**
	 * Wires the privacy section: the app lock, the private notes filter, and the password reset on
	 * long press.
	 */
	private void setupPrivacySection() {
		final ImageView arrowView = findViewById(R.id.config_private_more);
		final View optionsView = findViewById(R.id.config_private_options);
		final View optionsContainer = findViewById(R.id.config_private_container);
		privateIcon = findViewById(R.id.pivate_icon);
		privateIcon.setColorFilter(AppPreferences.accentColor);
		optionsContainer.setVisibility(View.GONE);
		optionsView.setActivated(false);
		optionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if (v.isActivated()) {
					optionsContainer.setVisibility(View.VISIBLE);
					arrowView.setImageResource(R.drawable.ic_less);
				} else {
					optionsContainer.setVisibility(View.GONE);
					arrowView.setImageResource(R.drawable.ic_more);
				}
			}
		});

		applockCheckBox = findViewById(R.id.config_applock_checkbox);
		applockCheckBox.setChecked(AppPreferences.useAppLock);
		findViewById(R.id.config_applock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the app lock pack, only the premium dialog shows. Turning the lock off
				// writes false at once; turning it on asks for a long password, with the
				// first-time title and message when no app lock password exists yet.
				if (AppPreferences.hasAppLockPack) {
					if (AppPreferences.useAppLock) {
						AppPreferences.setBooleanPref(activity, 81, false);
						applockCheckBox.setChecked(false);
					} else {
						try {
							PasswordDialog f = new PasswordDialog();
							// requireLongPassword makes isLongRequired true, which routes this
							// dialog to the app lock branch of onConfirm instead of the private
							// notes one.
							f.requireLongPassword();
							if (AppPreferences.hasAppLockPwd)
								f.setDialogResources(R.string.applock_activate_title, 0, android.R.string.ok);
							else
								f.setDialogResources(R.string.applock_first_title, R.string.applock_first_msg, android.R.string.ok);
							f.setCancelable(true);
							f.show(getSupportFragmentManager(), "DialogPwd");
						} catch (IllegalStateException e) {
							// ignore
						}
					}
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_applock);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});

		privateView = findViewById(R.id.config_private);
		privateCheckBox = findViewById(R.id.config_private_checkbox);
		privateCheckBox.setChecked(AppPreferences.showPrivateNotes);
		privateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the filter off needs no password and sets AppPreferences.showPrivateNotes
				// directly.
				if (AppPreferences.showPrivateNotes) {
					AppPreferences.showPrivateNotes = false;
					privateCheckBox.setChecked(false);
					AppPreferences.refreshNeeded = true;
				} else {
					try {
						// When a private password exists, onConfirm checks the entry; otherwise it
						// starts the create-and-confirm sequence.
						PasswordDialog f = new PasswordDialog();
						if (AppPreferences.hasPwd)
							f.setDialogResources(R.string.private_title, 0, android.R.string.ok);
						else
							f.setDialogResources(R.string.private_first_title, R.string.private_first, android.R.string.ok);
						f.setCancelable(true);
						f.show(getSupportFragmentManager(), "DialogPwd");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});
		// A long press offers a reset only when a private password exists. The ConfirmDialog's
		// positive button R.string.reset routes onConfirm to CacheResetTask. Returning true
		// consumes the press.
		privateView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (AppPreferences.hasPwd) {
					ConfirmDialog f = new ConfirmDialog();
					f.setResources(R.string.dialog_confirm_reset_pwd, R.string.reset_pwd, R.string.reset);
					f.setIconRes(R.drawable.ic_private);
					f.setCancelable(true);
					f.show(activity.getSupportFragmentManager(), "DialogConfirm");
				}
				return true;
			}
		});
	}

	/**
	 * Wires the search section; every toggle except text formatting requires the search pack.
	 */
	private void setupSearchSection() {
		final ImageView arrowView = findViewById(R.id.config_search_more);
		final View optionsView = findViewById(R.id.config_search_options);
		final View optionsContainer = findViewById(R.id.config_search_options_container);
		optionsContainer.setVisibility(View.GONE);
		optionsView.setActivated(false);
		optionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if (v.isActivated()) {
					optionsContainer.setVisibility(View.VISIBLE);
					arrowView.setImageResource(R.drawable.ic_less);
				} else {
					optionsContainer.setVisibility(View.GONE);
					arrowView.setImageResource(R.drawable.ic_more);
				}
			}
		});

		final CheckBox formattingCheckBox = findViewById(R.id.config_search_text_formatting_checkbox);
		// This checkbox is shown inverted: checked means textFormatting is off, and the listener
		// keeps the same inversion.
		formattingCheckBox.setChecked(!AppPreferences.textFormatting);
		findViewById(R.id.config_search_text_formatting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 22,
						!AppPreferences.textFormatting);
				formattingCheckBox.setChecked(!AppPreferences.textFormatting);
				AppPreferences.refreshNeeded = true;
			}
		});

		final CheckBox anywhereCheckBox = findViewById(R.id.config_search_anywhere_checkbox);
		// Also inverted: checked means searchAnywhere is off.
		anywhereCheckBox.setChecked(!AppPreferences.searchAnywhere);
		findViewById(R.id.config_search_anywhere).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the search pack, the tap only shows the premium dialog and no preference
				// changes.
				if (AppPreferences.hasSearchPack) {
					AppPreferences.setBooleanPref(activity, 23,
							!AppPreferences.searchAnywhere);
					anywhereCheckBox.setChecked(!AppPreferences.searchAnywhere);
					AppPreferences.refreshNeeded = true;
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_search_options);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});

		final CheckBox msnCheckBox = findViewById(R.id.config_search_medianames_checkbox);
		msnCheckBox.setChecked(AppPreferences.searchMediaNames);
		findViewById(R.id.config_search_medianames).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppPreferences.hasSearchPack) {
					AppPreferences.setBooleanPref(activity, 65,
							!AppPreferences.searchMediaNames);
					msnCheckBox.setChecked(AppPreferences.searchMediaNames);
					AppPreferences.refreshNeeded = true;
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_search_options);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});

		final CheckBox accentsCheckBox = findViewById(R.id.config_search_tildes_checkbox);
		accentsCheckBox.setChecked(AppPreferences.searchIgnoreTildes);
		findViewById(R.id.config_search_tildes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppPreferences.hasSearchPack) {
					AppPreferences.setBooleanPref(activity, 37,
							!AppPreferences.searchIgnoreTildes);
					accentsCheckBox.setChecked(AppPreferences.searchIgnoreTildes);
					AppPreferences.refreshNeeded = true;
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_search_options);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});
	}

	/**
	 * Wires the share section. Tags and watermark require the share pack; the exact title and
	 * mosaic toggles do not.
	 */
	private void setupShareSection() {
		final ImageView arrowView = findViewById(R.id.config_share_more);
		final View optionsView = findViewById(R.id.config_share_options);
		final View optionsContainer = findViewById(R.id.config_share_options_container);
		optionsContainer.setVisibility(View.GONE);
		optionsView.setActivated(false);
		optionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if (v.isActivated()) {
					optionsContainer.setVisibility(View.VISIBLE);
					arrowView.setImageResource(R.drawable.ic_less);
				} else {
					optionsContainer.setVisibility(View.GONE);
					arrowView.setImageResource(R.drawable.ic_more);
				}
			}
		});

		final CheckBox saveExactTitleCheckBox = findViewById(R.id.config_save_exact_title_checkbox);
		saveExactTitleCheckBox.setChecked(AppPreferences.saveNoteSafeTitle);
		findViewById(R.id.config_save_exact_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.setBooleanPref(activity, 51,
						!AppPreferences.saveNoteSafeTitle);
				saveExactTitleCheckBox.setChecked(AppPreferences.saveNoteSafeTitle);
			}
		});

		final CheckBox shareTagsCheckBox = findViewById(R.id.config_share_tags_checkbox);
		shareTagsCheckBox.setChecked(AppPreferences.shareTags);
		findViewById(R.id.config_share_tags).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the share pack, the tap only shows the premium dialog and shareTags
				// stays as it is.
				if (AppPreferences.hasSharePack) {
					AppPreferences.setBooleanPref(activity, 16, !AppPreferences.shareTags);
					shareTagsCheckBox.setChecked(AppPreferences.shareTags);
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_share_watermark);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});

		final CheckBox shareWMCheckBox = findViewById(R.id.config_share_watermark_checkbox);
		shareWMCheckBox.setChecked(AppPreferences.shareWatermark);
		findViewById(R.id.config_share_watermark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppPreferences.hasSharePack) {
					AppPreferences.setBooleanPref(activity, 17,
							!AppPreferences.shareWatermark);
					shareWMCheckBox.setChecked(AppPreferences.shareWatermark);
				} else {
					try {
						PremiumDialog f = new PremiumDialog();
						f.setMessage(R.string.dialog_premium_share_watermark);
						f.setCancelable(true);
						f.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		});

		final CheckBox shareMosaicsCheckBox = findViewById(R.id.config_share_mosaics_checkbox);
		shareMosaicsCheckBox.setChecked(AppPreferences.sharePhotosInMosaic);
		findViewById(R.id.config_share_mosaics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppPreferences.setBooleanPref(activity, 83,
						!AppPreferences.sharePhotosInMosaic);
				shareMosaicsCheckBox.setChecked(AppPreferences.sharePhotosInMosaic);
			}
		});
	}

	/**
	 * Maps editBackButtonOption to a label: 0 is save, 1 is cancel, 2 is block, and any other
	 * value shows the settings label.
	 */
	private void updateBackButtonText() {
		int s = AppPreferences.editBackButtonOption;
		if (s == 0) {
			backButtonOptionText.setText(R.string.back_button_save);
		} else if (s == 1) {
			backButtonOptionText.setText(R.string.back_button_cancel);
		} else if (s == 2) {
			backButtonOptionText.setText(R.string.back_button_block);
		} else {
			backButtonOptionText.setText(R.string.config_settings);
		}
	}

	/**
	 * For example, gridLayout true shows layoutLabels[1]. The long-press labels also depend on the
	 * layout, so they are refreshed as well.
	 */
	private void updateLayoutText() {
		int i = AppPreferences.gridLayout ? 1 : 0;
		layoutOptionText.setText(layoutLabels[i]);
		updateLongPressText();
	}

	/**
	 * Reloads the options each time and picks the index for the current layout: longClickGrid in
	 * grid mode, longClickList in list mode. The stored index must lie inside the returned array.
	 */
	private void updateLongPressText() {
		longPressLabels = AppPreferences.getLongPressOptions(activity);
		if (AppPreferences.gridLayout) {
			longPressText.setText(R.string.config_long_press_grid);
			longPressOptionText.setText(longPressLabels[AppPreferences.longClickGrid]);
		} else {
			longPressText.setText(R.string.config_long_press_list);
			longPressOptionText.setText(longPressLabels[AppPreferences.longClickList]);
		}
	}

	/**
	 * Repaints each accent-coloured view after a theme change. It uses fields that onCreate and
	 * the setup methods assign, so it must only run after them.
	 */
	private void applyAccentColor() {
		privateIcon.setColorFilter(accentColor);
		layoutOptionText.setTextColor(accentColor);
		longPressOptionText.setTextColor(accentColor);
		backButtonOptionText.setTextColor(accentColor);
		// the date input row is only set up below API 23
		if (dateInputOptionText != null) {
			dateInputOptionText.setTextColor(accentColor);
		}
		langOptionText2.setTextColor(accentColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 23:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					int section = data.getIntExtra("section", 0);
					String styleString = data.getStringExtra("textStyle");
					if (section == 0) {
						NoteUtils.applyTextStyle(activity, styleString, defaultTitleStyleText);
						AppPreferences.setStringPref(activity, 28, styleString);
						AppPreferences.refreshNeeded = true;
						NotesDatabase.getInstance(activity).clearNoteColumn("titleStyle");
					} else {
						NoteUtils.applyTextStyle(activity, styleString, defaultTextStyleText);
						AppPreferences.setStringPref(activity, 29, styleString);
						AppPreferences.refreshNeeded = true;
						NotesDatabase.getInstance(activity).clearNoteColumn("textStyle");
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_text_header);

		ViewStub stub = findViewById(R.id.body_stub);
		stub.setLayoutResource(R.layout.activity_config_body);
		stub.inflate();

		currentTab = R.id.tab_config;
		accentColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent);

		// updateScreenMetrics chooses between the header with its title and done button and the
		// in-body back row with its separator; both call onBackPressed.
		if (updateScreenMetrics()) {
			final View titleView = findViewById(R.id.headerTitle);
			if (titleView != null) {
				((TextView) titleView).setText(R.string.config_settings);
			}
			final View doneView = findViewById(R.id.icon_header_button);
			if (doneView != null) {
				doneView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		} else {
			final View backView = findViewById(R.id.config_back);
			backView.setVisibility(View.VISIBLE);
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			findViewById(R.id.separator_back).setVisibility(View.VISIBLE);
		}

		View v = findViewById(R.id.config_widget_sticky);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), ActivityWidgetConfig.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		v = findViewById(R.id.config_color_theme);
		((TextView) findViewById(R.id.config_color_theme_option)).setText(
				getResources().getStringArray(R.array.color_scheme_labels)[AppPreferences.colorScheme]);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), ActivityThemeColors.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		noteCatsView = findViewById(R.id.config_note_cats);

		setupPrivacySection();

		View dateView = findViewById(R.id.config_date_input);
		// The date input row exists only below API 23. From API 23 on, the row and its separator
		// are hidden and dateInputOptionText stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			dateView.setVisibility(View.GONE);
			findViewById(R.id.config_date_input_separator).setVisibility(View.GONE);
		} else {
			dateInputOptionText = dateView.findViewById(R.id.config_date_input_option);
			final String[] dateLabels = getResources().getStringArray(R.array.option_texts_date_input);
			dateInputOptionText.setText(dateLabels[AppPreferences.dateInputFormat]);
			dateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						OptionsDialog f = new OptionsDialog();
						f.setTitle(R.string.config_select_date_input_format);
						f.setLabels(dateLabels);
						f.setTexts(dateLabels);
						// onConfirm has no branch for key 27; the dialog receives the text view
						// through setTextView instead.
						f.setOptionKey(27);
						f.setTextView(dateInputOptionText);
						f.setCancelable(true);
						f.show(getSupportFragmentManager(), "DialogOptions");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			});
		}

		// Each of these calls assigns fields that applyAccentColor and onResume use later.
		setupNoteSection();
		setupListSection();
		setupSearchSection();
		setupShareSection();
		setupPhotoFileSection();

		v = findViewById(R.id.config_backup);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		v = findViewById(R.id.config_delete_all);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Deletion starts with a checkbox list. onConfirm turns the checked positions
					// into a ConfirmDialog that carries them.
					CheckboxesDialog f = new CheckboxesDialog();
					f.setTitle(R.string.manage_space_title);
					f.setLabels(getResources().getStringArray(R.array.delete_labels));
					f.setCancelable(true);
					f.show(getSupportFragmentManager(), "DialogCheckboxes");
				} catch (IllegalStateException e) {
					// ignore
				}
			}
		});

		final TextView langOptionText1 = findViewById(R.id.config_lang_option);
		langOptionText2 = findViewById(R.id.config_lang_option2);
		// config_langs and config_lang_codes are both read with langIndex, so their entries must
		// stay in the same order.
		final String[] langLabels = getResources().getStringArray(R.array.config_langs);
		langOptionText1.setText(langLabels[AppPreferences.langIndex]);
		langOptionText2.setText(langLabels[AppPreferences.langIndex]);
		langOptionText2.setTextColor(accentColor);
		// The main language row and the secondary row share this listener. The dialog opens with
		// the current langIndex selected.
		View.OnClickListener langCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					OptionsDialog f = new OptionsDialog();
					f.setTitle(R.string.config_lang);
					f.setIcon(R.drawable.ic_lang);
					f.setLabels(langLabels);
					f.setTexts(langLabels);
					f.setOptionKey(19);
					f.setOptionValue(AppPreferences.langIndex);
					f.setCancelable(true);
					f.show(getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException e) {
					// ignore
				}
			}
		};
		findViewById(R.id.config_lang).setOnClickListener(langCL);
		findViewById(R.id.config_lang2).setOnClickListener(langCL);

		final ImageView arrowView = findViewById(R.id.config_lang_options_more);
		// The RTL option is wired only from API 17. Below that the arrow is hidden and
		// userTlCheckBox stays null, which onConfirm checks before using it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final View optionsView = findViewById(R.id.config_lang_options);
			optionsView.setVisibility(View.GONE);
			arrowView.setActivated(false);
			// In this section the arrow itself toggles the options, unlike the other sections
			// where the header row does.
			arrowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setActivated(!v.isActivated());
					if (v.isActivated()) {
						optionsView.setVisibility(View.VISIBLE);
						arrowView.setImageResource(R.drawable.ic_less);
					} else {
						optionsView.setVisibility(View.GONE);
						arrowView.setImageResource(R.drawable.ic_more);
					}
				}
			});
			userTlCheckBox = findViewById(R.id.config_usertl_checkbox);
			userTlCheckBox.setChecked(AppPreferences.useRTL);
			// After toggling RTL, this screen is started again with its own intent, this instance
			// finishes, and the transition animation is suppressed.
			optionsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppPreferences.setBooleanPref(activity, 52,
							!AppPreferences.useRTL);
					userTlCheckBox.setChecked(AppPreferences.useRTL);
					startActivity(getIntent());
					finish();
					overridePendingTransition(0, 0);
				}
			});
		} else {
			arrowView.setVisibility(View.GONE);
		}

		// The URI permits row is wired from API 19; below that, the row and its separator are
		// hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			findViewById(R.id.config_uri_permits).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), ActivityUriPermits.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			});
		} else {
			findViewById(R.id.config_uri_permits).setVisibility(View.GONE);
			findViewById(R.id.config_uri_permits_separator).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
		if (currentTab == R.id.tab_config) {
			int oldAccentColor = accentColor;
			AppPreferences.updateNightModeState(this);
			accentColor = AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent);
			if (accentColor != oldAccentColor) {
				applyAccentColor();
			}
			currentTab = R.id.tab_config;
			privateCheckBox.setChecked(AppPreferences.showPrivateNotes);
			if (AppPreferences.isApi29Plus) {
				warnMediaCopies = !AppPreferences.warningFirstImageAndroid11;
			} else {
				warnMediaCopies = !AppPreferences.warningFirstImage;
			}
			mediaWarningCheckBox.setChecked(warnMediaCopies);
		}
	}

	@Override
	protected void onDestroy() {
		// A progress dialog still open at destruction is dismissed before the activity goes away.
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * A null reference means there is nothing to dismiss. If dismiss throws
	 * IllegalArgumentException, the exception is swallowed and the reference is kept.
	 */
	void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	@Override
	public void onConfirm(androidx.fragment.app.DialogFragment f) {
		if (CheckboxesDialog.class.equals(f.getClass())) {
			List<Integer> opts = ((CheckboxesDialog) f).getCheckedOptions();
			int delRes = R.string.dialog_delete_all;
			// The first checked position picks the message. A first value other than 0 gives
			// delete_all_files, a list of only [0] gives delete_just_db, and 0 followed by more
			// positions keeps delete_all; [0, 2], for example, stays dialog_delete_all.
			if (opts.get(0) != 0)
				delRes = R.string.dialog_delete_all_files;
			else if (opts.size() == 1) delRes = R.string.dialog_delete_just_db;
			try {
				ConfirmDialog g = new ConfirmDialog();
				g.setResources(R.string.dialog_confirm_delete, delRes, R.string.delete);
				g.setIconRes(R.drawable.ic_delete);
				g.setPositionList(opts);
				g.setCancelable(true);
				g.show(getSupportFragmentManager(), "DialogConfirm");
			} catch (IllegalStateException e) {
				// ignore
			}
		} else if (ConfirmDialog.class.equals(f.getClass())) {
			ConfirmDialog g = (ConfirmDialog) f;
			// Both ConfirmDialogs share one class, and the positive button resource tells them
			// apart: delete runs applyStorageChecks on the saved positions and reports its result,
			// and reset starts CacheResetTask.
			if (g.getPositiveRes() == R.string.delete) {
				Toast.makeText(this,
						NoteUtils.applyStorageChecks(this, g.getPositionList())
								? R.string.config_msg_deleted_ok : R.string.config_msg_deleted_ko,
						Toast.LENGTH_SHORT).show();
			} else if (g.getPositiveRes() == R.string.reset) {
				new CacheResetTask(activity, g.isDeclined()).execute();
			}
		} else if (OptionsDialog.class.equals(f.getClass())) {
			OptionsDialog g = (OptionsDialog) f;
			if (g.optionKey == 18) {
				// layoutChanged is recomputed on each confirm, so confirming the mode that was
				// already active sets it to false.
				AppPreferences.layoutChanged = lastGridMode != AppPreferences.gridLayout;
				if (AppPreferences.layoutChanged) {
					updateLayoutText();
				}
				lastGridMode = AppPreferences.gridLayout;
				if (lastGridMode) {
					showListHeadersView.setVisibility(View.GONE);
				} else {
					showListHeadersView.setVisibility(View.VISIBLE);
				}
			} else if (g.optionKey == 19) {
				// Choosing the language that is already active does nothing.
				if (g.getOptionValue() != AppPreferences.langIndex) {
					AppPreferences.langIndex = g.getOptionValue();
					String langCode = getResources().getStringArray(R.array.config_lang_codes)[AppPreferences.langIndex];
					AppPreferences.setStringPref(this,
							19, langCode);
					AppPreferences.setAppLanguage(this, langCode);
					boolean restart = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						// An Arabic language forces RTL on, and any other language forces it off.
						// restart becomes true only when this changes the value the checkbox
						// showed.
						if (AppPreferences.isArabic(langCode)) {
							AppPreferences.setBooleanPref(activity, 52, true);
						} else {
							AppPreferences.setBooleanPref(activity, 52, false);
						}
						if (userTlCheckBox != null) {
							restart = (userTlCheckBox.isChecked() != AppPreferences.useRTL);
							userTlCheckBox.setChecked(AppPreferences.useRTL);
						}
					}
					// Below API 28, an RTL change starts this screen again through its intent, and
					// otherwise recreate() rebuilds it in place. From API 28, the launcher
					// activity is started, and this screen finishes only on an RTL change.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						if (restart) {
							startActivity(getIntent());
							finish();
						} else {
							recreate();
						}
					} else {
						Intent i = new Intent(getApplicationContext(), ActivityLauncher.class);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(i);
						if (restart) {
							finish();
						}
					}
				}
			} else if (g.optionKey == 74
					|| g.optionKey == 75) {
				// optionKey also serves as the preference key, so 74 stores the list choice and 75
				// the grid choice.
				AppPreferences.setIntPref(activity, g.optionKey, g.getOptionValue());
				updateLongPressText();
			}
		} else if (PasswordDialog.class.equals(f.getClass())) {
			PasswordDialog g = (PasswordDialog) f;
			// && binds tighter than ||. The check path runs for an app lock dialog when an app
			// lock password exists, or for a private dialog when a private password exists. The
			// flag given to the target setters is false when checking an existing password and
			// true when setting a new one.
			if (g.isLongRequired() && AppPreferences.hasAppLockPwd
					|| !g.isLongRequired() && AppPreferences.hasPwd) {
				PasswordCheckTask t = new PasswordCheckTask();
				t.setContextAndMessage(this, getString(R.string.processing));
				if (g.isLongRequired()) {
					t.setCheckBoxLockTarget(applockCheckBox, false);
				} else {
					t.setCheckBoxTarget(privateCheckBox, false);
				}
				t.execute(g.getPassword());
			} else {
				// With no password yet, the first dialog stores its entry in pendingPassword and
				// opens a second dialog whose positive button is button_confirm, and that dialog
				// lands here. Typing "a1" then "a1" runs PasswordCheckTask with the new password;
				// "a1" then "b2" only shows the mismatch toast. A null pendingPassword also counts
				// as a mismatch.
				if (g.getPositiveRes() == R.string.button_confirm) {
					if (pendingPassword == null || !pendingPassword.equals(g.getPassword())) {
						Toast toast = Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					} else {
						PasswordCheckTask t = new PasswordCheckTask();
						t.setContextAndMessage(this, getString(R.string.processing));
						if (g.isLongRequired()) {
							t.setCheckBoxLockTarget(applockCheckBox, true);
						} else {
							t.setCheckBoxTarget(privateCheckBox, true);
						}
						t.execute(pendingPassword);
					}
				} else {
					// The second dialog keeps the long-password requirement of the first one, so
					// its confirmation follows the same app lock or private branch.
					pendingPassword = g.getPassword();
					try {
						PasswordDialog h = new PasswordDialog();
						if (g.isLongRequired()) {
							h.requireLongPassword();
							h.setDialogResources(R.string.applock_first_title,
									R.string.private_confirm, R.string.button_confirm);
						} else {
							h.setDialogResources(R.string.private_first_title,
									R.string.private_confirm, R.string.button_confirm);
						}
						h.setCancelable(true);
						h.show(getSupportFragmentManager(), "DialogPwd");
					} catch (IllegalStateException e) {
						// ignore
					}
				}
			}
		} else if (PremiumDialog.class.equals(f.getClass())) {
			// Confirming any premium offer opens the premium screen, flagged as coming from a
			// dialog.
			Intent intent = new Intent(activity, ActivityPremium.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("FROM_DIALOG", true);
			startActivity(intent);
		} else if (BackButtonDialog.class.equals(f.getClass())) {
			updateBackButtonText();
		}
	}

	/**
	 * The message is wrapped in a SpannableString sized to AppPreferences.textSp16Px across its
	 * full length. The new dialog replaces the shared static reference before it is shown.
	 */
	private void showProgress(String msg) {
		try {
			progressDialog = new ProgressDialog(this);
			SpannableString spannableString = new SpannableString(msg);
			spannableString.setSpan(new AbsoluteSizeSpan(AppPreferences.textSp16Px), 0, spannableString.length(), 0);
			progressDialog.setMessage(spannableString);
			progressDialog.show();
		} catch (IllegalStateException e) {
			// ignore
		}
	}
}
