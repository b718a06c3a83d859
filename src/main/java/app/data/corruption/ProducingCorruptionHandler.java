/*
 * Recovers from corrupt data by passing the corruption exception to a caller-supplied function and
 * returning whatever that function produces as the replacement data.
 */
package app.data.corruption;

import app.data.core.CorruptionException;
import app.data.core.CorruptionHandler;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class ProducingCorruptionHandler implements CorruptionHandler {

    private final Function1<CorruptionException, Object> produceNewData;

    public ProducingCorruptionHandler(Function1<CorruptionException, Object> produceNewData) {
        this.produceNewData = produceNewData;
    }

    @Override
    public Object handleCorruption(CorruptionException corruptionException, Continuation continuation) {
        // The continuation is unused, so the function runs at once and its result is returned as
        // is.
        return this.produceNewData.invoke(corruptionException);
    }
}
