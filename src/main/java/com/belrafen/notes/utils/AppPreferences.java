/*
 * Keeps the app's settings, feature flags and cached resource values in static fields.
 * loadSettings reads them from the default SharedPreferences, and setters write them back, each
 * picking a field and a key from a numeric option group. Each setter changes the field and stores
 * the same value with apply(), so field and stored key agree as long as writes go through these
 * methods. loadSettings runs once per process: it upgrades data left by earlier installs, turns
 * stored purchase tokens into pack flags, checks whether an automatic backup is due, applies theme
 * and night mode, and caches pixel sizes and string arrays. The other helpers read that state to
 * build SQL fragments, store password bytes, pick mosaic icons, build a support code and report
 * network status, and helpers such as getOrderByValue, getSupportCode and addPurchasedKey need the
 * arrays and list loadSettings creates.
 */
package com.belrafen.notes.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.belrafen.notes.ActivityThemeColors;
import com.belrafen.notes.NotesDatabase;
import com.belrafen.notes.R;
import com.belrafen.notes.model.NoteColors;
import com.belrafen.notes.widget.WidgetShowNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so values live for the whole process and are shared by every caller.
 * Setters change them in place rather than returning new state, and there is no locking, so a
 * reader sees whatever the last writer set.
 */
public class AppPreferences {

    /**
     * Read from the "ldata" key and raised by one at the end of each loadSettings, so it already
     * counts the current launch. getSupportCode subtracts one to get the launches before this one.
     */
    public static long launchCount;
    public static boolean showMediaTabs;
    /**
     * Style resource actually passed to setTheme. It comes from themeId through the plain or
     * gray-background table, and loadSettings replaces it with R.style.AppTheme whenever
     * hasColorsPack is false.
     */
    public static int themeResId;
    /**
     * Date key, in the form produced by NoteUtils, on or after which the rating prompt is due; 0
     * means no prompt is scheduled. loadSettings sets rateDue from it, and snoozeRating moves it
     * forward.
     */
    private static int rateDate;
    public static boolean useAllNotesAsMain;
    /**
     * Index into ActivityThemeColors.colorThemes and colorThemesGrayBg. loadSettings defaults it
     * to 11, and setThemeId stores it under "themeId" when the resulting style changes.
     */
    public static int themeId;
    /**
     * Rating kept under "lastRating". scheduleNextRating adds twelve per point to the delay, and
     * getSupportCode writes 9 minus twice this value.
     */
    public static int lastRating;
    /**
     * Like the other hasPack and has...Pack flags, it becomes true when loadSettings finds a
     * non-empty token under the product key or setPurchaseValue records one. applyPromoDefaults
     * and clearPurchases set it back to false.
     */
    public static boolean hasPack4;
    public static boolean needsMediaNames;
    /**
     * True when loadSettings finds that rateDate has been reached; scheduleNextRating clears it
     * together with rateShownThisRun.
     */
    public static boolean rateDue;
    public static boolean useTagSuggestions;
    public static boolean rateShownThisRun;
    public static boolean firstCustomOrder;
    public static boolean folderLayout;
    public static boolean showWelcome;
    public static boolean useNoteScrollButtons;
    public static boolean useTrashFolder;
    public static boolean showDamapioWarning;
    public static boolean manualNoteDate;
    public static boolean useStarFolder;
    /**
     * Set only by migrateLegacyPurchases, for installs upgrading from record 68 that lacked either
     * the support token or the pack4 token.
     */
    public static boolean promo68Granted;
    public static boolean hasPack6;
    public static boolean confirmDiscard;
    public static boolean useRTL;
    public static boolean hasPwd;
    public static boolean hasPrintPdfPack;
    /**
     * Computed once in loadSettings from Build.VERSION.SDK_INT, as are isApi28Plus and
     * isApi30Plus. Several defaults, permission checks and warning flags branch on them.
     */
    public static boolean isApi29Plus;
    public static String langCode;
    public static boolean hasAppLockPwd;
    public static boolean hasAppLockPack;
    public static boolean warningStorageRestrictions;
    public static String countryCode;
    public static boolean useAppLock;
    public static boolean needsValidatePurchases;
    public static boolean useMetricSystem;
    /**
     * Position of langCode in R.array.config_lang_codes. When no entry matches, loadSettings
     * leaves the previous value, which is 0 on a fresh process.
     */
    public static int langIndex;
    public static boolean appLockEnabled;
    /**
     * Null until loadSettings creates it, so addPurchasedKey, isPurchased and getSupportCode need
     * loadSettings first. It lists feature keys as well as bought products: owning a bundle also
     * adds every feature key the bundle covers, such as "p_mmedia".
     */
    private static List<String> purchasedKeys;
    public static boolean useOldBackupSystem;
    public static int accentColor;
    public static boolean showPrivateNotes;
    public static boolean isApi28Plus;
    public static int grayColor;
    public static boolean privateOnly;
    public static boolean sharePhotosInMosaic;
    public static int textHintColor;
    public static boolean firstRunPending;
    public static boolean mosaicByDefault;
    public static boolean savePending;
    public static boolean bigTextbox;
    public static boolean syncPending;
    public static boolean shareWithoutChooser;
    public static boolean preferGallery;
    public static boolean preFolderStyling;
    public static boolean directCameraButton;
    public static int orderTagsBy;
    public static int defaultTextReduction;
    public static String defaultSearchText = "";
    public static int defaultImageReduction;
    public static int lastPageSize;
    public static float defaultPageMargin;
    public static int dateInputFormat;
    public static int folderOrderby;
    public static boolean autoBackup;
    public static boolean searchIgnoreTildes;
    public static int editBackButtonOption;
    public static boolean searchMediaNames;
    public static int longClickList;
    public static boolean autoBackupDue;
    public static boolean showNoteDate;
    public static int longClickGrid;
    /**
     * Index into orderByValues. Values 1 and 2 are the ones treated as ascending, and value 5
     * needs hasCustomOrderPack in getOrderByValue.
     */
    public static int filterOrderBy;
    public static boolean autoBackupDuePrev;
    public static boolean noteKeyboardFocus;
    /**
     * Pixel sizes read from dimension resources in loadSettings. getDimension returns a float in
     * pixels and the int cast drops the fraction, so a size of 2.625 px is kept as 2.
     */
    public static int dp1Px;
    /**
     * Derived, never chosen directly. setIntPref case 1 and loadSettings make it true only for
     * order values 1 and 2, and setBooleanPref case 40 can reset it to false.
     */
    public static boolean filterOrderAscending;
    public static boolean firstBackup;
    public static boolean showListHeaders;
    public static int dp2Px;
    /**
     * ORDER BY clauses from R.array.order_by_values, indexed by filterOrderBy. The array is null
     * until loadSettings, so getOrderByValue throws before that.
     */
    private static String[] orderByValues;
    public static long lastAutobackupDate;
    public static boolean showNoteCategorySelector;
    public static int dp3Px;
    public static String[] orderByLabels;
    public static boolean restoreDb;
    public static boolean showMediaButtonLabels;
    public static int dp4Px;
    public static String[] longPressOptions;
    public static boolean showWordCount;
    public static int dp5Px;
    public static String[] longPressOptionsShort;
    public static boolean isConnected;
    public static boolean warningFirstImage;
    public static int dp6Px;
    public static boolean hasAlphaSort;
    public static boolean onWifi;
    public static boolean bigImages;
    public static int dp10Px;
    /**
     * Night-mode choice. 0 follows the system, 2 counts as night in updateNightModeState, and 1 or
     * any other value counts as day. Values other than 0 go to
     * AppCompatDelegate.setDefaultNightMode as they are; 0 on API 29 or higher becomes
     * MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public static int colorScheme;
    /**
     * Index into backupIntervals, from 0 to 2; loadSettings defaults it to 2, the one-day
     * interval. Values outside that range make the interval lookups in checkAutoBackup and
     * maybeAutoBackup throw.
     */
    public static int backupFreqOption;
    public static boolean time24h;
    public static int dp12Px;
    public static boolean nightMode;
    public static String[] backupFreqLabels;
    public static boolean showUpdatesGreenWarning;
    public static int dp14Px;
    public static boolean firstFilePermitsExplanation;
    public static boolean showExtraMediaCount;
    public static int dp15Px;
    public static boolean filterNoMedia;
    public static boolean hideShowNoteUI;
    public static int dp16Px;
    public static boolean filterOtherMedia;
    public static boolean noteNavigation;
    public static int minithumbPx;
    public static boolean filterPhotos;
    public static boolean showFolderCount;
    public static int textSp14Px;
    public static boolean filterVideos;
    public static boolean hasMediaPack;
    public static boolean saveNoteSafeTitle;
    public static int textSp15Px;
    public static boolean filterFiles;
    public static boolean hasSearchPack;
    public static boolean cellBgColor;
    public static int textSp16Px;
    public static int defaultListDividerSize;
    public static boolean hasPrivatePack;
    public static boolean noteBgColor;
    public static int textSp28Px;
    /**
     * Set to true by setBooleanPref case 18 when the grid setting actually changes, and by
     * setDbEmpty(true). Nothing in this class sets it back to false.
     */
    public static boolean layoutChanged;
    public static boolean hasBackupPack;
    public static boolean warningReorderGrid;
    public static float textSp1;
    public static boolean promoPending;
    public static boolean hasPack1;
    public static boolean showNoteTextSnippet;
    public static int catContainerMarginPx;
    public static boolean menuOpen;
    public static boolean useThemeGrayBg;
    public static boolean optUpdateGridWidgetPending;
    public static boolean hasPack3;
    public static boolean clonePhotos;
    public static boolean optSyncBackupPending;
    public static boolean hasSupportPack;
    public static boolean cloneVideos;
    public static boolean firstInstall;
    public static boolean cloneAudio;
    /**
     * True when the highest note id is 0. setDbEmpty and saveDbEmpty copy it to the "isDBEmpty"
     * key.
     */
    public static boolean isDbEmpty;
    public static boolean hasSharePack;
    public static boolean cloneFiles;
    public static boolean maybeToastKeyboardNeeded;
    public static boolean hasColorsPack;
    public static boolean privNotesInPrivFolders;
    /**
     * Null until loadSettings assigns it, which is what makes loadSettings run only once per
     * process. getSupportCode reads characters 3 to 7 of its decimal form, so the key needs at
     * least eight digits there.
     */
    public static Integer installationDate;
    public static boolean isApi30Plus;
    public static boolean advancedLimitEditTextHeight;
    /**
     * Date key for the current day, computed once by NoteUtils.toDateKey(0L) in loadSettings. It
     * is not refreshed here if the process outlives the day.
     */
    public static Integer today;
    public static boolean warningFirstImageAndroid11;
    public static boolean advancedHideNontext;

    /**
     * Both start as separate empty lists. setSelectedItems with altOnly false makes both fields
     * point to the same list, while setSingleSelectedItem gives each field its own new list.
     */
    public static List<String> selectedItems = new ArrayList<>();
    public static List<String> selectedItemsAlt = new ArrayList<>();
    /**
     * Tag ORDER BY clauses from R.array.tag_order_by_query, indexed by orderTagsBy.
     * getTagOrderQuery returns "" while this is still null.
     */
    private static String[] tagOrderQueries = null;
    /**
     * Set when an auto-backup check finds the database changed after the last backup plus the
     * interval. Storing true under "autoBackupDbOk" through setBooleanPref case 6 clears it.
     */
    public static boolean backupDue = false;
    public static boolean wifiOnlyBackup = true;
    // AutoBackup intervals, indexed by backupFreqOption
    private static long[] backupIntervals = null;
    public static boolean deleteOldVersionBackup = true;
    /**
     * Set by the auto-backup checks when a backup is overdue and no network is up, and rewritten
     * by isNetworkAvailable on every call.
     */
    public static boolean offlineMode = false;
    /**
     * Only read in this class. While it is true, the offline fallback in checkAutoBackup and
     * maybeAutoBackup is skipped.
     */
    public static boolean backupBlockedByNetwork = false;
    public static boolean hasPack2 = false;
    public static boolean hasSectionsPack = false;
    public static boolean hasOnlinePicsPack = false;
    public static boolean hasMosaicsPack = false;
    public static boolean hasTextStylesPack = false;
    public static boolean hasMediaFilesPack = false;
    public static boolean hasPack5 = false;
    public static boolean hasCustomOrderPack = false;
    public static boolean hasSubfoldersPack = false;
    public static boolean hasFolderStylingPack = false;
    /**
     * Order matters. getSupportCode treats the first nine entries, "d_support" through "p_pack1",
     * as bundles and reads the rest by position, and clearInvalidPurchases walks every entry.
     */
    public static String[] purchaseKeyNames = {"d_support", "p_pack6", "p_pack5", "p_pack4", "p_minipack_media1",
            "p_minipack_notecustom1", "p_pack3", "p_pack2", "p_pack1", "p_applock", "p_print_pdf", "p_custom_order",
            "p_subfolders", "p_text_styles", "p_sections", "p_colors", "p_backup", "p_private", "p_mmedia", "p_search",
            "p_share", "p_online_pictures", "p_mosaics", "p_media_files", "p_folder_styling"};
    /**
     * Maps product keys to the token read or stored for them. loadSettings fills most keys, using
     * "" when nothing is stored, and setPurchaseValue overwrites the key it handles.
     */
    public static HashMap<String, String> purchaseValues = new HashMap<>(18);
    /**
     * Becomes true when purchase keys exist, when validation is forced, once verifyOnDate has
     * passed, or through setBooleanPref case 20, which stores it under "verifyPremium".
     */
    public static boolean premiumVerified = false;
    /**
     * Read from the "cagada68" key in loadSettings. While it is true, applyPromoDefaults leaves
     * most single-feature flags on. setPurchaseValue stores false under that key for the larger
     * bundles, which takes effect on the next load.
     */
    public static boolean promo68Active = false;
    public static boolean saveThumbs = false;
    public static int defaultLimit = 999;
    public static boolean shareTags = false;
    public static boolean shareWatermark = false;
    public static boolean textFormatting = true;
    public static boolean searchAnywhere = false;
    public static boolean refreshNeeded = false;
    public static boolean refreshPending = false;
    public static boolean pendingSave = false;
    public static boolean filterChanged = false;
    public static int gridCellInset = 0;
    public static QueryBuilder sessionState = null;
    public static List<String> fontNamesDisplay = new ArrayList<>();
    public static List<String> fontNamesRef = new ArrayList<>();
    /**
     * Text style strings with seven pipe-separated fields. setStringPref case 28 derives the list
     * and grid title variants from a new title style by lowering its second field by 2 and by 1.
     */
    public static String defaultTitleStyle = "0|1|0|5|1|0|0";
    public static String defaultTitleStyleList = "0|-2|1|5|1|0|0";
    public static String defaultTitleStyleGrid = "0|-1|1|5|1|0|0";
    public static String defaultTextStyle = "0|-1|0|5|0|0|0";
    public static boolean gridLayout = false;
    public static boolean hideAppLockOptions = false;
    /**
     * getLayoutIconForCode subtracts mosaicCodeBase from a code's first character, so "a" selects
     * index 0, the empty icon, and "b" selects index 1. mosaicCodeOn is the fallback for empty
     * codes; it is "b" or mosaicCodeOff depending on mosaicByDefault.
     */
    public static String mosaicCodeOff = "a";
    public static String mosaicCodeOn = "b";
    public static char mosaicCodeBase = 'a';

