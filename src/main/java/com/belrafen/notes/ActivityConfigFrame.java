/*
 * Shows one settings page at a time inside a screen with a text header, picking the fragment from
 * the action string of the intent that launched or re-delivered the activity. onCreate inflates
 * the body and stores the launch intent, and onNewIntent swaps it. onResume then shows the
 * matching fragment, but only once the base class has set resumeChecked. Back and the header
 * button both go through returnToMenu. onConfirm turns the text of a confirmed feedback share
 * dialog into a plain-text share chooser.
 */
package com.belrafen.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrafen.notes.utils.AppPreferences;

import java.util.Locale;

public class ActivityConfigFrame extends ActivityTabManager implements FeedbackShareDialog.ShareListener {
    Fragment currentFragment = null;
    /**
     * Replaced by each new intent, read on every resume, and later reused as the intent that
     * returns to the menu.
     */
    Intent launchIntent;
    TextView headerView;

    /**
     * An unknown or missing action leaves currentFragment null, so no fragment is shown. The
     * header title is only set in portrait, and only when the header view exists.
     */
    private void showFragmentForAction(Intent action) {
        // Cleared first so that an unmatched action never re-commits the fragment shown earlier.
        currentFragment = null;
        if (action != null && action.getAction() != null) {
            String title = "";
            switch (action.getAction()) {
                case "howto" :
                    currentFragment = new HowToConfigFragment();
                    title = getString(R.string.config_howto);
                    break;
                case "feedback" :
                    currentFragment = new FeedbackFragment();
                    ((FeedbackFragment)currentFragment).setActivity(this);
                    title = getString(R.string.config_feedback);
                    break;
                case "lang" :
                    currentFragment = new LanguageConfigFragment();
                    Locale locale = Locale.getDefault();
                    // For right-to-left locales the title leaves out the language name; otherwise
                    // the default locale's display language is formatted into it.
                    if (AppPreferences.isRtlLanguage(locale)) {
                        title = getString(R.string.lang_title);
                    } else {
                        title = getString(R.string.title_lang, locale.getDisplayLanguage());
                    }
                    break;
                case "updates" :
                    currentFragment = new UpdatesConfigFragment();
                    title = getString(R.string.config_app_updates);
                    break;
            }
            if (currentFragment != null) {
                androidx.fragment.app.FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                tran.replace(R.id.frag_container, currentFragment);
                tran.commit();
                if (isPortrait && headerView != null) {
                    headerView.setText(title);
                }
            }
        }
    }

    /**
     * Re-targets the stored launch intent at ActivityMenu, so its extras travel back.
     * REORDER_TO_FRONT brings an existing menu instance forward rather than stacking a new one,
     * and this activity then finishes.
     */
    private void returnToMenu() {
        currentTab = R.id.tab_config;
        launchIntent.setClass(getApplicationContext(), ActivityMenu.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(launchIntent);
        ActivityConfigFrame.this.finish();
    }

    @Override
    public void onConfirm(androidx.fragment.app.DialogFragment dialog) {
        // Only an exact FeedbackShareDialog matches; a subclass instance would be ignored.
        if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            AppPreferences.scheduleNextRating(this, 3);
            FeedbackShareDialog sharedialog = (FeedbackShareDialog) dialog;
            String sharemsg = sharedialog.getMessage();
            // The blank-line separator is added only after a non-empty message, so "Great" becomes
            // "Great", a blank line, then the links, while an empty message yields the links
            // alone.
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
            // If no app can handle plain-text sending, the confirm ends silently.
            if (sharingIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnToMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_text_header);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_frag);
        stub.inflate();

        launchIntent = getIntent();
        headerView = findViewById(R.id.headerTitle);
        // The header button is wired only when updateScreenMetrics() returns true and the button
        // exists in the layout.
        if (updateScreenMetrics()) {
            View headerbutton = findViewById(R.id.icon_header_button);
            if (null != headerbutton) {
                headerbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToMenu();
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchIntent = intent;
    }

    @Override
    protected void onResume() {
        // Passing 0 for both animations switches off the transition while resuming.
        overridePendingTransition(0, 0);
        super.onResume();
        if (resumeChecked) {
            currentTab = R.id.tab_config;
            showFragmentForAction(launchIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If another tab became current while this screen was hidden, it finishes instead of
        // staying on the back stack.
        if (currentTab != R.id.tab_config) {
            finish();
        }
    }
}
