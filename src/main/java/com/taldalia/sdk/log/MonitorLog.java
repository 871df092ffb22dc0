/*
 * onAppAttach must run first because it fixes the target file; write does nothing while that file
 * is still unset.
 */
package com.taldalia.sdk.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends the SDK's calls to a log file in the app's files dir.
 */
public class MonitorLog {
    private static File logFile;

    public static void onAppAttach(Context context) {
        logFile = new File(context.getFilesDir(), "taldalia_monitor.log");
    }

    public static void write(String msg) {
        if (logFile == null) {
            return;
        }
        // Each call opens the file in append mode and try-with-resources closes it, so every line
        // is written out at once; a failed write only logs an error.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(System.currentTimeMillis() + " " + msg + "\n");
        } catch (IOException e) {
            TaldaLiaLog.e("MonitorLog write error: " + e);
        }
    }
}
