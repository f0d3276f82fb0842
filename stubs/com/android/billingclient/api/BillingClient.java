// Stand-in for Google Play Billing (not served): the client GooglePay drives. It answers on the
// main looper and answers unpaid: a purchase flow opens (OK) and then ends USER_CANCELED with no
// purchase. Only a test may switch it to paid with setTestPaid(true); then a flow makes a
// purchase from its parameters, keeps it open until it is consumed or acknowledged, and
// queryPurchasesAsync lists what is still open.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    private static final String TAG = "BillingStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Switched only by tests; the app never pays here.
    private static volatile boolean testPaid = false;
    // Open (neither consumed nor acknowledged) purchases by token, in purchase order. Shared by
    // every client of the process, as the store account would be.
    private static final Map<String, Purchase> OPEN_PURCHASES = new LinkedHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: true makes later billing flows end in a purchase, false (the default) makes them
     * end USER_CANCELED with no purchase.
     */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    /**
     * Test hook: forgets every open purchase, so one test's purchases do not reach the next.
     */
    public static void clearTestPurchases() {
        synchronized (OPEN_PURCHASES) {
            OPEN_PURCHASES.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Billing service connected."));
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!ready) {
            answerProductDetails(listener, disconnected(), new ArrayList<ProductDetails>());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        answerProductDetails(listener, result(BillingResponseCode.OK, ""), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!ready) {
            answerPurchases(listener, disconnected(), new ArrayList<Purchase>());
            return;
        }
        List<Purchase> open = new ArrayList<>();
        synchronized (OPEN_PURCHASES) {
            for (Purchase purchase : OPEN_PURCHASES.values()) {
                if (purchase.getProductType().equals(params.getProductType())) {
                    open.add(purchase);
                }
            }
        }
        answerPurchases(listener, result(BillingResponseCode.OK, ""), open);
    }

    /**
     * The returned result only says whether the flow could start; how it ends reaches the
     * PurchasesUpdatedListener afterwards on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (activity == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "An activity is needed to show the purchase screen.");
        }
        List<BillingFlowParams.ProductDetailsParams> items = params.getProductDetailsParamsList();
        String productType = items.get(0).getProductDetails().getProductType();
        List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : items) {
            ProductDetails details = item.getProductDetails();
            if (!details.getProductType().equals(productType)) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "All products of one flow must have the same type.");
            }
            if (ProductType.SUBS.equals(productType) && !details.hasOfferToken(item.getOfferToken())) {
                return result(BillingResponseCode.DEVELOPER_ERROR,
                        "Offer token " + item.getOfferToken() + " is not an offer of " + details.getProductId() + ".");
            }
            productIds.add(details.getProductId());
        }

        if (!testPaid) {
            Log.i(TAG, "purchase screen for " + productIds + " closed without paying");
            answerPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            return result(BillingResponseCode.OK, "");
        }

        Purchase purchase;
        synchronized (OPEN_PURCHASES) {
            if (ProductType.INAPP.equals(productType)) {
                for (Purchase open : OPEN_PURCHASES.values()) {
                    if (open.getProductType().equals(productType) && !Collections.disjoint(open.getProducts(), productIds)) {
                        answerPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED,
                                "Item is already owned: " + open.getProducts()), null);
                        return result(BillingResponseCode.OK, "");
                    }
                }
            }
            String token;
            do {
                token = newToken(32);
            } while (OPEN_PURCHASES.containsKey(token));
            purchase = new Purchase(newOrderId(), context.getPackageName(), productIds, productType,
                    System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, token, params.getObfuscatedAccountId());
            OPEN_PURCHASES.put(token, purchase);
        }
        Log.i(TAG, "test purchase made: " + purchase);
        answerPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else {
            Purchase removed;
            synchronized (OPEN_PURCHASES) {
                removed = OPEN_PURCHASES.remove(token);
            }
            answer = removed != null
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "No open purchase has this token.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else {
            Purchase removed;
            synchronized (OPEN_PURCHASES) {
                removed = OPEN_PURCHASES.remove(params.getPurchaseToken());
            }
            if (removed != null) {
                removed.markAcknowledged();
                answer = result(BillingResponseCode.OK, "");
            } else {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No open purchase has this token.");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    private void answerProductDetails(final ProductDetailsResponseListener listener, final BillingResult answer,
                                      final List<ProductDetails> details) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(answer, details);
            }
        });
    }

    private void answerPurchases(final PurchasesResponseListener listener, final BillingResult answer,
                                 final List<Purchase> purchases) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(answer, purchases);
            }
        });
    }

    private void answerPurchasesUpdated(final BillingResult answer, final List<Purchase> purchases) {
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(answer, purchases);
            }
        });
    }

    private void post(Runnable answer) {
        mainHandler.post(answer);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected; call startConnection first.");
    }

    /**
     * Lower-case hex of byteCount random bytes.
     */
    static String newToken(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder(byteCount * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * "GPA." and four groups of random digits, such as GPA.1234-5678-9012-34567.
     */
    private static String newOrderId() {
        StringBuilder id = new StringBuilder("GPA.");
        int[] groups = {4, 4, 4, 5};
        for (int g = 0; g < groups.length; g++) {
            if (g > 0) {
                id.append('-');
            }
            for (int i = 0; i < groups[g]; i++) {
                id.append((char) ('0' + RANDOM.nextInt(10)));
            }
        }
        return id.toString();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("A context is needed to build a BillingClient.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is needed to build a BillingClient.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("enablePendingPurchases() must be called before build().");
            }
            return new BillingClient(context, listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }

        static boolean isKnown(String type) {
            return INAPP.equals(type) || SUBS.equals(type);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
