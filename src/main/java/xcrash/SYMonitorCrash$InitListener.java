package xcrash;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import xcrash.callback.InitCallback;
import xcrash.report.DeviceInfo;
import xcrash.report.ReportConfig;
import xcrash.report.TaskExecutor;

/**
 * Receives the result of the server init request. When driven by ReportConfig.initConfig, start2
 * runs only after every permission flag has been set, so the flags read here are current.
 */
class SYMonitorCrash$InitListener implements InitCallback {
    final xcrash.SYMonitorCrash crash;
    final Application app;
    final SYMonitorCrashCallBack callback;

    SYMonitorCrash$InitListener(xcrash.SYMonitorCrash sYMonitorCrash, Application application, SYMonitorCrashCallBack sYMonitorCrashCallBack) {
        this.crash = sYMonitorCrash;
        this.app = application;
        this.callback = sYMonitorCrashCallBack;
    }

    @Override
    public void start2() {
        // Native crash logs go through handleNativeLog, which handles both ANR and crash files.
        ICrashCallback nativeCallback = new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) {
                SYMonitorCrash$InitListener.this.handleNativeLog(SYMonitorCrash$InitListener.this.app.getBaseContext(), logPath, emergency,SYMonitorCrash$InitListener.this.callback);
            }
        };

        // The fast ANR callback only uploads ANR logs and never reaches handleCrashInfo.
        ICrashCallback recordCallback = new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) {
                android.util.Log.d("SYMonitorCrash", "anrFastCallback is called");
                SYMonitorCrash$InitListener.this.handleAnrFast(SYMonitorCrash$InitListener.this.app.getBaseContext(), logPath, emergency);
            }
        };
        android.util.Log.d("SYMonitorCrash", "SYMonitorCrash SDK init: start");
        XCrash.InitParameters builder = new XCrash.InitParameters();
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
            boolean crashReportAllowed = ReportConfig.getInstance().isCrashReportAllowed();
            if (crashReportAllowed) {
                XCrash.init(app, builder);
            }
        }
        android.util.Log.d("SYMonitorCrash", "SYMonitorCrash SDK init: end");

        // Logs left by earlier runs are processed off the calling thread, each with a null
        // emergency string.
        new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                for (File file : TombstoneManager.getAllTombstones()) {
                    SYMonitorCrash$InitListener.this.handleNativeLog(SYMonitorCrash$InitListener.this.app.getBaseContext(), file.getAbsolutePath(), null,SYMonitorCrash$InitListener.this.callback);
                }
            }
        }).start();
        // This is true for any non-null app because the field is typed Application; a null app
        // skips registration.
        if ((SYMonitorCrash$InitListener.this.app instanceof Application)) {
            SYMonitorCrash$InitListener.this.app.registerActivityLifecycleCallbacks(xcrash.SYMonitorCrash.access$200(SYMonitorCrash$InitListener.this.crash));
        }
        // The callback receives empty strings and only the error-report permission, not crash
        // data.
        if (SYMonitorCrash$InitListener.this.callback != null) {
            if (ReportConfig.getInstance().isErrorReportAllowed()) {
                SYMonitorCrash$InitListener.this.callback.crashCallBack("", "", true);
            } else {
                SYMonitorCrash$InitListener.this.callback.crashCallBack("", "", false);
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
    private void handleNativeLog(final Context context, final String logPath, final String emergency,final SYMonitorCrashCallBack callback) {
        if (!ReportConfig.getInstance().isInitialized()) {
            return;
        }
        // A failed parse leaves parsed null. The ANR branch then deletes the file unsent, and the
        // crash branch deletes it through handleCrashInfo.
        Map<String, String> infos = null;
        try {
            infos = TombstoneParser.parse(logPath, emergency);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Map<String, String> parsed = infos;
        try {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Any path containing "anr" is treated as an ANR log; every other path is
                    // treated as a crash.
                    if (logPath.contains("anr")) {
                        if (!ReportConfig.getInstance().isAnrReportAllowed()) {
                            TombstoneManager.deleteTombstone(logPath);
                            return;
                        }

                        try {
                            // "10" is the singular_type that uploadError sends to the ANR
                            // endpoint.
                            String singularType = "10";
                            String stackTraceInfo = parsed == null ? null : (String) parsed.get("other threads");
                            // An ANR log without an "other threads" section is not sent, but its
                            // file is still deleted.
                            if (!TextUtils.isEmpty(stackTraceInfo)) {

                                crash.sendErrorMessage(context, "ANR_EXCEPTION", "ANR_ANDROID_EXCEPTION", stackTraceInfo, singularType);
                            }

                            TombstoneManager.deleteTombstone(logPath);
                        } catch (Exception e) {
                            android.util.Log.w("SYMonitorCrash", "error:" + e.toString());
                        }

                    } else {
                        // isFirst true allows one retry after device info is attached to the file.
                        ReportConfig.getInstance().handleCrashInfo(context, parsed, logPath, emergency, true);
                    }
                }
            });
        } catch (Exception e2) {
            android.util.Log.w("SYMonitorCrash", "outside error:" + e2.toString());
        }
    }

    /**
     * This path is gated only on the ANR flag, not on isInitialized. Paths without "anr" are
     * parsed but neither sent nor deleted.
     */
    private void handleAnrFast(final Context context, final String path, String logType) {
        if (!ReportConfig.getInstance().isAnrReportAllowed()) {
            TombstoneManager.deleteTombstone(path);
            return;
        }
        Map<String, String> parsed1 = null;

        try {
            parsed1 = TombstoneParser.parse(path, logType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final Map<String, String> parsed = parsed1;
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {

                    // Upload error report.
                    if (path.contains("anr")) {
                        try {
                            String singularType = "10";
                            String stackTraceInfo = parsed == null ? null : (String) parsed.get("other threads");
                            if (!TextUtils.isEmpty(stackTraceInfo)) {
                                crash.sendErrorMessage(context, "ANR_EXCEPTION", "ANR_ANDROID_EXCEPTION", stackTraceInfo, singularType);
                            }
                            TombstoneManager.deleteTombstone(path);
                        } catch (Exception e) {
                            android.util.Log.w("SYMonitorCrash", "anr error:" + e.toString());
                        }
                    }
                }
            });
        } catch (Exception e2) {
            android.util.Log.w("SYMonitorCrash", "anr outside error:" + e2.toString());
        }
    }
}
