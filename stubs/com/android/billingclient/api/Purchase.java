// Stand-in for Google Play Billing (not served): a purchase as the store reports it (token, products,
// obfuscated account id, order id, time). The unpaid stand-in never makes one; the tests' paid store does.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String orderId;
    private final String packageName;
    private final List<String> products;
    private final String productType;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final AccountIdentifiers accountIdentifiers;
    private volatile boolean acknowledged;

    Purchase(String orderId, String packageName, List<String> products, String productType, long purchaseTime,
             int purchaseState, String purchaseToken, String obfuscatedAccountId) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        this.productType = productType;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    String getProductType() {
        return productType;
    }

    void markAcknowledged() {
        acknowledged = true;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productIds", new JSONArray(products));
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("purchaseToken", purchaseToken);
            json.put("obfuscatedAccountId", accountIdentifiers.getObfuscatedAccountId());
            json.put("acknowledged", acknowledged);
        } catch (JSONException e) {
            return "Purchase{" + purchaseToken + "}";
        }
        return "Purchase. Json: " + json;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
