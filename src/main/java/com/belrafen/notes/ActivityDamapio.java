/*
 * Shows a grid of app icons and, above it, one detail panel at a time, switched by tapping a cell.
 * Three parallel arrays, indexed by grid position, give each entry's panel view, icon and optional
 * background. The grid's height is worked out in onCreate from the screen width so that every row
 * shows, and it is applied in onResume. The contact button writes an email when a mail app exists;
 * otherwise it copies a support code and opens a contact link. The share button opens a feedback
 * dialog, and confirming that dialog sends a share chooser. seeMore opens a store listing chosen
 * by a button's tag.
 */
package com.belrafen.notes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.notes.utils.AppPreferences;

import java.util.List;

public class ActivityDamapio extends ActivityTabManager implements FeedbackShareDialog.ShareListener {
    GridView appGrid;
    View rateLoveBox;
    /**
     * Pixel size of one grid cell, taken from a 72dp dimension.
     */
    int cellSize;
    /**
     * Number of grid rows needed for all icons at the current screen width; it is set in onCreate.
     */
    int rowCount;

    /**
     * These three arrays must stay the same length and in the same order, because a grid position
     * indexes all of them.
     */
    int[] appViewIds = {R.id.app_notemanager, R.id.app_travelness, R.id.app_jar, R.id.app_travex, R.id.app_sile, R.id.app_celebrate, R.id.app_quotepad};
    int[] appIconRes = {R.drawable.ic_app_notemanager, R.drawable.ic_app_travelness, R.drawable.ic_app_jar, R.drawable.ic_app_travex, R.mipmap.ic_launcher, R.drawable.ic_app_celebrate, R.drawable.ic_app_quotepad};
    /**
     * -1 marks an entry whose icon gets no background.
     */
    int[] appBackgroundRes = {-1, R.drawable.bg_app_travelness, R.drawable.bg_app_jar, R.drawable.bg_app_travex, -1, R.drawable.bg_app_celebrate, -1};

    /**
     * selectPanel hides only the view at this index, so only the panel here may be visible at any
     * time; it starts at the first one.
     */
    int activeIndex = 0;

    AppGridAdapter adapter;

