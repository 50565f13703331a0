/*
 * Static helpers shared by the session tests: one writes a Custom window relative to now into the
 * settings, the others read back an active notification, its title, the newest Idd report of a
 * type and the app's SmartChargeData preferences. Times come from the wall clock at each call, so
 * a window built and checked within one test agrees to the minute.
 */
package com.velnenor.smartcharger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.smartcharger.util.SettingsUtil;

import java.util.Calendar;

/** What the session tests share: a Custom window around now, the care notification, reports. */
final class Sessions {
    /**
     * HAL action codes as device.hal records them.
     */
    static final int ACTIVATE = 1, SUSPEND = 2, RESUME = 3;

    private Sessions() {
    }

    /** Custom mode from now plus fromMin to now plus toMin (minutes, wall clock). */
    static void customWindow(Context context, int fromMin, int toMin) {
        // Only hour and minute are stored, so a window may cross midnight: -60 at 00:30 gives a
        // start of 23:30.
        Calendar from = at(fromMin), to = at(toMin);
        SettingsUtil.setMode(context, SettingsUtil.MODE_MANUAL);
        SettingsUtil.setStartHour(context, from.get(Calendar.HOUR_OF_DAY));
        SettingsUtil.setStartMinute(context, from.get(Calendar.MINUTE));
        SettingsUtil.setEndHour(context, to.get(Calendar.HOUR_OF_DAY));
        SettingsUtil.setEndMinute(context, to.get(Calendar.MINUTE));
    }

    static Calendar at(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries into the hour and date, so 90 minutes from 23:45 gives 01:15 of the
        // next day.
        c.add(Calendar.MINUTE, minutesFromNow);
        return c;
    }

    /** HH:MM of now plus the minutes, as the Device's alarmclock and pick take it. */
    static String hhmm(int minutesFromNow) {
        Calendar c = at(minutesFromNow);
        // Both fields are padded to two digits, so 7:05 gives 07:05.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** The posted notification with the id, or null. */
    static Notification notification(Context context, int id) {
        for (StatusBarNotification sbn
                : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The newest Idd report of the type made since the count of reports was from, or null. */
    static String reportSince(int from, String type) {
        // Scans backward so the newest match wins; when from equals the current size nothing is
        // scanned and null is returned.
        for (int i = Idd.REPORTS.size() - 1; i >= from; i--) {
            // The type key must follow an opening brace directly, so a type key placed later in
            // the object does not match.
            if (Idd.REPORTS.get(i).contains("{\"type\":\"" + type + "\"")) {
                return Idd.REPORTS.get(i);
            }
        }
        return null;
    }

    static SharedPreferences prefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("SmartChargeData", 0);
    }
}
