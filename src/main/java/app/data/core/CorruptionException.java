/*
 * Declares the checked I/O exception for corrupt stored data, carrying a message and a cause.
 */
package app.data.core;

import java.io.IOException;

/**
 * Thrown when stored data is found to be corrupt; handed to a {@link CorruptionHandler}.
 */
public class CorruptionException extends IOException {

    public CorruptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
