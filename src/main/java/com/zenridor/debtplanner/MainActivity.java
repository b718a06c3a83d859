/*
 * Hosts the planner web app in one WebView and connects its page script to native Android
 * features. onCreate registers the photo picker, binds views, installs the WebView clients and the
 * JavaScript bridge, and migrates cookies. It then loads the home page picked by the saved server
 * preference (DPP1 or DPP2), unless state is being restored. That preference lives in private
 * SharedPreferences and is mirrored in the useDpp1Server flag; it decides which root URL loads,
 * what the back key does and how onPageLoaded prunes history. JsBridge methods start
 * PaymentActivity with request codes 0, 1, 98 or 99, and onActivityResult turns each result into a
 * script call, a toast or a page load.
 */
package com.zenridor.debtplanner;

import app.diagnostics.DppVersion;
import app.diagnostics.ErrorReportUtils;
import app.diagnostics.LogSeverity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

/**
 * Acts as the WebViewHost for AppWebViewClient, which calls back into setLoading, showLoadError,
 * onPageLoaded, showToast and finishActivity while pages load.
 */
public class MainActivity extends AppCompatActivity implements AppWebViewClient.WebViewHost {

    private static final String TAG = "DPP MainActivity";
    private static final String SERVER_1_ROOT_URI = "https://calculator.server-one.example/planner.html";
    private static final String SERVER_2_ROOT_URI = "https://app.server-two.example/";
    private static final String DPP_SERVER_2_URI = "https://api.server-two.example/api/v2/";
    /**
     * Far-future expiry appended to every migrated cookie so it persists; onDestroy removes only
     * session cookies, so these survive it.
     */
    private static final String COOKIE_EXPIRATION_TIME = "Thu, 01-Jan-2099 00:00:00 GMT";

