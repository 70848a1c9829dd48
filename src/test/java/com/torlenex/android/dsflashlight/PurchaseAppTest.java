/*
 * Checks the upgrade screen with no store present: the buy button, a billing client that never
 * becomes ready, and purchase updates fed straight into onPurchasesUpdated and
 * onBillingServiceDisconnected. The purchased flag is read from the purchase_pref preferences, and
 * the private billingClient field is read by reflection.
 */
package com.torlenex.android.dsflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAppTest {

    private ActivityController<PurchaseApp> controller;
    private PurchaseApp purchase;

    @Before
    public void open() {
        // Screens.start sets a zero frame delay, so the looper clock moves only by each test's
        // idle calls.
        controller = Screens.start(PurchaseApp.class);
        purchase = controller.get();
    }

    private String buyButton() {
        return ((TextView) purchase.findViewById(R.id.buy_button)).getText().toString();
    }

    private boolean stored() {
        return purchase.getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void opensUnpaidWithTheBuyButtonWhileTheStoreIsAbsent() {
        // A pause and resume must leave the unpaid state and the buy text as they were.
        controller.pause().resume();
        assertEquals(purchase.getString(R.string.buy), buyButton());
        assertFalse(stored());
    }

    @Test
    public void buyWhileBillingIsNotReadyWaitsThenSaysConnectingThenReportsAProblem() {
        purchase.findViewById(R.id.buy_button).performClick();
        // A click right after opening shows no dialog yet.
        assertNull(Screens.latestDialogMessage());

        // After 3500 ms a click shows the wait message; 5000 ms later a click reports the problem,
        // and the client is still not ready.
        Screens.idle(3500);
        purchase.findViewById(R.id.buy_button).performClick();
        assertEquals(purchase.getString(R.string.connecting_to_billing_wait), Screens.latestDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        Screens.idle(5000);
        purchase.findViewById(R.id.buy_button).performClick();
        assertEquals(purchase.getString(R.string.problem_with_billing), Screens.latestDialogMessage());
        BillingClient client = ReflectionHelpers.getField(purchase, "billingClient");
        assertFalse(client.isReady());
    }

    @Test
    public void aPurchasedUpdateIsStoredAndShownThenTheBackgroundTurnsGreen() throws Exception {
        // The purchase is built from JSON with purchaseState 0 and an empty signature, and the
        // screen must treat it as bought and store it.
        Purchase bought = new Purchase("{\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}", "");
        purchase.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(bought));

        assertTrue(stored());
        assertEquals(purchase.getString(R.string.purchased), buyButton());
        // The background change fires 1300 ms after the update: at 1299 ms there is still no
        // background, and one more millisecond sets the colour.
        Screens.idle(1299);
        assertNull(purchase.findViewById(R.id.purchase_layout).getBackground());
        Screens.idle(1);
        assertEquals(0xFF009F18, ((ColorDrawable) purchase.findViewById(R.id.purchase_layout).getBackground()).getColor());
    }

    @Test
    public void failedUpdatesSayWhyAndALostConnectionConnectsAgainOnceItsDialogIsDismissed() {
        // A failure code with a null purchase list must only show a toast and never store a
        // purchase.
        purchase.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(purchase.getString(R.string.cancel), ShadowToast.getTextOfLatestToast());
        purchase.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(purchase.getString(R.string.cannot_connect_message), ShadowToast.getTextOfLatestToast());
        assertFalse(stored());

        BillingClient before = ReflectionHelpers.getField(purchase, "billingClient");
        purchase.onBillingServiceDisconnected();
        assertEquals(purchase.getString(R.string.disconnected_from_billing), Screens.latestDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        Screens.idle(0);
        // A different client object after the dialog is dismissed shows that a new connection was
        // made rather than the old client reused.
        assertNotSame(before, ReflectionHelpers.getField(purchase, "billingClient"));
    }
}
