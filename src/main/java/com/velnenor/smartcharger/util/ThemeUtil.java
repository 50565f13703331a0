/*
 * Static helpers for layout: whether the screen is in portrait, the platform navigation bar height
 * found by resource name, and turning off the bar's contrast enforcement.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;

import com.velnenor.smartcharger.util.reflection.WindowR;

public class ThemeUtil {

    public static boolean isScreenPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The platform's navigation bar height in pixels, or 0 where the platform has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the name is not found, and that case is returned as height
        // 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return (id != 0) ? res.getDimensionPixelSize(id) : 0;
    }

    public static void setNavigationBarQ(Window window) {
        // The call is made only on API 29 (Q) or later and is skipped on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowR.setNavigationBarContrastEnforced(window, false);
        }
    }
}
