// Stand-in for Google Play Billing: the real library talks only to the Play Store's billing
// service, which no machine here has. It keeps the members that PaymentActivity calls and answers
// from a catalog that only a test's own call fills. Every flow is unpaid unless a test's own call
// makes the next one paid. Listeners are called on the main thread, as the library calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<ProductDetails> catalog = new ArrayList<>();
    private static final Map<String, Purchase> purchasesByToken = new HashMap<>();
    private static boolean nextFlowPaid;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: adds a product with one offer of one pricing phase, such as P1M, P3M or P1Y. */
    public static void addProduct(String productId, String title, String productType, long priceMicros,
                                  String formattedPrice, String currencyCode, String billingPeriod) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(
                priceMicros, formattedPrice, currencyCode, billingPeriod);
        catalog.add(new ProductDetails(productId, title, productType, "offer-" + productId, phase));
    }

    /** For tests: the next billing flow ends with a paid purchase. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** For tests: empty catalog, no purchases, unpaid flows. */
    public static void reset() {
        catalog.clear();
        purchasesByToken.clear();
        nextFlowPaid = false;
    }

    /**
     * The context is ignored; the library's builder needs it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks here; the library's build throws when no listener was set or pending purchases
         * were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always OK; the library reports the real connection result and may later call
        // onBillingServiceDisconnected, which this stub never calls.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Only the string "subs" gets OK; the library asks the Play Store about each feature.
        return new BillingResult("subs".equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.BILLING_UNAVAILABLE, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalog) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (details.getProductId().equals(product.productId)
                        && details.productType.equals(product.productType)) {
                    found.add(details);
                    break;
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * The activity is ignored and no purchase screen appears; payNextFlow alone decides whether
     * the posted update is a purchase or USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        mainHandler.post(() -> {
            if (paid) {
                int number = purchasesByToken.size() + 1;
                Purchase purchase = new Purchase("GPA.stand-in-" + number, details.getProductId(),
                        "token-" + number);
                purchasesByToken.put(purchase.getPurchaseToken(), purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            Purchase purchase = purchasesByToken.get(params.purchaseToken);
            if (purchase == null) {
                responseListener.onAcknowledgePurchaseResponse(
                        new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown purchase token"));
            } else {
                purchase.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }
}
