// Stand-in for Google Play Billing's client: only the members the plug-in calls. It answers unpaid:
// setup succeeds, and no purchase or disconnect arrives unless a caller delivers it to the listeners.
package com.android.billingclient.api;

import android.content.Context;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    private BillingClientStateListener stateListener;
    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        connected = true;
        // Reports setup at once on the caller's thread, whereas Play Billing reports it
        // asynchronously once the service connects.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        // Purchases reach the listener only when a caller delivers them to it.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
