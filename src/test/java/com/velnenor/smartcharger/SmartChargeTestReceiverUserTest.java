/*
 * Checks that on a build other than userdebug or eng the test broadcast cannot turn test mode on.
 * Whatever the broadcast carries, testmode is forced to 0 and the stop and full thresholds go back
 * to 90 and 100.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On a build other than userdebug or eng (Robolectric's "unknown"). */
@RunWith(RobolectricTestRunner.class)
public class SmartChargeTestReceiverUserTest {

    @Test
    public void otherBuildsForceTestModeOffAndResetTheStatics() throws Exception {
        Device device = new Device();
        device.exec("show");
        SharedPreferences prefs = device.app.getSharedPreferences("SmartChargeData", 0);
        // The preferences are seeded with test values first, so the broadcast is seen to reset
        // them rather than merely leave defaults.
        prefs.edit().putInt("testmode", 2).putInt("staticChargeStopThreshold", 80)
                .putInt("show_notifi_number", 3).commit();
        device.exec("broadcast com.velnenor.smartcharger.SMARTCHARGE_TEST testmode=2 stopth=70"
                + " fullth=95 resetnotiflimit=1");
        assertEquals(0, prefs.getInt("testmode", -1));
        assertEquals(90, prefs.getInt("staticChargeStopThreshold", -1));
        assertEquals(100, prefs.getInt("staticChargeFullThreshold", -1));
        // resetnotiflimit has no effect on such builds, so the seeded 3 stays.
        assertEquals(3, prefs.getInt("show_notifi_number", -1));
    }
}
