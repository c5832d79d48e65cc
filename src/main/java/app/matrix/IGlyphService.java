/*
 * Defines the binder calls of the glyph service and both sides of them. Stub turns incoming
 * transactions into calls on an implementation, and Proxy writes the same calls into parcels for a
 * remote binder. Each call writes the descriptor first, and the receiving side enforces it before
 * reading arguments in the same order.
 */
package app.matrix;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the vendor's glyph service (com.taltato.thirdparty/.GlyphService), in the form
 * the AIDL compiler generates: register the target device, switch the matrix's timeout, show a frame
 * of 625 brightness values (25 x 25, row by row).
 */
public interface IGlyphService extends IInterface {
    /**
     * This string is written as the interface token on every call and checked by enforceInterface,
     * so both sides must use the same value.
     */
    String DESCRIPTOR = "com.taltato.thirdparty.IGlyphService";

    boolean register(String device) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setMatrixFrame(int[] frame) throws RemoteException;

    /** Service side: transaction codes 1, 2 and 3 are register, setEnabled and setMatrixFrame. */
    abstract class Stub extends Binder implements IGlyphService {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so asInterface
            // in the same process skips the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IGlyphService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A local object is called directly; otherwise every call goes through a Proxy and a
            // pair of parcels.
            return (local instanceof IGlyphService) ? (IGlyphService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the descriptor, answered before
            // the switch.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = register(data.readString());
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and are read back as
                    // non-zero.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    // createIntArray rebuilds the frame from the length and values that
                    // writeIntArray wrote.
                    setMatrixFrame(data.createIntArray());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGlyphService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean register(String device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    remote.transact(1, data, reply, 0);
                    // readException throws any exception the service wrote back, and only after
                    // that is the result read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels come from a pool and are returned even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMatrixFrame(int[] frame) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeIntArray(frame);
                    // Flag 0 makes this a two-way call, so transact waits for the service's reply.
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
