package com.velnenor.smartcharger.util;

import android.content.Context;
import android.os.SystemClock;

import com.velnenor.smartcharger.SmartChargeService;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for minute-of-day time windows and for spotting wall-clock or time zone changes that are
 * stored in preferences.
 */
public class TimeUtil {
    private static final String TAG = TimeUtil.class.getSimpleName();

    /**
     * Whether current time is in set time range
     *
     * @return if current time is between start time and end time, return true;
     *         otherwise, return false.
     */
    public static boolean isTimeRange(SmartChargeService.TimeRange timeRange) {

        LocalDateTime c = LocalDateTime.now();
        int nowMinute = toMinute(c.getHour(), c.getMinute());
        int startMinute = toMinute(
                timeRange.startHour, timeRange.startMinute);
        int endMinute = toMinute(timeRange.endHour, timeRange.endMinute);

        boolean within;
        // An overnight window wraps past midnight, e.g. 22:00-06:00 gives start 1320 and end 360,
        // so 23:00 (1380) and 05:00 (300) both count as inside. The start is inclusive and the end
        // is exclusive.
        if (isOverNight(timeRange)) {
            within = startMinute <= nowMinute || nowMinute < endMinute ?
                    true : false;
        } else {
            // When start equals end this can never be true, so an equal-ended window is always
            // outside.
            within = startMinute <= nowMinute && nowMinute < endMinute ?
                    true : false;
        }
        LogUtil.d("BatteryCare", TAG + " isOverNight = " + isOverNight(timeRange)
                + ", isTimeRange (current/start/end/result) = ("
                + nowMinute + "," + startMinute + "," + endMinute + "," + within + ")");
        return within;
    }

    /**
     * Only start later than end counts as overnight; equal start and end does not.
     */
    public static boolean isOverNight(SmartChargeService.TimeRange timeRange) {
        return toMinute(timeRange.startHour, timeRange.startMinute) >
                toMinute(timeRange.endHour, timeRange.endMinute) ?
                true : false;
    }

    public static int remainMinToEnd(SmartChargeService.TimeRange timeRange) {
        if (!isTimeRange(timeRange)) {
            return 0;
        }
        LocalDateTime c = LocalDateTime.now();
        final int now = toMinute(c.getHour(), c.getMinute());
        final int end =
                toMinute(timeRange.endHour, timeRange.endMinute);
        // The wrap branch covers the part of an overnight window before midnight, e.g. end 360 and
        // now 1380 give 360 + 1440 - 1380 = 420 minutes.
        return now <= end ? end - now : (end + 24*60) - now;
    }

    public static int remainMinToStart(SmartChargeService.TimeRange timeRange) {
        if (isTimeRange(timeRange)) {
            return 0;
        }
        LocalDateTime c = LocalDateTime.now();
        final int now = toMinute(c.getHour(), c.getMinute());
        final int start =
                toMinute(timeRange.startHour, timeRange.startMinute);
        // If the start has already passed today, the next start is tomorrow, e.g. start 480 and
        // now 1200 give 480 + 1440 - 1200 = 720 minutes.
        return now <= start ? start - now : (start + 24*60) - now;
    }

    public static int toMinute(int hour, int minute) {
        // Nothing checks the ranges; hour 0-23 and minute 0-59 give 0..1439.
        return hour*60+minute;
    }

    /**
     * Stores time offset
     */
    public static void setTimeOffset(Context context) {
        PrefUtil.commitValue(context, "timeoffset",
                getTimeOffset(context));
    }

     /**
     * Gets registered time offset
     * @return time offset between epoch time in ms and real time since booted (ms include sleep time)
     */
    public static long getPrevTimeOffset(Context context) {
        return PrefUtil.getValue(context, "timeoffset",
                0L);
    }

    /**
     * Gets time offset
     * @return time offset between epoch time in ms and real time since booted (ms include sleep time)
     */
    public static long getTimeOffset(Context context) {
        long epoch = getCurrentDateTimeLong();
        long elapsed = SystemClock.elapsedRealtime();
        // This stays steady while the wall clock runs normally, so a jump in it means the clock
        // was set.
        long timeOffset = epoch - elapsed;
        LogUtil.d("BatteryCare", TAG + " timeoffset =" + timeOffset + "(" + epoch + "-" + elapsed + ")");
        return timeOffset;
    }

    /**
     * Stores time zone offset
     */
    public static void setTimeZoneOffset(Context context) {
        PrefUtil.commitValue(context, "tzoffset",
                getTimeZoneOffset());
    }

    /**
     * Gets registered time zone offset
     */
    public static long getPrevTimeZoneOffset(Context context) {
        return PrefUtil.getValue(context, "tzoffset",
                -1L);
    }

    /**
     * Gets time zone offset
     */
    public static long getTimeZoneOffset() {
        // A raw offset leaves out daylight saving, so a DST switch alone does not change this
        // value.
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * Stores time zone offset and time offset
     */
    public static void storeTimeAndTimeZone(Context context) {
        setTimeOffset(context);
        setTimeZoneOffset(context);
    }

    /**
     * Compares registered time offset and time zone offset with current ones
     * @return true if time offset or time zone offset is changed
     */
    public static boolean isTimeOrTimezoneChanged(Context context) {
        long registered =  getPrevTimeOffset(context);
        long current = getCurrentDateTimeLong() - SystemClock.elapsedRealtime();
        // 0 is the default when nothing was stored. This returns false at once, and the time zone
        // is then not checked.
        if (registered == 0) {
            LogUtil.d("BatteryCare", TAG + ".isTimeOffsetChanged: offset is not registered");
            return false;
        } else {
            long diff = current - registered;
            LogUtil.d("BatteryCare", TAG + ".isTimeOffsetChanged: offset diff=" + diff);
            // The tolerance is 5 minutes (300000 ms) before the offset counts as changed.
            if (Math.abs(diff) > 5*60*1000) {
                return true;
            }
        }

        registered =  getPrevTimeZoneOffset(context);
        current = getTimeZoneOffset();
        // -1 is the default when no time zone offset was stored.
        if (registered == -1) {
            LogUtil.d("BatteryCare", TAG + ".isTimeOffsetChanged: timezone is not registered");
            return false;
        } else {
            long diff = current - registered;
            LogUtil.d("BatteryCare", TAG + ".isTimeOffsetChanged: timezone diff=" + diff);
            // A raw offset change of more than 30 s (30000 ms) counts as a time zone change.
            if (Math.abs(diff) > 30*1000) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static long getCurrentDateTimeLong() {
        Date date = new Date();
        long currentDateTime = date.getTime();
        LogUtil.d("BatteryCare", TAG + ".getCurrentDateTimeLong: " + currentDateTime);
        return currentDateTime;
    }

}
