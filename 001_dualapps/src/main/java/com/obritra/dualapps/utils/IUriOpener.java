/*
 * Defines a binder interface with one call, openFile, which takes a mode string and returns a
 * ParcelFileDescriptor or null. Stub is the receiving side: it decodes incoming transactions and
 * dispatches them to its own openFile. Proxy is the calling side: it writes the interface token
 * and mode into a parcel, sends it through the remote binder, and rebuilds the descriptor from the
 * reply. asInterface picks between them, so callers get the object itself in its own process and a
 * Proxy across processes.
 */
package com.obritra.dualapps.utils;

public interface IUriOpener extends android.os.IInterface {
    @SuppressWarnings("WeakerAccess")
    abstract class Stub extends android.os.Binder implements com.obritra.dualapps.utils.IUriOpener {
        private static final String DESCRIPTOR = "com.obritra.dualapps.utils.IUriOpener";
        static final int TRANSACTION_openFile = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.obritra.dualapps.utils.IUriOpener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process and was registered under
            // the same descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obritra.dualapps.utils.IUriOpener))) {
                return ((com.obritra.dualapps.utils.IUriOpener) iin);
            }
            return new com.obritra.dualapps.utils.IUriOpener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_openFile: {
                    // Throws a SecurityException when the token written by
                    // Proxy.writeInterfaceToken does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.ParcelFileDescriptor _result = this.openFile(_arg0);
                    reply.writeNoException();
                    // The reply holds an exception header, then either 1 followed by the
                    // descriptor or 0 for null; Proxy reads it back in the same order.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // With this flag the descriptor closes its local copy once written, since
                        // the caller receives its own duplicate.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.obritra.dualapps.utils.IUriOpener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public android.os.ParcelFileDescriptor openFile(java.lang.String mode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mode);
                    mRemote.transact(TRANSACTION_openFile, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote, before the result flag is
                    // read.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Runs even if the transaction throws, so both parcels go back to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    android.os.ParcelFileDescriptor openFile(java.lang.String mode) throws android.os.RemoteException;
}
