/*
 * Proxy of the Application lifecycle. TaldaLiaSDK calls onProxyAttachBaseContext right after it
 * creates the listener, and it skips every other call while no listener exists.
 */
package com.taldalia.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The channel's part of the application; TaldaLiaSDK hands the application calls on to it.
 */
public interface IApplicationListener {
    void onProxyCreate();

    void onProxyAttachBaseContext(Context base);

    void onProxyConfigurationChanged(Configuration newConfig);

    void onProxyTerminate();

    Resources onProxyGetResource();

    Object onProxyGetSystemService(String name);
}
