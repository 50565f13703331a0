package com.velnenor.smartcharger.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.velnenor.smartcharger.SmartChargeService;

import java.util.Calendar;
import java.util.Date;

public class AlarmUtil {
    public static final String TAG = "AlarmUtil";

    /**
     * Returns the next system alarm clock time rounded down to a ten-minute mark, or null when no
     * alarm clock is set.
     */
    public static Calendar getAlarm(Context context) {
        Calendar cal = null;

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo nextAlarmInfo = am.getNextAlarmClock();
        if (nextAlarmInfo != null) {
            long nextAlarmTime = nextAlarmInfo.getTriggerTime();
            cal = Calendar.getInstance();
            cal.setTimeInMillis(nextAlarmTime);
            // truncate a min digits
            int min = cal.get(Calendar.MINUTE);
            // This equals min % 10, so 07:37 becomes 07:30. Subtracting at most nine minutes never
            // leaves the hour. Seconds and milliseconds are kept.
            min -= (min / 10 * 10);
            cal.add(Calendar.MINUTE,(0 - min));
            LogUtil.d(LogUtil.LOG_TAG, TAG, ": alarm time is truncated. minus (" + min + ")");
            Date date = cal.getTime();
            String timeString = DateFormat.getTimeFormat(context).format(date);
            LogUtil.d(LogUtil.LOG_TAG, TAG, ":  AlarmClock is updated to :" + timeString);
        } else {
            // Alarm is off
            LogUtil.d(LogUtil.LOG_TAG, TAG, ":  AlarmClock is OFF");
        }
        return cal;
    }

    /**
     * Returns a predicted finish time measured from now, rounded to the nearest ten-minute mark.
     */
    public static Calendar getFinishTime(Context context) {
        Calendar cal = Calendar.getInstance();

        SharedPreferences sp = context.getSharedPreferences(PrefUtil.PREF_NAME, Context.MODE_PRIVATE);
        int mode = sp.getInt("predictMode", SmartChargeService.PREDICTMODE_CIS);

        // PREDICTMODE_CIS reads a minute offset directly. Other modes take the difference of two
        // stored minute counts, narrowed to int. The added 5 makes the truncation round: 10:00
        // plus 26 min gives 10:31, then 10:30, but 10:00 plus 23 gives 10:28, then 10:20.
        int finishDeltaMin = 0;

        // When common condition
        if(SmartChargeService.PREDICTMODE_CIS==mode) finishDeltaMin = sp.getInt("predictedUnpluggedTime", 0);
        // When alarm mode
        else finishDeltaMin = (int) (sp.getLong("endTimeByAlarmElapsedMin", 0) - sp.getLong("elapsedTimeMin", 0));

        // Add truncating adjust time
        finishDeltaMin += 5;

        // truncate a min digits
        cal.add(Calendar.MINUTE, finishDeltaMin);
        int min = cal.get(Calendar.MINUTE);
        min -= (min / 10 * 10);
        cal.add(Calendar.MINUTE,(0 - min));

        return cal;
    }

}