    private WebView webView;
    private ConstraintLayout contentLayout;
    /**
     * Set by migrateCookies and setServerPreference; callers test it together with the stored
     * preference, so either one being DPP1 selects the first server's behaviour.
     */
    boolean useDpp1Server = false;
    private FirebaseAnalytics analytics;
    /**
     * Holds the spinner created by the most recent setLoading(true); setLoading(false), onPause
     * and onDestroy dismiss only this instance.
     */
    private ProgressDialog progressDialog;
    private ActivityResultLauncher<PickVisualMediaRequest> mediaPickerLauncher;
    /**
     * Filled by openPlayStoreSubscriptions3 just before request 98 starts and appended to
     * SERVER_2_ROOT_URI when that result arrives; it stays null until the bridge call has run.
     */
    private String successPath;
    private String cancelPath;
    /**
     * Written only when a request code 0 result arrives; null before any such result.
     */
    Boolean purchaseResult;
    /**
     * The pending WebView file-chooser callback; it must receive exactly one onReceiveValue call
     * and is then cleared, whether the user picks a file or cancels.
     */
    private ValueCallback filePathCallback;
    private LinearLayout backNavLayout;
    private TextView urlLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Let the WebView draw edge-to-edge.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The result launcher has to be registered while the activity is being created, before it
        // is started, so this runs ahead of everything else.
        registerPhotoPicker();
        logCreate(savedInstanceState);
        initAnalytics();
        bindViews();
        // Needs webView from bindViews, and runs migrateCookies, which may store DPP1 before
        // loadInitialPage reads the preference.
        setupWebClients();
        loadInitialPage(savedInstanceState);
        showDeveloperOptionsWarning();
        reserved();
    }

    private void showDeveloperOptionsWarning() {
        // Reads the "always finish activities" developer setting, defaulting to 0 when it is
        // unset; only the value 1 brings up the dialog.
        if (Settings.System.getInt(
                getApplicationContext().getContentResolver(),
                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            // The dialog doesn't block startup. Proceeding does nothing, and the negative button
            // opens the developer settings screen in a new task.
            new AlertDialog.Builder(this)
                    .setTitle("Warning!!!!")
                    .setMessage("The developer options setting 'Do not keep activities' is set to true." +
                            " This setting will cause this app not to function properly." +
                            " Please disable it before proceeding.")
                    .setPositiveButton("Proceed anyway", MainActivity::onWarningProceed)
                    .setNegativeButton("Take me to settings", this::onWarningSettings)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void reserved() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated into the menu; returning true just lets the (empty) menu be
        // displayed.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history. With no history left and DPP1 active, it
        // calls the page's onBackPressed script function and consumes the key. Otherwise it falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }

            if (useDpp1Server ||
                    getServerPreference().equals(DppVersion.DPP1)) {
                webView.loadUrl("javascript:onBackPressed()");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle webBundle) {
        super.onSaveInstanceState(webBundle);
        // Stores the WebView back/forward list in the same bundle. onRestoreInstanceState rebuilds
        // it, and loadInitialPage then skips the home page load.
        webView.saveState(webBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedBundle) {
        Log.d(TAG, "onRestoreInstanceState" + savedBundle.toString());
        super.onRestoreInstanceState(savedBundle);
        // Restores the history saved by onSaveInstanceState; the page is not reloaded from the
        // root URL.
        webView.restoreState(savedBundle);
    }

    private void goBackInHistory() {
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        // Jumps straight to the first history entry: at current index 3 the offset is -3, which
        // lands on index 0; at index 0 the offset is 0 and nothing moves.
        int relativeBackLocation = -1 * webBackForwardList.getCurrentIndex();
        webView.goBackOrForward(relativeBackLocation);
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void logCreate(Bundle b) {
        Log.d(TAG, "onCreate: " + b);
    }

    private void bindViews() {
        webView = findViewById(R.id.webView);
        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.VISIBLE);
        backNavLayout = findViewById(R.id.backNavLayout);
        Button backButton = findViewById(R.id.backButton);
        urlLabel = findViewById(R.id.urlLabel);
        // The native back bar returns to the start of history, not one step back as the back key
        // does.
        backButton.setOnClickListener(this::onBackButtonClicked);
    }

    private static void onWarningProceed(DialogInterface dialogInterface, int i) {
    }

    private void onWarningSettings(DialogInterface dialogInterface, int i) {
        openDeveloperSettings();
    }

    private void onBackButtonClicked(View view) {
        goBackInHistory();
    }

    /**
     * Receives the photo picker's result. A null uri means the picker was dismissed, and passing
     * null tells the WebView that the file choice was cancelled.
     */
    private void onPhotoPicked(Uri uri) {
        if (filePathCallback == null) {
            Log.w(TAG, "webViewFilePathCallback is null, cannot proceed.");
            return;
        }

        if (uri != null) {
            Log.d(TAG, "Photo selected: " + uri);
            filePathCallback.onReceiveValue(new Uri[]{uri});
        } else {
            Log.d(TAG, "No photo selected.");
            filePathCallback.onReceiveValue(null);
        }

        // Cleared after answering so a later picker result cannot reuse a callback that has
        // already been answered.
        filePathCallback = null;
    }

    private void loadHomePage() {
        // Order of choice: DPP1 (stored or flagged) loads the first root; a stored DPP2 loads the
        // second root; any other stored value is overwritten with DPP2 and the second root loads,
        // so a first run with no preference lands on the second server.
        if (this.useDpp1Server || getServerPreference().equals(DppVersion.DPP1)) {
            Log.d(TAG, "useDpp1: " + this.useDpp1Server + " saved server preference: " + getServerPreference() + " : " + SERVER_1_ROOT_URI);
            this.webView.loadUrl(SERVER_1_ROOT_URI);
        } else {
            DppVersion savedServerPreference = getServerPreference();
            if (savedServerPreference.equals(DppVersion.DPP2)) {
                Log.d(TAG, "saved server preference: " + getServerPreference());
                this.webView.loadUrl(SERVER_2_ROOT_URI);
            } else {
                setServerPreference(DppVersion.DPP2);
                webView.loadUrl(SERVER_2_ROOT_URI);
            }
        }
    }

    /**
     * Reads the string under the preferred_server_2 key, defaulting to "unknown".
     * DppVersion.valueOf needs the stored text to match a constant name exactly;
     * setServerPreference writes the name with String.valueOf, so values it wrote always
     * round-trip.
     */
    private DppVersion getServerPreference() {
        String savedServerPreference = getPreferences(Context.MODE_PRIVATE)
                .getString(getString(R.string.preferred_server_2), "unknown");
        return DppVersion.valueOf(savedServerPreference);
    }

    /**
     * Runs on each create, from setupWebClients, before the first page load. When first-server
     * cookies already contain debtList_, migration is skipped. When cookies exist but no
     * preference is stored, the user is pinned to DPP1.
     */
    private void migrateCookies() {
        // Load the current cookie.
        CookieManager cookieManager = CookieManager.getInstance();
        String currentCookie = cookieManager.getCookie(SERVER_1_ROOT_URI);
        if (currentCookie != null) {
            Log.d(TAG, "cookie_2: " + currentCookie);
        }

        // Stays true when the first server has no cookies at all, so a fresh install still looks
        // for legacy cookies to copy.
        boolean shouldMigrate = true;
        if (currentCookie != null) {
            // If there is a debtList_ cookie, we have probably already migrated, so skip
            // the code in the if block.
            shouldMigrate = !currentCookie.contains("debtList_");

            // Determine which server to default to.
            if (getServerPreference().name().equals("unknown")) {
                setServerPreference(DppVersion.DPP1);
                this.useDpp1Server = true;
            }
        }

        if (shouldMigrate) {
            String legacyCookie = cookieManager.getCookie("http://www.legacy-site.example/app2/planner.html");
            // Nothing to copy: existing cookies stay untouched and no preference is written on
            // this path.
            if (legacyCookie == null) {
                // No cookie to migrate.
                return;
            }

            // Clear all cookies.
            cookieManager.removeAllCookie();

            // Set the new cookie.
            String[] legacyCookies = legacyCookie.split(" ");  // Split this apart as it doesn't seem to like to be set all together.
            // A cookie string such as "a=1; b=2" splits on spaces into "a=1;" and "b=2". Each
            // piece is set on its own, with the far-future expiry attached.
            for (String cookie : legacyCookies) {
                cookieManager.setCookie(SERVER_1_ROOT_URI, cookie + "; expires=" + COOKIE_EXPIRATION_TIME);
            }
        }
    }

    private void registerPhotoPicker() {
        // Sends each picker result to onPhotoPicked; the launcher is later used by
        // onShowFileChooser.
        mediaPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> onPhotoPicked(uri)
        );
    }

    private void setServerPreference(DppVersion serverVersion) {
        Log.d(TAG, "setServerPreference: " + serverVersion);
        SharedPreferences.Editor sharedPreferencesEditor = getPreferences(Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString(getString(R.string.preferred_server_2), String.valueOf(serverVersion));
        // commit writes synchronously and returns false on failure; a failed write is reported to
        // analytics rather than thrown.
        if (sharedPreferencesEditor.commit()) {
            Log.d(TAG, "Shared preference successfully written: " + serverVersion);
        } else {
            ErrorReportUtils.logErrorEvent(analytics, "failedToWriteSharedPreferences", "Failed to write shared preference.", LogSeverity.ERROR);
        }

        // The flag is updated even when the write failed, so this activity instance still follows
        // the chosen server until it is recreated.
        this.useDpp1Server = Objects.equals(serverVersion, DppVersion.DPP1);
        Log.d(TAG, "setServerPreference: " + serverVersion + " useDpp1: " + useDpp1Server);
    }

    private void setupChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "WebChromeClient onProgressChanged: " + String.format("%d", newProgress));
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d(TAG, "onShowFileChooser triggered");

                // Cancel any previous callback.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }

                MainActivity.this.filePathCallback = filePathCallback;

                // Only let the user choose images.
                ActivityResultContracts.PickVisualMedia.VisualMediaType mediaRequest = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                Log.d(TAG, "Requesting ImageOnly");

                PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(mediaRequest)
                        .build();

                if (mediaPickerLauncher != null) {
                    mediaPickerLauncher.launch(request);
                    // Returning true tells the WebView the callback will be answered later, from
                    // onPhotoPicked.
                    return true;
                } else {
                    Log.e(TAG, "pickMediaLauncher is not initialized!");
                    if (MainActivity.this.filePathCallback != null) {
                        MainActivity.this.filePathCallback.onReceiveValue(null);
                        MainActivity.this.filePathCallback = null;
                    }
                    return false;
                }
            }
        });
    }

    private void setupWebClients() {
        // Creates the CookieSyncManager instance that onPause and onResume later get with
        // getInstance, so this must run before the first pause or resume.
        CookieSyncManager.createInstance(this);
        // Setup the client.
        this.webView.setWebViewClient(new AppWebViewClient(this, this.analytics));

        // Set the chrome handler.
        setupChromeClient();

        // Configure WebView.
        configureWebView();

        // Runs after the clients are set but before loadInitialPage reads the server preference
        // that migration may write.
        this.migrateCookies();
    }

    private void configureWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Drops all cached WebView files on every create, so each launch fetches pages afresh.
        webView.clearCache(true);
        //Must enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String ua = webView.getSettings().getUserAgentString();
        // Appends the app's user-agent marker and version strings to the default agent, which lets
        // the served pages detect that they run inside this app.
        String android_ua = ua + " " + getString(R.string.android_user_agent) + " " + getString(R.string.dpp_version);
        webView.getSettings().setUserAgentString(android_ua);  // Append to the ua for the Android specific stuff.

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes JsBridge's @JavascriptInterface methods to page script as window.Android.
        webView.addJavascriptInterface(new JsBridge(getApplicationContext(), this), "Android");

        // Called last, so its LOAD_DEFAULT cache mode replaces the LOAD_NO_CACHE value set a few
        // lines above.
        configureDomStorage();
    }

    private void configureDomStorage() {
        // Enable DOM storage.
        webView.getSettings().setDomStorageEnabled(true);
        // This is the cache mode in effect after configureWebView finishes.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private void openDeveloperSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Called from every onResume. It checks only on API 23 and up, where the active network counts
     * as connected when it has a Wi-Fi, cellular or Ethernet transport; otherwise the error page
     * replaces the current page.
     */
    public void checkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAppConnected = false;
        Log.d(TAG, "checkIfOnline: " + (connectivityManager != null));

        if (connectivityManager == null) {
            // Without a ConnectivityManager the check is skipped entirely and only an analytics
            // event is recorded.
            ErrorReportUtils.logErrorEvent(analytics, "missingConnectivityManager", "", LogSeverity.ERROR);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            // caps is null when no network is active, which counts as offline.
            isAppConnected = caps != null && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            if (!isAppConnected) {
                Log.w(TAG, "" + caps);
                showLoadError("No network connection", -558);
            }

        }

    }

    // Hide all native overlay views and turn off the loading indicator.
    void hideAllViews() {
        Log.d(TAG, "hideAllViews");
        this.contentLayout.setVisibility(View.GONE);
        this.backNavLayout.setVisibility(View.GONE);
        urlLabel.setVisibility(View.GONE);
        setLoading(false);
    }

    /*
    CALLED FROM JS BRIDGE
     */
    public class JsBridge {
        /**
         * Bridge methods are called on a WebView background thread, not the UI thread, so anything
         * that touches the WebView is posted with runOnUiThread.
         */
        Context appContext;
        MainActivity mainActivity;

        JsBridge(Context ctx, MainActivity activity) {
            this.appContext = ctx;
            this.mainActivity = activity;
        }

        @JavascriptInterface
        public void exit() {
            // Finishes the whole activity at the page's request.
            mainActivity.finish();
        }

        @JavascriptInterface
        public void openPlayStore(String split) {
            // This starts a Payment activity for result.
            Log.d(TAG, "openPlayStore");
            // Uses request code 0; onActivityResult answers a successful purchase by calling the
            // page's upgradeUser function.
            Intent payment = new Intent(mainActivity, PaymentActivity.class);

            payment.putExtra("split", split);
            startActivityForResult(payment, 0);
        }

        @JavascriptInterface
        public void openPlayStoreSubscriptions(String opt, String quarter, String year) {
            // This starts a Payment activity for result.
            Log.d(TAG, "openPlayStoreSubscriptions");
            Intent payment = new Intent(mainActivity, PaymentActivity.class);

            payment.putExtra("subscribe_1month", opt);
            payment.putExtra("subscribe_3month", quarter);
            payment.putExtra("subscribe_12month", year);
            // Shares request code 0 with openPlayStore, so subscription results take the same
            // upgradeUser path.
            startActivityForResult(payment, 0);
        }

        @JavascriptInterface
        public void openPlayStoreSubscriptions2(String opt, String quarter, String year, String username) {
            Log.d(TAG, "openPlayStoreSubscriptions2 dppServerUrl: " + DPP_SERVER_2_URI);
            // This starts a Payment activity for result.

            Intent payment = new Intent(mainActivity, PaymentActivity.class);

            payment.putExtra("subscribe_1month", opt);
            payment.putExtra("subscribe_3month", quarter);
            payment.putExtra("subscribe_12month", year);
            payment.putExtra("username", username);
            payment.putExtra("dppServer", DPP_SERVER_2_URI);
            payment.putExtra("app_origin", getString(R.string.app_origin_halifax));
            // Request code 99: success shows a toast and a cancel shows any errorMessage; after
            // either, onActivityResult loads the first server's root.
            startActivityForResult(payment, 99);
        }

        @JavascriptInterface
        public void openPlayStoreSubscriptions3(String item, String username, String successPage, String cancelPage) {
            Log.d(TAG, "openPlayStoreSubscriptions3 dppServerUrl: " + DPP_SERVER_2_URI);
            // This starts a Payment activity for result.

            successPath = successPage;
            cancelPath = cancelPage;

            Intent payment = new Intent(mainActivity, PaymentActivity.class);

            payment.putExtra("item", item);
            payment.putExtra("username", username);
            payment.putExtra("dppServer", DPP_SERVER_2_URI);
            payment.putExtra("app_origin", getString(R.string.app_origin_halifax2));
            startActivityForResult(payment, 98);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public boolean buyKeywords() {
            Log.d(TAG, "Launching purchase flow for purchasing keywords.");
            return false;
        }

        @JavascriptInterface
        public void acknowledgePurchase() {
            Intent payment = new Intent(mainActivity, PaymentActivity.class);

            // Request code 1 has no branch of its own in onActivityResult; it only reaches the
            // final log line.
            startActivityForResult(payment, 1);
        }

        @JavascriptInterface
        public void showRatingPrompt() {
            String packageName = getPackageName();
            try {
                Log.d(TAG, "Launching prompt for review on PlayStore.");
                // The market: scheme needs a store app. Without one, startActivity throws
                // ActivityNotFoundException and the web store page opens instead, logged with WARN
                // severity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
                ErrorReportUtils.logErrorEvent(analytics, "reviewPrompt", "successful requestReviewAndroid", LogSeverity.DEBUG);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Launching prompt for review on web.");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
                ErrorReportUtils.logErrorEvent(analytics, "reviewPrompt", "unsuccessful requestReviewAndroid", LogSeverity.WARN);
            }
        }

        @JavascriptInterface
        public void launchReviewFlow() {
            try {
                Log.d(TAG, "launchReviewFlow");
                // Two steps: requestReviewFlow fetches a ReviewInfo asynchronously, and
                // onReviewInfoReady then launches the flow. This catch covers only exceptions
                // thrown synchronously; asynchronous failures arrive through the task.
                ReviewManager reviewManager = ReviewManagerFactory.create(appContext);
                reviewManager.requestReviewFlow().addOnCompleteListener(result -> onReviewInfoReady(reviewManager, result));
            } catch (Exception e) {
                ErrorReportUtils.logErrorEvent(analytics, "exceptionAndroidReviewFlow", "exception: " + e, LogSeverity.ERROR);
            }
        }

        private static void ignoreReviewResult(Task task) {
            // Nothing to do once the review flow completes.
        }

        private void onReviewInfoReady(ReviewManager reviewManager, Task task) {
            // The task's result is cast to ReviewInfo only after isSuccessful, since getResult on
            // a failed task doesn't hold one.
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                Log.d(TAG, "reviewInfo: " + reviewInfo);

                reviewManager.launchReviewFlow(MainActivity.this, reviewInfo)
                        .addOnFailureListener(this::onReviewFailure)
                        .addOnSuccessListener(this::onReviewSuccess)
                        .addOnCompleteListener(JsBridge::ignoreReviewResult);
            } else {
                // There was some problem, log the error.
                ErrorReportUtils.logErrorEvent(analytics, "AndroidReviewFlow", "failure", LogSeverity.ERROR);
            }
        }

        private void onReviewSuccess(Void result) {
            // Logged under the event detail possibleSuccess; a completed flow is recorded here but
            // not treated as proof that a review was left.
            ErrorReportUtils.logErrorEvent(analytics, "AndroidReviewFlow", "possibleSuccess", LogSeverity.DEBUG);
        }

        private void onReviewFailure(Exception e) {
            ErrorReportUtils.logErrorEvent(analytics, "AndroidReviewFlow", "failure", LogSeverity.ERROR);
        }

        @JavascriptInterface
        public void restart() {
            // The intent is captured before finish, so the new instance starts with the same
            // intent and no saved state, which makes loadInitialPage load the home page.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        @JavascriptInterface
        public void createWebPrintJob() {
            // The print adapter comes from the WebView, which has to be used on the UI thread, so
            // the work is posted there.
            mainActivity.runOnUiThread(this::printWebPage);
        }

        private void printWebPage() {
            Log.d(TAG, "Launching createWebPrintJob.");
            PrintManager printManager = (PrintManager) MainActivity.this.getSystemService(Context.PRINT_SERVICE);

            // Get a print adapter instance
            String jobName = getString(R.string.app_name) + " Document";

            // Uses default print attributes, and the job is named after the app name resource plus
            // " Document".
            printManager.print(jobName,
                    webView.createPrintDocumentAdapter(jobName),
                    new PrintAttributes.Builder().build());
            Log.d(TAG, "Through createWebPrintJob.");
        }

        @JavascriptInterface
        public void watchYoutubeVideo(String id) {
            Log.d(TAG, "watchYoutubeVideo function");

            // The id goes unchanged into both the app scheme URI and the web URL; the web intent
            // is used only when no app handles the app URI.
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + id));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
            try {
                startActivity(appIntent);
                Log.d(TAG, "Launching YouTube video on app.");
                // The activity finishes on both paths, so the planner closes once the video has
                // been handed off.
                finish();
            } catch (ActivityNotFoundException ex) {
                Log.d(TAG, "Launching YouTube video on web.");
                startActivity(webIntent);
                finish();
            }
        }

        @JavascriptInterface
        public void openWebPage(String url) {
            // The URL comes straight from page script and opens in an external app, not in this
            // WebView.
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            Log.d(TAG, "Made it into openWebPage: " + url);
            // Only launch if some app can handle the link.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.d(TAG, "Unable to actually open webpage: " + url);
            }
        }

        /**
         * Posted to the UI thread by switchToDpp1; exceptions from loadUrl are only logged.
         */
        private void loadPlannerUrl() {
            try {
                webView.loadUrl(SERVER_1_ROOT_URI);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e));
            }
        }

        private void loadAppHomeUrl() {
            try {
                webView.loadUrl(SERVER_2_ROOT_URI);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e));
            }
        }

        @JavascriptInterface
        public void switchToDpp1() {
            Log.d(TAG, "switchToDpp1");
            // The preference is written on the bridge thread before the load is posted, so
            // onPageLoaded already sees DPP1 when the new page finishes.
            setServerPreference(DppVersion.DPP1);

            this.mainActivity.runOnUiThread(this::loadPlannerUrl);
        }

        @JavascriptInterface
        public void switchToDpp2() {
            Log.d(TAG, "switchToDpp2");
            // Same sequence as switchToDpp1, but for the second server's root URL.
            setServerPreference(DppVersion.DPP2);

            this.mainActivity.runOnUiThread(this::loadAppHomeUrl);

        }

        @JavascriptInterface
        public int getVersionCode() {
            // A fixed value that page script reads; it doesn't come from the installed package's
            // version.
            return 66;
        }

        @JavascriptInterface
        public String getWindowInsets() {
            // Root insets are null until the WebView is attached to a window, and the page then
            // gets an empty JSON object.
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(webView);
            if (windowInsets == null) {
                return "{}";
            }

            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            // Insets arrive in physical pixels and are divided by the display density and
            // truncated. For example, a 96 px top bar at density 3.0 gives 32, and 100 px at 3.0
            // gives 33.
            final float scale = getResources().getDisplayMetrics().density;
            int top = (int) (systemBarsInsets.top / scale);
            int bottom = (int) (systemBarsInsets.bottom / scale);
            int left = (int) (systemBarsInsets.left / scale);
            int right = (int) (systemBarsInsets.right / scale);
            // This script-style string is only logged; the page receives the JSON text built
            // below.
            String utilityVariableExample = String.format(
                    "window.AndroidInsets = {top: %d, bottom: %d, left: %d, right: %d};",
                    top, bottom, left, right);
            Log.d(TAG, utilityVariableExample);
            return String.format("{\"top\":%d,\"bottom\":%d,\"left\":%d,\"right\":%d}", top, bottom, left, right);
        }

        @JavascriptInterface
        public void setProFlag(boolean isPro) {
        }
    }

    @Override
    public void showToast(Context ctx, String toast) {
        // Host callback that lets AppWebViewClient show a short toast using a context it supplies.
        Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // Request 0 comes from openPlayStore and openPlayStoreSubscriptions. The result intent is
        // expected to carry the order details only on RESULT_OK.
        if (requestCode == 0)   // Request code 0 is sent by openPlayStore
        {
            Log.d(TAG, "openPlayStore onActivityResult");
            switch (resultCode) {
                case RESULT_OK:
                    String orderId = data.getStringExtra("orderId");
                    String productId = data.getStringExtra("productId");
                    ErrorReportUtils.logErrorEvent(analytics, "inAppUpgradePromptSuccessful", "requestCode" + requestCode, LogSeverity.DEBUG);

                    // Missing long extras default to 0 and appear as 0 in the script call.
                    long price_amount_micros = data.getLongExtra("price_amount_micros", 0);
                    long purchaseTime = data.getLongExtra("purchaseTime", 0);
                    String price_currency_code = data.getStringExtra("price_currency_code");
                    purchaseResult = true;


                    // For orderId A1, productId p, purchaseTime 1000, price 990000 and currency
                    // USD this builds upgradeUser('A1','p',1000,990000,'USD'); the strings go
                    // inside single quotes exactly as received.
                    final String upgradeCode = "upgradeUser" + '(' +
                            '\'' + orderId + "','" +
                            productId + "'," +
                            purchaseTime + ',' +
                            price_amount_micros + ',' +
                            '\'' + price_currency_code + '\'' + ')';
                    Log.d(TAG, upgradeCode);
                    // Runs the call in the current page, which has to define upgradeUser.
                    webView.loadUrl("javascript:" + upgradeCode);
                    break;

                case RESULT_CANCELED:
                    purchaseResult = false;
                    Log.d(TAG, "openPlayStore onActivityResult not successful : " + resultCode);
                    Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    purchaseResult = false;
                    Log.d(TAG, "openPlayStore onActivityResult not successful : " + resultCode);
                    // Any result other than OK or CANCELED is shown as billing being unavailable
                    // and reported with ERROR severity.
                    Toast.makeText(getApplicationContext(), "Billing not available on this device", Toast.LENGTH_SHORT).show();
                    ErrorReportUtils.logErrorEvent(analytics, "inAppUpgradePromptUnsuccessful", "requestCode" + requestCode, LogSeverity.ERROR);

            }
            //REQUEST CODE 99 FOR SUBSCRIPTION
        } else if (requestCode == 99) {

            switch (resultCode) {
                case RESULT_OK:
                    Toast.makeText(getApplicationContext(), "Successfully processed", Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_CANCELED:
                    Log.d(TAG, String.valueOf(data));

                    // Check if data is not null
                    if (data == null) {
                        Log.e(TAG, "Intent data is null");
                        break;
                    }

                    // Check if there is an error message to potentially display
                    if (data.hasExtra("errorMessage")) {
                        try {

                            boolean hasErrorMessage = data.hasExtra("errorMessage");
                            Log.d(TAG, String.valueOf(hasErrorMessage));

                            // Log the error message
                            String errorMsg = data.getStringExtra("errorMessage");
                            Log.e(TAG, "" + errorMsg);

                            // Show the error message to the user with a Toast
                            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();

                            // Log the error event for analytics
                            ErrorReportUtils.logErrorEvent(analytics, "inAppUpgradePromptError99", errorMsg, LogSeverity.ERROR);

                        } catch (NullPointerException e) {
                            // Log any exception that occurs while handling the error message
                            Log.e(TAG, e.toString());
                        }
                    }

                    break;
                default:
                    break;
            }
            // Runs after every request-99 result, whatever the result code.
            webView.loadUrl(SERVER_1_ROOT_URI);
        } else if (requestCode == 98) {

            switch (resultCode) {
                case RESULT_OK:
                    // The preference is read again here, so a switch made while the payment screen
                    // was open decides the landing page.
                    if (getServerPreference().equals(DppVersion.DPP1)) {
                        webView.loadUrl(SERVER_1_ROOT_URI);
                    } else {
                        if (getServerPreference().equals(DppVersion.DPP2)) {
                            // Success on DPP2 opens the stored success path: with successPath
                            // "done" the WebView loads SERVER_2_ROOT_URI followed by "done".
                            webView.loadUrl(SERVER_2_ROOT_URI + successPath);
                            Toast.makeText(getApplicationContext(), "Successfully processed", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case RESULT_CANCELED:
                    Log.d(TAG, String.valueOf(data));
                    if (data == null) {
                        Log.e(TAG, "Intent data is null");
                    } else if (data.hasExtra("errorMessage")) {
                        try {
                            boolean hasErrorMessage = data.hasExtra("errorMessage");
                            Log.d(TAG, String.valueOf(hasErrorMessage));
                            String errorMsg = data.getStringExtra("errorMessage");
                            Log.e(TAG, "" + errorMsg);
                            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            ErrorReportUtils.logErrorEvent(analytics, "inAppUpgradePromptError98", errorMsg, LogSeverity.ERROR);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        if (getServerPreference().equals(DppVersion.DPP1)) {
                            webView.loadUrl(SERVER_1_ROOT_URI);
                        } else {
                            if (getServerPreference().equals(DppVersion.DPP2)) {
                                Log.d(TAG, "GO TO CANCEL PAGE: " + SERVER_2_ROOT_URI + cancelPath);
                                // A plain cancel on DPP2 opens the stored cancel path, the
                                // counterpart of successPath.
                                webView.loadUrl(SERVER_2_ROOT_URI + cancelPath);
                            } else {
                                Log.e(TAG, "Unknown error in requestCode: " + requestCode + " resultCode: " + resultCode);
                            }
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown resultCode: " + resultCode);
                    break;
            }
            Log.d(TAG, "After webView load");
        } else {
            // Any other request code, including 1 from acknowledgePurchase, is only logged.
            Log.d(TAG, "openPlayStore requestCode is not zero");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void loadInitialPage(Bundle savedInstanceState) {
        // On restore, onRestoreInstanceState rebuilds the WebView history, so loading the home
        // page here would discard it.
        if (savedInstanceState == null) {
            // Only load the home page on a fresh start, not when the state is being restored.
            this.loadHomePage();
        } else {
            Log.w(TAG, "There is a savedInstanceState");
        }
    }

    @Override
    public void onPageLoaded(String url) {
        Uri uri = Uri.parse(url);
        Log.d(TAG, "onPageFinishedUpdateUI: " + url + " getServerPreference(): " + getServerPreference() + " useDpp1: " + useDpp1Server +
                " uri.getHost(): " + uri.getHost() + " url: " + url);

        // Local data: and file: pages always wipe history, so back cannot return past them.
        if (url.startsWith("data:") || url.startsWith("file:")) {
            // Clear history to keep DPP1 and DPP2 history isolated
            webView.clearHistory();
        } else if (getServerPreference().equals(DppVersion.DPP2)) {
            // DPP2: clear history if host changes to keep DPP1 and DPP2 history isolated
            Log.d(TAG, "IT IS DPP2");

            // DPP2 never shows the native back bar or URL label; the page handles its own
            // navigation.
            hideAllViews();

            int currentIndex = webView.copyBackForwardList().getCurrentIndex();

            // Compares the host of the previous history entry with the current one; for example,
            // moving from host a to host b clears history, while staying on host a keeps it.
            if (currentIndex > 0) {
                WebHistoryItem previousItem = webView.copyBackForwardList().getItemAtIndex(currentIndex - 1);
                WebHistoryItem currentItem = webView.copyBackForwardList().getItemAtIndex(currentIndex);
                String previousUrl = previousItem.getOriginalUrl();
                String currentUrl = currentItem.getOriginalUrl();
                if (!Objects.equals(Uri.parse(previousUrl).getHost(), Uri.parse(currentUrl).getHost())) {
                    webView.clearHistory();
                }
            }
        } else if (getServerPreference().equals(DppVersion.DPP1) || useDpp1Server) {
            // DPP1: show the back bar while staying on the same host, otherwise purge the history.
            Log.d(TAG, "IT IS DPP1");
            // DPP1 covers both the stored preference and the in-memory flag, so a failed
            // preference write still gets this handling.
            this.urlLabel.setText(url);
            int currentIndex = webView.copyBackForwardList().getCurrentIndex();
            Log.d(TAG, "getServerPreference(): " + getServerPreference() + " useDpp1: " + useDpp1Server);

            if (currentIndex > 0) {
                WebHistoryItem previousItem = webView.copyBackForwardList().getItemAtIndex(currentIndex - 1);
                WebHistoryItem currentItem = webView.copyBackForwardList().getItemAtIndex(currentIndex);
                String previousServerUrl = previousItem.getOriginalUrl();
                String currentServerUrl = currentItem.getOriginalUrl();
                Log.d(TAG, "Uri.parse(previousServerUrl).getHost(): " + Uri.parse(previousServerUrl).getHost());
                Log.d(TAG, "Uri.parse(currentServerUrl).getHost(): " + Uri.parse(currentServerUrl).getHost());

                // The native back bar shows only while the user stays on the same host; a host
                // change hides the overlays and clears history.
                if (Objects.equals(Uri.parse(previousServerUrl).getHost(), Uri.parse(currentServerUrl).getHost())) {
                    backNavLayout.setVisibility(View.VISIBLE);
                } else {
                    hideAllViews();
                    webView.clearHistory();
                }
            } else {
                // At the first entry there is nothing to go back to, so the bar is hidden.
                backNavLayout.setVisibility(View.GONE);
            }
            contentLayout.setVisibility(View.GONE);
        }
        // Runs on every branch, so the spinner started for the load always ends here.
        setLoading(false);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removes only cookies without an expiry; the migrated cookies carry
        // COOKIE_EXPIRATION_TIME and stay.
        CookieManager.getInstance().removeSessionCookie();
        // A dialog still showing when the activity is destroyed leaks its window, so it is
        // dismissed before super.onDestroy.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            progressDialog.dismiss();
        }
        // Flushes cookies to storage while the app is paused.
        CookieSyncManager.getInstance().sync();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // Runs before super.onResume, so a missing network swaps in the error page each time the
        // activity comes back to the front.
        checkConnectivity();
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void setLoading(boolean loading) {
        // true shows a bare spinner in a transparent dialog unless the activity is finishing;
        // false dismisses the held dialog only while it is showing and the activity is alive.
        if (loading) {
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(this, null, null);
                progressDialog.setContentView(new ProgressBar(this, null, 0, R.style.progressBarStyleLarge));
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void showLoadError(String description, int errorCode) {
        ErrorReportUtils.logErrorEvent(analytics, "showHoustonPageAndroid", description, LogSeverity.ERROR);

        // The chosen app origin string is converted with DppVersion.valueOf, so both origin string
        // resources have to hold DppVersion constant names.
        DppVersion buildSourceDppVersion = DppVersion.valueOf(getServerPreference().equals(DppVersion.DPP1) ? getString(R.string.app_origin_halifax) : getString(R.string.app_origin_halifax2));

        String userFacingServerString = getString(getServerPreference().equals(DppVersion.DPP1) ? R.string.server_name_1 : R.string.server_name_2);

        String mailtoUri = ErrorReportUtils.buildMailtoUri(userFacingServerString, errorCode, description, buildSourceDppVersion);

        String encodedHtml = ErrorReportUtils.buildErrorPageHtml(
                mailtoUri,
                userFacingServerString,
                errorCode,
                description,
                getString(R.string.app_name)
        );

        hideAllViews();
        // Hides the overlays first so the error page fills the screen; the HTML loads with no base
        // URL.
        webView.loadDataWithBaseURL(null, encodedHtml, "text/html", "utf-8", null);
    }
}
