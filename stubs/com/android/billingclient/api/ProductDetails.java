// Stand-in for Google Play Billing (not served): one product as queryProductDetailsAsync answers
// it, made from the queried id and type; a subscription carries one offer with its own token.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            this.subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails(BillingClient.newToken(16)));
        } else {
            this.subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    String getProductType() {
        return productType;
    }

    /**
     * The offers of a subscription; null for an in-app product.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    boolean hasOfferToken(String offerToken) {
        if (subscriptionOfferDetails == null || offerToken == null) {
            return false;
        }
        for (SubscriptionOfferDetails offer : subscriptionOfferDetails) {
            if (offer.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("ProductDetails{productId='").append(productId)
                .append("', productType='").append(productType).append('\'');
        if (subscriptionOfferDetails != null) {
            text.append(", offerTokens=[");
            for (int i = 0; i < subscriptionOfferDetails.size(); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(subscriptionOfferDetails.get(i).getOfferToken());
            }
            text.append(']');
        }
        return text.append('}').toString();
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
