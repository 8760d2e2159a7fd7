/*
 * Connects to Play Billing and forwards completed purchases to Unity. Building an instance creates
 * the client with Unity's current activity and at once starts the connection on a background
 * thread, and it reconnects whenever the service drops. Purchase updates with an OK result reach
 * the listener, and each purchase in the PURCHASED state is turned into a JSON payload and sent
 * through ScaleSDK as "OnNativePurchase". disconnect ends the client's connection.
 */
package com.jalvifen.scale;

import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScaleSDKBilling {
    /**
     * Non-OK results and null lists are ignored, and Unity gets one message for each purchase in
     * the list.
     */
    PurchasesUpdatedListener billingListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };

    /**
     * Field initializers run in textual order, so billingListener is already set when it is passed
     * to setListener here.
     */
    BillingClient scaleBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).enablePendingPurchases().setListener(billingListener).build();


    private void handlePurchase(final Purchase purchase) {
        // Purchases that are pending or in an unspecified state produce no message.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            try {
                JSONObject purchaseDetails = new JSONObject();
                purchaseDetails.put("productId", purchase.getSku());
                purchaseDetails.put("transactionId", purchase.getOrderId());
                purchaseDetails.put("purchaseReceipt", purchase.getOriginalJson());
                purchaseDetails.put("purchaseTime", purchase.getPurchaseTime());
                purchaseDetails.put("receiptSignature", purchase.getSignature());
                ScaleSDK.getInstance().unitySendMessageWithPayload("OnNativePurchase", null, purchaseDetails);

            } catch (JSONException e) {
                // If the JSON cannot be built, the purchase is not reported to Unity.
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        scaleBillingClient.endConnection();
    }

    /**
     * Package-private and called from ScaleSDK's field initializer, so connecting begins as soon
     * as the singleton exists.
     */
    ScaleSDKBilling() {
        connect();
    }

    private void connect() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                scaleBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // A setup result other than OK is neither logged nor retried.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            ScaleSDK.logNative("Billing client is connected");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        ScaleSDK.logNative("Billing client disconnected");
                        // Reconnects on every disconnect, at once, with no delay and no limit on
                        // attempts.
                        connect();
                    }
                });
            }
        });
    }
}
