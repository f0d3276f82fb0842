// The paid store, for tests alone: a Robolectric shadow of the Google Play Billing stand-in's
// BillingClient. Unpaid (the default) it leaves every call to the stand-in. Paid, a billing flow
// makes a purchase from the flow's parameters and keeps it open until it is consumed or
// acknowledged; queryPurchasesAsync lists what is still open. Applied with
// @Config(shadows = ShadowBillingClient.class, instrumentedPackages = "com.android.billingclient.api").
package com.android.billingclient.api;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * paid and OPEN_PURCHASES are static, so their state carries over between clients until reset is
 * called.
 */
@DoNotInstrument
@Implements(BillingClient.class)
public class ShadowBillingClient {
    /**
     * Volatile because the test sets it on one thread while billing calls may read it on another.
     */
    private static volatile boolean paid;
    // Open purchases by token, in purchase order; shared by every client, as the store account is.
    private static final Map<String, Purchase> OPEN_PURCHASES = new LinkedHashMap<>();

    /**
     * The BillingClient this shadow stands for; standIn reaches its private fields and original
     * methods.
     */
    @RealObject
    private BillingClient client;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Unpaid, with no open purchase. */
    public static void reset() {
        paid = false;
        synchronized (OPEN_PURCHASES) {
            OPEN_PURCHASES.clear();
        }
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid || !standIn().getReady()) {
            return standIn().launchBillingFlow(activity, params);
        }
        List<String> productIds = new ArrayList<>();
        String productType = null;
        // Product ids keep the list's order, but the product type comes from the last item only.
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            productIds.add(item.getProductDetails().getProductId());
            productType = item.getProductDetails().getProductType();
        }
        // The 32-character token is the key in OPEN_PURCHASES, and the order id is "GPA." followed
        // by 8 characters.
        String token = BillingClient.newToken(32);
        Purchase purchase = new Purchase("GPA." + BillingClient.newToken(8), RuntimeEnvironment.getApplication().getPackageName(),
                productIds, productType, System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, token,
                params.getObfuscatedAccountId());
        synchronized (OPEN_PURCHASES) {
            OPEN_PURCHASES.put(token, purchase);
        }
        PurchasesUpdatedListener listener = standIn().getPurchasesUpdatedListener();
        // The listener is read now, but its answer waits on the main looper. The caller therefore
        // gets OK first and hears of the purchase only when the looper is idled.
        post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        return ok();
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!standIn().getReady()) {
            standIn().queryPurchasesAsync(params, listener);
            return;
        }
        List<Purchase> open = new ArrayList<>();
        synchronized (OPEN_PURCHASES) {
            for (Purchase purchase : OPEN_PURCHASES.values()) {
                // Only purchases of the asked type are listed, so an open "inapp" purchase does
                // not show up in a "subs" query. This runs even when unpaid; with no purchase
                // made, the list is empty.
                if (purchase.getProductType().equals(params.getProductType())) {
                    open.add(purchase);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(ok(), open));
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (close(params.getPurchaseToken()) == null) {
            standIn().consumeAsync(params, listener);
            return;
        }
        post(() -> listener.onConsumeResponse(ok(), params.getPurchaseToken()));
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = close(params.getPurchaseToken());
        if (purchase == null) {
            standIn().acknowledgePurchase(params, listener);
            return;
        }
        // The purchase was already taken off the store by close; marking it changes the same
        // object the purchase listener received.
        purchase.markAcknowledged();
        post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    /** Takes the open purchase with this token off the store, or null when the client cannot. */
    private Purchase close(String token) {
        if (!standIn().getReady()) {
            return null;
        }
        synchronized (OPEN_PURCHASES) {
            return OPEN_PURCHASES.remove(token);
        }
    }

    private BillingClientReflector standIn() {
        return reflector(BillingClientReflector.class, client);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    private static void post(Runnable answer) {
        // Posted answers run in order when the test idles the main looper.
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @ForType(BillingClient.class)
    interface BillingClientReflector {
        @Accessor("ready")
        boolean getReady();

        @Accessor("purchasesUpdatedListener")
        PurchasesUpdatedListener getPurchasesUpdatedListener();

        @Direct
        BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

        @Direct
        void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

        @Direct
        void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

        @Direct
        void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);
    }
}
