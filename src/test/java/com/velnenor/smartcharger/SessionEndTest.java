/*
 * Checks that changing the end time in the settings, moving the clock through a time zone change,
 * and switching the feature off each end a running Custom session with its own finish result. The
 * default time zone is saved and restored in finally, because the second case changes it for the
 * whole JVM.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.smartcharger.device.Device;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    /** Asserts that the command ends the running Custom session with the finish result. */
    private static void endsWith(Device device, String command, int result) throws Exception {
        // The caller must have a session in term; the report count is taken before the command so
        // that only its own finish report matches.
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        int reports = Idd.REPORTS.size();
        device.exec(command);
        assertEquals(command, 0, device.state());
        assertTrue(command, Sessions.reportSince(reports, "finish").contains("\"result\":" + result));
    }

    @Test
    public void switchSettingsAndClockChangesEndTheSession() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            Device device = new Device();
            device.exec("boot");
            Sessions.customWindow(device.app, -60, 180);
            device.exec("open SmartChargeSettings");
            device.exec("plug ac");
            // Results: 5 settings changed, 6 time changed, 4 switched off; Custom adds 10.
            device.exec("tap End time");
            // Picking an end 200 minutes ahead changes the settings: 5 plus 10 gives 15.
            endsWith(device, "pick " + Sessions.hhmm(200), 15);
            assertEquals(device.app.getString(R.string.battery_battery_care_toast_v2),
                    ShadowToast.getTextOfLatestToast());
            device.exec("unplug");
            device.exec("plug ac");
            // A time broadcast that moved nothing keeps the session.
            device.exec("broadcast android.intent.action.TIME_SET");
            // Zones whose raw offset is three hours ahead of the current one; the first is used,
            // so the wall clock jumps and the result is 6 plus 10, 16.
            String[] ids = TimeZone.getAvailableIDs(zone.getRawOffset() + 3 * 3600000);
            endsWith(device, "timezone " + ids[0], 16);
            device.exec("unplug");
            Sessions.customWindow(device.app, -60, 180);
            device.exec("plug ac");
            // Tapping the switch shown as On turns the feature off: 4 plus 10 gives 14.
            endsWith(device, "tap On", 14);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
