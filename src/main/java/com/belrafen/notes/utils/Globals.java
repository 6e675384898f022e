package com.belrafen.notes.utils;

/**
 * Filter choices that CategoryDialog keeps while the user picks tags in ActivityTagSearch
 * (request 6). The dialog writes them before it starts the tag search, and reads them back when
 * it is reopened with requestReset. The applied filters live in AppPreferences, except the
 * star-only filter, which is kept here.
 */
public class Globals {

    /**
     * Pending folder ids in the ";"-separated form of CategorySelector.getSelectedIdsAsString,
     * e.g. "3;7". Empty means no folder.
     */
    public static String SelectedCategoryIds = "";

    /**
     * Pending sort order, an index into AppPreferences.orderByLabels.
     */
    public static int sortOrder = 0;

    public static boolean pendingPrivateOnly = false;
    public static boolean pendingStarsOnly = false;

    /**
     * Pending media types packed as decimal digits: text, photos, videos, audio, files. For
     * example, photos plus audio is 1010.
     */
    public static int pendingMediaFilter = 0;

    /**
     * Applied star-only filter: when set, the list shows only starred notes.
     */
    public static boolean starsOnly = false;
}
