/*
 * Tests two notices on a ZC0: the battery tips notice (id 94) and the recommendation (id 93). Tips
 * counts days of unlocked charging above 80 with the third battery field at 360, and the
 * recommendation counts a month's minutes at full. Test mode 11 forces both notices, each no more
 * than three times.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import com.velnenor.smartcharger.device.Device;
import com.velnenor.smartcharger.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryTipsNoticeTest {
    private static final int TIPS = 94, RECOMMEND = 93;

    @Test
    public void tipsNoticeAfterAMonthOfHotCharging() throws Exception {
        Device device = new Device();
        device.exec("device ZC0");
        device.exec("boot");
        // Five days, each with one qualifying reading, starting one second after boot.
        for (int day = 0; day < 5; day++) {
            device.exec(day == 0 ? "wait 1s" : "wait 1d");
            device.exec("plug ac");
            device.exec("battery 85 ac 360");
            device.exec("unplug");
        }
        // Four days plus 26 make a 30-day span since the first counted day.
        device.exec("wait 26d");
        device.exec("plug ac");
        // The plug-in alone shows nothing; the notice appears on the next qualifying battery
        // reading.
        assertNull(Sessions.notification(device.app, TIPS));
        device.exec("battery 86 ac 360");
        assertNotNull(Sessions.notification(device.app, TIPS));
        device.exec("tap Learn more");
        assertTrue(device.top() instanceof BatteryTipsActivity);
    }

    @Test
    public void recommendationAfterAMonthWithTimeSpentFull() throws Exception {
        Device device = new Device();
        device.exec("device ZC0");
        device.exec("boot");
        device.exec("wait 30d");
        // a month of nights at full, short of 7200 minutes by 5
        Sessions.prefs(device.app).edit().putInt("full_charged_time_per_month", 7195).commit();
        device.exec("battery 90");
        device.exec("plug ac");
        device.exec("battery 100 ac");
        device.exec("wait 10m");
        device.exec("unplug");
        assertNotNull(Sessions.notification(device.app, RECOMMEND));
        device.exec("tap Learn more");
        assertTrue(device.top() instanceof BatteryRecommendTipsActivity);
        device.app.startService(new Intent(device.app, SmartChargeNotifService.class)
                .putExtra(SmartChargeNotifService.EXTRA_COMMAND, SmartChargeNotifService.COMMAND_DELETE)
                .putExtra(SmartChargeNotifService.EXTRA_TYPE, SmartChargeNotifService.TYPE_RECOMMENDED_NOTIFI));
        // Runs the queued service start so that the delete command is processed before the check.
        device.pump();
        assertNull(Sessions.notification(device.app, RECOMMEND));
    }

    @Test
    public void onlyHotUnlockedChargingAboveEightyCountsOnceADay() throws Exception {
        Device device = new Device();
        device.exec("device ZC0");
        device.exec("boot");
        device.exec("plug ac");
        // None of these readings count: the third field is 340 in the first, the level is 80 in
        // the second, and the keyguard is locked in the third.
        device.exec("battery 85 ac 340");
        device.exec("battery 80 ac 360");
        shadowOf(device.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        device.exec("battery 85 ac 360");
        shadowOf(device.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        assertEquals(0, Sessions.prefs(device.app).getInt("using_phone_during_charging_time", 0));
        device.exec("battery 86 ac 360");
        // A second qualifying reading on the same day leaves the count at 1.
        device.exec("battery 87 ac 360");
        assertEquals(1, Sessions.prefs(device.app).getInt("using_phone_during_charging_time", 0));
        // a month with two such days: the window restarts without a notice
        device.exec("unplug");
        device.exec("wait 30d");
        device.exec("plug ac");
        // Thirty days with only one counted day end the window with no notice, and the count
        // resets to 0.
        device.exec("battery 88 ac 360");
        assertNull(Sessions.notification(device.app, TIPS));
        assertEquals(0, Sessions.prefs(device.app).getInt("using_phone_during_charging_time", 0));
    }

    @Test
    public void recommendationNeedsAutoModeAndEnoughTimeFull() throws Exception {
        Device device = new Device();
        device.exec("device ZC0");
        device.exec("boot");
        device.exec("battery 100");
        for (int mode = 0; mode < 2; mode++) {
            SettingsUtil.setMode(device.app, mode);
            device.exec("wait 30d");
            // Mode 0 gets too little time (7185 + 10 < 7200) and mode 1 gets enough (7195 + 10),
            // so each pass misses one condition.
            Sessions.prefs(device.app).edit().putInt("full_charged_time_per_month", mode == 0 ? 7185 : 7195).commit();
            device.exec("plug ac");
            device.exec("wait 10m");
            device.exec("unplug");
            assertNull(Sessions.notification(device.app, RECOMMEND));
            // Each monthly check resets the counter to 0 whether or not a notice was shown.
            assertEquals(0, Sessions.prefs(device.app).getInt("full_charged_time_per_month", -1));
        }
    }

    @Test
    public void testModeElevenForcesBothAtMostThreeTimes() throws Exception {
        Device device = new Device();
        device.exec("device ZC0");
        device.exec("build userdebug");
        device.exec("boot");
        device.exec("broadcast com.velnenor.smartcharger.SMARTCHARGE_TEST testmode=11");
        // Four plug cycles are run, one more than the limit of three that the counters below must
        // show.
        for (int i = 0; i < 4; i++) {
            device.exec("plug ac");
            device.exec("battery 60 ac");
            device.exec("unplug");
        }
        assertNotNull(Sessions.notification(device.app, TIPS));
        assertNotNull(Sessions.notification(device.app, RECOMMEND));
        assertEquals(3, Sessions.prefs(device.app).getInt("show_battery_tips_notifi_number", 0));
        assertEquals(3, Sessions.prefs(device.app).getInt("show_notifi_number", 0));
        assertEquals(3, Sessions.prefs(device.app).getInt("recommend_notif_num", 0));
    }
}
