/*
 * Defines a Binder callback that passes three single-int events, plus queries for the interface
 * version and hash. Callers get an instance through Stub.asInterface: an object in the same
 * process is returned directly, and otherwise a Proxy writes each call into a Parcel, headed by
 * the descriptor token, and sends it under a fixed transaction code. On the receiving side,
 * Stub.onTransact checks the token, reads the int, rejects any extra bytes and dispatches to the
 * subclass's method. The Proxy remembers the remote version and hash after the first successful
 * query.
 */
package vendor.semc.hardware.aidlcharger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChargerCallback extends IInterface {
    /**
     * Evaluates to the dotted interface name. Proxy writes it as the interface token and
     * onTransact checks it with enforceInterface, so both sides must use the same value.
     */
    public static final String DESCRIPTOR = "vendor$semc$hardware$aidlcharger$IChargerCallback".replace('$', '.');
    public static final String HASH = "9200f9aa1a947e107348204aa74dd048a47a6ce9";
    public static final int VERSION = 3;

    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    void onBatteryShareStart(int state) throws RemoteException;

    void onBatteryShareStatusChanged(int status) throws RemoteException;

    void onRxNegotiationStart(int status) throws RemoteException;

    /**
     * Implementation with empty methods and fixed results. asBinder returns null, so no Binder
     * backs it and it cannot be sent across processes.
     */
    public static class Default implements IChargerCallback {
        @Override
        public void onBatteryShareStart(int state) throws RemoteException {
        }

        @Override
        public void onBatteryShareStatusChanged(int status) throws RemoteException {
        }

        @Override
        public void onRxNegotiationStart(int status) throws RemoteException {
        }

        @Override
        public int getInterfaceVersion() {
            return 0;
        }

        @Override
        public String getInterfaceHash() {
            return "";
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IChargerCallback {
        /**
         * These two codes are IBinder.LAST_CALL_TRANSACTION minus one and LAST_CALL_TRANSACTION
         * itself, the top of the call range, so they never clash with the method codes 1 to 3.
         */
        static final int TRANSACTION_getInterfaceHash = 16777214;
        static final int TRANSACTION_getInterfaceVersion = 16777215;
        /**
         * Method codes start at IBinder.FIRST_CALL_TRANSACTION (1) and must match on both sides,
         * because onTransact dispatches on them.
         */
        static final int TRANSACTION_onBatteryShareStart = 1;
        static final int TRANSACTION_onBatteryShareStatusChanged = 2;
        static final int TRANSACTION_onRxNegotiationStart = 3;

        @Override
        public String getTransactionName(int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder yields null. If queryLocalInterface finds the Stub registered by
         * attachInterface, that object is used directly with no marshalling. Any other binder is
         * wrapped in a Proxy.
         */
        public static IChargerCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(IChargerCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof IChargerCallback)) {
                return new Proxy(binder);
            }
            return (IChargerCallback) iin;
        }

        /**
         * getTransactionName uses this to map codes to method names. Any code not listed returns
         * null.
         */
        public static String getDefaultTransactionName(int transactionCode) {
            if (transactionCode == TRANSACTION_getInterfaceHash) {
                return "getInterfaceHash";
            }
            if (transactionCode == TRANSACTION_getInterfaceVersion) {
                return "getInterfaceVersion";
            }
            switch (transactionCode) {
                case TRANSACTION_onBatteryShareStart:
                    return "onBatteryShareStart";
                case TRANSACTION_onBatteryShareStatusChanged:
                    return "onBatteryShareStatusChanged";
                case TRANSACTION_onRxNegotiationStart:
                    return "onRxNegotiationStart";
                default:
                    return null;
            }
        }

        /**
         * Wraps a remote binder. The fields start at -1 and "-1", which mean the value has not
         * been fetched yet.
         */
        private static class Proxy implements IChargerCallback {
            private String mCachedHash = "-1";
            private int mCachedVersion = -1;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void onBatteryShareStart(int state) throws RemoteException {
                // Obtaining the request parcel with the target binder ties the parcel to that
                // remote object. The reply parcel needs no binder.
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IChargerCallback.DESCRIPTOR);
                    _data.writeInt(state);
                    // Flags 0 make this a synchronous call that waits for the reply. If transact
                    // returns false, the remote side did not handle the code, and that is reported
                    // as a RemoteException.
                    if (this.mRemote.transact(Stub.TRANSACTION_onBatteryShareStart, _data, _reply, 0)) {
                        // Rethrows any exception the remote side wrote with its reply header. If
                        // no exception was written, the call simply returns.
                        _reply.readException();
                    } else {
                        throw new RemoteException("Method onBatteryShareStart is unimplemented.");
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onBatteryShareStatusChanged(int status) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IChargerCallback.DESCRIPTOR);
                    _data.writeInt(status);
                    if (this.mRemote.transact(Stub.TRANSACTION_onBatteryShareStatusChanged, _data, _reply, 0)) {
                        _reply.readException();
                    } else {
                        throw new RemoteException("Method onBatteryShareStatusChanged is unimplemented.");
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRxNegotiationStart(int status) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IChargerCallback.DESCRIPTOR);
                    _data.writeInt(status);
                    if (this.mRemote.transact(Stub.TRANSACTION_onRxNegotiationStart, _data, _reply, 0)) {
                        _reply.readException();
                    } else {
                        throw new RemoteException("Method onRxNegotiationStart is unimplemented.");
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getInterfaceVersion() throws RemoteException {
                // The first call does the remote query, and later calls return the cached int. If
                // the remote side really reports -1, that value is indistinguishable from "not
                // fetched", so every call queries again.
                if (this.mCachedVersion == -1) {
                    Parcel _data = Parcel.obtain(asBinder());
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IChargerCallback.DESCRIPTOR);
                        // The boolean result of transact is ignored here. readException on the
                        // next line still surfaces any error the remote side wrote.
                        this.mRemote.transact(Stub.TRANSACTION_getInterfaceVersion, _data, _reply, 0);
                        _reply.readException();
                        this.mCachedVersion = _reply.readInt();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }
                return this.mCachedVersion;
            }

            @Override
            public synchronized String getInterfaceHash() throws RemoteException {
                // Compares the string, not the reference. A hash fetched once is reused for the
                // life of this Proxy.
                if ("-1".equals(this.mCachedHash)) {
                    Parcel _data = Parcel.obtain(asBinder());
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IChargerCallback.DESCRIPTOR);
                        this.mRemote.transact(Stub.TRANSACTION_getInterfaceHash, _data, _reply, 0);
                        _reply.readException();
                        this.mCachedHash = _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }
                return this.mCachedHash;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IChargerCallback.DESCRIPTOR;
            }
        }

        /**
         * markVintfStability marks this binder as stable across the VINTF boundary.
         * attachInterface registers this object under DESCRIPTOR, which lets asInterface return it
         * without a Proxy.
         */
        public Stub() {
            markVintfStability();
            attachInterface(this, IChargerCallback.DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is only checked for codes inside the call range. That range includes the
            // version and hash codes but not INTERFACE_TRANSACTION, which carries no token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IChargerCallback.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_getInterfaceHash:
                    reply.writeNoException();
                    reply.writeString(getInterfaceHash());
                    return true;
                case TRANSACTION_getInterfaceVersion:
                    reply.writeNoException();
                    reply.writeInt(getInterfaceVersion());
                    return true;
                // Answers a descriptor query by writing only the name, with no exception header
                // before it.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(IChargerCallback.DESCRIPTOR);
                    return true;
                default:
                    switch (code) {
                        case TRANSACTION_onBatteryShareStart:
                            int state = data.readInt();
                            // Throws if bytes remain after the expected int. For example, a caller
                            // sending two ints for this code is rejected before the method runs.
                            data.enforceNoDataAvail();
                            onBatteryShareStart(state);
                            reply.writeNoException();
                            return true;
                        case TRANSACTION_onBatteryShareStatusChanged:
                            int status = data.readInt();
                            data.enforceNoDataAvail();
                            onBatteryShareStatusChanged(status);
                            reply.writeNoException();
                            return true;
                        case TRANSACTION_onRxNegotiationStart:
                            int rxStatus = data.readInt();
                            data.enforceNoDataAvail();
                            onRxNegotiationStart(rxStatus);
                            reply.writeNoException();
                            return true;
                        default:
                            // Binder.onTransact handles the system codes and returns false for
                            // anything else. For unknown codes, the Proxy then throws its
                            // "unimplemented" RemoteException.
                            return super.onTransact(code, data, reply, flags);
                    }
            }
        }

        @Override
        public int getMaxTransactionId() {
            return 16777214;
        }
    }
}
