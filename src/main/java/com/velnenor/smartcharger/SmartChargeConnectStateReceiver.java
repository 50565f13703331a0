/*
 * Tracks charger plug and unplug events, forwards each one to ChargerPlugFilterService, and keeps
 * preference-backed state for full-charge timing and a battery tips notification. On connect it
 * resets BEGIN_FULL_TIME, takes a battery snapshot into bmStatus and registers a
 * BatteryChangedReceiver; on disconnect it unregisters that receiver and clears the shared fields.
 * That receiver records when the level first reaches 100, counts days the phone is used while
 * charging and hot, and every 30 days decides whether the tips notification may be shown, at most
 * three times in total. Unless a PC is connected or the running user is not the owner, onReceive
 * then writes charge and discharge times to the charging database.
 */
package com.velnenor.smartcharger;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velnenor.smartcharger.chargingintelligentservice.ChargingDBAdapter;
import com.velnenor.smartcharger.chargingintelligentservice.LearningIntentService;
import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;
import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;
import com.velnenor.smartcharger.util.reflection.UserHandleHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class SmartChargeConnectStateReceiver will onReceive when phone connect
 * and disconnect the charger.
 */
public class SmartChargeConnectStateReceiver extends BroadcastReceiver {
    private static final String TAG = "SmartChargeConnectStateReceiver";

    /**
     * Overwritten on every onReceive and read by the inner classes, so they use the context of the
     * latest broadcast.
     */
    private Context mContext;

    private ChargingDBAdapter mChargingDBAdapter = null;

    /**
     * Non-null only between a connect and the matching disconnect handled by this instance; guards
     * the unregister call.
     */
    private BatteryChangedReceiver mBatteryReceiver = null;

    /**
     * Once the stored count of shown tips reaches this value, BatteryChangedReceiver skips all
     * tips logic for good.
     */
    public static final int SHOW_BATTERY_TIPS_NOTIFI_MAX_NUMBER = 3;
    public static final String SHOW_BATTERY_TIPS_NOTIFI_NUMBER = "show_battery_tips_notifi_number";
    public static final String IS_SHOW_BATTERY_TIPS_NOTIFI = "is_show_battery_tips_notifi";
    /**
     * Preference holding the elapsedRealtime of the first battery event at level 100 since the
     * last connect; 0 means not reached yet.
     */
    public static final String BEGIN_FULL_TIME = "begin_full_time";
    /**
     * The two keys below work together: a "yyyy-MM-dd" string of the last counted day, and how
     * many distinct days were counted in the current 30-day window.
     */
    public static final String LAST_USING_PHONE_DURING_CHARGING_DATE = "last_using_phone_during_charging_date";
    public static final String USING_PHONE_DURING_CHARGING_TIME = "using_phone_during_charging_time";

    /**
     * Wall-clock start of the current 30-day window; the FIRST_TIME key (default true) makes sure
     * it is initialised only once.
     */
    public static final String LAST_BATTERYTIPS_NOTIF_TIME = "last_battery_tips_time";
    public static final String FIRST_TIME_TO_RECORD_LAST_BATTERYTIPS_NOTIF_TIME =
            "last_time_to_record_last_battery_tips_notif_time";

    /**
     * Degrees Celsius, compared against EXTRA_TEMPERATURE after scaling its tenths of a degree by
     * 0.1.
     */
    public static final int MAX_TEMPERATURE = 35;

    private BatteryChangedUtil batteryChanged = null;

    /**
     * Doubles as a flag: BatteryChangedReceiver records full-charge time only while this is
     * non-null.
     */
    private BatteryChangedStatus bmStatus = null;

    PowerManager powerManager;

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mContext = context;
        Bundle bd = intent.getExtras();

        LogUtil.i("BatteryCare", TAG + ".onReceive() action = " + action + ", extras = " + bd);

        // Forwarding happens for every action before the PC and owner checks, so the service sees
        // events those checks later filter out.
        Intent i = new Intent(context, ChargerPlugFilterService.class);
        i.setAction(action);

        if (bd != null) {
            i.putExtras(bd);
        }

