package xcrash;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import xcrash.report.ReportConfig;
import xcrash.report.TaskExecutor;

/**
 * Entry of the crash monitor. Keeps the account id and expand JSON that reports carry; its parts
 * are the SYMonitorCrash$... classes.
 */
public class SYMonitorCrash {
    private static volatile SYMonitorCrash instance;
    private final SYMonitorCrash$LifecycleCallbacks lifecycleCallbacks = new SYMonitorCrash$LifecycleCallbacks(this);
    private final Map<String, Object> expandJson = new LinkedHashMap<>();
    private volatile String accountId = "";

    public static SYMonitorCrash getInstance() {
        if (instance == null) {
            synchronized (SYMonitorCrash.class) {
                if (instance == null) {
                    instance = new SYMonitorCrash();
                }
            }
        }
        return instance;
    }

    static SYMonitorCrash$LifecycleCallbacks access$200(SYMonitorCrash crash) {
        return crash.lifecycleCallbacks;
    }

    /**
     * Asks the server for the permissions on TaskExecutor; start2 then starts capture. A repeated
     * init registers the activity records once.
     */
    public void init(final Application app, final SYMonitorCrashCallBack callBack) {
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        TaskExecutor.getInstance().execute(() ->
                ReportConfig.getInstance().initConfig(app, new SYMonitorCrash$InitListener(this, app, callBack)));
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId == null ? "" : accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Mode 1 merges the keys of json into the kept JSON; any other mode replaces it. Returns false,
     * keeping the JSON as it was, when json is not a JSON object.
     */
    public synchronized boolean setExpandJson(String json, int mode) {
        JSONObject update;
        try {
            update = new JSONObject(json);
        } catch (Exception e) {
            Log.w("SYMonitorCrash", "expand json is not a JSON object: " + json);
            return false;
        }
        if (mode != 1) {
            expandJson.clear();
        }
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            expandJson.put(key, update.opt(key));
        }
        return true;
    }

    public synchronized JSONObject getExpandJson() {
        return new JSONObject(expandJson);
    }

    public void sendErrorMessage(Context context, String type, String subtype, String message) {
        TaskExecutor.getInstance().execute(new SYMonitorCrash$ErrorTask(this, context, type, subtype, message));
    }

    public void sendErrorMessage(Context context, String type, String subtype, String message, String extra) {
        TaskExecutor.getInstance().execute(new SYMonitorCrash$ExtraErrorTask(this, context, type, subtype, message, extra));
    }
}
