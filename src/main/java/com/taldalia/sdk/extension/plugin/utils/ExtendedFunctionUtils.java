/*
 * A singleton that performs extended functions by numeric id and reports each result through
 * answer. answer logs the result and forwards it to TaldaLiaSDK, turning a null message into an
 * empty string. Almost every function works on the game activity from TaldaLiaSDK.getContext, so
 * init must have run before any of them. Most functions answer before they return, but 1043
 * answers later from onActivityResult, which needs the activity result forwarded with its
 * REQUEST_INSTALL code. Push functions go through TaldaLiaPush, and crash-monitor functions go
 * through SYMonitorCrash.
 */
package com.taldalia.sdk.extension.plugin.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taldalia.push.TaldaLiaPush;
import com.taldalia.sdk.SDKParams;
import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.log.TaldaLiaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

import xcrash.SYMonitorCrash;

/**
 * The extended functions that TaldaLiaPlugins hands on. Every answer goes to
 * TaldaLiaSDK.onExtendedFunctionInterfaceResult under the function's id.
 */
public class ExtendedFunctionUtils {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_GROUP_URL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
    /**
     * This request code ties the installer's result back to 1043 in onActivityResult. Any other
     * activity result with the same code would be read as an install result.
     */
    private static final int REQUEST_INSTALL = 10430;

    private static ExtendedFunctionUtils instance;

    public static ExtendedFunctionUtils getInstance() {
        if (instance == null) {
            instance = new ExtendedFunctionUtils();
        }
        return instance;
    }

    private void answer(int id, boolean success, String msg) {
        TaldaLiaLog.d("ExtendedFunctionUtils " + id + " " + success + " " + msg);
        // A null message becomes "", so results sent through answer never carry null text.
        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(id, success, msg == null ? "" : msg);
    }

    private Activity activity() {
        return TaldaLiaSDK.getInstance().getContext();
    }

    /**
     * Answers success with msg when the activity starts, and failure when no app takes the intent.
     */
    private void startActivity(int id, Intent intent, String msg) {
        try {
            activity().startActivity(intent);
            answer(id, true, msg);
        } catch (ActivityNotFoundException e) {
            answer(id, false, "没有可打开的应用");
        }
    }

    /** 1006: whether QQ is installed. */
    public void checkJoinQQGroup(String key) {
        try {
            // Only checks that QQ_PACKAGE is installed; key is not used.
            activity().getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            answer(1006, true, "QQ已安装");
        } catch (PackageManager.NameNotFoundException e) {
            answer(1006, false, "QQ未安装");
        }
    }

    /** 1007: opens QQ's join-group page for key. */
    public void joinQQGroup(String key) {
        startActivity(1007, new Intent(Intent.ACTION_VIEW, Uri.parse(QQ_GROUP_URL + key)), key);
    }

    /** 1008: the push registration id. */
    public void getPushInfo() {
        String regId = TaldaLiaPush.getInstance().getRegId();
        // A null or empty registration id counts as failure and is sent as an empty message.
        answer(1008, !TextUtils.isEmpty(regId), regId);
    }

    /** 1009: {"packageName","versionName","versionCode"} of the game. */
    public void getPackageInfo() {
        try {
            PackageInfo info = activity().getPackageManager().getPackageInfo(activity().getPackageName(), 0);
            JSONObject json = new JSONObject();
            json.put("packageName", info.packageName);
            json.put("versionName", info.versionName);
            // versionCode is the int field, so it appears as a JSON number.
            json.put("versionCode", info.versionCode);
            answer(1009, true, json.toString());
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            answer(1009, false, e.toString());
        }
    }

