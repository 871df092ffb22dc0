/*
 * Connects the TaldaLia SDK to the Mi game center and Mi push SDKs. The public
 * finishInitSDK(SDKParams) reads the Mi app id and key, installs an activity callback and
 * registers an event listener, then starts the privacy agreement check. That listener drives the
 * rest of start-up: event 991004 sets privacyAgreed, which onStart reads, and event 991005 runs
 * the private finishInitSDK, which tells the Mi SDK the user agreed, registers push and reports
 * init success. Login, pay and exit call the Mi SDK and turn its asynchronous result codes into
 * TaldaLiaSDK callbacks or a process exit. queryAge reads an adult code from the stored UToken
 * instead of asking Mi.
 */
package com.taldalia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.taldalia.push.TaldaLiaPush;
import com.taldalia.sdk.extension.plugin.activity.PrivacyActivity;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.verify.UToken;
import com.sywl.tools.ApplicationInformationUtils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the TaldaLia SDK to the Mi game center SDK. State lives in statics and a single instance,
 * so every caller shares the same app id, key and login uid.
 */
public class XiaoMiSDK {
	public static String TAG = "TaldaLiaSDK XiaoMiSDK";
	/**
	 * Built on the first getInstance call; every later call returns the same object.
	 */
	private static XiaoMiSDK instance;
	public static MiAppInfo appInfo;
	/**
	 * Both stay empty until parseSDKParams runs, and the private finishInitSDK skips push
	 * registration while either one is empty.
	 */
	public static String miAppId = "";
	public static String miAppKey = "";
	/**
	 * False until event 991004 arrives; it is never reset to false in this class.
	 */
	private boolean privacyAgreed;
	/**
	 * Holds the uid string from the most recent successful login; later successes overwrite it.
	 */
	private static String sdkUid;

	private XiaoMiSDK() {
	}

	public static XiaoMiSDK getInstance() {
		if (instance == null) {
			instance = new XiaoMiSDK();
		}
		return instance;
	}

	private void parseSDKParams(SDKParams sdkParams) {
		Log.d(TAG,"parseSDKParams");
		miAppId = sdkParams.getString("Mi_AppId");
		miAppKey = sdkParams.getString("Mi_AppKey");
	}

	/**
	 * Parsing comes first, so the init event handled later sees the id and key; the callback and
	 * the listener are both in place before the agreement check runs.
	 */
	public void finishInitSDK(SDKParams sdkParams) {
		parseSDKParams(sdkParams);
		TaldaLiaSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {

			@Override
			public void onCreate(Bundle savedInstanceState) {
			}

			@Override
			public void onCreate() {
				TaldaLiaLog.d("onCreate...");
			}

			@Override
			public void onRestart() {
				TaldaLiaLog.d("onRestart...");
			}

			@Override
			public void onStart() {
				TaldaLiaLog.d("onStart...");
				// Before agreement the context is told it has no window focus; after agreement,
				// and on every onResume, it is told it has focus.
				if (privacyAgreed) {
					TaldaLiaLog.d("onStart: t");
					TaldaLiaSDK.getInstance().getContext().onWindowFocusChanged(true);
				} else {
					TaldaLiaLog.d("onStart: f");
					TaldaLiaSDK.getInstance().getContext().onWindowFocusChanged(false);
				}
			}

			@Override
			public void onResume() {
				TaldaLiaLog.d("onResume...");
				TaldaLiaSDK.getInstance().getContext().onWindowFocusChanged(true);
			}

			@Override
			public void onPause() {
				TaldaLiaLog.d("onPause...");
			}

			@Override
			public void onStop() {
				TaldaLiaLog.d("onStop...");
			}

			@Override
			public void onDestroy() {
				// Only logs; nothing is released on destroy.
				TaldaLiaLog.d("MiCommplatform.onMainActivityDestory()...");
			}

			@Override
			public void onNewIntent(Intent intent) {
			}

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				TaldaLiaLog.d("onConfigurationChanged");
			}

			@Override
			public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
				TaldaLiaLog.d("Mi.onRequestPermissionsResult code=" + reqCode);
			}

