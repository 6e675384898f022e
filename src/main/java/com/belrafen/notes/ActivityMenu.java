/*
 * Builds the menu screen by inflating the body layout into a stub, wiring a back control in the
 * header or in the body depending on updateScreenMetrics, and giving each row a listener that
 * starts another activity. Each launch adds REORDER_TO_FRONT, which brings an existing instance of
 * the target forward instead of stacking a new one, and NO_ANIMATION. Rows that open
 * ActivityConfigFrame differ only in the intent action string. onResume refreshes night mode and
 * two warning markers from AppPreferences flags, but only when the inherited resumeChecked is
 * true.
 */
package com.belrafen.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrafen.notes.utils.AppPreferences;

import java.util.Locale;

public class ActivityMenu extends ActivityTabManager {

    /**
     * Warning markers looked up in onCreate and shown or hidden in onResume.
     */
    View damapioWarning;
    View updatesWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_text_header);
        // The body is inflated into the stub first, so the views it brings can be looked up below.
        ViewStub bodyStub = findViewById(R.id.body_stub);
        bodyStub.setLayoutResource(R.layout.activity_body_menu);
        bodyStub.inflate();
        currentTab = R.id.tab_config;

        // When updateScreenMetrics returns true, the header gets the title and its button acts as
        // back, with both header views null-checked before use. Otherwise the in-body back button
        // and its separator are made visible instead.
        if (updateScreenMetrics()) {
            View headerTitle = findViewById(R.id.headerTitle);
            if (headerTitle != null) {
                ((TextView)headerTitle).setText(R.string.menu);
                View headerBack = findViewById(R.id.icon_header_button);
                if (headerBack != null) {
                    headerBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                }
            }
        } else {
            View backButton = findViewById(R.id.config_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            View separator_back = findViewById(R.id.separator_back);
            separator_back.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.config_config).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentC = new Intent(getBaseContext(), ActivityConfig.class);
                        intentC.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentC.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentC);
                    }
                });

        findViewById(R.id.config_howto).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action string is what tells the ActivityConfigFrame launches apart:
                        // howto here, then feedback, lang and updates.
                        Intent intentW = new Intent(
                                getBaseContext(),
                                ActivityConfigFrame.class);
                        intentW.setAction("howto");
                        intentW.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentW.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentW);
                    }
                });

        findViewById(R.id.config_feedback).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentF = new Intent(
                                getBaseContext(),
                                ActivityConfigFrame.class);
                        intentF.setAction("feedback");
                        intentF.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentF.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentF);
                    }
                });

        findViewById(R.id.config_premium).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentP = new Intent(getBaseContext(), ActivityPremium.class);
                        intentP.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentP.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentP);
                    }
                });

        findViewById(R.id.menu_damapio).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentD = new Intent(
                                getBaseContext(),
                                ActivityDamapio.class);
                        intentD.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentD.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentD);
                    }
                });
        damapioWarning = findViewById(R.id.damapio_warning);

        // The language row is hidden for English or Spanish locales. Otherwise its title is a
        // fixed string for right-to-left languages and, for others, title_lang formatted with the
        // locale's display language name.
        final Locale currentLocale = Locale.getDefault();
        if (AppPreferences.isEnglishOrSpanish(currentLocale)) {
            findViewById(R.id.menu_lang).setVisibility(View.GONE);
            findViewById(R.id.separator_lang).setVisibility(View.GONE);
        } else {
            TextView title_lang = findViewById(R.id.title_lang);
            if (AppPreferences.isRtlLanguage(currentLocale)) {
                title_lang.setText(R.string.lang_title);
            } else {
                title_lang.setText(getString(R.string.title_lang,
                        currentLocale.getDisplayLanguage()));
            }
            // The shown title is captured once and passed as the langTitle extra, so the opened
            // screen receives the same text.
            final String langTitle = title_lang.getText().toString();
            findViewById(R.id.menu_lang).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentL = new Intent(
                                    getBaseContext(),
                                    ActivityConfigFrame.class);
                            intentL.setAction("lang");
                            intentL.putExtra("langTitle", langTitle);
                            intentL.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intentL.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intentL);
                        }
                    });
        }

        findViewById(R.id.menu_updates).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentU = new Intent(
                                getBaseContext(),
                                ActivityConfigFrame.class);
                        intentU.setAction("updates");
                        intentU.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentU.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentU);
                    }
                });
        updatesWarning = findViewById(R.id.updates_warning);
    }

    @Override
    protected void onResume() {
        // Passing 0, 0 turns off the transition animation for this screen coming to the front,
        // matching the NO_ANIMATION launches.
        overridePendingTransition(0, 0);
        super.onResume();
        // resumeChecked comes from ActivityTabManager; when false nothing below is refreshed. Each
        // warning's visibility follows its AppPreferences flag at resume time, so changes made on
        // other screens show on return.
        if (resumeChecked) {
            AppPreferences.updateNightModeState(this);
            currentTab = R.id.tab_config;
            if (AppPreferences.showDamapioWarning) {
                damapioWarning.setVisibility(View.VISIBLE);
            } else {
                damapioWarning.setVisibility(View.GONE);
            }
            if (AppPreferences.showUpdatesGreenWarning) {
                updatesWarning.setVisibility(View.VISIBLE);
            } else {
                updatesWarning.setVisibility(View.GONE);
            }
        }
    }
}
