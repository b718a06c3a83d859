/*
 * Starts the main activity as the launcher would, with the package's launch intent, and prints the
 * URL its WebView last loaded; nothing is asserted.
 */
package com.zenridor.debtplanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: MainActivity started by its host with the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the launcher's intent, or null when no launcher activity
        // is declared.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The printed URL comes from the WebView's shadow, which records the last loadUrl.
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
