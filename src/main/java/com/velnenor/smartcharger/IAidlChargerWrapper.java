/*
 * Forwards smart-charging commands and charger queries to a vendor ICharger HAL service over
 * binder. Each public method fetches the shared VintfHalCache supplier and calls one or two
 * ICharger methods through it. On any failure it logs, and the getters return a default of zero,
 * false or a zeroed array instead of throwing. VintfHalCache looks the service up by name on first
 * use and caches the proxy. When the binder dies it clears the proxy, so the next call looks the
 * service up again.
 */
package com.velnenor.smartcharger;

import android.os.IBinder;
import android.os.ServiceManager;

import com.velnenor.smartcharger.util.LogUtil;

import java.util.function.Supplier;

import vendor.semc.hardware.aidlcharger.ICharger;
import vendor.semc.hardware.aidlcharger.SmartChargeAction;

public class IAidlChargerWrapper {

    private static final String TAG = "IAidlChargerWrapper";

    /**
     * Shared by all instances and overwritten by each public method. It is null only when the
     * lookup made while creating the cache fails.
     */
    private static Supplier<ICharger> mICharger = null;
    /**
     * Serialises connectAidlService calls on this instance; the other methods do not take it.
     */
    private final Object mLock;

    {
        this.mLock = new Object();
    }

    /**
     * Sets the shared supplier only while it is still null, and logs when the lookup yields null.
     */
    private void connectAidlService() {
        synchronized (mLock) {
            try {
                if (IAidlChargerWrapper.mICharger == null) {
                    IAidlChargerWrapper.mICharger = VintfHalCache.getVintfHalCache();
                    if (IAidlChargerWrapper.mICharger == null) {
                        LogUtil.e("BatteryCare", "IAidlChargerWrapper Can not get ICharger service.\n");
                    }
                }
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        }
    }

    /**
     * Activate, suspend and resume differ only in the SmartChargeAction passed.
     */
    public void SmartChargeActivate() {
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                // A non-null supplier can still yield a null service if the binder died and the
                // new lookup failed. The resulting NullPointerException lands in this catch and is
                // logged like a remote failure.
                mICharger.get().setSmartChargeAction(SmartChargeAction.ACTIVATE);
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper SmartChargeActivate() failed.");
        }
    }

