/*
 * Stores smart charge settings in the shared preferences through PrefUtil, each setter committing
 * one key. It also decides device features from the device-name system property. Two-character
 * names get a Z prefix and are ordered against fixed three-character names with String.compareTo,
 * so a feature turns on for every name at or after a threshold. Some checks first match an
 * explicit list or exclude one name.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Read/Write SharedPreferences on SmartCharge
 */
public class SettingsUtil {
    static final String TAG = "SettingsUtil";

    // Commands for operation
    public static final int MODE_AUTO = 0;
    public static final int MODE_MANUAL = 1;
    public static final int MODE_ALWAYS = 2;

    /**
     * START_TIME, END_TIME and STOP_LEVEL are the positions of their keys in mTimeKeys, in the
     * same order.
     */
    public static final int START_TIME = 0;
    public static final int END_TIME = 1;
    public static final int STOP_LEVEL = 2;

    public static final int DEFAULT_STARTTIME = 22; // 22h
    public static final int DEFAULT_ENDTIME = 6;    // 6h

    /**
     * Default that tells getMode the smartChargeMode key has never been written.
     */
    private static final int INVALID = -1;

    /**
     * Positions line up with the MODE_ values 0 to 2.
     */
    public static final String[] mModeKeys = {
        "mode_auto",
        "mode_maunal",
        "mode_always"
    };

    public static final String[] mTimeKeys = {
        "start_time",
        "end_time",
        "stop_level"
    };

    public static void setEna(Context context, boolean val) {
        PrefUtil.commitValue(context, "smartChargeEna", val);
    }
    public static boolean getEna(Context context){
        return PrefUtil.getValue(context, "smartChargeEna", true);
    }
    public static void setMode(Context context, int val) {
        // Saves the current mode as prevMode before overwriting it; with no stored mode, 0
        // (MODE_AUTO) is saved. The two commits are separate writes.
        int prev =PrefUtil.getValue(context, "smartChargeMode", 0);
        PrefUtil.commitValue(context, "prevMode", prev);
        PrefUtil.commitValue(context, "smartChargeMode", val);
    }
    public static int getMode(Context context) {
        int mode = PrefUtil.getValue(context, "smartChargeMode", INVALID);
        // Without smartChargeMode, the mode comes from the boolean isManual: true gives
        // MODE_MANUAL, and false or missing gives MODE_AUTO. This path never yields MODE_ALWAYS.
        if (mode == INVALID) {
            mode = PrefUtil.getValue(context, "isManual", false) ? MODE_MANUAL : MODE_AUTO;
        }
        return mode;
    }

    public static void setStartHour(Context context, int val) {
        PrefUtil.commitValue(context, "startHour", val);
    }
    public static int getStartHour(Context context) {
        // With nothing stored, the start and end getters give a window from 22:00 to 6:00.
        return PrefUtil.getValue(context, "startHour", DEFAULT_STARTTIME);
    }
    public static void setStartMinute(Context context, int val) {
        PrefUtil.commitValue(context, "startMinute", val);
    }
    public static int getStartMinute(Context context) {
        return PrefUtil.getValue(context, "startMinute", 0);
    }
    public static void setEndHour(Context context, int val) {
        PrefUtil.commitValue(context, "endHour", val);
    }
    public static int getEndHour(Context context) {
        return PrefUtil.getValue(context, "endHour", DEFAULT_ENDTIME);
    }
    public static void setEndMinute(Context context, int val) {
        PrefUtil.commitValue(context, "endMinute", val);
    }
    public static int getEndMinute(Context context) {
        return PrefUtil.getValue(context, "endMinute", 0);
    }

    public static void setStopLevelThreshold(Context context, int val) {
        PrefUtil.commitValue(context, "SmartChargerStopLevel", val);
    }
    public static int getStopLevelThreshold(Context context) {
        // Defaults to level 90 until a value is set.
        return PrefUtil.getValue(context, "SmartChargerStopLevel", 90);
    }
    public static void setStopLevelType(Context context, int val) {
        PrefUtil.commitValue(context, "SmartChargerStopLevelType", val);
    }
    public static int getStopLevelType(Context context) {
        // Defaults to type 1 until a value is set.
        return PrefUtil.getValue(context, "SmartChargerStopLevelType", 1);
    }

