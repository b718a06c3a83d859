package app.diagnostics;

/**
 * Severity levels for events logged to Firebase Analytics and logcat.
 */
public enum LogSeverity {
    /**
     * name() is sent as the analytics severity parameter, so renaming constants changes logged
     * values.
     */
    ERROR,
    WARN,
    DEBUG
}
