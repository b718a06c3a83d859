// Stand-in for Google Play Billing (no Play Store here): see BillingClient.java and the README.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * Package-private here; callers outside the package use BillingResult.newBuilder() in the
     * library.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{" + responseCode + ", " + debugMessage + "}";
    }
}
