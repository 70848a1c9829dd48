/*
 * Runs a purchase screen on the Play Billing client. It connects, looks up the single in-app
 * product "purchase_ads3", lets the user buy it from a button, and records ownership.
 * onBillingSetupFinished rechecks owned purchases and fills skuDetails asynchronously.
 * onUpgradeAppButtonClicked then waits, explains or launches the purchase flow, depending on how
 * long ago the connection started. Purchases arrive in onPurchasesUpdated and are acknowledged in
 * handlePurchase. That path and checkExistingPurchases both store "appIsPurchased" = true in
 * "purchase_pref" and update the button through setPurchasedUi. A lost connection shows a dialog,
 * and dismissing it builds a fresh client.
 */
package com.torlenex.android.dsflashlight;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseApp extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Replaced by every startBillingConnection call, including reconnects after a disconnect, and
     * null only before onCreate starts the first one; the null checks in the click handler and the
     * purchase query guard that window.
     */
    private BillingClient billingClient;
    /**
     * Details of the first product returned by the SKU query; stays null until that query succeeds
     * and must be set before the purchase flow can launch.
     */
    private SkuDetails skuDetails;
    /**
     * elapsedRealtime of the most recent connection start; the click handler uses it to decide
     * whether to wait silently, show the connecting dialog or give up.
     */
    private long connectStartTime;
    /**
     * Set true together with skuDetails and never cleared in this class.
     */
    private boolean skuLoaded = false;

    /**
     * The connection is started before the purchase query; that query returns early only when the
     * client is null, and it runs again once setup reports success.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_layout);

        // Launch billing connection
        startBillingConnection();

        // Check for existing purchase on startup
        checkExistingPurchases();
    }

    // ========== BILLING CALLBACKS ==========

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Response code 0 is BillingResponseCode.OK; any other setup result leaves skuDetails
        // null, so the click handler eventually reports a billing problem once 8000 ms have
        // passed.
        if (result.getResponseCode() == 0) {
            // Billing client is ready

            checkExistingPurchases();

            // Check if SKU is available
            List<String> skuList = new ArrayList<>();
            // The single product id this screen sells; only the first returned detail is kept.
            skuList.add("purchase_ads3");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(skuList);
            // Queried as an in-app product, matching the "inapp" purchase query in
            // checkExistingPurchases.
            params.setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // Process the result.
                    if ((skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                        // Written from the async callback; a click before it arrives falls into
                        // the timing branches of the click handler.
                        skuDetails = skuDetailsList.get(0);
                        skuLoaded = true;
                    }
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

        try {
            // Showing a dialog can throw when the activity window is no longer valid; the
            // exception is swallowed, and since reconnecting happens only on dismiss, no reconnect
            // follows in that case.
            showDisconnectedDialog();
        } catch (Exception e) {
        }


    }

    // ========== BILLING FLOW ==========

    public void startBillingConnection() {
        // Builds a new client on each call, with this activity as both purchase and state
        // listener, then restarts the timing window used by onUpgradeAppButtonClicked.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        // With pending purchases enabled, a pending purchase reaches onPurchasesUpdated with a
        // state other than 1 and is skipped by handlePurchase.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(this);

        // Recorded after startConnection returns; all elapsed times in the click handler are
        // measured from here.
        connectStartTime = SystemClock.elapsedRealtime();
    }

    public void checkExistingPurchases() {

        if (billingClient == null) {
            return;
        }

        // Synchronous query of cached in-app purchases, called from onCreate, onResume and on
        // setup success.
        final Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

        if (result == null) {
            return;
        }

        List<Purchase> purchases = result.getPurchasesList();
        // An empty list never clears the stored flag: once "appIsPurchased" is true, this method
        // leaves it true.
        if ((purchases == null) || (purchases.size() == 0)) {
            Log.i("FLIGHT-PUR", "purchase list is empty or null");
        } else {
            for (Purchase purchase : purchases) {
                if (purchase != null) {
                    // 1 = purchased
                    if (purchase.getPurchaseState() == 1) {
                        // commit writes synchronously on the calling thread; because of the break
                        // below, only the first purchased entry is processed.
                        getSharedPreferences("purchase_pref", 0)
                                .edit()
                                .putBoolean("appIsPurchased", true)
                                .commit();

                        setPurchasedUi(true);

                        break;
                    }
                }
            }
        }
    }

    public void showDisconnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.disconnected_from_billing);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // The dismiss listener fires for the OK button and for any other dismissal such as back,
        // so every way of closing the dialog starts a new connection.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After the dialog is dismissed, reconnect.
                startBillingConnection();
            }
        });

        dialog.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the current connection, the only client this activity still references.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onResume() {

        // Runs before super.onResume so purchases completed while the screen was paused show as
        // soon as it returns.
        checkExistingPurchases();

        super.onResume();
    }

    // ========== USER INTERACTION ==========

    public void onUpgradeAppButtonClicked(View v) {
        // When product details are missing, the result depends on the time since connection start.
        // Example: 2000 ms does nothing, 5000 ms shows the connecting dialog, and 9000 ms ends the
        // connection and shows the billing problem dialog.
        if (billingClient == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long elapsed;

        if (!skuLoaded) {
            elapsed = now - connectStartTime;

            if (elapsed <= 3000) {
                return;
            }

            if (elapsed > 3000 && elapsed < 8000) {
                try {
                    showConnectingDialog();
                } catch (Exception e) {

                }

                return;
            } else {
                // No new connection is started here, so with connectStartTime unchanged, later
                // clicks land in this branch again.
                billingClient.endConnection(); // disconnect
                try {
                    showBillingProblemDialog();
                } catch (Exception e) {

                }
            }

            return;
        }

        // Reached only when skuLoaded is true; the same timing rules apply if skuDetails is still
        // null.
        if (skuDetails == null) {
            elapsed = now - connectStartTime;

            if (elapsed <= 3000) {
                return;
            }

            if (elapsed > 3000 && elapsed < 8000) {
                try {
                    showConnectingDialog();
                } catch (Exception e) {

                }

                return;
            } else {
                billingClient.endConnection(); // disconnect


                try {
                    showBillingProblemDialog();
                } catch (Exception e) {

                }
            }

            return;
        }

        // Make purchase
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

        builder.setSkuDetails(skuDetails);

        BillingFlowParams billingFlowParams = builder.build();

        // launchBillingFlow returns at once, and the purchase result arrives later through
        // onPurchasesUpdated; a non-zero code means the flow did not start.
        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();

        if (responseCode != 0) {
            // Handle error
            try {
                showBillingProblemDialog();
            } catch (Exception e) {
            }
        }


    }

    // ========== PURCHASE UPDATED ==========

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK (0) result with a list goes to handlePurchase; any other result shows a
        // toast, using the cancel text for code 1 (USER_CANCELED) and the cannot-connect text
        // otherwise.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase != null) {
                    handlePurchase(purchase);
                }
            }
        } else {

            int message = R.string.cannot_connect_message;

            int responseCode = billingResult.getResponseCode();
            if (responseCode == 1) {
                message = R.string.cancel;
            }

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    private void handlePurchase(Purchase purchase) {
        // 1 = purchased
        if (purchase.getPurchaseState() == 1) {
            // Storing the flag and updating the UI happen only for unacknowledged purchases;
            // already acknowledged ones are picked up by checkExistingPurchases.
            if (!purchase.isAcknowledged()) {
                // Acknowledge purchase

                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgeParams =
                        acknowledgePurchaseParams.build();
                // The acknowledgement is sent asynchronously and its result goes to
                // onAcknowledgePurchaseResponse; the flag below is written without waiting for it.
                billingClient.acknowledgePurchase(acknowledgeParams, this);

                // Mark item as purchased

                getSharedPreferences("purchase_pref", 0)
                        .edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();

                setPurchasedUi(true);
            }
        }
    }

    /**
     * Acknowledgement results arrive here and are not acted on.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Optionally log or callback with acknowledgment result
    }

    /**
     * Update UI with active purchase
     */
    public void setPurchasedUi(boolean purchased) {

        // Switches the button text between purchased and buy; for true it also changes the layout
        // background after 1300 ms. Handler() binds to the calling thread's looper, so callers
        // need a thread with one, such as the main thread.
        String done = getString(R.string.purchased);
        String buy = getString(R.string.buy);

        final TextView buyButton = findViewById(R.id.buy_button);
        buyButton.setText(purchased ? done : buy);

        if (purchased) {
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    ViewGroup purchaseLayout = findViewById(R.id.purchase_layout);
                    // The background change is skipped when the layout view is missing, and any
                    // exception from it is swallowed.
                    if (purchaseLayout != null) {
                        try {
                            purchaseLayout.setBackgroundColor(0xFF009F18);
                        } catch (Exception e) {
                        }
                    }
                }
            }, 1300);
        }
    }

    /**
     * Shows a plain message dialog; unlike the disconnect dialog, dismissing it does not
     * reconnect.
     */
    public void showBillingProblemDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.problem_with_billing);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Shown while product details are still expected, from 3000 to 8000 ms after connection start;
     * dismissing it only closes it.
     */
    public void showConnectingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.connecting_to_billing_wait);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

}
