/*
 * Starts crash monitoring in two stages. init queues a config request on TaskExecutor, and when
 * ReportConfig answers through InitListener.start2, the XCrash handlers are installed if allowed.
 * start2 then sweeps leftover logs on a new thread, registers activity lifecycle recording and
 * tells the caller whether error reports are allowed. Crash and ANR logs are parsed by
 * TombstoneParser and either uploaded through sendErrorMessage and deleted through
 * TombstoneManager, or handed to ReportConfig.handleCrashInfo. The singleton also holds the
 * account id and an expand-JSON map guarded by the instance lock.
 */
package xcrash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import xcrash.callback.InitCallback;
import xcrash.report.ActivityStateRecorder;
import xcrash.report.DeviceInfo;
import xcrash.report.ErrorCache;
import xcrash.report.ReportConfig;
import xcrash.report.TaskExecutor;

/**
 * Entry of the crash monitor. Keeps the account id and expand JSON that reports carry.
 */
public class SYMonitorCrash {
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile SYMonitorCrash instance;
    /**
     * One listener object is reused, so init's unregister and start2's register always refer to
     * the same instance.
     */
    private final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();
    /**
     * Insertion-ordered, so getExpandJson lists keys in the order they were first added; it is
     * only touched inside synchronized methods.
     */
    private final Map<String, Object> expandJson = new LinkedHashMap<>();
    /**
     * Never null: it starts empty and setAccountId maps null to an empty string.
     */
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

