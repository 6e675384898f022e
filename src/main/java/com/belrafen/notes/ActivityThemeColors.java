/*
 * Lets the user preview and pick a color theme, an optional gray-background variant and a light,
 * dark or auto color scheme. Each choice takes effect at once: the code sets the theme and night
 * mode, then recreates the activity. Pending choices live in static fields, so they survive
 * recreate() while the screen is open. A value of -1 in those fields means they are not yet
 * loaded, and onCreate then fills them from AppPreferences. OK writes changed values back through
 * AppPreferences, while cancel and back reset the statics and restore the saved night mode.
 * Without the colors pack, taps on the theme area open a premium prompt instead.
 */
package com.belrafen.notes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notes.utils.AppPreferences;

import java.util.Locale;

import static com.belrafen.notes.utils.AppPreferences.colorScheme;
import static com.belrafen.notes.utils.AppPreferences.dp10Px;
import static com.belrafen.notes.utils.AppPreferences.dp4Px;
import static com.belrafen.notes.utils.AppPreferences.hasColorsPack;
import static com.belrafen.notes.utils.AppPreferences.isNightMode;
import static com.belrafen.notes.utils.AppPreferences.langCode;
import static com.belrafen.notes.utils.AppPreferences.resolveColorAttr;
import static com.belrafen.notes.utils.AppPreferences.resolveColorAttrInTheme;
import static com.belrafen.notes.utils.AppPreferences.setBooleanPref;
import static com.belrafen.notes.utils.AppPreferences.setIntPref;
import static com.belrafen.notes.utils.AppPreferences.setThemeId;
import static com.belrafen.notes.utils.AppPreferences.themeResId;
import static com.belrafen.notes.utils.AppPreferences.nightMode;
import static com.belrafen.notes.utils.AppPreferences.useThemeGrayBg;

/**
 * Implements PremiumDialog.PremiumDialogListener so that onConfirm receives the premium dialog's
 * confirmation.
 */