    /** 1014: starts the app of packageName. */
    public void jumpOtherApp(Context context, String packageName) {
        // An empty name and a package with no launch entry both end as failure 1014, with the name
        // in the message.
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            answer(1014, false, "应用未安装: " + packageName);
            return;
        }
        context.startActivity(intent);
        answer(1014, true, packageName);
    }

    /** 1019: {"cpuCount","totalMemory"} with the memory in MB. */
    public void getDeviceScore(String data) {
        try {
            ActivityManager am = (ActivityManager) activity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            JSONObject json = new JSONObject();
            json.put("cpuCount", Runtime.getRuntime().availableProcessors());
            // totalMem is in bytes. Dividing by 1048576 gives MB with the remainder dropped, so
            // 3,221,225,472 bytes reports 3072.
            json.put("totalMemory", memoryInfo.totalMem / (1024 * 1024));
            answer(1019, true, json.toString());
        } catch (JSONException e) {
            answer(1019, false, e.toString());
        }
    }

    /** 1043: starts the installer for the apk at path; answered in onActivityResult. */
    public void checkAndInstallApk(String path) {
        // The path must name an existing regular file; a directory or a missing file fails at
        // once, before anything is started.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            answer(1043, false, "安装包不存在: " + path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Lets the installer read the file. Any RuntimeException from launching, including when no
        // installer is present, is answered as failure immediately.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity().startActivityForResult(intent, REQUEST_INSTALL);
        } catch (RuntimeException e) {
            answer(1043, false, "无法启动安装: " + e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INSTALL) {
            // Only RESULT_OK counts as success; a cancelled install reports "installer result 0".
            answer(1043, resultCode == Activity.RESULT_OK, "installer result " + resultCode);
        }
    }

    /** 7001: sets the push alias. */
    public void setPushTag(String alias) {
        if (TextUtils.isEmpty(alias)) {
            answer(7001, false, "alias为空");
            return;
        }
        // The alias is set as given and echoed back in the answer; TaldaLiaPush.onLogin may later
        // replace it with the uid.
        TaldaLiaPush.getInstance().setAlias(alias);
        answer(7001, true, alias);
    }

    /** 7002: the push payload kept from the launch intent. */
    public void getPushData() {
        String pushData = TaldaLiaPush.getInstance().getPushData();
        answer(7002, !TextUtils.isEmpty(pushData), pushData);
    }

    /** 7003: subscribes each topic of the comma-separated list. */
    public void setTags(String tags) {
        int count = 0;
        // Splits on commas and trims each part: "a, ,b" subscribes a and b, so count is 2. A null
        // or all-blank list subscribes nothing and fails.
        for (String tag : (tags == null ? "" : tags).split(",")) {
            if (!tag.trim().isEmpty()) {
                TaldaLiaPush.getInstance().subscribe(tag.trim());
                count++;
            }
        }
        answer(7003, count > 0, tags);
    }

    /** 7004: the subscribed topics as a JSON array. */
    public void getTagList() {
        List<String> topics = TaldaLiaPush.getInstance().getAllTopic();
        // A null topic list is answered as an empty JSON array, still with success true.
        answer(7004, true, topics == null ? "[]" : new JSONArray(topics).toString());
    }

    /** 1051: whether the channel config turns TALDALIA_RESOURCES_SWITCH on ("1"). */
    public void checkResourcesSwitch() {
        SDKParams params = TaldaLiaSDK.getInstance().getChannelInfo();
        // Only the exact string "1" turns the switch on; " 1", "true", a missing key or an
        // unreadable config all give 0.
        boolean on = params != null && "1".equals(params.getString("TALDALIA_RESOURCES_SWITCH"));
        answer(1051, on, on ? "1" : "0");
    }

    /** 8001: shares text through the system chooser. */
    public void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is started instead of the raw send intent, so the player always picks a
        // target; msg echoes the shared text.
        startActivity(8001, Intent.createChooser(send, "分享"), text);
    }

    /** 8002: the text shared into the game activity. */
    public void getShareData() {
        Intent intent = activity().getIntent();
        // Reads EXTRA_TEXT from the activity's current intent; a missing or empty text counts as
        // failure.
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        answer(8002, !TextUtils.isEmpty(text), text);
    }

    /** 9002: replaces the crash monitor's expand JSON. */
    public void setXcrashExpandJson(String json) {
        // On success the answer echoes the json; a false return from the monitor is reported as a
        // JSON format error.
        boolean ok = SYMonitorCrash.getInstance().setExpandJson(json, 0);
        answer(9002, ok, ok ? json : "JSON格式错误");
    }

    /** 9001: sends {"type","subtype","message"} to the crash monitor. */
    public void sendXcrashErrorMessage(String json) {
        try {
            // Null input is parsed as "", which throws JSONException and is answered as a format
            // error. Missing fields are sent as empty strings.
            JSONObject object = new JSONObject(json == null ? "" : json);
            SYMonitorCrash.getInstance().sendErrorMessage(activity(), object.optString("type")
                    , object.optString("subtype"), object.optString("message"));
            answer(9001, true, json);
        } catch (JSONException e) {
            answer(9001, false, "JSON格式错误");
        }
    }

    /** 10001: the subscriber id; needs READ_PHONE_STATE. */
    public void getImsi(Context context) {
        // The permission is checked first, so a missing grant is answered without touching
        // TelephonyManager; a SecurityException raised anyway is still caught.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            answer(10001, false, "没有READ_PHONE_STATE权限");
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            // A null or empty subscriber id counts as failure and is sent with a fixed message,
            // not an empty one.
            answer(10001, !TextUtils.isEmpty(imsi), TextUtils.isEmpty(imsi) ? "获取失败" : imsi);
        } catch (SecurityException e) {
            answer(10001, false, e.getMessage());
        }
    }
}
