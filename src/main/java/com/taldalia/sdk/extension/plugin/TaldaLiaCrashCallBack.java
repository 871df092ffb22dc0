package com.taldalia.sdk.extension.plugin;

import com.taldalia.sdk.IEventListener;

import xcrash.SYMonitorCrashCallBack;

/**
 * Keeps an outer event listener; crashCallBack does nothing with its json, log path or error switch.
 */
class TaldaLiaCrashCallBack implements SYMonitorCrashCallBack {

    final IEventListener outerListener;


    TaldaLiaCrashCallBack(IEventListener listener) {
        this.outerListener = listener;
    }

    @Override
    public void crashCallBack(String json, String logPath, boolean errorSwitch) {

    }
}
