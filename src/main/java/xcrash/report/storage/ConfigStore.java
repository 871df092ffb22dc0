/*
 * Saves and reads back one string under the key cos, in a private preferences file named
 * sy_monitor_crash.
 */
package xcrash.report.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the server's cos JSON in SharedPreferences across runs.
 */
public class ConfigStore {
    private static final String KEY_COS = "cos";
    private static ConfigStore instance;

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public void save(Context context, String json) {
        // commit writes synchronously, so a load right after save sees the new string.
        prefs(context).edit().putString(KEY_COS, json).commit();
    }

    public String load(Context context) {
        // Gives an empty string when nothing was saved.
        return prefs(context).getString(KEY_COS, "");
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sy_monitor_crash", Context.MODE_PRIVATE);
    }
}
