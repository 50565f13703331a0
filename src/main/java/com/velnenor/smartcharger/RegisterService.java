/*
 * Started service that registers two broadcast receivers at runtime: one for power connect and
 * disconnect events, and one for a custom action that only permission holders can deliver. It
 * returns START_STICKY, offers no binding, and unregisters both receivers when destroyed.
 */
package com.velnenor.smartcharger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.velnenor.smartcharger.util.LogUtil;

public class RegisterService extends Service{
    private static final String TAG = RegisterService.class.getSimpleName();
    private final String GE_CHARGE_PERMISSION =
            "com.velnenor.smartcharger.permission.GE_CHARGE";
    private SmartChargeConnectStateReceiver mConnectStateReceiver = null;
    private ExtControlReceiver mExtControlReceiver = null;

    public RegisterService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("BatteryCare", TAG + ": Create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i("BatteryCare", TAG + ": StartCommand");
        // A later start command finds the receivers of the first one still registered.
        if (mConnectStateReceiver != null) {
            return START_STICKY;
        }
        mConnectStateReceiver = new SmartChargeConnectStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // When the broadcast is delivered in order, receivers with higher priority are called
        // earlier.
        filter.setPriority(1000);
        registerReceiver(mConnectStateReceiver, filter, Context.RECEIVER_EXPORTED);

        // Requests from other apps must hold the GE_CHARGE permission
        mExtControlReceiver = new ExtControlReceiver();
        IntentFilter extControlFilter = new IntentFilter();
        extControlFilter.addAction("com.velnenor.smartcharger.GE_CHARGE");
        registerReceiver(mExtControlReceiver, extControlFilter, GE_CHARGE_PERMISSION, null, Context.RECEIVER_EXPORTED);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i("BatteryCare", TAG + ": Bind");
        // Returning null gives binding clients no interface to call.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i("BatteryCare", TAG + ": UnBind");
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.i("BatteryCare", TAG + ": ReBind");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("BatteryCare", TAG + ": Destroy");

        // Both receivers are registered together, so checking one field tells whether both need
        // unregistering. Nulling them lets a later start command register fresh receivers.
        if (mConnectStateReceiver != null) {
            unregisterReceiver(mConnectStateReceiver);
            unregisterReceiver(mExtControlReceiver);
            mConnectStateReceiver = null;
            mExtControlReceiver = null;
        }
    }
}
