/*
 * Drives the main activity through Robolectric to check server choice, navigation, error pages,
 * payments and the JavaScript bridge. Helpers start the activity, read the WebView's shadow, fetch
 * the bridge registered as Android and the WebView client, and simulate page loads by pushing a
 * history entry and then calling the client's start and finish callbacks. Server choice lives in
 * the preference preferred_server_2 of the MainActivity preferences file, so tests seed or clear
 * it before starting. Payment tests take the next activity started for result and feed a result
 * back to the activity.
 */
package com.zenridor.debtplanner;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page URL loaded when the choice is DPP1.
     */
    static final String SERVER_1 = "https://calculator.server-one.example/planner.html";
    /**
     * Page URL loaded when the choice is DPP2, which is also the default.
     */
    static final String SERVER_2 = "https://app.server-two.example/";
    /**
     * API base URL that payment screens receive as the dppServer extra.
     */
    static final String DPP_SERVER = "https://api.server-two.example/api/v2/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every start(), so a test that starts twice works with the second activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private MainActivity start() {
        // setup runs create, start, resume and visible, so the first page is already requested
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        return activity;
    }

    private MainActivity startWith(String savedServer) {
        // commit writes synchronously, so the activity sees the value while it is created.
        prefs().edit().putString("preferred_server_2", savedServer).commit();
        return start();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private MainActivity.JsBridge bridge() {
        // The bridge is registered under the JavaScript name Android, which the error page's
        // buttons also call.
        return (MainActivity.JsBridge) web().getJavascriptInterface("Android");
    }

    private AppWebViewClient client() {
        return (AppWebViewClient) web().getWebViewClient();
    }

    /** Loads a page as the WebView does: a history entry, then the client's callbacks. */
    private void load(String url) {
        // The entry is pushed first so history and the current URL show the page before the
        // client's callbacks run.
        web().pushEntryToHistory(url);
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String errorPage() {
        // Error pages are loaded with loadDataWithBaseURL, so its last data is the error HTML.
        return web().getLastLoadDataWithBaseURL().data;
    }

    private ShadowActivity.IntentForResult nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static boolean logged(String text) {
        // Searches every captured logcat line, of any tag, for the substring.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /** Lets an app answer ACTION_VIEW intents of the given scheme. */
    private void installViewer(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The default category is needed because implicit startActivity calls only match filters
        // that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer.Viewer");
        // Registers an activity for the scheme, so resolving an intent of that scheme finds a
        // handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static WebResourceRequest mainFrameRequest(String url, boolean mainFrame) {
        // Request whose URL and main-frame flag are chosen by the test; the remaining methods
        // return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // M1
    @Test
    public void startShowsServerTwoPageWithBridgeAndUserAgent() {
        start();
        assertTrue(webView instanceof CustomWebView);
        assertTrue(web().getJavascriptInterface("Android") instanceof MainActivity.JsBridge);
        // The user agent keeps the platform string and appends the app markers and version code.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" DebtPlannerAndroid DppAndroidVersion/66"));
        assertEquals(SERVER_2, web().getLastLoadedUrl());
        // Starting with no saved choice stores DPP2 as the choice.
        assertEquals("DPP2", prefs().getString("preferred_server_2", null));
    }

    // M2
    @Test
    public void serverChoiceComesFromPreferenceThenServerOneCookie() {
        CookieManager cookies = CookieManager.getInstance();
        // A saved DPP1 preference wins over everything else.
        startWith("DPP1");
        assertEquals(SERVER_1, web().getLastLoadedUrl());

        prefs().edit().clear().commit();
        // With no preference, a debtList_1 cookie on server one picks DPP1, which is then saved;
        // the cookie is left in place.
        cookies.setCookie(SERVER_1, "debtList_1=car");
        start();
        assertEquals(SERVER_1, web().getLastLoadedUrl());
        assertEquals("DPP1", prefs().getString("preferred_server_2", null));
        assertEquals("debtList_1=car", cookies.getCookie(SERVER_1));
    }

    // M2
    @Test
    public void legacyCookieMovesToServerOne() {
        CookieManager cookies = CookieManager.getInstance();
        // A cookie from the legacy URL is copied to server one, but since it is not debtList_1 the
        // activity still opens server two.
        cookies.setCookie("http://www.legacy-site.example/app2/planner.html", "plan=snowball");
        start();
        assertEquals("plan=snowball", cookies.getCookie(SERVER_1));
        assertEquals(SERVER_2, web().getLastLoadedUrl());
    }

    // M3
    @Test
    public void doNotKeepActivitiesWarnsAndOpensDeveloperSettings() {
        // Turning on always-finish-activities makes the activity show a warning dialog on start.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button leads to developer settings; idling the main looper lets the
        // dialog's queued click message run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // M4
    @Test
    public void backKeyUsesHistoryThenAsksTheServerOnePage() {
        startWith("DPP1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history, back is still consumed and the page's onBackPressed function is called
        // through a javascript: URL.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:onBackPressed()", web().getLastLoadedUrl());

        load(SERVER_1);
        load(SERVER_1 + "#debts");
        // Once two entries exist, back goes through WebView history instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web().getGoBackInvocations());
    }

    // M5
    @Test
    public void serverOnePagesShowBackBarOnSameHostOnly() {
        startWith("DPP1");
        load(SERVER_1);
        // Server one's root page keeps the back bar and native content hidden.
        assertEquals(View.GONE, visibility(R.id.backNavLayout));
        assertEquals(View.GONE, visibility(R.id.contentLayout));

        load(SERVER_1 + "#debts");
        // A deeper page on the same host shows the back bar with its URL.
        assertEquals(View.VISIBLE, visibility(R.id.backNavLayout));
        assertEquals(SERVER_1 + "#debts", ((TextView) activity.findViewById(R.id.urlLabel)).getText().toString());

        // The back button goes back in history to the root page.
        activity.findViewById(R.id.backButton).performClick();
        assertEquals(SERVER_1, webView.getOriginalUrl());

        // A page on another host hides the bar and empties the history list.
        load("https://help.other.example/faq");
        assertEquals(View.GONE, visibility(R.id.backNavLayout));
        assertEquals(0, webView.copyBackForwardList().getSize());
    }

    // M6
    @Test
    public void serverTwoPagesHideNativeViewsAndIsolateHistory() {
        start();
        load(SERVER_2);
        // Server two pages keep their history while they stay on the same host.
        load(SERVER_2 + "debts");
        assertEquals(View.GONE, visibility(R.id.contentLayout));
        assertEquals(View.GONE, visibility(R.id.backNavLayout));
        assertEquals(2, webView.copyBackForwardList().getSize());

        // Another host clears history, and so does a data: URL after returning to server two.
        load("https://help.other.example/faq");
        assertEquals(0, webView.copyBackForwardList().getSize());

        load(SERVER_2);
        load("data:text/html,hello");
        assertEquals(0, webView.copyBackForwardList().getSize());
    }

    // M7
    @Test
    public void mainFrameLoadErrorShowsErrorPage() {
        start();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a request that is not for the main frame loads no error page.
        client().onReceivedError(webView, mainFrameRequest(SERVER_2 + "logo.png", false), error);
        assertNull(web().getLastLoadDataWithBaseURL());

        client().onReceivedError(webView, mainFrameRequest(SERVER_2, true), error);
        String page = errorPage();
        assertTrue(page.contains("Error Code: -2"));
        assertTrue(page.contains("<p>net::ERR_NAME_NOT_RESOLVED</p>"));
        // The page's mailto link is built for server two's support address and HTML-escaped, so
        // the & before body appears as &amp;.
        assertTrue(page.contains("href='mailto:support%40server-two.example?subject=Houston%20we%20have%20a%20problem&amp;body="));
        assertTrue(page.contains("DPP%20Version%20DPP2"));
        assertTrue(page.contains("Error%20Code%20-2"));
        assertTrue(page.contains(">support@server-two.example</a>"));
        assertTrue(page.contains("Android.restart()'>Try again") && page.contains("Android.exit()'>Exit"));
        // Main-frame errors are also logged as an error event with the description.
        assertTrue(logged("error: showHoustonPageAndroid, description: net::ERR_NAME_NOT_RESOLVED"));
    }

    // M8
    @Test
    public void resumeWithoutNetworkShowsErrorPage() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default network inactive and no networks listed, resuming alone shows the
        // no-network error page.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).clearAllNetworks();
        // Pausing then resuming re-runs the resume-time network check.
        controller.pause().resume();
        assertTrue(errorPage().contains("Error Code: -558"));
        assertTrue(errorPage().contains("No network connection"));
    }

    // M9
    @Test
    public void loadingIndicatorShownWhilePageLoads() {
        start();
        client().onPageStarted(webView, SERVER_2, null);
        // Page start shows a progress dialog through the host's setLoading, and page finish
        // dismisses the same dialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        client().onPageFinished(webView, SERVER_2);
        assertFalse(dialog.isShowing());
    }

    // M10
    @Test
    public void otherSchemesOpenInAnAppOrToast() {
        start();
        // https URLs stay in the WebView, so false is expected.
        assertFalse(client().shouldOverrideUrlLoading(webView, mainFrameRequest(SERVER_2 + "help", true)));

        // mailto goes to an app as ACTION_VIEW carrying the same URI.
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("mailto:support@server-two.example", true)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@server-two.example", mail.getDataString());

        // checkActivities makes startActivity fail when no activity answers, so market: reaches
        // the toast and warning path.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("market://details?id=x", true)));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("warning: noAppForUrl, description: market://details?id=x"));
    }

    // M11
    @Test
    public void bridgeExitAndRestart() {
        start();
        // restart finishes the activity and starts the main activity again, while exit only
        // finishes.
        bridge().restart();
        assertTrue(activity.isFinishing());
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());

        start();
        bridge().exit();
        assertTrue(activity.isFinishing());
    }

    // M12
    @Test
    public void bridgeOpensPaymentWithRequestZero() {
        start();
        // Single-purchase and subscription calls both start PaymentActivity with request code 0,
        // passing their arguments as extras.
        bridge().openPlayStore("half");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(0, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("half", started.intent.getStringExtra("split"));

        bridge().openPlayStoreSubscriptions("m1", "m3", "m12");
        started = nextForResult();
        assertEquals(0, started.requestCode);
        assertEquals("m3", started.intent.getStringExtra("subscribe_3month"));
        assertEquals("m12", started.intent.getStringExtra("subscribe_12month"));
    }

    // M13
    @Test
    public void bridgeSubscriptions2StartsServerOnePayment() {
        start();
        // This subscription call uses request code 99 and tags the purchase with DPP1 and the API
        // URL.
        bridge().openPlayStoreSubscriptions2("m1", "m3", "m12", "ann");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(99, started.requestCode);
        assertEquals("m1", started.intent.getStringExtra("subscribe_1month"));
        assertEquals("ann", started.intent.getStringExtra("username"));
        assertEquals("DPP1", started.intent.getStringExtra("app_origin"));
        assertEquals(DPP_SERVER, started.intent.getStringExtra("dppServer"));
    }

    // M14
    @Test
    public void bridgeSubscriptions3StartsServerTwoPayment() {
        start();
        // This one uses request code 98, DPP2 and the same API URL.
        bridge().openPlayStoreSubscriptions3("pro_yearly", "ann", "paid", "cancelled");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(98, started.requestCode);
        assertEquals("pro_yearly", started.intent.getStringExtra("item"));
        assertEquals("ann", started.intent.getStringExtra("username"));
        assertEquals("DPP2", started.intent.getStringExtra("app_origin"));
        assertEquals(DPP_SERVER, started.intent.getStringExtra("dppServer"));
    }

    /**
     * Consumes the next started-for-result intent and delivers the given result for it to the
     * activity.
     */
    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = nextForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    // M15
    @Test
    public void paymentResultsReachThePage() {
        start();
        // A request-0 success passes the purchase fields to the page's upgradeUser function,
        // strings quoted and numbers bare.
        bridge().openPlayStore(null);
        answer(RESULT_OK, new Intent().putExtra("orderId", "GPA.1").putExtra("productId", "pro")
                .putExtra("purchaseTime", 1700L).putExtra("price_amount_micros", 9990000L)
                .putExtra("price_currency_code", "USD"));
        assertEquals("javascript:upgradeUser('GPA.1','pro',1700,9990000,'USD')", web().getLastLoadedUrl());

        bridge().openPlayStore(null);
        // A cancel with no data shows the toast Canceled.
        answer(RESULT_CANCELED, null);
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());

        bridge().openPlayStoreSubscriptions2("m1", "m3", "m12", "ann");
        // For the request-99 flow, an error message is shown as a toast and server one's page is
        // loaded again.
        answer(RESULT_CANCELED, new Intent().putExtra("errorMessage", "card declined"));
        assertEquals("card declined", ShadowToast.getTextOfLatestToast());
        assertEquals(SERVER_1, web().getLastLoadedUrl());

        bridge().openPlayStoreSubscriptions2("m1", "m3", "m12", "ann");
        // Success with no extras shows a confirmation toast.
        answer(RESULT_OK, new Intent());
        assertEquals("Successfully processed", ShadowToast.getTextOfLatestToast());
    }

    // M15
    @Test
    public void serverTwoPaymentResultsOpenSuccessOrCancelPage() {
        start();
        bridge().openPlayStoreSubscriptions3("pro", "ann", "paid", "cancelled");
        // Request-98 results load server two plus the success or cancel path given to the call.
        answer(RESULT_OK, new Intent());
        assertEquals(SERVER_2 + "paid", web().getLastLoadedUrl());

        bridge().openPlayStoreSubscriptions3("pro", "ann", "paid", "cancelled");
        answer(RESULT_CANCELED, new Intent());
        assertEquals(SERVER_2 + "cancelled", web().getLastLoadedUrl());

        bridge().openPlayStoreSubscriptions3("pro", "ann", "paid2", "cancelled2");
        answer(RESULT_CANCELED, new Intent().putExtra("errorMessage", "Error processing purchase"));
        assertEquals("Error processing purchase", ShadowToast.getTextOfLatestToast());
        assertEquals(SERVER_2 + "cancelled", web().getLastLoadedUrl());
    }

    // M16
    @Test
    public void bridgeSmallCalls() {
        start();
        bridge().showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // buyKeywords is expected false, and the version code matches the number in the user
        // agent.
        assertFalse(bridge().buyKeywords());
        assertEquals(66, bridge().getVersionCode());
        // Insets come back as a JSON object of four non-negative integers.
        assertTrue(bridge().getWindowInsets().matches("\\{\"top\":\\d+,\"bottom\":\\d+,\"left\":\\d+,\"right\":\\d+}"));
        String before = web().getLastLoadedUrl();
        // setProFlag loads nothing into the WebView.
        bridge().setProFlag(true);
        assertEquals(before, web().getLastLoadedUrl());
    }

    // M17
    @Test
    public void bridgeAcknowledgePurchaseStartsPaymentWithRequestOne() {
        start();
        bridge().acknowledgePurchase();
        ShadowActivity.IntentForResult started = nextForResult();
        // acknowledgePurchase uses request code 1.
        assertEquals(1, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    // M18
    @Test
    public void ratingPromptOpensStoreElseWebPage() {
        start();
        bridge().showRatingPrompt();
        // The rating prompt first tries a market: link to the store app.
        assertEquals("market://details?id=com.zenridor.debtplanner", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(app).checkActivities(true);
        // When nothing answers market:, it falls back to the store's http page, so an http viewer
        // must be installed for that start to succeed.
        installViewer("http");
        bridge().showRatingPrompt();
        assertEquals("http://play.google.com/store/apps/details?id=com.zenridor.debtplanner",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // M19
    @Test
    public void reviewFlowWithoutPlayStoreLogsFailure() throws Exception {
        start();
        bridge().launchReviewFlow();
        // The review flow fails asynchronously, so the loop idles the main looper up to 100 times,
        // 50 ms apart (about five seconds), until the failure event is logged.
        for (int i = 0; i < 100 && !logged("error: AndroidReviewFlow, description: failure"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logged("error: AndroidReviewFlow, description: failure"));
    }

    // M20
    @Test
    public void printJobOfTheWebView() {
        start();
        bridge().createWebPrintJob();
        // The print call is checked only through its log line.
        assertTrue(logged("Through createWebPrintJob."));
    }

    // M21
    @Test
    public void youtubeVideoInAppElseWeb() {
        start();
        // The video call first tries the vnd.youtube scheme and finishes the activity either way.
        bridge().watchYoutubeVideo("abc");
        assertEquals("vnd.youtube://abc", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        start();
        // With no handler for that scheme it opens the watch page over http.
        shadowOf(app).checkActivities(true);
        installViewer("http");
        bridge().watchYoutubeVideo("abc");
        assertEquals("http://www.youtube.com/watch?v=abc", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    // M22
    @Test
    public void openWebPageOnlyWhenAnAppCan() {
        start();
        bridge().openWebPage("https://help.other.example/");
        // openWebPage starts nothing when no activity resolves the intent, even without
        // checkActivities.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installViewer("https");
        bridge().openWebPage("https://help.other.example/");
        assertEquals("https://help.other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // M23
    @Test
    public void switchServersSavesChoiceAndLoadsItsPage() {
        start();
        // Each switch saves its choice before loading that server's page.
        bridge().switchToDpp1();
        assertEquals("DPP1", prefs().getString("preferred_server_2", null));
        assertEquals(SERVER_1, web().getLastLoadedUrl());
        bridge().switchToDpp2();
        assertEquals("DPP2", prefs().getString("preferred_server_2", null));
        assertEquals(SERVER_2, web().getLastLoadedUrl());
    }

    // M24
    @Test
    public void fileInputPicksOneImage() {
        start();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        // Returning true means the app handles the chooser by starting the image picker for
        // result.
        assertTrue(web().getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult picker = nextForResult();
        assertEquals("android.provider.action.PICK_IMAGES", picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        Uri image = Uri.parse("content://media/picker/0/1");
        shadowOf(activity).receiveResult(picker.intent, RESULT_OK, new Intent().setData(image));
        // The picked URI is delivered as a one-element array.
        assertEquals(image, chosen.get()[0]);

        web().getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled pick delivers null to the callback.
        shadowOf(activity).receiveResult(nextForResult().intent, RESULT_CANCELED, null);
        assertNull(chosen.get());
    }

    // M25
    @Test
    public void webViewStateSurvivesRecreation() {
        start();
        load(SERVER_2);
        load(SERVER_2 + "debts");
        CookieManager.getInstance().setCookie(SERVER_2, "session=1");
        // recreate destroys and rebuilds the activity, so activity and webView must be fetched
        // again.
        controller.recreate();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // History and the current URL are restored from saved state, while the server two cookie
        // is expected to be gone.
        assertEquals(2, webView.copyBackForwardList().getSize());
        assertEquals(SERVER_2 + "debts", webView.getOriginalUrl());
        assertNull(CookieManager.getInstance().getCookie(SERVER_2));
    }
}