    private void setupViews() {
        TextView headerView = findViewById(R.id.headerTitle);
        if (headerView != null) {
            headerView.setText(R.string.damapio_apps);
            View headerbutton = findViewById(R.id.icon_header_button);
            // The header button is wired only when the header title exists in the layout.
            headerbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        appGrid = findViewById(R.id.app_grid);
        adapter = new AppGridAdapter(this);
        appGrid.setAdapter(adapter);
        rateLoveBox = findViewById(R.id.damapio_rate_love_box);
        View contact = findViewById(R.id.damapio_contact_button);
        final TextView codeView = findViewById(R.id.damapio_contact_code);
        // The code stays hidden until the no-mail fallback runs.
        codeView.setVisibility(View.GONE);
        final String code = AppPreferences.getSupportCode(this);
        final ActivityDamapio activity = this;
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String to = "support+" + code + "@mail.example";
                String subject = "Examplesoft " + getString(R.string.app_name) + " 3.11.1";
                String body = getString(R.string.contact_email_body);
                // The mailto SENDTO intent acts as the selector, so only email apps resolve, while
                // the SEND intent carries the address, subject and body.
                Intent emailIntentDummy = new Intent(Intent.ACTION_SENDTO);
                emailIntentDummy.setData(Uri.parse("mailto:"));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                emailIntent.setSelector(emailIntentDummy);

                ComponentName compName = emailIntent.resolveActivity(getPackageManager());
                // Resolving only to the platform fallback activity is treated the same as finding
                // no mail app.
                if (compName == null || compName.getClassName().equals("com.android.fallback.Fallback")) {
                    // no mail app: copy the contact code and open the contact page instead
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), code));
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.contact_link)));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                    }
                    // The code is also shown on screen, so it can be read even where the clipboard
                    // was unavailable.
                    codeView.setVisibility(View.VISIBLE);
                } else {
                    // With a mail app present, a dialog is given the prepared email intent instead
                    // of it being started here.
                    ContactEmailDialog dialog = new ContactEmailDialog();
                    dialog.setShareIntent(emailIntent);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(),"DialogEmailInstructions");
                }
            }
        });
        codeView.setText(getString(R.string.contact_code, code));

        View button = findViewById(R.id.damapio_button_share);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() can throw IllegalStateException, for example once the activity's state
                // has been saved. It is caught and dropped, so the tap then does nothing.
                try {
                    FeedbackShareDialog dialog = new FeedbackShareDialog();
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(),"DialogOptions");
                } catch (IllegalStateException ise) {
                }
            }
        }) ;
    }

    @Override
    public void onConfirm(androidx.fragment.app.DialogFragment dialog) {
        // Builds the same message and chooser as the settings frame does: the user's text, a blank
        // line only when that text is non-empty, then the links string.
        if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            AppPreferences.scheduleNextRating(this, 3);
            FeedbackShareDialog sharedialog = (FeedbackShareDialog) dialog;
            String sharemsg = sharedialog.getMessage();
            if (!sharemsg.isEmpty()) {
                sharemsg += "\n\n";
            }
            sharemsg += getString(R.string.feedback_share_msg_links, getPackageName());
            String subject = getString(R.string.feedback_share_subject);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharemsg);
            if (sharingIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
            }
        }
    }

    /**
     * The index must lie within appViewIds. Asking for the current index changes nothing.
     */
    public void selectPanel(int index) {
        if (index != activeIndex) {
            findViewById(appViewIds[activeIndex]).setVisibility(View.GONE);
            findViewById(appViewIds[index]).setVisibility(View.VISIBLE);
            activeIndex = index;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_text_header);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_damapio);
        stub.inflate();
        currentTab = R.id.tab_config;
        cellSize = (int)getResources().getDimension(R.dimen.dp72);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a width of 1080 px, dp12Px of 36 and cellSize of 216 give (1080 - 72) / 216 = 4
        // columns. Seven icons then need 7 / 4 = 1 row plus 1 for the remainder of 3, so 2 rows.
        int colCount = (metrics.widthPixels - 2*AppPreferences.dp12Px) / cellSize;
        rowCount = appIconRes.length / colCount;
        if (appIconRes.length % colCount > 0) {
            rowCount++;
        }

        // The panel saved before recreation is restored ahead of wiring the views.
        if (savedInstanceState != null) {
            selectPanel(savedInstanceState.getInt("activeIndex", 0));
        }
        setupViews();
        // The rate box is shown only when lastRating is 3.
        if (AppPreferences.lastRating == 3) {
            rateLoveBox.setVisibility(View.VISIBLE);
        } else {
            rateLoveBox.setVisibility(View.GONE);
        }
        // Once this screen has been shown, the preference behind showDamapioWarning is written as
        // false.
        if (AppPreferences.showDamapioWarning) {
            AppPreferences.setBooleanPref(this, 26, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A re-delivered intent always goes back to the first panel.
        selectPanel(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewGroup.LayoutParams params = appGrid.getLayoutParams();
        // With the example above, the height is 2 * 216 = 432 px, so every row fits in the grid.
        params.height = rowCount * cellSize;
        appGrid.setLayoutParams(params);
        selectPanel(activeIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so the selected panel survives recreation.
        outState.putInt("activeIndex", activeIndex);
    }

    /**
     * The button's tag holds the name used in the package id. A missing button or tag does
     * nothing. The tag "notes" also reschedules the rating prompt.
     */
    public void seeMore(View button) {
        if (null == button || button.getTag() == null) {
            return;
        }
        String name = (String) button.getTag();
        if (name.equals("notes")) {
            AppPreferences.scheduleNextRating(this, 3);
        }

        String appPackageName = "com.belrafen." + name;

        if (name.equals("travelness_travel_diary")) {
            // This one tag maps to a package under a different prefix instead of "com.belrafen.".
            appPackageName = "com.damapio.travelness_travel_diary";
        }
        // fall back to the web store page when no market app is installed
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        List<ResolveInfo> appinfo = getPackageManager().queryIntentActivities(intent, 0);
        // When no app handles market URIs, the same id is opened as an https store page.
        if (appinfo == null || appinfo.isEmpty()) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The intent is queried again after the flags are added, and nothing starts if still no
        // activity handles it.
        appinfo = getPackageManager().queryIntentActivities(intent, 0);
        if (appinfo != null && !appinfo.isEmpty()) {
            startActivity(intent);
        }
    }

    /**
     * Provides only the grid's cell views. getItem and getItemId return placeholders, and position
     * is the one key used.
     */
    public class AppGridAdapter extends BaseAdapter {
        AppGridAdapter(Context context) {
            super();
        }
        @Override
        public int getCount() {
            return appIconRes.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View retView, ViewGroup parent) {
            FrameLayout outerLayout;
            LayoutInflater inflater = getLayoutInflater();
            // A recycled cell is reused as is, so every property below must be reset for each
            // position.
            if (retView == null) {
                retView = inflater.inflate(R.layout.cell_damapio, parent, false);
            }

            outerLayout = (FrameLayout) retView;
            outerLayout.setTag(Integer.valueOf(position));
            outerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPanel(position);
                }
            });
            ImageView icon = (ImageView)outerLayout.getChildAt(0);
            icon.setImageResource(appIconRes[position]);
            int bgResId = appBackgroundRes[position];
            // The background is cleared explicitly, otherwise a recycled cell would keep the
            // previous entry's background.
            if (bgResId == -1) {
                icon.setBackground(null);
            } else {
                icon.setBackgroundResource(bgResId);
            }

            // The second child is made visible only for position 4, the entry that uses the
            // launcher icon, and hidden everywhere else so that recycled cells reset it.
            if (position == 4) {
                outerLayout.getChildAt(1).setVisibility(View.VISIBLE);
            } else {
                outerLayout.getChildAt(1).setVisibility(View.GONE);
            }
            return retView;
        }
    }
}
