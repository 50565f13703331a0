/*
 * Runs Custom-mode sessions end to end on a booted ZE1: plug-in inside a window, pause at 90 %,
 * resume at a time computed back from the window's end, and finish at full or on unplug. The
 * helper builds the device; each test then drives battery levels, waits and taps, and checks the
 * service state, the HAL action, the care notification and the Idd reports. Report counts are
 * taken right before the step under test so that finish reports of earlier steps cannot match.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.smartcharger.device.Device;
import com.velnenor.smartcharger.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomSessionTest {
    /**
     * Id of the care notification posted while a session runs.
     */
    private static final int NOTIF = 72;

    /** A ZE1 booted, a Custom window around now that ends endMin from now, plugged in at 50 %. */
    private static Device customSession(String plug, int endMin) throws Exception {
        Device device = new Device();
        device.exec("device ZE1");
        device.exec("boot");
        // The window is written after boot and before the plug-in, so the plug-in is what starts
        // the session.
        Sessions.customWindow(device.app, -60, endMin);
        device.exec("plug " + plug);
        return device;
    }

    @Test
    public void customSessionPausesAtNinetyAndResumesBeforeTheEnd() throws Exception {
        Device device = customSession("ac", 130);
        Context app = device.app;
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        Notification n = Sessions.notification(app, NOTIF);
        // The title leads with the window's end formatted by the platform time format for the
        // app's context, so the expected text is built the same way.
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, SettingsUtil.getEndHour(app));
        endTime.set(Calendar.MINUTE, SettingsUtil.getEndMinute(app));
        String end = DateFormat.getTimeFormat(app).format(endTime.getTime());
        assertEquals(end + " " + app.getString(R.string.battery_battery_care_notification_title_normal_v2),
                Sessions.title(n));
        assertEquals("CHARGE FULLY NOW", n.actions[0].title.toString());
        assertEquals(app.getString(R.string.battery_battery_care_recommend_notification_open_settings_button),
                n.actions[1].title.toString());
        // At 90 % the state turns to STOP and the HAL is told to suspend.
        device.exec("battery 90");
        assertEquals(SmartChargeService.STATE_SC_STOP, device.state());
        assertEquals(Sessions.SUSPEND, device.hal.action);
        // The resume time is the end less the 50 minutes stored at boot for this device.
        device.exec("wait 75m");
        assertEquals(SmartChargeService.STATE_SC_STOP, device.state());
        // The end is 130 minutes after the plug-in, so the resume falls at 130 - 50 = 80 minutes:
        // 75 minutes is still before it and 83 after.
        device.exec("wait 8m");
        assertEquals(SmartChargeService.STATE_SC_RESUME, device.state());
        assertEquals(Sessions.RESUME, device.hal.action);
        // Counted now so that only the finish report of this session can match below.
        int reports = Idd.REPORTS.size();
        device.exec("battery 100");
        assertEquals(0, device.state());
        assertNull(Sessions.notification(app, NOTIF));
        assertNotNull(Sessions.reportSince(reports, "finish"));
    }

    @Test
    public void wirelessResumesSeventyMinutesBeforeTheEnd() throws Exception {
        Device device = customSession("wireless", 130);
        device.exec("battery 90");
        device.exec("wait 55m");
        assertEquals(SmartChargeService.STATE_SC_STOP, device.state());
        // Wireless resumes 70 minutes before the end: 130 - 70 = 60 minutes, between the 55 and 63
        // minutes waited.
        device.exec("wait 8m");
        assertEquals(SmartChargeService.STATE_SC_RESUME, device.state());
    }

    @Test
    public void unplugWhileSuspendedShowsTheInterruptedDialog() throws Exception {
        Device device = customSession("ac", 180);
        device.exec("battery 90");
        int reports = Idd.REPORTS.size();
        // Clearing the recorded action shows that the unplug itself sends RESUME.
        device.hal.action = 0;
        device.exec("unplug");
        assertEquals(0, device.state());
        assertEquals(Sessions.RESUME, device.hal.action);
        assertTrue(device.top() instanceof SmartChargeInterruptedDialogActivity);
        assertNotNull(Sessions.reportSince(reports, "unplugged"));
        // The result is 12 for this unplug after the stop, against 13 for the unplug before the
        // stop in a test below.
        assertTrue(Sessions.reportSince(reports, "finish").contains("\"result\":12"));
        device.exec("tap Details");
        assertTrue(device.top() instanceof SmartChargeSettings);
    }

    /** A game enhancer running: the notice instead of the dialog, and its status cursor closed. */
    @Test
    public void unplugDuringAGameShowsTheNoticeNotTheDialog() throws Exception {
        Device device = customSession("ac", 180);
        device.exec("battery 90");
        // Every cursor the provider hands out is kept, so the test can check afterwards that the
        // app closed each one.
        List<Cursor> handed = new ArrayList<>();
        // Registered under the game enhancer authority, it answers any query with one row whose
        // is_enabled is 1.
        ShadowContentResolver.registerProviderInternal("com.velnenor.gameenhancer.provider",
                new ContentProvider() {
                    public boolean onCreate() { return true; }
                    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                        MatrixCursor status = new MatrixCursor(new String[] {"is_enabled"});
                        status.addRow(new Object[] {1});
                        handed.add(status);
                        return status;
                    }
                    public String getType(Uri uri) { return null; }
                    public Uri insert(Uri uri, ContentValues v) { return null; }
                    public int delete(Uri uri, String s, String[] a) { return 0; }
                    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
                });
        device.exec("unplug");
        // No dialog is on top; the notice is posted as notification 91 instead.
        assertEquals(null, device.top());
        assertNotNull(Sessions.notification(device.app, 91));
        assertFalse(handed.isEmpty());
        for (Cursor c : handed) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void interruptedDialogOnlyAfterTheStopAndUntilDontShowAgain() throws Exception {
        Device device = customSession("ac", 180);
        int reports = Idd.REPORTS.size();
        device.exec("unplug");
        // Unplugged before the stop level: no dialog, "unplugged before stop" (3, +10 Custom).
        assertEquals(null, device.top());
        assertTrue(Sessions.reportSince(reports, "finish").contains("\"result\":13"));
        device.exec("plug ac");
        device.exec("battery 90");
        device.exec("unplug");
        // Checking Don't show again and confirming with OK suppresses the dialog for later
        // unplugs, as the last unplug of this test shows.
        device.exec("tap Don't show again");
        device.exec("tap OK");
        assertEquals(null, device.top());
        device.exec("plug ac");
        // The level is still 90 %, so plugging in again goes straight to STOP.
        assertEquals(SmartChargeService.STATE_SC_STOP, device.state());
        device.exec("unplug");
        assertEquals(0, device.state());
        assertEquals(null, device.top());
    }

    @Test
    public void chargeFullyNowEndsTheSession() throws Exception {
        Device device = customSession("ac", 180);
        device.exec("battery 90");
        int reports = Idd.REPORTS.size();
        device.exec("tap CHARGE FULLY NOW");
        // The notification action goes through TransparentService, whose start Device logs.
        assertTrue(device.out.contains("service started: TransparentService"));
        assertEquals(0, device.state());
        assertEquals(Sessions.RESUME, device.hal.action);
        assertNull(Sessions.notification(device.app, NOTIF));
        assertEquals(device.app.getString(R.string.battery_battery_care_toast_v2),
                ShadowToast.getTextOfLatestToast());
        // Result 11 is the Custom finish code for charge fully now.
        assertTrue(Sessions.reportSince(reports, "finish").contains("\"result\":11"));
    }
}
