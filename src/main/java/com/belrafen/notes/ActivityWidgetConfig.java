/*
 * Lists every placed note widget and lets the user choose which note each one shows and which
 * parts of it are displayed. LoadWidgetsTask reads the widget ids, sizes and stored note ids off
 * the main thread, then hands the rows to WidgetAdapter. Each row carries its widget's preference
 * key in the note's tagline. Checkbox changes collect in the selections map and are only written
 * to default shared preferences in onBackPressed, which also refreshes the widgets. The OK button
 * stays dimmed until the first change is recorded.
 */
package com.belrafen.notes;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.ThumbnailLoader;
import com.belrafen.notes.widget.WidgetShowNote;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityWidgetConfig extends BaseActivity {

    ActivityWidgetConfig activity = this;
    WidgetAdapter adapter;
    /**
     * Maps a widget key (the note tagline) to its five-character flag string; entries are held in
     * memory until onBackPressed writes them.
     */
    HashMap<String, String> selections = new HashMap<>();
    /**
     * Latches: updateButtonStyle only ever sets it to true, so once a change is recorded the OK
     * button stays enabled for this activity instance.
     */
    boolean hasSelection = false;
    /**
     * Set in onCreate from the read-storage permission check and passed to ThumbnailLoader as the
     * tint flag.
     */
    boolean privateModeEnabled;

    RecyclerView widgetList;
    View okButton;
    ImageView okIcon;
    View loadingBackground;

    /**
     * Maps a pixel width to a cell count from 1 to 4 using three dimension thresholds;
     * getDimension returns pixels, so callers must pass pixels. Example: a width at or above
     * widget_d2 but below widget_d3 gives 2.
     */
    private int columnCountForWidth(int width) {
        if (width < getResources().getDimension(R.dimen.widget_d2)) return 1;
        else if (width < getResources().getDimension(R.dimen.widget_d3)) return 2;
        else if (width < getResources().getDimension(R.dimen.widget_d4)) return 3;
        else return 4;
    }

    private void setupListeners() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without writing any pending selections.
                openSettings();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a change is recorded; after that it goes through
                // onBackPressed, which saves and then leaves.
                if (hasSelection) onBackPressed();
            }
        });
        // Runs after okButton and okIcon are found, so the dimmed style is applied at start.
        updateButtonStyle();
    }

    private void openSettings() {
        Intent intent = new Intent(getBaseContext(), ActivityConfig.class);
        // REORDER_TO_FRONT brings an existing ActivityConfig in the task to the front instead of
        // starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void updateButtonStyle() {
        // Only the switch from "nothing selected" to "something selected" is handled; the style is
        // never reset to dimmed afterwards.
        if (!hasSelection) {
            hasSelection = !selections.isEmpty();
            if (hasSelection) {
                okIcon.setColorFilter(AppPreferences.resolveColorAttr(this, R.attr.themeColorAccent));
                int bcg = AppPreferences.resolveColorAttr(this, R.attr.themeColorAccentMed);
                // In night mode only the icon tint changes and the footer background is kept.
                if (!AppPreferences.nightMode) okButton.setBackgroundColor(bcg);
            } else {
                int bcg = AppPreferences.resolveColorAttr(this, R.attr.themeColorFooter);
                if (AppPreferences.nightMode)
                    okIcon.setColorFilter(AppPreferences.resolveColorAttr(this, R.attr.themeColorAccentDark));
                else okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorGris));
                okButton.setBackgroundColor(bcg);
            }
        }
    }

    /**
     * Must run after the body ViewStub is inflated, since the list and loading views live in that
     * layout.
     */
    private void initViews() {
        TextView headerText = findViewById(R.id.headerTitle);
        if (headerText != null) headerText.setText(R.string.config_sticky_widget_settings);

        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);
        widgetList = findViewById(R.id.widget_list);
        loadingBackground = findViewById(R.id.loading_background);

        // The loading view shows until showWidgets swaps it for the list.
        loadingBackground.setVisibility(View.VISIBLE);
        widgetList.setVisibility(View.GONE);

        adapter = new WidgetAdapter(this);
        widgetList.setAdapter(adapter);
    }

    private void loadWidgets() {
        // Each call starts a new task; onResume controls how often this happens.
        new LoadWidgetsTask(this).execute();
    }

    /**
     * Static and holding the activity only weakly, so a running task does not keep a closed
     * activity alive; both callbacks drop their work if the activity is gone or finishing.
     */
    private static class LoadWidgetsTask extends AsyncTask<Void, Void, List<Note>> {
        private final WeakReference<ActivityWidgetConfig> configRef;

        LoadWidgetsTask(ActivityWidgetConfig config) {
            this.configRef = new WeakReference<>(config);
        }

        @Override
        protected List<Note> doInBackground(Void... voids) {
            List<Note> widgets = new ArrayList<>();
            ActivityWidgetConfig config = configRef.get();
            // Returns an empty list instead of touching resources of an activity that is closing.
            if (config == null || config.isFinishing()) return widgets;

            NotesDatabase db = NotesDatabase.getInstance(config);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(config);
            // Ids of every placed instance of the WidgetShowNote provider.
            int[] appWidgetIds = widgetManager.getAppWidgetIds(
                    new ComponentName(config, WidgetShowNote.class));

            SharedPreferences wPref = PreferenceManager.getDefaultSharedPreferences(config);
            DisplayMetrics metrics = config.getResources().getDisplayMetrics();

            // Running number shown in each widget's name, counting only widgets that are added.
            int j = 1;
            for (int appWidgetId : appWidgetIds) {
                Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);
                // The host reports minimum width in dp; it is converted to pixels so it can be
                // compared with the pixel thresholds in columnCountForWidth.
                int columnWidth = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, options.getInt("appWidgetMinWidth"), metrics);
                if (config.columnCountForWidth(columnWidth) > 0) {
                    int rowHeight = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, options.getInt("appWidgetMinHeight"), metrics);

                    // Name is built from the running number and a "cols x rows" string; for the
                    // second widget with width in the two-cell band and height in the one-cell
                    // band the arguments are 2 and "2x1".
                    String widgetName = config.getString(R.string.widget_name_format, j, config.columnCountForWidth(columnWidth)
                            + "x" + config.columnCountForWidth(rowHeight));
                    // This key is used for the stored note id, with "_conf" appended for the
                    // display flags, and it travels with the note as its tagline.
                    String k = String.valueOf(AppPreferences.addCodeOffset(appWidgetId));
                    // -1 is the default when no note has been assigned to this widget.
                    Note note = db.getNote(wPref.getLong(k, -1));
                    if (note != null) {
                        // Display flags use the same "_conf" string that onBackPressed writes.
                        note.setDisplayFlags(wPref.getString(k + "_conf", ""));
                    } else note = new Note();
                    note.setTagline(k);
                    note.setDetail(widgetName);
                    widgets.add(note);
                    j++;
                }
            }
            return widgets;
        }

        @Override
        protected void onPostExecute(List<Note> widgets) {
            super.onPostExecute(widgets);
            ActivityWidgetConfig config = configRef.get();
            // Skips the UI update if the activity was collected or is finishing.
            if (config != null && !config.isFinishing()) {
                config.showWidgets(widgets);
            }
        }
    }

    private void showWidgets(List<Note> widgets) {
        loadingBackground.setVisibility(View.GONE);
        widgetList.setVisibility(View.VISIBLE);
        adapter.setItems(widgets);
    }

    @Override
    public void onBackPressed() {
        // With no recorded change nothing is written and no widget refresh is posted.
        if (hasSelection) {
            SharedPreferences wPref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = wPref.edit();
            for (String selKey : selections.keySet()) {
                // Each stored value is the flag string built in saveWidgetOptions, under the same
                // "_conf" key the load task reads.
                editor.putString(selKey + "_conf", selections.get(selKey));
            }
            // apply writes in the background; the in-memory preferences already hold the new
            // values.
            editor.apply();
            // Posted 100 ms later on the main thread. Setting savePending makes the next onResume
            // reload the list even if it is empty.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WidgetShowNote.updateAll(activity);
                    AppPreferences.savePending = true;
                }
            }, 100);
        }
        // Always navigates to settings, whether or not anything was saved.
        openSettings();
    }

    private static class WidgetViewHolder extends RecyclerView.ViewHolder {
        final ImageView widgetImage;
        final TextView widgetId;
        final TextView noteText;
        final ImageView moreButton;

        final View showImageRow;
        final CheckBox showImageCheck;
        final View showTitleRow;
        final CheckBox showTitleCheck;
        final View showTextRow;
        final CheckBox showTextCheck;
        final View showTagsRow;
        final CheckBox showTagsCheck;
        final View wrapContentRow;
        final CheckBox wrapContentCheck;
        final TextView changeNoteButton;

        final View itemView;

        WidgetViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.widgetImage = itemView.findViewById(R.id.widget_img);
            this.widgetId = itemView.findViewById(R.id.widget_id);
            this.noteText = itemView.findViewById(R.id.widget_note);
            this.moreButton = itemView.findViewById(R.id.show_more);

            this.showImageRow = itemView.findViewById(R.id.widget_show_image);
            this.showImageCheck = itemView.findViewById(R.id.widget_show_image_checkbox);
            this.showTitleRow = itemView.findViewById(R.id.widget_show_title);
            this.showTitleCheck = itemView.findViewById(R.id.widget_show_title_checkbox);
            this.showTextRow = itemView.findViewById(R.id.widget_show_text);
            this.showTextCheck = itemView.findViewById(R.id.widget_show_text_checkbox);
            this.showTagsRow = itemView.findViewById(R.id.widget_show_tags);
            this.showTagsCheck = itemView.findViewById(R.id.widget_show_tags_checkbox);
            this.wrapContentRow = itemView.findViewById(R.id.widget_wrap_content);
            this.wrapContentCheck = itemView.findViewById(R.id.widget_wrap_content_checkbox);
            this.changeNoteButton = itemView.findViewById(R.id.change_note);
        }
    }

    /**
     * Inner class, so its listeners reach the activity's selections, hasSelection and
     * startActivity.
     */
    private class WidgetAdapter extends RecyclerView.Adapter<WidgetViewHolder> {

        List<Note> items = null;

        WidgetAdapter(Context context) {
        }

        boolean hasData() {
            // True when no list has been set yet or the list is non-empty; only an empty loaded
            // list gives false, and onResume then reloads only when savePending is set.
            return (items == null || !items.isEmpty());
        }

        void setItems(List<Note> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType is the layout resource id returned by getItemViewType, so it is inflated
            // directly.
            View itemView = inflater.inflate(viewType, parent, false);
            return new WidgetViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.cell_widget_config;
        }

        @Override
        public void onBindViewHolder(WidgetViewHolder holder, int position) {
            // Final copy used by the click listeners created below.
            final WidgetViewHolder holderType = holder;
            final Note note = items.get(position);
            holder.widgetId.setText(note.getDetail());
            // Rows whose note has a positive row id show the note and its options; all others show
            // the "select a note" prompt.
            if (note.getRowId() > 0) {
                // Clears the row click listener a recycled holder may still have from the prompt
                // branch.
                holder.itemView.setOnClickListener(null);
                // Locked notes show only a private-mode label unless showPrivateNotes is set.
                if (note.isLocked() && !AppPreferences.showPrivateNotes) {
                    holder.noteText.setText(getString(R.string.config_private_mode));
                    holder.widgetImage.setVisibility(View.GONE);
                    holder.moreButton.setVisibility(View.GONE);
                } else {
                    // Row text falls back from title, to text, to folder name.
                    if (note.hasTitle()) holder.noteText.setText(note.getTitle());
                    else if (note.hasText()) holder.noteText.setText(note.getText());
                    else holder.noteText.setText(note.getFolderName());
                    if (note.hasEntries()) {
                        ThumbnailLoader loader = new ThumbnailLoader();
                        loader.setTinted(privateModeEnabled);
                        int thumbPx = AppPreferences.minithumbPx;
                        // 10 and 11 are tested before isAtLeastTen, so those two never reach the
                        // generic initByType branch.
                        if (note.getFirstMediaType() == 10)
                            loader.initRemote(activity, note.getFirstPath(), thumbPx, true);
                        else if (note.getFirstMediaType() == 11)
                            loader.initCloud(activity, note.getFirstPath(), thumbPx, true);
                        else if (AppPreferences.isAtLeastTen(note.getFirstMediaType()))
                            loader.initByType(activity, note.getFirstPath(), AppPreferences.dp15Px * 5, note.getFirstMediaType());
                        else if (note.getFirstMediaType() == 1)
                            loader.initUri(activity, note.getFirstPath(), thumbPx);
                        else if (note.getFirstMediaType() == 0)
                            loader.initDownload(activity, note.getFirstPath(), thumbPx, false, true);
                        else if (note.getFirstMediaType() == 3)
                            loader.initVideo(activity, note.getFirstPath(), thumbPx, true);
                        else loader.initByType(activity, note.getFirstPath(), AppPreferences.dp15Px * 3, note.getFirstMediaType());
                        // The image is set INVISIBLE rather than GONE so the row keeps its space
                        // while the thumbnail loads.
                        loader.execute(holder.widgetImage);
                        holder.widgetImage.setVisibility(View.INVISIBLE);
                    } else holder.widgetImage.setVisibility(View.GONE);

                    holder.moreButton.setImageResource(R.drawable.ic_more);
                    holder.moreButton.setVisibility(View.VISIBLE);
                    // Resets the toggle so a recycled holder starts collapsed, matching the rows
                    // hidden at the end of onBindViewHolder.
                    holder.moreButton.setActivated(false);
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Flips the activated state and then shows or hides the option rows
                            // and the change-note button together.
                            view.setActivated(!view.isActivated());
                            if (view.isActivated()) {
                                holderType.moreButton.setImageResource(R.drawable.ic_less);
                                holderType.showImageRow.setVisibility(View.VISIBLE);
                                holderType.showTitleRow.setVisibility(View.VISIBLE);
                                holderType.showTextRow.setVisibility(View.VISIBLE);
                                holderType.showTagsRow.setVisibility(View.VISIBLE);
                                holderType.wrapContentRow.setVisibility(View.VISIBLE);
                                holderType.changeNoteButton.setVisibility(View.VISIBLE);
                            } else {
                                holderType.moreButton.setImageResource(R.drawable.ic_more);
                                holderType.showImageRow.setVisibility(View.GONE);
                                holderType.showTitleRow.setVisibility(View.GONE);
                                holderType.showTextRow.setVisibility(View.GONE);
                                holderType.showTagsRow.setVisibility(View.GONE);
                                holderType.wrapContentRow.setVisibility(View.GONE);
                                holderType.changeNoteButton.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Checkboxes start from the flags parsed into the note from its stored "_conf"
                    // string.
                    holder.showImageCheck.setChecked(note.isShowImage());
                    holder.showTitleCheck.setChecked(note.isShowTitle());
                    holder.showTextCheck.setChecked(note.isShowText());
                    holder.showTagsCheck.setChecked(note.isShowTags());
                    holder.wrapContentCheck.setChecked(note.isWrapContent());

                    holder.showImageRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each row click toggles its checkbox and then saves all five flags,
                            // so the widget's entry in selections always holds the full current
                            // state.
                            boolean flag = !holderType.showImageCheck.isChecked();
                            holderType.showImageCheck.setChecked(flag);
                            saveWidgetOptions(note.getTagline(), holderType);
                        }
                    });
                    holder.showTitleRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean flag = !holderType.showTitleCheck.isChecked();
                            holderType.showTitleCheck.setChecked(flag);
                            saveWidgetOptions(note.getTagline(), holderType);
                        }
                    });
                    holder.showTextRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean flag = !holderType.showTextCheck.isChecked();
                            holderType.showTextCheck.setChecked(flag);
                            saveWidgetOptions(note.getTagline(), holderType);
                        }
                    });
                    holder.showTagsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean flag = !holderType.showTagsCheck.isChecked();
                            holderType.showTagsCheck.setChecked(flag);
                            saveWidgetOptions(note.getTagline(), holderType);
                        }
                    });
                    holder.wrapContentRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean flag = !holderType.wrapContentCheck.isChecked();
                            holderType.wrapContentCheck.setChecked(flag);
                            saveWidgetOptions(note.getTagline(), holderType);
                        }
                    });

                    holder.changeNoteButton.setTextColor(AppPreferences.accentColor);
                    holder.changeNoteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the note list to pick a different note for this widget.
                            openNoteSelector(note);
                        }
                    });
                }
            } else {
                holder.moreButton.setVisibility(View.GONE);
                holder.widgetImage.setVisibility(View.GONE);
                holder.noteText.setText(R.string.header_widget_select);
                // Here the whole row opens the selector, since there is no note to show.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openNoteSelector(note);
                    }
                });
            }
            // Runs for both branches so every bound row starts collapsed with its option rows
            // hidden.
            holder.showImageRow.setVisibility(View.GONE);
            holder.showTitleRow.setVisibility(View.GONE);
            holder.showTextRow.setVisibility(View.GONE);
            holder.showTagsRow.setVisibility(View.GONE);
            holder.wrapContentRow.setVisibility(View.GONE);
            holder.changeNoteButton.setVisibility(View.GONE);
        }

        // Stores one "0"/"1" flag per checkbox: image, title, text, tags, wrap content
        private void saveWidgetOptions(String uId, WidgetViewHolder holderType) {
            // An empty key would produce the "_conf" key with no widget id, so it is skipped.
            if (!uId.isEmpty()) {
                String s = flag(holderType.showImageCheck) + flag(holderType.showTitleCheck)
                        + flag(holderType.showTextCheck) + flag(holderType.showTagsCheck)
                        + flag(holderType.wrapContentCheck);
                selections.put(uId, s);
                // Restyles the OK button the first time an entry is added.
                if (!hasSelection) updateButtonStyle();
            }
        }

        private String flag(CheckBox checkBox) {
            return (checkBox.isChecked() ? "1" : "0");
        }

        private void openNoteSelector(Note note) {
            Intent intent = new Intent(getBaseContext(), ActivityMainList.class);
            // Passes the widget key so the list can tell which widget it is choosing for, and
            // returnToWidgetConfig asks it to come back here.
            intent.putExtra("WidgetShowSelect", note.getTagline());
            intent.putExtra("returnToWidgetConfig", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared footer layout provides the OK and cancel buttons; the widget list body is
        // inflated into its ViewStub before initViews looks up its views.
        setContentView(R.layout.activity_with_footer_ok);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_widget_config);
        stub.inflate();

        initViews();
        // Needs okButton and okIcon from initViews.
        setupListeners();
        privateModeEnabled = AppPreferences.hasReadStoragePermission(activity);
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        // resumeChecked is cleared by BaseActivity.onResume, which runs in super.onResume above,
        // when the activity is being recreated; the list is then not loaded. Otherwise it loads on
        // first resume, when rows are already shown, or after a save.
        if (resumeChecked) if (adapter.hasData() || AppPreferences.savePending) {
            // Cleared before loading so a single save triggers one reload.
            AppPreferences.savePending = false;
            loadWidgets();
        }
    }
}
