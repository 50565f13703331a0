package com.velnenor.smartcharger.chargingintelligentservice.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.MiscUtil;

import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Utils.
 * Util part.
 */

public class Utils {

    /**
     * field for USB state intent action.
     */
    private static final String USB_STATE_INTENT = "android.hardware.usb.action.USB_STATE";

    /**
     * if USB is connected(means connected).
     *
     * @param context Context
     * @return true:connected, false:disconnected
     */
    public static boolean isUsbConnected(final Context context) {
        IntentFilter filter = new IntentFilter(USB_STATE_INTENT);
        // A null receiver returns the current sticky USB_STATE intent without leaving a
        // registration behind.
        final Intent intent = context.registerReceiver(null, filter,
                Context.RECEIVER_EXPORTED);
        boolean connected = false;
        final Bundle extra = intent.getExtras();
        if (extra != null) {
            // A missing "connected" extra reads as false.
            connected = extra.getBoolean("connected");
        }
        return connected;
    }

    /**
     * if PC is connected(means connected).
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isPcConnected(final Context context) {

        final boolean isPcConnected = MiscUtil.isPcConnected(context);
        Log.d("cis", ": isPcConnected(" + isPcConnected + ")");
        return isPcConnected;
    }

    /**
     * if Battery is charging(means charging).
     *
     * @param context Context
     * @return true:charging, false:discharging
     */
    public static boolean isCharging(final Context context) {
        final Intent batteryStatus = getBatteryStatus(context);
        final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        LogUtil.i("BatteryCare", "isCharging status=" + status);
        // FULL counts as charging, so a full battery that is still plugged in returns true.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * get battery level.
     *
     * @param context Context
     * @return battery level
     */
    public static double getBTLevel(final Context context) {
        final Intent batteryStatus = getBatteryStatus(context);
        // The float cast avoids integer division, and the result is a fraction, not a percentage:
        // level 45 with scale 100 gives 0.45.
        return (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    /**
     * get battery charge type.
     *
     * @param context Context
     * @return BTChargeType
     */
    public static int getBTChargeType(final Context context) {
        // 0 means unplugged and -1 means the extra was absent. Other values are the
        // BatteryManager.BATTERY_PLUGGED_* flags.
        return getBatteryStatus(context).getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    }

    /**
     * get battery temperature.
     *
     * @param context Context
     * @return BTTemperature
     */
    public static int getBTTemperature(final Context context) {
        // The value is in tenths of a degree Celsius, so 315 means 31.5 °C. -1 means the extra was
        // absent.
        return getBatteryStatus(context).getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    }

    /**
     * get battery health.
     *
     * @param context Context
     * @return BTHealth
     */
    public static int getBTHealth(final Context context) {
        return getBatteryStatus(context).getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
    }

    /**
     * get battery status.
     *
     * @param context Context
     * @return BatteryStatus
     */
    private static Intent getBatteryStatus(final Context context) {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so a null receiver returns the last broadcast at once.
        return context.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Check Display ON.
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isInteractive(final Context context) {
        final PowerManager powerManager =
                (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * change Date to day of week.
     *
     * @param date target
     * @return day of week(0:Sun 1:Mon 2:Tue 3:Wed 4:Thu 5:Fri 6:Sat)
     */
    public static int getDayOfWeek(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives 0-6,
        // which callers use as a one-hot index.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * change Date to start time of the day.
     *
     * @param date target
     * @return start time of the day
     */
    public static long getStartTimeOfTheDay(long date) {
        return date - getTimeOfTheDay(date);
    }

    /**
     * get time from beginning of the day to the date.
     *
     * @param date target
     * @return time of the day
     */
    public static long getTimeOfTheDay(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Uses the default time zone. For 09:30:15.250 the sum is 32400000 + 1800000 + 15000 + 250
        // = 34215250 ms.
        long timeoftheday = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L
                + calendar.get(Calendar.MINUTE) * 60 * 1000L
                + calendar.get(Calendar.SECOND) * 1000L
                + calendar.get(Calendar.MILLISECOND);
        return timeoftheday;
    }

    /**
    * generate a random long number in the range.
    * @param min lower bound
    * @param max upper bound
    * @return random value
    */
    public static long randLong(long min, long max) {
        // The +1 makes max inclusive, so randLong(0, 6) can return 6.
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
