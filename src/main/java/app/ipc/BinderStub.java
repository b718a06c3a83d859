/*
 * Base for server-side Binder objects: the constructor attaches this object under the given
 * descriptor, and onTransact routes each incoming call to dispatchTransaction. Subclasses override
 * dispatchTransaction for their own codes, and its default of false marks a call as unhandled.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base implementation for Binder stubs that dispatch incoming transactions.
 */
public abstract class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply,
                                          int flags) throws RemoteException {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply,
                                    int flags) throws RemoteException {
        // System transactions go to Binder first; user transactions must carry this interface's token.
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Checks that the request carries the interface token for this stub's descriptor
            // before any arguments are read.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }

}
