// Stand-in for Google Play Billing (not served): the purchase token that acknowledgePurchase confirms.
package com.android.billingclient.api;

/**
 * Holds the token acknowledgePurchase confirms; build rejects a null or empty token.
 */
public final class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (purchaseToken == null || purchaseToken.isEmpty()) {
                throw new IllegalArgumentException("Purchase token must be set.");
            }
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
