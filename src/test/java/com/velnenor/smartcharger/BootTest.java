/*
 * Checks what a boot does to the charging HAL, the started services and the per-boot preferences,
 * depending on model, mode and whether a charger is attached. Settings are written through
 * SettingsUtil and PrefUtil before the boot command, because boot reads them. device.hal records
 * the last action sent and the off-mode limit it was given. The second test boots one Device three
 * times, changing the settings between boots, so each outcome follows the settings current at that
 * boot.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.smartcharger.device.Device;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootWhileNotChargingActivatesTheHalAndStartsTheServices() throws Exception {
        Device device = new Device();
        device.exec("device ZE1");
        Context app = RuntimeEnvironment.getApplication();
        SettingsUtil.setMode(app, SettingsUtil.MODE_ALWAYS);
        SettingsUtil.setStopLevelThreshold(app, 80);
        // A stop state left from before the boot must not survive it: afterwards the state reads 0
        // and the HAL is resumed.
        PrefUtil.commitValue(app, "smartChargeState", SmartChargeService.STATE_SC_STOP);
        device.exec("boot");
        // Device logs each start to out as "service started: <name>", so these strings are matched
        // exactly.
        for (String s : new String[] {"CheckBatteryStatusService", "RegisterService",
                "SystemProcessService", "SmartChargeService"}) {
            assertTrue(s, device.out.contains("service started: " + s));
        }
        assertTrue(device.isRunning(RegisterService.class));
        assertEquals(0, device.state());
        // Always mode on an unplugged ZE1 passes the 80 % limit to the HAL for off-mode charging.
        assertTrue(device.hal.offModeEnabled);
        assertEquals(80, device.hal.offModeStopLevel);
        assertEquals(Sessions.RESUME, device.hal.action);
        // ZE1's own minimum term and resume minutes are stored for the sessions of this boot.
        SharedPreferences prefs = Sessions.prefs(app);
        assertEquals(180, prefs.getInt("staticMinSmartChargeTermMinute", 0));
        assertEquals(50, prefs.getInt("staticChargeResumeTimeMinute", 0));
    }

    @Test
    public void bootWhileChargingRestartsOnlyCustomAndAlwaysSessions() throws Exception {
        Device device = new Device();
        // The battery is at 50 % with AC attached before the boot, so boot sees a charging phone;
        // no mode is set, so the default applies.
        device.exec("battery 50 ac");
        device.exec("boot");
        Context app = device.app;
        // Auto waits for the next plug-in: the HAL stays activated, no session.
        assertEquals(Sessions.ACTIVATE, device.hal.action);
        assertEquals(0, device.state());
        assertFalse(device.hal.offModeEnabled);
        // An unknown device gets the default minimum term and the older 70 resume minutes.
        assertEquals(240, Sessions.prefs(app).getInt("staticMinSmartChargeTermMinute", 0));
        assertEquals(70, Sessions.prefs(app).getInt("staticChargeResumeTimeMinute", 0));
        // A Custom window from an hour ago to three hours ahead makes the next boot, still
        // charging, start a session in term.
        Sessions.customWindow(app, -60, 180);
        device.exec("boot");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        // Always mode with the feature off: no off-mode charging limit, no session.
        device.exec("device ZE1");
        SettingsUtil.setMode(app, SettingsUtil.MODE_ALWAYS);
        // The feature switch off wins over Always mode at the next boot.
        SettingsUtil.setEna(app, false);
        device.exec("boot");
        assertFalse(device.hal.offModeEnabled);
        assertEquals(0, device.state());
        // Three boots, one RegisterService: its receivers stand once.
        assertEquals(1, shadowOf(device.app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof SmartChargeConnectStateReceiver).count());
    }
}
