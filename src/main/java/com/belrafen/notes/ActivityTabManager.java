/*
 * Base activity that wires the bottom tab bar's main and config buttons and handles back
 * navigation between the app's top-level screens. The static currentTab and lastPrimaryTab are
 * shared by every subclass. setupTabs records the caller's tab before it binds clicks.
 * onBackPressed reads both fields and the folder-layout preferences, then either opens the primary
 * list screen or sends the app to the home screen.
 */
package com.belrafen.notes;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.belrafen.notes.utils.AppPreferences;

public class ActivityTabManager extends BaseActivity {

    /**
     * Static, so whichever subclass last called setupTabs or onBackPressed decides the value every
     * other screen sees.
     */
    public static int currentTab;
    /**
     * Only ever set to tab_main or tab_folders, so it remembers which list screen the user came
     * from.
     */
    public static int lastPrimaryTab;

    protected ImageView mainIcon;
    protected ImageView configIcon;

    public static void setCurrentTab(int newTab) {
        currentTab = newTab;
        if (newTab == R.id.tab_main || newTab == R.id.tab_folders) {
            lastPrimaryTab = newTab;
        }
    }

    public void setupTabs(int newTab) {
        setCurrentTab(newTab);

        mainIcon = findViewById(R.id.tab_main_icon);
        configIcon = findViewById(R.id.tab_config_icon);

        // On the note view the main tab icon becomes a back arrow.
        if (currentTab == R.id.tab_show_note) {
            mainIcon.setImageResource(R.drawable.ic_back);
        }

        int buttonOff = AppPreferences.resolveColorAttr(this, R.attr.themeColorHeaderButtonOff);
        mainIcon.setColorFilter(buttonOff);

        findViewById(R.id.tab_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The folders screen acts as main only when folderLayout is on and
                // useAllNotesAsMain is off.
                if (AppPreferences.folderLayout && !AppPreferences.useAllNotesAsMain)
                    intent = new Intent(getBaseContext(), ActivityFolders.class);
                else
                    intent = new Intent(getBaseContext(), ActivityMainList.class);

                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        configTab = findViewById(R.id.tab_config);

        configTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    protected View configTab;

    @Override
    public void onBackPressed() {
        Intent intent;
        int tabFrom = R.id.tab_folders;

        Class<?> cls = ActivityMainList.class;

        // Example: folderLayout on, useAllNotesAsMain off, lastPrimaryTab tab_main, currentTab
        // tab_show_note gives tabFrom tab_main and ActivityMainList. With lastPrimaryTab
        // tab_folders it gives ActivityFolders with tabFrom tab_folders.
        if (!(AppPreferences.folderLayout && !AppPreferences.useAllNotesAsMain)) {
            tabFrom = R.id.tab_main;
        } else {
            if (lastPrimaryTab != R.id.tab_folders &&
                    ((currentTab != R.id.tab_main) && (currentTab != R.id.tab_config || !AppPreferences.menuOpen))) {
                tabFrom = R.id.tab_main;
            } else {
                cls = ActivityFolders.class;
            }
        }

        // Already on the primary tab, so back leaves the app for the home screen.
        if (currentTab == tabFrom) {
            try {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // No home activity resolves, so all activities of this task are finished
                    // instead.
                    finishAffinity();
                }
            } catch (SecurityException e) {
                // If launching home throws SecurityException, the launcher activity is cleared to
                // the top with an Exit extra.
                intent = new Intent(getApplicationContext(), ActivityLauncher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit", true);
                startActivity(intent);
            }
        } else {
            // A reordered activity does not run onCreate again, so setting currentTab here lets
            // the next back press take the exit branch.
            currentTab = tabFrom;
            intent = new Intent(getApplicationContext(), cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }
}
