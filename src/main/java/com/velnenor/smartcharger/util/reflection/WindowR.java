/*
 * Calls Window.setNavigationBarContrastEnforced through reflection on the given window.
 */
package com.velnenor.smartcharger.util.reflection;

import android.view.Window;

import com.velnenor.smartcharger.util.LogUtil;

public class WindowR extends ReflectionUtil {
    private static final String METHOD_SET_NAVIGATION_BAR_CONTRAST_ENFORCED =
        "setNavigationBarContrastEnforced";

    public static void setNavigationBarContrastEnforced(Window window, boolean enforced) {
        try {
            invokeMethod(
                getMethod(
                    Window.class, METHOD_SET_NAVIGATION_BAR_CONTRAST_ENFORCED,
                    new Class[] { boolean.class }),
                window, enforced);
        } catch (IllegalArgumentException e) {
            // Unlike the other helpers, this log call includes the exception before it is
            // rethrown.
            LogUtil.e("BatteryCare", e, "Error accessing method: "
                    + METHOD_SET_NAVIGATION_BAR_CONTRAST_ENFORCED);
            throw e;
        }
    }
}
