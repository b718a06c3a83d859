package app.data.corruption;

import app.data.core.CorruptionException;
import app.data.core.CorruptionHandler;

import kotlin.coroutines.Continuation;

/**
 * Basic handler that rethrows any provided exception.
 */
public final class RethrowingCorruptionHandler implements CorruptionHandler {

    @Override
    public Object handleCorruption(CorruptionException exception, Continuation continuation) {
        // sneakyThrow never returns; writing throw lets the compiler accept that this method ends
        // without returning a value.
        throw sneakyThrow(exception);
    }

    // Rethrows the exception without declaring it, even if it is a checked one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
