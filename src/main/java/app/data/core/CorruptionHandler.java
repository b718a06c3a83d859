/*
 * Defines how corrupt stored data is resolved, through a call that takes a Kotlin continuation and
 * returns Object.
 */
package app.data.core;

import kotlin.coroutines.Continuation;

/**
 * Decides what happens when stored data is found to be corrupt.
 */
public interface CorruptionHandler {

    Object handleCorruption(CorruptionException exception, Continuation continuation);
}
