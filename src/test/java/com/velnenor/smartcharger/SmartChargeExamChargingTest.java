/*
 * Runs the exam charge of Always mode, in which a plug-in may charge fully once instead of
 * stopping at the limit. Each test starts from the always helper, sets the fuel gauge and battery
 * level, plugs in, and checks the service state, the exam dialog text, the care notification, the
 * HAL action and the last Idd report. Whether an exam starts depends on the model, the fuel gauge
 * value, the level at plug-in and the stored time of the first try. The last two tests write
 * stored times directly through PrefUtil.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.miscta.MiscTA;
import com.velnenor.smartcharger.device.Device;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The exam charge of Always mode: dialog, notification, its end and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class SmartChargeExamChargingTest {
    /**
     * Id of the care notification, shared with the Custom tests.
     */
    private static final int ID_NORMAL = 72;
    /**
     * Id of the notification posted when the exam finishes.
     */
    private static final int ID_EXAM_END = 92;
    /**
     * HAL action codes, the same values as in Sessions.
     */
    private static final int HAL_SUSPEND = 2;
    private static final int HAL_RESUME = 3;

    /** The phone booted in Always mode at 80 %, unplugged at 30 %. */
    private static Device always(String device) throws Exception {
        Device d = new Device();
        d.exec("device " + device);
        d.exec("boot");
        // Mode and limit are written after boot and take effect at the next plug-in; the level is
        // set to 30 before any plug-in.
        SettingsUtil.setMode(d.app, SettingsUtil.MODE_ALWAYS);
        SettingsUtil.setStopLevelThreshold(d.app, 80);
        SettingsUtil.setStopLevelType(d.app, 0);
        d.exec("battery 30");
        return d;
    }

    private static String title(Device d, int id) {
        Notification n = Sessions.notification(d.app, id);
        // Null when no notification with the id is active.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String lastIdd() {
        // The newest Idd report; tests read it right after the step that ends the exam.
        return Idd.REPORTS.get(Idd.REPORTS.size() - 1);
    }

    private static boolean examDialogOnTop(Device d) {
        return d.top() instanceof SmartChargeExamChargingDialogActivity;
    }

    @Test
    public void plugInAtLowLevelStartsExamWithDialogAndNotification() throws Exception {
        Device d = always("ZD1");
        // A fuel gauge of 31 with 30 % at plug-in is the case in which ZD1 starts an exam here.
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        assertTrue(examDialogOnTop(d));
        // Device.texts joins the quoted texts of the dialog's views in order, and the checkbox
        // appears as [ ].
        assertEquals("\"Full charge to check battery\" \"The battery is being fully charged once to"
                + " check its condition. Cancel to return to the charging limit.\" \"Don't show again\"[ ]"
                + " \"Cancel full charge\" \"OK\"", Device.texts(d.openDialog().getWindow().getDecorView()));
        Notification n = Sessions.notification(d.app, ID_NORMAL);
        assertEquals("Full charge to check battery", title(d, ID_NORMAL));
        assertEquals("Cancel full charge", n.actions[0].title.toString());
        assertEquals("Open settings", n.actions[1].title.toString());
        assertEquals("Battery Care", n.getChannelId());
        // The 80 % limit is passed during the exam: at 81 the state stays EXAM and the HAL keeps
        // charging.
        d.exec("battery 80");
        d.exec("battery 81");
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        assertEquals(HAL_RESUME, d.hal.action);
        d.exec("tap Open settings");
        assertTrue(d.top() instanceof SmartChargeSettings);
    }

    @Test
    public void newLearningEndsExamAtNextBatteryChange() throws Exception {
        Device d = always("ZD1");
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        // The fuel gauge changes while the exam runs, but the exam ends only at the next battery
        // change, 31 here.
        d.exec("fuelgauge 0");
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        d.exec("battery 31");
        assertEquals(SmartChargeService.STATE_SC_OFF, d.state());
        assertEquals("Battery check finished", title(d, ID_EXAM_END));
        assertNull(Sessions.notification(d.app, ID_NORMAL));
        assertTrue(lastIdd(), lastIdd().contains("\"type\":\"finish\""));
        // result_battery_check is 0 here, 1 for the half-hour timeout and 2 for a cancel, as the
        // other tests show.
        assertTrue(lastIdd(), lastIdd().contains("\"result_battery_check\":0"));
        assertFalse(d.isRunning(SmartChargeService.class));
    }

    @Test
    public void cancelFromNotificationAboveStopLevelSuspendsAtOnce() throws Exception {
        Device d = always("ZD1");
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        // OK closes the dialog first, so the cancel comes from the notification action.
        d.exec("tap OK");
        d.exec("battery 85");
        d.exec("tap Cancel full charge");
        // 85 is above the 80 limit, so the cancel suspends at once and the title becomes the
        // over-limit text.
        assertEquals(SmartChargeService.STATE_SC_STOP, d.state());
        assertEquals(HAL_SUSPEND, d.hal.action);
        assertEquals("Above charging limit", title(d, ID_NORMAL));
        // The new notification's action is the ordinary one, not the exam's cancel again.
        d.exec("tap Charge fully this time");
        // That action ends the session and resumes the HAL.
        assertEquals(SmartChargeService.STATE_SC_OFF, d.state());
        assertEquals(HAL_RESUME, d.hal.action);
    }

    @Test
    public void cancelFromDialogComparesStopLevelStrictlyAndSuspendsAtNextChange() throws Exception {
        Device d = always("ZD1");
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        d.exec("battery 80");
        // At exactly 80 the level is not above the limit, so the cancel falls back to an ordinary
        // session in term.
        d.exec("tap Cancel full charge");
        assertFalse(examDialogOnTop(d));
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, d.state());
        assertEquals("Charging limit on", title(d, ID_NORMAL));
        d.exec("unplug");
        d.exec("battery 30");
        d.exec("plug ac");
        d.exec("battery 81");
        // At 81 the cancel sets STOP, but the HAL keeps charging until the next battery change,
        // 82, sends the suspend.
        d.exec("tap Cancel full charge");
        assertEquals(SmartChargeService.STATE_SC_STOP, d.state());
        assertEquals("Above charging limit", title(d, ID_NORMAL));
        assertEquals(HAL_RESUME, d.hal.action);
        d.exec("battery 82");
        assertEquals(HAL_SUSPEND, d.hal.action);
        assertTrue(lastIdd(), lastIdd().contains("\"result_battery_check\":2"));
    }

    @Test
    public void examDialogClosesAtFullAndOnUnplugAndCanBeTurnedOff() throws Exception {
        Device d = always("ZD1");
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        d.exec("battery 99");
        assertTrue(examDialogOnTop(d));
        // The dialog stays up at 99 and closes at 100, while the exam itself goes on.
        d.exec("battery 100");
        assertFalse(examDialogOnTop(d));
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        d.exec("unplug");
        d.exec("battery 30");
        d.exec("plug ac");
        // Unplugging closes the dialog shown for the new plug-in.
        d.exec("unplug");
        assertFalse(examDialogOnTop(d));
        d.exec("plug ac");
        d.exec("tap Don't show again");
        d.exec("tap OK");
        d.exec("unplug");
        d.exec("plug ac");
        assertFalse(examDialogOnTop(d));
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        // With the dialog turned off, the notification is posted on the high-priority channel id.
        assertEquals("Battery Care High priolity", Sessions.notification(d.app, ID_NORMAL).getChannelId());
    }

    @Test
    public void dontShowAgainIsKeptOnlyWhenCheckedAtAButton() throws Exception {
        Device d = always("ZD1");
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        d.exec("tap Don't show again");
        // Checked, then left with back: nothing is stored, so the dialog returns at the next
        // plug-in.
        d.exec("back");
        d.exec("unplug");
        d.exec("plug ac");
        assertTrue(examDialogOnTop(d));
        d.exec("tap Don't show again");
        // A second tap unchecks the box, so OK stores nothing.
        d.exec("tap Don't show again");
        d.exec("tap OK");
        d.exec("unplug");
        d.exec("plug ac");
        assertTrue(examDialogOnTop(d));
    }

    @Test
    public void noExamWhereExcludedRecentOrAboveThreshold() throws Exception {
        Device d = always("ZE1");
        d.exec("fuelgauge 31");
        // ZE1 plugged in under the same conditions starts an ordinary session.
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, d.state());
        assertFalse(examDialogOnTop(d));
        d.exec("unplug");
        d.exec("device ZD1");
        // A fuel gauge of 29 starts no exam on ZD1; 30 does once the level allows it.
        d.exec("fuelgauge 29");
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, d.state());
        d.exec("unplug");
        d.exec("fuelgauge 30");
        // With the fuel gauge at 30, 36 % at plug-in starts no exam and 35 % does, so 35 is the
        // highest level that still qualifies here.
        d.exec("battery 36");
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, d.state());
        d.exec("unplug");
        d.exec("battery 35");
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
    }

    @Test
    public void devicesWithoutExamByListAndName() {
        String[][] cases = {{"BC", "true"}, {"DH", "true"}, {"ZE0", "true"}, {"EA", "true"},
                {"ZD1", "false"}, {"BD", "false"}, {"", "false"}};
        for (String[] c : cases) {
            // The model name is overridden for each case: true is expected for the first four
            // names and false for the rest.
            ShadowSystemProperties.override(SettingsUtil.DEVICE_NAME_PROPERTY, c[0]);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), SettingsUtil.isNeedRemoveExamCharging());
        }
    }

    @Test
    public void halfAnHourAtFullEndsExamAsFailedCheck() throws Exception {
        Device d = always("ZD1");
        d.exec("fuelgauge 31");
        d.exec("plug ac");
        d.exec("battery 100");
        long first = PrefUtil.getValue(d.app, "theFirstTimeToFullThreshold", 0L);
        // The first-full time is moved back: 29 minutes keeps the exam and 31 ends it, so the
        // cut-off lies between them.
        PrefUtil.commitValue(d.app, "theFirstTimeToFullThreshold", first - 29 * 60000L);
        d.exec("battery 100");
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        PrefUtil.commitValue(d.app, "theFirstTimeToFullThreshold", first - 31 * 60000L);
        d.exec("battery 100");
        assertEquals(SmartChargeService.STATE_SC_OFF, d.state());
        // An exam that times out posts no exam-end notification, unlike one ended by a new
        // learning.
        assertNull(Sessions.notification(d.app, ID_EXAM_END));
        assertTrue(lastIdd(), lastIdd().contains("\"result_battery_check\":1"));
    }

    @Test
    public void missingLearningTimeCountsFromTheFirstTry() throws Exception {
        Device d = always("ZD1");
        // After this write the first plug-in starts no exam; with the first try set 30 days back,
        // the next plug-in starts one, and the learning end below still applies.
        MiscTA.write(0x9BB, new byte[8]);
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, d.state());
        d.exec("unplug");
        PrefUtil.commitValue(d.app, "theFirstTimeTryExamCharging",
                System.currentTimeMillis() - 30 * 86400000L);
        d.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_EXAM, d.state());
        d.exec("fuelgauge 0");
        d.exec("battery 31");
        assertEquals(SmartChargeService.STATE_SC_OFF, d.state());
    }
}
