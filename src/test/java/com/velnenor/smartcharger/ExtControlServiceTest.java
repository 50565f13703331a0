/*
 * Checks the external charge control broadcast: SUSPEND=true with a THRESHOLD holds charging at
 * that level through the HAL, and SUSPEND=false releases it. Plug state, full charge, emergency
 * mode and wireless charging decide whether the hold applies. device.hal keeps only the last
 * action, so tests set it to 0 before a step to see that the step itself sent one. The Global
 * setting somc.smartcharger_triggered shows whether a request is in force, and ExtControlService
 * runs while a held wired charger is attached and is stopped in the other cases shown.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtControlServiceTest {
    /**
     * Command prefix of the broadcast; the extras follow as KEY=value pairs.
     */
    private static final String GE = "broadcast com.velnenor.smartcharger.GE_CHARGE ";
    /**
     * HAL action codes as device.hal records them, the same values as in Sessions.
     */
    private static final int SUSPEND = 2, RESUME = 3;

    private static int triggered(Device device) {
        // Returns -1 when the setting was never written.
        return Settings.Global.getInt(device.app.getContentResolver(), "somc.smartcharger_triggered", -1);
    }

    @Test
    public void geChargeHoldsChargingAtItsThreshold() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.exec("plug ac");
        device.exec(GE + "SUSPEND=true THRESHOLD=40");
        assertEquals(SUSPEND, device.hal.action);
        assertEquals(1, triggered(device));
        assertTrue(device.isRunning(ExtControlService.class));
        // With the threshold at 40, 35 % resumes charging and 45 % suspends it again.
        device.exec("battery 35 ac");
        assertEquals(RESUME, device.hal.action);
        device.exec("battery 45 ac");
        assertEquals(SUSPEND, device.hal.action);
        // The action is cleared before the wait, so SUSPEND appearing after 15 minutes shows the
        // hold was sent again.
        device.hal.action = 0;
        device.exec("wait 15m");
        assertEquals(SUSPEND, device.hal.action);
        device.exec(GE + "SUSPEND=false");
        assertEquals(RESUME, device.hal.action);
        assertEquals(0, triggered(device));
        assertFalse(device.isRunning(ExtControlService.class));
    }

    @Test
    public void suspendWaitsForThePlugAndEndsWithUnplugOrFull() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.hal.action = 0;
        // Sent while unplugged: the HAL stays resumed and no service runs, but the request is
        // recorded and waits for the plug-in.
        device.exec(GE + "SUSPEND=true THRESHOLD=40");
        assertEquals(RESUME, device.hal.action);
        assertFalse(device.isRunning(ExtControlService.class));
        assertEquals(1, triggered(device));
        device.exec("plug ac");
        assertEquals(SUSPEND, device.hal.action);
        device.exec("unplug");
        assertEquals(RESUME, device.hal.action);
        assertFalse(device.isRunning(ExtControlService.class));
        device.exec("plug usb");
        assertEquals(SUSPEND, device.hal.action);
        // Reaching 100 % ends the hold the same way an unplug does.
        device.exec("battery 100 usb");
        assertEquals(RESUME, device.hal.action);
        assertFalse(device.isRunning(ExtControlService.class));
    }

    @Test
    public void emergencyModeAndWirelessOverrideTheSuspend() throws Exception {
        Device device = new Device();
        // Emergency mode is set before boot so that it is in force when the plug-in is handled.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "somc.emergency_mode", 1);
        device.exec("boot");
        device.exec(GE + "SUSPEND=true THRESHOLD=40");
        device.hal.action = 0;
        device.exec("plug ac");
        assertEquals(RESUME, device.hal.action);
        assertFalse(device.isRunning(ExtControlService.class));
        device.exec("unplug");
        // Emergency mode is cleared and the device booted again, so the wireless case is tested on
        // its own.
        Settings.Secure.putInt(device.app.getContentResolver(), "somc.emergency_mode", 0);
        device.exec("boot");
        device.hal.action = 0;
        device.exec("plug wireless");
        assertEquals(RESUME, device.hal.action);
        assertFalse(device.isRunning(ExtControlService.class));
        // The wireless plug-in resumes charging, yet the request stays recorded.
        assertEquals(1, triggered(device));
    }
}
