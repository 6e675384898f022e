package com.belrafen.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.notes.model.Folder;
import com.belrafen.notes.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Launcher activity.
 * Runs the database initialisation / category import on a background thread,
 * then forwards the intent to the correct screen.
 */
public class ActivityLauncher extends AppCompatActivity {

    /**
     * Sets the correct destination class on the provided intent
     * based on the folder layout settings.
     *
     * @param context calling activity
     * @param intent intent to set the class to
     */
    private static void setTargetClass(Activity context, Intent intent) {

	    // Without the folder layout, or with "all notes" chosen as the main screen, the target is
	    // the flat list; only the folder layout without that option opens the folder screen.
	    if (!AppPreferences.folderLayout || AppPreferences.useAllNotesAsMain) {
		    intent.setClass(context, ActivityMainList.class);
	    } else {
		    intent.setClass(context, ActivityFolders.class);
	    }
    }

    /**
     * Checks the originating intent to determine if we can
     * build a new intent for the screen we need to show.
     *
     * @param context calling activity
     * @param intent intent to check
     * @return new intent or null if the app should exit
     */
    public static Intent buildIntent(Activity context, Intent intent) {
        // Every branch below sets a class on this intent except the exit request, which replaces
        // it with null.
        Intent ret = new Intent();
        if (intent != null) {
            String action = intent.getAction();
            if (action == null) {
                action = "";
            }
            // The lock check comes before every other action. The original intent is kept so that
            // buildIntent can run again on it after unlocking, when appLockEnabled has been turned
            // off.
            if (AppPreferences.appLockEnabled) {
	            // store the provided intent to be used later
	            // after password verification
	            ActivityLockApp.pendingIntent = intent;
                ret.setClass(context, ActivityLockApp.class);
            } else if (action.startsWith("note_id-")) {
                // show an existing note
                String[] parts = action.split("-");
                // Only the text between the first and second '-' is read: "note_id-42" gives id
                // 42. It must be a plain decimal number for parseLong to succeed.
                long id = Long.parseLong(parts[1]);
                ret.setClass(context, ActivityShowNote.class);
                ret.putExtra("note_id", id);
            } else if (action.startsWith("WidgetShowSelect-")) {
                // show a new list
                String[] parts = action.split("-");
                ret.setClass(context, ActivityMainList.class);
                // "WidgetShowSelect-abc" passes "abc"; any text after a further '-' is dropped.
                ret.putExtra("WidgetShowSelect", parts[1]);
            } else if (intent.hasExtra("WidgetAddNote")) {
                // show create note activity
                ret.putExtra("WidgetAddNote", true);
                ret.setClass(context, ActivityEditNote.class);
            } else if (intent.hasExtra("Config")) {
                // show configuration activity
                ret.setClass(context, ActivityConfig.class);
            } else if (intent.hasExtra("changeListLayout")) {
                // show the main list
                ret.setClass(context, ActivityMainList.class);
            } else if (intent.hasExtra("ShortcutContact")) {
                // show contact page
                ret.setClass(context, ActivityConfigFrame.class);
                ret.setAction("feedback");

            } else if (intent.hasExtra("Exit")) {
                // exit request
                ret = null;
            } else {
                setTargetClass(context, ret);
            }
        } else {
            // no intent: open the main screen
            setTargetClass(context, ret);
        }
        // A null result means exit, and callers close the task with finishAffinity().
        if (ret != null) {
            // An existing instance of the target is brought forward instead of stacking a second
            // copy.
            ret.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ret.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
	    new LaunchTask(this).execute();
    }
    
    private static class LaunchTask extends AsyncTask<Void, Void, Void> {
	
	    /**
	     * A weak reference keeps the task from holding a destroyed activity, so both callbacks
	     * re-check it.
	     */
	    private final WeakReference<ActivityLauncher> activityRef;
	    private boolean firstLaunch = false;
	
	    LaunchTask(ActivityLauncher context) {
		
		    activityRef = new WeakReference<>(context);
	    }
	    
	    @Override
	    protected Void doInBackground(Void... voids) {
		
		    ActivityLauncher activity = activityRef.get();
		    if (activity != null && !activity.isFinishing()) {
			
			    NotesDatabase db = NotesDatabase.getInstance(activity);
			    // add the default categories if there are none
			    List<Folder> cats =
					    db.getCategories((List) null, (String) null);
			    if (cats.isEmpty()) {
				    String[] defaultCats =
						    activity.getResources()
								    .getStringArray(R.array.default_cats);
				    // The first category gets 20 and the rest get their index: three categories
				    // get 20, 1, 2.
				    int counter = 20;
				    for (int i = 0; i < defaultCats.length; ++i) {
					    if (i > 0) {
						    counter = i;
					    }
					    db.insertCategory(
							    new Folder(defaultCats[i], 0,
									    counter));
				    }
			    }
			    // A null installation date marks settings as not yet loaded.
			    if (AppPreferences.installationDate == null) {
			    	// settings not loaded yet: load them here,
				    // they are applied during onPostExecute()
				    firstLaunch = true;
				    AppPreferences.loadSettings(activity);
			    }
			    AppPreferences.refreshNetworkStatus(activity);
			    // Depends on refreshNetworkStatus() above having updated isConnected.
			    if (AppPreferences.isConnected &&
					    AppPreferences.premiumVerified) {
				    ActivityPremium.syncPurchasesFromStore(activity);
			    }
			    if (AppPreferences.firstInstall) {
				    db.importMosaics(activity, true);
			    }
		    }
		    return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void result) {
		
		    super.onPostExecute(result);
		    Activity activity = activityRef.get();
		    if (activity != null && !activity.isFinishing()) {
			    if (firstLaunch) {
				    // apply the settings loaded in doInBackground()
				    AppCompatDelegate.setDefaultNightMode(AppPreferences.colorScheme);
				    AppPreferences.updateNightModeState(activity);
			    }
			    Intent newIntent = buildIntent(activity, activity.getIntent());
			    if (newIntent != null) {
				    // Finishing keeps the launcher off the back stack.
				    activity.startActivity(newIntent);
				    activity.finish();
			    } else {
				    activity.finishAffinity();
			    }
		    }
	    }
    }
}
