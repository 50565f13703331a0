/*
 * Owns a single ChargeStateLogger for the service's lifetime. The logger is registered in onCreate
 * and unregistered in onDestroy, so there is exactly one registration per instance. Every start
 * command, including repeat plug-ins, calls startLogging again.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Started on each plug-in. While it runs, a ChargeStateLogger is registered for screen-off (that
 * broadcast reaches registered receivers only), and each start restarts the logging timer.
 */
public class PredictService extends Service {
    private ChargeStateLogger mChargeStateLogger = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mChargeStateLogger = new ChargeStateLogger();
        registerReceiver(mChargeStateLogger, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("cis", "PredictService.onStartCommand");
        ChargeStateLogger.startLogging(this, true);
        // If the process is killed, a sticky service is recreated and gets a null intent here.
        // That intent is not read, so logging simply restarts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mChargeStateLogger);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
