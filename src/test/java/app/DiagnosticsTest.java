/*
 * Checks the error-report helpers: the mailto link with its encoded subject and device report, the
 * HTML error page with every text escaped, and error events written to logcat at the given
 * severity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.diagnostics.DppVersion;
import app.diagnostics.ErrorReportUtils;
import app.diagnostics.LogSeverity;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Skips the six characters of &body= and URL-decodes the rest, so assertions read the plain
     * report text.
     */
    private static String body(String mailto) {
        return Uri.decode(mailto.substring(mailto.indexOf("&body=") + 6));
    }

    // D1
    @Test
    public void mailtoCarriesEncodedSubjectAndReport() {
        // Fixed manufacturer and model make the device line predictable; the expected line
        // capitalizes the model, so acme X1 becomes Acme X1.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme X1");
        String mailto = ErrorReportUtils.buildMailtoUri("help@server-one.example", -2, "net::ERR down", DppVersion.DPP1);
        // The address's @ must appear as %40 and the subject's spaces as %20.
        assertTrue(mailto.startsWith("mailto:help%40server-one.example?subject=Houston%20we%20have%20a%20problem&body=%0A"));
        String body = body(mailto);
        assertTrue(body.contains("\nsdk " + Build.VERSION.SDK_INT + "\nDPP Version DPP1\nOperating System Acme X1\n\nError Code -2\n"));
        // Each colon of the description is expected as a space: net::ERR down ends as net  ERR
        // down.
        assertTrue(body.endsWith("Error Description net  ERR down"));
        assertTrue(body.contains("Version android " + Build.VERSION.RELEASE + " "));

        ShadowBuild.setModel("Pixel 7");
        // A model that does not start with the manufacturer gets the capitalized manufacturer in
        // front, giving Acme Pixel 7.
        assertTrue(body(ErrorReportUtils.buildMailtoUri("a", 0, "", DppVersion.DPP2)).contains("Operating System Acme Pixel 7\n"));
    }

    // D2
    @Test
    public void errorPageEscapesEveryText() {
        String html = ErrorReportUtils.buildErrorPageHtml("mailto:a?x=1&y='2'", "<b>help</b>", 503,
                "bad \"gateway\" & <down>", "Jo's Planner");
        // Link and link text are both HTML-escaped: & becomes &amp;, a single quote becomes &#39;,
        // and < and > become &lt; and &gt;.
        assertTrue(html.contains("<a href='mailto:a?x=1&amp;y=&#39;2&#39;'>&lt;b&gt;help&lt;/b&gt;</a>"));
        assertTrue(html.contains("<p>Error Code: 503</p><p>bad &quot;gateway&quot; &amp; &lt;down&gt;</p>"));
        assertTrue(html.contains("restart the Jo&#39;s Planner.") && html.contains("reinstall Jo&#39;s Planner."));
        // All-null input still builds a page; the null description shows as the text null.
        assertTrue(ErrorReportUtils.buildErrorPageHtml(null, null, 1, null, null).contains("<p>null</p>"));
    }

    // D3
    @Test
    public void errorEventsReachLogcatAtTheirSeverity() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        ErrorReportUtils.logErrorEvent(analytics, "a", "one", LogSeverity.ERROR);
        ErrorReportUtils.logErrorEvent(analytics, "b", "two", LogSeverity.WARN);
        ErrorReportUtils.logErrorEvent(analytics, "c", "three", LogSeverity.DEBUG);
        // The three calls share one tag and keep call order; each message starts with error,
        // warning or debug.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DPP MainActivity");
        assertEquals(3, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("error: a, description: one", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("warning: b, description: two", logs.get(1).msg);
        assertEquals(Log.DEBUG, logs.get(2).type);
        assertEquals("debug: c, description: three", logs.get(2).msg);
    }
}
