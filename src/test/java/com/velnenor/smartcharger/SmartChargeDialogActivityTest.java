/*
 * Checks the dialog shown when a session starts: its message carries the finish time, taken from
 * the stored end in Custom mode and from the predicted finish in Auto mode, and showAgainFlag is
 * written only when a button confirms it. Each test issues show first. Expected times are
 * formatted with the platform time format so they match the dialog's text.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.TextView;

import com.velnenor.smartcharger.device.Device;
import com.velnenor.smartcharger.util.AlarmUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartChargeDialogActivityTest {

    private static String message(Device device) {
        // Reads the message view of the open dialog; with no dialog open the call fails on a null
        // reference.
        return ((TextView) device.openDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    private static String time(Device device, Calendar cal) {
        return DateFormat.getTimeFormat(device.app).format(cal.getTime());
    }

    @Test
    public void customCareDialogShowsEndTimeAndKeepsDontShowAgain() throws Exception {
        Device device = new Device();
        device.exec("show");
        SettingsUtil.setMode(device.app, SettingsUtil.MODE_MANUAL);
        SettingsUtil.setEndHour(device.app, 7);
        SettingsUtil.setEndMinute(device.app, 30);
        device.exec("open SmartChargeDialogActivity");
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 7);
        end.set(Calendar.MINUTE, 30);
        assertTrue(message(device).contains(time(device, end)));
        device.exec("tap Don't show again");
        device.exec("tap OK");
        // After the box and OK the flag is 0; after OK alone it is 1; -1 means it was never
        // written.
        assertEquals(0, Sessions.prefs(device.app).getInt("showAgainFlag", -1));
        assertNull(device.top());
    }

    @Test
    public void autoShowsPredictedFinishAndOnlyOkKeepsTheFlag() throws Exception {
        Device device = new Device();
        device.exec("show");
        // A predicted unplug time of 480 is stored before the dialog reads it.
        Sessions.prefs(device.app).edit().putInt("predictedUnpluggedTime", 480).commit();
        // The finish time is computed before and after opening, so crossing a minute boundary in
        // between does not fail the test.
        String before = time(device, AlarmUtil.getFinishTime(device.app));
        device.exec("open SmartChargeDialogActivity");
        String after = time(device, AlarmUtil.getFinishTime(device.app));
        assertTrue(message(device).contains(before) || message(device).contains(after));
        device.exec("tap Don't show again");
        // Back with the box checked stores nothing.
        device.exec("back");
        assertNull(device.top());
        assertEquals(-1, Sessions.prefs(device.app).getInt("showAgainFlag", -1));
        device.exec("open SmartChargeDialogActivity");
        device.exec("tap OK");
        assertEquals(1, Sessions.prefs(device.app).getInt("showAgainFlag", -1));
        device.exec("open SmartChargeDialogActivity");
        // The delete broadcast closes the open dialog without any button.
        device.exec("broadcast com.velnenor.smartcharger.ACTION_DELETE_START_DIALOG");
        assertNull(device.top());
        assertNull(device.openDialog());
    }
}
