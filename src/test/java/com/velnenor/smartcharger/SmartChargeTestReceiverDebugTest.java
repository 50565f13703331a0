/*
 * Sends SMARTCHARGE_TEST broadcasts on a device whose build type is set to userdebug, and checks
 * what the receiver writes to Sessions.prefs. The broadcast's extras are written as name=value
 * pairs after the action. Each test creates its own Device and sets the build before its first
 * broadcast, because the build is read only once.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;


import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On a userdebug phone. SmartChargeTestService reads the build once, so every test sets it first. */
@RunWith(RobolectricTestRunner.class)
public class SmartChargeTestReceiverDebugTest {
    /**
     * The trailing space lets each test append its name=value pairs directly after the action.
     */
    private static final String TEST = "broadcast com.velnenor.smartcharger.SMARTCHARGE_TEST ";

    @Test
    public void userdebugStoresTheTestValues() throws Exception {
        Device device = new Device();
        device.exec("build userdebug");
        // Short extra names are stored under longer keys: stopth under staticChargeStopThreshold,
        // minterm under staticMinSmartChargeTermMinute, predict under testPredictedUnpluggedTime
        // and showagain under showAgainFlag.
        device.exec(TEST + "testmode=2 stopth=80 minterm=60 predict=300 showagain=0");
        assertEquals(2, Sessions.prefs(device.app).getInt("testmode", -1));
        assertEquals(80, Sessions.prefs(device.app).getInt("staticChargeStopThreshold", -1));
        assertEquals(60, Sessions.prefs(device.app).getInt("staticMinSmartChargeTermMinute", -1));
        assertEquals(300, Sessions.prefs(device.app).getInt("testPredictedUnpluggedTime", -1));
        assertEquals(0, Sessions.prefs(device.app).getInt("showAgainFlag", -1));
    }

    @Test
    public void testModeZeroResetsStaticsAndTriggersZeroCounters() throws Exception {
        Device device = new Device();
        device.exec("build userdebug");
        device.exec(TEST + "testmode=2 resumetime=20 fullth=95");
        // Non-zero counters are seeded directly so the reset extras below have something to clear.
        Sessions.prefs(device.app).edit().putInt("show_notifi_number", 3).putInt("totalSuspend", 9).commit();
        // resetnotiflimit and clrttlsuspend set their counters to 0 whatever values they carry
        // (here 5 and 7), and stopth is stored because testmode is still 2.
        device.exec(TEST + "stopth=80 resetnotiflimit=5 clrttlsuspend=7");
        assertEquals(2, Sessions.prefs(device.app).getInt("testmode", -1));
        assertEquals(20, Sessions.prefs(device.app).getInt("staticChargeResumeTimeMinute", -1));
        assertEquals(80, Sessions.prefs(device.app).getInt("staticChargeStopThreshold", -1));
        assertEquals(0, Sessions.prefs(device.app).getInt("show_notifi_number", -1));
        assertEquals(0, Sessions.prefs(device.app).getInt("totalSuspend", -1));
        // testmode=0 takes precedence over a stopth in the same broadcast. The statics return to
        // 90, 100, 50 and 70 instead of the stop threshold becoming 70.
        device.exec(TEST + "testmode=0 stopth=70");
        assertEquals(0, Sessions.prefs(device.app).getInt("testmode", -1));
        assertEquals(90, Sessions.prefs(device.app).getInt("staticChargeStopThreshold", -1));
        assertEquals(100, Sessions.prefs(device.app).getInt("staticChargeFullThreshold", -1));
        assertEquals(50, Sessions.prefs(device.app).getInt("staticChargeResumeTimeMinute", -1));
        assertEquals(70, Sessions.prefs(device.app).getInt("staticChargeResumeTimeMinuteW", -1));
    }
}
