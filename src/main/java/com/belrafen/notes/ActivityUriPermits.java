/*
 * Lists the records NotesDatabase keeps for URI permissions, loaded on a background task into a
 * RecyclerView. Each record is marked as still granted or not by matching it against the
 * ContentResolver's persisted grants. loadGrantedPermits fills grantedUris and permitCount, which
 * the adapter and showItems read, so onResume calls it before starting a load. A long press on the
 * count or on the release button gives up all persisted grants, clears the stored records and
 * reloads. An explanation panel replaces the list while firstFilePermitsExplanation is set, or
 * when the action button toggles it.
 */
package com.belrafen.notes;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.model.MediaRecord;
import com.belrafen.notes.model.UriViewHolder;
import com.belrafen.notes.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityUriPermits extends BaseActivity {
    ActivityUriPermits activity = this;

    ImageView actionIcon;
    private TextView countText;
    private ScrollView scrollView;
    private RecyclerView permitList;
    PermitAdapter adapter;
    private View loadingView;
    private View releaseButton;
    private View explanationContainer;
    private View seePermitsButton;
    /**
     * filter and sortOrder are handed to each LoadPermitsTask and passed on to getUriPermissions.
     */
    String filter = "";
    String sortOrder = "";
    /**
     * URI strings of the current persisted grants, refreshed by loadGrantedPermits. The adapter
     * checks each record's URI text against this set.
     */
    Set<String> grantedUris = new HashSet<>();
    int grantFlags;

    /**
     * Number of persisted grants. updateCount shows it, and showItems uses it to choose the
     * release button over the explanation when no records load.
     */
    int permitCount;

    private void setupViews() {
        TextView title = findViewById(R.id.multi_action_title);
        if (title != null) {
            title.setText(R.string.file_permissions_title);
        }

        View editButton = findViewById(R.id.action_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between explanation and list. The list shows only when the explanation
                // is open and records exist; otherwise the explanation opens, with the see-permits
                // button offered only when records exist.
                if (explanationContainer.getVisibility() == View.VISIBLE
                        && !adapter.isEmpty()) {
                    permitList.setVisibility(View.VISIBLE);
                    releaseButton.setVisibility(View.GONE);
                    explanationContainer.setVisibility(View.GONE);
                } else {
                    explanationContainer.setVisibility(View.VISIBLE);
                    if (adapter.isEmpty()) seePermitsButton.setVisibility(View.GONE);
                    else seePermitsButton.setVisibility(View.VISIBLE);
                    permitList.setVisibility(View.GONE);
                    releaseButton.setVisibility(View.GONE);

                    // The scroll to the top is posted 100 ms later, so it runs after the
                    // visibility changes above rather than in the same pass.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, 0);
                                }
                            }, 100);
                }
            }
        });
        actionIcon = findViewById(R.id.action_icon);
        actionIcon.setImageResource(R.drawable.ic_howto);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scrollView = findViewById(R.id.scroll);

        countText = findViewById(R.id.uri_count);
        permitList = findViewById(R.id.uri_list);
        adapter = new PermitAdapter(this);
        permitList.setAdapter(adapter);
        loadingView = findViewById(R.id.loading_background);

        releaseButton = findViewById(R.id.release_permits);

        explanationContainer = findViewById(R.id.explanation_container);
        seePermitsButton = findViewById(R.id.see_permits);

        // Only the loading view is visible until the first LoadPermitsTask result reaches
        // showItems.
        loadingView.setVisibility(View.VISIBLE);
        permitList.setVisibility(View.GONE);
        releaseButton.setVisibility(View.GONE);
        explanationContainer.setVisibility(View.GONE);

        // Releases every URI in grantedUris with grantFlags, then re-reads the persisted grants so
        // permitCount and the count text show what remains. The stored records are cleared and the
        // adapter emptied before a fresh load, so showItems starts from an empty list. Returning
        // true consumes the long press.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                for (String item : grantedUris) {
                    getContentResolver().releasePersistableUriPermission(Uri.parse(item), grantFlags);
                }

                loadGrantedPermits();
                updateCount();

                NotesDatabase db = NotesDatabase.getInstance(activity);
                db.clearUriPermissions(activity, false);
                adapter.setItems(new ArrayList<MediaRecord>());
                new LoadPermitsTask(activity, filter, sortOrder).execute();
                return true;
            }
        };
        countText.setOnLongClickListener(onLongClickListener);
        releaseButton.setOnLongClickListener(onLongClickListener);

        seePermitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permitList.setVisibility(View.VISIBLE);
                releaseButton.setVisibility(View.GONE);
                explanationContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Copies the persisted grants into permitCount and grantedUris. Clearing the set first drops
     * URIs that are no longer granted.
     */
    private void loadGrantedPermits() {
        List<UriPermission> persistedPermissions = getContentResolver().getPersistedUriPermissions();
        permitCount = persistedPermissions.size();

        grantedUris.clear();
        for (UriPermission item : persistedPermissions) {
            grantedUris.add(item.getUri().toString());
        }
    }

    /**
     * Clearing firstRunPending means later resumes start a load only if that flag is set again or
     * the adapter is still empty.
     */
    private void startLoad() {
        AppPreferences.firstRunPending = false;
        new LoadPermitsTask(this, filter, sortOrder).execute();
    }

    private void updateCount() {
        countText.setText(getString(R.string.uri_permits_granted, permitCount));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_text_header_button);

        final ViewStub stubBody = findViewById(R.id.body_stub);
        stubBody.setLayoutResource(R.layout.activity_body_uri_permits);
        stubBody.inflate();
        // Read plus write is the flag set passed when each grant is released.
        grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

        setupViews();
    }

    @Override
    protected void onResume() {
        // Passing 0, 0 turns off the transition animation when the screen resumes.
        overridePendingTransition(0, 0);
        super.onResume();
        // Work happens only while the inherited resumeChecked flag is set. Grants are re-read
        // first, so the count and the granted marks are current before any reload.
        if (resumeChecked) {
            loadGrantedPermits();
            updateCount();
            if (AppPreferences.firstRunPending || adapter.isEmpty()) {
                startLoad();
            }
        }
    }

    /**
     * Binds MediaRecord items to cell_uri_permit rows. items stays null until the first setItems,
     * and isEmpty and getItemCount treat null as empty.
     */
    private class PermitAdapter extends RecyclerView.Adapter<UriViewHolder> {
        List<MediaRecord> items = null;
        int textColorDark;
        int textColorNormal;
        int textColorHint;

        /**
         * The three text colors are resolved once here rather than on every bind.
         */
        PermitAdapter(Context context) {
            textColorDark = ContextCompat.getColor(context, R.color.textDarkGray);
            textColorNormal = ContextCompat.getColor(context, R.color.textNormal);
            textColorHint = ContextCompat.getColor(context, R.color.textHint);
        }

        void setItems(List<MediaRecord> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public UriViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_uri_permit, parent, false);

            return new UriViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UriViewHolder holder, int position) {
            MediaRecord record = items.get(position);
            holder.icon.setImageResource(record.getIcon());
            holder.title.setText(record.getTitle());
            holder.fileName.setText(record.getFileName());

                // Records whose URI is still among the persisted grants keep the normal colors;
                // the rest are dimmed to the hint color.
                if (grantedUris.contains(record.getUriText())) {
                    holder.title.setTextColor(textColorDark);
                    holder.fileName.setTextColor(textColorNormal);
                } else {
                    holder.title.setTextColor(textColorHint);
                    holder.fileName.setTextColor(textColorHint);
                }
                holder.preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The record's size selects the editor. A match with MediaRecord.counter
                        // opens ActivityEditNote with request code 5; a match with
                        // MediaRecord.sortOrder opens ActivityEditFolder with code 8. Both pass
                        // getDateAdded() as note_id, and other values do nothing.
                        if (record.getSize() == MediaRecord.counter) {
                            Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                            intent.putExtra("note_id", record.getDateAdded());
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityForResult(intent, 5);

                        } else if (record.getSize() == MediaRecord.sortOrder) {
                            Intent intent = new Intent(getBaseContext(), ActivityEditFolder.class);
                            intent.putExtra("note_id", record.getDateAdded());
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityForResult(intent, 8);
                        }
                    }
                });
            }
    }

    /**
     * Static and holding only a WeakReference, so a pending load does not keep the activity alive.
     * The query and the result delivery are each skipped once the activity is gone or finishing;
     * the query then returns an empty list.
     */
    private static class LoadPermitsTask extends AsyncTask<Void, Void, List<MediaRecord>> {
        private final WeakReference<ActivityUriPermits> activityRef;
        String filter;
        String sortOrder;

        LoadPermitsTask(ActivityUriPermits activity, String filter, String sortOrder) {
            this.activityRef = new WeakReference<>(activity);
            this.filter = filter;
            this.sortOrder = sortOrder;
        }

        @Override
        protected List<MediaRecord> doInBackground(Void... params) {
            List<MediaRecord> items = new ArrayList<>();

            ActivityUriPermits activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDatabase db = NotesDatabase.getInstance(activity);
                items = db.getUriPermissions(filter, sortOrder);
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<MediaRecord> items) {
            super.onPostExecute(items);
            ActivityUriPermits activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showItems(items);
            }
        }
    }

    /**
     * Hides the loading view and picks what to show: records give the list; no records but
     * remaining grants give the release button; neither gives the explanation. Example:
     * permitCount 3 with an empty list shows only the release button.
     */
    private void showItems(List<MediaRecord> items) {
        loadingView.setVisibility(View.GONE);

        if (items.isEmpty()) {
            permitList.setVisibility(View.GONE);
            if (permitCount > 0) {
                releaseButton.setVisibility(View.VISIBLE);
                explanationContainer.setVisibility(View.GONE);
            } else {
                //Invalid items or no items
                explanationContainer.setVisibility(View.VISIBLE);
                seePermitsButton.setVisibility(View.GONE);
                releaseButton.setVisibility(View.GONE);

                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, 0);
                            }
                        }, 100);
            }
        } else {
            permitList.setVisibility(View.VISIBLE);
            releaseButton.setVisibility(View.GONE);
            adapter.setItems(items);
        }

        // While firstFilePermitsExplanation is set, the explanation overrides the choice above,
        // with the see-permits button offered only when records were loaded.
        if (AppPreferences.firstFilePermitsExplanation) {
            explanationContainer.setVisibility(View.VISIBLE);
            if (items.isEmpty()) seePermitsButton.setVisibility(View.GONE);
            else seePermitsButton.setVisibility(View.VISIBLE);
            permitList.setVisibility(View.GONE);
            releaseButton.setVisibility(View.GONE);
            AppPreferences.setBooleanPref(activity, 38, false);

            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, 0);
                        }
                    }, 100);
        }
    }
}
