/*
 * Debounces charger plug and unplug broadcasts before SmartChargeService and ExtControlService see
 * them. The first event stores a filterState naming the expected end state and posts
 * delayedStartService after a wait chosen by charger type. That runnable reads the live plug
 * state, forwards ACTION_POWER_CONNECTED or ACTION_POWER_DISCONNECTED only if it still matches,
 * then resets filterState and stops the service. Events arriving while a filter is pending don't
 * restart it; they arm a watchdog that clears filterState if no run ends the filter. The plug type
 * saved on connect later picks the unplug wait.
 */
package com.velnenor.smartcharger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;

/**
 * Service class that filter charger plug signal for smartCharge system.
 */
public class ChargerPlugFilterService extends Service {
      /** Debug tag name. */
    private static final String TAG = ChargerPlugFilterService.class.getSimpleName();
    /**
     * These are the values stored as filterState in preferences. Every path that ends a filter run
     * writes NOT_STARTED back.
     */
    private final int NOT_STARTED = 0;
    /**
     * START_BY_CONNECTED means a connect opened the filter, so only a still-connected state is
     * forwarded; START_BY_DISCONNECTED is the reverse.
     */
    private final int START_BY_CONNECTED = 1;
    private final int START_BY_DISCONNECTED = 2;
    /**
     * Bound to the main thread that constructs the service, so both runnables run there and
     * removeCallbacks can cancel them.
     */
    private final Handler handler = new Handler();
    private final Context context = this;
    /**
     * Delays in milliseconds are 10 after a plug, 1000 after a USB unplug, 10000 after a wireless
     * unplug, and 500 otherwise; the watchdog waits 15000.
     */
    private final int WAIT_TIMER_SHORT = 10;
    private final int WAIT_TIMER_NORMAL = 500;
    private final int WAIT_TIMER_LONG = 1000;
    private final int WAIT_TIMER_WIRELESS = 10000;
    private final int WAIT_TIMER_WATCHDOG = 15000;
    private int mTestmode = NOT_STARTED;

