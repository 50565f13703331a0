/*
 * Checks SettingsUtil under Robolectric, which supplies the application context and its shared
 * preferences. The first test sets the device name through a system property and reads each gate
 * in turn. The second test checks how the stored mode falls back to isManual and keeps the
 * previous mode.
 */
package com.velnenor.smartcharger.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilTest {

    private static void device(String name) {
        // The override stays in place for every later read until the next call replaces it.
        ShadowSystemProperties.override(SettingsUtil.DEVICE_NAME_PROPERTY, name);
    }

    /** The device-name gates of the settings screen: Always mode, its notes text and the tips menu. */
    @Test
    public void deviceNameGates() {
        // An empty name opens neither Always mode nor the battery tips.
        device("");
        assertFalse(SettingsUtil.isSupportAlwaysMode());
        assertFalse(SettingsUtil.isSupportBatteryTipsNotifi());
        // J31 and BD must stay without Always mode, while BC has it.
        device("J31");
        assertFalse(SettingsUtil.isSupportAlwaysMode());
        device("BD");
        assertFalse(SettingsUtil.isSupportAlwaysMode());
        device("BC");
        assertTrue(SettingsUtil.isSupportAlwaysMode());
        assertTrue(SettingsUtil.isNeedRemoveExamCharging());
        // ZD1 is expected to support Always mode with power off and battery tips but not to remove
        // exam charging, unlike BC and ZE0.
        device("ZD1");
        assertTrue(SettingsUtil.isSupportAlwaysMode());
        assertTrue(SettingsUtil.isSupportAlwaysModeWhenPowerOff());
        assertFalse(SettingsUtil.isNeedRemoveExamCharging());
        assertTrue(SettingsUtil.isSupportBatteryTipsNotifi());
        device("ZE0");
        assertTrue(SettingsUtil.isNeedRemoveExamCharging());
        // ZB9 has the recommendation notification but not battery tips, while CA has tips but not
        // Always mode with power off.
        device("ZB9");
        assertTrue(SettingsUtil.isSupportRecomNotifi());
        assertFalse(SettingsUtil.isSupportBatteryTipsNotifi());
        device("CA");
        assertTrue(SettingsUtil.isSupportBatteryTipsNotifi());
        assertFalse(SettingsUtil.isSupportAlwaysModeWhenPowerOff());
        device("CT");
        assertTrue(SettingsUtil.isSupportAlwaysModeWhenPowerOff());
    }

    /** An unset mode falls back to the old isManual flag; setMode keeps the previous mode. */
    @Test
    public void modeFallbackAndPrevious() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application has neither a stored mode nor isManual, so the result is MODE_AUTO.
        assertEquals(SettingsUtil.MODE_AUTO, SettingsUtil.getMode(context));
        // With isManual true and no mode stored, getMode gives MODE_MANUAL.
        PrefUtil.commitValue(context, "isManual", true);
        assertEquals(SettingsUtil.MODE_MANUAL, SettingsUtil.getMode(context));
        SettingsUtil.setMode(context, SettingsUtil.MODE_ALWAYS);
        SettingsUtil.setMode(context, SettingsUtil.MODE_AUTO);
        assertEquals(SettingsUtil.MODE_AUTO, SettingsUtil.getMode(context));
        // The default of -1 would show a missing prevMode; after the two calls it must hold
        // MODE_ALWAYS.
        assertEquals(SettingsUtil.MODE_ALWAYS, PrefUtil.getValue(context, "prevMode", -1));
    }
}
