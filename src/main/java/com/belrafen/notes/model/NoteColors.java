/*
 * Static color tables loaded from resources and looked up by index as parsed ARGB ints. loadColors
 * must run before any other method, since every table starts null. Most getters pick the dark
 * table when AppPreferences.nightMode is set and the light one otherwise. colorNames is a combined
 * palette whose first two entries depend on night mode; resetColorNames replaces them for the
 * current mode.
 */
package com.belrafen.notes.model;

import android.content.Context;
import android.graphics.Color;

import com.belrafen.notes.R;
import com.belrafen.notes.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoteColors {

    public static String[] bgColors50;
    private static String[] bgColors100;
    private static String[] bgColorsDark75;
    private static String[] bgColors100Dark;
    private static String[] strokeColors250;
    private static String[] strokeColors250Dark;
    private static String[] colors400;

    private static String defaultTextColor = "#FF202020";
    public static List<String> colorNames;
    public static int defaultColorCount = 0;

    public static void loadColors(Context context){
        bgColors50 = context.getResources().getStringArray(R.array.default_bg_colors_50);
        bgColors100 = context.getResources().getStringArray(R.array.default_bg_colors_100);
        bgColorsDark75 = context.getResources().getStringArray(R.array.bg_colors_75_dark);
        bgColors100Dark = context.getResources().getStringArray(R.array.default_bg_colors_100_dark);
        strokeColors250 = context.getResources().getStringArray(R.array.default_stroke_colors_250);
        strokeColors250Dark = context.getResources().getStringArray(R.array.default_stroke_colors_250_dark);
        colors400 = context.getResources().getStringArray(R.array.default_colors_400);

        // Layout of colorNames: indexes 0 and 1 are the mode-dependent entries, counted as
        // defaultColorCount 2, then black at 2 and white at 3, then the colors400 entries and
        // finally the default_colors_150 entries. With 10 entries in colors400, index 4 is its
        // first entry and index 14 is the first 150 entry.
        colorNames = new ArrayList<>();
        if (AppPreferences.nightMode) {
            colorNames.add("#afafaf");
            colorNames.add("#676767");
        } else {
            colorNames.add("#000000");
            colorNames.add("#5a5a5a");
        }
        defaultColorCount = colorNames.size();
        colorNames.add("#000000");
        colorNames.add("#FFFFFF");

        colorNames.addAll(Arrays.asList(colors400));
        colorNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.default_colors_150)));

    }

    public static int getBgColor50(int index){
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, and an
        // index outside the chosen array throws before parsing.
        return Color.parseColor(AppPreferences.nightMode ? bgColorsDark75[index] : bgColors50[index]);
    }

    public static int getNamedColor(int index){
        return Color.parseColor(colorNames.get(index));
    }

    public static int getBgColor100(int index){
        return Color.parseColor(AppPreferences.nightMode ? bgColors100Dark[index] : bgColors100[index]);
    }

    public static int getFolderColor(int index){
        // Indexes at or past colors400.length fall back to 0, so 12 with a 12-entry table reads
        // entry 0; the index must not be negative.
        index = index >= colors400.length ? 0 : index;
        return Color.parseColor(AppPreferences.nightMode ? strokeColors250Dark[index] : colors400[index]);
    }

    public static int getStrokeColor(int index){
        // An index at or past strokeColors250.length returns AppPreferences.grayColor without
        // parsing any string.
        return index < strokeColors250.length ? Color.parseColor(
                AppPreferences.nightMode ? strokeColors250Dark[index] : strokeColors250[index])
                : AppPreferences.grayColor;
    }

    public static int randomColorIndex(){
        // Math.random is below 1 and the cast truncates, so the result runs from 0 to length minus
        // 4: with 12 entries, 12 - 3 = 9 gives 0 through 8, never one of the last three.
        return (int)(Math.random() * (bgColors50.length-3));
    }

    public static int getLabelColor(int index){
        // In night mode the index is ignored and the fixed dark text color is returned.
        return Color.parseColor(AppPreferences.nightMode ? defaultTextColor : bgColors50[index]);
    }

    /**
     * Requires loadColors to have run; removes the first two entries and reinserts them for the
     * current mode, leaving the rest of the palette in place.
     */
    public static void resetColorNames() {
        colorNames.remove(0);
        colorNames.remove(0);
        if (AppPreferences.nightMode) {
            colorNames.add(0, "#afafaf");
            colorNames.add(1, "#676767");
        } else {
            colorNames.add(0, "#000000");
            colorNames.add(1, "#5a5a5a");
        }
    }
}
