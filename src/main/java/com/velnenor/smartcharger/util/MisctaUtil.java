/*
 * Reads a battery statistics record from MiscTA and decodes a little-endian 64-bit value at byte
 * 48 as the last learning time in seconds, then turns it into a whole-day age. When that time is
 * 0, the age is measured from a timestamp saved to preferences on the first call of
 * getDaysFromLastLearnDay instead. Each getter reads the record afresh. A MiscTaException gives a
 * null buffer and a time of 0.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;

import com.velnenor.miscta.MiscTA;
import com.velnenor.miscta.MiscTaException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class MisctaUtil {
    private static final String TAG = "MisctaUtil";

    private static final int TA_BATTERY_STATISTICS = 0x9BB;
    private static final int INDEX_LAST_LEARNING_TIME = 48; // 6 * 64/8;

    private static final String THE_FIRST_TIME_TO_GET_LAST_LEARN_DAY = "theFirstTimeToGetLastLearnDay";
    private static final String THE_FIRST_TIME_TRY_EXAM_CHARGING = "theFirstTimeTryExamCharging";

    /**
     * Returns the raw record. When present, it also calls getLastLearnTime, which reads the record
     * a second time only for its log output; the result is discarded.
     */
    public static byte[] getMiscTADataInfo()  {
        byte[] buffer = getBatteryStatistics();

        if (null != buffer) {
            getLastLearnTime();
        }
        return buffer;
    }


    public static long getLastLearnTime() {
        byte[] buffer = getBatteryStatistics();

        long lastLearningTime = 0;

        if ( null != buffer) { // all params are not error case.
            lastLearningTime = bytesToLongLittleEndian(buffer, INDEX_LAST_LEARNING_TIME, 8);
            LogUtil.d(LogUtil.LOG_TAG, TAG, "getLastLearnTime: " + new Date(lastLearningTime * 1000).toGMTString());
        }
        LogUtil.d(LogUtil.LOG_TAG, TAG," last_learning_time: " + lastLearningTime);

        return lastLearningTime;
    }

    public static byte[] getBatteryStatistics() {
        byte[] buffer = null;

        try {
            buffer = MiscTA.read(TA_BATTERY_STATISTICS);
        } catch (MiscTaException e) {
            LogUtil.d(LogUtil.LOG_TAG, TAG, "MiscTaException: " + e);
        }
        return buffer;
    }

    /** Utility method to convert a byte array to a 64bit long. You can specify offset in the byte
    array and number of bytes to consider on the byte array. */
    public static long bytesToLongLittleEndian(byte[] buf, int offset, int num) {
        // num must be at least 8, because getLong(0) needs eight bytes and throws
        // IndexOutOfBoundsException otherwise. A source shorter than offset plus num returns 0
        // instead. Example: bytes 10 0E 00 00 00 00 00 00 give 0x0E10 = 3600.
        byte[] bLong = new byte[num];

        if (buf.length < offset + num) {
            return 0;
        }

        for (int i = 0; i < num; i++) {
            bLong[i] = buf[offset + i];
        }
        ByteBuffer bw = ByteBuffer.wrap(bLong);

        bw.order(ByteOrder.LITTLE_ENDIAN);

        return bw.getLong(0);
    }

    public static String secToTimeDate(long timeSec) {
        // Zero or negative seconds give "N/A"; otherwise the seconds are multiplied by 1000 and
        // formatted as GMT text.
        return (timeSec > 0 ) ? (new Date(timeSec * 1000)).toGMTString()
                : "N/A";
    }

    /**
     * gets the day from last learn day.
     * @param context
     *
     * @return Day count (e.g. 3).
     */
    public static int getDaysFromLastLearnDay(Context context) {
        long last_learn_time = getLastLearnTime();

        // The flag defaults to true, so the first call stores the current time as the fallback
        // start and then clears the flag, so later calls keep that start.
        if (PrefUtil.getValue(context, THE_FIRST_TIME_TO_GET_LAST_LEARN_DAY, true)) {
            PrefUtil.commitValue(context, THE_FIRST_TIME_TO_GET_LAST_LEARN_DAY, false);
            PrefUtil.commitValue(context, THE_FIRST_TIME_TRY_EXAM_CHARGING, new Date().getTime());
        }
        long days = 0;
        if (last_learn_time == 0) {
           long firstTimeTryExamCharing = PrefUtil.getValue(context, THE_FIRST_TIME_TRY_EXAM_CHARGING, new Date().getTime());
           // Integer division floors to whole days: 36 hours (129,600,000 ms) gives 1. A learning
           // time in the future gives a negative count.
           days = (new Date().getTime() -  firstTimeTryExamCharing) / (1000*60*60*24);
        } else {
           days = (new Date().getTime() -  (new Date(last_learn_time * 1000).getTime())) / (1000*60*60*24);
        }

        LogUtil.d(LogUtil.LOG_TAG, TAG," getDaysFromLastLearnDay: " + days);
        return (int)days;

    }
}
