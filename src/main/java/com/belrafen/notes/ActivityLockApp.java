/*
 * Shows a password prompt in front of the app and, once the password checks out, opens the screen
 * held in the static pendingIntent. startLockScreen or ActivityLauncher.buildIntent stores that
 * intent before this activity starts. submitPassword hands the typed text to a PasswordCheckTask
 * with this activity as its target, and onPasswordChecked receives the result. On success the
 * in-memory lock flag is cleared before ActivityLauncher.buildIntent runs again, so the stored
 * intent goes to its real destination instead of back here. A contact button lets a user who lost
 * the password reach support with a per-instance code.
 */
package com.belrafen.notes;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.PasswordCheckTask;

/**
 * Activity to lock the UI behind a password prompt, if selected in preferences.
 */
public class ActivityLockApp extends BaseActivity {
    
    /**
     * Static so the value set by the caller is still there when this new instance reads it; only
     * one pending target is kept, so a later lock request replaces an earlier one. If it is null,
     * buildIntent falls back to the main screen.
     */
    public static Intent pendingIntent;
	ActivityLockApp
			selfRef = this;
    // UI
    InputMethodManager inputMethodManager;
    private View container;
    private View lockHeader;
	TextView lockInstructions;
	private View unlockedMargin;
	private EditText passwordEdit;
	private View unlockButton;
	private View contactButton;
	TextView contactCode;

	// Build this code once per instance, this is used both on the contact button and the TextView
	private String lockKey = null;

    /**
     * Finds UI elements and stores references to them
     */
    private void bindViews() {
	    
	    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    container = findViewById(R.id.container);
	    unlockedMargin = findViewById(R.id.unlocked_margin);
	    lockHeader = findViewById(R.id.lock_header);
	    lockInstructions = findViewById(R.id.lock_instructions);
	    passwordEdit = findViewById(R.id.edit_lock_pwd);
	    unlockButton = findViewById(R.id.unlock_button);
	    contactButton = findViewById(R.id.contact_button);
	    contactCode = findViewById(R.id.contact_code);
    }
	
	/**
	 * Builds this activity's lock key that is sent to developers in case
	 * the password has been lost.
	 *
	 * @return this activity's key for emailing the developers
	 */
	private String getLockKey() {
	
		// Computed on first use and cached, so the mail recipient, the clipboard entry and the
		// on-screen TextView all show the same code.
		if (lockKey == null) {
			lockKey = AppPreferences.getSupportCode(selfRef);
		}
		return lockKey;
	}

