/*
 * Queries the search-indexables content provider through Robolectric's content resolver and checks
 * what it answers on each of the three standard SearchIndexablesContract paths. The raw-data path
 * must return exactly two rows in a fixed order. The first row points at a battery usage settings
 * class by name and has no intent action. The second launches SmartChargeSettings by explicit
 * intent, and both rows carry the same icon. The XML-resource path and the non-indexable-keys path
 * must answer empty cursors.
 */
package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartChargeIndexablesProviderTest {

    /**
     * Builds the URI from the provider's authority plus a contract path; the null projection,
     * selection and sort order ask for every column and every row the provider offers.
     */
    private static Cursor query(String path) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return resolver.query(Uri.parse("content://com.velnenor.smartcharger.indexables/" + path),
                null, null, null, null);
    }

    /**
     * Looks the column up by name, so the test does not depend on the provider's column order, and
     * fails with an exception if the column is missing.
     */
    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void rawDataAnswersTheBatteryUsageScreenAndTheSettings() {
        // The cursor hands every value back as text, so the expected icon is the resource integer
        // turned into a string.
        String icon = String.valueOf(R.drawable.battery_battery_care_icn);
        try (Cursor c = query(SearchIndexablesContract.INDEXABLES_RAW_PATH)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Battery care", get(c, "title"));
            assertEquals("Battery care", get(c, "screenTitle"));
            assertEquals("com.android.settings.fuelgauge.batteryusage.PowerUsageSummary", get(c, "className"));
            assertEquals("battery_care_fragment", get(c, "key"));
            assertEquals(icon, get(c, "iconResId"));
            // The first row is reached through its class name, not an intent, so its intent action
            // stays null.
            assertNull(get(c, "intentAction"));
            c.moveToNext();
            assertEquals("Battery care", get(c, "title"));
            assertEquals("Extend battery life by controlling charging", get(c, "summaryOn"));
            assertEquals(Intent.ACTION_MAIN, get(c, "intentAction"));
            assertEquals("com.velnenor.smartcharger", get(c, "intentTargetPackage"));
            assertEquals(SmartChargeSettings.class.getName(), get(c, "intentTargetClass"));
            assertEquals("battery_care_activity", get(c, "key"));
            assertEquals(icon, get(c, "iconResId"));
        }
        try (Cursor xml = query(SearchIndexablesContract.INDEXABLES_XML_RES_PATH);
             Cursor keys = query(SearchIndexablesContract.NON_INDEXABLES_KEYS_PATH)) {
            assertEquals(0, xml.getCount());
            assertEquals(0, keys.getCount());
        }
    }
}
