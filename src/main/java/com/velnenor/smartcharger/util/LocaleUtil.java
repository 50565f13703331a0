/*
 * Answers whether the current configuration's primary locale language is Japanese, English or
 * either, by comparing its language code with "ja" and "en". Region is ignored, so en_US and en_GB
 * both count as English. Each call logs the code it read.
 */
package com.velnenor.smartcharger.util;

import android.content.Context;

public class LocaleUtil {

    public static final String TAG = "LocaleUtil";
    private static final String ENG = "en";
    private static final String JPN = "ja";


    /**
     * is the lang JP?
     */
    public static boolean isJpLocale(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        LogUtil.d(LogUtil.LOG_TAG, TAG+": lang = "+lang);
        return (JPN.equals(lang));
    }

    /**
     * is the lang ENG?
     */
    public static boolean isEngLocale(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        LogUtil.d(LogUtil.LOG_TAG, TAG+": lang = "+lang);
        return (ENG.equals(lang));
    }

    /**
     * is the lang JP or ENG?
     */
    public static boolean isJpOrEng(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        LogUtil.d(LogUtil.LOG_TAG, TAG+": lang = "+lang);
        // Same answer as isEngLocale or isJpLocale, but the configuration is read and logged only
        // once.
        return (ENG.equals(lang) || JPN.equals(lang));
    }

}
