/*
 * Builds a rating prompt dialog whose content changes in place as the user answers. Picking one of
 * three expectation views hides the chooser, stores a rating of 1, 2 or 3 and reveals either the
 * contact section or the love box. The answered and wantsContact flags set there steer what the
 * contact and later buttons do. The contact and rate buttons always plan the next prompt, while
 * later does so only when nothing was answered. The contact code is fetched once and cached for
 * the email address, the clipboard and the on-screen text.
 */
package com.belrafen.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import java.util.List;

public class RateAppDialog extends FullWidthDialogFragment {

  /**
   * Kept as a field because the expectation listeners retitle the dialog; it is assigned near the
   * end of onCreateDialog, which works because the listeners only read it when clicked.
   */
  private TextView titleView;
  private Context context;
  private View dialogView;
  /**
   * Cache for getContactCode; null means it has not been fetched yet.
   */
  private String contactCode = null;
  /**
   * Set by any expectation choice; when true the later button skips scheduling the next prompt.
   */
  private boolean answered = false;
  /**
   * Set only by the no and psha choices; after showing the email dialog, the contact button
   * dismisses this dialog only when this is true.
   */
  private boolean wantsContact = false;

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    context = requireContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    dialogView = View.inflate(context, R.layout.dialog_rate_app2, null);
    // From 2 months and 10 days after installation on, the update wording replaces the default
    // expectation text.
    if (AppPreferences.today >= NoteUtils.shiftDateKey(AppPreferences.installationDate, 10, 2)) {
      TextView rateExpectations = dialogView.findViewById(R.id.rate_expectations);
      rateExpectations.setText(R.string.dialog_rate_update);
    }
    final View chooserBox = dialogView.findViewById(R.id.dialog_rate_chooserbox);
    final View rateExpectationNo = dialogView.findViewById(R.id.rate_expect_no);
    final View rateExpectationPsha = dialogView.findViewById(R.id.rate_expect_psha);
    final View rateExpectationLove = dialogView.findViewById(R.id.rate_expect_love);
    final TextView rateMsg = dialogView.findViewById(R.id.rate_msg);
    final TextView contactText = dialogView.findViewById(R.id.contact);
    final TextView contactCodeView = dialogView.findViewById(R.id.contact_code);
    final View contactButton = dialogView.findViewById(R.id.contact_button);
    final View loveBox = dialogView.findViewById(R.id.rate_love_box);
    View.OnClickListener expectationListener;
    // The no and psha handlers build the same layout: the contact text, button and code are shown,
    // and the code text is filled from the cached contact code. They differ only in the message
    // texts and the stored rating, 1 versus 2.
    rateExpectationNo.setOnClickListener(expectationListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        titleView.setText(R.string.your_opinion_counts);
        chooserBox.setVisibility(View.GONE);
        rateMsg.setVisibility(View.VISIBLE);
        rateMsg.setText(R.string.rate_msg_no);
        contactText.setVisibility(View.VISIBLE);
        contactText.setText(R.string.contact_text_problem);
        contactButton.setVisibility(View.VISIBLE);
        AppPreferences.setLastRating(context, 1);
        contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
        answered = true;
        wantsContact = true;
      }
    });
    rateExpectationPsha.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        titleView.setText(R.string.your_opinion_counts);
        chooserBox.setVisibility(View.GONE);
        rateMsg.setVisibility(View.VISIBLE);
        rateMsg.setText(R.string.rate_msg_ok);
        contactText.setVisibility(View.VISIBLE);
        contactText.setText(R.string.contact_text);
        contactButton.setVisibility(View.VISIBLE);
        AppPreferences.setLastRating(context, 2);
        contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
        answered = true;
        wantsContact = true;
      }
    });
    // Love shows the love box and the fight_fake view instead of the contact section, stores
    // rating 3 and leaves wantsContact false.
    rateExpectationLove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        titleView.setText(R.string.your_opinion_counts);
        chooserBox.setVisibility(View.GONE);
        rateMsg.setVisibility(View.VISIBLE);
        rateMsg.setText(R.string.rate_msg_love);
        loveBox.setVisibility(View.VISIBLE);
        View fightFake = dialogView.findViewById(R.id.fight_fake);
        fightFake.setVisibility(View.VISIBLE);
        AppPreferences.setLastRating(context, 3);
        answered = true;
      }
    });
    contactButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Activity activity = requireActivity();
        // Pressing contact plans the next rating prompt, whether or not an email app or the
        // contact link is found.
        AppPreferences.scheduleNextRating(context, 3);

        // Email
        String emailTo = "acme.apps+" + getContactCode() + "@mail.example";
        String emailSubject = "Acme " + activity.getString(R.string.app_name) + " 3.11.1";
        String emailText = activity.getString(R.string.contact_email_body);
        // The mailto ACTION_SENDTO selector limits resolution to email apps, while the ACTION_SEND
        // intent carries the recipient, subject and body extras.
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
        emailSelectorIntent.setData(Uri.parse("mailto:"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        emailIntent.setSelector(emailSelectorIntent);
        // A resolution to the fallback class is treated the same as no match, so the clipboard and
        // link path runs instead.
        ComponentName componentName = emailIntent.resolveActivity(activity.getPackageManager());
        if (componentName != null && !componentName.getClassName().equals("com.android.fallback.Fallback")) {
          // An app was found which can handle the email intent
          ContactEmailDialog emailDialog = new ContactEmailDialog();
          emailDialog.setShareIntent(emailIntent);
          emailDialog.setCancelable(true);
          emailDialog.show(requireActivity().getSupportFragmentManager(), "DialogEmailInstructions");
          if (wantsContact) {
            dismiss();
          }
        }
        else {
          // Without an email app, the contact code is copied to the clipboard so it can be pasted,
          // then the contact link is opened. If nothing can open the link, a toast names it
          // instead. The code view is revealed in both cases.
          ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
            clipboard.setPrimaryClip(clip);
          }
          Intent linkIntent = new Intent(Intent.ACTION_VIEW);
          linkIntent.setData(Uri.parse(getString(R.string.contact_link)));
          if (linkIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(linkIntent);
          }
          else {
            Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)),
                Toast.LENGTH_LONG).show();
          }
          contactCodeView.setVisibility(View.VISIBLE);
        }
      }
    });

    dialogView.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // show can throw IllegalStateException, for example after the activity saved its state;
        // the error is ignored and this dialog is still dismissed.
        try {
          FeedbackShareDialog feedbackDialog = new FeedbackShareDialog();
          feedbackDialog.setCancelable(true);
          feedbackDialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
        }
        catch (IllegalStateException e) {
        }
        dialog.dismiss();
      }
    });
    dialogView.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The next prompt is planned before the store opens, even if no app can open it.
        AppPreferences.scheduleNextRating(context, 3);
        // Tries the market scheme first; when no activity resolves it, the same intent is switched
        // to the web details URL.
        String playStoreUri = "market://details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(playStoreUri));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities == null || activities.isEmpty()) {
          String playStoreWebUri = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
          intent.setData(Uri.parse(playStoreWebUri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The query is repeated after the possible URI switch, and the activity is started only if
        // something resolves the final intent; NO_HISTORY keeps the opened activity out of the
        // history stack.
        activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities != null && !activities.isEmpty())
          context.startActivity(intent);
        dialog.dismiss();
      }
    });
    TextView negative = dialogView.findViewById(R.id.dialog_button_negative);
    negative.setText(R.string.later);
    negative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The next prompt is planned from 0 only if no expectation was chosen in this dialog.
        if (!answered)
          AppPreferences.scheduleNextRating(getContext(), 0);
        dialog.dismiss();
      }
    });
    View positive = dialogView.findViewById(R.id.dialog_button_positive);
    // The layout's positive button is hidden, so the dialog closes through the share, rate, later
    // or contact flows.
    positive.setVisibility(View.GONE);
    builder.setView(dialogView);
    ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
    titleView = titleLayout.findViewById(R.id.dialog_title);
    titleView.setText(R.string.dialog_rate_app_title);
    ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
    icon.setImageResource(R.drawable.ic_feedback);
    icon.setVisibility(View.VISIBLE);
    builder.setCustomTitle(titleLayout);
    return builder.create();
  }

  /**
   * Fetches the support code on first use and reuses it for the life of this fragment instance; if
   * AppPreferences returns null, the next call asks again.
   */
  private String getContactCode() {
    if (contactCode == null) {
      contactCode = AppPreferences.getSupportCode(getActivity());
    }
    return contactCode;
  }
}
