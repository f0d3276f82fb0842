// Stand-in for Google Play Billing (not served): the client GooglePay drives. It answers on the
// main looper and answers unpaid: a purchase flow opens (OK) and then ends USER_CANCELED with no
// purchase, so it holds no purchase to list, consume or acknowledge. It has no switch to paid;
// the paid path exists only in the tests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static final String TAG = "BillingStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Once true, this never turns back to false, because the stub has no endConnection or service
     * loss, unlike Play Billing, whose connection can drop.
     */
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup here always succeeds with OK after one main-looper pass, unlike Play Billing, which
     * can report an error code when the billing service is unavailable.
     */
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
        // Each requested product gets details with just its id and type, whether or not it exists,
        // unlike Play Billing, which returns only products set up for the app.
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
        answerPurchases(listener, result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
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

        Log.i(TAG, "purchase screen for " + productIds + " closed without paying");
        answerPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult answer = ready ? notOwned() : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer = ready ? notOwned() : disconnected();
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

    private static BillingResult notOwned() {
        return result(BillingResponseCode.ITEM_NOT_OWNED, "No open purchase has this token.");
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
            return new BillingClient(listener);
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
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
