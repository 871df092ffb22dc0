/*
 * Channel account contract. TaldaLiaSDK.init creates the single instance for the game activity,
 * and getUser returns it, or null before init.
 */
package com.taldalia.sdk;

import android.content.Context;

import org.json.JSONObject;

public interface IUser {
    boolean isSupportMethod(String methodName);

    void exit();

    void login();

    void loginCustom(String customDate);

    void logout();

    void postGiftCode(String code);

    void queryProducts();

    void realNameRegister();

    boolean showAccountCenter();

    void submitExtraData(UserExtraData extraData);

    void queryAntiAddiction();

    void extEventFunc(String args);

    void switchLogin();

    /**
     * The name keeps its capital first letter, so implementations must declare it exactly as
     * written.
     */
    void SpecialPrivilegeDetection(int member);

    String getCurrChannel(Context ctx);

    String getSubChannel(Context ctx);

    void queryBindPhone(int AccountType);

    void userExtraMethodEntrance(int member);

    /**
     * Takes a parsed JSONObject and answers with a plain String.
     */
    String querySwitchStatus(JSONObject jsStr);

    void realName();

    void queryAge(int userId);

    void scanningFunction(Context ctx, String args);

    void extendedFunctionInterface(Context ctx, int funcId, String msg);

    String parameterObtainInterface(Context ctx, int funcId, String msg);

    String getChannelDealer(Context ctx);

    String getADParams(Context ctx);
}
