/*
 * Robolectric tests drive PaymentActivity through its two ways of starting: a list of plans built
 * from the subscribe_1month, subscribe_3month and subscribe_12month extras, and a purchase flow
 * that starts at once for the single item extra. Each test first fills the static billing catalog.
 * It then builds the activity from an Intent whose dppServer extra points at a local DppServer,
 * and idles the main looper so that the billing client's posted callbacks run. Results are read
 * back from the activity's result code, the extras of its result Intent, the laid-out RecyclerView
 * rows, the log lines and the server's subscriptions map. A paid flow posts to the server from
 * another thread, so those tests poll with waitFor.
 */
package com.zenridor.debtplanner;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import dppserver.DppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * A fresh server for each test, so the subscriptions map starts empty.
     */
    private DppServer server;
    private PaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The billing catalog, its purchases and the paid flag are static and would carry over
        // from the previous test without this reset.
        BillingClient.reset();
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; baseUrl
        // reports the port that was picked.
        server = new DppServer(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void addPlans() {
        // The yearly plan is added first, so P2's month, quarter, year order shows a sort by price
        // rather than insertion order.
        BillingClient.addProduct("pro_12m", "Pro yearly", "subs", 79_990_000, "$79.99", "USD", "P1Y");
        BillingClient.addProduct("pro_1m", "Pro monthly", "subs", 9_990_000, "$9.99", "USD", "P1M");
        BillingClient.addProduct("pro_3m", "Pro quarterly", "subs", 24_990_000, "$24.99", "USD", "P3M");
    }

    /** The extras MainActivity's openPlayStoreSubscriptions2 gives, with this machine's server. */
    private Intent serverOnePayment() {
        return new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("subscribe_1month", "pro_1m").putExtra("subscribe_3month", "pro_3m")
                .putExtra("subscribe_12month", "pro_12m").putExtra("username", "ann")
                .putExtra("dppServer", server.baseUrl()).putExtra("app_origin", "DPP1");
    }

    /** The extras MainActivity's openPlayStoreSubscriptions3 gives, with this machine's server. */
    private Intent serverTwoPayment(String username) {
        return new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("item", "pro_12m").putExtra("username", username)
                .putExtra("dppServer", server.baseUrl()).putExtra("app_origin", "DPP2");
    }

    private PaymentActivity start(Intent intent) {
        // setup() runs the activity through create, start, resume and visible; idling then
        // delivers the posted connection, query and flow callbacks.
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 × 20 ms, about 10 seconds. Sleeping gives the HTTP thread time to
        // answer, and idling runs whatever that answer posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test on timeout instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private int resultCode() {
        return shadowOf(activity).getResultCode();
    }

    private String errorMessage() {
        return shadowOf(activity).getResultIntent().getStringExtra("errorMessage");
    }

    private RecyclerView listed() {
        RecyclerView list = activity.findViewById(R.id.product_recycler_view);
        // The RecyclerView creates no child rows until it is measured and laid out; 480 by 1600
        // pixels is tall enough for all three rows to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    // P1
    @Test
    public void noAppOriginCancels() {
        // Built with no Intent and only created, so every extra, app_origin included, is absent.
        activity = Robolectric.buildActivity(PaymentActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_CANCELED, resultCode());
        assertEquals("app_origin is null", errorMessage());
    }

    // P2
    @Test
    public void serverOneListsPlansByPriceWithMonthlyPriceAndSavings() {
        addPlans();
        start(serverOnePayment());
        RecyclerView list = listed();
        assertEquals(3, list.getChildCount());
        View month = list.getChildAt(0), quarter = list.getChildAt(1), year = list.getChildAt(2);
        assertEquals("1 Month", text(month, R.id.period_label));
        assertEquals("$9.99", text(month, R.id.product_price));
        assertEquals("3 Months", text(quarter, R.id.period_label));
        // 24_990_000 micros is $24.99; 24.99 / 3 = 8.33 per month.
        assertEquals("$8.33", text(quarter, R.id.product_price));
        assertEquals("$24.99", text(quarter, R.id.product_price_tag));
        assertEquals("12 Months", text(year, R.id.period_label));
        // 79.99 / 12 = 6.666, shown as $6.67; 1 − 6.67 / 9.99 ≈ 0.332, hence "Save 33%".
        assertEquals("$6.67", text(year, R.id.product_price));
        assertEquals("Save 33%", text(year, R.id.savings_percentage));
        assertEquals("$79.99", text(year, R.id.product_price_tag));
        assertFalse(activity.isFinishing());
    }

    // P2: prices not in dollars show the currency code after the amount.
    @Test
    public void otherCurrencyShowsItsCode() {
        BillingClient.addProduct("pro_12m", "Pro yearly", "subs", 60_000_000, "€60.00", "EUR", "P1Y");
        start(serverOnePayment());
        View year = listed().getChildAt(0);
        // 60_000_000 micros / 12 = 5.0 per month. The expected text is formatted with the JVM's
        // default locale, giving "5.00EUR" under an English locale.
        assertEquals(String.format("%.2fEUR", 5.0), text(year, R.id.product_price));
        assertEquals("Save 67%", text(year, R.id.savings_percentage));
    }

    // P3
    @Test
    public void serverTwoStartsTheItemsFlowAtOnce() {
        addPlans();
        start(serverTwoPayment("ann"));
        // With no paid flow set, the flow's extras are already on the result Intent while the flow
        // is cancelled.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("pro_12m", result.getStringExtra("productId"));
        assertEquals("$79.99", result.getStringExtra("price"));
        // No adapter shows that the plan list was never built in this mode.
        assertNull(((RecyclerView) activity.findViewById(R.id.product_recycler_view)).getAdapter());
    }

    // P4, P7
    @Test
    public void tappingAPlanStartsItsFlowAndCancellingKeepsTheList() {
        addPlans();
        start(serverOnePayment());
        // Child 1 is the quarterly plan once the rows are sorted by price.
        listed().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("pro_3m", result.getStringExtra("productId"));
        assertEquals("$24.99", result.getStringExtra("price"));
        assertEquals("USD", result.getStringExtra("price_currency_code"));
        // The micros come back as a double extra, so they are compared as 24_990_000.0.
        assertEquals(24_990_000.0, result.getDoubleExtra("price_amount_micros", 0), 0);
        // The unpaid flow ends as USER_CANCELED; in this mode the activity stays open with its
        // list.
        assertEquals(RESULT_CANCELED, resultCode());
        assertFalse(activity.isFinishing());
    }

    // P7
    @Test
    public void serverTwoCancelFinishes() {
        addPlans();
        start(serverTwoPayment("ann"));
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_CANCELED, resultCode());
        // A flow the user cancels finishes without an errorMessage, unlike the failures in P1, P6
        // and P8.
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("errorMessage"));
    }

    // P5
    @Test
    public void paidPurchaseIsReportedAcknowledgedAndOk() throws Exception {
        addPlans();
        // The flag covers one flow only; launchBillingFlow clears it.
        BillingClient.payNextFlow();
        start(serverTwoPayment("ann"));
        waitFor(activity::isFinishing);
        assertEquals(RESULT_OK, resultCode());
        // The server stores the product id and then the order id; the order id is the one the
        // billing client gives its first paid purchase.
        assertEquals("pro_12m GPA.stand-in-1", server.subscriptions.get("ann"));
    }

    // P6
    @Test
    public void refusedOrUnansweredReportCancels() throws Exception {
        addPlans();
        BillingClient.payNextFlow();
        // A null username fails the server's field check, which answers 400 "missing username".
        start(serverTwoPayment(null));
        waitFor(activity::isFinishing);
        assertEquals(RESULT_CANCELED, resultCode());
        assertTrue(errorMessage().startsWith("handleErrorResponse: "));
        assertTrue(logged("error: purchasePostRequestAndroid400Error"));
        assertTrue(server.subscriptions.isEmpty());

        // With the server stopped, the next POST cannot connect, and Volley reports a
        // NoConnectionError.
        server.close();
        // Needed again because the earlier flow cleared the flag.
        BillingClient.payNextFlow();
        start(serverTwoPayment("ann"));
        waitFor(activity::isFinishing);
        assertTrue(errorMessage().startsWith("handleErrorResponse: com.android.volley.NoConnectionError"));
        assertTrue(logged("error: purchasePostRequestAndroidUnknownError"));
    }

    // P8
    @Test
    public void noProductsCancels() {
        // With nothing added, the catalog is empty and the product query returns an empty list.
        start(serverOnePayment());
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_CANCELED, resultCode());
        assertEquals("No items available in PlayStore", errorMessage());
    }
}
