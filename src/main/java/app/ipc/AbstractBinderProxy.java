/*
 * Base for client-side Binder proxies: a subclass gets a request parcel from createRequest, writes
 * its arguments, and passes it to transactAndRead, which always recycles that request parcel.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base implementation for Binder proxies that send transactions to a remote binder.
 */
public abstract class AbstractBinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected AbstractBinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel transactAndRead(int transactionCode, Parcel data) throws RemoteException {
        var reply = Parcel.obtain();
        try {
            binder.transact(transactionCode, data, reply, 0);
            // readException rethrows an exception the remote side wrote into the reply. On a
            // RuntimeException the reply is recycled here, and on success it is returned for the
            // caller to read and recycle.
            reply.readException();
        } catch (RuntimeException exception) {
            reply.recycle();
            throw exception;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel createRequest() {
        var data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
