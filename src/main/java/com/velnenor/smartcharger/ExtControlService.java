/*
 * Keeps an external suspend hold on charging, driven by GE_CHARGE requests and by power-connect or
 * power-disconnect starts. onStartCommand merges stored preferences with the start intent to
 * decide whether suspend applies, then enters the suspend or off state and persists it under
 * extControlState. In the suspend state, charging is resumed below the stored threshold and
 * suspended at or above it. DynamicReceiver re-runs that state on each battery-changed broadcast
 * and on a 15-minute alarm. Reaching the full threshold, unplugging, or losing the suspend flag
 * leads to the off state, which resumes charging and stops the service.
 */
package com.velnenor.smartcharger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;
import com.velnenor.smartcharger.util.reflection.ActivityManagerHelper;
import com.velnenor.smartcharger.util.reflection.UserHandleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ExtControlService extends Service {

    /**
     * Boolean extra of ACTION_GE_CHARGE; true asks for charging to be held in suspend.
     */
    public static final String EXTRA_KEY_GE_SUSPEND = "SUSPEND";
    /**
     * Int extra of ACTION_GE_CHARGE, stored as geThreshold: the level below which charging resumes
     * while in suspend.
     */
    public static final String EXTRA_KEY_GE_THRESHOLD = "THRESHOLD";
    public static final String SETTINGS_SYSTEM_BC_TRIGGERED = "somc.smartcharger_triggered";
    public static final String ACTION_GE_CHARGE = "com.velnenor.smartcharger.GE_CHARGE";
    /**
     * Values persisted under extControlState and passed to SmartChargeService.putActiveState.
     */
    public static final int EXT_STATE_OFF = 0;
    public static final int EXT_STATE_SUSPEND = 1;
    private static final String TAG = "ExtControlService";
    private static final String PACKAGE_NAME = "com.velnenor.smartcharger";
    private static final String ACTION_CALLED_FROM_ALARM = PACKAGE_NAME + ".ACTION_CALLED_FROM_ALARM";
    private static final String ACTION_NOTIF = "ACTION_SMARTCHARGE_NOTIF";
    /**
     * Used as geThreshold until a threshold has been stored.
     */
    private static final int DEFAULT_GE_THRESHOLD_VALUE = 15;
    /**
     * Default for missing preferences and extras; a threshold extra equal to it is not stored.
     */
    private static final int INVALID = -1;
    private static final String KEY_EMERGENCY_MODE = "somc.emergency_mode";
    private static final int EMERGENCY_MODE_OFF = 0;
    private static final int EMERGENCY_MODE_ON = 1;
    private static final int PREDICTMODE_CIS = 0;
    private static final int PREDICTMODE_ALARM = 1;
    /**
     * Minutes between alarm re-checks while in the suspend state.
     */
    private static final int POLLING_MINUTE = 15;
    /**
     * Milliseconds between a charger request and the sysfs read that logs the result.
     */
    private static final long DD_DELAY = 100;
    private static final String SYSFS_SMART_CHARGING_STATUS_NEW = "/sys/class/battchg_ext/smart_charging_status";
    /**
     * smartChargeState values checked here: STATE_SC_STOP blocks resume, and all three count as
     * active for the alert notification.
     */
    private static final int STATE_SC_IN_TERM = 3;
    private static final int STATE_SC_STOP = 4;
    private static final int STATE_SC_RESUME = 5;
    /**
     * User id compared with the foreground user and this process's user to decide whether suspend
     * may be requested.
     */
    private final int OWNER_ID = 0;
    private final Handler mHandler = new Handler();
    /**
     * Registered in onCreate and removed in onDestroy, so it is registered for as long as the
     * service exists.
     */
    BroadcastReceiver dynamicReceiver = new DynamicReceiver();
    private Context mContext;
    private IAidlChargerWrapper mICharger;

    // Set while onStartCommand() handles a start; the next broadcast is then ignored once
    private boolean mUnderOnStart = false;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.i("BatteryCare", TAG + ": Create");

        mICharger = new IAidlChargerWrapper();
        mContext = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_CALLED_FROM_ALARM);
        registerReceiver(dynamicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns START_STICKY while a suspend hold may be active, so the OS restarts the service with
     * a null intent, and START_NOT_STICKY after stopSelf().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("BatteryCare", TAG + ".onStartCommand()");

        // Cleared below only on paths that fall through; the early returns leave it set, so
        // DynamicReceiver skips one broadcast afterwards.
        mUnderOnStart = true;

        SharedPreferences sharedPreferences = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        int state = sharedPreferences.getInt("smartChargeState", INVALID);
        int extState = sharedPreferences.getInt("extControlState", EXT_STATE_OFF);
        boolean geSuspend = sharedPreferences.getBoolean("geSuspend", false);
        // Publishes the stored flag first; the boot and GE branches publish again when they change
        // it.
        onGeSuspendUpdated(geSuspend);
        boolean emergencyModeOn = sharedPreferences.getBoolean("emergencyModeEna", false);

        if (intent != null) {
            String action = intent.getAction();

            LogUtil.i("BatteryCare", TAG + ": action = " + action);

            LogUtil.d("BatteryCare", TAG + ": state = " + state);
            boolean isBootC = Intent.ACTION_BOOT_COMPLETED.equals(action);
            boolean isPowerConnected = Intent.ACTION_POWER_CONNECTED.equals(action);
            boolean isPowerDisconnected = Intent.ACTION_POWER_DISCONNECTED.equals(action);
            boolean geChargeCalled = ACTION_GE_CHARGE.equals(action);
            // One snapshot of plug type and level serves every check in this start.
            BatteryChangedStatus bmStatus = new BatteryChangedUtil().status();

            // A fresh boot drops any suspend request stored before it.
            if (isBootC) {
                // init
                PrefUtil.commitValue(mContext, "geSuspend", false);
                onGeSuspendUpdated(false);
                geSuspend = false;
            }
            if (geChargeCalled) {
                geSuspend = intent.getBooleanExtra(EXTRA_KEY_GE_SUSPEND, false);
                onGeSuspendUpdated(geSuspend);
                // A request without a threshold keeps the previously stored geThreshold.
                int threshold = intent.getIntExtra(EXTRA_KEY_GE_THRESHOLD, INVALID);
                LogUtil.i("BatteryCare", TAG, ": ActionCalledFromGE -> Suspend: " + geSuspend);
                PrefUtil.commitValue(ExtControlService.this, "geSuspend", geSuspend);

                if (threshold != INVALID) {
                    PrefUtil.commitValue(ExtControlService.this, "geThreshold", threshold);
                    LogUtil.i("BatteryCare", TAG, ": ActionCalledFromGE -> Threshold: " + threshold);
                }
            }

            // Emergency mode or wireless charging disables the hold for this start only. The local
            // flag changes, but the stored geSuspend and the published state keep the requested
            // value.
            if (emergencyModeOn || bmStatus.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                LogUtil.i("BatteryCare", TAG, ": geSuspend is overrided to false");
                geSuspend = false;
            }
            int currentUserID = ActivityManagerHelper.getCurrentUser();
            boolean isOwnerProcess = UserHandleHelper.isOwner(UserHandleHelper.getUserHandle(UserHandleHelper.myUserId()));
            LogUtil.d("BatteryCare", TAG, ": currenetUserID(" + currentUserID + "), isOwnerProcess(" + isOwnerProcess + ")");
            // Proceeds only when the foreground user and this process agree on being the owner (id
            // 0). For example, foreground user 10 with this process running as the owner stops the
            // service.
            if (currentUserID == OWNER_ID && !isOwnerProcess || currentUserID != OWNER_ID && isOwnerProcess) {
                stopSelf(); // Non owner user should not call suspend
                return START_NOT_STICKY;
            }

            // Plugging in starts the hold if it was requested; otherwise charging is resumed and
            // the service ends.
            if (isPowerConnected) {
                if (geSuspend) {
                    extSuspendState();
                    return START_STICKY;
                } else {
                    extOffState();
                    stopSelf();
                    return START_NOT_STICKY;
                }
            } else if (isPowerDisconnected) {
                extOffState();
                stopSelf();
                return START_NOT_STICKY;
            } else if (geChargeCalled) {
                if (geSuspend && bmStatus.bmPlugged) {
                    extSuspendState();
                    return START_STICKY;
                } else {
                    checkAndUpdateNotif();
                    extOffState();
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // Other actions, such as boot, leave the service running, and DynamicReceiver acts on
            // the persisted extControlState at the next broadcast.
            mUnderOnStart = false;
        } else { // The intent is null when the OS restarts the service
            LogUtil.w("BatteryCare", TAG + " : resumed by OS, smartChargeState=" + state);
            // A restart after the off state has nothing to do; a restart in suspend keeps running
            // and waits for the receiver.
            if (extState == EXT_STATE_OFF) {
                stopSelf();
                return START_NOT_STICKY;
            }
            mUnderOnStart = false;
        }

        return START_STICKY;
    }

    /**
     * Maps the flag to EXT_STATE_SUSPEND or EXT_STATE_OFF for SmartChargeService.
     */
    private void onGeSuspendUpdated(boolean bGeSuspend) {
        SmartChargeService.putActiveState(mContext, bGeSuspend ? EXT_STATE_SUSPEND:EXT_STATE_OFF);
    }

    @Override
    public void onDestroy() {
        LogUtil.i("BatteryCare", TAG + ": Destroy");
        unregisterReceiver(dynamicReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles both battery-changed broadcasts and the wake-up alarm by re-running the handler for
     * the persisted extControlState; unknown values are ignored.
     */
    private class DynamicReceiver extends BroadcastReceiver {

        private static final String TAG = "ExtControlReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("BatteryCare", TAG + ".onReceive() action = " + action);

            if (mUnderOnStart) {
                LogUtil.d("BatteryCare", TAG, ": onStart process ongoing. Ignore this time.");
                mUnderOnStart = false;
                return;
            }

            int state = PrefUtil.getValue(mContext, "extControlState", EXT_STATE_OFF);
            switch (state) {
                case EXT_STATE_OFF:
                    extOffState();
                    break;
                case EXT_STATE_SUSPEND:
                    extSuspendState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-reads geSuspend, geThreshold and the full threshold from preferences instead of taking
     * them from the caller, so alarm and broadcast re-checks see the latest GE request.
     */
    private void extSuspendState() {
        int suspendThreshold;
        int currentBatteryLevel;
        boolean geSuspend;

        // Persisted first so DynamicReceiver keeps routing here; extOffState overwrites it when
        // the checks below fail.
        PrefUtil.commitValue(mContext, "extControlState", EXT_STATE_SUSPEND);

        LogUtil.i("BatteryCare", TAG, ": [EXT_CTL] Suspend state");

        SharedPreferences sharedPreferences = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        geSuspend = sharedPreferences.getBoolean("geSuspend", false);
        onGeSuspendUpdated(geSuspend);
        suspendThreshold = sharedPreferences.getInt("geThreshold", DEFAULT_GE_THRESHOLD_VALUE);
        int top = sharedPreferences.getInt("staticChargeFullThreshold", SmartChargeService.CHARGE_FULL_THRESHOLD);
        BatteryChangedStatus bmStatus = new BatteryChangedUtil().status();
        currentBatteryLevel = bmStatus.bmChargingLevel;

        LogUtil.d("BatteryCare", TAG, ": level=" + currentBatteryLevel + ", th=" + suspendThreshold + ", full-th=" + top + ", geSuspend=" + geSuspend);
        // The hold lasts while the level is under the full threshold, suspend is still requested
        // and a charger is plugged in. For example, with threshold 15 and full threshold 90, level
        // 10 resumes charging, level 50 suspends it and level 90 switches to off.
        if (currentBatteryLevel < top && geSuspend && bmStatus.bmPlugged) {
            // Check battery level and decide to suspend or unsuspend.
            if (currentBatteryLevel < suspendThreshold) {
                resumeRequestWithoutConflict();
            } else {
                mICharger.SmartChargeSuspend();
            }
            monitorChargingStatus();
            // Re-armed on each pass, so the check repeats every 15 minutes even when no battery
            // broadcast arrives.
            setWakeupAlarm(POLLING_MINUTE);
        } else {
            LogUtil.d("BatteryCare", TAG, ": goto OFF state and finish");
            extOffState();
        }
    }

    /**
     * Resumes charging, unless Battery care holds it in STOP, and stops the service. The dynamic
     * receiver is then removed in onDestroy().
     */
    private void extOffState() {
        // Persisted before stopping so a later OS restart with a null intent sees EXT_STATE_OFF
        // and stops at once.
        PrefUtil.commitValue(mContext, "extControlState", EXT_STATE_OFF);

        LogUtil.i("BatteryCare", TAG, ": [EXT_CTL] Off state");

        resumeRequestWithoutConflict();
        monitorChargingStatus();
        stopSelf();
    }

    /**
     * Resumes charging for any smartChargeState except STATE_SC_STOP, including the INVALID
     * default when none is stored.
     */
    private void resumeRequestWithoutConflict() {
        int smartChargeState = PrefUtil.getValue(mContext, "smartChargeState", INVALID);
        if (smartChargeState == STATE_SC_STOP) {
            LogUtil.d("BatteryCare", TAG, ": Do not resume because of STOP state.");
        } else {
            mICharger.SmartChargeResume();
        }
    }

    /**
     * Acts only while smartChargeState is in term, stop or resume. The alert is sent when the mode
     * is not MODE_ALWAYS, the predicted remaining minutes are below NOTIF_TYPE_THRESHOLD and the
     * alerted flag is false; this method only reads that flag.
     */
    private void checkAndUpdateNotif() {
        int smartChargeState = PrefUtil.getValue(mContext, "smartChargeState", INVALID);
        int remainTime = 0;
        boolean alerted;
        boolean activeState = smartChargeState == STATE_SC_IN_TERM || smartChargeState == STATE_SC_STOP || smartChargeState == STATE_SC_RESUME;
        if (!activeState) {
            return;
        }
        remainTime = calcRemainTime(mContext);
        alerted = PrefUtil.getValue(ExtControlService.this, "alerted", false);
        LogUtil.d("BatteryCare", TAG, ": Active State. Check remain time = " + remainTime);
        // it is not needed if the remain time is 120min or more
        if (SettingsUtil.getMode(mContext) != SettingsUtil.MODE_ALWAYS
                && remainTime < SmartChargeService.NOTIF_TYPE_THRESHOLD
                && !alerted) {
            LogUtil.d("BatteryCare", TAG, ": Update Notif TYPE_ALERT");
            updateNotif(mContext, SmartChargeNotifService.TYPE_ALERT);
        }
    }

    private void updateNotif(Context context, int updateNotifType) {
        notifHelper(context, SmartChargeNotifService.COMMAND_UPDATE, updateNotifType, true);
    }

    /**
     * Starts SmartChargeNotifService under ACTION_NOTIF with the command, notification type and
     * heads-up flag as extras.
     */
    private void notifHelper(Context context, int command, int notifType, boolean bHeadsUpFlag) {
        Intent i = new Intent(context, SmartChargeNotifService.class);
        i.setAction(ACTION_NOTIF);
        i.putExtra("command", command);
        i.putExtra("type", notifType);
        i.putExtra("headsup", bHeadsUpFlag);
        context.startService(i);
    }

    /**
     * Both sides are minutes since boot: the stored end time for the active predict mode minus
     * now. For example, now 600 and end 690 give 90; a missing end time reads as 0 and gives a
     * negative result.
     */
    private int calcRemainTime(Context context) {
        long now = SystemClock.elapsedRealtime() / 1000 / 60;
        int predictMode = PrefUtil.getValue(context, "predictMode", PREDICTMODE_CIS);
        long endTime = PREDICTMODE_ALARM == predictMode ? PrefUtil.getValue(context, "endTimeByAlarmElapsedMin", 0L) : PrefUtil.getValue(context, "endTimeElapsedMin", 0L);
        return (int) (endTime - now);
    }

    /**
     * The status is only read and logged, 100 ms later on the main-thread handler; nothing acts on
     * the value.
     */
    private void monitorChargingStatus() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                String dd = sysFsReader(SYSFS_SMART_CHARGING_STATUS_NEW);
                LogUtil.d("BatteryCare", TAG, ": dd suspend (" + dd + ")");
            }
        }, DD_DELAY);
    }

    /**
     * Returns the first line of the file, or null when the file is missing, unreadable or empty,
     * or when reading fails. The reader is closed in finally on every path that opened it.
     */
    private String sysFsReader(String filePath) {
        String strTemp = null;
        File file = new File(filePath);
        if (file.exists() && file.canRead()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                        Charset.defaultCharset()));
                strTemp = br.readLine();
            } catch (FileNotFoundException fe) {
                LogUtil.e("BatteryCare", TAG, "FileNotFound: " + filePath);
            } catch (IOException ex) {
                LogUtil.e("BatteryCare", TAG, "Can not read file: " + ex.toString());
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    LogUtil.e("BatteryCare", TAG, "Can not close the file: " + e.toString());
                }
            }
        } else {
            LogUtil.w("BatteryCare", TAG, " Can not open the file: " + filePath + "("
                    + file.exists() + "," + file.canRead() + ")");
        }
        return strTemp;
    }

    /**
     * Schedules ACTION_CALLED_FROM_ALARM for DynamicReceiver after intervalMin minutes of elapsed
     * time and wakes the device if needed. Each call builds an equal pending intent, so it
     * replaces the previous alarm instead of adding one.
     */
    private void setWakeupAlarm(int intervalMin) {
        PendingIntent pendingIntent = null;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The long literal keeps the product in long arithmetic; 15 minutes gives 900000 ms.
        long trigger = (elapsedRealtime + (intervalMin * 60 * 1000L));

        Intent intent = new Intent();
        intent.setAction(ACTION_CALLED_FROM_ALARM);
        // Limits delivery of the alarm broadcast to this app.
        intent.setPackage(mContext.getPackageName());

        // From Android 12 a pending intent must state its mutability, so FLAG_IMMUTABLE is added
        // only above Android 11.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        } else {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pendingIntent);

        LogUtil.d("BatteryCare", TAG, ": AM set (" + intervalMin + "min after)/ Elapsed now ("
                + elapsedRealtime / 1000 / 60 + "), wake(" + trigger / 1000 / 60 + ")");
    }

    /**
     * Reads the current sticky battery-changed intent; registering a null receiver returns it
     * without registering anything.
     */
    private class BatteryChangedUtil {

        public BatteryChangedStatus status() {
            BatteryChangedStatus bmStatus = new BatteryChangedStatus();

            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = registerReceiver(null, iFilter, Context.RECEIVER_EXPORTED);
            // Missing extras read as INVALID (-1), which leaves bmCharging and bmPlugged false.
            bmStatus.bmChargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, INVALID);
            bmStatus.bmCharging = (bmStatus.bmChargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || bmStatus.bmChargingStatus == BatteryManager.BATTERY_STATUS_FULL);
            bmStatus.bmChargingLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, INVALID);
            // get the battery status and check whether it's plugged by USB, AC or wireless
            bmStatus.bmChargingType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, INVALID);
            // Any plug value other than USB, AC or wireless counts as not plugged.
            bmStatus.bmPlugged = (bmStatus.bmChargingType == BatteryManager.BATTERY_PLUGGED_USB
                    || bmStatus.bmChargingType == BatteryManager.BATTERY_PLUGGED_AC
                    || bmStatus.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS);

            LogUtil.i("BatteryCare", TAG, ": bmStat(" + bmStatus.bmChargingStatus
                    + "), plg(" + bmStatus.bmPlugged
                    + "), chg(" + bmStatus.bmCharging
                    + "), lvl(" + bmStatus.bmChargingLevel + ")");

            return bmStatus;
        }
    }

    /**
     * Plain holder for one battery snapshot, filled only by BatteryChangedUtil.status().
     */
    private static class BatteryChangedStatus {
        public boolean bmPlugged;
        public boolean bmCharging;
        public int bmChargingStatus;
        public int bmChargingLevel;
        public int bmChargingType;
    }
}
