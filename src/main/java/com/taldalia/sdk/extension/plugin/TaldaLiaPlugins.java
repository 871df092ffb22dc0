/*
 * Singleton that wires SDK-wide hooks and routes numbered extended-function requests. On app
 * attach it registers a listener for privacy-agreement, login and crash-data events, then forwards
 * the attach to the device-info, privacy and mock-data helpers. Host activity results and
 * permission results are passed on to ExtendedFunctionUtils and TaldaLiaTools.
 * handleExtendedFunction maps an integer id to a helper call, with the mock handler getting a
 * chance both before and after the switch. onPause and onResume share the afterPause flag, so the
 * privacy agreement is re-checked only on a resume that follows a pause.
 */
package com.taldalia.sdk.extension.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldalia.sdk.EventHandler;
import com.taldalia.sdk.IEventListener;
import com.taldalia.sdk.SDKParams;
import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.extension.plugin.activity.PrivacyActivity;
import com.taldalia.sdk.extension.plugin.debug.ExtFunctionMockDataHandler;
import com.taldalia.sdk.extension.plugin.listener.ResultListener;
import com.taldalia.sdk.extension.plugin.utils.ClipboardUtil;
import com.taldalia.sdk.extension.plugin.utils.ExtendedFunctionUtils;
import com.taldalia.sdk.extension.plugin.utils.MarketUtils;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.plugin.TaldaLiaAdPublisher;
import com.taldalia.sdk.toolset.TaldaLiaTools;
import com.taldalia.sdk.utils.SharedPreferencesUtils;
import com.taldalia.sdk.verify.UToken;
import com.sywl.tools.ApplicationInformationUtils;
import com.sywl.tools.deviceStr.IDevStrListener;

import org.json.JSONException;
import org.json.JSONObject;

import xcrash.SYMonitorCrash;
import xcrash.SYMonitorCrashCallBack;

/**
 * Hosts cross-channel lifecycle hooks and the shared dispatcher for extended-function ids. Results
 * are delivered through TaldaLiaSDK.onExtendedFunctionInterfaceResult, keyed by the same id.
 */
public class TaldaLiaPlugins {

    private final static String TAG = "TaldaLiaPlugins";



    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static TaldaLiaPlugins instance;

    public static TaldaLiaPlugins getInstance() {
        if ( null == instance ) {
            instance = new TaldaLiaPlugins();
        }

        return instance;
    }

    /**
     * Set by onPause and cleared by onResume once the agreement check has run. A resume with no
     * earlier pause, such as the first one, skips the check.
     */
    private boolean afterPause = false;

