/*
 * Turns crash data into the JSON strings and parameter maps the monitor server receives. Each one
 * gets the app id from DeviceInfo, and the reports also get the account id and expand JSON that
 * SYMonitorCrash holds. build wraps a parsed crash log, buildError wraps a message sent by the
 * game, and buildInit gives the first request's parameters. attachDeviceInfo writes extra data
 * into the crash log file itself, not into a body.
 */
package xcrash.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.sywl.tools.ApplicationInformationUtils;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import xcrash.SYMonitorCrash;

/**
 * Builds the JSON bodies that the monitor server receives.
 */
public class ReportBuilder {
    private static ReportBuilder instance;

    public static synchronized ReportBuilder getInstance() {
        if (instance == null) {
            instance = new ReportBuilder();
        }
        return instance;
    }

    /**
     * Crash report: the parsed log's sections and headers, app id, account id, activity records.
     */
    public String build(Context context, Map<String, String> infos) {
        // infos is copied first, so app_id, account_id and activity_records overwrite any
        // same-named entries that the parsed log had.
        Map<String, Object> report = new LinkedHashMap<>(infos);
        report.put("app_id", DeviceInfo.getAppId(context));
        report.put("account_id", SYMonitorCrash.getInstance().getAccountId());
        report.put("activity_records", ActivityStateRecorder.getInstance().toJson());
        return new JSONObject(report).toString();
    }

    public String buildError(Context context, String type, String subtype, String message, String extra) {
        Map<String, Object> report = new LinkedHashMap<>();
        // The extra argument goes out under singular_type; the other three arguments keep their
        // own names.
        report.put("singular_type", extra);
        report.put("type", type);
        report.put("subtype", subtype);
        report.put("message", message);
        report.put("app_id", DeviceInfo.getAppId(context));
        report.put("account_id", SYMonitorCrash.getInstance().getAccountId());
        report.put("expand_json", SYMonitorCrash.getInstance().getExpandJson());
        return new JSONObject(report).toString();
    }

    public Map<String, String> buildInit(Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_id", DeviceInfo.getAppId(context));
        params.put("package_name", context.getPackageName());
        // Starts empty so that a missing package still gives a version_name entry.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("crashHandler", "no package info: " + e);
        }
        // versionName can be null when the manifest sets none; the map then holds an empty string
        // rather than null.
        params.put("version_name", version == null ? "" : version);
        params.put("device_model", Build.MODEL);
        params.put("os_version", Build.VERSION.RELEASE);
        return params;
    }

    /**
     * Appends an expend_data section (device string, account id, expand JSON) to the crash log.
     */
    public void attachDeviceInfo(String logPath, Context context) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("server_dev_str", ApplicationInformationUtils.getInstance().getDevStr(context));
        data.put("account_id", SYMonitorCrash.getInstance().getAccountId());
        data.put("expand_json", SYMonitorCrash.getInstance().getExpandJson());
        // Opened in append mode, so the block lands after the existing log text: a newline,
        // expend_data:, a newline, the JSON, then two newlines. On an IOException only the warning
        // is logged.
        try (OutputStream out = new FileOutputStream(logPath, true)) {
            out.write(("\nexpend_data:\n" + new JSONObject(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("crashHandler", "attach device info fail " + e);
        }
    }
}