    public ChargerPlugFilterService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Example: a plug at t=0 stores START_BY_CONNECTED and posts this run at 10 ms, and an unplug
     * at t=5 ms only arms the watchdog. At 10 ms the charger reads as disconnected, so the state
     * mismatches and nothing is forwarded.
     */
    private final Runnable delayedStartService = new Runnable() {
        public void run() {
            boolean bmUsbCharge;
            boolean bmAcCharge;
            boolean bmWirelessCharge;
            boolean bmConnected;
            int iFilterState = PrefUtil.getValue(context, "filterState", NOT_STARTED);
            // A null receiver returns the current sticky battery broadcast without registering
            // anything.
            Intent intent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    Context.RECEIVER_EXPORTED);
            int iChargingType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            bmUsbCharge = (iChargingType == BatteryManager.BATTERY_PLUGGED_USB);
            bmAcCharge = (iChargingType == BatteryManager.BATTERY_PLUGGED_AC);
            bmWirelessCharge = (iChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS);

            // Any other EXTRA_PLUGGED value, including -1 when the extra is absent, counts as
            // disconnected.
            bmConnected = (bmUsbCharge || bmAcCharge || bmWirelessCharge);

            LogUtil.d("BatteryCare", TAG, ": [Timer EX] bmChargingType(" + iChargingType + ") --> bmConnected" +
                    bmConnected + "= usbCharge(" + bmUsbCharge + ") || acCharge(" + bmAcCharge
                    + ") || wirelessCharge(" + bmWirelessCharge + ")");

            if ((bmConnected && (iFilterState == START_BY_CONNECTED)) ||
                    (!bmConnected && (iFilterState == START_BY_DISCONNECTED))) {
                LogUtil.d("BatteryCare", TAG, ": [Timer EX]  STATE MATCH(" + bmConnected + ") start service.");
                Intent serviceIntent = new Intent(context, SmartChargeService.class);
                Intent serviceIntentEx = new Intent(context, ExtControlService.class);
                if (bmConnected) {
                    serviceIntent.setAction(Intent.ACTION_POWER_CONNECTED);
                    serviceIntentEx.setAction(Intent.ACTION_POWER_CONNECTED);
                } else {
                    serviceIntent.setAction(Intent.ACTION_POWER_DISCONNECTED);
                    serviceIntentEx.setAction(Intent.ACTION_POWER_DISCONNECTED);
                }
                context.startService(serviceIntent);
                context.startService(serviceIntentEx);
            } else {
                LogUtil.d("BatteryCare", TAG, ": [Timer EX] STATE MISMATCH(" + bmConnected + ") ,("
                        + iFilterState + ") do nothing.");
            }
            // Every run ends the filter: the state goes back to NOT_STARTED, the pending watchdog
            // is dropped and the service stops.
            PrefUtil.commitValue(context, "filterState", NOT_STARTED);
            handler.removeCallbacks(watchDogTimer);
            stopSelf();
        }
    };

    private final Runnable watchDogTimer = new Runnable() {
        public void run() {
            // Clears a filter that no delayed run finished within 15 s, so the next event starts a
            // new one.
            PrefUtil.commitValue(context, "filterState", NOT_STARTED);
            LogUtil.w("BatteryCare", TAG, ": [Warning] Watch dog timer expired. Init filterState to not started");
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("BatteryCare", TAG + ".onStartComman()");

        int iTriggerWaitTimerMSec = WAIT_TIMER_NORMAL;

        // A sticky restart delivers a null intent, and then nothing is scheduled.
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.d("BatteryCare", TAG + ": action = " + action);

            boolean isPlugged =
                    Intent.ACTION_POWER_CONNECTED.equals(action);
            boolean isUnplugged =
                    Intent.ACTION_POWER_DISCONNECTED.equals(action);
            boolean bmUsbCharge;
            boolean bmAcCharge;
            boolean bmWirelessCharge;
            mTestmode = PrefUtil.getValue(this, "testmode", 0);
            int iFilterState = PrefUtil.getValue(this, "filterState", NOT_STARTED);
            // Stays -1 for actions other than connect and disconnect, which makes all three type
            // flags false.
            int iChargingType = -1;

            // The plug type is read and saved at connect time, because an unplug later needs it to
            // choose its wait.
            if (isPlugged) {
                Intent batteryStatus = context.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                        Context.RECEIVER_EXPORTED);
                iChargingType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                PrefUtil.applyValue(this, "bmChargingType", iChargingType);
            } else if (isUnplugged) {
                // Use the charging type saved on plug-in; -1 when none was saved.
                iChargingType = PrefUtil.getValue(this, "bmChargingType", -1);
            }

            bmUsbCharge = (iChargingType == BatteryManager.BATTERY_PLUGGED_USB);
            bmAcCharge = (iChargingType == BatteryManager.BATTERY_PLUGGED_AC);
            bmWirelessCharge = (iChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            LogUtil.d("BatteryCare", TAG, ":  usb(" + bmUsbCharge + "), ac(" + bmAcCharge + "), wireless("
                    + bmWirelessCharge + ")");

            // Except in the wireless case, the delayedStartService already pending is left in
            // place, so it still decides the outcome.
            if (iFilterState != NOT_STARTED) {
                LogUtil.d("BatteryCare", TAG, ":  charging filter is active");

                if (isUnplugged && bmWirelessCharge) {
                    // keep waiting after an unplug during Wireless Charge.
                    {
                        // Removing before posting keeps a single pending run, now due 10 s after
                        // this latest unplug.
                        handler.removeCallbacks(delayedStartService);
                        handler.postDelayed(delayedStartService, WAIT_TIMER_WIRELESS);
                    }
                    // stop the watch dog timer.
                    handler.removeCallbacks(watchDogTimer);
                } else {
                    // restart watch dog timer 15000ms.
                    handler.removeCallbacks(watchDogTimer);
                    handler.postDelayed(watchDogTimer, WAIT_TIMER_WATCHDOG);

                    LogUtil.d("BatteryCare", TAG, ": set WDT" + WAIT_TIMER_WATCHDOG + "ms wait");
                }
            } else {
                LogUtil.d("BatteryCare", TAG, ":  filter is not active");

                // An action that is neither connect nor disconnect leaves filterState at
                // NOT_STARTED but still posts a 500 ms run, which can only mismatch and stop the
                // service.
                if (isPlugged) {
                    PrefUtil.commitValue(this, "filterState", START_BY_CONNECTED);
                    iTriggerWaitTimerMSec = WAIT_TIMER_SHORT;  // trigger wait timer = 10ms.
                } else if (isUnplugged) {
                    PrefUtil.commitValue(this, "filterState", START_BY_DISCONNECTED);
                    // trigger wait timer once: set the longer if the charging type is USB.
                    if (bmUsbCharge) {
                        iTriggerWaitTimerMSec = WAIT_TIMER_LONG;   // trigger wait timer = 1000ms.
                    } else if (bmWirelessCharge) {
                        iTriggerWaitTimerMSec = WAIT_TIMER_WIRELESS;  // trigger timer = 10sec.
                    } else {
                        iTriggerWaitTimerMSec = WAIT_TIMER_NORMAL; // trigger wait timer = 500ms.
                    }
                }

                handler.removeCallbacks(delayedStartService);
                handler.postDelayed(delayedStartService, iTriggerWaitTimerMSec);

                handler.removeCallbacks(watchDogTimer);
                LogUtil.d("BatteryCare", TAG, ": set" + iTriggerWaitTimerMSec + "ms wait");
            }
        }
        // Asks the system to recreate the service after it is killed; the recreated service
        // receives a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d("BatteryCare", TAG + ".onDestroy()");

        // Resets the stored state so later events start a fresh filter instead of being treated as
        // repeats of an old one.
        PrefUtil.commitValue(this, "filterState", NOT_STARTED);
        handler.removeCallbacks(watchDogTimer);
        super.onDestroy();
    }
}
