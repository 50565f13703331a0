/*
 * Tests that Auto mode uses a learned unplug time. Three charging nights are written straight into
 * ChargingDBAdapter, and the time then moves to 23:00. The prediction is read from the predict
 * provider, and a plug-in at 23:00 must store an end between 30 and 39 minutes before that
 * prediction.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.velnenor.smartcharger.chargingintelligentservice.ChargingDBAdapter;
import com.velnenor.smartcharger.device.Device;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoModeCisTest {

    /** Job 7: once CIS has learned the nights, an Auto plug-in ends at its prediction less 30 minutes. */
    @Test
    public void autoPlugInEndsAtLearnedUnplugLessThirtyMinutes() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.exec("wait 7d");
        // Moves the clock on to 12:00, so the nights written below all lie in the past.
        device.exec("wait 12:00");
        // Three nights 23:00-07:00, the first on this weekday a week ago.
        ChargingDBAdapter db = new ChargingDBAdapter(device.app).open();
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 0);
        // Days 7, 6 and 5 each give a start at 23:00 and an end 8 hours later, at 07:00 the next
        // morning.
        for (int days = 7; days >= 5; days--) {
            long start = night.getTimeInMillis() - days * 86400000L;
            db.insertChargingTime(start);
            db.insertDischargingTime(start + 8 * 3600000L);
        }
        // A plugged, screen-off spell of 50 minutes before the evening plug-in.
        device.exec("plug ac");
        device.exec("screen off");
        device.exec("wait 50m");
        device.exec("unplug");
        device.exec("wait 23:00");

        int predicted;
        try (Cursor c = device.app.getContentResolver().query(Uri.parse(
                "content://com.velnenor.smartcharger.chargingintelligentservice.predictprovider/predict"),
                null, null, null, null)) {
            c.moveToFirst();
            // Column 2 is read as the predicted minutes and column 3 as the accuracy, which must
            // be at least 70.
            predicted = c.getInt(2);
            assertTrue(c.getInt(3) >= 70);
        }
        // Elapsed minutes taken just before the plug-in, on the same clock as endTimeElapsedMin.
        long now = SystemClock.elapsedRealtime() / 60000;
        device.exec("plug ac");
        assertEquals(SmartChargeService.STATE_SC_IN_TERM, device.state());
        SharedPreferences data = device.app.getSharedPreferences("SmartChargeData", 0);
        long term = data.getLong("endTimeElapsedMin", 0) - now;
        // With a prediction of 480, the term must lie between 441 and 450, which leaves 9 minutes
        // of room below the 30-minute margin.
        assertTrue(predicted + " -> " + term, term <= predicted - 30 && term >= predicted - 39);
    }
}
