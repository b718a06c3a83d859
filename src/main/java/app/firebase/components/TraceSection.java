/*
 * Wraps the platform trace calls; each begin must be paired with an end on the same thread.
 */
package app.firebase.components;

import android.os.Trace;

/**
 * Opens and closes platform trace sections.
 */
public abstract class TraceSection {

    public static void begin(String name) {
        Trace.beginSection(name);
    }

    public static void end() {
        Trace.endSection();
    }
}
