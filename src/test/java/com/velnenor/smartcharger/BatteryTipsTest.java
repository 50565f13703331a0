/*
 * Drives the battery tips screens through a scripted Device and checks what each tap writes to the
 * SmartChargeData preferences. Each test builds a fresh Device, sets a model where it matters,
 * opens an activity by name and taps labels. The asserts then read the top activity and the
 * counters or origin strings the app stored. Counters grow by one per opening, so the order of the
 * exec calls fixes the expected values.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryTipsTest {

    /** Job 5: the options menu opens the battery hint, which counts its openings. */
    @Test
    public void optionsMenuOpensBatteryHint() throws Exception {
        Device device = new Device();
        // The menu entry depends on the model, so the model is set before the settings screen
        // opens.
        device.exec("device ZC0");
        device.exec("open SmartChargeSettings");
        device.exec("tap Battery tips");
        assertTrue(device.top() instanceof BatteryHintActivity);
        assertEquals(1, Sessions.prefs(device.app).getInt("battery_tips_open_num", 0));
        // Going back and tapping again must add a second opening, which shows the count is
        // incremented rather than set to 1.
        device.exec("back");
        device.exec("tap Battery tips");
        assertEquals(2, Sessions.prefs(device.app).getInt("battery_tips_open_num", 0));
    }

    /** Before ZC0 the menu is empty; a settings screen opened with no origin stores "other". */
    @Test
    public void olderDeviceHasNoTipsMenu() throws Exception {
        Device device = new Device();
        device.exec("device ZB9");
        // The empty launched_from value is still handled, and the origin asserted next is what
        // gets stored.
        device.exec("open SmartChargeSettings launched_from=");
        assertEquals("other", Sessions.prefs(device.app).getString("battery_care_launched_from", null));
        // The tap must fail with IllegalStateException, and the settings screen must still be on
        // top after it.
        try {
            device.exec("tap Battery tips");
            fail("a menu on ZB9");
        } catch (IllegalStateException expected) {
            assertTrue(device.top() instanceof SmartChargeSettings);
        }
    }

    /** Job 6: both tips screens close, open the settings with their origin and count openings. */
    @Test
    public void tipsScreensCloseOrOpenSettings() throws Exception {
        Device device = new Device();
        device.exec("open BatteryTipsActivity");
        device.exec("tap Got it");
        // Got it on the charging tips screen finishes it with nothing left above, so the top is
        // null.
        assertEquals(null, device.top());
        device.exec("open BatteryTipsActivity");
        device.exec("tap Settings");
        assertTrue(device.top() instanceof SmartChargeSettings);
        assertEquals("charging_use_tips", Sessions.prefs(device.app).getString("battery_care_launched_from", null));
        // The count is 2 because both openings of BatteryTipsActivity counted, not only the one
        // that led to the settings.
        assertEquals(2, Sessions.prefs(device.app).getInt("during_charging_notif_tap_num", 0));

        device.exec("open BatteryRecommendTipsActivity");
        device.exec("tap Got it");
        // The settings screen opened just before is still underneath, so closing this screen with
        // Got it leaves it on top rather than null.
        assertTrue(device.top() instanceof SmartChargeSettings);
        device.exec("open BatteryRecommendTipsActivity");
        device.exec("tap Settings");
        assertTrue(device.top() instanceof SmartChargeSettings);
        assertEquals("long_charge_tips", Sessions.prefs(device.app).getString("battery_care_launched_from", null));
        assertEquals(2, Sessions.prefs(device.app).getInt("recommend_notif_tap_num", 0));
    }
}
