/*
 * Reads and writes single typed values in the private "SmartChargeData" preferences file, opening
 * one editor per call and logging each access. commitValue writes synchronously and returns
 * whether the write succeeded. applyValue queues the disk write and returns at once, with the
 * value visible to readers in this process right away. The overload is picked by the static type
 * of the value, so a key must be read with the same type it was written with.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Read/Write SharedPreferences on SmartCharge
 */
public class PrefUtil {
    public static final String TAG = "PrefUtil";

    /**
     * Same string as MiscUtil.PREF_NAME, so both name one file.
     */
    public static final String PREF_NAME = "SmartChargeData";

    // commit/apply
    public static boolean commitValue(Context context, String key, boolean val) {
        // Each call opens its own editor for one key, so writing several keys takes several
        // separate commits.
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write boolean " + key + "(" + String.valueOf(val) + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        // commit blocks until the file is written and returns false if the write fails.
        return editor.commit();
    }

    public static boolean commitValue(Context context, String key, int val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write int " + key + "(" + String.valueOf(val) + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    public static boolean commitValue(Context context, String key, long val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write long " + key + "(" + String.valueOf(val) + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        return editor.commit();
    }

    public static boolean commitValue(Context context, String key, String val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write string " + key + "(" + val + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        return editor.commit();
    }

    public static void applyValue(Context context, String key, boolean val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write boolean " + key + "(" + String.valueOf(val) + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        // apply returns nothing, so a later failed disk write is never reported to the caller.
        editor.apply();
    }

    public static void applyValue(Context context, String key, int val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write int " + key + "(" + String.valueOf(val) + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void applyValue(Context context, String key, long val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write long " + key + "(" + String.valueOf(val) + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void applyValue(Context context, String key, String val) {
        LogUtil.d(LogUtil.LOG_TAG, TAG + ": write string " + key + "(" + val + ")");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.apply();
    }

    // getValue
    public static boolean getValue(Context context, String key, boolean defVal) {
        // A key stored with another type makes SharedPreferences throw ClassCastException, so the
        // literal's type matters: getValue(ctx, k, 0) reads an int, while 0L reads a long.
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean result = sp.getBoolean(key, defVal);
        // Logs through android.util.Log directly, so reads are not gated by LogUtil's isLoggable
        // check.
        Log.d(TAG, ": read boolean " + key + "(" + String.valueOf(result) + ")");
        return result;
    }

    public static int getValue(Context context, String key, int defVal) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int result = sp.getInt(key, defVal);
        Log.d(TAG, ": read int " + key + "(" + String.valueOf(result) + ")");
        return result;
    }

    public static long getValue(Context context, String key, long defVal) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long result = sp.getLong(key, defVal);
        Log.d(TAG, ": read long " + key + "(" + String.valueOf(result) + ")");
        return result;
    }

    public static String getValue(Context context, String key, String defVal) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key returns defVal, which may be null.
        String result = sp.getString(key, defVal);
        Log.d(TAG, ": read String " + key + "(" + result + ")");
        return result;
    }

}
