/*
 * Auto-mode tests that set prediction values through the test broadcast, which these tests use on
 * a userdebug build. A plug-in then checks whether a session starts, how long its term is and
 * which predict mode was stored. term() subtracts the plug-in minute from a stored end minute, and
 * a missing key counts as 0.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.velnenor.smartcharger.device.Device;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoModeTest {
    private static final String TEST = "broadcast com.velnenor.smartcharger.SMARTCHARGE_TEST ";

    /** Boot on a userdebug build, then the test values (Auto is the default mode). */
    private static Device testValues(String values) throws Exception {
        Device device = new Device();
        device.exec("build userdebug");
        device.exec("boot");
        device.exec(TEST + values);
        return device;
    }

    private static long term(SharedPreferences prefs, String endKey) {
        return prefs.getLong(endKey, 0) - prefs.getLong("pluggedTimeElapsedMin", 0);
    }

    @Test
    public void testValuesStartASessionEndingOnATenMinuteMark() throws Exception {
        Device device = testValues("testmode=1 predict=400 accuracy=80");
        int before = Calendar.getInstance().get(Calendar.MINUTE);
        device.exec("plug ac");
        int after = Calendar.getInstance().get(Calendar.MINUTE);
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        SharedPreferences prefs = Sessions.prefs(device.app);
        long term = term(prefs, "endTimeElapsedMin");
        // The term may fall up to 10 minutes short of the 400 predicted, so that the end lands on
        // a ten-minute mark.
        assertTrue(String.valueOf(term), term > 390 && term <= 400);
        // The minute is read both before and after plugging in case the clock turns over during
        // it. For example, at minute 7 a term of 393 ends at minute 400, a multiple of 10.
        assertTrue((before + term) % 10 == 0 || (after + term) % 10 == 0);
        assertEquals(SmartChargeService.PREDICTMODE_CIS, prefs.getInt("predictMode", -1));
    }

    @Test
    public void autoStartsOnlyWithEnoughAccuracyTermAndAlarmTime() throws Exception {
        // An accuracy of 69 is one below the 70 that the next step accepts, and no session starts.
        Device device = testValues("testmode=1 predict=400 accuracy=69");
        device.exec("plug ac");
        assertEquals(0, device.state());
        device.exec("unplug");
        // Accuracy 70 with only 230 predicted minutes still gives no session, because the term is
        // too short.
        device.exec(TEST + "predict=230 accuracy=70");
        device.exec("plug ac");
        assertEquals(0, device.state());
        device.exec("unplug");
        // An alarm clock before the predicted end rules, if it leaves the minimum term.
        device.exec(TEST + "predict=400");
        // Only the prediction changes here. An alarm 200 minutes ahead blocks the session, while
        // one 300 minutes ahead starts it in alarm mode.
        device.exec("alarmclock " + Sessions.hhmm(200));
        device.exec("plug ac");
        assertEquals(0, device.state());
        device.exec("unplug");
        device.exec("alarmclock " + Sessions.hhmm(300));
        device.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        SharedPreferences prefs = Sessions.prefs(device.app);
        assertEquals(SmartChargeService.PREDICTMODE_ALARM, prefs.getInt("predictMode", -1));
        long term = term(prefs, "endTimeByAlarmElapsedMin");
        // The term ends up to 10 minutes before the alarm, following the same rounding as the
        // predicted end.
        assertTrue(String.valueOf(term), term > 289 && term <= 300);
    }

    @Test
    public void chargeFullyNowBlocksAutoUntilThePlannedEnd() throws Exception {
        Device device = testValues("testmode=1 predict=400 accuracy=80");
        device.exec("plug ac");
        // The tap ends the session, and a new plug-in right after still starts nothing.
        device.exec("tap CHARGE FULLY NOW");
        assertEquals(0, device.state());
        device.exec("unplug");
        device.exec("plug ac");
        assertEquals(0, device.state());
        device.exec("unplug");
        // After the planned 400 minutes have passed, a plug-in starts a session again.
        device.exec("wait 400m");
        device.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
    }

    @Test
    public void firstWeekMaskCountsDownFromTheFirstStart() throws Exception {
        Device device = new Device();
        device.exec("boot");
        SharedPreferences prefs = Sessions.prefs(device.app);
        // Boot sets weekMaskCnt to WEEK_MASK_EXPIRE. The plug-in two days later lowers it by one,
        // and a plug-in seven days after boot finds it at 0.
        assertEquals(SmartChargeService.WEEK_MASK_EXPIRE, prefs.getInt("weekMaskCnt", 0));
        device.exec("wait 2d");
        device.exec("plug ac");
        assertEquals(SmartChargeService.WEEK_MASK_EXPIRE - 1, prefs.getInt("weekMaskCnt", 0));
        device.exec("unplug");
        device.exec("wait 5d");
        device.exec("plug ac");
        assertEquals(0, prefs.getInt("weekMaskCnt", -1));
    }
}