    public void SmartChargeSuspend() {
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                mICharger.get().setSmartChargeAction(SmartChargeAction.SUSPEND);
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper SmartChargeSuspend() failed.");
        }
    }

    public void SmartChargeResume() {
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                mICharger.get().setSmartChargeAction(SmartChargeAction.RESUME);
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper SmartChargeResume() failed.");
        }
    }

    public int getSmartChargeAction() {
        // Stays 0 if the service cannot be reached or the call throws.
        int ret = 0;
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                ret = mICharger.get().getSmartChargeAction();
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper getSmartChargeAction() failed.");
        }
        return ret;
    }

    public void setOffchargeAlways(boolean enableOffchargeAlways, int level) {
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                // The enabled flag is sent before the stop level, so if the first call throws, the
                // level is never sent.
                mICharger.get().setOffModeSmartChargeEnabled(enableOffchargeAlways);
                mICharger.get().setOffModeSmartChargeStopLevel(level);
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper setOffchargeAlways() failed.");
        }
    }

    public byte[] getOffchargeAlways() {
        // Index 0 holds the enabled flag as 1 or 0, and index 1 holds the stop level. Both stay 0
        // when the service is unreachable. A throw on the second read leaves index 0 filled and
        // index 1 at 0.
        byte[] data = new byte[2];
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                if (mICharger.get().getOffModeSmartChargeEnabled()) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                // The cast keeps only the low 8 bits, read as a signed byte: 100 stays 100, but
                // 200 reads back as -56.
                data[1] = (byte)(mICharger.get().getOffModeSmartChargeStopLevel());
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper getOffchargeAlways() failed.");
        }
        return data;
    }

    public int getChargerType() {
        // Stays 0 when the service is unreachable or the call throws.
        int chargerType = 0;
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                chargerType = mICharger.get().getChargerType();
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper getChargerType Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper getChargerType() failed.");
        }
        return chargerType;
    }

    public boolean isPDCharerUsed() {
        // Stays false on any failure, so a failure looks the same as a non-PD charger.
        boolean pdChargerUsed = false;
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                pdChargerUsed = mICharger.get().isPDCharerUsed();
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper isPDCharerUsed Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper isPDCharerUsed() failed.");
        }
        return pdChargerUsed;
    }

    public int getChargerPower() {
        // Stays 0 on any failure.
        int chargerPower = 0;
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                chargerPower = mICharger.get().getChargerPower();
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper getChargerPower Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper getChargerPower() failed.");
        }
        return chargerPower;
    }

    public boolean isFastestCharging() {
        // Stays false on any failure.
        boolean isFastestCharging = false;
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                isFastestCharging = mICharger.get().isFastestCharging();
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper isFastestCharging Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper isFastestCharging() failed.");
        }
        return isFastestCharging;
    }

    public boolean isDecentCharging() {
        // Stays false on any failure.
        boolean isDecentCharging = false;
        mICharger = VintfHalCache.getVintfHalCache();
        if (mICharger != null) {
            try {
                isDecentCharging = mICharger.get().isDecentCharging();
            } catch (Exception e) {
                LogUtil.e("BatteryCare", "IAidlChargerWrapper isDecentCharging Occurred RemoteException. Exception:\n" + e);
            }
        } else {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper isDecentCharging() failed.");
        }
        return isDecentCharging;
    }

    /**
     * Singleton that supplies the ICharger proxy and, as the binder's death recipient, drops the
     * proxy when the remote process dies.
     */
    private static class VintfHalCache implements Supplier<ICharger>, IBinder.DeathRecipient {

        private static final String VINTF_TARGET_INTERFACE = "vendor.semc.hardware.aidlcharger.ICharger/default";
        private static VintfHalCache mInstance = null;
        private ICharger mService;

        private VintfHalCache() {
            super();
            mService = null;
        }

        /**
         * Creates the singleton under the class lock with a second null check, so racing first
         * callers build only one instance. Only the call that finds no instance also tries the
         * lookup and returns null if it fails. Later calls return the existing instance whether or
         * not it holds a service.
         */
        public static VintfHalCache getVintfHalCache() {
            if (mInstance == null) {
                LogUtil.d("BatteryCare", "IAidlChargerWrapper Get new IChargerService!");
                synchronized (VintfHalCache.class) {
                    if (mInstance == null) {
                        mInstance = new VintfHalCache();
                    }
                }
                // Does the first lookup eagerly, so the caller that creates the cache learns of a
                // missing service as null. The instance itself stays cached.
                if (mInstance.get() != null) {
                    return mInstance;
                } else {
                    return null;
                }
            } else {
                return mInstance;
            }
        }

        @Override
        public synchronized ICharger get() {
            // Looks the service up only while no proxy is cached. A null binder leaves mService
            // null, so get() returns null and the next call tries again.
            if (mService == null) {
                IBinder binder = ServiceManager.getService(VINTF_TARGET_INTERFACE);
                if (binder != null) {
                    mService = ICharger.Stub.asInterface(binder);
                    LogUtil.d("BatteryCare", "IAidlChargerWrapper ICharger service is active now  " + mService);
                    try {
                        // Registering this object lets binderDied clear the proxy. A failed
                        // registration is only logged and the proxy is kept.
                        binder.linkToDeath(this, 0);
                    } catch (Exception ex) {
                        LogUtil.e("BatteryCare", "IAidlChargerWrapper Unable to register DeathRecipient for " + mService);
                    }
                }
            }
            return mService;
        }

        @Override
        public synchronized void binderDied() {
            LogUtil.e("BatteryCare", "IAidlChargerWrapper ICharger service died, set service to null!");
            // Clearing the proxy makes the next get() query the service manager again.
            mService = null;
        }
    }
}
