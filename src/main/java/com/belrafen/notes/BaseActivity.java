/*
 * Shared base for the app's activities that applies stored settings and rebuilds the screen when
 * they change. onCreate loads settings, applies theme, night mode, language and layout direction,
 * and records the theme, night mode, language and RTL values it used. onResume reloads settings
 * and either shows the lock screen or compares the current values with that record; on any
 * difference it restarts or recreates the activity and clears resumeChecked so subclasses can skip
 * their own resume work.
 */
package com.belrafen.notes;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.notes.utils.AppPreferences;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses read this after super.onResume; false means the activity is being restarted or
     * recreated.
     */
    boolean resumeChecked = true;
    int themeRes;
    boolean darkTheme;
    boolean rtlLayout;
    String languageCode;
    boolean localeChanged = false;
    int screenWidth;
    int screenHeight;
    int minScreenSide;
    boolean isPortrait;
    public int stateCode = 0;
    /**
     * When true and app lock is enabled, each resume goes to the lock screen.
     */
    boolean lockChecked = true;

    /** Reads the screen size; returns isPortrait, true when the screen is taller than wide. */
    public boolean updateScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        isPortrait = screenHeight > screenWidth;
        // Smallest screen side minus ten times dp10Px; for a 1080x1920 screen with dp10Px of 30
        // this gives 1080 - 300 = 780.
        minScreenSide = Math.min(screenWidth, screenHeight) - AppPreferences.dp10Px * 10;
        return isPortrait;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.loadSettings(this);
        // Recorded so onResume can detect a theme change; applied before subclasses call
        // setContentView.
        themeRes = AppPreferences.themeResId;
        setTheme(themeRes);
        try {
            // Below Android Q, or when a scheme is chosen, the stored scheme is used as the night
            // mode; otherwise -1, AppCompat's follow-system mode. IllegalStateException is
            // ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || AppPreferences.colorScheme != 0)
                AppCompatDelegate.setDefaultNightMode(AppPreferences.colorScheme);
            else AppCompatDelegate.setDefaultNightMode(-1);
        } catch (IllegalStateException ignored) {
        }
        // These recorded values are what onResume compares against to decide on a rebuild.
        darkTheme = AppPreferences.nightMode;
        languageCode = AppPreferences.langCode;
        AppPreferences.setAppLanguage(this, languageCode);
        rtlLayout = AppPreferences.useRTL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources resources = getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            // A Persian locale gives right-to-left layout and US English gives left-to-right; only
            // the layout direction is taken from it.
            configuration.setLayoutDirection(AppPreferences.useRTL ? new Locale("fa") : Locale.US);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        resumeChecked = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are reloaded on every resume so changes made in other screens are seen here.
        AppPreferences.loadSettings(this);
        if (lockChecked && AppPreferences.appLockEnabled) {
            ActivityLockApp.startLockScreen(this, getIntent());
            overridePendingTransition(0, 0);
        } else {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || AppPreferences.colorScheme != 0)
                    AppCompatDelegate.setDefaultNightMode(AppPreferences.colorScheme);
                else AppCompatDelegate.setDefaultNightMode(-1);
            } catch (IllegalStateException ignored) {
            }
            // Refreshes the night-mode flag before it is compared with darkTheme below.
            AppPreferences.updateNightModeState(this);
            localeChanged = (rtlLayout != AppPreferences.useRTL);
            // Any change in night mode, theme, language or RTL triggers a rebuild.
            if (darkTheme != AppPreferences.nightMode || themeRes != AppPreferences.themeResId || !languageCode.equals(AppPreferences.langCode) || localeChanged) {
                resumeChecked = false;
                if (localeChanged) {
                    // A layout-direction change restarts the activity with its own intent and
                    // finishes this instance, rather than calling recreate.
                    startActivity(getIntent());
                    finish();
                    overridePendingTransition(0, 0);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) recreate();
                else new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 50);
            }
        }
    }
}
