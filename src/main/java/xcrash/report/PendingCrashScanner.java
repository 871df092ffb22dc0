/*
 * Rebuilds one process-wide JSON object from the string ConfigStore saved; restore must be called
 * with a context before the object reflects what was stored.
 */
package xcrash.report;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import xcrash.report.storage.ConfigStore;

/**
 * Reads the cos JSON that ConfigStore kept back into memory.
 */
public class PendingCrashScanner {
    private static PendingCrashScanner instance;
    private JSONObject cosConfig = new JSONObject();

    public static synchronized PendingCrashScanner getInstance() {
        if (instance == null) {
            instance = new PendingCrashScanner();
        }
        return instance;
    }

    /**
     * When the stored text does not parse, the warning is logged and the previous object stays.
     * For example, nothing was ever saved, so load gives an empty string.
     */
    public synchronized void restore(Context context) {
        try {
            cosConfig = new JSONObject(ConfigStore.getInstance().load(context));
            Log.d("SYMonitorCrash", "cos config restored: " + cosConfig.length() + " keys");
        } catch (JSONException e) {
            Log.w("SYMonitorCrash", "cos config unreadable: " + e);
        }
    }
}