    /**
     * Dismisses the soft keyboard
     */
    private void hideKeyboard() {
	    
	    // getCurrentFocus() returns null when no view has focus, and then there is no window token
	    // to hide the keyboard from.
	    if (getCurrentFocus() != null) {
		    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
		                                                    .getWindowToken(), 0);
	    }
	    // Moving focus to the container takes it from the password field, which fires that field's
	    // focus listener and brings the header back.
	    container.requestFocus();
	    // hide it again after a short delay
	    new Handler().postDelayed(new Runnable() {
		    public void run() {
			    
			    // Repeats the hide 100 ms later for a keyboard still showing after the focus
			    // change.
			    if (getCurrentFocus() != null) {
				    inputMethodManager.hideSoftInputFromWindow(
						    getCurrentFocus().getWindowToken(), 0);
			    }
		    }
	    }, 100);
    }

    /**
     * Set reusable listeners.
     */
    private void setListeners() {
	
	    container.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			
			    hideKeyboard();
		    }
	    });
	    passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View view, boolean hasFocus) {
			
			    // The header is hidden while the field has focus and restored, with the keyboard
			    // dismissed, once focus leaves it.
			    if (passwordEdit.hasFocus()) {
				    lockHeader.setVisibility(View.GONE);
			    } else {
				    lockHeader.setVisibility(View.VISIBLE);
				    hideKeyboard();
			    }
		    }
	    });
	    passwordEdit.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		                                  int after) {
			
		    }
		
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		                              int count) {
			
		    }
		
		    @Override
		    public void afterTextChanged(Editable s) {
			
			    // The unlock button is shown only while there is text, so the button cannot submit
			    // an empty password; the Done action checks the length separately.
			    if (s.length() > 0) {
				    unlockButton.setVisibility(View.VISIBLE);
			    } else {
				    unlockButton.setVisibility(View.GONE);
			    }
		    }
	    });
	    passwordEdit.setOnEditorActionListener(new TextView
			                                           .OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		                                  KeyEvent event) {
			
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
				    if (passwordEdit.getText().length() > 0) {
					    submitPassword();
				    }
			    }
			    // Returning false leaves the action unconsumed, so the input method's default Done
			    // handling still runs.
			    return false;
		    }
	    });
	    unlockButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			
			    submitPassword();
		    }
	    });
	    contactButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    
		    	if (selfRef == null) {
		    		return;
			    }
			    // The lock key is added as a plus tag on the support recipient, so the request
			    // carries this installation's code.
			    final String email = "support+" +
					    getLockKey() +
					    "@mail.example";
			    final String subject = "Example " +
					    selfRef.getString(R.string.app_name) + " 3.11.1";
			    final String emailBody = selfRef.getString(R.string.contact_email_body);

			    final String mailto = "mailto:";
			    // Used as a selector, this mailto SENDTO intent limits which apps can resolve the
			    // ACTION_SEND intent to email apps, while the send intent carries the recipient,
			    // subject and body.
			    Intent dummyIntent = new Intent(Intent.ACTION_SENDTO);
			    dummyIntent.setData(Uri.parse(mailto));

			    // populate the email fields with the main constants
			    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
					    email});
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					    subject);
			    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			    emailIntent.setSelector(dummyIntent);

			    // check for an email app before bringing up the email instructions dialog
			    final ComponentName cn = emailIntent.resolveActivity(
					    selfRef.getPackageManager());
			    // Resolving only to the platform fallback handler counts as having no email app,
			    // so the fallback branch runs instead of the dialog.
			    if (cn != null && !(cn.getClassName().equals(
					    "com.android.fallback" + ".Fallback"))) {
				
				    ContactEmailDialog dialog = new ContactEmailDialog();
				    dialog.setShareIntent(emailIntent);
				    dialog.setCancelable(true);
				    dialog.show(selfRef.getSupportFragmentManager(), "DialogEmailInstructions");
			    } else {
				    // no email app: copy the code, open the contact link and show the code
				    ClipboardManager clipboard =
						    (ClipboardManager) selfRef.getSystemService(
								    CLIPBOARD_SERVICE);
				    // The clipboard service may be absent; then only the contact link and the
				    // on-screen code are offered.
				    if (clipboard != null) {
					    ClipData ecClip =
							    ClipData.newPlainText(getString(R.string.app_name),
									    getLockKey());
					    clipboard.setPrimaryClip(ecClip);
				    }
				    Intent mINT = new Intent(Intent.ACTION_VIEW);
				    mINT.setData(Uri.parse(getString(R.string.contact_link)));
				    if (mINT.resolveActivity(selfRef.getPackageManager()) != null) {
					    selfRef.startActivity(mINT);
				    } else {
					    Toast.makeText(selfRef,
							    selfRef.getString(R.string.no_app_for_intent,
									    getString(R.string.contact_link)),
							    Toast.LENGTH_LONG).show();
				    }
				    // The code is shown on screen whether or not the contact link could be opened.
				    contactCode.setText(getLockKey());
				    contactCode.setVisibility(View.VISIBLE);
			    }
		    }
	    });
    }

	/**
	 * Starts checking the entered password on a background task.
     */
    private void submitPassword() {
	    
	    // The button, instructions and field stay hidden while the check runs; onPasswordChecked
	    // shows them again if the password is wrong.
	    unlockButton.setVisibility(View.GONE);
	    lockInstructions.setVisibility(View.INVISIBLE);
	    PasswordCheckTask checkTask = new PasswordCheckTask();
	    checkTask.setContextAndMessage(this, getString(R.string.processing));
	    checkTask.setLockAppTarget(this);
	    checkTask.execute(passwordEdit.getText().toString());
	    // The text was already read into a String for the task, so clearing the field here does
	    // not change the value being checked.
	    passwordEdit.setText("");
	    passwordEdit.setVisibility(View.INVISIBLE);
	    passwordEdit.clearFocus();
	    hideKeyboard();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_app);
        bindViews();
        setListeners();
    }

    @Override
    protected void onResume() {

	    // reset the base activity's lock check flag
	    lockChecked = false;

	    // lockChecked, inherited from BaseActivity, is cleared before super.onResume() runs, so
	    // that call sees it reset.
	    super.onResume();

	    // Each resume returns to the prompt state: success margin hidden, instructions and
	    // password field shown.
	    unlockedMargin.setVisibility(View.GONE);
	    lockInstructions.setVisibility(View.VISIBLE);
	    passwordEdit.setVisibility(View.VISIBLE);
	    hideKeyboard();
    }

    /**
     * Called with the password check result; on success opens
     * the screen that was intended before locking.
     *
     * @param correctAnswer verification result
     */
    public void onPasswordChecked(boolean correctAnswer) {
        
        if (correctAnswer) {
	        // disable in-memory state
	        AppPreferences.appLockEnabled = false;
	        unlockedMargin.setVisibility(View.VISIBLE);
	        contactButton.setVisibility(View.GONE);
		    lockInstructions.setText(R.string.processing);
		    lockInstructions.setVisibility(View.VISIBLE);
            // Because appLockEnabled was cleared above, buildIntent skips its lock branch and
            // routes pendingIntent to its target; a null result, from an Exit extra, closes the
            // whole task through finishAffinity.
            Intent newIntent = ActivityLauncher.buildIntent(
                    this, pendingIntent);
            if (newIntent != null) {
                startActivity(newIntent);
                hideKeyboard();
	            finish();
            } else {
                finishAffinity();
            }
        } else {
            Toast toast = Toast
                    .makeText(this, R.string.error_pwd_wrong,
                            Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            // After a wrong password the contact option appears and the prompt is restored for
            // another attempt.
            contactButton.setVisibility(View.VISIBLE);
		    lockInstructions.setVisibility(View.VISIBLE);
		    passwordEdit.setVisibility(View.VISIBLE);
		    unlockedMargin.setVisibility(View.GONE);

        }
    }
    
    /**
     * Starts the lock screen
     * @param context    the calling activity used as a context to start the lock screen
     * @param pendingIntent the intent to open after unlocking
     */
    public static void startLockScreen(Activity context, Intent pendingIntent) {
    
	    Intent intent = new Intent();
	    intent.setClass(context, ActivityLockApp.class);
	    // Stored before the activity is started, so the lock screen already has its target when
	    // the password check succeeds.
	    ActivityLockApp.pendingIntent = pendingIntent;
	    context.startActivity(intent);
    }
}
