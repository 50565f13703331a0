/*
 * Publishes this app's entries to the platform settings search. It builds two raw rows that share
 * the app title and icon and returns empty cursors for XML resources and non-indexable keys. The
 * first row names a settings screen class only. The second row holds a MAIN intent aimed at
 * SmartChargeSettings in this package. The projection arguments are ignored, and every cursor uses
 * the contract's full column set.
 */
package com.velnenor.smartcharger;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesContract;
import android.provider.SearchIndexablesProvider;

public class SmartChargeIndexablesProvider extends SearchIndexablesProvider {

    @Override
    public Cursor queryRawData(String[] projection) {
        // Columns left unset in a row stay null in the cursor.
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
        Context context = getContext();
        String title = context.getResources().getString(R.string
                .battery_battery_care_action_bar_title);

        // add search item for the battery usage fragment
        Object[] ref = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
        ref[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = title;
        // This row has no intent columns and points at a screen only by class name, under its own
        // search key.
        ref[SearchIndexablesContract.COLUMN_INDEX_RAW_CLASS_NAME] = "com.android.settings.fuelgauge"
                + ".batteryusage.PowerUsageSummary";
        ref[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = title;
        ref[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.battery_battery_care_icn;
        ref[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = context.getResources().getString(
                R.string.battery_care_search_key_fragment);
        cursor.addRow(ref);

        // add search item for activity
        Object[] activityRef = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = title;
        // Only the activity row carries a summary.
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_SUMMARY_ON] = context.getResources().getString(
                R.string.battery_battery_care_list_desc);
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = title;
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = Intent.ACTION_MAIN;
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] =
                context.getApplicationInfo().packageName;
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] =
                SmartChargeSettings.class.getName();
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.battery_battery_care_icn;
        activityRef[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = context.getResources().getString(
                R.string.battery_care_search_key_activity);
        cursor.addRow(activityRef);

        return cursor;
    }

    @Override
    public Cursor queryXmlResources(String[] projection) {
        // Empty: all entries come from the raw rows above.
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);
        return cursor;
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        // Empty: no key is hidden from search results.
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, and true reports that the provider loaded.
        return true;
    }

}
