/*
 * Exercises small library pieces under Robolectric: corruption handlers, a registrar that wraps
 * named component factories in trace sections, path conversion, a binder stub and proxy,
 * reflective isIsolated calls, lenient formatting and the WebView's decimal input flag. The echo
 * stub and proxy share one descriptor and exchange Parcels in-process.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import app.data.core.CorruptionException;
import app.data.corruption.ProducingCorruptionHandler;
import app.data.corruption.RethrowingCorruptionHandler;
import app.firebase.components.TracedComponentRegistrar;
import app.io.path.PathConverter;
import app.ipc.AbstractBinderProxy;
import app.ipc.BinderStub;
import app.ipc.ReflectionArgument;
import app.ipc.ReflectionInvoker;
import app.ipc.StringFormatter;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.zenridor.debtplanner.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Descriptor sent as the interface token by the proxy and expected by the stub.
     */
    private static final String ECHO = "app.Echo";

    // L1
    @Test
    public void rethrowingHandlerRethrowsTheException() {
        CorruptionException corruption = new CorruptionException("bad", null);
        Exception thrown = assertThrows(Exception.class,
                () -> new RethrowingCorruptionHandler().handleCorruption(corruption, null));
        // The handler throws the very instance it was given, not a wrapper.
        assertSame(corruption, thrown);
    }

    // L2
    @Test
    public void producingHandlerReturnsWhatItsFunctionMakes() {
        CorruptionException corruption = new CorruptionException("bad", null);
        // The handler returns whatever its function makes from the exception.
        assertEquals("fresh after bad",
                new ProducingCorruptionHandler(e -> "fresh after " + e.getMessage()).handleCorruption(corruption, null));
    }

    // L3
    @Test
    public void namedFactoriesRunInsideTheirTraceSection() {
        // Three components: one unnamed, one named whose factory reports the open trace sections,
        // and one named whose factory throws.
        Component<String> unnamed = Component.of("plain", String.class);
        Component<String> named = Component.builder(String.class).name("greeting")
                .factory(container -> String.join(",", ShadowTrace.getCurrentSections())).build();
        Component<Integer> broken = Component.builder(Integer.class).name("broken")
                .factory(container -> { throw new IllegalStateException("no"); }).build();
        ComponentRegistrar registrar = () -> List.of(unnamed, named, broken);

        List<Component<?>> processed = new TracedComponentRegistrar().processRegistrar(registrar);
        assertEquals(3, processed.size());
        // Unnamed components come back as the same object; only named ones are wrapped.
        assertSame(unnamed, processed.get(0));
        // The factory runs inside its own section, so the open list is exactly greeting.
        assertEquals("greeting", processed.get(1).getFactory().create(null));
        assertThrows(IllegalStateException.class, () -> processed.get(2).getFactory().create(null));
        // No section stays open after the throwing factory, and both names end up as completed
        // sections in call order.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertEquals(List.of("greeting", "broken"), List.copyOf(ShadowTrace.getPreviousSections()));
    }

    // L4
    @Test
    public void pathConverterUsesTheNormalizedPath() {
        // The dot segment is gone before the path reaches the coordinator.
        assertEquals("a/b", PathConverter.toPath(okio.Path.get("a/./b")).getFilePath());
    }

    static final class EchoStub extends BinderStub {
        EchoStub() {
            super(ECHO);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return false;
            }
            reply.writeNoException();
            // The proxy consumes the no-exception marker in transactAndRead, leaving this string
            // for its readString.
            reply.writeString("echo " + data.readString());
            return true;
        }
    }

    static final class EchoProxy extends AbstractBinderProxy {
        EchoProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        String echo(String text) throws RemoteException {
            // The request already holds the interface token, so only the argument is written.
            Parcel data = createRequest();
            data.writeString(text);
            Parcel reply = transactAndRead(IBinder.FIRST_CALL_TRANSACTION, data);
            try {
                return reply.readString();
            } finally {
                // The caller owns the reply Parcel and recycles it once read.
                reply.recycle();
            }
        }
    }

    // L5
    @Test
    public void binderTransactionsCarryAndCheckTheToken() throws RemoteException {
        EchoStub stub = new EchoStub();
        assertEquals("echo hi", new EchoProxy(stub, ECHO).echo("hi"));
        // A proxy with another descriptor sends a wrong token and gets a SecurityException.
        assertThrows(SecurityException.class, () -> new EchoProxy(stub, "app.Other").echo("hi"));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(ECHO);
        // A correctly tokened call with an unhandled code returns false.
        assertFalse(stub.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0));
        // INTERFACE_TRANSACTION needs no token; the platform writes the descriptor into the reply.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals(ECHO, reply.readString());
    }

    // L6
    @Test
    public void isIsolatedIsCalledWithoutArguments() {
        // Without extra arguments the reflective call matches Process.isIsolated; passing one
        // makes it throw NullPointerException.
        assertEquals(Process.isIsolated(), ReflectionInvoker.invokeIsIsolated(Process.class, "x"));
        assertThrows(NullPointerException.class,
                () -> ReflectionInvoker.invokeIsIsolated(Process.class, "x", new ReflectionArgument()));
    }

    // L7
    @Test
    public void lenientFormatFillsPlaceholdersAndKeepsExtras() {
        // Surplus arguments are appended in brackets, comma-separated; missing ones leave later %s
        // placeholders as literal text.
        assertEquals("a in b [c, d]", StringFormatter.lenientFormat("%s in %s", "a", "b", "c", "d"));
        assertEquals("x and %s", StringFormatter.lenientFormat("%s and %s", "x"));
        // A null argument prints as null.
        assertEquals("Good [null]", StringFormatter.lenientFormat("Good", (Object) null));
        Object bomb = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        String text = StringFormatter.lenientFormat("%s!", bomb);
        // A throwing toString becomes angle brackets holding the class name, @, the hex hash and
        // the exception class, and formatting goes on.
        assertTrue(text.matches("<app\\.LibraryPartsTest\\$\\d+@[0-9a-f]+ threw java\\.lang\\.IllegalStateException>!"));
    }

    // L8
    @Test
    public void numericInputsGetTheDecimalFlag() {
        CustomWebView webView = new CustomWebView(RuntimeEnvironment.getApplication(), null);
        EditorInfo number = new EditorInfo();
        number.inputType = InputType.TYPE_CLASS_NUMBER;
        // Only number input gains the decimal flag; text input stays as it was.
        webView.onCreateInputConnection(number);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, number.inputType);

        EditorInfo text = new EditorInfo();
        text.inputType = InputType.TYPE_CLASS_TEXT;
        webView.onCreateInputConnection(text);
        assertEquals(InputType.TYPE_CLASS_TEXT, text.inputType);
    }
}
