/*
 * Holds the server-sent reporting settings and sends crash, error and ANR reports over HTTPS to
 * serverHost. initConfig posts device data to the init endpoint and, on a code 0 reply, fills in
 * the permission flags, the flush interval and the screenshot settings that ErrorCache and others
 * read through the getters. Until then every flag is false. handleCrashInfo decides whether a
 * parsed crash tombstone is sent through uploadCrash, retried once after device info is attached,
 * or deleted. uploadError routes a cached error JSON to the error or ANR endpoint.
 */
package xcrash.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

import xcrash.TombstoneManager;
import xcrash.callback.InitCallback;
import xcrash.report.storage.ConfigStore;

public class ReportConfig {

    private long timeInterval;
    private boolean initialized;
    private boolean errorReportAllowed;
    private boolean crashReportAllowed;
    private boolean anrReportAllowed;
    private boolean configLoaded;
    private int screenshotAllowed;
    private int screenshotNum;
    private int screenshotCd;
    /**
     * Default host. setServerHost replaces it only with a non-empty value, and every endpoint URL
     * is built from it when the request is made.
     */
    public String serverHost = "developer-api.monitor.example";
    private static volatile ReportConfig instance;

    private ReportConfig() {
    }

    public static ReportConfig getInstance() {
        if (instance == null) {
            synchronized (ReportConfig.class) {
                if (instance == null) {
                    instance = new ReportConfig();
                }
            }
        }
        return instance;
    }

    public void setServerHost(String serverHost) {
        if (!TextUtils.isEmpty(serverHost)) {
            this.serverHost = serverHost;
        }
    }