    public final static String DEVICE_NAME_PROPERTY = "ro.semc.product.device";

    private static final String PREFIX_NEW_NAME = "Z";
    private static final String TARGET_DEVICE_NAME = "Z00";
    private static final String TARGET_DEVICE_NAME_PDX212 = "BD";
    private static final String TARGET_DEVICE_NAME_PDX215 = "BC";
    private static final String TARGET_DEVICE_YODO_NAME = "ZD0";
    private static final String TARGET_DEVICE_ASAHI_NAME = "ZE0";
    private static final String TARGET_DEVICE_SUPPORT_RECOM_NOTIFI_NAME = "ZB0";
    private static final String TARGET_DEVICE_NAGARA_NAME = "ZC0";

    public static boolean isSupportAlwaysMode() {
        String deviceName = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        // BD is rejected by exact match before prefixing; otherwise it would become "ZBD", which
        // sorts above "Z00".
        if (deviceName.equals(TARGET_DEVICE_NAME_PDX212)) {
            return false;
        }

        if ( 2 == deviceName.length()) {
            deviceName = PREFIX_NEW_NAME + deviceName;
        }
        // The digit '0' sorts below letters, so every Z-prefixed two-letter name passes: "BC"
        // becomes "ZBC", which is at or above "Z00". Three-character names that do not start with
        // Z, such as "J31", and the empty default all fail.
        if(deviceName.compareTo(TARGET_DEVICE_NAME) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    // Listed devices, and those named ZD0 or later, support always mode when powered off
    public static boolean isSupportAlwaysModeWhenPowerOff() {
        String deviceName = SystemProperties.get(DEVICE_NAME_PROPERTY, "");

        String[] newNames =
                {
                        "CT",
                        "CQ",
                        "CC",
                };
        // Exact matches are checked first. "CT" becomes "ZCT", which sorts below "ZD0", so without
        // the list it would return false.
        for( int i = 0; i < newNames.length; i++) {
            if ( 0 == newNames[i].compareTo(deviceName)) {
                return true;
            }
        }

        if ( 2 == deviceName.length()) {
            deviceName = PREFIX_NEW_NAME + deviceName;
        }

        if(deviceName.compareTo(TARGET_DEVICE_YODO_NAME) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNeedRemoveExamCharging() {
        String deviceName = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        // Listed devices, and those named ZE0 or later, do not use exam charging
        String[] newNames =
                {
                        "BC",
                        "BQ",
                        "BE",
                        "CT",
                        "CQ",
                        "DQ",
                        "DE",
                        "DH"
                };

        // The list is needed for the same reason: "BQ" becomes "ZBQ", below "ZE0", and is caught
        // only here.
        for( int i = 0; i < newNames.length; i++) {
            if ( 0 == newNames[i].compareTo(deviceName)) {
                return true;
            }
        }

        if ( 2 == deviceName.length()) {
            deviceName = PREFIX_NEW_NAME + deviceName;
        }

        if(deviceName.compareTo(TARGET_DEVICE_ASAHI_NAME) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSupportRecomNotifi() {
        String deviceName = SystemProperties.get(DEVICE_NAME_PROPERTY, "");

        if ( 2 == deviceName.length()) {
            deviceName = PREFIX_NEW_NAME + deviceName;
        }
        // Example: "BC" gives "ZBC", above "ZB0", so true; "AB" gives "ZAB", below it, so false.
        if(deviceName.compareTo(TARGET_DEVICE_SUPPORT_RECOM_NOTIFI_NAME) >= 0) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isSupportBatteryTipsNotifi() {
        String deviceName = SystemProperties.get(DEVICE_NAME_PROPERTY, "");

        if ( 2 == deviceName.length()) {
            deviceName = PREFIX_NEW_NAME + deviceName;
        }
        // Threshold "ZC0": "BD" gives "ZBD", below it, so false; "CA" gives "ZCA", so true.
        if(deviceName.compareTo(TARGET_DEVICE_NAGARA_NAME) >= 0) {
            return true;
        } else {
            return false;
        }
    }

}
