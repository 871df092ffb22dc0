/*
 * Holds the latest screenshot settings from the server as one process-wide object.
 */
package xcrash.report;

import android.util.Log;

/**
 * Keeps the screenshot permission, count and cool-down that the server's init answer gave.
 */
public class ScreenshotConfig {
    private static ScreenshotConfig instance;
    private int allowed;
    private int num;
    private int cd;

    public static synchronized ScreenshotConfig getInstance() {
        if (instance == null) {
            instance = new ScreenshotConfig();
        }
        return instance;
    }

    /**
     * Synchronized so the three values always change together; each call replaces all of them and
     * logs the new set.
     */
    public synchronized void update(int allowed, int num, int cd) {
        this.allowed = allowed;
        this.num = num;
        this.cd = cd;
        Log.d("SYMonitorCrash", "screenshot allowed=" + allowed + " num=" + num + " cd=" + cd);
    }
}