			@Override
			public void onBackPressed() {
				
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				TaldaLiaLog.d("onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
			}

		});

		// add event listener
		EventHandler.getInstance().addListener(new IEventListener() {
			@Override
			public void onEvent(Context context, int eventType, boolean isInit, String msg, Object ex) {
				try {
					switch (eventType) {
						case 991004: {
							EventHandler.getInstance().makeCallLog("XiaoMi.privacyAgreed");
							privacyAgreed = true;
							break;
						}
						case 991005: {
							EventHandler.getInstance().makeCallLog("XiaoMi.finishInitSDK");
							// Calls the private no-argument overload, not the public method this
							// listener was registered from.
							finishInitSDK();
							break;
						}
						case 991001: {
							EventHandler.getInstance().makeCallLog("TaldaLiaPush.onLogin");
							TaldaLiaPush.getInstance().onLogin();
							break;
						}
					}
				} catch (Exception e) {
					TaldaLiaLog.e("EventHandler onEvent error: " + e.toString());
				}
			}
		});

		PrivacyActivity.checkAndShowAgreement();
	}

	private void finishInitSDK() {
		TaldaLiaLog.d("onInitFinished");
		// The Mi SDK hears of the agreement before push registration and before init success is
		// reported.
		MiCommplatform.getInstance().onUserAgreed(TaldaLiaSDK.getInstance().getContext());
		// Push is registered only when this runs on the main thread and both the id and the key
		// are non-empty; in every other case init still goes on and reports success.
		if (isMainThread()) {
			TaldaLiaLog.d("miPushInit()");
			if (!miAppId.isEmpty() && !miAppKey.isEmpty()) {
				TaldaLiaLog.d("AppId = " + miAppId);
				MiPushClient.registerPush(TaldaLiaSDK.getInstance().getApplication(), miAppId, miAppKey);
			}
		}
		TaldaLiaLog.d("dev_id = " + ApplicationInformationUtils.getInstance().getDevStr(TaldaLiaSDK.getInstance().getContext()));
		// Code 1 is reported whether or not push was registered.
		TaldaLiaSDK.getInstance().onResult(1, "init success");
		// Hands the activity's current intent to PushIntentUtils once init has finished.
		PushIntentUtils.getIntentData(TaldaLiaSDK.getInstance().getContext().getIntent());
	}

	public boolean isMainThread() {
		// Threads without a looper get null from myLooper, so for them this returns false.
		return Looper.getMainLooper() == Looper.myLooper();
	}

	/**
	 * Only code 0 produces a login result for TaldaLiaSDK. Cancel, failure and unknown codes go to
	 * onResult with the Mi code; in-progress is only logged, as the running login answers.
	 */
	public void login() {
		TaldaLiaLog.d("login...");
        MiCommplatform.getInstance().miLogin(TaldaLiaSDK.getInstance().getContext(), new OnLoginProcessListener() {
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                switch (code) {
                    case 0:
                        Log.d(TAG, "loginSuccess code =" + code + "miAccoutnInfo = " + miAccountInfo);
                        // Concatenation with "" turns the numeric uid into text; for example, uid
                        // 12345 is stored as "12345".
                        sdkUid = miAccountInfo.getUid() + "";
                        Log.d("AAAAA", "uId = " + sdkUid);
                        Log.d(TAG, "loginSuccess sidUid =" + sdkUid);
                        String session = miAccountInfo.getSessionId();
                        Log.d(TAG, "loginSuccess session received");
                        // Produces, for example, {"channelId":...,"uid":"12345","session":...}; a
                        // failed put is only printed, and whatever was built is still sent.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("channelId", TaldaLiaSDK.getInstance().getCurrChannelId());
                            jsonObject.put("uid", sdkUid);
                            jsonObject.put("session", session);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.e("TaldaLiaSDK", "sssssssssssss");
                        TaldaLiaSDK.getInstance().onLoginResult(jsonObject.toString());
                        break;
                    case -12:
                        Log.d(TAG, "login cancel code = " + code);
                        TaldaLiaSDK.getInstance().onResult(code, "login cancel");
                        break;
                    case -18006:
                        Log.d(TAG, "login ing");
                        break;
                    case -102:
                        Log.d(TAG, "login fail code = " + code);
                        TaldaLiaSDK.getInstance().onResult(code, "login fail");
                        break;
                    default:
                        Log.d(TAG, "login 登录失败");
                        TaldaLiaSDK.getInstance().onResult(code, "login fail");
                        break;
                }
            }
        });
	}

	/**
	 * Delegates straight to TaldaLiaSDK without calling into the Mi SDK.
	 */
	public void switchLogin() {
		TaldaLiaSDK.getInstance().onSwitchAccount();
	}

	/**
	 * Has no Mi logout call of its own; it runs the exit flow, which can end the process.
	 */
	public void logout() {
		exit();
	}

	public void exit() {
		// The result arrives later through onExit, not as a return value.
		MiCommplatform.getInstance().miAppExit(TaldaLiaSDK.getInstance().getContext(), new OnExitListner() {
			@Override
			public void onExit(int errorCode) {
				Log.e("errorCode===", "" + errorCode);
				// Only 10001 ends the app: the process is killed before finish() is called. Any
				// other code is only logged, and the game keeps running.
				if (errorCode == 10001) {// 退出游戏
					android.os.Process.killProcess(android.os.Process.myPid());
					TaldaLiaSDK.getInstance().getContext().finish();
				} else {
					TaldaLiaLog.d("exit game");
				}
			}
		});
	}

	/**
	 * Only logs; the Mi SDK is not called.
	 */
	public void showUserCenter() {
		TaldaLiaLog.d("SDK.showUserCenter()");
	}

	/**
	 * Types 1 to 4 are only logged, and any other type is ignored; nothing is sent to the Mi SDK.
	 */
	public void submitGameData(UserExtraData pData) {
		int dataType = pData.getDataType();
		switch (dataType) {
			case 1:
				TaldaLiaLog.d("submitGameData 选择服务器");
				break;
			case 2:
				TaldaLiaLog.d("submitGameData 创建角色");
				break;
			case 3:
				TaldaLiaLog.d("submitGameData 角色登录");
				break;
			case 4:
				TaldaLiaLog.d("submitGameData 角色升级");
				break;
		}
	}

	public void pay(PayParams pData) {
		Log.d(TAG,"pay......Extension = " + pData.getExtension());
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		// The CP order id and CP user info come straight from the order id and the extension.
		miBuyInfo.setCpOrderId(pData.getOrderID());
        miBuyInfo.setCpUserInfo(pData.getExtension());
        // The price is divided by 100; for example, a price of 600 gives an amount of 6.
        miBuyInfo.setAmount(pData.getPrice()/100);
        MiCommplatform.getInstance().miUniPay(TaldaLiaSDK.getInstance().getContext(), miBuyInfo, new OnPayProcessListener() {
            // Only success is logged. Every code is forwarded to TaldaLiaSDK as the pay result.
            public void finishPayProcess(int code) {
                switch (code) {
                    case 0:
                        Log.d("ShiYuesDK", "miUniPay  MI_XIAOMI_GAMECENTER_SUCCESS");
						break;
                }
                TaldaLiaSDK.getInstance().onResult(code, code == 0 ? "pay success" : "pay fail");
            }
        });
	}

	public void realName() {
		TaldaLiaLog.d("XiaoMiSDK.realName()... not support!");
	}

	/**
	 * userId is only logged; the age comes from the "adult" field in the UToken extension.
	 */
	public void queryAge(int userId) {
		TaldaLiaLog.d("XiaoMiSDK.sdkQueryAge()..." + userId + ",Uid is not uesd here...");
		UToken tkn = TaldaLiaSDK.getInstance().getUToken();
		TaldaLiaLog.d("queryAge test: " + tkn.toString());
		try {
			// optInt gives 0 when "adult" is missing, and 0 matches no case, so no age result is
			// sent. An extension that is not valid JSON ends in the catch below, also without a
			// result.
			int adultType = new JSONObject(tkn.getExtension()).optInt("adult");
			TaldaLiaLog.d("adultType: " + adultType);
			// 406 and 407 map to 18, 408 maps to 1, and 409 maps to -1.
			switch (adultType) {
				case 406: 
				case 407: {// 成年人
					TaldaLiaSDK.getInstance().onQueryAgeResult(18);
					break;
				}
				case 408: {// 未成年人
					TaldaLiaSDK.getInstance().onQueryAgeResult(1);
					break;
				}
				case 409: {// 未认证
					TaldaLiaSDK.getInstance().onQueryAgeResult(-1);
					break;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
