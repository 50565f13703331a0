/*
 * Asks a content provider whether a feature is enabled. It reads the single "is_enabled" column
 * from the first row at the status URI and treats only the integer 1 as active.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ApplicationUtil {
    private static final String TAG = "ApplicationUtil";

    private static final String URI_GE_STATUS = "content://com.velnenor.gameenhancer.provider/status";
    private static final String[] STATUS_IS_ENABLED = {"is_enabled"};

    /**
     * Checks if the GameEnhancer is active or not
     *
     * @return true, if the GameEnhancer is active (enabled), false otherwise.
     */
    public static boolean isGameEnhancerActive(Context context) {
        boolean ret = false;
        Uri uri = Uri.parse(URI_GE_STATUS);
        Cursor cursor = context.getContentResolver().query(uri, STATUS_IS_ENABLED, null, null, null);
        // A null cursor counts as inactive and returns before close, since there is nothing to
        // release.
        if (cursor == null) {
            LogUtil.e(LogUtil.LOG_TAG, TAG + ": null cursor");
            return false;
        }
        LogUtil.v(LogUtil.LOG_TAG, TAG + ": cursor count " + cursor.getCount());
        // Only the first row is read, and with zero rows ret stays false. Any value other than
        // exactly 1, such as 2 or -1, also gives false.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            LogUtil.v(LogUtil.LOG_TAG, TAG + ": cursor result " + result);
            ret = (result == 1 ? true : false);
        }
        cursor.close();
        return ret;
    }
}
