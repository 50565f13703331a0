/*
 * Runs a one-shot battery health check. Each start registers a fresh CheckBatteryStatusReceiver
 * for battery-changed broadcasts and publishes this service through that receiver's static field.
 * The receiver can then unregister itself and stop this service once it has looked at the battery.
 * START_NOT_STICKY keeps the OS from restarting the service after it is killed.
 */
package com.velnenor.smartcharger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.velnenor.smartcharger.util.LogUtil;

public class CheckBatteryStatusService extends Service {

    private static final String TAG = "CheckBatteryStatusService";
    CheckBatteryStatusReceiver mCheckBatteryStatusReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        LogUtil.i("BatteryCare", TAG, "startcheckBatteryStatusReceiver ");
        mCheckBatteryStatusReceiver = new CheckBatteryStatusReceiver();
        CheckBatteryStatusReceiver.mCheckBatteryStatusService = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mCheckBatteryStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        LogUtil.i("BatteryCare", TAG, " start registerReceiver mCheckBatteryStatusReceiver");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unRegisterCheckBatteryStatusReceiver();
    }

    /**
     * Clearing the field makes a second call do nothing. The receiver calls this and then
     * stopSelf(), after which onDestroy() calls it again, and unregistering a receiver that was
     * already removed throws IllegalArgumentException.
     */
    public void unRegisterCheckBatteryStatusReceiver() {
        if (mCheckBatteryStatusReceiver != null) {
            unregisterReceiver(mCheckBatteryStatusReceiver);
            mCheckBatteryStatusReceiver = null;
            LogUtil.i("BatteryCare", TAG + "receiver: unregistercheckBatteryStatusReceiver");
        }
    }
}
