/*
 * Runs the premium store screen: it shows one row per in-app product with a price label or an
 * owned icon, and talks to Google Play Billing to load prices, launch purchases and record owned
 * products. onCreate inflates the layout, binds views and builds the billing client. Each onResume
 * connects if not connected; a successful connection either revalidates and refreshes local
 * purchase records or queries details for unowned products, and each response fills a price label.
 * Purchases are stored in AppPreferences as semicolon-joined strings, which the consume, refresh,
 * copy and sync paths all read or write in the same field order. The static syncPurchasesFromStore
 * repeats the recording step without any UI.
 */
package com.belrafen.notes;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.PremiumUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityPremium extends ActivityTabManager implements PurchasesUpdatedListener {

    /**
     * Lets anonymous listeners and runnables pass this activity as a Context without writing
     * ActivityPremium.this.
     */
    ActivityPremium activity = this;
    /**
     * Becomes true only when billing setup reports OK and false again on service disconnect. While
     * it is false, onResume reconnects and purchase() refuses to launch a flow.
     */
    boolean purchased = false;
    /**
     * Rebuilt on each querySkuDetails call from every known product not yet recorded as purchased.
     */
    List<String> pendingSkus = new ArrayList<>();
    /**
     * Store details keyed by SKU. purchase() can launch a flow only for SKUs present here. Entries
     * are added but never removed, and onResume re-queries only while the map is empty.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Reused for every query; each call overwrites its SKU list and type before building.
     */
    SkuDetailsParams.Builder skuQueryBuilder = SkuDetailsParams.newBuilder();
    BillingClient billingClient;
    /**
     * Counts USER_CANCELED results seen while resumed. Only the second and third cancellations
     * show a toast; later ones show nothing because the count keeps rising.
     */
    int errorCount = 0;
    /**
     * True when the launching intent carried a FROM_DIALOG extra. It makes back finish this
     * activity instead of using the tab manager's back handling.
     */
    boolean fromDialog = false;
    /**
     * Incremented by short taps on the premium title and never reset. The reset gesture therefore
     * works only while exactly three taps have been made.
     */
    int titleTapCount = 0;
    /**
     * Row shown when setup reports BILLING_UNAVAILABLE, and hidden on a successful setup.
     */
    View warningView;
    /**
     * Starts true, meaning a connection-error toast may still be shown. The first other failure
     * while resumed shows one toast and clears the flag, and a later OK setup sets it again so a
     * future failure can toast once more.
     */
    boolean connectionErrorShown = true;
    /**
     * Starts true so that billing results arriving before the first onResume show no toasts;
     * onPause and onResume toggle it.
     */
    boolean paused = true;
    /**
     * Guards the one-time typeface setup and promo hiding in onResume.
     */
    boolean firstResume = true;
    View promoView;
    View mediaView;
    View searchView;
    View privateView;
    View backupView;
    View packView;
    View loveView;
    View colorsView;
    View sectionsView;
    View shareView;
    View onlinePicsView;
    View mosaicsView;
    View textStylesView;
    View mediaFilesView;
    View minipackMediaView;
    View minipackNotecustomView;
    View customOrderView;
    View folderStylingView;
    View subfoldersView;
    View pdfView;
    View applockView;
    TextView priceMedia;
    TextView priceSearch;
    TextView pricePrivate;
    TextView priceBackup;
    TextView pricePack;
    TextView priceLove;
    TextView priceColors;
    TextView priceSections;
    TextView priceShare;
    TextView priceOnlinePics;
    TextView priceMosaics;
    TextView priceTextStyles;
    TextView priceMediaFiles;
    TextView priceMinipackMedia;
    TextView priceMinipackNotecustom;
    TextView priceCustomOrder;
    TextView priceFolderStyling;
    TextView priceSubfolders;
    TextView pricePdf;
    TextView priceApplock;

    /**
     * Consumes every recorded purchase that has a token and wipes the local records. When the last
     * pending token is confirmed consumed, it shows a RESET toast and re-reads purchases from the
     * store. If no record has a token, nothing is consumed and no toast or refresh follows.
     */
    private void consumeAllPurchases() {
        // Holds tokens still awaiting a consume response. The listener removes each token
        // confirmed with OK, and the refresh runs only when the set drains to empty, so a non-OK
        // response for any token leaves the refresh unrun.
        final HashSet<String> pendingTokens = new HashSet<>();
        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    pendingTokens.remove(purchaseToken);
                    if (pendingTokens.isEmpty()) {
                        Toast.makeText(activity, "RESET", Toast.LENGTH_SHORT).show();
                        refreshPurchases(false);
                    }
                }
            }
        };
        // Records have the form "sku;orderId;time;token;signature;". For example,
        // "p_search;A1;100;tk;sg;" splits into five parts with parts[3] = "tk". Records with three
        // or fewer parts, or with an empty token, are skipped.
        for (String sku : AppPreferences.getPurchasedKeys()) {
            String data = AppPreferences.purchaseValues.get(sku);
            if (data != null && !data.isEmpty()) {
                String[] parts = data.split(";");
                if (parts.length > 3) {
                    String token = parts[3];
                    if (!token.isEmpty()) {
                        // The token is put in the set before its consume starts, so its response
                        // always has an entry to remove.
                        pendingTokens.add(token);
                        billingClient.consumeAsync(token, consumeListener);
                    }
                }
            }
        }
        // Local records are cleared at once rather than after the consume responses arrive. The
        // later refresh then records whatever the store's purchase query returns.
        AppPreferences.clearPurchases();
    }

    /**
     * Looks up every product row and price label in the inflated body and wires long-press copying
     * of order data. It also labels an owned legacy pack, sets the title reset gesture and the
     * version-specific descriptions, and then shows owned icons. Every lookup targets the premium
     * layout, so this must run after the stub is inflated in onCreate.
     */
    private void bindViews() {

        // When updateScreenMetrics returns true and the header layout has a title view, the header
        // title replaces the in-body premium title and the header icon acts as back.
        if (updateScreenMetrics()) {
            TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
            if (headerTitle != null) {
                findViewById(R.id.premium_title).setVisibility(View.GONE);
                headerTitle.setText(R.string.config_premium);

                View icon = findViewById(R.id.icon_header_button);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }

        // bind views
        warningView = findViewById(R.id.premium_warning);
        mediaView = findViewById(R.id.premium_media);
        searchView = findViewById(R.id.premium_search);
        privateView = findViewById(R.id.premium_private);
        backupView = findViewById(R.id.premium_backup);
        packView = findViewById(R.id.premium_pack);
        loveView = findViewById(R.id.premium_love);
        colorsView = findViewById(R.id.premium_colors);
        sectionsView = findViewById(R.id.premium_sections);
        shareView = findViewById(R.id.premium_share);
        onlinePicsView = findViewById(R.id.premium_online_pics);
        mosaicsView = findViewById(R.id.premium_mosaics);
        textStylesView = findViewById(R.id.premium_text_styles);
        mediaFilesView = findViewById(R.id.premium_media_files);
        minipackMediaView = findViewById(R.id.premium_minipack_media);
        minipackNotecustomView = findViewById(R.id.premium_minipack_notecustom);
        customOrderView = findViewById(R.id.premium_custom_order);
        folderStylingView = findViewById(R.id.premium_folder_styling);
        subfoldersView = findViewById(R.id.premium_subfolders);
        applockView = findViewById(R.id.premium_applock);
        pdfView = findViewById(R.id.premium_pdf);
        priceMedia = (TextView) findViewById(R.id.premium_price_media);
        priceSearch = (TextView) findViewById(R.id.premium_price_search);
        pricePrivate = (TextView) findViewById(R.id.premium_price_private);
        priceBackup = (TextView) findViewById(R.id.premium_price_backup);
        priceLove = (TextView) findViewById(R.id.premium_price_love);
        pricePack = (TextView) findViewById(R.id.premium_price_pack);
        priceColors = (TextView) findViewById(R.id.premium_price_colors);
        priceSections = (TextView) findViewById(R.id.premium_price_sections);
        priceShare = (TextView) findViewById(R.id.premium_price_share);
        priceOnlinePics = (TextView) findViewById(R.id.premium_price_online_pics);
        priceMosaics = (TextView) findViewById(R.id.premium_price_mosaics);
        priceTextStyles = (TextView) findViewById(R.id.premium_price_text_styles);
        priceMediaFiles = (TextView) findViewById(R.id.premium_price_media_files);
        priceMinipackMedia = (TextView) findViewById(R.id.premium_price_minipack_media);
        priceMinipackNotecustom = (TextView) findViewById(R.id.premium_price_minipack_notecustom);
        priceCustomOrder = (TextView) findViewById(R.id.premium_price_custom_order);
        priceFolderStyling = (TextView) findViewById(R.id.premium_price_folder_styling);
        priceSubfolders = (TextView) findViewById(R.id.premium_price_subfolders);
        priceApplock = (TextView) findViewById(R.id.premium_price_applock);
        pricePdf = (TextView) findViewById(R.id.premium_price_pdf);

        // One listener serves all rows. Each row's tag holds its SKU, which selects the stored
        // record whose order data gets copied.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                copyOrderToClipboard((String) view.getTag());
                return true;
            }
        };
        mediaView.setOnLongClickListener(longClickListener);
        privateView.setOnLongClickListener(longClickListener);
        searchView.setOnLongClickListener(longClickListener);
        backupView.setOnLongClickListener(longClickListener);
        packView.setOnLongClickListener(longClickListener);
        loveView.setOnLongClickListener(longClickListener);
        shareView.setOnLongClickListener(longClickListener);
        colorsView.setOnLongClickListener(longClickListener);
        sectionsView.setOnLongClickListener(longClickListener);
        onlinePicsView.setOnLongClickListener(longClickListener);
        mosaicsView.setOnLongClickListener(longClickListener);
        textStylesView.setOnLongClickListener(longClickListener);
        mediaFilesView.setOnLongClickListener(longClickListener);
        minipackMediaView.setOnLongClickListener(longClickListener);
        minipackNotecustomView.setOnLongClickListener(longClickListener);
        customOrderView.setOnLongClickListener(longClickListener);
        folderStylingView.setOnLongClickListener(longClickListener);
        subfoldersView.setOnLongClickListener(longClickListener);
        applockView.setOnLongClickListener(longClickListener);
        pdfView.setOnLongClickListener(longClickListener);

        // Owning any older pack reveals the legacy row. The else-if chain picks the
        // highest-numbered owned pack: owning pack5 and pack2 shows pack5's description and
        // suffix. Pack1 alone keeps the defaults set before the chain.
        if (AppPreferences.hasPack5 || AppPreferences.hasPack4 || AppPreferences.hasPack3
                || AppPreferences.hasPack2 || AppPreferences.hasPack1) {
            View packOldView = findViewById(R.id.premium_pack_old);
            packOldView.setVisibility(View.VISIBLE);
            packOldView.setOnLongClickListener(longClickListener);
            int description = R.string.premium_description_pack1;
            String version = " (v2.0)";
            if (AppPreferences.hasPack5) {
                description = R.string.premium_description_pack5;
                version = " (v3.3)";
            }
            else if (AppPreferences.hasPack4) {
                description = R.string.premium_description_pack4;
                version = " (v2.10)";
            }
            else if (AppPreferences.hasPack3) {
                description = R.string.premium_description_pack3;
                version = " (v2.6)";
            }
            else if (AppPreferences.hasPack2) {
                description = R.string.premium_description_pack2;
                version = " (v2.3)";
            }
            // The legacy row gets the pack title plus the owned pack's suffix, and the current
            // pack row gets its own suffix, so the two rows read differently.
            String title = getString(R.string.premium_title_pack) + version;
            ((TextView)findViewById(R.id.premium_title_pack_old)).setText(title);
            ((TextView)findViewById(R.id.premium_description_pack_old)).setText(description);
            String newTitle = getString(R.string.premium_title_pack) + " (v3.10)";
            ((TextView)findViewById(R.id.premium_title_pack)).setText(newTitle);
        }

        View title = findViewById(R.id.premium_title);
        // Short taps only count; the long press below reads the count.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTapCount++;
            }
        });
        title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consumes everything only after exactly three prior taps. Returning false leaves
                // the long press unconsumed.
                if (titleTapCount == 3) {
                    consumeAllPurchases();
                }
                return false;
            }
        });

        // The checks are nested. Below M only the text-styles description changes, below LOLLIPOP
        // the colors description also changes, and below KITKAT the pdf description changes as
        // well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView)findViewById(R.id.premium_description_text_styles)).setText(R.string.premium_description_text_styles_warning);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((TextView) findViewById(R.id.premium_description_colors)).setText(R.string.premium_description_themes_android_5);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ((TextView) findViewById(R.id.premium_description_pdf)).setText(R.string.premium_description_pdf_android44);
                }
            }

        }

        // Needs the price labels bound above, because owned products hide their label.
        updateOwnedIcons();
        promoView = findViewById(R.id.promo_msg);

        View restoreInfoView = findViewById(R.id.restore_pruchases_info);
        restoreInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() can throw IllegalStateException once the activity state is saved; the
                // exception is swallowed, so a tap at that moment does nothing.
                try {
                    MessageDialog infoDialog = new MessageDialog();
                    infoDialog.setTitleAndMessage(R.string.premium_restore_purchases, R.string.premium_restore_purchases_info);
                    infoDialog.setIcon(R.drawable.ic_howto);
                    infoDialog.show(getSupportFragmentManager(), "DialogInfo");
                }
                catch (IllegalStateException ignored) {}
            }
        });
    }

    /**
     * For each product, an owned flag hides the price label and shows the owned icon; a product
     * that isn't owned only hides the icon. This method never makes a label visible: setPriceText
     * does that when a price arrives. The two minipacks are checked by SKU through isPurchased
     * rather than through a flag.
     */
    private void updateOwnedIcons() {

        if (AppPreferences.hasMediaPack) {
            priceMedia.setVisibility(View.GONE);
            findViewById(R.id.icon_got_media).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_media).setVisibility(View.GONE);

        if (AppPreferences.hasSearchPack) {
            priceSearch.setVisibility(View.GONE);
            findViewById(R.id.icon_got_search).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_search).setVisibility(View.GONE);

        if (AppPreferences.hasPrivatePack) {
            pricePrivate.setVisibility(View.GONE);
            findViewById(R.id.icon_got_private).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_private).setVisibility(View.GONE);

        if (AppPreferences.hasBackupPack) {
            priceBackup.setVisibility(View.GONE);
            findViewById(R.id.icon_got_backup).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_backup).setVisibility(View.GONE);

        if (AppPreferences.hasSharePack) {
            priceShare.setVisibility(View.GONE);
            findViewById(R.id.icon_got_share).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_share).setVisibility(View.GONE);

        if (AppPreferences.hasColorsPack) {
            priceColors.setVisibility(View.GONE);
            findViewById(R.id.icon_got_colors).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_colors).setVisibility(View.GONE);

        if (AppPreferences.hasSectionsPack) {
            priceSections.setVisibility(View.GONE);
            findViewById(R.id.icon_got_sections).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_sections).setVisibility(View.GONE);

        if (AppPreferences.hasOnlinePicsPack) {
            priceOnlinePics.setVisibility(View.GONE);
            findViewById(R.id.icon_got_online_pics).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_online_pics).setVisibility(View.GONE);

        if (AppPreferences.hasMosaicsPack) {
            priceMosaics.setVisibility(View.GONE);
            findViewById(R.id.icon_got_mosaics).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_mosaics).setVisibility(View.GONE);

        if (AppPreferences.hasTextStylesPack) {
            priceTextStyles.setVisibility(View.GONE);
            findViewById(R.id.icon_got_text_styles).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_text_styles).setVisibility(View.GONE);

        if (AppPreferences.hasMediaFilesPack) {
            priceMediaFiles.setVisibility(View.GONE);
            findViewById(R.id.icon_got_media_files).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_media_files).setVisibility(View.GONE);

        if (AppPreferences.hasCustomOrderPack) {
            priceCustomOrder.setVisibility(View.GONE);
            findViewById(R.id.icon_got_custom_order).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_custom_order).setVisibility(View.GONE);

        if (AppPreferences.hasSubfoldersPack) {
            priceSubfolders.setVisibility(View.GONE);
            findViewById(R.id.icon_got_subfolders).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_subfolders).setVisibility(View.GONE);

        if (AppPreferences.hasFolderStylingPack) {
            priceFolderStyling.setVisibility(View.GONE);
            findViewById(R.id.icon_got_folder_styling).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_folder_styling).setVisibility(View.GONE);

        if (AppPreferences.hasPrintPdfPack) {
            pricePdf.setVisibility(View.GONE);
            findViewById(R.id.icon_got_pdf).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_pdf).setVisibility(View.GONE);

        if (AppPreferences.hasAppLockPack) {
            priceApplock.setVisibility(View.GONE);
            findViewById(R.id.icon_got_applock).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_applock).setVisibility(View.GONE);

        if (AppPreferences.isPurchased("p_minipack_media1")) {
            priceMinipackMedia.setVisibility(View.GONE);
            findViewById(R.id.icon_got_minipack_media).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_minipack_media).setVisibility(View.GONE);

        if (AppPreferences.isPurchased("p_minipack_notecustom1")) {
            priceMinipackNotecustom.setVisibility(View.GONE);
            findViewById(R.id.icon_got_minipack_notecustom).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_minipack_notecustom).setVisibility(View.GONE);

        if (AppPreferences.hasPack6) {
            pricePack.setVisibility(View.GONE);
            findViewById(R.id.icon_got_pack).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_pack).setVisibility(View.GONE);

        if (AppPreferences.hasSupportPack) {
            priceLove.setVisibility(View.GONE);
            findViewById(R.id.icon_got_love).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.icon_got_love).setVisibility(View.GONE);
    }

    /**
     * A screen opened from a dialog just closes; otherwise the inherited back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (fromDialog)
            finish();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the premium body into the stub of the shared header layout before bindViews
        // runs, marks the config tab current and builds the billing client with this activity as
        // purchase listener. Connecting is left to onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_text_header);

        View stub = findViewById(R.id.body_stub);
        ((ViewStub)stub).setLayoutResource(R.layout.activity_premium);
        ((ViewStub)stub).inflate();

        ActivityTabManager.currentTab = R.id.tab_config;

        // The extra is read only on a fresh start; after recreation, fromDialog keeps its default
        // of false.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    fromDialog = intent.getExtras().containsKey("FROM_DIALOG");
                }
            }
        }

        bindViews();

        BillingClient.Builder builder =
                BillingClient.newBuilder(this);
        builder.setListener(this);
        billingClient = builder.build();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The support row is hidden unless that product is already owned. Billing reconnects
        // whenever the flag shows no connection; when connected with no cached details, only the
        // details are re-queried.
        paused = false;
        if (!AppPreferences.hasSupportPack)
            loveView.setVisibility(View.GONE);
        if (!purchased)
            startBillingConnection();
        else if (skuDetails.isEmpty())
            querySkuDetails();

        // Runs once per instance. The promo is hidden immediately, and after 100 ms the
        // text-styles row gets typefaces looked up by keys "4" and "3". The background load then
        // starts and may replace them.
        if (firstResume) {
            firstResume = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((TextView)findViewById(R.id.premium_description_text_styles)).setTypeface(NoteUtils.getTypeface(activity, "4"));
                    ((TextView)findViewById(R.id.premium_title_text_styles)).setTypeface(NoteUtils.getTypeface(activity, "3"));
                    new TypefaceLoadTask(activity).execute();
                }
            }, 100);
            promoView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the store for details of every product not yet recorded as owned, so owned products
     * never get a price shown. Each returned SKU is cached for purchase() and its price is written
     * through setPriceText. A non-OK response changes nothing.
     */
    public void querySkuDetails() {

        pendingSkus.clear();
        for (String productId : AppPreferences.purchaseKeyNames) {
            if (!AppPreferences.isPurchased(productId)) {
                pendingSkus.add(productId);
            }
        }
        skuQueryBuilder.setSkusList(pendingSkus);
        skuQueryBuilder.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuQueryBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        ActivityPremium.this.skuDetails.put(sku, skuDetails);
                        setPriceText(sku, skuDetails.getPrice());
                    }
                }
            }
        });
    }

    /**
     * Click handler whose view tag is the SKU. It silently does nothing until billing is connected
     * and that SKU's details are cached. The outcome arrives in onPurchasesUpdated.
     */
    public void purchase(View view) {
        String sku = (String)view.getTag();
        if (purchased && skuDetails.get(sku) != null) {
            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
            flowBuilder.setSkuDetails(skuDetails.get(sku));
            billingClient.launchBillingFlow(activity, flowBuilder.build());
        }
    }

    /**
     * On OK it marks the client connected and hides the warning. If validation is needed, it drops
     * invalid records and refreshes from the store, and the refresh itself re-queries details;
     * otherwise it queries details directly. BILLING_UNAVAILABLE shows the warning row, and any
     * other code toasts at most once while resumed.
     */
    public void startBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connectionErrorShown = true;
                    purchased = true;
                    warningView.setVisibility(View.GONE);
                    if (AppPreferences.needsValidatePurchases) {
                        AppPreferences.clearInvalidPurchases(activity);
                        refreshPurchases(false);
                    }
                    else
                        querySkuDetails();
                }
                else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE)
                    warningView.setVisibility(View.VISIBLE);
                else {
                    if (!paused && connectionErrorShown) {
                        connectionErrorShown = false;
                        Toast.makeText(activity, getString(R.string.billy_conn_error, responseCode), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnect only clears the flag; reconnecting waits for the next onResume.
                purchased = false;
            }
        });
    }

    /**
     * Wipes all local records, re-reads them from the store with a result dialog, then redraws
     * icons from the refreshed flags.
     */
    public void restorePurchases(View view) {
        AppPreferences.clearPurchases();
        refreshPurchases(true);
        updateOwnedIcons();
    }

    public void seeNoteManager(View view) {
        // REORDER_TO_FRONT brings an existing instance of the target activity to the front instead
        // of stacking a new one.
        Intent intent = new Intent(getBaseContext(), ActivityDamapio.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Reads the store's in-app purchases synchronously and, when asked, reports in a dialog
     * whether any were found. It records each purchase not already recorded, redrawing icons after
     * each, and finally re-queries details so newly owned products leave the price query.
     */
    private void refreshPurchases(boolean showDialog) {
        AppPreferences.setBooleanPref(activity, 9, false);
        List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        // A null list counts as no purchases, so the dialog shows the empty message.
        if (purchasesList == null) {
            purchasesList = new ArrayList<>();
        }
        if (showDialog) {
            try {
                MessageDialog infoDialog = new MessageDialog();
                infoDialog.setTitleAndMessage(R.string.premium_restore_purchases, purchasesList.isEmpty() ? R.string.premium_restore_purchases_empty : R.string.premium_restore_purchases_ok);
                infoDialog.show(getSupportFragmentManager(), "DialogInfo");
            }
            catch (IllegalStateException ignored) {}
        }

        for (Purchase purchase : purchasesList) {
            String productId = purchase.getSku();
            if (!AppPreferences.isPurchased(productId)) {
                // Field order is shared with consumeAllPurchases and copyOrderToClipboard: index 1
                // is the order id, 2 the purchase time, 3 the token and 4 the signature.
                String data = productId + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" + purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                AppPreferences.setPurchaseValue(activity, productId, data);
                updateOwnedIcons();
            }
        }
        querySkuDetails();
    }

    /**
     * Writes the price into the label matching the SKU and makes that label visible. SKUs without
     * a case are ignored. d_support fills the support label, but its row stays hidden unless
     * onResume found it owned.
     */
    private void setPriceText(String sku, String price) {
        TextView view = null;
        switch (sku) {
            case "p_search":
                priceSearch.setText(price);
                view = priceSearch;
                break;
            case "p_private":
                pricePrivate.setText(price);
                view = pricePrivate;
                break;
            case "p_backup":
                priceBackup.setText(price);
                view = priceBackup;
                break;
            case "p_pack6":
                pricePack.setText(price);
                view = pricePack;
                break;
            case "d_support":
                priceLove.setText(price);
                view = priceLove;
                break;
            case "p_mmedia":
                priceMedia.setText(price);
                view = priceMedia;
                break;
            case "p_share":
                priceShare.setText(price);
                view = priceShare;
                break;
            case "p_colors":
                priceColors.setText(price);
                view = priceColors;
                break;
            case "p_sections":
                priceSections.setText(price);
                view = priceSections;
                break;
            case "p_text_styles":
                priceTextStyles.setText(price);
                view = priceTextStyles;
                break;
            case "p_online_pictures":
                priceOnlinePics.setText(price);
                view = priceOnlinePics;
                break;
            case "p_media_files":
                priceMediaFiles.setText(price);
                view = priceMediaFiles;
                break;
            case "p_custom_order":
                priceCustomOrder.setText(price);
                view = priceCustomOrder;
                break;
            case "p_folder_styling":
                priceFolderStyling.setText(price);
                view = priceFolderStyling;
                break;
            case "p_subfolders":
                priceSubfolders.setText(price);
                view = priceSubfolders;
                break;
            case "p_print_pdf":
                pricePdf.setText(price);
                view = pricePdf;
                break;
            case "p_applock":
                priceApplock.setText(price);
                view = priceApplock;
                break;
            case "p_minipack_media1":
                priceMinipackMedia.setText(price);
                view = priceMinipackMedia;
                break;
            case "p_minipack_notecustom1":
                priceMinipackNotecustom.setText(price);
                view = priceMinipackNotecustom;
                break;
            case "p_mosaics":
                priceMosaics.setText(price);
                view = priceMosaics;
                break;
        }
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        boolean wantsThanks = false;
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                String productId = purchase.getSku();
                if (!AppPreferences.isPurchased(productId)) {
                    String data = productId + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" + purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                    AppPreferences.setPurchaseValue(activity, productId, data);
                    wantsThanks = productId.equals("d_support");
                    if (productId.equals("p_mosaics")) {
                        // The import is posted 100 ms later on the main thread, with true passed
                        // as its flag.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NotesDatabase.getInstance(activity).importMosaics(activity, true);
                            }
                        }, 100);
                    }
                    else if (productId.equals("p_custom_order")) {
                        PremiumUtils.customOrderChanged = true;
                    }
                }
            }
            updateOwnedIcons();
            AppPreferences.refreshPremiumOptions(this);
            if (wantsThanks) {
                // After 200 ms the thanks dialog is shown unless the activity is finishing. A
                // show() failure after state save is swallowed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (activity.isFinishing() || fragmentManager == null)
                            return;

                        try {
                            MessageDialog commentDialog = new MessageDialog();
                            commentDialog.setTitleAndMessage(R.string.thankyou, R.string.thankyou_message);
                            commentDialog.setIcon(R.drawable.ic_heart_red);
                            commentDialog.show(fragmentManager, "DialogComment");
                        }
                        catch (IllegalStateException ignored) {}
                    }
                }, 200);
            }
        }
        else {
            // Errors show feedback only while the screen is resumed. Cancellation goes through the
            // counter; every other code shows the generic purchase-error toast.
            if (!paused) {
                if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    errorCount++;
                    if (errorCount == 2)
                        Toast.makeText(activity, ":-(", Toast.LENGTH_SHORT).show();
                    else if (errorCount == 3)
                        Toast.makeText(activity, ":,-(", Toast.LENGTH_SHORT).show();
                }
                else // Handle any other error codes.
                    Toast.makeText(activity, R.string.billy_purchase_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies "orderId;time" from the stored record: "p_search;A1;100;tk;sg;" copies "A1;100".
     * Nothing happens for SKUs with no record or records with three or fewer parts. The clip is
     * labelled with the app name.
     */
    private void copyOrderToClipboard(String sku) {
        String data = AppPreferences.purchaseValues.get(sku);
        if (data != null && !data.isEmpty()) {
            String[] parts = data.split(";");
            if (parts.length > 3) {
                String orderData = parts[1] + ";" + parts[2];
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), orderData));
                    Toast.makeText(activity, getString(R.string.premium_copied_order), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Loads a headline typeface, plus a body typeface for some languages, off the main thread and
     * applies them to the text-styles row. It holds only a weak reference so the task doesn't keep
     * a finished activity alive, and both phases skip their work when the activity is gone or
     * finishing.
     */
    private static class TypefaceLoadTask extends AsyncTask<Void, Void, Typeface> {
        private final WeakReference<ActivityPremium> activityRef;

        /**
         * Set in doInBackground and read in onPostExecute. It stays null except for ru, ar, vi and
         * el.
         */
        Typeface secondaryTypeface = null;

        TypefaceLoadTask(ActivityPremium activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Typeface doInBackground(Void... voids) {
            Typeface typeFace = null;
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {

                // Chosen by the default locale's language code. ru, ar, vi and el each get a pair
                // of typefaces; other languages get one, so the description keeps the typeface set
                // earlier in onResume.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    typeFace = NoteUtils.getTypeface(activity, "lobster");
                    // Secondary typeface
                    secondaryTypeface = NoteUtils.getTypeface(activity, "crimson_text");
                }
                else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
                    typeFace = NoteUtils.getTypeface(activity, "rakkas");
                    secondaryTypeface = NoteUtils.getTypeface(activity, "amiri");
                }
                else if (Locale.getDefault().getLanguage().equalsIgnoreCase("vi")) {
                    typeFace = NoteUtils.getTypeface(activity, "bangers");
                    // Secondary typeface
                    secondaryTypeface = NoteUtils.getTypeface(activity, "short_stack");
                }
                else if (Locale.getDefault().getLanguage().equalsIgnoreCase("el")) {
                    typeFace = NoteUtils.getTypeface(activity, "play");
                    // Secondary typeface
                    secondaryTypeface = NoteUtils.getTypeface(activity, "crimson_text");
                }
                else {
                    typeFace = NoteUtils.getTypeface(activity, "salsa");
                }
            }

            return typeFace;
        }

        @Override
        protected void onPostExecute(Typeface typeface) {
            super.onPostExecute(typeface);
            ActivityPremium activity = activityRef.get();
            // A null typeface, because the activity was gone during loading or the lookup failed,
            // means nothing is applied, not even the secondary typeface.
            if (activity != null && !activity.isFinishing() && typeface != null) {
                ((TextView)activity.findViewById(R.id.premium_title_text_styles)).setTypeface(typeface);
                if (secondaryTypeface != null) {
                    ((TextView)activity.findViewById(R.id.premium_description_text_styles)).setTypeface(secondaryTypeface);
                }
            }
        }
    }

    /**
     * Syncs purchases without UI through its own client with a no-op purchase listener. Once
     * connected, it drops invalid records and rewrites the record for every purchase the store
     * reports, including ones already recorded, unlike refreshPurchases. It then flags purchases
     * and custom order as changed and refreshes premium options. A non-OK setup changes nothing.
     */
    public static void syncPurchasesFromStore(final Context context) {
        BillingClient.Builder builder =
                BillingClient.newBuilder(context);
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) { }
        });
        final BillingClient billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    // A null list still clears invalid records and refreshes options, leaving only
                    // valid existing records.
                    if (purchasesList == null) {
                        purchasesList = new ArrayList<>();
                    }
                    AppPreferences.clearInvalidPurchases(context);
                    for (Purchase purchase : purchasesList) {
                        String productId = purchase.getSku();
                        String data = productId + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" + purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                        AppPreferences.setPurchaseValue(context, productId, data);
                    }
                    AppPreferences.setBooleanPref(context, 20, false);
                    PremiumUtils.purchasesChanged = true;
                    PremiumUtils.customOrderChanged = true;
                    AppPreferences.refreshPremiumOptions(context);
                }
            }
            @Override
            public void onBillingServiceDisconnected() { }
        });

    }

}
