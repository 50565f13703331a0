/*
 * Keeps each formatted report in a shared list and prints it.
 */
package com.sonyericsson.idd.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the device's diagnostics reporter: it keeps each report and prints it.
 */
public final class Idd {
    public static final List<String> REPORTS = new ArrayList<>();

    private Idd() {
    }

    public static synchronized void addAppDataJSON(String packageName, String versionName,
            int versionCode, JSONObject json) {
        String report = packageName + " " + versionName + " (" + versionCode + ") " + json;
        REPORTS.add(report);
        System.out.println("Idd: " + report);
    }
}