    /**
     * Mosaic layout icons, one table per photo count. Index 0 of each table is ic_empty, and the
     * lengths differ (3, 7, 10, 8 and 15), so the valid range of codes depends on the count.
     */
    private static final int[] layout2Icons = {
            R.drawable.ic_empty,
            R.drawable.ic_img_layout_2b,
            R.drawable.ic_img_layout_2c,
    };

    private static final int[] layout3Icons = {
            R.drawable.ic_empty,
            R.drawable.ic_img_layout_3b,
            R.drawable.ic_img_layout_3c,
            R.drawable.ic_img_layout_3d,
            R.drawable.ic_img_layout_3e,
            R.drawable.ic_img_layout_3f,
            R.drawable.ic_img_layout_3g,
    };

    private static final int[] layout4Icons = {
            R.drawable.ic_empty,
            R.drawable.ic_img_layout_4b,
            R.drawable.ic_img_layout_4c,
            R.drawable.ic_img_layout_4d,
            R.drawable.ic_img_layout_4e,
            R.drawable.ic_img_layout_4f,
            R.drawable.ic_img_layout_4g,
            R.drawable.ic_img_layout_4h,
            R.drawable.ic_img_layout_4i,
            R.drawable.ic_img_layout_4j,
    };

    private static final int[] layout5Icons = {
            R.drawable.ic_empty,
            R.drawable.ic_img_layout_5b,
            R.drawable.ic_img_layout_5c,
            R.drawable.ic_img_layout_5d,
            R.drawable.ic_img_layout_5e,
            R.drawable.ic_img_layout_5f,
            R.drawable.ic_img_layout_5g,
            R.drawable.ic_img_layout_5h,
    };

    private static final int[] layout6Icons = {
            R.drawable.ic_empty,
            R.drawable.ic_img_layout_6b,
            R.drawable.ic_img_layout_6c,
            R.drawable.ic_img_layout_6d,
            R.drawable.ic_img_layout_6e,
            R.drawable.ic_img_layout_6f,
            R.drawable.ic_img_layout_6g,
            R.drawable.ic_img_layout_6h,
            R.drawable.ic_img_layout_6i,
            R.drawable.ic_img_layout_6j,
            R.drawable.ic_img_layout_6k,
            R.drawable.ic_img_layout_6l,
            R.drawable.ic_img_layout_6m,
            R.drawable.ic_img_layout_6n,
            R.drawable.ic_img_layout_6o
    };

    /**
     * Writes one boolean option chosen by optionGroup. Most cases set the matching static field
     * and the key of the same name, a few store only the key, and a few ignore value. Group
     * numbers are separate per setter, so 6 here is "autoBackupDbOk" while 6 in setLongPref is the
     * backup time. Unknown groups fall through and an empty edit is applied.
     */
    public static void setBooleanPref(Context context, int optionGroup, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        switch (optionGroup) {

            case 4:
                AppPreferences.autoBackup = value;
                editor.putBoolean("autoBackup", value);
                break;

            case 5:
                // Stored only; no static field is updated for this key.
                editor.putBoolean("autoBackupSpOk", value);
                break;
            case 6:
                // checkAutoBackup reloads autoBackup from "autoBackupDbOk", so storing false here
                // turns auto backup off at the next check and marks it due.
                editor.putBoolean("autoBackupDbOk", value);
                // A true result also clears backupDue; false leaves backupDue as it was.
                if(value)
                    backupDue = false;
                break;
            case 151:
                AppPreferences.deleteOldVersionBackup = value;
                editor.putBoolean("deleteOldVersionBackup", value);
                break;
            case 82:
                AppPreferences.useOldBackupSystem = value;
                editor.putBoolean("useOldBackupSystem", value);
                break;
            case 7:
                AppPreferences.firstBackup = value;
                editor.putBoolean("firstBackup", value);
                break;
            case 9:
                // Only stored; the needsValidatePurchases field changes on the next loadSettings,
                // which then resets the pack flags.
                editor.putBoolean("needsValidatePurchases", value);
                break;
            case 11:
                AppPreferences.advancedLimitEditTextHeight = value;
                editor.putBoolean("advancedLimitEditTextHeight", value);
                break;
            case 30:
                AppPreferences.wifiOnlyBackup = value;
                editor.putBoolean("wifiOnlyBackup", value);
                break;
            case 13:
                AppPreferences.advancedHideNontext = value;
                editor.putBoolean("advancedHideNontext", value);
                break;
            case 14:
                AppPreferences.restoreDb = value;
                editor.putBoolean("restoreDB", value);
                break;
            case 15:
                AppPreferences.saveThumbs = value;
                editor.putBoolean("saveThumbs", value);
                break;
            case 16:
                AppPreferences.shareTags = value;
                editor.putBoolean("shareTags", value);
                break;
            case 17:
                AppPreferences.shareWatermark = value;
                editor.putBoolean("shareWatermark", value);
                break;
            case 22:
                AppPreferences.textFormatting = value;
                editor.putBoolean("textFormatting", value);
                break;
            case 23:
                AppPreferences.searchAnywhere = value;
                editor.putBoolean("searchAnywhere", value);
                break;
            case 65:
                AppPreferences.searchMediaNames = value;
                editor.putBoolean("searchMediaNames", value);
                break;
            case 37:
                AppPreferences.searchIgnoreTildes = value;
                editor.putBoolean("searchIgnoreTildes", value);
                break;
            case 18:
                // Must be computed before the assignment below; swapping the two lines would
                // always give false.
                layoutChanged = gridLayout != value;
                AppPreferences.gridLayout = value;
                editor.putBoolean("gridLayout", value);
                break;
            case 24:
                AppPreferences.showNoteDate = value;
                editor.putBoolean("showNoteDate", value);
                break;
            case 25:
                AppPreferences.noteKeyboardFocus = value;
                editor.putBoolean("noteKeyboardFocus", value);
                break;
            case 26:
                AppPreferences.showDamapioWarning = value;
                editor.putBoolean("showDamapioWarning", value);
                break;
            case 20:
                AppPreferences.premiumVerified = value;
                // Stored under "verifyPremium", not under the field's own name.
                editor.putBoolean("verifyPremium", value);
                break;
            case 21:
                // Ignores value and always writes false, like the cases for
                // firstFilePermitsExplanation, warningReorderGrid, warningStorageRestrictions and
                // firstCustomOrder. These flags can only be switched off here.
                AppPreferences.showWelcome = false;
                editor.putBoolean("showWelcome", false);
                break;
            case 33:
                showNoteCategorySelector = value;
                editor.putBoolean("showNoteCategorySelector", value);
                break;
            case 32:
                showListHeaders = value;
                editor.putBoolean("showListHeaders", value);
                break;
            case 34:
                showMediaButtonLabels = value;
                editor.putBoolean("showMediaButtonLabels", value);
                break;
            case 35:
                warningFirstImage = value;
                editor.putBoolean("warningFirstImage", value);
                break;
            case 36:
                showWordCount = value;
                editor.putBoolean("showWordCount", value);
                break;
            case 38:
                AppPreferences.firstFilePermitsExplanation = false;
                editor.putBoolean("firstFilePermitsExplanation", false);
                break;
            case 39:
                bigImages = value;
                editor.putBoolean("bigImages", value);
                break;
            case 43:
                time24h = value;
                editor.putBoolean("time24h", value);
                break;
            case 40:
                folderLayout = value;
                editor.putBoolean("folderLayout", value);
                // Folder layout does not keep order values 1 and 2, so they fall back to 0,
                // descending. Only the fields change; the stored "filterOrderBy" key is not
                // rewritten here.
                if (value) {
                    if (filterOrderBy == 1 || filterOrderBy == 2) {
                        filterOrderBy = 0;
                        filterOrderAscending = false;
                    }
                }
                break;
            case 41:
                useTrashFolder = value;
                editor.putBoolean("useTrashFolder", value);
                break;
            case 42:
                useStarFolder = value;
                editor.putBoolean("useStarFolder", value);
                break;
            case 59:
                clonePhotos = value;
                editor.putBoolean("clonePhotos", value);
                break;
            case 60:
                cloneVideos = value;
                editor.putBoolean("cloneVideos", value);
                break;
            case 61:
                cloneAudio = value;
                editor.putBoolean("cloneAudio", value);
                break;
            case 62:
                cloneFiles = value;
                editor.putBoolean("cloneFiles", value);
                break;
            case 64:
                warningFirstImageAndroid11 = value;
                editor.putBoolean("warningFirstImageAndroid11", value);
                break;
            case 55:
                warningReorderGrid = false;
                editor.putBoolean("warningReorderGrid", false);
                break;
            case 76:
                warningStorageRestrictions = false;
                editor.putBoolean("warningStorageRestrictions", false);
                break;
            case 47:
                showExtraMediaCount = value;
                editor.putBoolean("showExtraMediaCount", value);
                break;
            case 48:
                showFolderCount = value;
                editor.putBoolean("showFolderCount", value);
                break;
            case 50:
                AppPreferences.noteNavigation = value;
                editor.putBoolean("noteNavigation", value);
                break;
            case 49:
                AppPreferences.hideShowNoteUI = value;
                editor.putBoolean("hideShowNoteUI", value);
                break;
            case 51:
                AppPreferences.saveNoteSafeTitle = value;
                editor.putBoolean("saveNoteSafeTitle", value);
                break;
            case 52:
                useRTL = value;
                editor.putBoolean("useRTL", value);
                break;
            case 53:
                cellBgColor = value;
                editor.putBoolean("cellBgColor", value);
                break;
            case 54:
                noteBgColor = value;
                editor.putBoolean("noteBgColor", value);
                break;
            case 56:
                showNoteTextSnippet = value;
                editor.putBoolean("showNoteTextSnippet", value);
                break;
            case 63:
                privNotesInPrivFolders = value;
                editor.putBoolean("privNotesInPrivFolders", value);
                break;
            case 67:
                showMediaTabs = value;
                editor.putBoolean("showMediaTabs", value);
                break;
            case 66:
                useAllNotesAsMain = value;
                editor.putBoolean("useAllNotesAsMain", value);
                break;
            case 57:
                useThemeGrayBg =  value;
                editor.putBoolean("useThemeGrayBg", value);
                break;
            case 69:
                useTagSuggestions = value;
                editor.putBoolean("useTagSuggestions", value);
                break;
            case 70:
                firstCustomOrder = false;
                editor.putBoolean("firstCustomOrder", false);
                break;
            case 71:
                useNoteScrollButtons = value;
                editor.putBoolean("useNoteScrollButtons", value);
                break;
            case 72:
                AppPreferences.manualNoteDate = value;
                editor.putBoolean("manualNoteDate", value);
                break;
            case 73:
                AppPreferences.confirmDiscard = value;
                editor.putBoolean("confirmDiscard", value);
                break;
            case 81:
                AppPreferences.useAppLock = value;
                editor.putBoolean("useAppLock", value);
                break;
            case 83:
                AppPreferences.sharePhotosInMosaic = value;
                editor.putBoolean("sharePhotosInMosaic", value);
                break;
            case 84:
                AppPreferences.mosaicByDefault = value;
                // getLayoutIconForCode uses mosaicCodeOn for empty codes, so turning this on gives
                // index 1 and turning it off gives index 0, the empty icon.
                if (value) AppPreferences.mosaicCodeOn = "b";
                else AppPreferences.mosaicCodeOn = AppPreferences.mosaicCodeOff;
                editor.putBoolean("mosaicByDefault", AppPreferences.mosaicByDefault);
                break;
            case 85:
                AppPreferences.bigTextbox = value;
                editor.putBoolean("bigTextbox", value);
                break;
            case 86:
                AppPreferences.directCameraButton = value;
                editor.putBoolean("directCameraButton", value);
                break;
            case 46:
                AppPreferences.showUpdatesGreenWarning = value;
                editor.putBoolean("showUpdatesGreenWarning", value);
                break;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so no result or failure reaches the caller.
        editor.apply();
    }


    /**
     * Writes one int option chosen by optionGroup and keeps derived state in step: the sort
     * direction for group 1, night mode for group 2 and the backup check for group 31. Unknown
     * groups apply an empty edit.
     */
    public static void setIntPref(Context context, int optionGroup, int optionValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        switch (optionGroup) {
            case 1:
                filterOrderBy = optionValue;
                editor.putInt("filterOrderBy", optionValue);
                // For example, 2 gives ascending true, while 0 or 5 give false.
                filterOrderAscending = (filterOrderBy == 1 || filterOrderBy == 2);
                break;
            case 2:
                AppPreferences.colorScheme = optionValue;
                editor.putInt("colorScheme", optionValue);

                // Runs after putInt, so it guards the field the rest of the app reads. Any value
                // other than 0, 1 or 2 is logged and the field becomes 1.
                if (AppPreferences.colorScheme != 1
                        && AppPreferences.colorScheme != 2
                        && AppPreferences.colorScheme != 0) {
                    StorageHelper.logMessage(context, "exceptions", "Pre IllegalStateException colorScheme = " + AppPreferences.colorScheme);
                    AppPreferences.colorScheme = 1;
                }

                // setDefaultNightMode can throw IllegalStateException; it is caught and logged, so
                // the stored choice still stands. colorScheme 0 on API 29 or higher gives
                // MODE_NIGHT_FOLLOW_SYSTEM; otherwise the number itself is passed, for example 2.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppPreferences.colorScheme == 0)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    else
                        AppCompatDelegate.setDefaultNightMode(AppPreferences.colorScheme);
                } catch (IllegalStateException e) {
                    StorageHelper.logMessage(context, "exceptions", "IllegalStateException colorScheme = " + AppPreferences.colorScheme);
                }
                // Runs after the mode change so nightMode, the color names and accentColor follow
                // the new scheme, even when the call above threw.
                updateNightModeState(context);
                break;
            case 3:
                orderTagsBy = optionValue;
                editor.putInt("orderTagsBy", optionValue);
                break;

            case 31:
                backupFreqOption = optionValue;
                editor.putInt("backupFreqOption", backupFreqOption);
                // Re-runs the due check with the new interval. maybeAutoBackup swallows
                // exceptions, so if backupIntervals has not been filled yet nothing changes.
                maybeAutoBackup(context);
                break;

            case 27:
                dateInputFormat = optionValue;
                editor.putInt("dateInputFormat", optionValue);
                break;

            case 74:
                longClickList = optionValue;
                editor.putInt("longClickList", longClickList);
                break;
            case 75:
                longClickGrid = optionValue;
                editor.putInt("longClickGrid", longClickGrid);
                break;
            case 79:
                defaultTextReduction = optionValue;
                editor.putInt("defaultTextReduction", defaultTextReduction);
                break;
            case 80:
                defaultImageReduction = optionValue;
                editor.putInt("defaultImageReduction", defaultImageReduction);
                break;
            case 45:
                folderOrderby = optionValue;
                editor.putInt("folderOrderby", optionValue);
                break;
            case 68:
                editBackButtonOption = optionValue;
                editor.putInt("editBackButtonOption", editBackButtonOption);
                break;
            case 77:
                // Ignores optionValue and stores -1. loadSettings only acts on verifyOnDate when
                // it is above 0, so this switches that date check off.
                editor.putInt("verifyOnDate", -1);
                break;
        }
        editor.apply();
    }

