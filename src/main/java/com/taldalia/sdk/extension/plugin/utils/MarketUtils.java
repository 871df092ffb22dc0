/*
 * Bridges the store jump to the SDK's extended-function results. launchAppDetail passes the
 * package to TaldaLiaExtraPlugin.jumpToStore. It then turns that call's success or failure into
 * one onExtendedFunctionInterfaceResult call under id 1021, forwarding the message and dropping
 * the numeric code.
 */
package com.taldalia.sdk.extension.plugin.utils;

import android.content.Context;

import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.extension.plugin.TaldaLiaExtraPlugin;
import com.taldalia.sdk.extension.plugin.listener.ResultListener;

/**
 * Store detail page for extended function 1021.
 */
public class MarketUtils {

    private static MarketUtils tools;

    /**
     * Created on the first call and kept for the life of the process, so later calls return the
     * same object.
     */
    public static MarketUtils getTools() {
        if (tools == null) {
            tools = new MarketUtils();
        }
        return tools;
    }

    /**
     * Opens the detail page of appPackage in any store and answers under id 1021.
     */
    public void launchAppDetail(Context context, String appPackage) {
        TaldaLiaExtraPlugin.jumpToStore(context, appPackage, null, new ResultListener() {
            @Override
            public void onSuccessResult(int code, String msg) {
                TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1021, true, msg);
            }

            @Override
            public void onFailResult(int code, String msg) {
                TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(1021, false, msg);
            }
        });
    }
}
