/*
 * Application subclass that exposes itself as a static singleton and forwards process lifecycle
 * calls to the TaldaLiaSDK singleton. In attachBaseContext it loads assets and notifies the SDK
 * and monitor log. In onCreate it publishes the instance, notifies the SDK and counts running
 * activities. On each resume it sends event 991010, and when the started count falls to zero it
 * sends 991009. Resources and system services come from the SDK when it returns a non-null value,
 * otherwise from the framework.
 */
package com.taldalia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.taldalia.sdk.extension.plugin.TaldaLiaPlugins;
import com.taldalia.sdk.log.MonitorLog;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.utils.AssetsUtils;

public class TaldaLiaApplication extends Application {
    /**
     * Throws if called before onCreate has stored the instance, such as from code running during
     * attachBaseContext.
     */
    public static TaldaLiaApplication getInstance() {
        if (instance == null) {
            throw new NullPointerException("TaldaLiaApplication 尚未初始化");
        }
        return instance;
    }

    private static TaldaLiaApplication instance;

    /**
     * Counts activities that are started but not yet stopped. For example, A starts (1), B starts
     * (2), A stops (1), then B stops (0), which sends event 991009. Because the next activity
     * usually starts before the previous one stops, switching screens does not reach zero.
     */
    private static int activityCount = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d("TaldaLiaSDK", "TaldaLiaApplication instance = " + instance);
        TaldaLiaSDK.getInstance().onAppCreate(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                TaldaLiaLog.d("回到前台，此时的ActivityCount=" + activityCount);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                TaldaLiaLog.d("onActivityResumed");
                EventHandler.getInstance().onEvent(activity, 991010, true, null, null);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                TaldaLiaLog.d("回到后台，此时的ActivityCount=" + activityCount);
                if (activityCount == 0) {
                    TaldaLiaLog.d("执行到发送切换到后台监听......");
                    EventHandler.getInstance().onEvent(activity, 991009, true, null, null);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Log.d("TaldaLiaSDK", "base=" + base + "------this=" + this);
            AssetsUtils.getInstance().getFromAssets(base);
            TaldaLiaSDK.getInstance().onAppAttachBaseContext(this, base);
            MonitorLog.onAppAttach(base);
        } catch (Exception e) {
            Log.d("TaldaLiaSDK", "exception=" + e);
        }
        // Sits outside the try, so the plugins still receive the base context when asset loading
        // or the SDK and monitor calls throw.
        TaldaLiaPlugins.getInstance().onAppAttach(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            Log.d("TaldaLiaSDK", "newConfig=" + newConfig);
            TaldaLiaSDK.getInstance().onAppConfigurationChanged(this, newConfig);
        } catch (Exception e) {
            Log.d("TaldaLiaSDK", "exception=" + e);
        }
    }

    @Override
    public void onTerminate() {
        // The SDK is notified before the framework's own termination runs.
        TaldaLiaSDK.getInstance().onTerminate();
        super.onTerminate();
    }

    @Override
    public Resources getResources() {
        // The SDK is asked twice. When the first answer is non-null, the second call's result is
        // returned.
        return TaldaLiaSDK.getInstance().onAppgetResources() != null ? TaldaLiaSDK.getInstance().onAppgetResources() : super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        return TaldaLiaSDK.getInstance().onAppgetSystemService(name) != null ? TaldaLiaSDK.getInstance().onAppgetSystemService(name) : super.getSystemService(name);
    }
}
