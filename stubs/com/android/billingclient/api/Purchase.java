// Stand-in for Google Play Billing (see BillingClient): a purchase read from its receipt JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject receipt;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.receipt = new JSONObject(originalJson);
    }

    public String getSku() {
        return receipt.optString("productId");
    }

    public String getOrderId() {
        return receipt.optString("orderId");
    }

    public long getPurchaseTime() {
        return receipt.optLong("purchaseTime");
    }

    /**
     * Returns the receipt's purchaseState number unchanged, or 0 if it is absent, whereas Play
     * Billing maps raw receipt states onto its PurchaseState constants.
     */
    public int getPurchaseState() {
        return receipt.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