    /**
     * Clears the rating flags and stores a new rateDate shifted from the current one. The base
     * delay is 30 to 34; from the second request on it grows by twelve per point of lastRating
     * plus 0 to 14. Example: timesAsked 2, lastRating 3 and random parts 32 and 7 give 32 + 36 + 7
     * = 75, passed to NoteUtils.shiftDateKey. Only the stored key changes; the rateDate field
     * keeps its value until the next load.
     */
    public static void scheduleNextRating(Context context, int timesAsked) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        rateDue = false;
        rateShownThisRun = false;
        int delay = (int) (Math.random() * 5.0) + 30;
        int totalDelay = timesAsked > 1 ? delay + (lastRating * 12 + (int) (Math.random() * 15.0)) : delay;
        editor.putInt("rateDate", NoteUtils.shiftDateKey(rateDate, totalDelay, 0));
        editor.apply();
    }

    /**
     * Only true is written through; false changes the field alone, and saveDbEmpty is the method
     * that stores either value. An empty database also sets layoutChanged.
     */
    static void setDbEmpty(Context context, boolean empty) {
        AppPreferences.isDbEmpty = empty;
        if (empty) {
            layoutChanged = true;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("isDBEmpty", true);
            editor.apply();
        }
    }

    /**
     * Custom order, index 5, falls back to index 0 when hasCustomOrderPack is false, so
     * filterOrderBy 5 without the pack returns orderByValues[0]. Needs orderByValues from
     * loadSettings.
     */
    public static String getOrderByValue() {
        int index = (filterOrderBy == 5 && !hasCustomOrderPack) ? 0 : filterOrderBy;
        return orderByValues[index];
    }

    public static boolean isAtLeastTen(int number)
    {
        return number >= 10;
    }

    /**
     * Writes one string option. Group 19 sets the language code without applying it, 28 sets the
     * title style plus derived list and grid variants, and 29 sets the text style.
     */
    public static void setStringPref(Context context, int optionGroup, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        switch (optionGroup) {
            case 19:
                langCode = value;
                editor.putString("langCode", value);
                break;
            case 28:
                defaultTitleStyle = value;
                editor.putString("defaultTitleStyle", value);

                // The second field is moved by -2 for the list variant and -1 for the grid
                // variant. Example: "0|1|0|5|1|0|0" gives "0|-1|0|5|1|0|0" and "0|0|0|5|1|0|0".
                // The pattern starts with a pipe and the first field has none, so replaceFirst
                // always hits the second field. A value with fewer than two fields, or a
                // non-numeric second field, throws.
                String[] bits = value.split("\\|");
                int value2 = Integer.parseInt(bits[1]) - 2;
                defaultTitleStyleList = value.replaceFirst("\\|" + bits[1] + "\\|", "|" + value2 + "|");

                value2 = Integer.parseInt(bits[1]) - 1;
                defaultTitleStyleGrid = value.replaceFirst("\\|" + bits[1] + "\\|", "|" + value2 + "|");

                editor.putString("defaultTitleStyleList", defaultTitleStyleList);
                editor.putString("defaultTitleStyleGrid", defaultTitleStyleGrid);
                break;
            case 29:
                defaultTextStyle = value;
                editor.putString("defaultTextStyle", value);
                break;
        }

        editor.apply();
    }

    /**
     * Only group 78, the default page margin, is handled; other groups apply an empty edit.
     */
    public static void setFloatPref(Context context, int optionGroup, float value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        switch (optionGroup) {
            case 78:
                defaultPageMargin = value;
                editor.putFloat("defaultPageMargin", value);
                break;
        }
        editor.apply();
    }

    /**
     * Group 6 stores the last auto-backup time under "lastAutobackupDBdate", the key
     * checkAutoBackup reads. Groups of 1000 and above are stored under their own number as the key
     * and trigger WidgetShowNote.updateAll 100 ms later. The no-argument Handler binds to the
     * calling thread's Looper, so that path needs a thread that has one. The two branches never
     * both run, since 6 is below 1000.
     */
    public static void setLongPref(Context context, int optionGroup, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (optionGroup == 6) {
            lastAutobackupDate = value;
            editor.putLong("lastAutobackupDBdate", value);
        }

        if (optionGroup >= 1000) {
            editor.putLong(String.valueOf(optionGroup), value);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WidgetShowNote.updateAll(context);
                }
            }, 100L);
        }
        editor.apply();
    }

    /**
     * Loads every setting into the static fields in an order where later steps depend on earlier
     * ones: language and string arrays, database caches, install and upgrade records, purchases,
     * the rating schedule, auto-backup state, theme and night mode, pixel sizes, and finally the
     * plain options. Writes go through several editors with apply(), and reads made after an
     * apply() already see the new values.
     */
    public static void loadSettings(Context context) {

        // installationDate is set further down on every path, so later calls in the same process
        // return at once.
        if (installationDate != null)
            return;

        isApi28Plus = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P);
        isApi29Plus = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q);
        isApi30Plus = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R);

        NoteColors.loadColors(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Obtenemos el código del país
        countryCode = Locale.getDefault().getCountry();
        // Obtenemos el idioma
        langCode = preferences.getString("langCode", "");
        // An empty stored code means no language was chosen; the system language is then used and
        // not applied again.
        boolean hasLangSetting = !langCode.isEmpty();

        if (!hasLangSetting) {
            langCode = Locale.getDefault().getLanguage();
            // Keeps only the part before an underscore, for example "pt_BR" becomes "pt".
            int pos = langCode.indexOf("_");
            if (pos > 0)
                langCode = langCode.substring(0, pos);
        }

        String[] langCodes = context.getResources().getStringArray(R.array.config_lang_codes);
        // langIndex is written only on a match, so an unknown code leaves it at its previous
        // value.
        for (int i = 0; i < langCodes.length; i++) {
            if (langCode.equals(langCodes[i])) {
                langIndex = i;
                break;
            }
        }

        // Only a stored choice overrides the locale; setAppLanguage also reloads the date formats
        // and string arrays in that language.
        if (hasLangSetting)
            setAppLanguage(context, langCode);

        AppPreferences.restoreDb = preferences.getBoolean("restoreDB", false);

        NotesDatabase helper = NotesDatabase.getInstance(context);

        FolderCache.reload(helper);

        NoteUtils.initDateFormats();

        NoteUtils.loadFontCache(context);

        StorageHelper.initBaseDirectory(context);

        // The highest note id serves as the note count: 0 marks an empty database here, and the
        // same value later decides whether a rating is scheduled.
        long totalNotes = helper.getLastNoteId();
        AppPreferences.isDbEmpty = (totalNotes == 0L);

        AppPreferences.today = NoteUtils.toDateKey(0L);

        AppPreferences.installationDate = preferences.getInt("installationDate", 0);
        AppPreferences.launchCount = preferences.getLong("ldata", 0L);
        AppPreferences.hasAlphaSort = preferences.getBoolean("hasAlphaSort", false);
        int lastVersionInstalled = preferences.getInt("lastUpDate", 0);

        // A stored 0 means no install was recorded. The record is created with lastUpDate 111 and
        // lastVersionInstalled set to match, so a new install skips every upgrade step below. It
        // also stores folderLayout true, which the plain option reads at the end pick up.
        if (AppPreferences.installationDate == 0) {

            AppPreferences.installationDate = AppPreferences.today;
            AppPreferences.hasAlphaSort = true;
            AppPreferences.firstInstall = true;
            AppPreferences.showWelcome = true;
            AppPreferences.deleteOldVersionBackup = false;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("installationDate", AppPreferences.installationDate);
            editor.putBoolean("hasAlphaSort", true);
            editor.putInt("lastUpDate", 111);
            editor.putBoolean("deleteOldVersionBackup", false);
            editor.putBoolean("folderLayout", true);
            editor.apply();
            lastVersionInstalled = 111;
        }

        // filterOrderAscending is derived the same way as in setIntPref case 1; it is not stored.
        filterOrderBy = preferences.getInt("filterOrderBy", 0);
        filterOrderAscending = (filterOrderBy == 1 || filterOrderBy == 2);

        // Must be loaded here, because getOrderByValue indexes this array; loadStringArrays then
        // reads the labels in the current language.
        orderByValues = context.getResources().getStringArray(R.array.order_by_values);
        loadStringArrays(context);

        orderTagsBy = preferences.getInt("orderTagsBy", 0);
        tagOrderQueries = context.getResources().getStringArray(R.array.tag_order_by_query);

        dateInputFormat = preferences.getInt("dateInputFormat", 0);

        AppPreferences.hasPwd = preferences.getBoolean("hasPwd", false);
        AppPreferences.hasAppLockPwd = preferences.getBoolean("hasAppLockPwd", false);

        // A fresh list on each load. The branches below fill it, and it stays empty when
        // validation is forced.
        AppPreferences.purchasedKeys = new ArrayList<>();

        AppPreferences.needsValidatePurchases = preferences.getBoolean("needsValidatePurchases", false);
        // setPurchaseValue stores NoteUtils.shiftDateKey(0, 3, 0) under "verifyOnDate". Once today
        // passes that key, premium counts as verified; once today passes the key shifted again
        // through the third argument, validation is forced. The default -1, also stored by
        // setIntPref case 77, switches the check off.
        int verifyOnDate = preferences.getInt("verifyOnDate", -1);

        if (verifyOnDate > 0 && AppPreferences.today > verifyOnDate) {
            premiumVerified = true;
            needsValidatePurchases = needsValidatePurchases
                    || AppPreferences.today > NoteUtils.shiftDateKey(verifyOnDate, 0, 1);
        }

        // With validation forced, stored tokens are ignored: applyPromoDefaults keeps only the
        // promotion features and an earlier folder styling grant, and purchasedKeys stays empty.
        if (AppPreferences.needsValidatePurchases) {
            applyPromoDefaults();
            AppPreferences.premiumVerified = true;
        } else {
            // Each token counts when it is non-empty. d_support and p_pack6 cover every feature,
            // and p_pack5 covers all but app lock and PDF printing. p_pack4 adds text styles and
            // media files to what p_pack3 gives, and p_pack3 adds online pictures and mosaics to
            // p_pack2. p_pack2 adds share, colors and sections to p_pack1, which gives media,
            // private, search and backup; each minipack covers its three features.
            purchaseValues.put("d_support", preferences.getString("d_support", ""));
            AppPreferences.hasSupportPack = !purchaseValues.get("d_support").isEmpty();
            if (AppPreferences.hasSupportPack)
                purchasedKeys.add("d_support");

            // The pack6, pack5 and pack4 tokens only set their flags; unlike the other keys, they
            // are not copied into purchaseValues.
            AppPreferences.hasPack6 =
                    !preferences.getString("p_pack6", "").isEmpty();
            if (hasPack6) purchasedKeys.add("p_pack6");

            AppPreferences.hasPack5 =
                    !preferences.getString("p_pack5", "").isEmpty();
            if (hasPack5) purchasedKeys.add("p_pack5");

            AppPreferences.hasPack4 =
                    !preferences.getString("p_pack4", "").isEmpty();
            if (hasPack4) purchasedKeys.add("p_pack4");

            purchaseValues.put("p_pack3", preferences.getString("p_pack3", ""));
            AppPreferences.hasPack3 =
                    !purchaseValues.get("p_pack3").isEmpty();
            if (AppPreferences.hasPack3)
                purchasedKeys.add("p_pack3");

            purchaseValues.put("p_pack2", preferences.getString("p_pack2", ""));
            AppPreferences.hasPack2 =
                    !purchaseValues.get("p_pack2").isEmpty();
            if (AppPreferences.hasPack2)
                purchasedKeys.add("p_pack2");

            purchaseValues.put("p_pack1", preferences.getString("p_pack1", ""));
            AppPreferences.hasPack1 =
                    !purchaseValues.get("p_pack1").isEmpty();
            if (AppPreferences.hasPack1)
                purchasedKeys.add("p_pack1");

            String val_minipack_media1 =
                    preferences.getString("p_minipack_media1", "");
            boolean hasMinipackMedia = !val_minipack_media1.isEmpty();
            purchaseValues.put("p_minipack_media1", val_minipack_media1);
            if (hasMinipackMedia) purchasedKeys.add("p_minipack_media1");

            String val_minipack_notecustom1 =
                    preferences.getString("p_minipack_notecustom1", "");
            boolean hasMinipackNoteCustom = !val_minipack_notecustom1.isEmpty();
            purchaseValues.put("p_minipack_notecustom1", val_minipack_notecustom1);
            if (hasMinipackNoteCustom) purchasedKeys.add("p_minipack_notecustom1");

            String val_mmedia =
                    preferences.getString("p_mmedia", "");
            AppPreferences.hasMediaPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || hasMinipackMedia
                    || !val_mmedia.isEmpty();

            purchaseValues.put("p_mmedia", val_mmedia);
            // A feature key is added whenever the feature is on, even when only a bundle granted
            // it, so isPurchased("p_mmedia") is true for any bundle owner.
            if (AppPreferences.hasMediaPack) purchasedKeys.add("p_mmedia");

            String val_private =
                    preferences.getString("p_private", "");
            AppPreferences.hasPrivatePack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || !val_private.isEmpty();

            purchaseValues.put("p_private", val_private);
            if (AppPreferences.hasPrivatePack) purchasedKeys.add("p_private");

            String val_search =
                    preferences.getString("p_search", "");
            AppPreferences.hasSearchPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || !val_search.isEmpty();
            purchaseValues.put("p_search", val_search);
            if (AppPreferences.hasSearchPack) purchasedKeys.add("p_search");

            String val_backup =
                    preferences.getString("p_backup", "");
            AppPreferences.hasBackupPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || !val_backup.isEmpty();
            purchaseValues.put("p_backup", val_backup);
            if (AppPreferences.hasBackupPack) purchasedKeys.add("p_backup");

            String val_share =
                    preferences.getString("p_share", "");
            AppPreferences.hasSharePack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || !val_share.isEmpty();
            purchaseValues.put("p_share", val_share);
            if (AppPreferences.hasSharePack) purchasedKeys.add("p_share");

            String val_colors =
                    preferences.getString("p_colors", "");
            AppPreferences.hasColorsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || !val_colors.isEmpty();
            purchaseValues.put("p_colors", val_colors);
            if (AppPreferences.hasColorsPack) purchasedKeys.add("p_colors");

            String val_sections =
                    preferences.getString("p_sections", "");
            AppPreferences.hasSectionsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || hasMinipackNoteCustom
                    || !val_sections.isEmpty();
            purchaseValues.put("p_sections", val_sections);
            if (AppPreferences.hasSectionsPack) purchasedKeys.add("p_sections");

            String val_online_pics =
                    preferences.getString("p_online_pictures", "");
            AppPreferences.hasOnlinePicsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || hasMinipackMedia
                    || !val_online_pics.isEmpty();
            purchaseValues.put("p_online_pictures", val_online_pics);
            if (AppPreferences.hasOnlinePicsPack) purchasedKeys.add("p_online_pictures");

            // Mosaicos
            String val_mosaics =
                    preferences.getString("p_mosaics", "");
            AppPreferences.hasMosaicsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || hasMinipackNoteCustom
                    || !val_mosaics.isEmpty();
            purchaseValues.put("p_mosaics", val_mosaics);
            if (AppPreferences.hasMosaicsPack) purchasedKeys.add("p_mosaics");

            String val_text_styles =
                    preferences.getString("p_text_styles", "");
            AppPreferences.hasTextStylesPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || hasMinipackNoteCustom
                    || !val_text_styles.isEmpty();
            purchaseValues.put("p_text_styles", val_text_styles);
            if (AppPreferences.hasTextStylesPack) purchasedKeys.add("p_text_styles");

            String val_media_files =
                    preferences.getString("p_media_files", "");
            AppPreferences.hasMediaFilesPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || AppPreferences.hasPack4
                    || hasMinipackMedia
                    || !val_media_files.isEmpty();
            purchaseValues.put("p_media_files", val_media_files);
            if (AppPreferences.hasMediaFilesPack) purchasedKeys.add("p_media_files");

            // Custom order
            String val_custom_order =
                    preferences.getString("p_custom_order", "");
            AppPreferences.hasCustomOrderPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || !val_custom_order.isEmpty();
            purchaseValues.put("p_custom_order", val_custom_order);
            if (AppPreferences.hasCustomOrderPack) purchasedKeys.add("p_custom_order");

            // Subfolders
            String val_subfolders =
                    preferences.getString("p_subfolders", "");
            AppPreferences.hasSubfoldersPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || !val_subfolders.isEmpty();
            purchaseValues.put("p_subfolders", val_subfolders);
            if (AppPreferences.hasSubfoldersPack) purchasedKeys.add("p_subfolders");

            // Folder styling
            String val_folder_styling =
                    preferences.getString("p_folder_styling", "");
            // Set during an upgrade; on its own it is enough to list "p_folder_styling" in
            // purchasedKeys below.
            preFolderStyling = preferences.getBoolean("preFolderStyling", false);

            AppPreferences.hasFolderStylingPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || AppPreferences.hasPack5
                    || !val_folder_styling.isEmpty();

            purchaseValues.put("p_folder_styling", val_folder_styling);
            if (AppPreferences.hasFolderStylingPack || AppPreferences.preFolderStyling) {
                purchasedKeys.add("p_folder_styling");
            }

            // App Lock
            String val_app_lock =
                    preferences.getString("p_applock", "");
            AppPreferences.hasAppLockPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack6
                    || !val_app_lock.isEmpty();
            purchaseValues.put("p_applock", val_app_lock);
            if (AppPreferences.hasAppLockPack) purchasedKeys.add("p_applock");

            // Print as PDF
            String val_print_pdf =
                    preferences.getString("p_print_pdf", "");
            AppPreferences.hasPrintPdfPack = AppPreferences.hasSupportPack
                    ||  AppPreferences.hasPack6
                    || !val_print_pdf.isEmpty();
            purchaseValues.put("p_print_pdf", val_print_pdf);
            if (AppPreferences.hasPrintPdfPack) purchasedKeys.add("p_print_pdf");
        }

        AppPreferences.lastRating = preferences.getInt("lastRating", 0);

        AppPreferences.rateDate = preferences.getInt("rateDate", 0);

        // With no rateDate stored, a value under "update23Date" is carried over.
        if (AppPreferences.rateDate == 0) {
            AppPreferences.rateDate = preferences.getInt("update23Date", 0);
            if (AppPreferences.rateDate == 0) {
                preferences.getInt("rateReminderDate", 0);
            }

            // A carried-over key becomes the later of NoteUtils.shiftDateKey(0, 3, 0) and the old
            // key shifted by 5, and is stored under "rateDate" so this fallback is not read again.
            if (AppPreferences.rateDate > 0) {
                AppPreferences.rateDate = Math.max(
                        NoteUtils.shiftDateKey(0, 3, 0),
                        NoteUtils.shiftDateKey(AppPreferences.rateDate, 5, 0)
                );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("rateDate", AppPreferences.rateDate);
                editor.apply();
            }
        }

        // If there is still no schedule, one is created only when there is at least one purchase
        // key or the highest note id is above 10.
        if (AppPreferences.rateDate == 0 && (!purchasedKeys.isEmpty() || totalNotes > 10L)) {
            AppPreferences.rateDate = NoteUtils.shiftDateKey(0, 5, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("rateDate", AppPreferences.rateDate);
            editor.apply();
        }

        AppPreferences.showDamapioWarning = preferences.getBoolean("showDamapioWarning", false);

        // Upgrade steps for records below 111. Each block runs at most once, because lastUpDate is
        // stored as 111 at the end. Example: a record of 85 runs every step whose threshold is
        // above 85, such as those for 87, 90, 92 and 110, and skips those for 54, 61, 69, 76, 78
        // and 81.
        if(lastVersionInstalled < 111) {

            SharedPreferences.Editor editor = preferences.edit();

            // Overwrites the value read above. Below 54 it becomes true and is stored; otherwise
            // it is false for this run, and the stored key is left alone.
            AppPreferences.showDamapioWarning = (lastVersionInstalled < 54);
            if (AppPreferences.showDamapioWarning) editor.putBoolean("showDamapioWarning", true);

            if (lastVersionInstalled < 61) {
                // Below 61, the old-backup deletion option follows whether the backup feature is
                // owned; loadSettings reads that key again after this editor is applied.
                editor.putBoolean("deleteOldVersionBackup", AppPreferences.hasBackupPack);
            }

            // setThemeId(0) selects theme 0 and stores it only if the resulting style resource
            // differs.
            if (lastVersionInstalled < 69 && !AppPreferences.hasColorsPack && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setThemeId(context, 0);

            if (lastVersionInstalled < 76) {
                helper.importMosaics(context, true);
            }

            // Records from 69 to 77 get folder styling as a flag under "preFolderStyling" and a
            // non-empty token under "p_folder_styling", so later loads turn on
            // hasFolderStylingPack from that token.
            if (lastVersionInstalled > 68 && lastVersionInstalled < 78) {
                AppPreferences.preFolderStyling = true;
                editor.putBoolean("preFolderStyling", true);
                editor.putString("p_folder_styling", "preFolderStyling");

                AppPreferences.hasFolderStylingPack = true;
                purchasedKeys.add("p_folder_styling");
            }

            // themeId is assigned inside the condition. When no "themeId" is stored, the old
            // "theme" resource is searched from the end of colorThemes, and 11 is used when
            // nothing matches.
            if (lastVersionInstalled < 81) {
                // Se agrega el ID del tema
                if ((AppPreferences.themeId = preferences.getInt("themeId", -1)) == -1) {
                    themeResId = preferences.getInt("theme", R.style.AppTheme);
                    for (int i = ActivityThemeColors.colorThemes.length - 1; i >= 0; i--) {
                        if (ActivityThemeColors.colorThemes[i] == themeResId) {
                            AppPreferences.themeId = i;
                            break;
                        }
                    }
                    if (AppPreferences.themeId == -1) AppPreferences.themeId = 11;
                    editor.putInt("themeId", AppPreferences.themeId);
                }

                AppPreferences.defaultTitleStyle = preferences.getString("defaultTitleStyle", "0|1|0|5|1|0|0");
                AppPreferences.defaultTitleStyleList = preferences.getString("defaultTitleStyleList", "0|-2|1|5|1|0|0");
                AppPreferences.defaultTitleStyleGrid = preferences.getString("defaultTitleStyleGrid", "0|-1|1|5|1|0|0");
                AppPreferences.defaultTextStyle = preferences.getString("defaultTextStyle", "0|0|1|5|0|0|0");

                // Style strings with fewer than four fields are padded to seven, for example
                // "0|1|0" becomes "0|1|0|5|1|0|0".
                String[] vals = AppPreferences.defaultTitleStyle.split("\\|");
                if (vals.length < 4) AppPreferences.defaultTitleStyle += "|5|1|0|0";

                vals = AppPreferences.defaultTitleStyleList.split("\\|");
                if (vals.length < 4) AppPreferences.defaultTitleStyleList += "|5|1|0|0";

                vals = AppPreferences.defaultTitleStyleGrid.split("\\|");
                if (vals.length < 4) AppPreferences.defaultTitleStyleGrid += "|5|1|0|0";

                vals = AppPreferences.defaultTextStyle.split("\\|");
                if (vals.length < 4) AppPreferences.defaultTextStyle += "|5|0|0|0";

                editor.putString("defaultTitleStyle", AppPreferences.defaultTitleStyle);
                editor.putString("defaultTitleStyleList", AppPreferences.defaultTitleStyleList);
                editor.putString("defaultTitleStyleGrid", AppPreferences.defaultTitleStyleGrid);
                editor.putString("defaultTextStyle", AppPreferences.defaultTextStyle);
            }

            // Media copies default to the old "useCopiesOfMedia" setting and are forced on for API
            // 30 and higher.
            if (lastVersionInstalled < 87) {
                // copiar multimedia
                boolean useCopiesOfMedia = preferences.getBoolean("useCopiesOfMedia", false) || isApi30Plus;
                editor.putBoolean("clonePhotos", useCopiesOfMedia);
                editor.putBoolean("cloneVideos", useCopiesOfMedia);
                editor.putBoolean("cloneAudio", useCopiesOfMedia);
                editor.putBoolean("cloneFiles", useCopiesOfMedia);
            }

            if (lastVersionInstalled < 90) {
                editor.putBoolean("needsMediaNames", true);
                helper.fixNullNoteFields();
            }

            if (lastVersionInstalled < 99) {
                AppPreferences.manualNoteDate = preferences.getBoolean("showNoteDate", false);
                editor.putBoolean("manualNoteDate", AppPreferences.manualNoteDate);
            }

            // Only API 29 exactly gets the warning flag and copies of every media type, while API
            // 29 and higher all get the storage warning.
            if (lastVersionInstalled < 92) {
                // Show warning in Android 10 and clone files
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    editor.putBoolean("warningFirstImageAndroid11", true);
                    editor.putBoolean("clonePhotos", true);
                    editor.putBoolean("cloneVideos", true);
                    editor.putBoolean("cloneAudio", true);
                    editor.putBoolean("cloneFiles", true);
                }
                if (isApi29Plus) editor.putBoolean("warningStorageRestrictions", true);
            }

            // A stored 2 is rewritten as 0. The field read here is replaced by the plain option
            // read near the end, which already sees 0 because apply() updates the in-memory
            // preferences at once.
            if (lastVersionInstalled < 104) {
                AppPreferences.longClickList = preferences.getInt("longClickList", 0);
                if (AppPreferences.longClickList == 2) {
                    editor.putInt("longClickList", 0);
                }
            }

            if (lastVersionInstalled < 105) {
                AppPreferences.firstBackup = true;
                editor.putBoolean("firstBackup", true);
            }

            if (lastVersionInstalled < 111) {
                helper.clearNegativeNumTotals();
            }

            // May blank stored tokens and set needsValidatePurchases. The flags computed above
            // still come from the old tokens, so the check below resets them when validation
            // became necessary.
            migrateLegacyPurchases(lastVersionInstalled, preferences, editor);

            if (AppPreferences.needsValidatePurchases) {
                applyPromoDefaults();
                AppPreferences.premiumVerified = true;
            }

            // Any purchase key makes premium verified, and that is stored under "verifyPremium".
            AppPreferences.premiumVerified = AppPreferences.premiumVerified || !AppPreferences.purchasedKeys.isEmpty();

            if (AppPreferences.premiumVerified) {
                editor.putBoolean("verifyPremium", true);
            }

            // Below 110 the rating is reset to 0 in the field as well as the key, so
            // scheduleNextRating sees 0 in this run.
            if (lastVersionInstalled < 110) {
                editor.putBoolean("showUpdatesGreenWarning", true);

                // Reset rating and ask again
                lastRating = 0;
                editor.putInt("lastRating", lastRating);
            }

            lastVersionInstalled = 111;

            editor.putInt("lastUpDate", lastVersionInstalled);

            // A rating date already reached is rescheduled from today with NoteUtils.shiftDateKey
            // and stored.
            if (AppPreferences.rateDate > 0 && AppPreferences.rateDate <= AppPreferences.today) {
                AppPreferences.rateDate = NoteUtils.shiftDateKey(AppPreferences.today, 2, 0);
                editor.putInt("rateDate", AppPreferences.rateDate);
            }

            // Everything from the upgrade steps and migrateLegacyPurchases is written here; the
            // reads below see these values.
            editor.apply();

            // This check can only turn showWelcome on, never off.
            if (preferences.getBoolean("showWelcome", true)) {
                AppPreferences.showWelcome = true;
            }
        }
        // When the prompt is due, rateDate becomes today, so scheduleNextRating counts its delay
        // from today rather than from the old date.
        AppPreferences.rateDue = (rateDate > 0 && AppPreferences.today >= AppPreferences.rateDate);

        if (AppPreferences.rateDue) {
            AppPreferences.rateDate = AppPreferences.today;
        }

        AppPreferences.promo68Active = preferences.getBoolean("cagada68", false);

        // AutoBackup
        AppPreferences.autoBackup = preferences.getBoolean("autoBackup", false);

        // Default 2 is the one-day interval.
        backupFreqOption = preferences.getInt("backupFreqOption", 2);

        AppPreferences.deleteOldVersionBackup = preferences.getBoolean("deleteOldVersionBackup", false);

        // checkAutoBackup may set autoBackupDue, and the check below can also force it on.
        AppPreferences.autoBackupDue = false;
        checkAutoBackup(context);
        AppPreferences.autoBackupDuePrev = AppPreferences.autoBackupDue;

        AppPreferences.firstBackup = preferences.getBoolean("firstBackup", true);

        // With the backup feature owned, a first backup already made and old-version backups set
        // for deletion, a backup is marked due at once.
        if (AppPreferences.hasBackupPack && !AppPreferences.firstBackup && AppPreferences.deleteOldVersionBackup) {
            AppPreferences.autoBackupDue = true;
        }

        AppPreferences.themeId = preferences.getInt("themeId", 11);

        AppPreferences.useThemeGrayBg =  preferences.getBoolean("useThemeGrayBg", false);

        // themeId must be a valid index in both theme tables.
        if (AppPreferences.useThemeGrayBg == true) {
            AppPreferences.themeResId = ActivityThemeColors.colorThemesGrayBg[AppPreferences.themeId];
        }
        else {
            AppPreferences.themeResId = ActivityThemeColors.colorThemes[AppPreferences.themeId];
        }

        // Without the colors pack the default theme is used, whatever themeId says.
        if (!AppPreferences.hasColorsPack) AppPreferences.themeResId = R.style.AppTheme;

        // Must come before resolveColorAttr below, which resolves the accent from the context's
        // current theme.
        context.setTheme(AppPreferences.themeResId);

        AppPreferences.colorScheme = preferences.getInt("colorScheme", 1);

        // setDefaultNightMode is called only on the main thread; from any other thread the mode is
        // left as it was.
        if (Looper.myLooper() == Looper.getMainLooper()) { // UI thread
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppPreferences.colorScheme == 0)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            else
                AppCompatDelegate.setDefaultNightMode(AppPreferences.colorScheme);
        }

        // Runs on any thread, so nightMode is still derived from colorScheme and the system
        // configuration.
        updateNightModeState(context);

        AppPreferences.grayColor = ContextCompat.getColor(context, R.color.colorGris);
        AppPreferences.textHintColor = ContextCompat.getColor(context, R.color.textHintDialog);

        AppPreferences.accentColor = resolveColorAttr(context, R.attr.themeColorAccent);

        // Commonly used sizes in pixels
        AppPreferences.dp1Px = (int) context.getResources().getDimension(R.dimen.dp1);
        AppPreferences.dp2Px = (int) context.getResources().getDimension(R.dimen.dp2);
        AppPreferences.dp3Px = (int) context.getResources().getDimension(R.dimen.dp3);
        AppPreferences.dp4Px = (int) context.getResources().getDimension(R.dimen.dp4);
        AppPreferences.dp5Px = (int) context.getResources().getDimension(R.dimen.dp5);
        AppPreferences.dp6Px = (int) context.getResources().getDimension(R.dimen.dp6);
        AppPreferences.dp10Px = (int) context.getResources().getDimension(R.dimen.dp10);
        AppPreferences.dp12Px = (int) context.getResources().getDimension(R.dimen.dp12);
        AppPreferences.dp14Px = (int) context.getResources().getDimension(R.dimen.dp14);
        AppPreferences.dp15Px = (int) context.getResources().getDimension(R.dimen.dp15);
        AppPreferences.dp16Px = (int) context.getResources().getDimension(R.dimen.dp16);

        // Kept as a float, unlike the other sizes, so fractional pixels are not lost.
        AppPreferences.textSp1 = context.getResources().getDimension(R.dimen.text_sp1);
        AppPreferences.textSp14Px = (int) context.getResources().getDimension(R.dimen.text_sp14);
        AppPreferences.textSp15Px = (int) context.getResources().getDimension(R.dimen.text_sp15);
        AppPreferences.textSp16Px = (int) context.getResources().getDimension(R.dimen.text_sp16);
        AppPreferences.textSp28Px = (int) context.getResources().getDimension(R.dimen.text_sp28);

        AppPreferences.catContainerMarginPx = (int) context.getResources().getDimension(R.dimen.cat_container_margin);
        AppPreferences.minithumbPx = (int) context.getResources().getDimension(R.dimen.minithumb);

        fontNamesRef = Arrays.asList(context.getResources().getStringArray(R.array.font_names_ref));

        // Without the text styles pack the built-in default strings stay in effect, even if styled
        // strings are stored.
        if (AppPreferences.hasTextStylesPack) {
            AppPreferences.defaultTitleStyle = preferences.getString("defaultTitleStyle", "0|1|0|5|1|0|0");
            AppPreferences.defaultTitleStyleList = preferences.getString("defaultTitleStyleList", "0|-2|1|5|1|0|0");
            AppPreferences.defaultTitleStyleGrid = preferences.getString("defaultTitleStyleGrid", "0|-1|1|5|1|0|0");
            AppPreferences.defaultTextStyle = preferences.getString("defaultTextStyle", "0|-1|1|5|0|0|0");
        }

        AppPreferences.saveThumbs = preferences.getBoolean("saveThumbs", false);
        AppPreferences.shareTags = preferences.getBoolean("shareTags", true);
        AppPreferences.shareWatermark = preferences.getBoolean("shareWatermark", true);
        AppPreferences.textFormatting = preferences.getBoolean("textFormatting", true);
        AppPreferences.searchAnywhere = preferences.getBoolean("searchAnywhere", false);
        AppPreferences.searchMediaNames = preferences.getBoolean("searchMediaNames", false);
        AppPreferences.searchIgnoreTildes = preferences.getBoolean("searchIgnoreTildes", true);
        AppPreferences.gridLayout = preferences.getBoolean("gridLayout", false);
        AppPreferences.showNoteDate = preferences.getBoolean("showNoteDate", false);
        AppPreferences.noteKeyboardFocus = preferences.getBoolean("noteKeyboardFocus", false);
        AppPreferences.showListHeaders = preferences.getBoolean("showListHeaders", true);
        AppPreferences.showNoteCategorySelector = preferences.getBoolean("showNoteCategorySelector", true);
        AppPreferences.showMediaButtonLabels = preferences.getBoolean("showMediaButtonLabels", true);
        AppPreferences.showWordCount = preferences.getBoolean("showWordCount", false);
        AppPreferences.warningFirstImage = preferences.getBoolean("warningFirstImage", true);
        AppPreferences.warningReorderGrid = preferences.getBoolean("warningReorderGrid", true);
        AppPreferences.firstFilePermitsExplanation = preferences.getBoolean("firstFilePermitsExplanation", true);
        AppPreferences.bigImages = preferences.getBoolean("bigImages", false);
        AppPreferences.time24h = preferences.getBoolean("time24h", true);
        AppPreferences.folderLayout = preferences.getBoolean("folderLayout", false);
        AppPreferences.folderOrderby = preferences.getInt("folderOrderby", 0);
        AppPreferences.useTrashFolder = preferences.getBoolean("useTrashFolder", false);
        AppPreferences.useStarFolder = preferences.getBoolean("useStarFolder", false);
        // With no stored choice, media copies default to on for API 29 and higher.
        AppPreferences.clonePhotos = preferences.getBoolean("clonePhotos", isApi29Plus);
        AppPreferences.cloneVideos = preferences.getBoolean("cloneVideos", isApi29Plus);
        AppPreferences.cloneAudio = preferences.getBoolean("cloneAudio", isApi29Plus);
        AppPreferences.cloneFiles = preferences.getBoolean("cloneFiles", isApi29Plus);

        // On API 29 and higher the first-image warning is switched off and
        // warningFirstImageAndroid11 is read instead, defaulting to true.
        if (isApi29Plus) {
            AppPreferences.warningFirstImageAndroid11 = preferences.getBoolean("warningFirstImageAndroid11", true);
            AppPreferences.warningFirstImage = false;
        }

        AppPreferences.warningStorageRestrictions = preferences.getBoolean("warningStorageRestrictions", false);

        AppPreferences.showExtraMediaCount = preferences.getBoolean("showExtraMediaCount", true);
        AppPreferences.noteNavigation = preferences.getBoolean("noteNavigation", false);
        AppPreferences.hideShowNoteUI = preferences.getBoolean("hideShowNoteUI", false);
        AppPreferences.saveNoteSafeTitle = preferences.getBoolean("saveNoteSafeTitle", false);
        AppPreferences.showFolderCount = preferences.getBoolean("showFolderCount", false);
        AppPreferences.useRTL = preferences.getBoolean("useRTL", false);
        AppPreferences.cellBgColor = preferences.getBoolean("cellBgColor", false);
        AppPreferences.noteBgColor = preferences.getBoolean("noteBgColor", false);
        AppPreferences.showNoteTextSnippet = preferences.getBoolean("showNoteTextSnippet", true);
        AppPreferences.privNotesInPrivFolders = preferences.getBoolean("privNotesInPrivFolders", true);
        AppPreferences.showMediaTabs = preferences.getBoolean("showMediaTabs", true);
        AppPreferences.useAllNotesAsMain = preferences.getBoolean("useAllNotesAsMain", false);
        AppPreferences.needsMediaNames = preferences.getBoolean("needsMediaNames", false);
        AppPreferences.editBackButtonOption = preferences.getInt("editBackButtonOption", -1);
        AppPreferences.useTagSuggestions = preferences.getBoolean("useTagSuggestions", true);

        AppPreferences.firstCustomOrder = preferences.getBoolean("firstCustomOrder", true);

        AppPreferences.useNoteScrollButtons = preferences.getBoolean("useNoteScrollButtons", false);

        AppPreferences.manualNoteDate = preferences.getBoolean("manualNoteDate", false);
        AppPreferences.confirmDiscard = preferences.getBoolean("confirmDiscard", false);
        AppPreferences.longClickList = preferences.getInt("longClickList", 0);
        AppPreferences.longClickGrid = preferences.getInt("longClickGrid", 2);
        AppPreferences.useMetricSystem = preferences.getBoolean("useMetricSystem", true);
        AppPreferences.defaultPageMargin = preferences.getFloat("defaultPageMargin", 2.5f);
        AppPreferences.defaultTextReduction = preferences.getInt("defaultTextReduction", 60);
        AppPreferences.defaultImageReduction = preferences.getInt("defaultImageReduction", 90);

        AppPreferences.manualNoteDate = preferences.getBoolean("manualNoteDate", false);

        AppPreferences.useAppLock = preferences.getBoolean("useAppLock", false);
        // appLockEnabled starts as the stored choice; refreshPremiumOptions recomputes both
        // fields.
        AppPreferences.appLockEnabled = AppPreferences.useAppLock;

        // Defaults to the old backup system below API 23.
        AppPreferences.useOldBackupSystem = preferences.getBoolean("useOldBackupSystem", (Build.VERSION.SDK_INT < Build.VERSION_CODES.M));

        AppPreferences.sharePhotosInMosaic = preferences.getBoolean("sharePhotosInMosaic", true);

        AppPreferences.mosaicByDefault = preferences.getBoolean("mosaicByDefault", true);
        // Same mapping as setBooleanPref case 84.
        AppPreferences.mosaicCodeOn = AppPreferences.mosaicByDefault ? "b" : AppPreferences.mosaicCodeOff;

        AppPreferences.bigTextbox = preferences.getBoolean("bigTextbox", false);

        AppPreferences.directCameraButton = preferences.getBoolean("directCameraButton", isApi29Plus);

        AppPreferences.advancedLimitEditTextHeight = preferences.getBoolean("advancedLimitEditTextHeight", false);
        AppPreferences.advancedHideNontext = preferences.getBoolean("advancedHideNontext", false);

        AppPreferences.showUpdatesGreenWarning = preferences.getBoolean("showUpdatesGreenWarning", false);

        SharedPreferences.Editor editor = preferences.edit();
        // The first launch stores 1.
        AppPreferences.launchCount++;
        editor.putLong("ldata", AppPreferences.launchCount);

        editor.apply();
    }

    /**
     * Re-reads options that depend on packs after the purchase flags change. Text styles come back
     * only with the text styles pack; without the app lock pack, the lock is switched off and
     * stored as off.
     */
    public static void refreshPremiumOptions(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (AppPreferences.hasTextStylesPack) {
            AppPreferences.defaultTitleStyle = preferences.getString("defaultTitleStyle", "0|1|0|5|1|0|0");
            AppPreferences.defaultTitleStyleList = preferences.getString("defaultTitleStyleList", "0|-2|1|5|1|0|0");
            AppPreferences.defaultTitleStyleGrid = preferences.getString("defaultTitleStyleGrid", "0|-1|1|5|1|0|0");
            AppPreferences.defaultTextStyle = preferences.getString("defaultTextStyle", "0|-1|1|5|0|0|0");
        }
        if (AppPreferences.hasAppLockPack) {
            AppPreferences.useAppLock = preferences.getBoolean("useAppLock", false);
        } else {
            AppPreferences.useAppLock = false;
            AppPreferences.appLockEnabled = false;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("useAppLock", false);
            editor.apply();
        }
        AppPreferences.appLockEnabled = AppPreferences.useAppLock;
    }

    /**
     * Resets every pack flag and the key list first. It then blanks each stored token containing a
     * semicolon, for every name in purchaseKeyNames; tokens without one are kept and count again
     * on the next loadSettings.
     */
    public static void clearInvalidPurchases(Context context) {
        clearPurchases();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String purchaseKey : purchaseKeyNames) {
            if (preferences.getString(purchaseKey, "").contains(";")) {
                editor.putString(purchaseKey, "");
            }
        }
        editor.apply();
    }

    /**
     * Stores either true or false, unlike setDbEmpty, which stores only true.
     */
    public static void saveDbEmpty(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("isDBEmpty", AppPreferences.isDbEmpty);
        editor.apply();
    }

    /**
     * Updates the field and the stored key together, unlike scheduleNextRating, and leaves rateDue
     * as it is.
     */
    public static void snoozeRating(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        AppPreferences.rateDate = NoteUtils.shiftDateKey(0, 2, 0);
        editor.putInt("rateDate", AppPreferences.rateDate);
        editor.apply();
    }

    /**
     * Resets every pack flag; only the features granted by the promotion
     * or by an earlier folder styling grant remain enabled.
     */
    private static void applyPromoDefaults() {
        AppPreferences.hasSupportPack = false;
        AppPreferences.hasMediaPack = AppPreferences.promo68Active;
        // Private notes come with the promotion only if a private password already exists.
        AppPreferences.hasPrivatePack = AppPreferences.promo68Active && hasPwd;
        AppPreferences.hasSearchPack = AppPreferences.promo68Active;
        // Backup comes with the promotion only after a first backup has happened.
        AppPreferences.hasBackupPack = AppPreferences.promo68Active && !firstBackup;
        AppPreferences.hasPack1 = false;
        AppPreferences.hasSharePack = AppPreferences.promo68Active;
        AppPreferences.hasColorsPack = AppPreferences.promo68Active;
        AppPreferences.hasSectionsPack = AppPreferences.promo68Active;
        AppPreferences.hasPack2 = false;
        AppPreferences.hasOnlinePicsPack = AppPreferences.promo68Active;
        AppPreferences.hasMosaicsPack = AppPreferences.promo68Active;
        AppPreferences.hasPack3 = false;
        AppPreferences.hasTextStylesPack = AppPreferences.promo68Active;
        AppPreferences.hasMediaFilesPack = AppPreferences.promo68Active;
        AppPreferences.hasPack4 = false;
        AppPreferences.hasCustomOrderPack = false;
        AppPreferences.hasSubfoldersPack = false;
        // Folder styling granted during an upgrade survives even without the promotion.
        AppPreferences.hasFolderStylingPack = AppPreferences.preFolderStyling;
        AppPreferences.hasPack5 = false;
        AppPreferences.hasPrintPdfPack = false;
        AppPreferences.hasAppLockPack = false;
        AppPreferences.hasPack6 = false;
    }

    /**
     * Caches the option labels on first use. Grid layout gets the full list and list layout only
     * the first two entries, so the resource needs at least two. setAppLanguage does not clear
     * these caches, so a language change keeps the labels loaded first.
     */
    public static String[] getLongPressOptions(Context context) {
        if (AppPreferences.longPressOptions == null) {
            AppPreferences.longPressOptions = context
                    .getResources()
                    .getStringArray(R.array.long_press_options);
        }
        if (AppPreferences.gridLayout) {
            return AppPreferences.longPressOptions;
        } else {
            if (AppPreferences.longPressOptionsShort == null) {
                String[] options = new String[2];
                options[0] = AppPreferences.longPressOptions[0];
                options[1] = AppPreferences.longPressOptions[1];
                AppPreferences.longPressOptionsShort = options;
            }
            return AppPreferences.longPressOptionsShort;
        }
    }

    /**
     * On API 29 and higher this returns true without asking the system; below that it checks
     * WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasStoragePermission(Context context) {
        return AppPreferences.isApi29Plus
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a short diagnostic code with the app version, purchases, locale,
     * installation date, rating, note count, launch count and Android version.
     */
    public static String getSupportCode(Context context) {
        // Every code starts with the fixed prefix "NNG11".
        String code = "NN" + "G" + String.format(Locale.US, "%02d", Integer.valueOf(11));
        if (!purchasedKeys.isEmpty()) {
            char packChar = 'C';
            boolean hasPack = false;
            // The first of the nine bundle keys found gives a letter from 'D' (index 0) to 'L'
            // (index 8) and type "P". Otherwise the type is "R" with the promotion or "Q" without
            // it, and the first later key at index i moves 'C' forward by i + 1. For example,
            // "p_mmedia" at index 18 gives 'C' + 19 = 'V', so the section reads "Q6V".
            for (int i = 0; i < 9; i++) {
                if (purchasedKeys.contains(purchaseKeyNames[i])) {
                    packChar = (char) (i + 1 + 67);
                    hasPack = true;
                    break;
                }
            }
            String packType;
            if (!hasPack) {
                packType = promo68Active ? "R" : "Q";
                for (int i = 9; i < purchaseKeyNames.length; i++) {
                    if (purchasedKeys.contains(purchaseKeyNames[i])) {
                        packChar += i + 1;
                        break;
                    }
                }
            } else {
                packType = "P";
            }
            code = code + packType + "6" + packChar;
        }

        // Falls back to the upper-cased language when the country is empty, for example "es" gives
        // "ES".
        String country = countryCode;
        if (country.isEmpty()) {
            country = Locale.getDefault().getLanguage();
            if (!country.isEmpty()) {
                country = country.toUpperCase();
            }
        }
        // Each of the first two letters gets an offset of 85 or 70 and is then lowered by 25 until
        // it is at most 90. Example: for "ES", 'E' 69 + 85 = 154 becomes 129, 104, 79 'O', and 'S'
        // 83 + 70 = 153 becomes 128, 103, 78 'N', giving "ON". The char casts leave values this
        // small unchanged, and codes shorter than two characters add nothing.
        if (country.length() > 1) {
            int first = country.charAt(0) + 85;
            while (true) {
                first = (char) first;
                if (first <= 90) break;
                first -= 25;
            }
            int second = country.charAt(1) + 70;
            while (true) {
                second = (char) second;
                if (second <= 90) break;
                second -= 25;
            }
            code = code + (char) first;
            code = code + (char) second;
        }

        // Appends digits 4 and 5 plus 65 as a letter, digit 3 as is, digits 6 and 7 plus 42, and
        // then 9 minus twice lastRating. Example: 12345678 with lastRating 3 gives 'y' (56 + 65 =
        // 121), "4", "120" and "3". Fewer than eight digits make substring throw.
        String installDate = String.valueOf(installationDate);
        code = code + (char) (Integer.parseInt(installDate.substring(4, 6)) + 65);
        code = code + installDate.substring(3, 4);
        code = code + (Integer.parseInt(installDate.substring(6, 8)) + 42);
        code = code + (9 - lastRating * 2);

        // Groups the highest note id: 0 and 1 stay as they are, 2–3 → 2, 4–5 → 3, 6–10 → 4, 11–20
        // → 5, 21–50 → 6, 51–100 → 7, 101–500 → 8, and anything above → 9.
        int notes = (int) NotesDatabase.getInstance(context).getLastNoteId();
        if (notes >= 2) {
            if (notes <= 3) {
                notes = 2;
            } else if (notes <= 5) {
                notes = 3;
            } else if (notes <= 10) {
                notes = 4;
            } else if (notes <= 20) {
                notes = 5;
            } else if (notes <= 50) {
                notes = 6;
            } else if (notes <= 100) {
                notes = 7;
            } else if (notes <= 500) {
                notes = 8;
            } else {
                notes = 9;
            }
        }
        code = code + notes;

        // Launches before this one, grouped like the notes: 0 and 1 stay, 2–3 → 2, 4–5 → 3, 6–10 →
        // 4, and 11–20 keep the default 5. Above that the groups are 6 up to 50, 7 up to 100, 8 up
        // to 500 and 9 beyond, so launchCount 30 gives 29 → 6.
        int launches = (int) launchCount - 1;
        int launchGroup = 5;
        if (launches < 2) {
            launchGroup = launches;
        } else if (launches <= 3) {
            launchGroup = 2;
        } else if (launches <= 5) {
            launchGroup = 3;
        } else if (launches <= 10) {
            launchGroup = 4;
        } else if (launches > 20) {
            launchGroup = launches <= 50 ? 6 : launches <= 100 ? 7 : launches <= 500 ? 8 : 9;
        }
        code = code + launchGroup;
        // Appends the API level plus 11, for example API 33 adds "44".
        return code + (Build.VERSION.SDK_INT + 11);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show in isPurchased and
     * getSupportCode; the result is null before loadSettings.
     */
    public static List<String> getPurchasedKeys() {
        return purchasedKeys;
    }

    /**
     * On API 29 and higher this checks READ_EXTERNAL_STORAGE; below that it checks
     * WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasReadStoragePermission(Context context) {
        return AppPreferences.isApi29Plus ? (
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                : (
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
        );
    }

    /**
     * Gives each field a new list, so lists that callers still hold are untouched; a null or empty
     * item leaves both lists empty.
     */
    public static void setSingleSelectedItem(String item) {
        // Reset
        AppPreferences.selectedItems = new ArrayList<>();
        AppPreferences.selectedItemsAlt = new ArrayList<>();

        if (item != null && !item.isEmpty()) {
            AppPreferences.selectedItems.add(item);
            AppPreferences.selectedItemsAlt.add(item);
        }
    }

    /**
     * Reads the salt saved by savePasswordBytes as signed decimals joined by ";", so "-3;12;0"
     * becomes {-3, 12, 0}. A missing or empty value splits into one empty part and Byte.parseByte
     * throws NumberFormatException, as it does for any number outside -128 to 127. A saved value
     * is therefore a precondition, shown by hasPwd or hasAppLockPwd.
     */
    static byte[] loadPasswordSalt(Context context, boolean useAppLock) {
        String prefKey = useAppLock ? "appLockSalt" : "privateSalt";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String str = preferences.getString(prefKey, "");
        String[] chars = str.split(";");
        byte[] codes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            codes[i] = Byte.parseByte(chars[i]);
        }
        return codes;
    }

    /**
     * Repeats the interval check of checkAutoBackup without reloading preferences, using a two-day
     * offline margin instead of three. Any exception, including an unfilled backupIntervals array,
     * is caught and leaves the flags as they were.
     */
    public static void maybeAutoBackup(Context context) {
        if (AppPreferences.autoBackup) {
            try {
                long dbTimeStamp = DriveBackupManager.getDbModifiedTime();
                long minutes = backupIntervals[AppPreferences.backupFreqOption];

                // Example: option 1 is 21,600,000 ms, so with the last backup at time T and the
                // database changed at T + 7 h, a backup is due. Offline mode starts only with no
                // connection and a change later than T + 6 h + 48 h.
                if (dbTimeStamp > AppPreferences.lastAutobackupDate + minutes) {

                    AppPreferences.backupDue = true;

                    refreshNetworkStatus(context);

                    if (!isConnected && !AppPreferences.backupBlockedByNetwork
                            && dbTimeStamp > AppPreferences.lastAutobackupDate
                                    + minutes
                                    + TimeUnit.MILLISECONDS.convert(2L, TimeUnit.DAYS)) {
                        AppPreferences.offlineMode = true;
                        AppPreferences.autoBackupDue = true;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hidden private notes give "private = 0", shown ones with privateOnly give "private = 1", and
     * shown ones without privateOnly give "", meaning no condition.
     */
    public static String getPrivateFilter() {
        return showPrivateNotes ? (privateOnly ? "private = 1" : "") : "private = 0";
    }

    /**
     * Clears both flags first, so without the ACCESS_NETWORK_STATE permission or a
     * ConnectivityManager both stay false. Below API 28 it uses the NetworkInfo calls. From API 28
     * on, any active network counts as connected, and Wi-Fi is read from that network's transport.
     */
    public static void refreshNetworkStatus(Context context) {
        AppPreferences.isConnected = false;
        AppPreferences.onWifi = false;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            final ConnectivityManager connectivityManager =
                    ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo(); //Devuelve la conexión activa
                    AppPreferences.isConnected = networkInfo != null // Comprobamos que exista alguna conexión
                            && networkInfo.isConnected();

                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (networkInfo != null) // Check wifi active
                        AppPreferences.onWifi = networkInfo.isConnected();
                } else {
                    Network nw = connectivityManager.getActiveNetwork();

                    if (nw != null) {
                        AppPreferences.isConnected = true; // Comprobamos que exista alguna conexión

                        NetworkCapabilities nwCapability = connectivityManager.getNetworkCapabilities(nw);
                        if (nwCapability != null) {
                            // Check wifi active
                            AppPreferences.onWifi = nwCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                }
            }
        }
    }

    /**
     * Always stores the index in themeId. It saves the index, applies the theme and resolves the
     * accent only when the resulting style resource differs from themeResId, and returns whether
     * that happened. themeId must index both theme tables.
     */
    public static boolean setThemeId(Context context, int themeId) {
        boolean changed = false;

        AppPreferences.themeId = themeId;
        int newThemeResId;

        if (AppPreferences.useThemeGrayBg == true) {
            newThemeResId = ActivityThemeColors.colorThemesGrayBg[themeId];
        }
        else {
            newThemeResId = ActivityThemeColors.colorThemes[themeId];
        }

        if ((changed = newThemeResId != AppPreferences.themeResId)) {
            AppPreferences.themeResId = newThemeResId;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("themeId", themeId);
            editor.apply();

            context.setTheme(newThemeResId);
            AppPreferences.accentColor = resolveColorAttr(context, R.attr.themeColorAccent);
        }
        return changed;
    }

    public static boolean isArabic(String language) {
        return language.equals("ar");
    }

    /**
     * Folder sort order: 1 by name, 2 by last use, any other value by numTotal, with _id
     * descending breaking ties.
     */
    public static String getFolderOrderBy() {
        return folderOrderby == 1 ? "name ASC, _id DESC"
                : folderOrderby == 2 ? "lastUsed DESC, _id DESC" : "numTotal DESC, _id DESC";
    }

    /**
     * Codes match the option groups the setters use (1, 3, 2 and 18); any other code returns -1.
     */
    public static int getFilterSetting(int code) {
        if (code == 1) {
            return AppPreferences.filterOrderBy;
        } else if (code == 3) {
            return AppPreferences.orderTagsBy;
        } else if (code == 2) {
            return AppPreferences.colorScheme;
        } else if (code == 18) {
            return AppPreferences.gridLayout ? 1 : 0;
        }
        return -1;
    }

    /**
     * nightMode is true for scheme 2, or for scheme 0 when the system configuration reports night.
     * Color names and accentColor are reset only when the value flips.
     */
    public static void updateNightModeState(Context context) {
        boolean lastKnownNightMode = AppPreferences.nightMode;
        AppPreferences.nightMode = (AppPreferences.colorScheme == 2)
                || (AppPreferences.colorScheme == 0
                    && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES);
        if (lastKnownNightMode != AppPreferences.nightMode) {
            NoteColors.resetColorNames();
            AppPreferences.accentColor = resolveColorAttr(context, R.attr.themeColorAccent);
        }
    }

    /**
     * Same format and failure cases as loadPasswordSalt, reading the "appLock" or "private" key.
     */
    static byte[] loadPasswordBytes(Context context, boolean useAppLock) {
        String prefKey = useAppLock ? "appLock" : "private";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String str = preferences.getString(prefKey, "");
        String[] chars = str.split(";");
        byte[] codes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            codes[i] = Byte.parseByte(chars[i]);
        }
        return codes;
    }

    /**
     * Needs purchasedKeys from loadSettings. Feature keys count too, so a bundle owner gets true
     * for each feature the bundle covers.
     */
    public static boolean isPurchased(String productId) {
        return purchasedKeys.contains(productId);
    }

    public static void setLastRating(Context context, int rating) {
        lastRating = rating;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("lastRating", lastRating);
        editor.apply();
    }

    public static boolean isEnglishOrSpanish(Locale locale) {
        return locale.getLanguage().equalsIgnoreCase("en")
                || locale.getLanguage().equalsIgnoreCase("es");
    }

    /**
     * Joins one condition per active media filter with OR, so a note that matches any chosen type
     * passes; with no filter set it returns "". The result has no outer parentheses, so a caller
     * combining it with AND needs to add them. Example: filterNoMedia plus filterVideos gives
     * (n.imgPath IS NULL OR n.imgPath = "") OR (n.mediaType LIKE "%2%").
     */
    public static String getMediaFilterQuery() {
        String query;
        if (filterNoMedia) {
            query = "(n.imgPath IS NULL OR n.imgPath = \"\")";
        } else {
            query = "";
        }
        if (filterOtherMedia) {
            if (!query.isEmpty()) {
                query = query + " OR ";
            }
            query = query + "((n.imgPath IS NOT NULL AND n.imgPath != \"\" AND n.mediaType IS NULL) OR n.mediaType LIKE \"%0%\" OR n.mediaType LIKE \"%3%\")";
        }
        if (filterPhotos) {
            if (!query.isEmpty()) {
                query = query + " OR ";
            }
            // The photo test matches a mediaType of exactly 1, a 1 at the start or end of a pipe
            // list, or "11" anywhere. The other groups match their digits anywhere in the string.
            query = query + "(n.mediaType = 1 OR n.mediaType LIKE \"%|1\" OR n.mediaType LIKE \"1|%\" OR n.mediaType LIKE \"%11%\")";
        }
        if (filterVideos) {
            if (!query.isEmpty()) {
                query = query + " OR ";
            }
            query = query + "(n.mediaType LIKE \"%2%\")";
        }
        if (filterFiles) {
            if (!query.isEmpty()) {
                query = query + " OR ";
            }
            query = query + "(n.mediaType LIKE \"%4%\" OR n.mediaType LIKE \"%5%\")";
        }
        return query;
    }

    /**
     * Never returns null; a null field gives a new empty list that is not stored.
     */
    public static List<String> getSelectedItems(boolean useAlt) {
        List<String> list;
        if (useAlt) {
            list = selectedItemsAlt;
        } else {
            list = selectedItems;
        }
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * With altOnly false both fields end up pointing to the same list, so a change made through
     * one shows in the other.
     */
    public static void setSelectedItems(boolean altOnly, List<String> list) {
        if (altOnly) {
            selectedItemsAlt = list;
        } else {
            selectedItems = list;
            selectedItemsAlt = list;
        }
    }

    /**
     * Stores each byte as a signed decimal joined by ";", so {-3, 12, 0} becomes "-3;12;0". It
     * also sets hasPwd or hasAppLockPwd, in the field and under the key of the same name.
     */
    static void savePasswordBytes(Context context, byte[] passCodes, byte[] saltBytes, boolean useAppLock) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String passCodesText = "";
        String saltText = "";

        for (byte b : passCodes) {
            if (!passCodesText.isEmpty())
                passCodesText += ";";
            passCodesText += String.valueOf((int) b);
        }
        for (byte b : saltBytes) {
            if (!saltText.isEmpty())
                saltText += ";";
            saltText += String.valueOf((int) b);
        }

        if (useAppLock) {
            editor.putString("appLock", passCodesText);
            editor.putString("appLockSalt", saltText);
            editor.putBoolean("hasAppLockPwd", true);
            AppPreferences.hasAppLockPwd = true;
        } else {
            editor.putString("private", passCodesText);
            editor.putString("privateSalt", saltText);
            editor.putBoolean("hasPwd", true);
            AppPreferences.hasPwd = true;
        }
        editor.apply();
    }

    /**
     * Removes the stored bytes and salt. The put after remove in the same editor leaves the flag
     * key stored as false.
     */
    public static void clearPassword(Context context, boolean useAppLock) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (useAppLock) {
            editor.remove("appLock");
            editor.remove("appLockSalt");
            editor.remove("hasAppLockPwd");
            editor.putBoolean("hasAppLockPwd", false);
            AppPreferences.hasAppLockPwd = false;
        } else {
            editor.remove("private");
            editor.remove("privateSalt");
            editor.remove("hasPwd");
            editor.putBoolean("hasPwd", false);
            AppPreferences.hasPwd = false;
        }

        editor.apply();
    }

    /**
     * Keeps the list free of duplicates; needs purchasedKeys from loadSettings.
     */
    public static void addPurchasedKey(String productId) {
        if (!purchasedKeys.contains(productId)) {
            purchasedKeys.add(productId);
        }
    }

    /**
     * Stores a purchase and enables the features included in the purchased product.
     */
    public static void setPurchaseValue(Context context, String productId, String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Each bundle sets its own flag and every feature flag it covers in one chained
        // assignment, then adds each feature key; single products set one flag. An unknown id
        // changes no flag, but its token is still stored with a verifyOnDate below.
        switch (productId) {
            case "d_support":
                AppPreferences.hasSupportPack =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack =
                AppPreferences.hasSharePack =
                AppPreferences.hasColorsPack =
                AppPreferences.hasSectionsPack =
                AppPreferences.hasOnlinePicsPack =
                AppPreferences.hasMosaicsPack =
                AppPreferences.hasTextStylesPack =
                AppPreferences.hasMediaFilesPack =
                AppPreferences.hasCustomOrderPack =
                AppPreferences.hasSubfoldersPack =
                AppPreferences.hasFolderStylingPack =
                AppPreferences.hasPrintPdfPack =
                AppPreferences.hasAppLockPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey("p_share");
                addPurchasedKey("p_colors");
                addPurchasedKey("p_sections");
                addPurchasedKey("p_online_pictures");
                addPurchasedKey("p_mosaics");
                addPurchasedKey("p_text_styles");
                addPurchasedKey("p_media_files");
                addPurchasedKey("p_custom_order");
                addPurchasedKey("p_subfolders");
                addPurchasedKey("p_folder_styling");
                addPurchasedKey("p_applock");
                addPurchasedKey("p_print_pdf");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);

                // These keys take effect on the next loadSettings; promo68Active and
                // preFolderStyling keep their current values in this run.
                editor.putBoolean("cagada68", false);
                editor.putBoolean("preFolderStyling", false);
                break;

            case "p_pack6":
                AppPreferences.hasPack6 =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack =
                AppPreferences.hasSharePack =
                AppPreferences.hasColorsPack =
                AppPreferences.hasSectionsPack =
                AppPreferences.hasOnlinePicsPack =
                AppPreferences.hasMosaicsPack =
                AppPreferences.hasTextStylesPack =
                AppPreferences.hasMediaFilesPack =
                AppPreferences.hasCustomOrderPack =
                AppPreferences.hasSubfoldersPack =
                AppPreferences.hasFolderStylingPack =
                AppPreferences.hasPrintPdfPack =
                AppPreferences.hasAppLockPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey("p_share");
                addPurchasedKey("p_colors");
                addPurchasedKey("p_sections");
                addPurchasedKey("p_online_pictures");
                addPurchasedKey("p_mosaics");
                addPurchasedKey("p_text_styles");
                addPurchasedKey("p_media_files");
                addPurchasedKey("p_custom_order");
                addPurchasedKey("p_subfolders");
                addPurchasedKey("p_folder_styling");
                addPurchasedKey("p_applock");
                addPurchasedKey("p_print_pdf");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);

                editor.putBoolean("cagada68", false);
                editor.putBoolean("preFolderStyling", false);
                break;

            case "p_pack5":
                AppPreferences.hasPack5 =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack =
                AppPreferences.hasSharePack =
                AppPreferences.hasColorsPack =
                AppPreferences.hasSectionsPack =
                AppPreferences.hasOnlinePicsPack =
                AppPreferences.hasMosaicsPack =
                AppPreferences.hasTextStylesPack =
                AppPreferences.hasMediaFilesPack =
                AppPreferences.hasCustomOrderPack =
                AppPreferences.hasSubfoldersPack =
                AppPreferences.hasFolderStylingPack = true;

                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey("p_share");
                addPurchasedKey("p_colors");
                addPurchasedKey("p_sections");
                addPurchasedKey("p_online_pictures");
                addPurchasedKey("p_mosaics");
                addPurchasedKey("p_text_styles");
                addPurchasedKey("p_media_files");
                addPurchasedKey("p_custom_order");
                addPurchasedKey("p_subfolders");
                addPurchasedKey("p_folder_styling");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);

                editor.putBoolean("cagada68", false);
                editor.putBoolean("preFolderStyling", false);
                break;

            case "p_pack4":
                AppPreferences.hasPack4 =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack =
                AppPreferences.hasSharePack =
                AppPreferences.hasColorsPack =
                AppPreferences.hasSectionsPack =
                AppPreferences.hasOnlinePicsPack =
                AppPreferences.hasMosaicsPack =
                AppPreferences.hasTextStylesPack =
                AppPreferences.hasMediaFilesPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey("p_share");
                addPurchasedKey("p_colors");
                addPurchasedKey("p_sections");
                addPurchasedKey("p_online_pictures");
                addPurchasedKey("p_mosaics");
                addPurchasedKey("p_text_styles");
                addPurchasedKey("p_media_files");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);

                editor.putBoolean("cagada68", false);
                break;

            case "p_pack3":
                AppPreferences.hasPack3 =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack =
                AppPreferences.hasSharePack =
                AppPreferences.hasColorsPack =
                AppPreferences.hasSectionsPack =
                AppPreferences.hasOnlinePicsPack =
                AppPreferences.hasMosaicsPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey("p_share");
                addPurchasedKey("p_colors");
                addPurchasedKey("p_sections");
                addPurchasedKey("p_online_pictures");
                addPurchasedKey("p_mosaics");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_pack2":
                AppPreferences.hasPack2 =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack =
                AppPreferences.hasSharePack =
                AppPreferences.hasColorsPack =
                AppPreferences.hasSectionsPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey("p_share");
                addPurchasedKey("p_colors");
                addPurchasedKey("p_sections");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_pack1":
                AppPreferences.hasPack2 =
                AppPreferences.hasMediaPack =
                AppPreferences.hasSearchPack =
                AppPreferences.hasPrivatePack =
                AppPreferences.hasBackupPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_private");
                addPurchasedKey("p_search");
                addPurchasedKey("p_backup");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_minipack_media1":
                AppPreferences.hasMediaPack =
                AppPreferences.hasOnlinePicsPack =
                AppPreferences.hasMediaFilesPack = true;
                addPurchasedKey("p_mmedia");
                addPurchasedKey("p_online_pictures");
                addPurchasedKey("p_media_files");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_minipack_notecustom1":
                AppPreferences.hasSectionsPack =
                AppPreferences.hasMosaicsPack =
                AppPreferences.hasTextStylesPack = true;
                addPurchasedKey("p_sections");
                addPurchasedKey("p_mosaics");
                addPurchasedKey("p_text_styles");
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_mmedia":
                AppPreferences.hasMediaPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_private":
                AppPreferences.hasPrivatePack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_search":
                AppPreferences.hasSearchPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_backup":
                AppPreferences.hasBackupPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_share":
                AppPreferences.hasSharePack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_colors":
                AppPreferences.hasColorsPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_sections":
                AppPreferences.hasSectionsPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_online_pictures":
                AppPreferences.hasOnlinePicsPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_mosaics":
                AppPreferences.hasMosaicsPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_text_styles":
                AppPreferences.hasTextStylesPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_media_files":
                AppPreferences.hasMediaFilesPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_custom_order":
                AppPreferences.hasCustomOrderPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_subfolders":
                AppPreferences.hasSubfoldersPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_folder_styling":
                AppPreferences.hasFolderStylingPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_applock":
                AppPreferences.hasAppLockPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;

            case "p_print_pdf":
                AppPreferences.hasPrintPdfPack = true;
                addPurchasedKey(productId);
                purchaseValues.put(productId, token);
                break;
        }

        editor.putString(productId, token);
        // loadSettings compares this date key with today to decide when premium counts as verified
        // and when validation is forced again.
        editor.putInt("verifyOnDate", NoteUtils.shiftDateKey(0, 3,0));
        editor.apply();
    }

    /**
     * Acts only when autoBackup is on. It reloads autoBackup from "autoBackupDbOk" with default
     * true, so a stored false turns it off and marks a backup due. Otherwise it compares the
     * database change time with the last backup plus the interval, and allows a three-day margin
     * before offline mode. autoBackupDuePrev takes the result on every path.
     */
    public static void checkAutoBackup(Context context) {

        if (AppPreferences.autoBackup) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            AppPreferences.autoBackup = preferences.getBoolean("autoBackupDbOk", true);
            AppPreferences.wifiOnlyBackup = preferences.getBoolean("wifiOnlyBackup", true);
            AppPreferences.autoBackupDue = !AppPreferences.autoBackup;

            if (AppPreferences.autoBackup) {
                long dbTimeStamp = DriveBackupManager.getDbModifiedTime();
                // With no stored backup time, the database time itself is used, so the first check
                // after enabling finds nothing due.
                AppPreferences.lastAutobackupDate = preferences.getLong("lastAutobackupDBdate", dbTimeStamp);

                // Built here on first use; maybeAutoBackup relies on this having run.
                if (backupIntervals == null)
                    backupIntervals = new long[]{
                            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.HOURS),
                            TimeUnit.MILLISECONDS.convert(6L, TimeUnit.HOURS),
                            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS),
                    };

                long minutes = backupIntervals[AppPreferences.backupFreqOption];

                if (dbTimeStamp > AppPreferences.lastAutobackupDate + minutes) {

                    AppPreferences.backupDue = true;

                    refreshNetworkStatus(context);

                    if (!isConnected && !AppPreferences.backupBlockedByNetwork
                            && dbTimeStamp > AppPreferences.lastAutobackupDate
                                    + minutes
                                    + TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS)) {
                        AppPreferences.offlineMode = true;
                        AppPreferences.autoBackupDue = true;
                    }
                }
            }
        }
        AppPreferences.autoBackupDuePrev = AppPreferences.autoBackupDue;
    }

    /**
     * Looks the attribute up in the context's current theme and reads it through
     * obtainStyledAttributes. A missing color gives -1, which as ARGB is opaque white, and the
     * TypedArray is recycled before returning.
     */
    public static int resolveColorAttr(Context context, int colorAttr) {
        int colorRes;
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, typedValue, true);
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[] { colorAttr });
        colorRes = arr.getColor(0, -1);
        arr.recycle();
        return colorRes;
    }

    /**
     * Switches the context to the given theme to read one color, then sets it to
     * AppPreferences.themeResId, not to whatever theme the context had before.
     */
    public static int resolveColorAttrInTheme(Context context, int themeResId, int colorAttr) {
        int colorRes;
        TypedValue typedValue = new TypedValue();
        context.setTheme(themeResId);
        context.getTheme().resolveAttribute(colorAttr, typedValue, true);
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[] { colorAttr });
        colorRes = arr.getColor(0, -1);
        arr.recycle();
        context.setTheme(AppPreferences.themeResId);
        return colorRes;
    }

    /**
     * Changes the resources' locale and the JVM default locale through Configuration.locale and
     * updateConfiguration. It then reloads date formats and string arrays so that labels use the
     * new language.
     */
    public static void setAppLanguage(Context context, String langCode) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = new Locale(langCode);
        Locale.setDefault(conf.locale);
        resources.updateConfiguration(conf, dm);

        NoteUtils.initDateFormats();
        loadStringArrays(context);
    }

    /**
     * Counts 2 to 5 each get their own table; every other count, including 0, 1 and 7 or more,
     * falls through to the six-photo table.
     */
    public static int[] getLayoutIconSet(int photoCount) {
        int[] icons;
        switch (photoCount) {
            case 2:
                icons = layout2Icons;
                break;
            case 3:
                icons = layout3Icons;
                break;
            case 4:
                icons = layout4Icons;
                break;
            case 5:
                icons = layout5Icons;
                break;
            default:
            case 6:
                icons = layout6Icons;
        }
        return icons;
    }

    /**
     * @param photoCount number of photos in the mosaic
     * @param code       mosaic style code; its first char is the layout index counted from 'a'
     * @return drawable resource of the layout icon
     */
    public static int getLayoutIconForCode(int photoCount, String code) {
        if (code == null || code.isEmpty())
            code = mosaicCodeOn;

        // Example: code "c" with 3 photos gives index 2, ic_img_layout_3c. Indexes below 0 are
        // raised to 0, but there is no upper limit, so the first character must stay within the
        // table: at most 'c' for 2 photos and 'o' for the six-photo set.
        int n = ((int) code.charAt(0)) - mosaicCodeBase;
        if (n < 0) n = 0;
        int[] ico = getLayoutIconSet(photoCount);
        return ico[n];
    }

    public static boolean isRtlLanguage(Locale locale) {
        return (locale.getLanguage().equalsIgnoreCase("pt")
                || locale.getLanguage().equalsIgnoreCase("fr")
                || locale.getLanguage().equalsIgnoreCase("de")
                || locale.getLanguage().equalsIgnoreCase("el")
                || locale.getLanguage().equalsIgnoreCase("it")
                || locale.getLanguage().equalsIgnoreCase("in")
                || locale.getLanguage().equalsIgnoreCase("ru")
                || locale.getLanguage().equalsIgnoreCase("ar")
                || locale.getLanguage().equalsIgnoreCase("vi")
        );
    }

    /**
     * After this call getMediaFilterQuery returns "".
     */
    public static void resetFilterFlags() {
        AppPreferences.filterNoMedia = false;
        AppPreferences.filterOtherMedia = false;
        AppPreferences.filterPhotos = false;
        AppPreferences.filterVideos = false;
        AppPreferences.filterFiles = false;
    }

    /**
     * Migrates purchases stored by older versions and clears purchases
     * registered with invalidated orders.
     */
    private static void migrateLegacyPurchases(int lastVersionInstalled, SharedPreferences preferences,
                                               SharedPreferences.Editor editor) {
        // Records from 68 recompute the flags without pack5 and pack6. The promotion is granted
        // unless both the support and pack4 tokens exist; it is stored under "cagada68" and
        // premiumVerified is cleared.
        if (lastVersionInstalled == 68) {
            String val_support = preferences.getString("d_support", "");
            AppPreferences.hasSupportPack = !val_support.isEmpty();
            purchaseValues.put("d_support", val_support);
            if (AppPreferences.hasSupportPack)
                purchasedKeys.add("d_support");

            if (AppPreferences.hasPack4 = !preferences.getString("p_pack4", "").isEmpty())
                purchasedKeys.add("p_pack4");

            boolean promoGranted = false;
            if (!AppPreferences.hasSupportPack || !AppPreferences.hasPack4) {
                AppPreferences.promo68Granted = true;
                AppPreferences.premiumVerified = false;
                editor.putBoolean("cagada68", true);
                promoGranted = true;
            }

            String val_pack3 = preferences.getString("p_pack3", "");
            AppPreferences.hasPack3 = !val_pack3.isEmpty();
            purchaseValues.put("p_pack3", val_pack3);
            if (AppPreferences.hasPack3) purchasedKeys.add("p_pack3");

            String val_pack2 = preferences.getString("p_pack2", "");
            AppPreferences.hasPack2 = !val_pack2.isEmpty();
            purchaseValues.put("p_pack2", val_pack2);
            if (AppPreferences.hasPack2) purchasedKeys.add("p_pack2");

            String val_pack1 = preferences.getString("p_pack1", "");
            AppPreferences.hasPack1 = !val_pack1.isEmpty();
            purchaseValues.put("p_pack1", val_pack1);
            if (AppPreferences.hasPack1) purchasedKeys.add("p_pack1");

            String val_minipack_media1 = preferences.getString("p_minipack_media1", "");
            boolean hasMinipackMedia = !val_minipack_media1.isEmpty();
            purchaseValues.put("p_minipack_media1", val_minipack_media1);
            if (hasMinipackMedia) purchasedKeys.add("p_minipack_media1");

            String val_minipack_notecustom1 = preferences.getString("p_minipack_notecustom1", "");
            boolean hasMinipackNoteCustom = !val_minipack_notecustom1.isEmpty();
            purchaseValues.put("p_minipack_notecustom1", val_minipack_notecustom1);
            if (hasMinipackNoteCustom) purchasedKeys.add("p_minipack_notecustom1");

            String val_mmedia = preferences.getString("p_mmedia", "");
            AppPreferences.hasMediaPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || hasMinipackMedia
                    || !val_mmedia.isEmpty();
            purchaseValues.put("p_mmedia", val_mmedia);
            // A feature that is not owned is granted by storing the token "promo68". Private notes
            // get it only if a password exists, and backups only after a first backup.
            if (!AppPreferences.hasMediaPack && promoGranted) {
                AppPreferences.hasMediaPack = true;
                editor.putString("p_mmedia", "promo68");
            }
            purchasedKeys.add("p_mmedia");

            String val_private = preferences.getString("p_private", "");
            AppPreferences.hasPrivatePack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || !val_private.isEmpty();
            purchaseValues.put("p_private", val_private);
            if (!AppPreferences.hasPrivatePack && AppPreferences.hasPwd && promoGranted) {
                AppPreferences.hasPrivatePack = true;
                editor.putString("p_private", "promo68");
            }
            if (AppPreferences.hasPrivatePack) purchasedKeys.add("p_private");

            String val_search = preferences.getString("p_search", "");
            AppPreferences.hasSearchPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || !val_search.isEmpty();
            purchaseValues.put("p_search", val_search);
            if (!AppPreferences.hasSearchPack && promoGranted) {
                AppPreferences.hasSearchPack = true;
                editor.putString("p_search", "promo68");
            }
            purchasedKeys.add("p_search");

            String val_backup = preferences.getString("p_backup", "");
            AppPreferences.hasBackupPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || AppPreferences.hasPack1
                    || !val_backup.isEmpty();
            purchaseValues.put("p_backup", val_backup);
            AppPreferences.firstBackup = preferences.getBoolean("firstBackup", true);
            if (!AppPreferences.hasBackupPack && !AppPreferences.firstBackup && promoGranted) {
                AppPreferences.hasBackupPack = true;
                editor.putString("p_backup", "promo68");
            }
            if (AppPreferences.hasBackupPack) purchasedKeys.add("p_backup");

            String val_share = preferences.getString("p_share", "");
            AppPreferences.hasSharePack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || !val_share.isEmpty();
            purchaseValues.put("p_share", val_share);
            if (!AppPreferences.hasSharePack && promoGranted) {
                AppPreferences.hasSharePack = true;
                editor.putString("p_share", "promo68");
            }
            purchasedKeys.add("p_share");

            String val_colors = preferences.getString("p_colors", "");
            AppPreferences.hasColorsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || !val_colors.isEmpty();
            purchaseValues.put("p_colors", val_colors);
            if (!AppPreferences.hasColorsPack && promoGranted) {
                AppPreferences.hasColorsPack = true;
                editor.putString("p_colors", "promo68");
            }
            purchasedKeys.add("p_colors");

            String val_sections = preferences.getString("p_sections", "");
            AppPreferences.hasSectionsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || AppPreferences.hasPack2
                    || hasMinipackNoteCustom
                    || !val_sections.isEmpty();
            purchaseValues.put("p_sections", val_sections);
            if (!AppPreferences.hasSectionsPack && promoGranted) {
                AppPreferences.hasSectionsPack = true;
                editor.putString("p_sections", "promo68");
            }
            purchasedKeys.add("p_sections");

            String val_online_pics = preferences.getString("p_online_pictures", "");
            AppPreferences.hasOnlinePicsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || hasMinipackMedia
                    || !val_online_pics.isEmpty();
            purchaseValues.put("p_online_pictures", val_online_pics);
            if (!AppPreferences.hasOnlinePicsPack && promoGranted) {
                AppPreferences.hasOnlinePicsPack = true;
                editor.putString("p_online_pictures", "promo68");
            }
            purchasedKeys.add("p_online_pictures");

            String val_mosaics = preferences.getString("p_mosaics", "");
            AppPreferences.hasMosaicsPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || AppPreferences.hasPack3
                    || hasMinipackNoteCustom
                    || !val_mosaics.isEmpty();
            purchaseValues.put("p_mosaics", val_mosaics);
            if (!AppPreferences.hasMosaicsPack && promoGranted) {
                AppPreferences.hasMosaicsPack = true;
                editor.putString("p_mosaics", "promo68");
            }
            purchasedKeys.add("p_mosaics");

            String val_text_styles = preferences.getString("p_text_styles", "");
            AppPreferences.hasTextStylesPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || hasMinipackNoteCustom
                    || !val_text_styles.isEmpty();
            purchaseValues.put("p_text_styles", val_text_styles);
            if (!AppPreferences.hasTextStylesPack && promoGranted) {
                AppPreferences.hasTextStylesPack = true;
                editor.putString("p_text_styles", "promo68");
            }
            purchasedKeys.add("p_text_styles");

            String val_media_files = preferences.getString("p_media_files", "");
            AppPreferences.hasMediaFilesPack = AppPreferences.hasSupportPack
                    || AppPreferences.hasPack4
                    || hasMinipackMedia
                    || !val_media_files.isEmpty();
            purchaseValues.put("p_media_files", val_media_files);
            if (!AppPreferences.hasMediaFilesPack && promoGranted) {
                AppPreferences.hasMediaFilesPack = true;
                editor.putString("p_media_files", "promo68");
            }
            purchasedKeys.add("p_media_files");
        }

        // Each version gate below looks in the stored tokens for the order identifiers it lists. A
        // match blanks that token and sets needsValidatePurchases, which makes loadSettings reset
        // the pack flags. The reads use the preferences as they were before this editor is
        // applied.
        if (lastVersionInstalled < 88) {
            String val_support = preferences.getString("d_support", "");
            if (val_support.contains("GPA.0000-0000-0000-00001") || val_support.contains("GPA.0000-0000-0000-00002")
                    || val_support.contains("GPA.0000-0000-0000-00003")) {
                editor.putString("d_support", "");
                AppPreferences.needsValidatePurchases = true;
            }
            String val_pack5 = preferences.getString("p_pack5", "");
            if (val_pack5.contains("GPA.0000-0000-0000-00004") || val_pack5.contains("GPA.0000-0000-0000-00005")
                    || val_pack5.contains("GPA.0000-0000-0000-00006")) {
                editor.putString("p_pack5", "");
                AppPreferences.needsValidatePurchases = true;
            }
            String val_pack4 = preferences.getString("p_pack4", "");
            if (val_pack4.contains("GPA.0000-0000-0000-00007") || val_pack4.contains("GPA.0000-0000-0000-00008 ")) {
                editor.putString("p_pack4", "");
                AppPreferences.needsValidatePurchases = true;
            }
            String val_sections = preferences.getString("p_sections", "");
            if (val_sections.contains("GPA.0000-0000-0000-00009") || val_sections.contains("GPA.0000-0000-0000-00010")) {
                editor.putString("p_sections", "");
                AppPreferences.needsValidatePurchases = true;
            }
            String val_online_pics = preferences.getString("p_online_pictures", "");
            if (val_online_pics.contains("GPA.0000-0000-0000-00011") || val_online_pics.contains("GPA.0000-0000-0000-00012")) {
                editor.putString("p_online_pictures", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_text_styles", "").contains("GPA.0000-0000-0000-00013")) {
                editor.putString("p_text_styles", "");
                AppPreferences.needsValidatePurchases = true;
            }
            String val_media_files = preferences.getString("p_media_files", "");
            if (val_media_files.contains("GPA.0000-0000-0000-00014") || val_media_files.contains("GPA.0000-0000-0000-00015")) {
                editor.putString("p_media_files", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_mmedia", "").contains("GPA.0000-0000-0000-00015")) {
                editor.putString("p_mmedia", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_private", "").contains("GPA.0000-0000-0000-00016")) {
                editor.putString("p_private", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
        if (lastVersionInstalled < 90) {
            String val_support = preferences.getString("d_support", "");
            if (val_support.contains("GPA.0000-0000-0000-00017") || val_support.contains("GPA.0000-0000-0000-00018")) {
                editor.putString("d_support", "");
                AppPreferences.needsValidatePurchases = true;
            }
            String val_pack5 = preferences.getString("p_pack5", "");
            if (val_pack5.contains("GPA.0000-0000-0000-00019") || val_pack5.contains("GPA.0000-0000-0000-00020")
                    || val_pack5.contains("GPA.0000-0000-0000-00021") || val_pack5.contains("GPA.0000-0000-0000-00022")) {
                editor.putString("p_pack5", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_share", "").contains("GPA.0000-0000-0000-00023")) {
                editor.putString("p_share", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_media_files", "").contains("GPA.0000-0000-0000-00024")) {
                editor.putString("p_media_files", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
        if (lastVersionInstalled < 93 && preferences.getString("p_text_styles", "").contains("GPA.0000-0000-0000-00025")) {
            editor.putString("p_text_styles", "");
            AppPreferences.needsValidatePurchases = true;
        }
        if (lastVersionInstalled < 97) {
            if (preferences.getString("p_pack5", "").contains("GPA.0000-0000-0000-00026")) {
                editor.putString("p_pack5", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_minipack_notecustom1", "").contains("GPA.0000-0000-0000-00027")) {
                editor.putString("p_minipack_notecustom1", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_sections", "").contains("GPA.0000-0000-0000-00028")) {
                editor.putString("p_sections", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_mosaics", "").contains("GPA.0000-0000-0000-00029")) {
                editor.putString("p_mosaics", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
        if (lastVersionInstalled < 99) {
            if (preferences.getString("p_pack5", "").contains("GPA.0000-0000-0000-00030")) {
                editor.putString("p_pack5", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_minipack_notecustom1", "").contains("GPA.0000-0000-0000-00031")) {
                editor.putString("p_minipack_notecustom1", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_backup", "").contains("GPA.0000-0000-0000-00032")) {
                editor.putString("p_backup", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_search", "").contains("GPA.0000-0000-0000-00033")) {
                editor.putString("p_search", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_private", "").contains("GPA.0000-0000-0000-00034")) {
                editor.putString("p_private", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
        if (lastVersionInstalled < 101 && preferences.getString("p_share", "").contains("GPA.0000-0000-0000-00035")) {
            editor.putString("p_share", "");
            AppPreferences.needsValidatePurchases = true;
        }
        if (lastVersionInstalled < 103) {
            if (preferences.getString("p_pack5", "").contains("GPA.0000-0000-0000-00036")) {
                editor.putString("p_pack5", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("d_support", "").contains("GPA.0000-0000-0000-00037")) {
                editor.putString("d_support", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
        if (lastVersionInstalled < 105) {
            if (preferences.getString("p_pack6", "").contains("GPA.0000-0000-0000-00038")) {
                editor.putString("p_pack6", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_print_pdf", "").contains("GPA.0000-0000-0000-00039")) {
                editor.putString("p_print_pdf", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
        // The gates add up: a record of 100, for example, runs those for below 101, 103, 105 and
        // 111.
        if (lastVersionInstalled < 111) {
            if (preferences.getString("d_support", "").contains("GPA.0000-0000-0000-00040")) {
                editor.putString("d_support", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_print_pdf", "").contains("GPA.0000-0000-0000-00041")) {
                editor.putString("p_print_pdf", "");
                AppPreferences.needsValidatePurchases = true;
            }
            if (preferences.getString("p_subfolders", "").contains("GPA.0000-0000-0000-00042")) {
                editor.putString("p_subfolders", "");
                AppPreferences.needsValidatePurchases = true;
            }
        }
    }

    /**
     * Promotion features and an upgrade's folder styling survive, because applyPromoDefaults runs
     * after the list is emptied.
     */
    public static void clearPurchases() {
        AppPreferences.purchasedKeys = new ArrayList<>();
        applyPromoDefaults();
    }

    /**
     * Reads only the system configuration and ignores colorScheme; an undefined night mode counts
     * as day.
     */
    public static boolean isNightMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme
                return false;
            case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
                return true;
            default:
                return false;
        }
    }

    /**
     * Called by loadSettings and setAppLanguage, so these labels follow the current language.
     */
    private static void loadStringArrays(Context context) {
        orderByLabels = context.getResources().getStringArray(R.array.order_by_labels);
        backupFreqLabels = context.getResources().getStringArray(R.array.backup_freq_labels);
        fontNamesDisplay = Arrays.asList(context.getResources().getStringArray(R.array.font_names_display));
    }

    /**
     * orderTagsBy must be a valid index once the array is loaded.
     */
    public static String getTagOrderQuery() {
        return tagOrderQueries != null ? tagOrderQueries[orderTagsBy] : "";
    }

    /**
     * Uses the flags from the last refreshNetworkStatus without refreshing them. With
     * wifiOnlyBackup only Wi-Fi counts, so being on mobile data returns false and sets
     * offlineMode.
     */
    public static boolean isNetworkAvailable() {
        boolean hasConnexionAvailable = AppPreferences.isConnected;

        if (AppPreferences.wifiOnlyBackup) {
            hasConnexionAvailable = AppPreferences.onWifi;
        }
        AppPreferences.offlineMode = !hasConnexionAvailable;

        return hasConnexionAvailable;
    }

    /**
     * For inputs of zero or more the result is at least 1000, the range that setLongPref stores
     * under the number itself and follows with a widget refresh.
     */
    public static int addCodeOffset(int color) {
        return color + 1000;
    }
}
