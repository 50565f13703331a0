/*
 * Feeds raw power broadcasts and battery plug changes into a booted Device in a Custom window, to
 * check that plug and unplug events take effect only when the battery's own plug state agrees with
 * them.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;

import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargerPlugFilterTest {
    /**
     * Prefix of the connect and disconnect broadcasts; each use appends the end of the action
     * name.
     */
    private static final String POWER = "broadcast android.intent.action.ACTION_POWER_";

    @Test
    public void plugEventsCountOnlyWhenThePlugStateStillMatches() throws Exception {
        Device device = new Device();
        device.exec("boot");
        Sessions.customWindow(device.app, -60, 180);
        // A plug-in the battery never saw starts nothing.
        device.exec(POWER + "CONNECTED");
        assertEquals(0, device.state());
        device.exec("plug wireless");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        // An unplug event while the battery still shows the charger is a bounce.
        device.exec(POWER + "DISCONNECTED");
        // Fifteen seconds is longer than the ten-second wireless delay below, so the session
        // surviving shows the bounce was dropped, not delayed.
        device.exec("wait 15s");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        // A wireless unplug counts after ten seconds.
        device.exec("unplug");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        device.exec("wait 10s");
        assertEquals(0, device.state());
    }
}
