/*
 * Sets a system property by calling SystemProperties.set(String, String) through reflection, and
 * ignores any failure.
 */
package com.velnenor.smartcharger.util.reflection;

import android.os.SystemProperties;

public class SystemPropertiesHelper extends ReflectionUtil {
    public static void setSystemProperties(String property, String value) {
        try {
            invokeMethod(
                    getMethod(SystemProperties.class, "set",
                            new Class[]{String.class, String.class}),
                    null, property, value);
        } catch (IllegalArgumentException e) {
            // Failure to set the property is ignored
        }
    }
}
