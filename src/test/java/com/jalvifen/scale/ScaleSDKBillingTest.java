/*
 * Drives ScaleSDK's billing part under Robolectric. setUp takes the SDK's ScaleSDKBilling by
 * reflection. The tests then hand connection and purchase events straight to its listeners and
 * read what reached Unity from the output that UnityHost records. A mark taken before each step
 * keeps earlier output out of the checks.
 */
package com.jalvifen.scale;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleSDKBillingTest {
    private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK);

    private ScaleSDKBilling billing;

    @Before
    public void setUp() throws Exception {
        UnityHost.start();
        // Reads ScaleSDK's private scaleSDKBilling field from getInstance(). The name must match
        // the field, or getDeclaredField throws NoSuchFieldException.
        billing = (ScaleSDKBilling) field(ScaleSDK.class, "scaleSDKBilling").get(ScaleSDK.getInstance());
        ScaleSDK._setGameObjectName("Game");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Builds a receipt whose orderId is GPA. followed by the product id and whose signature is
     * sig- followed by it, so each field sent to Unity can be matched to its purchase: for gems,
     * GPA.gems and sig-gems.
     */
    private static Purchase purchase(String productId, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + productId + "\",\"orderId\":\"GPA." + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + "}", "sig-" + productId);
    }

    @Test
    public void connectsAtStartReconnectsOnDisconnectAndDisconnects() throws Exception {
        // The connect line can print before any mark could be taken, so the wait searches all
        // output from position 0.
        UnityHost.waitFor("Billing client is connected", 0);
        Field connected = field(BillingClient.class, "connected");
        assertTrue(connected.getBoolean(billing.scaleBillingClient));

        int mark = UnityHost.mark();
        // The BillingClient used here keeps the listener the SDK passed to startConnection, and
        // calling its disconnect callback plays a dropped billing service.
        BillingClientStateListener listener = (BillingClientStateListener) field(BillingClient.class, "stateListener").get(billing.scaleBillingClient);
        listener.onBillingServiceDisconnected();
        UnityHost.waitFor("Billing client disconnected", mark);
        // The start-up connect line lies before the mark, so this wait needs a new connect line
        // printed after the disconnect.
        UnityHost.waitFor("Billing client is connected", mark);

        ScaleSDK.disconnectBillingClient();
        assertFalse(connected.getBoolean(billing.scaleBillingClient));
    }

    @Test
    public void purchasedPurchasesOfAnOkUpdateReachUnity() throws Exception {
        int mark = UnityHost.mark();
        billing.billingListener.onPurchasesUpdated(OK, Arrays.asList(purchase("gems", Purchase.PurchaseState.PURCHASED), purchase("coins", Purchase.PurchaseState.PURCHASED)));
        // Messages to Unity are posted to the main looper, so nothing prints until the looper is
        // idled.
        shadowOf(getMainLooper()).idle();

        List<JSONObject> messages = UnityHost.messagesSince(mark);
        assertEquals(2, messages.size());
        JSONObject gems = messages.get(0);
        assertEquals("OnNativePurchase", gems.getString("method"));
        JSONObject details = gems.getJSONObject("payload");
        assertEquals("gems", details.getString("productId"));
        assertEquals("GPA.gems", details.getString("transactionId"));
        assertEquals(purchase("gems", Purchase.PurchaseState.PURCHASED).getOriginalJson(), details.getString("purchaseReceipt"));
        assertEquals(1700000000000L, details.getLong("purchaseTime"));
        assertEquals("sig-gems", details.getString("receiptSignature"));
        assertEquals("coins", messages.get(1).getJSONObject("payload").getString("productId"));
    }

    @Test
    public void pendingPurchasesFailedUpdatesAndNullListsSendNothing() throws Exception {
        int mark = UnityHost.mark();
        // The three calls cover a state other than PURCHASED, a response code other than OK and a
        // null list, and none of them may send a message.
        billing.billingListener.onPurchasesUpdated(OK, Arrays.asList(purchase("pending", 2)));
        billing.billingListener.onPurchasesUpdated(new BillingResult(1), Arrays.asList(purchase("canceled", Purchase.PurchaseState.PURCHASED)));
        billing.billingListener.onPurchasesUpdated(OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, UnityHost.messagesSince(mark).size());
    }
}
