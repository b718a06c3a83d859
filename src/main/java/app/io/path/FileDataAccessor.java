package app.io.path;

import kotlin.coroutines.Continuation;

/**
 * Reads and writes data values through okio sources and sinks.
 */
public interface FileDataAccessor {

    /**
     * Reads a data value from the given source.
     *
     * @param source BufferedSource to read the data from.
     * @param continuation continuation of the calling coroutine.
     * @return Object
     */
    Object readData(okio.BufferedSource source, Continuation continuation);

    /**
     * Writes a data value into the given sink.
     *
     * @param value Object value to write.
     * @param sink BufferedSink to write the data into.
     * @param continuation continuation of the calling coroutine.
     * @return Object
     */
    Object updateData(Object value, okio.BufferedSink sink, Continuation continuation);

    /**
     * The data value.
     * 
     * @return Object
     */
    Object getData();
}
