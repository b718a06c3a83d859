package app.ipc;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class StringFormatter {

    /**
     * Substitutes each %s placeholder in the template with the next argument; arguments not
     * consumed by the template are appended to the end of the message in a form like
     *
     * <pre>
     * "Good {@code <arg1>} in {@code [<arg2>, <arg3>]}"
     * "Good {@code <arg1>} in {@code <arg2>}"
     * "Good in {@code [<arg1>, <arg2>]}"
     * "Good"
     * </pre>
     *
     * <p>Null arguments are written as "null", and an argument whose toString() throws is written
     * as a short description of the failure instead.
     *
     * @param template  a non-null string containing 0 or more %s placeholders.
     * @param varargs   arguments to be substituted into the message pattern. Arguments can be null.
     */

    public static String lenientFormat(String template, Object... varargs) {
        // Arguments are converted in place, so the caller's array is overwritten with strings.
        for (int i = 0; i < varargs.length; i++) {
            varargs[i] = lenientToString(varargs[i]);
        }

        // Reserves about 16 characters per argument, and the builder grows if more are needed. A
        // 20-character template with 3 arguments starts at 68.
        var builder = new StringBuilder(template.length() + (16 * varargs.length));
        int templateStart = 0;
        int i = 0;

        // Stops at whichever runs out first: arguments or placeholders.
        while (i < varargs.length && templateStart != -1) {
            int placeholderStart = template.indexOf("%s", templateStart);

            if (placeholderStart == -1) {
                break;
            }

            builder.append(template, templateStart, placeholderStart);
            builder.append(varargs[i++]);
            // Skips the two characters of the placeholder.
            templateStart = placeholderStart + 2;
        }

        // Copies the rest of the template. Placeholders left over when arguments ran out stay as
        // literal %s.
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces

        if (i < varargs.length) {
            builder.append(" [");
            builder.append(varargs[i++]);

            while (i < varargs.length) {
                builder.append(", ");
                builder.append(varargs[i++]);
            }

            builder.append(']');
        }

        return builder.toString();
    }

    private static String lenientToString(Object object) {
        if (object == null) {
            return "null";
        }

        try {
            return object.toString();
        } catch (Exception exception) {
            // If the toString() method throws an exception, swallow it, and
            // return a useful identifier

            String code = object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
            // The failure is logged with its stack trace and not rethrown, so formatting always
            // completes.
            Logger.getLogger("com.google.common.base.Strings").logp(
                    Level.WARNING,
                    "com.google.common.base.Strings",
                    "lenientToString",
                    "Exception during lenientFormat for " + code,
                    exception);
            // Yields text of the form <class@hexhash threw exceptionClass>.
            return "<" + code + " threw " + exception.getClass().getName() + ">";
        }
    }

}