    public void onAppAttach(Context base) {

        TaldaLiaLog.d("TaldaLiaPlugins onAppAttach");

        // The listener is registered under TAG and reacts only to the three event codes below;
        // every other code falls to the empty default.
        EventHandler.getInstance().addListener(new IEventListener() {
            @Override
            public void onEvent(Context context, int eventCode, boolean success, String desc, Object obj) {
                try {
                    switch (eventCode) {
                        // Privacy agreed: requests the server device string and re-broadcasts the
                        // outcome as event 991005, so code that needs the device string waits for
                        // that event.
                        case 991004:
                            TaldaLiaLog.d("TaldaLiaPlugins EVENT_PRIVACY_AGREED");
                            SDKParams params = TaldaLiaSDK.getInstance().getChannelInfo();
                            // Returns early only when the dealer-id key is present and its value
                            // equals "54"; a missing key or any other value goes on to fetch the
                            // device string.
                            if (params != null && params.contains("TALDALIA_CHANNEL_DEALER_ID")
                                    && params.getString("TALDALIA_CHANNEL_DEALER_ID").equals("54")) {
                                return;
                            }
                            // The call name is logged before the call is made, so the log shows
                            // the attempt even if the call throws.
                            EventHandler.getInstance().makeCallLog("ApplicationInformationUtils.initServerDevStr");
                            ApplicationInformationUtils.getInstance().initServerDevStr(TaldaLiaSDK.getInstance().getContext(), new IDevStrListener() {
                                @Override
                                public void onSuccess(String devStr) {
                                    TaldaLiaLog.d("initServerDevStr success: " + devStr);
                                    EventHandler.getInstance().onEvent(TaldaLiaSDK.getInstance().getContext(), 991005, true, devStr, null);
                                }

                                @Override
                                public void onFailed(int code, String msg) {
                                    TaldaLiaLog.d("initServerDevStr fail, code=" + code + ", msg=" + msg);
                                    // On failure, 991005 is sent with success false and an empty
                                    // desc, so listeners must test the success flag rather than
                                    // desc.
                                    EventHandler.getInstance().onEvent(TaldaLiaSDK.getInstance().getContext(), 991005, false, "", null);
                                }
                            });
                            break;
                        // Login event: obj is cast to UToken to take its UID. A null or wrongly
                        // typed obj throws inside the inner try, is logged, and leaves the
                        // listener working.
                        case 991001:
                            try {
                                EventHandler.getInstance().makeCallLog("SYMonitorCrash.setAccountId");
                                SYMonitorCrash.getInstance().setAccountId(((UToken) obj).getUID());
                            } catch (Exception e) {
                                TaldaLiaLog.e("EventHandler onEvent error: " + e.toString());
                            }
                            break;
                        // The event's desc text is handed to the crash monitor as extra JSON, with
                        // a mode argument of 1.
                        case 991002:
                            try {
                                EventHandler.getInstance().makeCallLog("SYMonitorCrash.setExpandJson");
                                SYMonitorCrash.getInstance().setExpandJson(desc, 1);
                            } catch (Exception e) {
                                TaldaLiaLog.e("EventHandler onEvent error: " + e.toString());
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Keeps any exception thrown while handling a case, such as while reading
                    // channel info, from leaving onEvent.
                    TaldaLiaLog.e("EventHandler onEvent error: " + e.toString());
                }
            }
        }, TAG);

        ApplicationInformationUtils.getInstance().onAppAttach(base);

        PrivacyActivity.onAppAttach(base);

        ExtFunctionMockDataHandler.init(base);
    }

    /**
     * The agreement check happens here and not in onPause, so it runs once the activity is visible
     * again.
     */
    public void onResume() {
        if (afterPause) {
            PrivacyActivity.checkAndShowAgreement();
            afterPause = false;
        }
    }

    public void onPause() {
        afterPause = true;
    }

    /**
     * Both helpers receive every result; no request code is filtered here, so each helper must
     * ignore codes that are not its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ExtendedFunctionUtils.getInstance().onActivityResult(requestCode, resultCode, data);
        TaldaLiaTools.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TaldaLiaTools.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true when the mock pre-handler takes the id and for every id listed in the switch,
     * whatever the operation's outcome; for any other id it returns the mock post-handler's
     * answer. Some cases report through onExtendedFunctionInterfaceResult, while the rest leave
     * reporting to the helper they call.
     */
    public boolean handleExtendedFunction(Context context, int functionId, String data) {
        boolean handled = true;
        // When the mock handler claims the id, no real handler runs and true is returned.
        if (ExtFunctionMockDataHandler.handleExtendedFunctionBefore(context, functionId, data)) {
            return handled;
        }
        switch (functionId) {
            case 1006:
                ExtendedFunctionUtils.getInstance().checkJoinQQGroup(data);
                break;
            case 1007:
                ExtendedFunctionUtils.getInstance().joinQQGroup(data);
                break;
            case 1008:
                ExtendedFunctionUtils.getInstance().getPushInfo();
                break;
            case 1009:
                ExtendedFunctionUtils.getInstance().getPackageInfo();
                break;
            case 1014:
                ExtendedFunctionUtils.getInstance().jumpOtherApp(TaldaLiaSDK.getInstance().getContext(), data);
                break;
            case 1019:
                ExtendedFunctionUtils.getInstance().getDeviceScore(data);
                break;
            case 1021:
                MarketUtils.getTools().launchAppDetail(context, data);
                break;
            case 1026:
                PrivacyActivity.showPrivacyDetail(TaldaLiaSDK.getInstance().getContext(), 1, data);
                break;
            case 1027:
                PrivacyActivity.showPrivacyDetail(TaldaLiaSDK.getInstance().getContext(), 0, data);
                break;
            case 1040:
                // Asynchronous: the listener's result is reported later under id 1040 with the
                // listener's msg, and its code argument is dropped.
                TaldaLiaAdPublisher.getInstance().loadAd(data, new ResultListener() {
                    @Override
                    public void onSuccessResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1040
                                , true, msg);
                    }

                    @Override
                    public void onFailResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1040
                                , false, msg);
                    }
                });
                break;
            // Synchronous: ifLoaded becomes the success flag, and the message is always empty.
            case 1041:
                TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1041
                        , TaldaLiaAdPublisher.getInstance().ifLoaded(data), "");
                break;
            case 1042:
                TaldaLiaAdPublisher.getInstance().showAd(data, new ResultListener() {
                    @Override
                    public void onSuccessResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1042
                                , true, msg);
                    }

                    @Override
                    public void onFailResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1042
                                , false, msg);
                    }
                });
                break;
            case 1043:
                ExtendedFunctionUtils.getInstance().checkAndInstallApk(data);
                break;
            case 7001:
                ExtendedFunctionUtils.getInstance().setPushTag(data);
                break;
            case 7002:
                ExtendedFunctionUtils.getInstance().getPushData();
                break;
            case 7003:
                ExtendedFunctionUtils.getInstance().setTags(data);
                break;
            case 7004:
                ExtendedFunctionUtils.getInstance().getTagList();
                break;
            case 1049:
                // Photo capture and gallery pick (1049 and 1048) finish in the listener, whose msg
                // is forwarded as the result for the same id.
                TaldaLiaTools.getInstance().takePhoto(new ResultListener() {
                    @Override
                    public void onSuccessResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1049, true, msg);
                    }

                    @Override
                    public void onFailResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1049, false, msg);
                    }
                });
                break;
            case 1048:
                TaldaLiaTools.getInstance().pickFromGallery(new ResultListener() {
                    @Override
                    public void onSuccessResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1048, true, msg);
                    }

                    @Override
                    public void onFailResult(int code, String msg) {
                        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1048, false, msg);
                    }
                });
                break;
            case 1051:
                ExtendedFunctionUtils.getInstance().checkResourcesSwitch();
                break;
            case 1052:
                // On success the written text is echoed back as the message; on failure a fixed
                // error string is sent instead.
                if (ClipboardUtil.write(TaldaLiaSDK.getInstance().getContext(), data)) {
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1052
                            , true, data);
                } else {
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1052
                            , false, "写入失败");
                }
                break;
            case 1053:
                String readString = ClipboardUtil.read(TaldaLiaSDK.getInstance().getContext());
                // A null or empty clipboard counts as failure, so an empty clipboard and a failed
                // read give the same result.
                if (!TextUtils.isEmpty(readString)){
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1053
                            , true, readString);
                } else {
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1053
                            , false, "读取失败");
                }
                break;
            case 8001:
                ExtendedFunctionUtils.getInstance().share(data);
                break;
            case 8002:
                ExtendedFunctionUtils.getInstance().getShareData();
                break;
            // Crash monitoring starts only when the caller requests id 9000; each crash callback
            // then reports under that same id.
            case 9000:
                initHitbug();
                break;
            case 9002:
                ExtendedFunctionUtils.getInstance().setXcrashExpandJson(data);
                break;
            case 9001:
                ExtendedFunctionUtils.getInstance().sendXcrashErrorMessage(data);
                break;
            case 10001:
                ExtendedFunctionUtils.getInstance().getImsi(TaldaLiaSDK.getInstance().getContext());
                break;
            case 1141040:
                // Reads the stored ad code id, with "" as the default. A missing or empty value
                // reports false and any other value reports true; the message is empty in both
                // cases.
                String codeId = (String) SharedPreferencesUtils.getParam(TaldaLiaSDK.getInstance().getContext(), "ad_code_id", "");
                if (TextUtils.isEmpty(codeId)) {
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1141040, false, "");
                } else {
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1141040, true, "");
                }
                break;
            default:
                // Ids not listed above go to the mock post-handler, whose return value decides
                // whether the id counts as handled.
                handled = ExtFunctionMockDataHandler.handleExtendedFunctionAfter(context, functionId, data);
                break;
        }

        return handled;
    }

    /**
     * Starts the crash monitor on the application object and sends each crash report back as the
     * result of function 9000.
     */
    private void initHitbug() {
        EventHandler.getInstance().makeCallLog("SYMonitorCrash.init");
        SYMonitorCrash.getInstance().init(TaldaLiaSDK.getInstance().getApplication(), new SYMonitorCrashCallBack() {
            public void crashCallBack(String json, String logPath, boolean errorSwitch) {
                try {
                    JSONObject jsonObject;
                    // An empty json starts a fresh object; otherwise json is parsed, and a
                    // malformed string throws JSONException, so no result is posted for that
                    // crash.
                    if (TextUtils.isEmpty(json)) {
                        jsonObject = new JSONObject();
                    } else {
                        jsonObject = new JSONObject(json);
                    }
                    // Adds logPath and errorSwitch to the crash JSON. For json {"a":1}, a path p
                    // and errorSwitch false, the payload is
                    // {"a":1,"logPath":p,"errorSwitch":false}.
                    jsonObject.put("logPath", logPath);
                    jsonObject.put("errorSwitch", errorSwitch);
                    // Success is always true here; the callback's error switch travels only inside
                    // the payload.
                    TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(9000, true, jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
