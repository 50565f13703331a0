/*
 * Exercises the charging-intelligence learning cycle on a scripted Device. Plug and unplug events
 * write session rows to the predict provider's debug_inside_table and score predictions in
 * acc_table. Screen-off while charging on AC, and timed ticks, start LearningIntentService, which
 * counts its passes in the learning_count file and saves allweights and current_acc. The tests
 * read these results back through the provider, through the app's files and by counting service
 * starts in the device's output log. Past sessions are written straight through ChargingDBAdapter
 * so that a pass has data to learn from.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.velnenor.smartcharger.device.Device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CisLearningTest {
    private static final String URI =
            "content://com.velnenor.smartcharger.chargingintelligentservice.predictprovider/";

    /** Job 1: a plug-in adds a row; the unplug completes it, scores the prediction, resets the counters. */
    @Test
    public void plugInAddsRowAndUnplugCompletesIt() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.exec("plug ac");
        device.exec("screen off");
        // Seeds a cancel count of 4 so the test can show that the unplug resets it to 0.
        LearningIntentService.saveLearningCancelCount(device.app, 4);
        device.exec("wait 30m");
        // While the session is still open, its discharging time is -1.
        assertEquals(-1L, (long) rows(device, "debug_inside_table").get(0).getAsLong("real_discharging_time"));
        assertTrue(readInt(device, "learning_count") > 0);

        device.exec("unplug");
        List<ContentValues> table = rows(device, "debug_inside_table");
        assertEquals(1, table.size());
        // The unplug completes the single row with a duration of at least the 30 minutes waited.
        assertTrue(table.get(0).getAsLong("charging_dulation") >= 30 * 60000L);
        List<ContentValues> acc = rows(device, "acc_table");
        ContentValues last = acc.get(acc.size() - 1);
        // The newest acc_table row holds the real result, at least 30 minutes, and a success value
        // that is no longer -1.
        assertTrue(last.getAsLong("result_val") >= 30 * 60000L);
        assertNotEquals(-1L, (long) last.getAsLong("success"));
        assertEquals(0, readInt(device, "learning_count"));
        assertEquals(0, LearningIntentService.loadLearningCancelCount(device.app));
    }

    /** Job 2: ticks 5 minutes after plug-in, then every 10; screen on counts a cancel, 6 cancels learn anyway. */
    @Test
    public void ticksLearnWithScreenOffElseCountCancels() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.exec("plug ac");
        assertTrue(device.isRunning(PredictService.class));
        // The first tick comes 5 minutes after plug-in. At 3 minutes nothing has happened; at 5
        // minutes the screen is still on, so the tick counts a cancel instead of learning.
        device.exec("wait 3m");
        assertEquals(0, LearningIntentService.loadLearningCancelCount(device.app));
        device.exec("wait 2m");
        assertEquals(1, LearningIntentService.loadLearningCancelCount(device.app));
        // Later ticks are 10 minutes apart, so the next one falls at 15 minutes and the count is
        // still 1 at 13.
        device.exec("wait 8m");
        assertEquals(1, LearningIntentService.loadLearningCancelCount(device.app));
        device.exec("wait 2m");
        assertEquals(2, LearningIntentService.loadLearningCancelCount(device.app));

        // Screen-off while charging starts a pass at once, apart from the ticks.
        device.exec("screen off");
        assertEquals(1, starts(device, LearningIntentService.class));
        device.exec("screen on");
        // With the screen on, ticks at 25, 35, 45 and 55 minutes raise the cancels from 2 to 6
        // without a pass. The tick at 65 then learns anyway, which is the second start.
        device.exec("wait 41m");
        assertEquals(6, LearningIntentService.loadLearningCancelCount(device.app));
        assertEquals(1, starts(device, LearningIntentService.class));
        device.exec("wait 10m");
        assertEquals(2, starts(device, LearningIntentService.class));
    }

    /** Job 3: with three recorded nights a pass learns and saves allweights and current_acc. */
    @Test
    public void learnsFromThreeNightsAndSavesWeightsAndAccuracy() throws Exception {
        Device device = new Device();
        device.exec("boot");
        // Three completed nights, starting 4, 3 and 2 days ago, give the pass data to learn from.
        recordNights(device, 4, 3, 2);
        device.exec("plug ac");
        // Plugging in alone saves no weights; the pass started by screen-off does.
        assertFalse(device.app.getFileStreamPath("allweights").exists());
        device.exec("screen off");
        assertTrue(device.app.getFileStreamPath("allweights").exists());
        assertTrue(device.app.getFileStreamPath("current_acc").exists());
        assertTrue(readInt(device, "current_acc") >= 0);
        assertEquals(1, readInt(device, "learning_count"));
    }

    @Test
    public void learningStopsAtFifteenPassesAndWhenUnplugged() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.exec("plug ac");
        // Sixteen screen-offs start the service 16 times, but learning_count stops at 15.
        for (int i = 0; i < 16; i++) {
            device.exec("screen off");
        }
        assertEquals(16, starts(device, LearningIntentService.class));
        assertEquals(15, readInt(device, "learning_count"));
        device.exec("unplug");
        // After unplugging, neither screen-off nor a wait past a tick starts another pass.
        device.exec("screen off");
        device.exec("wait 20m");
        assertEquals(16, starts(device, LearningIntentService.class));
    }

    @Test
    public void pcChargingRecordsAndLearnsNothing() throws Exception {
        Device device = new Device();
        device.exec("boot");
        // USB charging writes no row and starts no learning.
        device.exec("plug usb");
        device.exec("screen off");
        device.exec("wait 20m");
        device.exec("unplug");
        assertEquals(0, rows(device, "debug_inside_table").size());
        assertEquals(0, starts(device, LearningIntentService.class));
    }

    @Test
    public void replugWithinTenMinutesBecomesOneSession() throws Exception {
        Device device = new Device();
        device.exec("boot");
        device.exec("plug ac");
        // The first session's plug-in time, kept to compare with the merged row.
        long plugged = rows(device, "debug_inside_table").get(0).getAsLong("real_charging_time");
        device.exec("wait 1h");
        device.exec("unplug");
        device.exec("wait 5m");
        // Replugging 5 minutes after the unplug first adds a second row. The next screen-off pass
        // merges the two rows into one and keeps the first plug-in time.
        device.exec("plug ac");
        assertEquals(2, rows(device, "debug_inside_table").size());

        device.exec("screen off");
        List<ContentValues> table = rows(device, "debug_inside_table");
        assertEquals(1, table.size());
        assertEquals(plugged, (long) table.get(0).getAsLong("real_charging_time"));
        device.exec("unplug");
        table = rows(device, "debug_inside_table");
        assertEquals(1, table.size());
        // The merged duration covers the hour of charging plus the 5-minute gap, so it is at least
        // 65 minutes.
        assertTrue(table.get(0).getAsLong("charging_dulation") >= 65 * 60000L);
    }

    /** Completed nights 23:00-07:00 that began the given numbers of days before today. */
    static void recordNights(Device device, int... daysAgo) {
        ChargingDBAdapter db = new ChargingDBAdapter(device.app).open();
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 0);
        for (int days : daysAgo) {
            // Each night starts at 23:00 today minus whole days and ends 8 hours later. A daysAgo
            // of 2 gives a session from 23:00 two days ago to 07:00 one day ago.
            long start = night.getTimeInMillis() - days * 86400000L;
            db.insertChargingTime(start);
            db.insertDischargingTime(start + 8 * 3600000L);
        }
    }

    static List<ContentValues> rows(Device device, String path) {
        List<ContentValues> rows = new ArrayList<>();
        // Every column of every row is copied, so callers read values by column name.
        try (Cursor c = device.app.getContentResolver().query(Uri.parse(URI + path), null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    private static int readInt(Device device, String name) throws Exception {
        File file = device.app.getFileStreamPath(name);
        // A missing file reads as 0, which lets learning_count and current_acc be checked before
        // any pass has written them.
        if (!file.exists()) {
            return 0;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Only the first int is read, big-endian as DataInputStream expects.
            return in.readInt();
        }
    }

    private static int starts(Device device, Class<?> c) {
        int n = 0;
        // Counts matching lines across the device's whole output, so the total is cumulative over
        // the test.
        for (String line : device.out) {
            if (line.equals("service started: " + c.getSimpleName())) {
                n++;
            }
        }
        return n;
    }
}
