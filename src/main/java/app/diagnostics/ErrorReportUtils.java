package app.diagnostics;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;

/**
 * Static helpers for error report text, error page HTML and error event logging.
 */
public abstract class ErrorReportUtils {

    /**
     * Helper for building the error report body used in a mailto link
     *
     * @param code          the error code relating to the current error
     * @param description   the description for the current error
     * @param dpp           the dpp versioning of the error
     *
     * @return String       the body of the desired error report
     */
    private static String buildErrorReportBody(int code, String description, DppVersion dpp) {
        String osVersion = getOsVersionInfo();
        String deviceDescription = getDeviceName();

        // description is dereferenced, so null throws NullPointerException. Each colon in it
        // becomes a space.
        return "\n" +
                "\n" +
                "\n" +
                "\n" +
                "----------------------------------------\n" +
                "Version " + osVersion + "\n" +
                "DPP Version " + dpp + "\n" +
                "Operating System " + deviceDescription + "\n" +
                "\n" +
                "Error Code " + code + "\n" +
                "Error Description " + description.replace(":", " ");
    }

    /**
     * Helper for changing the capitalization of the first character in a string
     *
     * @param str   the string to modify
     *
     * @return String
     */
    private static String capitalize(String str) {
        // Null and empty both yield the empty string, never null.
        if (str == null || str.length() == 0) return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            // Only the first character changes and the rest keeps its case: "pixel 7" becomes
            // "Pixel 7".
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Generates and returns a mailto URI whose body is an error report
     *
     * @param email         the email where the mail will get sent
     * @param code          the error code relating to the current error
     * @param description   the description for the current error
     * @param dpp           the dpp versioning on the current error
     *
     * @return  String
     */
    public static String buildMailtoUri (String email, int code, String description, DppVersion dpp) {
        String emailBody = buildErrorReportBody(code, description, dpp);
        String subject = "Houston we have a problem";
        // Each part is percent-encoded by Uri.encode. Spaces become %20, newlines %0A and the
        // address's @ becomes %40.
        return "mailto:" + Uri.encode(email) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(emailBody);
    }

    /**
     * Generates and returns the HTML of an error page
     *
     * @param supportEmail     the link target of the support email link
     * @param supportEmailName the text shown for the support email link
     * @param code             the error code relating to the issue that occured
     * @param description      the description relating to the issue that occurred
     * @param defaultAppName   the name of the app
     *
     * @return String
     */
    public static String buildErrorPageHtml(String supportEmail, String supportEmailName, int code, String description, String defaultAppName) {
        // Every interpolated string goes through escapeHtml; code is an int and needs none.
        // supportEmail becomes the href as given, so it must already be a complete link such as a
        // mailto URI. The buttons call Android.restart() and Android.exit(), so the page's host
        // must expose an object named Android with those methods.
        return "<!DOCTYPE html>" +
                "<html lang='en'>" +
                "<head>" +
                "<meta charset='UTF-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<title>Error Page</title>" +
                "<style>" +
                "  body { font-family: 'Arial', sans-serif; padding: 2em; line-height: 1.6; color: #333; }" +
                "  h1 { color: #d9534f; }" +
                "  a { color: #d9534f; text-decoration: none; }" +
                "  a:hover { text-decoration: underline; }" +
                "  button { padding: 10px 15px; margin-right: 10px; background-color: #d9534f; color: white; border: none; border-radius: 5px; cursor: pointer; }" +
                "  button:hover { opacity: 0.9; }" +
                "  ul { padding-left: 20px; }" +
                "  li { margin-bottom: 10px; }" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<h1>Houston, we have a problem...</h1>" +
                "<p>Please check to ensure you have an <strong>active internet connection</strong> and try again.</p>" +
                "<p>If the problem persists, please send an email to <a href='"+escapeHtml(supportEmail)+"'>"+escapeHtml(supportEmailName)+"</a>.</p>" +
                "<p>Error Code: "+code+"</p>" +
                "<p>"+escapeHtml(description)+"</p>" +

                "<button onclick='Android.restart()'>Try again</button>" +
                "<button onclick='Android.exit()'>Exit</button>" +

                "<h2>Troubleshooting ideas:</h2>" +
                "<ol>" +
                "<li>Ensure that you have a working internet connection on your device.</li>" +
                "<li>Try to hard-close and then restart the "+escapeHtml(defaultAppName)+".</li>" +
                "<li>Try to switch from WiFi to cellular data or from cellular data to WiFi.</li>" +
                "<li>Restart your phone.</li>" +
                "<li>Clear out your network settings:</li>" +
                "<ul>" +
                "<li>Turn off the WiFi and enable airplane mode on the phone.</li>" +
                "<li>Hard close the app and reopen it to see a no-connection error.</li>" +
                "<li>Disable airplane mode and reconnect to WiFi.</li>" +
                "<li>Reopen the app.</li>" +
                "</ul>" +
                "<li>Uninstall and reinstall "+escapeHtml(defaultAppName)+".</li>" +
                "<li>Make sure the device is not connected to a VPN or proxy that could be interrupting the connection. If connected, try disconnecting to see if that resolves the issue.</li>" +
                "<li>Try to allow a day or two and then attempt these steps once more. Many issues stem from configuration errors within the broader internet infrastructure, which typically reset or update within this timeframe.</li>" +
                "</ol>" +
                "</body>" +
                "</html>";
    }

    /**
     * Helper for encoding plain text for use in HTML content and attribute values
     *
     * @param text  the text to encode
     *
     * @return String
     */
    private static String escapeHtml(String text) {
        // String.valueOf turns null into the text "null" instead of failing. htmlEncode also
        // escapes quotes, which keeps values inside the single-quoted href attribute.
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Helper for gathering and formatting the OS information for the user's device
     *
     * @return String
     */
    private static String getOsVersionInfo() {
        StringBuilder os = new StringBuilder();

        // Get Android version
        os.append("android ").append(Build.VERSION.RELEASE);

        // Get Android Version code
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field f : fields) {
            String name = f.getName();
            int value = -1;
            try {
                // The fields are static, so the receiver is ignored. A failed read leaves value at
                // -1, which matches no SDK level.
                value = f.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }

            // Append every version code name whose value matches the running SDK level
            if (value == Build.VERSION.SDK_INT) {
                // On SDK 34 this appends " UPSIDE_DOWN_CAKE\nsdk 34".
                os.append(" ").append(name).append("\n").append("sdk ").append(value);
            }
        }
        Log.d("DPP MainActivity", "OS+" + String.valueOf(os));
        return String.valueOf(os);
    }

    /**
     * Helper for collecting and formatting the devices model and manufacturer
     *
     * @return String
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Compares case-insensitively so the maker is not repeated: maker "acme" with model "acme
        // X1" gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            Log.d("DPP MainActivity", "Device%20" + capitalize(model));
            return capitalize(model);
        } else {
            Log.d("DPP MainActivity", "Device%20" + capitalize(manufacturer) + "%20" + model);
            // Only the maker is capitalized. The model keeps its case and is joined with a space,
            // as in "Acme X1".
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Helper method for logging error events to Firebase Analytics and to logcat.
     *
     * @param firebaseAnalytics Firebase Analytics API object
     * @param type              The type of the error event that occurred
     * @param description       The description of the error event that occurred
     * @param severity          The severity of the event
     */
    public static void logErrorEvent (FirebaseAnalytics firebaseAnalytics, String type, String description, LogSeverity severity) {
        Bundle params = new Bundle();
        params.putString("description", description);
        params.putString("severity", severity.name());

        // type is used as the analytics event name as passed. The event is sent before logcat
        // output, whatever the severity.
        firebaseAnalytics.logEvent(type, params);

        // Each severity is also written to logcat at the matching level under one tag.
        switch (severity) {
            case ERROR:
                Log.e("DPP MainActivity", "error: " + type + ", description: " + description);
                break;
            case WARN:
                Log.w("DPP MainActivity", "warning: " + type + ", description: " + description);
                break;
            case DEBUG:
                Log.d("DPP MainActivity", "debug: " + type + ", description: " + description);
                break;
        }
    }
}
