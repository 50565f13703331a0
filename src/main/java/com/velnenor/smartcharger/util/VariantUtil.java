/*
 * Reports the device's variant by checking the build brand and a system property against three
 * constants; isJpVariant combines the three checks and logs which ones matched.
 */
package com.velnenor.smartcharger.util;

import android.os.Build;
import android.os.SystemProperties;

public class VariantUtil {

    public static final String TAG = "VariantUtil";
    private static final String DCM = "docomo";
    private static final String SBM = "SOFTBANK";
    private static final String KDDI = "kddi";
    private static final String PRODUCT_VAR = "ro.semc.version.sw_variant";

    /**
     * Brand checks ignore case, so any capitalization of the brand string matches.
     */
    public static boolean isDocomoVariant() {
        return DCM.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isKddiVariant() {
        return KDDI.equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Unlike the brand checks, this prefix match is case-sensitive; when the property is unset,
     * the "dummy" default never starts with SBM, so the result is false.
     */
    public static boolean isSoftbankVariant() {
        return SystemProperties.get(PRODUCT_VAR, "dummy").startsWith(SBM);
    }

    public static boolean isJpVariant() {
        // Each check may run twice, once here and once for its log line below.
        if (isDocomoVariant() || isKddiVariant() || isSoftbankVariant()) {
            if (isDocomoVariant()) {
                LogUtil.d("BatteryCare", "VariantUtil: Docomo");
            }
            if (isKddiVariant()) {
                LogUtil.d("BatteryCare", "VariantUtil: Kddi");
            }
            if (isSoftbankVariant()) {
                LogUtil.d("BatteryCare", "VariantUtil: Softbank");
            }
            return true;
        } else {
            if (isSoftbankVariant()) {
                LogUtil.d("BatteryCare", "VariantUtil: non-JP");
            }
            return false;
        }
    }
}