    /**
     * Builds the report JSON from the parsed tombstone fields and posts it. The tombstone at path
     * is deleted only from the success callback, so a failed request leaves it on disk.
     */
    public void uploadCrash(final Context context, final Map<String, String> infos, final String path) {
        String jsonStr = ReportBuilder.getInstance().build(context, infos);
        String urlPath = "https://" + serverHost + "/exception/crash-report";

        HttpClient.post(urlPath, jsonStr, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(String failureMessage) {
                Log.w("crashHandler", "upload server fail" + failureMessage);
            }

            @Override
            public void onSuccess(String response) {
                Log.w("crashHandler", "crash upload server success" + response);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // optInt yields 0 when "code" is absent, so a reply without a code also
                    // deletes the file, and a reply that is not JSON is deleted in the catch.
                    int code = responseJson.optInt("code");
                    if (code == 0) {
                        // Delete the uploaded error.
                        TombstoneManager.deleteTombstone(path);

                    }
                } catch (Exception e) {
                    // Delete the uploaded error.
                    TombstoneManager.deleteTombstone(path);
                }
            }

        });
    }

    /**
     * Handles one tombstone. If infos is null, the file is deleted; if expend_data holds a
     * non-empty server_dev_str, the tombstone is uploaded. Otherwise the first pass (isFirst true)
     * writes device info into the log, parses it again and recurses once with isFirst false. The
     * second pass deletes the file, so the recursion is at most two levels deep.
     */
    public void handleCrashInfo(final Context context, Map<String, String> infos, final String logPath, final String emergency, final boolean isFirst) {
        if (infos != null) {
            final String jsonStr = infos.get("expend_data");
            if (!TextUtils.isEmpty(jsonStr)) {

                JSONObject exData = null;
                try {
                    exData = new JSONObject(jsonStr);

                    final String serverDevInfo = exData.optString("server_dev_str");
                    if (!TextUtils.isEmpty(serverDevInfo)) {
                        getInstance().uploadCrash(context, infos, logPath);

                    } else {
                        if (isFirst) {
                            ReportBuilder.getInstance().attachDeviceInfo(logPath, context);
                            Map<String, String> newInfos = null;
                            try {
                                // If parsing fails, newInfos stays null and the recursive call
                                // deletes the file.
                                newInfos = xcrash.TombstoneParser.parse(logPath, emergency);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.w("crashHandler", "isFirst is true ");
                            handleCrashInfo(context, newInfos, logPath, emergency, false);
                        } else {
                            Log.w("crashHandler", "isFirst is false and server_dev_str empty ");
                            TombstoneManager.deleteTombstone(logPath);
                        }
                    }

                } catch (Exception e) {
                    // If expend_data is not valid JSON, the exception ends up here and the file is
                    // neither uploaded, retried nor deleted.
                    e.printStackTrace();
                }
            } else {
                if (isFirst) {
                    ReportBuilder.getInstance().attachDeviceInfo(logPath, context);
                    Map<String, String> newInfos = null;
                    try {
                        newInfos = xcrash.TombstoneParser.parse(logPath, emergency);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.w("crashHandler", "json is empty,isFirst true");
                    handleCrashInfo(context, newInfos, logPath, emergency, false);
                } else {
                    Log.w("crashHandler", "json empty");
                    TombstoneManager.deleteTombstone(logPath);
                }
            }
        } else {
            Log.w("crashHandler", "infos empty");
            TombstoneManager.deleteTombstone(logPath);

        }
    }


    /**
     * Sends the init parameters and applies the reply asynchronously in the HTTP callbacks.
     * initCallback gets start2 or onFailure only from onSuccess: a failed request just clears the
     * flags, and an empty reply changes nothing and calls neither.
     */
    public void initConfig(final Context context, final InitCallback initCallback) {
        Map<String, String> initParams = ReportBuilder.getInstance().buildInit(context);
        String url = "https://" + serverHost + "/exception/init";

        HttpClient.post(url, initParams, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(String failureMessage) {
                Log.w("crashHandler", "start upload fail" + failureMessage);
                Log.d("Hitbug2.2.6", "android init fail :" + failureMessage);
                initialized = false;
                errorReportAllowed = false;
                crashReportAllowed = false;
                anrReportAllowed = false;
                screenshotAllowed = 0;
            }

            @Override
            public void onSuccess(String response) {
                Log.w("crashHandler", "init config success" + response);
                Log.d("Hitbug2.2.6", "android init success");
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject initResponse = new JSONObject(response);
                        int code = initResponse.optInt("code");
                        if (code == 0) {
                            // Init available.
                            configLoaded = true;
                            initialized = true;
                            // optJSONObject returns null when "data" is missing; the next read
                            // then throws, and the outer catch resets the flags and calls
                            // onFailure.
                            JSONObject data = initResponse.optJSONObject("data");
                            // time_interval is in seconds. ErrorCache multiplies it by 1000 for
                            // its timer, and 0 or a missing value means no timer.
                            timeInterval = data.optLong("time_interval");
                            int ok = data.optInt("is_allow_error_report");
                            int crashOk = data.optInt("is_allow_crash_report");
                            int anrOk = data.optInt("is_allow_anr_report");
                            screenshotAllowed = data.optInt("is_allow_screenshot");
                            screenshotNum = data.optInt("screenshot_num");
                            screenshotCd = data.optInt("screenshot_cd");
                            // The screenshot settings are passed on as read, with 0 for any
                            // missing key.
                            ScreenshotConfig.getInstance().update(screenshotAllowed, screenshotNum, screenshotCd);
                            try {
                                // A missing "cos" gives an empty string, which is not valid JSON.
                                // Saving and PendingCrashScanner.restore are then skipped while
                                // the rest of the config still applies.
                                JSONObject exData = new JSONObject(data.optString("cos"));
                                String cosJson = exData.toString();
                                if (!TextUtils.isEmpty(cosJson)) {
                                    ConfigStore.getInstance().save(context, cosJson);
                                }
                                PendingCrashScanner.getInstance().restore(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Each is_allow_* value turns its flag on when it is non-zero, so 2
                            // enables reporting just as 1 does.
                            if (ok == 0) {
                                errorReportAllowed = false;
                            } else {
                                errorReportAllowed = true;
                            }
                            if (crashOk == 0) {
                                crashReportAllowed = false;
                            } else {
                                crashReportAllowed = true;
                            }
                            if (anrOk == 0) {
                                anrReportAllowed = false;
                            } else {
                                anrReportAllowed = true;
                            }
                            // start2 runs after every flag is set, so any work it starts sees the
                            // new permissions.
                            initCallback.start2();
                        } else {
                            // Code 8001 clears the flags; any other non-zero code leaves the
                            // previous values and only reports failure.
                            if (code == 8001) {
                                initialized = false;
                                errorReportAllowed = false;
                                crashReportAllowed = false;
                                anrReportAllowed = false;
                            }
                            initCallback.onFailure();
                        }
                    }
                } catch (Exception e) {
                    initialized = false;
                    errorReportAllowed = false;
                    crashReportAllowed = false;
                    anrReportAllowed = false;
                    initCallback.onFailure();
                }
            }
        });
    }

    /**
     * Takes one cached error JSON from ErrorCache.reportAll; a null message is ignored.
     */
    public void uploadError(String errMessage) {
        if (errMessage != null) {
            try {
                JSONObject jsonObject = new JSONObject(errMessage);
                String urlPath = "https://" + serverHost + "/exception/error-report";
                String type = jsonObject.getString("singular_type");
                // A singular_type of "10" sends the report to the ANR endpoint. A missing
                // singular_type or a message that is not JSON throws, is caught, and nothing is
                // sent.
                if (type.equals("10")) {
                    urlPath = "https://" + serverHost + "/exception/anr-report";
                }
                HttpClient.post(urlPath, errMessage, new HttpClient.HttpCallback() {
                    @Override
                    public void onFailure(String failureMessage) {
                        Log.w("crashHandler", "upload error to server fail" + failureMessage);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.w("crashHandler", "upload error to server success" + response);

                        try {
                            JSONObject responseJson = new JSONObject(response);
                            responseJson.optInt("code");
                        } catch (Exception e) {
                        }
                    }

                });
            } catch (Exception e1) {
            }
        }

    }

    /**
     * Seconds between ErrorCache flushes; 0 until init succeeds.
     */
    public long getTimeInterval() {
        return timeInterval;
    }

    public boolean isAnrReportAllowed() {
        return anrReportAllowed;
    }

    public boolean isCrashReportAllowed() {
        return crashReportAllowed;
    }

    /**
     * False until the initConfig reply allows error reports; ErrorCache.recordError drops errors
     * while it is false.
     */
    public boolean isErrorReportAllowed() {
        return errorReportAllowed;
    }

    /**
     * True only after a code 0 init reply, and every failure path resets it.
     */
    public boolean isInitialized() {
        return initialized;
    }

}
