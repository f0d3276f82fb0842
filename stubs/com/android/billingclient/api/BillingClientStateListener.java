// Stand-in for Google Play Billing (not served): the connection listener that startConnection answers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