    /**
     * Asks the server for the permissions on TaskExecutor; start2 then starts capture. A repeated
     * init registers the activity records once.
     */
    public void init(final Application app, final SYMonitorCrashCallBack callBack) {
        // Removing the shared listener before start2 adds it back is what keeps repeated init
        // calls to one registration; removing a listener that was never added has no effect.
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // init returns at once; the config request runs on TaskExecutor, so start2 or onFailure
        // comes later, not during this call.
        TaskExecutor.getInstance().execute(() ->
                ReportConfig.getInstance().initConfig(app, new InitListener(app, callBack)));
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
        // Example: kept {"a":1,"b":2} and json {"b":3,"c":4}; mode 1 gives {"a":1,"b":3,"c":4},
        // while mode 0 clears first and gives {"b":3,"c":4}.
        if (mode != 1) {
            expandJson.clear();
        }
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt keeps each value as parsed, so nested objects, arrays and JSONObject.NULL stay
            // JSON values rather than strings.
            expandJson.put(key, update.opt(key));
        }
        return true;
    }

    public synchronized JSONObject getExpandJson() {
        // Built under the same lock as setExpandJson, so a reader never sees a half-applied merge
        // or replace.
        return new JSONObject(expandJson);
    }

    public void sendErrorMessage(Context context, String type, String subtype, String message) {
        // Both overloads only queue the record on TaskExecutor and return before it is written;
        // the task holds the caller's context until it runs.
        TaskExecutor.getInstance().execute(new ErrorTask(context, type, subtype, message));
    }

    public void sendErrorMessage(Context context, String type, String subtype, String message, String extra) {
        TaskExecutor.getInstance().execute(new ExtraErrorTask(context, type, subtype, message, extra));
    }

    /**
     * Records an error with an empty extra string.
     */
    private class ErrorTask implements Runnable {
        final Context context;
        final String type;
        final String subtype;
        final String message;

        ErrorTask(Context context, String type, String subtype, String message) {
            this.context = context;
            this.type = type;
            this.subtype = subtype;
            this.message = message;
        }

        @Override
        public void run() {
            ErrorCache.getInstance().recordError(this.context, this.type, this.subtype, this.message, "");
        }
    }

    /**
     * Same as ErrorTask, except that it forwards the caller's extra value to recordError.
     */
    private class ExtraErrorTask implements Runnable {
        final Context context;
        final String type;
        final String subtype;
        final String message;
        final String extra;

        ExtraErrorTask(Context context, String type, String subtype, String message, String extra) {
            this.context = context;
            this.type = type;
            this.subtype = subtype;
            this.message = message;
            this.extra = extra;
        }

        @Override
        public void run() {
            ErrorCache.getInstance().recordError(this.context, this.type, this.subtype, this.message, this.extra);
        }
    }

    /**
     * Receives the result of the server init request. When driven by ReportConfig.initConfig, start2
     * runs only after every permission flag has been set, so the flags read here are current.
     */
    private class InitListener implements InitCallback {
        /**
         * Captured at init time and used by every later crash callback, not only by start2.
         */
        final Application app;
        final SYMonitorCrashCallBack callback;

        InitListener(Application app, SYMonitorCrashCallBack callback) {
            this.app = app;
            this.callback = callback;
        }

        /**
         * Builds the XCrash parameters and installs them only if allowed. It then always sweeps
         * leftover logs, registers activity recording and notifies the callback, in that order.
         */
        @Override
        public void start2() {
            // Native crash logs go through handleNativeLog, which handles both ANR and crash files.
            ICrashCallback nativeCallback = new ICrashCallback() {
                @Override
                public void onCrash(String logPath, String emergency) {
                    // The base context is looked up when the crash is reported and passed down to
                    // recordError or handleCrashInfo.
                    handleNativeLog(app.getBaseContext(), logPath, emergency, callback);
                }
            };

            // The fast ANR callback only uploads ANR logs and never reaches handleCrashInfo.
            ICrashCallback recordCallback = new ICrashCallback() {
                @Override
                public void onCrash(String logPath, String emergency) {
                    Log.d("SYMonitorCrash", "anrFastCallback is called");
                    handleAnrFast(app.getBaseContext(), logPath, emergency);
                }
            };
            Log.d("SYMonitorCrash", "SYMonitorCrash SDK init: start");
            XCrash.InitParameters builder = new XCrash.InitParameters();
            // The app version is set to the package name from DeviceInfo.getAppId. The same
            // nativeCallback serves Java and native crashes, so both go through handleNativeLog,
            // while the fast ANR callback goes to handleAnrFast. Each kind keeps at most 10 logs,
            // with no all-thread dumps, no placeholder files and logs in the cache dir.
            builder.setAppVersion(DeviceInfo.getAppId(app))
                    .setJavaRethrow(true)
                    .setJavaLogCountMax(10)
                    .setJavaDumpAllThreadsCountMax(0)
                    .setNativeRethrow(true)
                    .setNativeLogCountMax(10)
                    .setNativeDumpAllThreadsCountMax(0)
                    .setAnrCheckProcessState(false)
                    .setAnrRethrow(true)
                    .setAnrLogCountMax(10)
                    .setPlaceholderCountMax(0)
                    .setPlaceholderSizeKb(512)
                    .setLogDir(app.getCacheDir().getAbsolutePath())
                    .setJavaCallback(nativeCallback)
                    .setNativeCallback(nativeCallback)
                    .setAnrFastCallback(recordCallback)
                    .setLogFileMaintainDelayMs(1000);
            // XCrash handlers are installed only when the config loaded and crash reports are allowed.
            // Leftover logs are still scanned below either way.
            if (ReportConfig.getInstance().isInitialized()) {
                if (ReportConfig.getInstance().isCrashReportAllowed()) {
                    XCrash.init(app, builder);
                }
            }
            Log.d("SYMonitorCrash", "SYMonitorCrash SDK init: end");

            // Logs left by earlier runs are processed off the calling thread, each with a null
            // emergency string.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (File file : TombstoneManager.getAllTombstones()) {
                        // Files from the sweep are handled one at a time on that thread, each
                        // parse finishing before the next file is read.
                        handleNativeLog(app.getBaseContext(), file.getAbsolutePath(), null, callback);
                    }
                }
            }).start();
            // This is true for any non-null app because the field is typed Application; a null app
            // skips registration.
            if (app instanceof Application) {
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            // The callback receives empty strings and only the error-report permission, not crash
            // data.
            if (callback != null) {
                if (ReportConfig.getInstance().isErrorReportAllowed()) {
                    callback.crashCallBack("", "", true);
                } else {
                    callback.crashCallBack("", "", false);
                }
            }
        }

        @Override
        public void onFailure() {
        }

        /**
         * Parsing runs on the caller's thread, while upload and deletion run on TaskExecutor. If the
         * config is not initialized, the log file is left on disk untouched.
         */
        private void handleNativeLog(final Context context, final String logPath, final String emergency, final SYMonitorCrashCallBack callback) {
            if (!ReportConfig.getInstance().isInitialized()) {
                return;
            }
            // A failed parse leaves parsed null. The ANR branch then deletes the file unsent, and the
            // crash branch deletes it through handleCrashInfo.
            Map<String, String> infos = null;
            try {
                // The file is parsed now, before the task is queued, so it is always read before
                // any deletion the queued task performs.
                infos = TombstoneParser.parse(logPath, emergency);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A final copy is needed so the anonymous Runnable can capture the parse result.
            final Map<String, String> parsed = infos;
            try {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Any path containing "anr" is treated as an ANR log; every other path is
                        // treated as a crash.
                        if (logPath.contains("anr")) {
                            // The ANR permission is checked when the task runs, not when the log
                            // arrived; a disallowed log is deleted without any upload.
                            if (!ReportConfig.getInstance().isAnrReportAllowed()) {
                                TombstoneManager.deleteTombstone(logPath);
                                return;
                            }

                            try {
                                // "10" is the singular_type that uploadError sends to the ANR
                                // endpoint.
                                String singularType = "10";
                                // Only the "other threads" section becomes the message; every
                                // other parsed field is dropped on this path.
                                String stackTraceInfo = parsed == null ? null : parsed.get("other threads");
                                // An ANR log without an "other threads" section is not sent, but its
                                // file is still deleted.
                                if (!TextUtils.isEmpty(stackTraceInfo)) {

                                    // Passing "10" as extra uses the five-argument overload, so
                                    // recordError is queued as a further TaskExecutor task after
                                    // this one.
                                    sendErrorMessage(context, "ANR_EXCEPTION", "ANR_ANDROID_EXCEPTION", stackTraceInfo, singularType);
                                }

                                TombstoneManager.deleteTombstone(logPath);
                            } catch (Exception e) {
                                // An exception before the delete leaves the file on disk.
                                Log.w("SYMonitorCrash", "error:" + e.toString());
                            }

                        } else {
                            // isFirst true allows one retry after device info is attached to the file.
                            ReportConfig.getInstance().handleCrashInfo(context, parsed, logPath, emergency, true);
                        }
                    }
                });
            } catch (Exception e2) {
                // Only a failure to queue the task is caught here; an exception thrown later
                // inside the task is not.
                Log.w("SYMonitorCrash", "outside error:" + e2.toString());
            }
        }

        /**
         * This path is gated only on the ANR flag, not on isInitialized. Paths without "anr" are
         * parsed but neither sent nor deleted.
         */
        private void handleAnrFast(final Context context, final String path, String logType) {
            // When the flag is off, the file is deleted at once on the callback's thread, before
            // any parse.
            if (!ReportConfig.getInstance().isAnrReportAllowed()) {
                TombstoneManager.deleteTombstone(path);
                return;
            }
            Map<String, String> infos = null;

            try {
                // logType is the emergency text from the fast ANR callback and goes to the parser
                // in that role.
                infos = TombstoneParser.parse(path, logType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                final Map<String, String> parsed = infos;
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {

                        // Upload error report.
                        if (path.contains("anr")) {
                            try {
                                String singularType = "10";
                                String stackTraceInfo = parsed == null ? null : parsed.get("other threads");
                                if (!TextUtils.isEmpty(stackTraceInfo)) {
                                    sendErrorMessage(context, "ANR_EXCEPTION", "ANR_ANDROID_EXCEPTION", stackTraceInfo, singularType);
                                }
                                // The file is deleted even when nothing was uploaded.
                                TombstoneManager.deleteTombstone(path);
                            } catch (Exception e) {
                                Log.w("SYMonitorCrash", "anr error:" + e.toString());
                            }
                        }
                    }
                });
            } catch (Exception e2) {
                Log.w("SYMonitorCrash", "anr outside error:" + e2.toString());
            }
        }
    }

    /**
     * Records create, start, resume, pause and stop by activity class name. Save-state and destroy
     * events are never recorded.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // Each entry is the event word plus the activity's full class name, kept by
            // ActivityStateRecorder up to its limit.
            ActivityStateRecorder.getInstance().record("create", activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ActivityStateRecorder.getInstance().record("start", activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ActivityStateRecorder.getInstance().record("resume", activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ActivityStateRecorder.getInstance().record("pause", activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ActivityStateRecorder.getInstance().record("stop", activity.getComponentName().getClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
