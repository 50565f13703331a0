/*
 * Checks the battery health check at boot: a failing battery must raise a warning dialog and an
 * ongoing notification, a healthy one neither, and in both cases CheckBatteryStatusService stops
 * after the check.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.BatteryManager;

import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckBatteryStatusTest {

    /**
     * The warning is looked up under notification id 100; null means no such notification is
     * active.
     */
    private static Notification warning(Device device) {
        return shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(100);
    }

    @Test
    public void failingBatteryWarnsAtBoot() throws Exception {
        Device device = new Device();
        // Health is set to the platform's BATTERY_HEALTH_UNSPECIFIED_FAILURE, the value that must
        // trigger the warning.
        device.exec("battery 50 none 250 " + BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE);
        device.exec("boot");
        assertTrue(Device.texts(device.openDialog().getWindow().getDecorView()).startsWith(
                "\"" + device.app.getString(R.string.battery_battery_care_irregular_battery_warning_title_txt)));
        assertTrue((warning(device).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(device.out.contains("service stopped: CheckBatteryStatusService"));
        // Back must leave the dialog open; only OK closes it, and the notification stays
        // afterwards.
        device.exec("back");
        assertNotNull(device.openDialog());
        device.exec("tap OK");
        assertNull(device.openDialog());
        assertNotNull(warning(device));
    }

    @Test
    public void healthyBatteryShowsNothing() throws Exception {
        Device device = new Device();
        device.exec("boot");
        assertNull(device.openDialog());
        assertNull(warning(device));
        // Counting exact matches instead of using contains catches a service stopped more than
        // once.
        assertEquals(1, device.out.stream().filter("service stopped: CheckBatteryStatusService"::equals).count());
        assertFalse(device.isRunning(CheckBatteryStatusService.class));
    }
}
