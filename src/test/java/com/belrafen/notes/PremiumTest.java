/*
 * Tests the premium screen and purchase flow, using the billing class's static ownedSkus list.
 * When resetApp leaves that list null, the tests expect no price, a warning, failed buying and an
 * empty restore. When it is an empty list, buying works. When it holds a SKU, restore finds that
 * SKU. A purchase is kept in the default preferences under the SKU's key, with a value starting
 * with the SKU and ";". Clearing installationDate and the in-memory purchases makes the next start
 * read settings and purchases again.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() {
        Screens.resetApp();
    }


    /**
     * Stores one note in an Inbox folder before starting the list, so the list opens with that
     * note.
     */
    Screens listWithANote() {
        NotesDatabase db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
        Screens.addNote(db, "Shopping list", "milk and bread");
        return Screens.start(new Intent(context, ActivityMainList.class));
    }

    static String infoMessage(Activity activity) {
        // The cast fails if the fragment under "DialogInfo" is not a MessageDialog, and a missing
        // dialog throws NullPointerException.
        MessageDialog info = (MessageDialog) Screens.fragment(activity, "DialogInfo");
        return ((TextView) info.getDialog().findViewById(R.id.dialog_confirm_msg)).getText().toString();
    }

    @Test
    public void unpaidSearchOpensPremiumDialogAndTheStoreSellsNothing() {
        Screens screens = listWithANote();
        Activity list = screens.current();
        list.findViewById(R.id.button_search).performClick();
        Screens.settle();
        // Without the pack, the search button shows the premium dialog under the "DialogConfirm"
        // tag and keeps the search header hidden.
        PremiumDialog premiumDialog = (PremiumDialog) Screens.fragment(list, "DialogConfirm");
        assertNotNull(premiumDialog);
        assertEquals(View.GONE, list.findViewById(R.id.header_search).getVisibility());

        premiumDialog.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        Activity premium = screens.follow();
        assertTrue(premium instanceof ActivityPremium);
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_warning).getVisibility());
        // With ownedSkus null there is no price to show, and buying leaves the pack unowned.
        assertEquals("", ((TextView) premium.findViewById(R.id.premium_price_search)).getText().toString());
        premium.findViewById(R.id.premium_search).performClick();
        Screens.settle();
        assertFalse(AppPreferences.hasSearchPack);
        assertEquals(View.GONE, premium.findViewById(R.id.icon_got_search).getVisibility());

        premium.findViewById(R.id.restore_purchases).performClick();
        Screens.settle();
        // Restoring with nothing owned shows the "empty" message and stores no purchase.
        assertEquals(premium.getString(R.string.premium_restore_purchases_empty), infoMessage(premium));
        assertFalse(AppPreferences.isPurchased("p_search"));

        premium.onBackPressed();
        assertTrue(premium.isFinishing());
    }

    @Test
    public void paidBuyingSearchStoresItAndSearchWorks() {
        // An empty list lets the store show a price and complete the purchase.
        BillingClient.ownedSkus = new ArrayList<>();
        Screens screens = Screens.start(new Intent(context, ActivityPremium.class));
        Activity premium = screens.current();
        assertEquals(View.GONE, premium.findViewById(R.id.premium_warning).getVisibility());
        assertFalse(((TextView) premium.findViewById(R.id.premium_price_search)).getText().toString().isEmpty());

        premium.findViewById(R.id.premium_search).performClick();
        Screens.settle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("p_search", "").startsWith("p_search;"));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.icon_got_search).getVisibility());

        // A new start reads the stored purchase back
        AppPreferences.installationDate = null;
        // Together with clearing installationDate, this makes the next list start load the
        // purchase back from preferences.
        AppPreferences.clearPurchases();
        Activity list = listWithANote().current();
        assertTrue(AppPreferences.hasSearchPack);
        list.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.header_search).getVisibility());
        // With the pack owned, no premium dialog is shown.
        assertNull(Screens.fragment(list, "DialogConfirm"));
    }

    @Test
    public void restoreFindsThePurchaseAgainAfterClearPurchases() {
        BillingClient.ownedSkus = new ArrayList<>();
        BillingClient.ownedSkus.add("p_search");
        Screens screens = Screens.start(new Intent(context, ActivityPremium.class));
        Activity premium = screens.current();
        // Wipes only the in-memory purchases while the store still owns the SKU.
        AppPreferences.clearPurchases();
        assertFalse(AppPreferences.hasSearchPack);

        // Restoring asks the store again, sets the pack and its icon, and shows the "ok" message.
        premium.findViewById(R.id.restore_purchases).performClick();
        Screens.settle();
        assertTrue(AppPreferences.isPurchased("p_search"));
        assertTrue(AppPreferences.hasSearchPack);
        assertEquals(View.VISIBLE, premium.findViewById(R.id.icon_got_search).getVisibility());
        assertEquals(premium.getString(R.string.premium_restore_purchases_ok), infoMessage(premium));

        // A start after the verification date syncs the store's purchases and keeps them
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("verifyOnDate", NoteUtils.shiftDateKey(0, -1, 0)).commit();
        // The verification date stored above lies in the past, so the launcher start is expected
        // to sync with the store. The stored purchase must survive, and the next verification date
        // must move past today.
        AppPreferences.installationDate = null;
        AppPreferences.clearPurchases();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        screens.open(new Intent(context, ActivityLauncher.class));
        assertTrue(AppPreferences.hasSearchPack);
        assertFalse(AppPreferences.premiumVerified);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("p_search", "").startsWith("p_search;"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getInt("verifyOnDate", 0) > AppPreferences.today);

        // The note-manager entry starts ActivityDamapio.
        premium.findViewById(R.id.premium_note_manager).performClick();
        assertEquals(ActivityDamapio.class.getName(),
                Shadows.shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
    }
}
