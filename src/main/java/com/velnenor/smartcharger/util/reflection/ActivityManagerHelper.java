/*
 * Calls a non-public static ActivityManager method through ReflectionUtil to read the current user
 * id.
 */
package com.velnenor.smartcharger.util.reflection;

import android.app.ActivityManager;

import com.velnenor.smartcharger.util.LogUtil;

public class ActivityManagerHelper extends ReflectionUtil {
    private static final String METHOD_GET_CURRENT_USER = "getCurrentUser";

    public static int getCurrentUser() {
        try {
            // A null receiver works because the method is static; failures are logged and
            // rethrown.
            return (int) invokeMethod(
                getMethod(ActivityManager.class, METHOD_GET_CURRENT_USER, null),
                null);
        } catch (IllegalArgumentException e) {
            LogUtil.e("BatteryCare", "Error accessing method: "
                    + METHOD_GET_CURRENT_USER);
            throw e;
        }
    }
}
