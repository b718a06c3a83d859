// Stand-in for Google Play Billing (no Play Store here): see BillingClient.java and the README.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
