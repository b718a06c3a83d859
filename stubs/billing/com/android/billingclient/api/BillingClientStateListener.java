// Stand-in for Google Play Billing (no Play Store here): see BillingClient.java and the README.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
