/*
 * Each method is reached only through TaldaLiaSDK's matching method, which drops the call when
 * init was given no listener.
 */
package com.taldalia.sdk;

/**
 * Implemented by the game; TaldaLiaSDK hands each result of the channel to it.
 */
public interface ITaldaLiaSDKListener {
    void onResult(int code, String msg);

    void onLoginResult(String result);

    void onSwitchAccount();

    void onQueryAgeResult(int age);

    void onExtendedFunctionInterfaceResult(int funcId, boolean success, String msg);
}
