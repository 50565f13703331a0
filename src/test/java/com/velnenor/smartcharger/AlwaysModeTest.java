/*
 * Robolectric tests of Always mode, driven by a scripted Device whose exec commands choose the
 * model, boot it, plug and unplug, and set the battery level. The checks cover the service state,
 * the action last sent to the fake HAL, and the title of notification 72. always() boots a ZE1 and
 * then sets the mode, an 80 stop threshold and stop level type 0.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velnenor.smartcharger.device.Device;
import com.velnenor.smartcharger.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlwaysModeTest {
    private static final int NOTIF = 72;

    /** A ZE1 booted in Always mode with the 80 % stop level. */
    private static Device always() throws Exception {
        Device device = new Device();
        device.exec("device ZE1");
        device.exec("boot");
        SettingsUtil.setMode(device.app, SettingsUtil.MODE_ALWAYS);
        SettingsUtil.setStopLevelThreshold(device.app, 80);
        SettingsUtil.setStopLevelType(device.app, 0);
        return device;
    }

    @Test
    public void alwaysModeHoldsChargingAtTheStopLevel() throws Exception {
        Device device = always();
        Context app = device.app;
        device.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        assertEquals(app.getString(R.string.battery_battery_care_notification_title_always),
                Sessions.title(Sessions.notification(app, NOTIF)));
        // Reaching the 80 threshold moves the session from IN_TERM to STOP and suspends charging
        // at the HAL.
        device.exec("battery 80");
        assertEquals(SmartChargeService.STATE_SC_STOP, device.state());
        assertEquals(Sessions.SUSPEND, device.hal.action);
        device.exec("unplug");
        // The battery is set above the threshold while unplugged. A new plug-in then goes straight
        // to STOP with the "higher" title instead of starting a term.
        device.exec("battery 85");
        device.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_STOP, device.state());
        assertEquals(Sessions.SUSPEND, device.hal.action);
        assertEquals(app.getString(R.string.battery_battery_care_notification_title_always_higher),
                Sessions.title(Sessions.notification(app, NOTIF)));
    }

    @Test
    public void usbFromAPcStartsASessionOnlyInAlwaysMode() throws Exception {
        Device device = always();
        // After customWindow, a USB plug-in leaves the state at 0.
        Sessions.customWindow(device.app, -60, 180);
        device.exec("plug usb");
        assertEquals(0, device.state());
        device.exec("unplug");
        // Setting Always again is the only change before the second USB plug-in, which does start
        // a term.
        SettingsUtil.setMode(device.app, SettingsUtil.MODE_ALWAYS);
        device.exec("plug usb");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
    }
}
