/*
 * Application-lifecycle listener that stores the base context on attach and, on create, reads an
 * app id and key from a properties file in the assets. Attach must come before create, because the
 * asset read uses the stored context. The configuration and terminate hooks do nothing, and the
 * resource and system-service hooks always return null.
 */
package com.taldalia.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;

import com.taldalia.sdk.log.TaldaLiaLog;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class XiaoMiProxyApplication implements IApplicationListener {
    private static final String CONFIG_FILE_NAME = "taldalia_channel_config.properties";
    /**
     * Static and set only in onProxyAttachBaseContext, so it stays null until attach runs.
     */
    private static Context appContext;
    public static boolean miSplashEnd = false;
    private String miAppId = "";
    private String miAppKey = "";

    @Override
    public void onProxyCreate() {
        miCommplatformInit();
    }

    @Override
    public void onProxyAttachBaseContext(Context base) {
        appContext = base;
    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onProxyTerminate() {

    }

    @Override
    public Resources onProxyGetResource() {
        return null;
    }

    @Override
    public Object onProxyGetSystemService(String name) {
        return null;
    }

    public boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public void miCommplatformInit() {
        // Any failure is caught and printed, leaving the earlier values in place, including a
        // missing file or a null appContext. getProperty returns null for an absent key, so either
        // field can become null.
        try (InputStreamReader reader = new InputStreamReader(appContext.getAssets().open(CONFIG_FILE_NAME), StandardCharsets.UTF_8)) {
            Properties pro = new Properties();
            pro.load(reader);
            miAppId = pro.getProperty("Mi_AppId");
            miAppKey = pro.getProperty("Mi_AppKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        TaldaLiaLog.d("miCommplatformInit...");
        TaldaLiaLog.d("miAppId = " + miAppId);
        // the key itself is not written to the log
        TaldaLiaLog.d("miAppKey = " + (miAppKey == null || miAppKey.isEmpty() ? miAppKey : "***"));
    }


}
