/*
 * A singleton that ties the SDK together in a fixed order. onAppAttachBaseContext stores the
 * Application and creates the channel's application listener. init stores the game activity and
 * listener and builds the user and pay objects. onAuthResult stores the login token and broadcasts
 * it as event 991001. Application calls made before attach are dropped because applicationListener
 * is still null, and results sent before init are dropped because listener is null. Activity
 * callbacks go to the current adapter; resume, pause, activity results and permission results also
 * go to TaldaLiaPlugins.
 */
package com.taldalia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.taldalia.sdk.extension.plugin.TaldaLiaPlugins;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.utils.AssetsUtils;
import com.taldalia.sdk.verify.UToken;

import java.io.IOException;

/**
 * The SDK's centre: the application hands its calls to the channel's IApplicationListener, the game
 * starts the channel with init, forwards its activity's calls, and gets every result through its
 * ITaldaLiaSDKListener.
 */
public class TaldaLiaSDK {
    private static TaldaLiaSDK instance;
    private Application application;
    private IApplicationListener applicationListener;
    /**
     * Holds the game Activity given to init; it is null before init, so getContext returns null
     * until then.
     */
    private Activity context;
    private ITaldaLiaSDKListener listener;
    /**
     * Starts as a do-nothing adapter, so activity calls forwarded before setActivityCallback do
     * nothing instead of failing.
     */
    private ActivityCallbackAdapter activityCallback = new ActivityCallbackAdapter();
    private IUser user;
    private IPay pay;
    /**
     * Null until onAuthResult; TaldaLiaPush.onLogin reads the uid from it.
     */
    private UToken uToken;

    public static TaldaLiaSDK getInstance() {
        if (instance == null) {
            instance = new TaldaLiaSDK();
        }
        return instance;
    }

    public void onAppAttachBaseContext(Application application, Context base) {
        this.application = application;
        // The channel listener is always XiaoMiProxyApplication here. It must exist before
        // onAppCreate and the other application calls, which skip their work while it is null.
        applicationListener = new XiaoMiProxyApplication();
        applicationListener.onProxyAttachBaseContext(base);
    }

    public void onAppCreate(Application application) {
        if (applicationListener != null) {
            applicationListener.onProxyCreate();
        }
    }

    public void onAppConfigurationChanged(Application application, Configuration newConfig) {
        if (applicationListener != null) {
            applicationListener.onProxyConfigurationChanged(newConfig);
        }
    }

    public void onTerminate() {
        if (applicationListener != null) {
            applicationListener.onProxyTerminate();
        }
    }

    public Resources onAppgetResources() {
        // Returns null before attach, which leaves any fallback to the caller.
        return applicationListener == null ? null : applicationListener.onProxyGetResource();
    }

    public Object onAppgetSystemService(String name) {
        return applicationListener == null ? null : applicationListener.onProxyGetSystemService(name);
    }

    /**
     * The listener is kept first: the channel may report init success while it is created.
     */
    public void init(Activity activity, ITaldaLiaSDKListener listener) {
        TaldaLiaLog.d("TaldaLiaSDK.init");
        this.context = activity;
        this.listener = listener;
        // XiaoMiUser gets the activity itself; a second init replaces both user and pay with new
        // objects.
        user = new XiaoMiUser(activity);
        pay = new XiaoMiPay();
    }

    public IUser getUser() {
        return user;
    }

    public IPay getPay() {
        return pay;
    }

    public Activity getContext() {
        return context;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * The channel config from the assets; null when it cannot be read.
     */
    public SDKParams getChannelInfo() {
        try {
            // The asset file is read again on every call, so getCurrChannelId and getSubChannelId
            // each reread it.
            return AssetsUtils.getInstance().getFromAssets(application);
        } catch (IOException e) {
            TaldaLiaLog.e("getChannelInfo error: " + e);
            return null;
        }
    }

    public int getCurrChannelId() {
        return getIntParam("TALDALIA_CHANNEL_ID");
    }

    public int getSubChannelId() {
        return getIntParam("TALDALIA_SUB_CHANNEL_ID");
    }

    private int getIntParam(String key) {
        SDKParams params = getChannelInfo();
        // A missing config or key gives 0. A present value is trimmed and parsed, so " 12 " gives
        // 12, while a non-numeric value makes parseInt throw NumberFormatException.
        return params == null || !params.contains(key) ? 0 : Integer.parseInt(params.getString(key).trim());
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        // Replaces the adapter outright; with null, every later forwarded activity call throws
        // NullPointerException.
        this.activityCallback = callback;
    }

    public UToken getUToken() {
        return uToken;
    }

    /**
     * The game hands in the token its server made from the login result.
     */
    public void onAuthResult(UToken token) {
        // The token is stored before the event goes out, so listeners reacting to 991001 already
        // see it through getUToken.
        uToken = token;
        // context is the game activity from init, or null if auth arrives before init.
        EventHandler.getInstance().onEvent(context, 991001, true, null, token);
    }

    public void onResult(int code, String msg) {
        TaldaLiaLog.d("onResult code=" + code + " msg=" + msg);
        // Results that arrive before init, or when the listener is null, are logged but dropped.
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    public void onLoginResult(String result) {
        if (listener != null) {
            listener.onLoginResult(result);
        }
    }

    public void onSwitchAccount() {
        if (listener != null) {
            listener.onSwitchAccount();
        }
    }

    public void onQueryAgeResult(int age) {
        if (listener != null) {
            listener.onQueryAgeResult(age);
        }
    }

    public void onExtendedFunctionInterfaceResult(int funcId, boolean success, String msg) {
        TaldaLiaLog.d("onExtendedFunctionInterfaceResult id=" + funcId + " success=" + success);
        if (listener != null) {
            listener.onExtendedFunctionInterfaceResult(funcId, success, msg);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        activityCallback.onCreate(savedInstanceState);
    }

    public void onStart() {
        activityCallback.onStart();
    }

    public void onRestart() {
        activityCallback.onRestart();
    }

    public void onResume() {
        activityCallback.onResume();
        // Plugins see resume after the channel adapter does; pause below follows the same order.
        TaldaLiaPlugins.getInstance().onResume();
    }

    public void onPause() {
        activityCallback.onPause();
        TaldaLiaPlugins.getInstance().onPause();
    }

    public void onStop() {
        activityCallback.onStop();
    }

    public void onDestroy() {
        activityCallback.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        activityCallback.onNewIntent(intent);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        activityCallback.onConfigurationChanged(newConfig);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityCallback.onActivityResult(requestCode, resultCode, data);
        // Every activity result reaches both the adapter and the plugins, in that order, whatever
        // the request code.
        TaldaLiaPlugins.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        activityCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TaldaLiaPlugins.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onBackPressed() {
        activityCallback.onBackPressed();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        activityCallback.onWindowFocusChanged(hasFocus);
    }
}
