/*
 * Relays WebView page events to a host and sends non-web links to other apps. Page start turns the
 * host's loading state on, page finish passes the loaded URL, and only main-frame errors reach the
 * host's error display. Links whose scheme is http or https stay in the WebView; others go out as
 * a VIEW intent, with a toast and a warning event when no app takes them. A lost render process is
 * logged and closes the activity.
 */
package com.zenridor.debtplanner;

import app.diagnostics.ErrorReportUtils;
import app.diagnostics.LogSeverity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports the WebView's page events to its host and opens links the WebView can't load.
 */
public class AppWebViewClient extends WebViewClient {

    private static final String TAG = "DPP AppWebViewClient";

    /**
     * What the client asks of the activity that holds the WebView.
     */
    public interface WebViewHost {
        void showToast(Context ctx, String toast);

        void onPageLoaded(String url);

        void setLoading(boolean loading);

        void finishActivity();

        void showLoadError(String description, int errorCode);
    }

    /**
     * Gets every callback's outcome; the client keeps no page state of its own.
     */
    private final WebViewHost host;
    private final FirebaseAnalytics analytics;

    public AppWebViewClient(WebViewHost host, FirebaseAnalytics analytics) {
        this.host = host;
        this.analytics = analytics;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted: " + url);
        super.onPageStarted(view, url, favicon);
        host.setLoading(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished: " + url);
        super.onPageFinished(view, url);
        host.onPageLoaded(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors of sub-resources do not replace the page.
        if (request.isForMainFrame()) {
            // String.valueOf turns the CharSequence into text, so a null description becomes the
            // text null.
            host.showLoadError(String.valueOf(error.getDescription()), error.getErrorCode());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // False lets the WebView load the URL itself; case is ignored, and a URL with no scheme
        // gives null and takes the intent branch.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }

        // mailto:, market: and the like are opened by an app.
        Context context = view.getContext();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            host.showToast(context, "No app found to open this link");
            ErrorReportUtils.logErrorEvent(analytics, "noAppForUrl", uri.toString(), LogSeverity.WARN);
        }
        // True is returned even when no app was found, so the WebView never tries to load these
        // schemes.
        return true;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The WebView can't be used again, so the activity closes.
        ErrorReportUtils.logErrorEvent(analytics, "renderProcessGone", "didCrash: " + detail.didCrash(), LogSeverity.ERROR);
        host.finishActivity();
        // True tells the platform the loss was handled, so the app process is not killed.
        return true;
    }
}
