/*
 * Reads device facts. It reports a USB connection to a PC, gated by a preference, and picks
 * per-device timing values either from parallel resource arrays or by ordering the device-name
 * property against a fixed model name.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemProperties;

import com.velnenor.smartcharger.R;
import com.velnenor.smartcharger.SmartChargeService;

public class MiscUtil {
    public static final String DEVICE_NAME_PROPERTY = "ro.semc.product.device";
    public static final String PREF_NAME = "SmartChargeData";

    public static final String TAG = "MiscUtil";

    public static final String PREFIX_NEW_NAME = "Z";


    public static final String TARGET_OLD_MODEL = "J31";

    public static boolean isPcConnected(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int usbMode = sp.getInt("pcusbmode", 0);

        // Check that we are plugged to PC or not
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        boolean isConnectedToPC = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
        LogUtil.d(LogUtil.LOG_TAG, TAG, ": pcusbmode("+ usbMode + ", isConnectedToPC(" + isConnectedToPC + ")");
        // True only when plugged to USB and pcusbmode is 0. Any other pcusbmode value makes a USB
        // connection report false.
        if ( (true == isConnectedToPC) &&
                (0 == usbMode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the minimum smart charge time in minutes for the device.
     */
    public static int getMinimumTime(Context context) {
        int minimumTime = SmartChargeService.MIN_SMART_CHARGE_TERM_MINUTE;
        String deviceName = SystemProperties.get(MiscUtil.DEVICE_NAME_PROPERTY, "");
        // product_name and minimum_time are parallel arrays, so they must keep the same length and
        // order. The first exact match at index i returns minimum_time[i]. No match, or an empty
        // property, keeps the service default.
        String[] productArray = context.getResources().getStringArray(R.array.product_name);
        int[] minTimeArray = context.getResources().getIntArray(R.array.minimum_time);

        for(int cnt = 0; cnt < productArray.length; cnt++) {
            if(productArray[cnt].equals(deviceName)) {
                minimumTime = minTimeArray[cnt];
                break;
            }
        }

        LogUtil.d(LogUtil.LOG_TAG, "MiscUtil: deviceName=" + deviceName + " minTime=" + minimumTime);
        return minimumTime;
    }

    public static int getResumeTime(Context context) {
        String deviceName = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        // A leading Z makes two-character names sort after the others: "BD" becomes "ZBD", which
        // is above "J31", while "J30" and the empty default are not.
        if ( 2 == deviceName.length()) {
            deviceName = PREFIX_NEW_NAME + deviceName;
        }

        int resumeTime;

        if(deviceName.compareTo(TARGET_OLD_MODEL) <= 0) {
            // Models up to J31 get a 70 min resume interval.
            resumeTime = SmartChargeService.CHARGE_RESUME_TIME_MINUTE_OLD;
        } else {
            resumeTime = SmartChargeService.CHARGE_RESUME_TIME_MINUTE;
        }

        LogUtil.d(LogUtil.LOG_TAG, "MiscUtil: deviceName=" + deviceName + " resumeTime=" + resumeTime);

        return resumeTime;
    }

}
