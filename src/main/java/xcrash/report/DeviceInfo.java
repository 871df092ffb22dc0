/*
 * Reads nothing from the device itself; the result is whatever package name the given context
 * reports.
 */
package xcrash.report;

import android.content.Context;

/**
 * The app id that reports and crash logs carry is the package name.
 */
public class DeviceInfo {
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
