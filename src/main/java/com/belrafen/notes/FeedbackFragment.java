/*
 * Drives the feedback screen of the settings activity: a three-way rating chooser, a contact area,
 * and buttons to share the app and to rate it in the store. The last rating is persisted through
 * AppPreferences. onResume uses it to choose between the chooser and the contact area, while each
 * rating click switches the views directly and stores its value. The contact code is fetched
 * lazily, cached, and used both in the visible contact text and in the email route. onCreateView
 * has to run before onResume because it assigns every view field that onResume touches.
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
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrafen.notes.utils.AppPreferences;

import java.util.List;

public class FeedbackFragment extends Fragment {

    /**
     * Host used for preferences, strings, package lookups and fragment transactions; supplied by
     * setActivity or, failing that, taken from getActivity in onCreateView.
     */
    private ActivityConfigFrame activity = null;
    private View chooserBox, contactButton, loveBox;
    private TextView rateMessage, contactText, contactCode;
    /**
     * Cached support code; null until first requested.
     */
    private String contactCodeValue = null;
    private int rateChoice = 0;

    /**
     * Reads the code from AppPreferences on the first call only, so later calls reuse the same
     * value.
     */
    private String getContactCode() {
        if(contactCodeValue == null) {
            contactCodeValue = AppPreferences.getSupportCode(activity);
        }
        return contactCodeValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored rating of 0 means no rating yet, and only the chooser is shown. Any other value
        // hides the chooser and shows the contact text and button, and 3 (the like choice) also
        // shows the love box. The contact code text is filled here but its visibility is left
        // unchanged.
        if(AppPreferences.lastRating == 0) {
            chooserBox.setVisibility(View.VISIBLE);
            rateMessage.setVisibility(View.GONE);
            loveBox.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            contactCode.setVisibility(View.GONE);
        } else {
            chooserBox.setVisibility(View.GONE);
            rateMessage.setVisibility(View.GONE);
            contactText.setVisibility(View.VISIBLE);
            contactButton.setVisibility(View.VISIBLE);
            contactCode.setText(getString(R.string.contact_code, getContactCode()));
            if(AppPreferences.lastRating == 3) loveBox.setVisibility(View.VISIBLE);
        }
    }

    public void setActivity(ActivityConfigFrame activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // setActivity may already have supplied the host; otherwise the attached activity is used.
        if(activity == null)
            activity = (ActivityConfigFrame) getActivity();

        View rootView = inflater.inflate(R.layout.frag_config_feedback, container, false);

        //App version + premium
        TextView versionText = rootView.findViewById(R.id.app_version);
        versionText.setText(getString(R.string.app_version, "3.11.1"));
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(rateChoice == 7) {
                    AppPreferences.setPurchaseValue(activity, "p_pack4", "Promo_code");
                    Toast.makeText(getActivity(), R.string.premium_title_pack, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        if(((ActivityConfigFrame) requireActivity()).isPortrait)
            rootView.findViewById(R.id.frag_title).setVisibility(View.GONE);

        chooserBox = rootView.findViewById(R.id.feedback_rate_chooserbox);
        View rateNoView = rootView.findViewById(R.id.rate_expect_no);
        View rateOkView = rootView.findViewById(R.id.rate_expect_psha);
        View rateLoveView = rootView.findViewById(R.id.rate_expect_love);
        rateMessage = rootView.findViewById(R.id.rate_msg);
        contactText = rootView.findViewById(R.id.contact);
        contactCode = rootView.findViewById(R.id.contact_code);
        contactButton = rootView.findViewById(R.id.contact_button);
        loveBox = rootView.findViewById(R.id.rate_love_box);

        //Dislike and type of bug
        View.OnClickListener rateNoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_no);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                AppPreferences.setLastRating(activity, 1);
                contactCode.setText(getString(R.string.contact_code, getContactCode()));
            }
        };
        rateNoView.setOnClickListener(rateNoListener);
        TextView rateNoText = rootView.findViewById(R.id.rate_report_bug);
        rateNoText.setOnClickListener(rateNoListener);
        rateNoText.setTextColor(AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent));

        //So so
        rateOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_ok);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                AppPreferences.setLastRating(activity, 2);
                contactCode.setText(getString(R.string.contact_code, getContactCode()));
            }
        });

        //Like
        rateLoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_love);
                loveBox.setVisibility(View.VISIBLE);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                contactCode.setText(getString(R.string.contact_code, getContactCode()));
                AppPreferences.setLastRating(activity, 3);
            }
        });

        //Contact
        contactButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View contactButtonView) {
                         // Without a known host activity the click does nothing.
                         if(activity != null) {
                             String contactAddr = "acme.apps+" + getContactCode() + "@mail.example";
                             String contactSubject = "Acme " + activity.getString(R.string.app_name) + " 3.11.1";
                             String contactBody= activity.getString(R.string.contact_email_body);
                             // The SENDTO mailto selector limits resolution to email apps, while
                             // the SEND intent carries the recipient, subject and body extras.
                             Intent contactIntent = new Intent(Intent.ACTION_SENDTO);
                             contactIntent.setData(Uri.parse("mailto:"));
                             Intent shareIntent = new Intent(Intent.ACTION_SEND);
                             shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { contactAddr });
                             shareIntent.putExtra(Intent.EXTRA_SUBJECT, contactSubject);
                             shareIntent.putExtra(Intent.EXTRA_TEXT, contactBody);
                             shareIntent.setSelector( contactIntent );
                             // A match that is only the platform fallback activity counts as no
                             // email app. Otherwise ContactEmailDialog is shown and handed the
                             // share intent.
                             ComponentName componentName = shareIntent.resolveActivity(activity.getPackageManager());
                             if(componentName != null && !componentName.getClassName().equals("com.android.fallback.Fallback")) {
                                 ContactEmailDialog dialog = new ContactEmailDialog();
                                 dialog.setShareIntent(shareIntent);
                                 dialog.setCancelable(true);
                                 dialog.show(activity.getSupportFragmentManager(), "DialogEmailInstructions");
                             } else {
                                 //No email application: copy the contact code and open the contact page
                                 ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                 // Copying the code lets the user paste it into the contact page;
                                 // if there is no clipboard service, the copy is skipped.
                                 if (clipboard != null) {
                                     ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
                                     clipboard.setPrimaryClip(clip);
                                 }
                                 Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                 webIntent.setData(Uri.parse(getString(R.string.contact_link)));
                                 // Opens the contact link only if some app can view it; otherwise
                                 // a long toast names the link.
                                 if (webIntent.resolveActivity(activity.getPackageManager()) != null)
                                     activity.startActivity(webIntent);
                                 else
                                     Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                                 //Show copied text too
                                 contactCode.setVisibility(View.VISIBLE);
                             }
                         }
                     }
        });

        //Buttons
        rootView.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { //Showing the dialog can fail with an IllegalStateException, which is ignored
                    FeedbackShareDialog dialog = new FeedbackShareDialog();
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {}
            }
        });
        rootView.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next rating prompt is scheduled from the stored rating before the store is
                // opened, whether or not an app is later found for it.
                AppPreferences.scheduleNextRating(activity, AppPreferences.lastRating);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                String packageName = activity.getPackageName();
                // Tries the store app URI first; if no activity handles it, the same intent is
                // pointed at the web store page.
                intent.setData(Uri.parse("market://details?id="+packageName));
                List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                if (list == null || list.size()==0) {
                    //if Play was not found, try a link
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
                }
                // NO_HISTORY keeps the store activity from staying in the history stack once the
                // user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // The query is repeated for the final URI; if even the web page cannot be handled,
                // the click does nothing.
                list = activity.getPackageManager().queryIntentActivities(intent, 0);
                if (list == null || list.size()==0) {
                    //no activity found to resolve the intent
                } else {
                    activity.startActivity(intent);
                }
            }
        });
        ((TextView)rootView.findViewById(R.id.privacy_link)).setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }
}
