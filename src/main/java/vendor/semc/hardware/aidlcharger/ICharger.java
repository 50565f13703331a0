/*
 * Binder interface to the charger HAL with its transaction encoding written out by hand. Proxy
 * encodes each call as the interface token plus an optional int, and Stub.onTransact decodes it
 * the same way. Both sides follow one reply shape, the exception header and then one int, with
 * booleans sent as 1 or 0. asInterface returns the local object for a binder in the same process
 * and a Proxy otherwise. Default is a do-nothing implementation.
 */
package vendor.semc.hardware.aidlcharger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The charger HAL's interface, as IAidlChargerWrapper calls it. Codes 1 to 11 follow the order
 * of the methods below.
 */
public interface ICharger extends IInterface {
    /**
     * Replacing every '$' gives a dotted name. Both the token written by the proxy and the check
     * in onTransact use this string, so they must stay equal.
     */
    public static final String DESCRIPTOR = "vendor$semc$hardware$aidlcharger$ICharger".replace('$', '.');

    void setSmartChargeAction(int action) throws RemoteException;

    int getSmartChargeAction() throws RemoteException;

    void setOffModeSmartChargeEnabled(boolean enabled) throws RemoteException;

    boolean getOffModeSmartChargeEnabled() throws RemoteException;

    void setOffModeSmartChargeStopLevel(int level) throws RemoteException;

    int getOffModeSmartChargeStopLevel() throws RemoteException;

    int getChargerType() throws RemoteException;

    boolean isPDCharerUsed() throws RemoteException;

    int getChargerPower() throws RemoteException;

    boolean isFastestCharging() throws RemoteException;

    boolean isDecentCharging() throws RemoteException;

    /**
     * No-op implementation: settings are dropped and every query answers 0 or false.
     */
    public static class Default implements ICharger {
        @Override public void setSmartChargeAction(int action) {}
        @Override public int getSmartChargeAction() { return 0; }
        @Override public void setOffModeSmartChargeEnabled(boolean enabled) {}
        @Override public boolean getOffModeSmartChargeEnabled() { return false; }
        @Override public void setOffModeSmartChargeStopLevel(int level) {}
        @Override public int getOffModeSmartChargeStopLevel() { return 0; }
        @Override public int getChargerType() { return 0; }
        @Override public boolean isPDCharerUsed() { return false; }
        @Override public int getChargerPower() { return 0; }
        @Override public boolean isFastestCharging() { return false; }
        @Override public boolean isDecentCharging() { return false; }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements ICharger {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this stub
            // when the caller is in the same process.
            attachInterface(this, ICharger.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A binder from the same process returns its local object; any other binder is wrapped
         * in a Proxy. A null binder gives null.
         */
        public static ICharger asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(ICharger.DESCRIPTOR);
            if (iin instanceof ICharger) {
                return (ICharger) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // An interface query has no token, so it is answered before enforceInterface, which
            // would otherwise reject it.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(ICharger.DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 11 fall to Binder's own handling. When that returns false, the
            // proxy throws an "unimplemented" RemoteException.
            if (code < 1 || code > 11) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(ICharger.DESCRIPTOR);
            // Only setters 1, 3 and 5 carry an int. setOffModeSmartChargeEnabled(true) arrives as
            // 1 and becomes true through arg != 0.
            int arg = (code == 1 || code == 3 || code == 5) ? data.readInt() : 0;
            int result = 0;
            switch (code) {
                case 1: setSmartChargeAction(arg); break;
                case 2: result = getSmartChargeAction(); break;
                case 3: setOffModeSmartChargeEnabled(arg != 0); break;
                case 4: result = getOffModeSmartChargeEnabled() ? 1 : 0; break;
                case 5: setOffModeSmartChargeStopLevel(arg); break;
                case 6: result = getOffModeSmartChargeStopLevel(); break;
                case 7: result = getChargerType(); break;
                case 8: result = isPDCharerUsed() ? 1 : 0; break;
                case 9: result = getChargerPower(); break;
                case 10: result = isFastestCharging() ? 1 : 0; break;
                // After the range check the only code left here is 11.
                default: result = isDecentCharging() ? 1 : 0; break;
            }
            // Setters also write an int, 0, because Proxy.call always reads one after the
            // exception header.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements ICharger {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * One blocking call: the token, then the argument where the method takes one. The
             * reply holds an int for every method; the setters' is 0.
             */
            private int call(int code, Integer arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICharger.DESCRIPTOR);
                    // A null Integer means the method has no argument. Boxing is what tells "no
                    // argument" apart from a real 0.
                    if (arg != null) {
                        _data.writeInt(arg);
                    }
                    // transact returns false when the remote side does not handle the code.
                    if (!this.mRemote.transact(code, _data, _reply, 0)) {
                        throw new RemoteException("Method " + code + " is unimplemented.");
                    }
                    // If the other side wrote an exception, it is thrown here before the result
                    // int is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // The recycling sits in finally, so both parcels go back to the pool even when
                    // an exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void setSmartChargeAction(int action) throws RemoteException { call(1, action); }
            @Override public int getSmartChargeAction() throws RemoteException { return call(2, null); }
            @Override public void setOffModeSmartChargeEnabled(boolean enabled) throws RemoteException { call(3, enabled ? 1 : 0); }
            @Override public boolean getOffModeSmartChargeEnabled() throws RemoteException { return call(4, null) != 0; }
            @Override public void setOffModeSmartChargeStopLevel(int level) throws RemoteException { call(5, level); }
            @Override public int getOffModeSmartChargeStopLevel() throws RemoteException { return call(6, null); }
            @Override public int getChargerType() throws RemoteException { return call(7, null); }
            @Override public boolean isPDCharerUsed() throws RemoteException { return call(8, null) != 0; }
            @Override public int getChargerPower() throws RemoteException { return call(9, null); }
            @Override public boolean isFastestCharging() throws RemoteException { return call(10, null) != 0; }
            @Override public boolean isDecentCharging() throws RemoteException { return call(11, null) != 0; }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, so passing this proxy on hands out the binder
                // it wraps.
                return this.mRemote;
            }
        }
    }
}