public class ActivityThemeColors extends AppCompatActivity
        implements PremiumDialog.PremiumDialogListener {

    /**
     * Theme styles offered in the grid, in display order. A grid position is an index into this
     * array and into colorThemesGrayBg, so both arrays must keep the same length and order. The
     * length also sets the adapter's item count and the grid's row count.
     */
    public static int[] colorThemes = {
            R.style.color2crimson,
            R.style.color1blue,
            R.style.color3green,
            R.style.color4purple,
            R.style.color5red,
            R.style.color9turquoise,
            R.style.color8mustard,
            R.style.color7pink,
            R.style.color10orange,
            R.style.color11brown,
            R.style.color6lime,
            R.style.color12grayblue
    };

    public static int[] colorThemesGrayBg = {
            R.style.color2crimsonGrayBg,
            R.style.color1blueGrayBg,
            R.style.color3greenGrayBg,
            R.style.color4purpleGrayBg,
            R.style.color5redGrayBg,
            R.style.color9turquoiseGrayBg,
            R.style.color8mustardGrayBg,
            R.style.color7pinkGrayBg,
            R.style.color10orangeGrayBg,
            R.style.color11brownGrayBg,
            R.style.color6limeGrayBg,
            R.style.color12grayblueGrayBg
    };

    ActivityThemeColors activity = this;

    /**
     * Style resource of the pending theme; it is static so it survives recreate().
     */
    private static int selectedTheme = -1;

    CheckBox grayBgCheckBox;
    boolean grayBg;

    private ImageView colorIcon;
    /**
     * Index of the pending color in colorThemes and colorThemesGrayBg. It stays -1 until onCreate
     * loads AppPreferences.themeId, and cancel resets it to -1.
     */
    private static int selectedColorIndex = -1;
    TextView headerTitle;
    View lightButton;
    View darkButton;
    View autoButton;
    /**
     * Pending scheme: 1 light, 2 dark, 0 auto, matching the button states set in
     * updateSchemeSelection. It stays -1 until onCreate loads it from colorScheme.
     */
    private static int schemeMode = -1;

    /**
     * Grid row currently showing the check mark. It stays null until getView or a tap assigns it,
     * which makes the first tap on the grid always count as a change.
     */
    private ConstraintLayout selectedLayout = null;

    GridView themeGrid;
    /**
     * Gray background as 0 or 1, kept static across recreate(). A value of -1 means onCreate must
     * read useThemeGrayBg.
     */
    private static int grayBgState = -1;

    boolean themeChanged;
    int rowHeight;
    int rowCount;

    /**
     * Drops the pending choices so the next opening reloads them from preferences. It then
     * re-applies the saved color scheme and theme before closing.
     */
    private void cancel() {
        schemeMode = -1;
        selectedColorIndex = -1;
        grayBgState = -1;
        //Restore original color scheme
        try {
            // The saved scheme 0 maps to MODE_NIGHT_FOLLOW_SYSTEM on Android Q or later; other
            // values go to setDefaultNightMode unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && colorScheme == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(colorScheme);
            }
        } catch (IllegalStateException ignored) {
        }

        setTheme(themeResId);

        finish();
    }

    private void bindViews() {
        headerTitle = findViewById(R.id.headerTitle);
        lightButton = findViewById(R.id.button_color_scheme_light);
        darkButton = findViewById(R.id.button_color_scheme_dark);
        autoButton = findViewById(R.id.button_color_scheme_auto);
        colorIcon = findViewById(R.id.icon_colors);
        themeGrid = findViewById(R.id.dialog_theme_picker);
        grayBgCheckBox = findViewById(R.id.checkbox_gray_bg);
    }

    /**
     * Set just before the call in onCreate so the first updateSchemeSelection skips recreate().
     * Without it, every creation would recreate the activity again, endlessly.
     */
    boolean suppressRecreate = false;

    /**
     * Marks the button of the current schemeMode as activated. It then recreates the activity so
     * onCreate applies the new night mode, unless suppressRecreate is set, in which case the flag
     * is consumed once instead.
     */
    private void updateSchemeSelection() {
        lightButton.setActivated(schemeMode == 1);
        darkButton.setActivated(schemeMode == 2);
        autoButton.setActivated(schemeMode == 0);

        if (suppressRecreate) suppressRecreate = false;
        else recreate();
    }

    private void setupControls() {
        if (headerTitle != null) headerTitle.setText(R.string.premium_title_themes);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The scheme number comes from the tapped view's tag. String.valueOf lets parseInt
                // read it whether the tag holds a String or an Integer. Tapping the current scheme
                // again does nothing.
                int mode = Integer.parseInt(String.valueOf(v.getTag()));
                if (mode != schemeMode) {
                    schemeMode = mode;
                    updateSchemeSelection();
                }
            }
        };

        findViewById(R.id.color_scheme_light).setOnClickListener(onClickListener);
        findViewById(R.id.color_scheme_dark).setOnClickListener(onClickListener);
        findViewById(R.id.color_scheme_auto).setOnClickListener(onClickListener);

        // colorIcon's tag holds the selected index as an Integer. The adapter and the item click
        // compare swatch tags against it with equals, so both sides must stay Integer.
        colorIcon.setTag(selectedColorIndex);
        themeGrid.setAdapter(new ColorAdapter(activity));

        grayBgCheckBox.setChecked(grayBg);

        if (hasColorsPack) {
            findViewById(R.id.container_color_themes).setBackgroundColor(Color.TRANSPARENT);

            themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ConstraintLayout currentLayout = (ConstraintLayout) view;
                    View colorView = currentLayout.getChildAt(0);

                    // Acts only on the first tap or when the tapped swatch differs from the
                    // current selection; each swatch's tag is its grid position, set in getView.
                    // Example: with index 3 selected, tapping position 3 does nothing, while
                    // tapping 5 picks colorThemes[5] or colorThemesGrayBg[5] and recreates.
                    if (selectedLayout == null || !colorView.getTag().equals(colorIcon.getTag())) {
                        selectedColorIndex = Integer.parseInt(String.valueOf(colorView.getTag()));
                        if (grayBg) {
                            selectedTheme = colorThemesGrayBg[selectedColorIndex];
                        } else {
                            selectedTheme = colorThemes[selectedColorIndex];
                        }

                        // The check mark is tinted with the accent color resolved from the newly
                        // chosen style, before that theme is applied.
                        int primaryColor = resolveColorAttrInTheme(activity, selectedTheme, R.attr.themeColorAccent);

                        ImageView check = (ImageView) currentLayout.getChildAt(1);
                        check.setColorFilter(primaryColor);

                        colorIcon.setTag(selectedColorIndex);
                        selectedLayout = currentLayout;
                        // setTheme does not restyle views that are already inflated, so recreate()
                        // rebuilds the screen. The static selectedTheme and selectedColorIndex
                        // carry the choice into the new onCreate.
                        activity.setTheme(selectedTheme);
                        themeChanged = true;
                        recreate();
                    }
                }
            });

            findViewById(R.id.button_gray_bg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasColorsPack) {
                        // Flips the gray option and records it in grayBgState (1 on, 0 off) so it
                        // survives the recreate. The same color index then picks its style from
                        // the matching array.
                        grayBg = !grayBg;
                        grayBgCheckBox.setChecked(grayBg);

                        grayBgState = 0;
                        if (grayBg) {
                            grayBgState++;
                            selectedTheme = colorThemesGrayBg[selectedColorIndex];
                        } else {
                            selectedTheme = colorThemes[selectedColorIndex];
                        }
                        activity.setTheme(selectedTheme);
                        themeChanged = true;
                        recreate();
                    }
                }
            });
        } else {
            // Without the colors pack, taps on the container or on any swatch only show the
            // premium prompt.
            findViewById(R.id.container_color_themes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPremiumDialog();
                }
            });

            themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showPremiumDialog();
                }
            });
        }

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each setting is written only when it differs from the loaded value: colorScheme
                // is compared with schemeMode, useThemeGrayBg with grayBg, and themeResId with
                // selectedTheme. setThemeId receives the color index, not the style.
                if (colorScheme != schemeMode)
                    setIntPref(activity, 2, schemeMode);

                if (hasColorsPack) {
                    if (useThemeGrayBg != grayBg)
                        setBooleanPref(activity, 57, grayBg);

                    if (themeResId != selectedTheme)
                        setThemeId(activity, selectedColorIndex);
                }

                finish();
            }
        });
    }

    private void showPremiumDialog() {
        // Lollipop or later gets the premium offer; older versions get a not-supported message.
        // show() can throw IllegalStateException once the fragment manager has saved its state;
        // that case is ignored and no dialog appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PremiumDialog alertDialog = new PremiumDialog();
                alertDialog.setMessage(R.string.dialog_premium_colors);
                alertDialog.setCancelable(true);
                alertDialog.show(getSupportFragmentManager(), "DialogConfirm");
            } catch (IllegalStateException ignored) {
            }
        } else {
            try {
                MessageDialog alertDialog = new MessageDialog();
                alertDialog.setTitleAndMessage(R.string.not_supported_title, R.string.not_supported_msg_color_themes);
                alertDialog.show(getSupportFragmentManager(), "DialogInfo");
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // cancel() runs after the default back handling to reset the static choices and restore
        // the saved night mode.
        cancel();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.loadSettings(this);

        // A value of -1 marks a fresh opening rather than a recreate, so the gray option is read
        // from useThemeGrayBg. After a recreate, the static state is kept as it is.
        if (grayBgState == -1) {
            grayBgState = 0;
            if (useThemeGrayBg) {
                grayBgState++;
            }
        }

        grayBg = grayBgState == 1;

        // The color index and theme are likewise loaded only on a fresh opening. setTheme must
        // come before setContentView so the inflated layout uses the pending theme.
        if (selectedColorIndex == -1) {
            selectedColorIndex = AppPreferences.themeId;
            selectedTheme = themeResId;
        }

        setTheme(selectedTheme);

        if (schemeMode == -1) {
            schemeMode = colorScheme;
        }

        try {
            // schemeMode 1 and 2 equal AppCompatDelegate's MODE_NIGHT_NO and MODE_NIGHT_YES and
            // pass straight through. Auto (0) becomes MODE_NIGHT_FOLLOW_SYSTEM on Q or later and
            // is passed unchanged below Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && schemeMode == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(schemeMode);
            }
        } catch (IllegalStateException ignored) {
        }

        AppPreferences.setAppLanguage(this, langCode);

        // The layout direction follows useRTL: the right-to-left "fa" locale or Locale.US. It is
        // set on the resources' configuration before setContentView so the inflated views pick it
        // up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources res = activity.getResources();
            Configuration conf = new Configuration(res.getConfiguration());
            conf.setLayoutDirection(AppPreferences.useRTL ? new Locale("fa") : Locale.US);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }

        setContentView(R.layout.activity_with_footer_ok);

        ViewStub stubBody = findViewById(R.id.body_stub);
        stubBody.setLayoutResource(R.layout.activity_body_theme_colors);
        stubBody.inflate();

        // Each swatch cell is treated as rowHeight wide. The column count is the screen width
        // minus 2 × dp10Px, divided by rowHeight, and the row count rounds up. Example: dp10Px 30
        // and width 1080 give rowHeight 180 and usable width 1020, so 5 columns; 12 themes then
        // fill 2 rows plus a partial one, so rowCount is 3.
        rowHeight = dp10Px * 6;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int windowWidth = displayMetrics.widthPixels - (dp10Px * 2);
        int columnCount = windowWidth / rowHeight;

        //grid view height coefficient
        rowCount = colorThemes.length / columnCount;
        if (colorThemes.length % columnCount > 0) {
            rowCount++;
        }

        // setupControls uses the views found by bindViews, so the order matters.
        bindViews();
        setupControls();
        suppressRecreate = true;
        updateSchemeSelection();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the pending theme and night mode whenever the screen returns, with the same
        // mapping as onCreate.
        setTheme(selectedTheme);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && schemeMode == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(schemeMode);
            }
        } catch (IllegalStateException ignored) {
        }

        if (selectedLayout != null) {
            selectedLayout.getChildAt(1).setVisibility(View.VISIBLE);
        }

        // The grid gets an explicit height of rowHeight × rowCount, which is 540 px for the
        // example in onCreate, so every row shows at full height.
        ViewGroup.LayoutParams gridParam = themeGrid.getLayoutParams();
        gridParam.height = rowHeight * rowCount;
        themeGrid.setLayoutParams(gridParam);

        // Dark styling applies when dark is chosen, or when auto is chosen and isNightMode reports
        // night. In that case only the decor strip takes the accent; otherwise both the OK button
        // and its decor take the medium accent.
        boolean isNightMode = isNightMode(activity) && schemeMode == 0;
        if (schemeMode == 2 || isNightMode) {
            //Ok button decor
            findViewById(R.id.decor_ok).setBackgroundColor(resolveColorAttr(activity, R.attr.themeColorAccent));
        } else {
            //Ok button background
            int primary = resolveColorAttr(activity, R.attr.themeColorAccentMed);
            findViewById(R.id.button_ok).setBackgroundColor(primary);

            //Ok button decor
            findViewById(R.id.decor_ok).setBackgroundColor(primary);
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Only the premium dialog's confirmation opens ActivityPremium. It passes FROM_DIALOG and
        // brings an existing instance to the front without animation.
        if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent intent = new Intent(this, ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
    }

    /**
     * Supplies one swatch per entry in colorThemes. getItem and getItemId return no data, because
     * clicks read the swatch tag instead.
     */
    private class ColorAdapter extends BaseAdapter {
        Context context;

        ColorAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return colorThemes.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ConstraintLayout colotRow;
            if (convertView == null) {
                colotRow = (ConstraintLayout) View.inflate(context, R.layout.btn_themepicker, null);
            } else {
                colotRow = (ConstraintLayout) convertView;
            }

            TextView colorView = (TextView) colotRow.getChildAt(0);
            colorView.setTag(position);

            // mutate() gives this swatch its own drawable state, so setting its fill and stroke
            // does not recolor other swatches that share the same background resource.
            GradientDrawable drawable = (GradientDrawable) colorView.getBackground().getCurrent();
            drawable = (GradientDrawable) drawable.mutate();

            // Swatches always show the plain themes, never the gray variants. The fill is each
            // theme's footer color; the dp4Px stroke is its dark accent in night mode or its
            // primary color otherwise.
            int fillColor = resolveColorAttrInTheme(context, colorThemes[position], R.attr.themeColorFooter);
            drawable.setColor(fillColor);

            int strokeColorId = nightMode ? R.attr.themeColorAccentDark : R.attr.themeColorPrimary;
            int strokeColor = resolveColorAttrInTheme(context, colorThemes[position], strokeColorId);
            drawable.setStroke(dp4Px, strokeColor);
            colorView.setBackground(drawable);

            // The first bound row whose position matches the selected index becomes selectedLayout
            // and shows a check tinted with that theme's accent. Rows for other positions hide the
            // check, which clears marks left on recycled views.
            if (selectedLayout == null && colorIcon.getTag().equals(position)) {
                selectedLayout = colotRow;
                int primaryColor = resolveColorAttrInTheme(activity, colorThemes[selectedColorIndex], R.attr.themeColorAccent);
                ImageView check = (ImageView) colotRow.getChildAt(1);
                check.setColorFilter(primaryColor);
                check.setVisibility(View.VISIBLE);
            } else if (selectedColorIndex != position) {
                colotRow.getChildAt(1).setVisibility(View.GONE);
            }
            return colotRow;
        }
    }
}
