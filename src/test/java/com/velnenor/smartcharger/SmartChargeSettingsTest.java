/*
 * Drives SmartChargeSettings through a scripted Device and checks what each user action leaves in
 * the shared preferences, in the reports collected by Idd, in the device's hal off-mode fields and
 * on screen. Each test calls open(), which creates a fresh Device and runs its script lines in
 * order, then continues with single exec() commands such as taps, time picks, plug events and
 * broadcasts. screen() flattens the top activity's view tree into one string, and the assertions
 * match pieces of it: a quoted label followed by a marker such as (off) or [ ] that changes with
 * the widget's state. Modes are stored as integers: Auto is 0, Custom is 1 and Always is 2.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.Switch;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SmartChargeSettingsTest {
    /**
     * Broadcast actions the screen reacts to: SHOW_CARD makes it re-read the stored state into the
     * status card, and HIDE_CARD removes the card and, as the toast test shows, also re-arms the
     * charging toast.
     */
    private static final String SHOW_CARD = "com.velnenor.smartcharger.SMARTCHARGE_SHOW_CARD";
    private static final String HIDE_CARD = "com.velnenor.smartcharger.SMARTCHARGE_HIDE_CARD";

    /**
     * Kept in a field so screen() can reach the current top activity without the device being
     * passed in.
     */
    private Device device;

    /**
     * Replaces the field on every call, so each test works only on the device it opened last.
     */
    private Device open(String... script) throws Exception {
        device = new Device();
        for (String line : script) {
            device.exec(line);
        }
        return device;
    }

    private String screen() {
        return Device.texts(device.top().getWindow().getDecorView());
    }

    /** Job 1: the older screen, and the switch turned off and on again. */
    @Test
    public void switchTurnsCareOffAndOn() throws Exception {
        open("open SmartChargeSettings");
        SmartChargeSettings settings = (SmartChargeSettings) device.top();
        SwitchBar bar = settings.findViewById(R.id.switch_bar);
        assertTrue(((Switch) bar.findViewById(R.id.switch_widget)).isChecked());
        assertNotNull(((ImageView) settings.findViewById(R.id.guide_batterycare_graph)).getDrawable());
        PreferenceFragment modes = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);
        // A fresh install starts in Auto: its box is checked and the Custom box, keyed
        // mode_maunal, is not.
        assertTrue(((CheckBoxPreference) modes.findPreference("mode_auto")).isChecked());
        assertFalse(((CheckBoxPreference) modes.findPreference("mode_maunal")).isChecked());
        // The time rows exist while Auto is selected but carry the (off) marker; after Custom is
        // chosen they appear without it.
        assertTrue(screen().contains("\"Start time\"(off)"));
        assertTrue(screen().contains("\"End time\"(off)"));

        // The switch row is labelled with its current state, so tapping the On label turns care
        // off. Both keys must be written, and the default of true makes the assertion fail if
        // either key is missing.
        device.exec("tap On");
        assertFalse(Sessions.prefs(device.app).getBoolean("smartChargeEnabled", true));
        assertFalse(Sessions.prefs(device.app).getBoolean("smartChargeEna", true));
        // Passing screen() as the message prints the whole flattened screen when the assertion
        // fails.
        assertTrue(screen(), screen().startsWith("\"Off\"[ ]"));
        assertTrue(screen().contains("\"Auto\"(off)"));
        assertTrue(screen().contains("\"Custom\"(off)"));

        // The label now reads Off, and tapping it turns care back on; the default of false proves
        // both keys were written as true.
        device.exec("tap Off");
        assertTrue(Sessions.prefs(device.app).getBoolean("smartChargeEnabled", false));
        assertTrue(Sessions.prefs(device.app).getBoolean("smartChargeEna", false));
        assertTrue(screen().contains("\"Auto\" "));
        assertTrue(screen().contains("\"Custom\" "));
    }

    /** Job 2: Custom, the start and end times, and the toast while charging. */
    @Test
    public void customModeStoresTimesAndTellsService() throws Exception {
        open("open SmartChargeSettings");
        // Idd.REPORTS keeps growing for the whole run, so the size taken before the tap limits the
        // check to reports the tap added.
        int reports = Idd.REPORTS.size();
        device.exec("tap Custom");
        assertEquals(1, Sessions.prefs(device.app).getInt("smartChargeMode", -1));
        // The report for the change must carry mode 1, no start or end changes yet and
        // trigger_type 1.
        assertTrue(Idd.REPORTS.subList(reports, Idd.REPORTS.size()).toString()
                .contains("\"mode\":1,\"numof_change_start\":0,\"numof_change_end\":0,\"trigger_type\":1"));
        assertTrue(screen().contains("\"Start time\" "));

        device.exec("tap Start time");
        device.exec("pick 23:30");
        assertEquals(23, Sessions.prefs(device.app).getInt("startHour", -1));
        assertEquals(30, Sessions.prefs(device.app).getInt("startMinute", -1));
        // startchanged goes from 0 to 1 on the first start time that differs from the stored one.
        assertEquals(1, Sessions.prefs(device.app).getInt("startchanged", 0));
        // The summary joins the 12-hour time and its description with three spaces, so 23:30 shows
        // as 11:30 PM.
        assertTrue(screen().contains("\"11:30 PM   Battery care starts\""));

        device.exec("tap End time");
        device.exec("pick 07:15");
        assertEquals(7, Sessions.prefs(device.app).getInt("endHour", -1));
        assertEquals(15, Sessions.prefs(device.app).getInt("endMinute", -1));
        assertEquals(1, Sessions.prefs(device.app).getInt("endchanged", 0));
        assertTrue(screen().contains("\"7:15 AM   Charging is complete by this time\""));
        // While nothing is plugged in, changing the times shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // On AC power, changing the start and then the end time shows the toast only once: the
        // count goes from 0 to 1, not to 2.
        device.exec("plug ac");
        device.exec("tap Start time");
        device.exec("pick 23:45");
        device.exec("tap End time");
        device.exec("pick 07:45");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(device.app.getString(R.string.battery_battery_care_reflect_next_toast_v2),
                ShadowToast.getTextOfLatestToast());
    }

    /** The same time picked again changes nothing; a card broadcast re-arms the toast. */
    @Test
    public void sameTimeChangesNothingAndBroadcastRearmsToast() throws Exception {
        // Picking 22:00 leaves startchanged at 0 and writes no startHour, so 22:00 already counts
        // as the current start when nothing is stored. Even so, one toast has been shown by the
        // end of this script, because the device was plugged in before the screen opened.
        open("plug ac", "open SmartChargeSettings", "tap Custom", "tap Start time", "pick 22:00");
        assertEquals(0, Sessions.prefs(device.app).getInt("startchanged", 0));
        assertFalse(Sessions.prefs(device.app).contains("startHour"));
        assertEquals(1, ShadowToast.shownToastCount());

        device.exec("tap End time");
        device.exec("pick 05:00");
        // A real end-time change while still charging shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // After the hide-card broadcast re-arms the toast, the next real change, a start of 21:00,
        // shows it again and the count reaches 2.
        device.exec("broadcast " + HIDE_CARD);
        device.exec("tap Start time");
        device.exec("pick 21:00");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Job 3: the card while a Custom session runs, gone on the hide-card broadcast. */
    @Test
    public void statusCardShowsWhileSessionRuns() throws Exception {
        Calendar now = Calendar.getInstance();
        // The start is one hour before the current hour and the end eight hours after it, both
        // wrapped into 0..23. At 14:xx this gives a start of 13:00 and an end of 22:00, so a
        // Custom session is already due when charging begins.
        int start = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
        int end = (now.get(Calendar.HOUR_OF_DAY) + 8) % 24;
        open("boot", "open SmartChargeSettings", "tap Custom", "tap Start time",
                String.format("pick %02d:00", start), "tap End time", String.format("pick %02d:00", end));
        // Before the phone is plugged in there is no card, so no End time text appears.
        assertFalse(screen().contains("\"End time "));

        device.exec("plug ac");
        // Waiting two seconds lets the plug event take effect; the device must then report state 3
        // before the card is checked.
        device.exec("wait 2s");
        assertEquals(3, device.state());
        now.set(Calendar.HOUR_OF_DAY, end);
        now.set(Calendar.MINUTE, 0);
        // The end hour, on the hour, is formatted with the device's own time format, so the
        // expected text matches the way the locale writes times.
        String endTime = DateFormat.getTimeFormat(device.app).format(now.getTime());
        assertTrue(screen(), screen().contains("\"Battery care\" \"End time " + endTime + "\""));

        device.exec("broadcast " + HIDE_CARD);
        assertFalse(screen().contains("\"End time " + endTime + "\""));
    }

    /** The card's text per mode and state, as the show-card broadcast refreshes it. */
    @Test
    public void statusCardTextFollowsModeAndState() throws Exception {
        open("battery 85 ac", "open SmartChargeSettings");
        // Writes the state and finish time straight into the preferences; only the show-card
        // broadcast below makes the screen re-read them.
        Sessions.prefs(device.app).edit().putInt("smartChargeState", 4).putString("finishTimeString", "6:40 AM").commit();
        device.exec("broadcast " + SHOW_CARD);
        assertTrue(screen().contains("\"Battery care\" \"End time 6:40 AM\""));

        // Mode 2 with a stop level of 80, while the battery sits at 85 on AC, gives the
        // above-limit title and an 80% limit line.
        Sessions.prefs(device.app).edit().putInt("smartChargeMode", 2).putInt("SmartChargerStopLevel", 80).commit();
        device.exec("broadcast " + SHOW_CARD);
        assertTrue(screen().contains("\"Above charging limit\" \"Charging limit:80%\""));

        // With the battery at 90, a stop level of 90 and state 5, the title returns to Battery
        // care while the limit line stays.
        device.exec("battery 90 ac");
        Sessions.prefs(device.app).edit().putInt("SmartChargerStopLevel", 90).putInt("smartChargeState", 5).commit();
        device.exec("broadcast " + SHOW_CARD);
        assertTrue(screen().contains("\"Battery care\" \"Charging limit:90%\""));

        // State 1 removes the limit line from the card.
        Sessions.prefs(device.app).edit().putInt("smartChargeState", 1).commit();
        device.exec("broadcast " + SHOW_CARD);
        assertFalse(screen().contains("Charging limit:"));
    }

    /** Job 4: the newer screen, Always through its notes, and the stop level dialog. */
    @Test
    public void alwaysModeAndStopLevel() throws Exception {
        // On device ZD1 the screen shows an Always row, unchecked, and a charging-limit row that
        // starts at 90% with the (off) marker.
        open("device ZD1", "open SmartChargeSettings");
        assertTrue(screen().contains("\"Always\" \"Always stop charging at the charging limit\"[ ]"));
        assertTrue(screen().contains("\"Charging limit: 90%\"(off)"));

        device.exec("tap Always");
        // Always does not switch at once; it first opens a notes dialog.
        assertTrue(Device.texts(device.openDialog().getWindow().getDecorView()).startsWith("\"Notes on Always\""));
        // Cancel closes the dialog and changes nothing: the mode stays unset at the -1 default,
        // hal off-mode stays off and the row keeps its unchecked form.
        device.exec("tap Cancel");
        assertNull(device.openDialog());
        assertEquals(-1, Sessions.prefs(device.app).getInt("smartChargeMode", -1));
        assertFalse(device.hal.offModeEnabled);
        assertTrue(screen().contains("\"Always\" \"Always stop charging at the charging limit\"[ ]"));

        device.exec("tap Always");
        // Confirming the notes stores mode 2 and turns hal off-mode on with the default stop level
        // of 90.
        device.exec("tap OK");
        assertEquals(2, Sessions.prefs(device.app).getInt("smartChargeMode", -1));
        assertTrue(device.hal.offModeEnabled);
        assertEquals(90, device.hal.offModeStopLevel);

        device.exec("tap Charging limit: 90%");
        // The level dialog shows each level as its own tappable text. Picking 80 and confirming
        // stores 80 with type 0, passes 80 to hal and sets stopchanged to 1.
        device.exec("tap \u206680%");
        device.exec("tap OK");
        assertEquals(80, Sessions.prefs(device.app).getInt("SmartChargerStopLevel", -1));
        assertEquals(0, Sessions.prefs(device.app).getInt("SmartChargerStopLevelType", -1));
        assertEquals(80, device.hal.offModeStopLevel);
        assertEquals(1, Sessions.prefs(device.app).getInt("stopchanged", 0));
        assertTrue(screen().contains("\"Charging limit: 80%\" "));
    }

    /** The stored level again changes nothing; "Don't show again" skips the notes; leaving Always ends off-mode. */
    @Test
    public void alwaysModeRules() throws Exception {
        // On ZE1 the notes dialog includes the summary string named exam_less.
        open("device ZE1", "open SmartChargeSettings", "tap Always");
        assertTrue(Device.texts(device.openDialog().getWindow().getDecorView())
                .contains(device.app.getString(R.string.battery_battery_care_always_mode_notes_summary_exam_less)));
        device.exec("tap Don't show again");
        device.exec("tap OK");
        // Don't show again is stored as showNotesAgainFlag false, which later lets Always skip the
        // dialog.
        assertFalse(Sessions.prefs(device.app).getBoolean("showNotesAgainFlag", true));

        device.exec("tap Charging limit: 90%");
        // Picking the level that is already in force writes nothing: no SmartChargerStopLevel key,
        // and stopchanged stays 0.
        device.exec("tap \u206690%");
        device.exec("tap OK");
        assertFalse(Sessions.prefs(device.app).contains("SmartChargerStopLevel"));
        assertEquals(0, Sessions.prefs(device.app).getInt("stopchanged", 0));

        // Leaving Always for Auto turns hal off-mode off and stores mode 0. Going back to Always
        // then opens no dialog and turns off-mode on at once.
        device.exec("tap Auto");
        assertFalse(device.hal.offModeEnabled);
        assertEquals(0, Sessions.prefs(device.app).getInt("smartChargeMode", -1));
        device.exec("tap Always");
        assertNull(device.openDialog());
        assertEquals(2, Sessions.prefs(device.app).getInt("smartChargeMode", -1));
        assertTrue(device.hal.offModeEnabled);
    }

    /** A user other than the owner gets the switch off and disabled, and both flags stored off. */
    @Test
    public void otherUserCannotUseSwitch() throws Exception {
        // An Android uid is the user id times 100000 plus the app id, so this keeps the app id and
        // moves the process to user 10, which is not the owner.
        ShadowProcess.setUid(10 * 100000 + Process.myUid() % 100000);
        open("open SmartChargeSettings");
        Switch sw = device.top().findViewById(R.id.switch_widget);
        assertFalse(sw.isChecked());
        assertFalse(sw.isEnabled());
        // For such a user the screen writes both enabled keys as false; the default of true makes
        // a missing key fail.
        assertFalse(Sessions.prefs(device.app).getBoolean("smartChargeEnabled", true));
        assertFalse(Sessions.prefs(device.app).getBoolean("smartChargeEna", true));
        assertTrue(screen().contains("\"Auto\"(off)"));
    }
}