        context.startService(i);

        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            // Clearing the stored full time lets BatteryChangedReceiver record a fresh value for
            // this charging session.
            PrefUtil.commitValue(mContext, BEGIN_FULL_TIME, 0L);
            batteryChanged = new BatteryChangedUtil();
            // Takes a battery snapshot at connect time, which BatteryChangedReceiver refreshes on
            // each battery change.
            bmStatus = batteryChanged.status();
            mBatteryReceiver = new BatteryChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Registered on the stored context, so the listener stays active after onReceive
            // returns until a disconnect unregisters it.
            mContext.registerReceiver(mBatteryReceiver, filter,
                    Context.RECEIVER_EXPORTED_UNAUDITED);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so only the instance that registered one does this.
            if (null != mBatteryReceiver) {
                mContext.unregisterReceiver(mBatteryReceiver);
                mBatteryReceiver = null;
                batteryChanged = null;
                bmStatus = null;
            }
        }

        // These early returns come after forwarding and listener setup, so they only skip the
        // database writes and learning resets.
        if (Utils.isPcConnected(context)) {
            return;
        }

        // Do nothing if Secondary, Guest or Restricted profile is currently running.
        if (!UserHandleHelper.isOwner(UserHandleHelper.getUserHandle(UserHandleHelper.myUserId()))) {
            return;
        }

        // Open the database once for this receiver instance.
        if (null == mChargingDBAdapter) {
            // The adapter is opened lazily and then reused by later broadcasts handled by the same
            // instance.
            mChargingDBAdapter = new ChargingDBAdapter(context);
            mChargingDBAdapter.open();
        }

        // One timestamp serves both the discharge row and the prediction accuracy row, so the two
        // records match.
        long currentTime = System.currentTimeMillis();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            mChargingDBAdapter.insertChargingTime(currentTime);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            LearningIntentService.resetLearningCount(context);
            LearningIntentService.resetLearningCancelCount(context);
            mChargingDBAdapter.insertDischargingTime(currentTime);
            mChargingDBAdapter.insertResultOfPredictionIntoAccuracyTable(currentTime);
        }
    }

    /**
     * Calling registerReceiver with a null receiver returns the current sticky
     * ACTION_BATTERY_CHANGED intent without registering anything. A missing extra reads as -1,
     * which leaves bmCharging and bmPlugged false. For example, status FULL with plugged USB gives
     * bmCharging true and bmPlugged true.
     */
    private class BatteryChangedUtil {
        /**
         * @return battery status.
         */
        public BatteryChangedStatus status() {
            BatteryChangedStatus status = new BatteryChangedStatus();
            IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryChangedIntent = mContext.registerReceiver(null,
                    batteryChangedFilter, Context.RECEIVER_EXPORTED_UNAUDITED);

            status.bmChargingStatus = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            status.bmCharging = (status.bmChargingStatus == BatteryManager.BATTERY_STATUS_CHARGING)
                    || (status.bmChargingStatus == BatteryManager.BATTERY_STATUS_FULL);
            status.bmChargingLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            status.bmChargingType = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            status.bmPlugged = (status.bmChargingType == BatteryManager.BATTERY_PLUGGED_AC)
                    || (status.bmChargingType == BatteryManager.BATTERY_PLUGGED_USB)
                    || (status.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            LogUtil.i("BatteryCare", TAG + ": bmStat(" + status.bmChargingStatus + ")" + ", plg(" + status.bmPlugged + ")"
                    + ", chg(" + status.bmCharging + ")" + ", lvl(" + status.bmChargingLevel + ")");
            return status;
        }
    }

    /**
     * Plain holder filled only by BatteryChangedUtil.status(); it has no behaviour of its own.
     */
    private static class BatteryChangedStatus {

        public int bmChargingStatus;

        public boolean bmCharging;

        public int bmChargingType;

        public boolean bmPlugged;

        public int bmChargingLevel;

    }

    /**
     * Runs on each battery change while registered, first updating full-charge timing and then,
     * when the setting allows, the tips notification counters.
     */
    private class BatteryChangedReceiver extends BroadcastReceiver {
        private final static String TAG = "BatteryChangedReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Locate and store battery full status
                if (bmStatus != null) {
                    bmStatus = batteryChanged.status();
                    LogUtil.i("BatteryCare", TAG + ": " + "bmStatus.bmChargingLevel = " + bmStatus.bmChargingLevel);
                    // If the battery becomes full
                    if (bmStatus.bmChargingLevel >= 100) {
                        long beginFullTime = PrefUtil.getValue(mContext, BEGIN_FULL_TIME, 0L);
                        LogUtil.i("BatteryCare", TAG + ": " + "BEGIN_FULL_TIME = " + beginFullTime);
                        if (beginFullTime == 0) {
                            PrefUtil.commitValue(mContext, BEGIN_FULL_TIME, SystemClock.elapsedRealtime());
                        }
                    }
                }

                LogUtil.d("BatteryCare", TAG + " " + "isSupportBatteryTipsNotifi="
                        + SettingsUtil.isSupportBatteryTipsNotifi());

                // Unlike the full-time block above, this runs whether or not bmStatus is set.
                if (SettingsUtil.isSupportBatteryTipsNotifi()) {
                    int showNotifiNumber = PrefUtil.getValue(context, SHOW_BATTERY_TIPS_NOTIFI_NUMBER, 0);
                    LogUtil.d("BatteryCare", TAG + " " + "showNotifiNumber=" + showNotifiNumber);

                    if (showNotifiNumber >= SHOW_BATTERY_TIPS_NOTIFI_MAX_NUMBER) {
                        return;
                    }

                    // A stored "testmode" of 11 shows the tips notification at once;
                    // showBatteryTipsNotification then clears the flag set here and raises the
                    // shown count.
                    int testmode = PrefUtil.getValue(context, "testmode", 0);
                    if (testmode == 11) {
                        PrefUtil.commitValue(context, IS_SHOW_BATTERY_TIPS_NOTIFI, true);
                        showBatteryTipsNotification(context);
                    }

                    // Starts the 30-day window on the first pass only, so
                    // checkIsUpdateNotificationStandbyFlag measures elapsed days from here.
                    if (PrefUtil.getValue(context, FIRST_TIME_TO_RECORD_LAST_BATTERYTIPS_NOTIF_TIME, true)) {
                        PrefUtil.commitValue(context, FIRST_TIME_TO_RECORD_LAST_BATTERYTIPS_NOTIF_TIME, false);
                        PrefUtil.commitValue(context, LAST_BATTERYTIPS_NOTIF_TIME, (new Date()).getTime());
                    }

                    checkIsUsingPhoneDuringCharging(context, intent);
                    checkIsUpdateNotificationStandbyFlag(context);
                }
            }
        }

        /**
         * Counts at most one usage day per calendar date, when the screen is unlocked, the level
         * is above 80 and the temperature is at least 35. An EXTRA_TEMPERATURE of 352 becomes 35.2
         * and qualifies; 349 becomes 34.9 and does not. A missing extra gives -0.1.
         */
        private void checkIsUsingPhoneDuringCharging(Context context, Intent intent) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            boolean isLock =
                    ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                            .isKeyguardLocked();
            int bmChargingLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int bmChargingTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            double temperature = bmChargingTemperature * 0.1;

            LogUtil.d("BatteryCare", TAG + " " + "isLock=" + isLock + " bmChargingLevel="
                    + bmChargingLevel + " temperature=" + temperature);

            if ((!isLock) && (bmChargingLevel > 80) && (temperature >= MAX_TEMPERATURE)) {
                SimpleDateFormat formaterDate = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = formaterDate.format(new Date());
                String lastUsingDate = PrefUtil.getValue(context, LAST_USING_PHONE_DURING_CHARGING_DATE, "");
                LogUtil.d("BatteryCare", TAG + " " + "currentDate=" + currentDate
                        + " lastUsingDate=" + lastUsingDate);
                // Comparing the formatted dates means many qualifying events on one day add only 1
                // to the counter.
                if (TextUtils.isEmpty(lastUsingDate) || (!currentDate.equals(lastUsingDate))) {
                    int usingPhoneDuringChargingTime = PrefUtil.getValue(context,
                            USING_PHONE_DURING_CHARGING_TIME, 0);
                    usingPhoneDuringChargingTime++;
                    PrefUtil.commitValue(context, USING_PHONE_DURING_CHARGING_TIME,
                            usingPhoneDuringChargingTime);
                    PrefUtil.commitValue(context, LAST_USING_PHONE_DURING_CHARGING_DATE, currentDate);

                    // A separate "_report" counter rises in step with the daily counter but is not
                    // reset here when the window rolls over; it is saved with applyValue rather
                    // than commitValue.
                    int usingPhoneDuringChargingTime_report = PrefUtil.getValue(context,
                            USING_PHONE_DURING_CHARGING_TIME + "_report", 0);
                    usingPhoneDuringChargingTime_report++;
                    PrefUtil.applyValue(context, USING_PHONE_DURING_CHARGING_TIME
                            + "_report", usingPhoneDuringChargingTime_report);
                }
                int usingPhoneDuringChargingTime = PrefUtil.getValue(context,
                        USING_PHONE_DURING_CHARGING_TIME, 0);
                LogUtil.d("BatteryCare", TAG + " " + "usingPhoneDuringChargingTime="
                        + usingPhoneDuringChargingTime);

                boolean isShowBatterytipsNotifi = PrefUtil.getValue(context,
                        IS_SHOW_BATTERY_TIPS_NOTIFI, false);
                LogUtil.d("BatteryCare", TAG + " " + "isShowBatterytipsNotifi="
                        + isShowBatterytipsNotifi);

                // Reached on each qualifying event, but showBatteryTipsNotification clears the
                // flag, so the notification shows once until the flag is set again.
                if (isShowBatterytipsNotifi) {
                    showBatteryTipsNotification(context);
                }
            }
        }

        /**
         * Counts whole days since the window start by integer division: a difference of 31.5 days
         * gives 31. A negative difference, meaning the clock moved back, restarts the window at
         * now and leaves the day count at 0. At 30 or more days, the flag is set if at least 5
         * usage days were counted (for example 6 gives true, 4 gives false). The counter is then
         * reset and a new window starts.
         */
        private void checkIsUpdateNotificationStandbyFlag(Context context) {
            long currentTime = (new Date()).getTime();
            long lastTime = PrefUtil.getValue(context, LAST_BATTERYTIPS_NOTIF_TIME, 0L);
            long diffTime = currentTime - lastTime;
            long lastCheckIsShowNotifDay = 0;

            if (diffTime < 0) {
                PrefUtil.applyValue(context, LAST_BATTERYTIPS_NOTIF_TIME,
                        (new Date()).getTime());
            } else {
                lastCheckIsShowNotifDay = diffTime / (1000 * 60 * 60 * 24);
            }
            LogUtil.d("BatteryCare", TAG + " " + "diffTime=" + diffTime
                    + " lastCheckIsShowNotifDay=" + lastCheckIsShowNotifDay);

            if (lastCheckIsShowNotifDay >= 30) {
                int usingPhoneDuringChargingTime = PrefUtil.getValue(context,
                        USING_PHONE_DURING_CHARGING_TIME, 0);
                if (usingPhoneDuringChargingTime >= 5) {
                    PrefUtil.commitValue(context, IS_SHOW_BATTERY_TIPS_NOTIFI, true);
                } else {
                    PrefUtil.commitValue(context, IS_SHOW_BATTERY_TIPS_NOTIFI, false);
                }
                PrefUtil.commitValue(context, USING_PHONE_DURING_CHARGING_TIME, 0);
                PrefUtil.commitValue(context, LAST_BATTERYTIPS_NOTIF_TIME,
                        (new Date()).getTime());
            }
        }

        /**
         * Asks SmartChargeNotifService to set the tips notification without heads-up. It then
         * raises the shown count, which is capped by SHOW_BATTERY_TIPS_NOTIFI_MAX_NUMBER, and
         * clears the flag so the same condition does not show it again.
         */
        private void showBatteryTipsNotification(Context context) {
            Intent i = new Intent(context, SmartChargeNotifService.class);
            i.setAction("ACTION_SMARTCHARGE_NOTIF");
            i.putExtra("command", SmartChargeNotifService.COMMAND_SET);
            i.putExtra("type", SmartChargeNotifService.TYPE_BATTERYTIPS_NOTIFI);
            i.putExtra("headsup", false);
            context.startService(i);
            PrefUtil.commitValue(context, SHOW_BATTERY_TIPS_NOTIFI_NUMBER,
                    PrefUtil.getValue(context, SHOW_BATTERY_TIPS_NOTIFI_NUMBER, 0) + 1);
            PrefUtil.commitValue(context, IS_SHOW_BATTERY_TIPS_NOTIFI, false);
        }
    }
}
