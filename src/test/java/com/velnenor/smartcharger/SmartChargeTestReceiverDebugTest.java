package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On a userdebug phone. SmartChargeTestService reads the build once, so every test sets it first. */
@RunWith(RobolectricTestRunner.class)
public class SmartChargeTestReceiverDebugTest {
    private static final String TEST = "broadcast com.velnenor.smartcharger.SMARTCHARGE_TEST ";

    private static SharedPreferences prefs(Device device) {
        return device.app.getSharedPreferences("SmartChargeData", 0);
    }

    @Test
    public void userdebugStoresTheTestValues() throws Exception {
        Device device = new Device();
        device.exec("build userdebug");
        device.exec(TEST + "testmode=2 stopth=80 minterm=60 predict=300 showagain=0");
        assertEquals(2, prefs(device).getInt("testmode", -1));
        assertEquals(80, prefs(device).getInt("staticChargeStopThreshold", -1));
        assertEquals(60, prefs(device).getInt("staticMinSmartChargeTermMinute", -1));
        assertEquals(300, prefs(device).getInt("testPredictedUnpluggedTime", -1));
        assertEquals(0, prefs(device).getInt("showAgainFlag", -1));
    }

    @Test
    public void testModeZeroResetsStaticsAndTriggersZeroCounters() throws Exception {
        Device device = new Device();
        device.exec("build userdebug");
        device.exec(TEST + "testmode=2 resumetime=20 fullth=95");
        prefs(device).edit().putInt("show_notifi_number", 3).putInt("totalSuspend", 9).commit();
        device.exec(TEST + "stopth=80 resetnotiflimit=5 clrttlsuspend=7");
        assertEquals(2, prefs(device).getInt("testmode", -1));
        assertEquals(20, prefs(device).getInt("staticChargeResumeTimeMinute", -1));
        assertEquals(80, prefs(device).getInt("staticChargeStopThreshold", -1));
        assertEquals(0, prefs(device).getInt("show_notifi_number", -1));
        assertEquals(0, prefs(device).getInt("totalSuspend", -1));
        device.exec(TEST + "testmode=0 stopth=70");
        assertEquals(0, prefs(device).getInt("testmode", -1));
        assertEquals(90, prefs(device).getInt("staticChargeStopThreshold", -1));
        assertEquals(100, prefs(device).getInt("staticChargeFullThreshold", -1));
        assertEquals(50, prefs(device).getInt("staticChargeResumeTimeMinute", -1));
        assertEquals(70, prefs(device).getInt("staticChargeResumeTimeMinuteW", -1));
    }
}
