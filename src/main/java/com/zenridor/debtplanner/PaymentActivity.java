/*
 * Runs a Google Play subscription purchase for a calling screen and hands the outcome back through
 * the activity result. onCreate reads product ids, server URL, username and app origin from the
 * launching intent and connects a BillingClient. Once setup succeeds, it queries product details
 * and sorts them by first-offer price, then either lists them (DPP1) or launches the first one
 * directly (DPP2). Each completed purchase is posted as JSON to the server with Volley. A 200
 * reply starts acknowledgement with Play, after which RESULT_OK is returned with price and product
 * extras. Failure paths log an analytics event through ErrorReportUtils and finish with
 * RESULT_CANCELED, usually with an errorMessage extra.
 */
package com.zenridor.debtplanner;

import app.diagnostics.ErrorReportUtils;
import app.diagnostics.LogSeverity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {
    private static final String TAG = "DPP PaymentActivity";
    /**
     * Product type string the billing library uses for subscriptions; it is set on every queried
     * product and also passed to the isFeatureSupported check in queryPurchases.
     */
    private static final String SUBSCRIPTION_TYPE = "subs";

    // Error type constants
    private static final String ERROR_EMPTY_SUBSCRIPTION_OFFER = "emptySubscriptionOfferDetailsList";
    private static final String ERROR_NULL_PURCHASES_LIST = "nullPurchasesList";
    private static final String ERROR_NULL_PURCHASE_IN_LIST = "nullPurchaseInList";
    private static final String ERROR_CREATE_POST_RESPONSE_NULL = "createPostResponseErrorIsNull";
    private static final String ERROR_HANDLE_SERVER_RESPONSE_NOT_OK = "handleServerResponseNotOk";
    private static final String ERROR_MISSING_APP_ORIGIN = "missingAppOrigin";
    private static final String ERROR_SET_RESULT_AND_FINISH = "setResultAndFinish";
    private static final String ERROR_BILLING_RESPONSE_FAILED = "billingResponseFailed";
    private static final String ERROR_HANDLE_SERVER_RESPONSE_THROW = "handleServerResponseThrow";
    private static final String ERROR_PURCHASE_POST_ANDROID_400 = "purchasePostRequestAndroid400Error";
    private static final String ERROR_PURCHASE_POST_ANDROID_UNKNOWN = "purchasePostRequestAndroidUnknownError";
    private static final String ERROR_DPP_SERVER_URL_NULL = "dppServerUrlIsNull";
    private static final String ERROR_PARSE_NETWORK_RESPONSE_NOT_200 = "parseNetworkResponseNot200";
    private static final String ERROR_HANDLE_OTHER_PURCHASE_ERRORS = "handleOtherPurchasesUpdatedErrors";
    private static final String ERROR_BILLING_SETUP = "handleBillingSetupError";

    /**
     * Built in startBillingConnection; queryPurchases, launchBillingFlow and acknowledgePurchase
     * all call it, so they depend on that having run first.
     */
    BillingClient billingClient;
    /**
     * Read from the intent in onCreate and only logged afterwards.
     */
    String split;
    /**
     * When non-null, buildProductList queries just this product id; when null it queries the three
     * subscribe* ids instead.
     */
    String item;
    /**
     * Sent in every request body; handlePostResponse only goes on to parse the server reply when
     * this is null and appOrigin is DPP1.
     */
    String username;
    String dppServerUrl;
    /**
     * Expected to be DPP1 or DPP2. It picks list display versus direct launch in
     * routeProductsByOrigin, and decides whether a user cancel finishes the activity.
     */
    String appOrigin;
    String subscribe1Month;
    String subscribe3Month;
    String subscribe12Month;
    private FirebaseAnalytics firebaseAnalytics;
    private static final String DEFAULT_CURRENCY_SYMBOL = "$";
    private RequestQueue requestQueue;
    /**
     * Shared result carrier: launchBillingFlow adds price and productId extras to it, and the
     * success, cancel, disconnect and billing-error paths return it, while finishWithError builds
     * a fresh Intent instead.
     */
    Intent resultIntent = new Intent();

    /**
     * Bound once as a method reference so every acknowledgePurchase call routes its result to
     * onAcknowledgeResponse.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = this::onAcknowledgeResponse;

    ProgressBar progressBar;
    RecyclerView recyclerView;

    // Helper method to build product list
    private List<QueryProductDetailsParams.Product> buildProductList() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        // A non-null item wins even when the subscribe* extras are also present.
        if (item != null) {
            // Single item case for DPP2
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(SUBSCRIPTION_TYPE)
                    .build());
        } else {
            // Multiple subscription options for DPP1
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(subscribe1Month)
                    .setProductType(SUBSCRIPTION_TYPE)
                    .build());
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(subscribe3Month)
                    .setProductType(SUBSCRIPTION_TYPE)
                    .build());
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(subscribe12Month)
                    .setProductType(SUBSCRIPTION_TYPE)
                    .build());
        }
        return productList;
    }


    /**
     * Builds, but does not enqueue, the POST that reports one purchase; processPurchases adds it
     * to the queue. The path is appended to dppServerUrl by plain concatenation, so the base URL
     * needs its trailing slash.
     */
    private StringRequest createPostRequest(Purchase purchase) {
        // Check if dppServerUrl is null
        if (dppServerUrl == null) {
            ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_DPP_SERVER_URL_NULL, "dppServer URL is null", LogSeverity.ERROR);
            finishWithError("Error processing purchase");
        }

        String dppServerEndpoint = dppServerUrl + "googleplay/subscriptions";
        Log.d(TAG, "dppServerEndpoint: " + dppServerEndpoint);

        try {
            Log.d(TAG, "Before the 1 s delay");
            // Blocks the calling thread for one second before the request object is created; an
            // interrupt only ends the wait early and the request is still built.
            Thread.sleep(1000);
            Log.d(TAG, "After the 1 s delay");
        } catch (InterruptedException e) {
            Log.d(TAG, "Finished the 1 s delay in the InterruptedException");
        }

        // Success goes to handlePostResponse, and Volley errors go to handlePostError, including
        // the error returned for non-200 statuses below.
        return new StringRequest(Request.Method.POST, dppServerEndpoint, response -> handlePostResponse(purchase, response), this::handlePostError) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "response.statusCode: " + response.statusCode);
                // Any status other than 200, even another 2xx, is turned into a VolleyError here
                // so it reaches handlePostError.
                if (response.statusCode != 200) {
                    String errorMessage = "Non-200 response received: " + response.statusCode;
                    ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_PARSE_NETWORK_RESPONSE_NOT_200, errorMessage, LogSeverity.ERROR);
                    return Response.error(new VolleyError("Invalid response: " + errorMessage));
                }
                Log.d(TAG, appOrigin + " - HTTP Status Code 200 received from server");
                // Acknowledgement with Play starts here on every 200, independent of the response
                // body; the value then passed on to the success listener is null.
                handlePurchaseSuccess(purchase);
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public byte[] getBody() {
                // Volley asks for the body when the request is sent, so the JSON is built from the
                // username and appOrigin fields as they are at that moment.
                String requestBody = buildRequestBody(purchase);
                Log.d(TAG, "Request body: " + requestBody);
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }
        };
    }

    // Builds the JSON body sent to the server for a purchase
    private String buildRequestBody(Purchase purchase) {
        // Produces a flat JSON object with keys username, order_id, product_id and app_origin;
        // because it comes from a HashMap, the key order in the output string is not fixed.
        HashMap<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("order_id", purchase.getOrderId());
        List<String> productIds = purchase.getProducts();
        if (!productIds.isEmpty()) {
            // Only the first product id is sent; any further ids in the purchase are left out.
            body.put("product_id", productIds.get(0));
        } else {
            finishWithError("Empty productIds");
        }
        body.put("app_origin", appOrigin);
        return new JSONObject(body).toString();
    }

    /**
     * Sort key for compareByOfferPrice: the first pricing phase of the first offer, in micros, so
     * a price of 4.99 becomes 4,990,000.
     */
    private long getOfferPriceMicros(ProductDetails details) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = details.getSubscriptionOfferDetails();
        if (offerDetails == null || offerDetails.isEmpty()) {
            // Products with no offers get the largest long so they sort after every priced
            // product.
            return Long.MAX_VALUE;
        }

        ProductDetails.PricingPhases pricingPhases = offerDetails.get(0).getPricingPhases();
        List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();

        return pricingPhaseList.get(0).getPriceAmountMicros();
    }


    /**
     * Immutable holder for the first pricing phase of a product's first offer, filled by
     * extractPriceInfo and read by launchBillingFlow and bindProduct.
     */
    public static class PriceInfo {
        /**
         * Kept as a double, so the price_amount_micros extra is a double rather than a long.
         */
        private final double priceAmountMicros;
        private final String formattedPrice;
        private final String currencyCode;
        private final String offerPeriod;

        public PriceInfo(double priceAmountMicros, String formattedPrice, String currencyCode, String offerPeriod) {
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
            this.currencyCode = currencyCode;
            this.offerPeriod = offerPeriod;
        }

        public String getOfferPeriod() {
            return offerPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public double getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }
    }

    /**
     * Reads the same phase as getOfferPriceMicros (offer 0, phase 0). It returns null after
     * logging when the product has no offers, and callers skip price handling on null.
     */
    private PriceInfo extractPriceInfo(ProductDetails details) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = details.getSubscriptionOfferDetails();

        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
            ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_EMPTY_SUBSCRIPTION_OFFER, "", LogSeverity.ERROR);
            return null;
        }

        ProductDetails.SubscriptionOfferDetails offer = offerDetailsList.get(0);
        Log.d(TAG, String.valueOf(offer));
        ProductDetails.PricingPhases phases = offer.getPricingPhases();
        ProductDetails.PricingPhase pricingPhase = phases.getPricingPhaseList().get(0);

        // Price amount in micros (millionths of a currency unit)
        double priceAmountMicros = pricingPhase.getPriceAmountMicros();
        String formattedPrice = pricingPhase.getFormattedPrice();
        String currencyCode = pricingPhase.getPriceCurrencyCode();
        // The billing period is an ISO 8601 duration such as P1M, P3M or P1Y, which bindProduct
        // matches by suffix.
        String offerPeriod = pricingPhase.getBillingPeriod();

        // Create and return a PriceInfo object
        return new PriceInfo(priceAmountMicros, formattedPrice, currencyCode, offerPeriod);

    }

    /**
     * Receives the connection outcome from startConnection; only an OK result moves on to querying
     * products.
     */
    private class BillingSetupListener implements BillingClientStateListener {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "onBillingSetupFinished OK : ".concat(billingResult.getDebugMessage()));
                queryPurchases();
            } else {
                finishWithBillingError(billingResult, ERROR_BILLING_SETUP);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A dropped connection ends the activity with RESULT_CANCELED and whatever extras
            // resultIntent already holds, with no reconnect attempt.
            PaymentActivity.this.onBillingServiceDisconnected();
        }
    }

    /**
     * Play delivers purchase outcomes here after launchBillingFlow has opened the purchase screen.
     */
    private class PurchasesUpdateListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            // An OK code with a null list falls through to the error branch rather than being
            // treated as success.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                processPurchases(purchases);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                onUserCanceledPurchase();
            } else {
                finishWithBillingError(billingResult, ERROR_HANDLE_OTHER_PURCHASE_ERRORS);
            }
        }
    }

    /**
     * Unlike finishWithError, this returns the shared resultIntent, so price and productId extras
     * added earlier travel along with the errorMessage.
     */
    private void finishWithBillingError(BillingResult billingResult, String eventName) {
        // An empty debug message is replaced by the code's name, so an empty message with
        // ITEM_UNAVAILABLE yields "ITEM_UNAVAILABLE".
        String errorMessage = billingResult.getDebugMessage().isEmpty()
                ? billingResponseCodeName(billingResult.getResponseCode())
                : billingResult.getDebugMessage();
        ErrorReportUtils.logErrorEvent(firebaseAnalytics, eventName, errorMessage, LogSeverity.ERROR);
        resultIntent.putExtra("errorMessage", errorMessage);
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Only used for error text; codes not listed here, such as SERVICE_DISCONNECTED, come back as
     * UNKNOWN.
     */
    private String billingResponseCodeName(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Handles only the immediate result of opening the purchase screen; the purchase itself
     * arrives later in PurchasesUpdateListener.
     */
    private void handleLaunchBillingResult(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow response: " + responseCode);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // On OK the progress bar stays visible while the Play purchase screen is open.
                Log.d(TAG, "Billing Flow Launched");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "Payment Canceled by User");
                setProgressVisible(false);
                break;
            // These codes hide the progress bar and log, but leave the activity open; codes not
            // listed, like ITEM_ALREADY_OWNED, fall out of the switch with no action.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "Error occurred during billing flow: " + billingResult.getDebugMessage());
                setProgressVisible(false);

                ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_BILLING_RESPONSE_FAILED, billingResult.getDebugMessage(), LogSeverity.ERROR);

                break;
        }
    }

    private void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected");
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Called from the Volley parse step once the server has answered with status 200.
     */
    private void handlePurchaseSuccess(Purchase purchase) {
        Log.d(TAG, appOrigin + "- Purchase successful.");
        acknowledgePurchase(purchase);
    }

    /**
     * Maps a failure to an analytics event, then always finishes through finishWithError, which
     * also logs its own setResultAndFinish event.
     */
    private void handleRequestError(Exception error) {
        if (error == null) {
            finishWithError("handleErrorResponse: Error object is null");
            return;
        }

        String errorMessage;

        if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;

            // A 400 reply logs the NetworkResponse text; any other Volley failure, including one
            // with no response at all, logs the error's string form.
            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 400) {
                errorMessage = volleyError.networkResponse.toString();
                ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_PURCHASE_POST_ANDROID_400, errorMessage, LogSeverity.ERROR);
            } else {
                errorMessage = volleyError.toString();
                ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_PURCHASE_POST_ANDROID_UNKNOWN, errorMessage, LogSeverity.ERROR);
            }
        } else {
            // Non-Volley errors, such as the JSONException from handleServerResponse, fall back to
            // a fixed message when getMessage is null.
            errorMessage = error.getMessage();
            if (errorMessage == null) {
                errorMessage = "Non-network error with no message";
            }
            ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_HANDLE_SERVER_RESPONSE_THROW, errorMessage, LogSeverity.ERROR);
        }

        finishWithError("handleErrorResponse: " + errorMessage);
    }

    /**
     * Parses the server body as JSON. A status of "ok" in any letter case acknowledges the
     * purchase; anything else, including a missing status read as an empty string, ends with an
     * error.
     */
    private void handleServerResponse(String response, Purchase purchase) {
        try {
            Log.d(TAG, "handleServerResponse response: " + response);
            Log.d(TAG, "handleServerResponse purchase: " + purchase);
            JSONObject jsonResponse = new JSONObject(response);
            Log.d(TAG, "onPurchasesUpdated onResponse: " + response);

            String status = jsonResponse.optString("status");
            if ("ok".equalsIgnoreCase(status)) {
                acknowledgePurchase(purchase);
            } else {
                String errorMessage = "Purchase failed: " + jsonResponse.optString("message", "Error processing purchase");
                Log.e(TAG, errorMessage);
                // The analytics event carries the status value, not the server message, and the
                // returned error is the fixed text below.
                ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_HANDLE_SERVER_RESPONSE_NOT_OK, status, LogSeverity.ERROR);
                finishWithError("Error processing purchase");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse response: " + response, e);
            handleRequestError(e);
        }
    }

    /**
     * The canceled result is set up front, but the activity only closes for DPP2, which launched
     * its single product directly; DPP1 keeps the product list shown for another choice.
     */
    private void onUserCanceledPurchase() {
        Log.d(TAG, "User canceled the purchase");
        setResult(Activity.RESULT_CANCELED, resultIntent);
        setProgressVisible(false);
        if ("DPP2".equals(appOrigin)) {
            finish();
        }
    }

    private void hideProgress() {
        setProgressVisible(false);
    }

    /**
     * Purchase updates go to PurchasesUpdateListener and setup status to BillingSetupListener,
     * which starts the product query once connected.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdateListener())
                .build();

        billingClient.startConnection(new BillingSetupListener());
    }


    /**
     * Entry point for both a tapped row (DPP1) and the direct launch (DPP2); it shows the progress
     * bar before asking Play to open its purchase screen.
     */
    private void launchBillingFlow(ProductDetails productDetails) {
        setProgressVisible(true);

        // Only the first offer's token is used. If the product has no offer details, each step
        // below yields null and launchBillingFlow is never called.
        String offerToken = productDetails.getSubscriptionOfferDetails() != null
                ? productDetails.getSubscriptionOfferDetails().get(0).getOfferToken()
                : null;

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = offerToken != null
                ? ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
        )
                : null;

        BillingFlowParams billingFlowParams = productDetailsParamsList != null
                ? BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
                : null;

        Log.d(TAG, "initiatePurchase: " + productDetails);

        // Extract and add price info
        PriceInfo priceInfo = extractPriceInfo(productDetails);
        // Extras are written before launch so the RESULT_OK returned after acknowledgement carries
        // price, currency code and micros for the chosen product.
        if (priceInfo != null) resultIntent.putExtra("price", priceInfo.getFormattedPrice());
        if (priceInfo != null)
            resultIntent.putExtra("price_currency_code", priceInfo.getCurrencyCode());
        if (priceInfo != null)
            resultIntent.putExtra("price_amount_micros", priceInfo.getPriceAmountMicros());

        // Add product ID
        resultIntent.putExtra("productId", productDetails.getProductId());

        BillingResult billingResult = billingFlowParams != null
                ? billingClient.launchBillingFlow(this, billingFlowParams)
                : null;

        if (billingResult != null) handleLaunchBillingResult(billingResult);
    }

    /**
     * The body is only inspected for DPP1 calls made without a username; for any other combination
     * the reply is ignored here, since acknowledgement already began in parseNetworkResponse.
     */
    private void handlePostResponse(Purchase purchase, String response) {
        Log.d(TAG, "Received response from server");
        if ("DPP1".equals(this.appOrigin) && this.username == null) {
            handleServerResponse(response, purchase);
        }
    }

    /**
     * Receives every Volley failure for the purchase POST, including the error built in
     * parseNetworkResponse for a non-200 status.
     */
    private void handlePostError(VolleyError error) {
        Log.e(TAG, "Request error: " + (error != null ? error.toString() : "null"));
        if (error != null) {
            handleRequestError(error);
        } else {
            ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_CREATE_POST_RESPONSE_NULL, "Error object is null", LogSeverity.ERROR);
            finishWithError("Error processing purchase");
        }
    }

    // Handles the result of acknowledging a purchase
    private void onAcknowledgeResponse(BillingResult billingResult) {
        Log.d(TAG, "onAcknowledgePurchaseResponse billingResult: " + billingResult);
        // OK returns RESULT_OK with the shared resultIntent and its price extras; any other code
        // finishes through finishWithError, whose result holds only errorMessage.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchase acknowledged successfully");
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            Log.e(TAG, "Error acknowledging purchase. Response code: " + billingResult.getResponseCode());
            finishWithError("Error acknowledging purchase. Response code: " + billingResult.getResponseCode());
        }
        finish();
    }

    /**
     * Long.compare avoids the overflow that subtracting Long.MAX_VALUE from a small price would
     * cause; 4,990,000 against an offerless product gives -1.
     */
    private int compareByOfferPrice(ProductDetails p1, ProductDetails p2) {
        long price1 = getOfferPriceMicros(p1);
        long price2 = getOfferPriceMicros(p2);
        return Long.compare(price1, price2);
    }

    /**
     * Runs on the UI thread, posted there from onProductDetailsResponse.
     */
    private void dispatchProductList(List<ProductDetails> skuDetailsList) {
        routeProductsByOrigin(skuDetailsList);
    }

    private void setupRecyclerView(List<ProductDetails> productDetailsList) {
        // Each tap on a row calls launchBillingFlow with that row's ProductDetails.
        ProductAdapter adapter = new ProductAdapter(productDetailsList, this::launchBillingFlow);
        recyclerView = findViewById(R.id.product_recycler_view);
        recyclerView.setAdapter(adapter);
        // Consider making LinearLayoutManager a field if it needs to be accessed elsewhere.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Called after a successful billing setup; it builds the product query from the intent ids and
     * hands the result to onProductDetailsResponse.
     */
    private void queryPurchases() {
        // The support check is only logged; the product query proceeds whatever it returns.
        BillingResult billingResult = billingClient.isFeatureSupported(SUBSCRIPTION_TYPE);

        Log.d(TAG, "isFeatureSupported: responseCode: " + billingResult.getResponseCode()
                + ", debugMessage: " + billingResult.getDebugMessage() + ", dpp2_selected_item: " + item);

        List<QueryProductDetailsParams.Product> productList = buildProductList();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        Log.d(TAG, "loadPurchases productList : " + productList);
        Log.d(TAG, "loadPurchases params : " + params);

        billingClient.queryProductDetailsAsync(params, this::onProductDetailsResponse);
    }

    private void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
            if (productDetailsList.size() == 0) {
                finishWithError("No items available in PlayStore");
            }

            // Checking appOrigin here means routeProductsByOrigin never has to switch on a null
            // string along this path.
            if (appOrigin == null) {
                finishWithError("No app_origin specified so billing is canceled");
                return;
            }

            Log.d(TAG, "onSkuDetailsResponse Before sort " + productDetailsList);
            // Sorting happens in place before dispatch, so the DPP1 list order and the DPP2 choice
            // of the first product both follow ascending first-offer price.
            Collections.sort(productDetailsList, this::compareByOfferPrice);
            Log.d(TAG, "onSkuDetailsResponse After " + appOrigin + " sort " + productDetailsList);

            runOnUiThread(() -> dispatchProductList(productDetailsList));

        } else {
            finishWithError("Error Loading purchases: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Sends one POST per non-null purchase; the null-list check only matters for other callers,
     * since PurchasesUpdateListener passes only non-null lists.
     */
    private void processPurchases(List<Purchase> purchases) {
        Log.d(TAG, "Processing purchases: " + purchases);
        if (purchases == null) {
            ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_NULL_PURCHASES_LIST, "purchases list is null", LogSeverity.ERROR);
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase == null) {
                ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_NULL_PURCHASE_IN_LIST, "Encountered a null purchase in the list", LogSeverity.WARN);
                continue;
            }

            StringRequest postRequest = createPostRequest(purchase);
            Log.d(TAG, "postRequest: " + postRequest);
            // All requests share one queue, created on first use by getRequestQueue.
            getRequestQueue().add(postRequest);
        }
    }

    private void finishWithError(String errorMsg) {
        // This local Intent shadows the field, so the error result carries only errorMessage,
        // without the price or productId extras.
        Intent resultIntent = new Intent();
        ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_SET_RESULT_AND_FINISH, errorMsg, LogSeverity.ERROR);
        resultIntent.putExtra("errorMessage", errorMsg);
        this.setResult(Activity.RESULT_CANCELED, resultIntent);
        this.finish();
    }

    /**
     * Created on first use with the application context, so no queue exists until a purchase needs
     * posting.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    private void showProductsOnUiThread(List<ProductDetails> skuDetailsList) {
        // runOnUiThread runs the action at once when already on the UI thread, as it is when
        // reached through dispatchProductList.
        runOnUiThread(() -> setupRecyclerView(skuDetailsList));
    }

    /**
     * Looks the bar up on each call and keeps it in the field; a missing bar is skipped and any
     * exception is only logged.
     */
    private void setProgressVisible(boolean visible) {
        try {
            progressBar = findViewById(R.id.indeterminate_bar);
            if (progressBar != null) {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE); // Set progress bar visibility
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
    }


    /**
     * DPP1 shows all sorted products for the user to pick, while DPP2 buys the cheapest one, index
     * 0 after the sort, without showing the list.
     */
    private void routeProductsByOrigin(List<ProductDetails> skuDetailsList) {
        switch (appOrigin) {
            case "DPP1":
                showProductsOnUiThread(skuDetailsList);
                break;
            case "DPP2":
                if (!skuDetailsList.isEmpty()) {
                    launchBillingFlow(skuDetailsList.get(0));
                } else {
                    finishWithError("skuDetailsList is empty");
                }
                break;
            default:
                Log.e(TAG, "Unknown app_origin: " + appOrigin);
                finishWithError("Unknown app_origin: " + appOrigin);
        }
    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged is sent to Play; pending or already
     * acknowledged purchases just log, and no result is set or finish called from here.
     */
    void acknowledgePurchase(Purchase purchase) {
        Log.d(TAG, "Purchase: " + purchase);

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase is in PURCHASED state. Purchase details: " + purchase.toString() );

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                Log.d(TAG, "Purchase is not already acknowledged");
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            } else {
                Log.d(TAG, "Purchase is already acknowledged");
            }
        } else {
            Log.d(TAG, "Purchase is not in PURCHASED state. Current state: " + purchase.getPurchaseState());
        }
    }

    /**
     * Raw adapter; the cast in onBindViewHolder holds because onCreateViewHolder always returns
     * ProductViewHolder.
     */
    class ProductAdapter extends RecyclerView.Adapter {

        List<ProductDetails> products;
        ProductClickListener clickListener;
        /**
         * Monthly price of the 1-month product, set when its row is bound; -1 means it has not
         * been seen yet, and the yearly row needs it for the savings figure.
         */
        private float basePricePerMonth = -1;

        public ProductAdapter(List<ProductDetails> products, ProductClickListener listener) {
            this.products = products;
            this.clickListener = listener;
        }

        private void notifyItemClicked(int position, View view) {
            clickListener.onProductSelected(products.get(position));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindProduct((ProductViewHolder) holder, position);

        }

        public void bindProduct(final ProductViewHolder holder, int position) {
            // Uses the holder's binding position rather than the position argument, and the click
            // listener below captures this value.
            int adapterPosition = holder.getBindingAdapterPosition();

            // Get the ProductDetails object for this subscription
            ProductDetails productDetails = products.get(adapterPosition);

            // Extract the price and currency information from the ProductDetails
            PriceInfo priceInfo = extractPriceInfo(productDetails);
            if (priceInfo == null) {
                ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_EMPTY_SUBSCRIPTION_OFFER, "", LogSeverity.ERROR);
                return;
            }
            double priceAmountMicros = priceInfo.getPriceAmountMicros();
            String currencyFormattedPrice = priceInfo.getFormattedPrice();
            String currencyCode = priceInfo.getCurrencyCode();
            String offerPeriod = priceInfo.getOfferPeriod();

            // Set the product title
            holder.priceText.setText(products.get(adapterPosition).getTitle());
            // We don't have savings by default. We use default visibility to occupy space.
            holder.savingsText.setText("");

            // Set the formatted price into the product_price_tag with the currency code
            holder.priceTag.setText(currencyFormattedPrice);

            // Dollar prices show the symbol in front and no currency code; others show only the code
            String initialCurrencySymbol = DEFAULT_CURRENCY_SYMBOL;
            // A "$4.99" price gives "$" in front and no code, shown as $4.99; a euro price with
            // code EUR gives no symbol and the code appended directly, such as 4.99EUR.
            if (currencyFormattedPrice.startsWith("$")) {
                currencyCode = "";
            } else {
                initialCurrencySymbol = "";
            }

            // Handle items based on the billing period
            if (offerPeriod.endsWith("1Y")) {
                // 1-year subscription
                double monthlyPrice = priceAmountMicros / 12000000;
                // Yearly micros divided by 12,000,000 give a monthly amount, so 35,990,000 gives
                // 2.999 and shows as 3.00; the separator follows the default locale.
                holder.priceText.setText(String.format("%s%s%s", initialCurrencySymbol,
                        String.format(Locale.getDefault(), "%.2f", monthlyPrice), currencyCode));
                holder.periodLabel.setText(R.string.month);

                // A positive base exists only if the 1-month row was bound earlier, which the
                // ascending sort arranges when the 1-month product has the lowest total price.
                if (basePricePerMonth > 0) {
                    // With a base of 4.99 and a monthly price of 2.999, this gives (1 - 0.601) ×
                    // 100 = 39.9, which rounds to 40.
                    double discountPercentage = (1 - (monthlyPrice / basePricePerMonth)) * 100;
                    int discountPercentageInt = (int) Math.round(discountPercentage);
                    holder.savingsText.setText(String.format(getResources().getString(R.string.savings_percentage), discountPercentageInt));
                } else {
                    // We don't know base_price_per_month. It can occur if onBindViewHolder happens in an unpredicted order.
                    holder.savingsText.setText(String.format(getResources().getString(R.string.savings_percentage), 67));
                }

            } else if (offerPeriod.endsWith("1M")) {
                // 1-month subscription
                double monthlyPrice = priceAmountMicros / 1000000;
                holder.periodLabel.setText(R.string.even_month);
                holder.priceText.setText(String.format("%s%s%s", initialCurrencySymbol,
                        String.format(Locale.getDefault(), "%.2f", monthlyPrice), currencyCode));

                // Stored as a float for the yearly savings calculation, so 4,990,000 micros
                // becomes 4.99.
                basePricePerMonth = (float) monthlyPrice;
                holder.savingsText.setHeight(0); // We have 0 savings for the 1 month option.
            } else if (offerPeriod.endsWith("3M")) {
                // 3-month subscription
                double threeMonthPrice = priceAmountMicros / 3000000;
                // The three-month price is divided by 3,000,000, so the shown figure is per month;
                // 11,990,000 shows as 4.00.
                holder.periodLabel.setText(R.string.three_month);
                holder.priceText.setText(String.format("%s%s%s", initialCurrencySymbol,
                        String.format(Locale.getDefault(), "%.2f", threeMonthPrice), currencyCode));
                holder.savingsText.setHeight(0); // We have 0 savings for the 3 month option.
            } else {
                // Unrecognized offer period
                holder.priceText.setText(""); // Reset to empty
            }

            // Set the click listener for the entire item view
            holder.itemView.setOnClickListener(view -> {
                // Clicks go through the adapter's listener, which is launchBillingFlow as wired in
                // setupRecyclerView.
                notifyItemClicked(adapterPosition, view);
            });
        }


        @NonNull
        @Override
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches rows itself.
            View itemView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.product_row_item, parent,
                            false);
            return new ProductViewHolder(itemView);
        }

        /**
         * Holds the four text views of product_row_item so bindProduct can set them without
         * searching the layout again.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {

            TextView periodLabel;
            TextView priceText;
            TextView savingsText;
            TextView priceTag;

            public ProductViewHolder(@NonNull View itemView) {
                super(itemView);
                periodLabel = itemView.findViewById(R.id.period_label);
                priceText = itemView.findViewById(R.id.product_price);
                savingsText = itemView.findViewById(R.id.savings_percentage);
                priceTag = itemView.findViewById(R.id.product_price_tag);
            }
        }
    }

    /**
     * Implemented by launchBillingFlow through the method reference in setupRecyclerView.
     */
    interface ProductClickListener {
        void onProductSelected(ProductDetails productDetails);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before hideProgress looks up the progress bar.
        setContentView(R.layout.billing_activity);


        // grab data from intent
        this.split = getIntent().getStringExtra("split");
        this.item = getIntent().getStringExtra("item");
        this.subscribe1Month = getIntent().getStringExtra("subscribe_1month");
        this.subscribe3Month = getIntent().getStringExtra("subscribe_3month");
        this.subscribe12Month = getIntent().getStringExtra("subscribe_12month");
        this.username = getIntent().getStringExtra("username");
        this.dppServerUrl = getIntent().getStringExtra("dppServer");
        this.appOrigin = getIntent().getStringExtra("app_origin");

        Log.d(TAG, "split : " + split);
        Log.d(TAG, "subscribe_1month : " + subscribe1Month);
        Log.d(TAG, "subscribe_3month : " + subscribe3Month);
        Log.d(TAG, "subscribe_12month : " + subscribe12Month);
        Log.d(TAG, "dppServer : " + dppServerUrl);
        Log.d(TAG, "app_origin : " + appOrigin);

        // Analytics must exist before the appOrigin check below, because finishWithError and
        // logErrorEvent both log through it.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (this.appOrigin == null) {
            ErrorReportUtils.logErrorEvent(firebaseAnalytics, ERROR_MISSING_APP_ORIGIN, "app_origin is null", LogSeverity.ERROR);
            finishWithError("app_origin is null");
        }

        hideProgress();

        // Starts the asynchronous chain: setup, product query, list or launch, purchase, server
        // POST and acknowledgement.
        startBillingConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
