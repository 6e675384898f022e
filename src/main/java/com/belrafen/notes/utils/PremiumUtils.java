package com.belrafen.notes.utils;

/**
 * Change marks raised after purchases are saved. The purchase store itself (flags, keys and
 * values) is AppPreferences.
 */
public class PremiumUtils {

    // Set when purchases were synced from the store
    public static boolean purchasesChanged = false;
    // Set when the custom order pack may have been bought or synced
    public static boolean customOrderChanged = false;
}
