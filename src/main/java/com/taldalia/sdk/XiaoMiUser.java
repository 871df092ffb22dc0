/*
 * Implements IUser for the Mi channel by forwarding account calls to the XiaoMiSDK singleton.
 * Building an instance runs XiaoMiSDK.finishInitSDK with the channel info, so creating it starts
 * the Mi init flow; any exception from that is printed and swallowed. Many interface methods are
 * empty or return fixed values. extendedFunctionInterface first offers each call to
 * TaldaLiaPlugins and handles function 8 itself only when no plugin takes it.
 */
package com.taldalia.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.taldalia.sdk.extension.plugin.TaldaLiaExtraPlugin;
import com.taldalia.sdk.extension.plugin.TaldaLiaPlugins;
import com.taldalia.sdk.extension.plugin.listener.ResultListener;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.utils.Arrays;

import org.json.JSONObject;

public class XiaoMiUser implements IUser {
    /**
     * isSupportMethod reports only these six names as supported, although other methods such as
     * submitExtraData and queryAge also forward to XiaoMiSDK.
     */
    private String[] supportedMethods = {
            "login",
            "switchLogin",
            "logout",
            "exit",
            "getCurrChannel",
            "getSubChannel",
    };
    private String TAG = "XiaoMiUser";

    /**
     * The activity argument is not used. Each new instance runs finishInitSDK again with the
     * current channel info.
     */
    public XiaoMiUser(Activity context) {
        try {
            XiaoMiSDK.getInstance().finishInitSDK(TaldaLiaSDK.getInstance().getChannelInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSupportMethod(String methodName) {
        // Arrays here is the project's own utils class, not java.util.Arrays.
        return Arrays.contain(supportedMethods, methodName);
    }

    public void exit() {
        Log.d(TAG, "XiaoMiUser.exit()");
        XiaoMiSDK.getInstance().exit();
    }

    public void login() {
        XiaoMiSDK.getInstance().login();
    }

    public void loginCustom(String customDate) {
    }

    public void logout() {
        Log.d(TAG, "XiaoMiUser.logout()");
        XiaoMiSDK.getInstance().logout();
    }

    public void postGiftCode(String code) {
    }

    public void queryProducts() {
    }

    public void realNameRegister() {
    }

    /**
     * Returns true even though showUserCenter only writes a log line.
     */
    public boolean showAccountCenter() {
        XiaoMiSDK.getInstance().showUserCenter();
        return true;
    }

    public void submitExtraData(UserExtraData extraData) {
        XiaoMiSDK.getInstance().submitGameData(extraData);
    }

    public void queryAntiAddiction() {
    }

    public void extEventFunc(String args) {
    }

    public void switchLogin() {
        XiaoMiSDK.getInstance().switchLogin();
    }

    public void SpecialPrivilegeDetection(int member) {
    }

    @Override
    public String getCurrChannel(Context ctx) {
        // Prefixing "" turns the id into text; for example, 3 becomes "3".
        return "" + TaldaLiaSDK.getInstance().getCurrChannelId();
    }

    @Override
    public String getSubChannel(Context ctx) {
        return "" + TaldaLiaSDK.getInstance().getSubChannelId();
    }

    @Override
    public void queryBindPhone(int AccountType) {}

    @Override
    public void userExtraMethodEntrance(int member) {}

    @Override
    public String querySwitchStatus(JSONObject jsStr) {
        return null;
    }

    @Override
    public void realName() {
        TaldaLiaLog.d("XiaoMiUser.realName()...");
        XiaoMiSDK.getInstance().realName();
    }

    @Override
    public void queryAge(int userId) {
        TaldaLiaLog.d("XiaoMiUser.sdkQueryAge()...");
        XiaoMiSDK.getInstance().queryAge(userId);
    }

    @Override
    public void scanningFunction(Context ctx, String args) {
        TaldaLiaLog.d("scanningFunction " + args);
    }

    @Override
    public void extendedFunctionInterface(Context ctx, int funcId, String msg) {
        TaldaLiaLog.d("LeLanUser.extendedFunctionInterface() code=" + funcId + " msg=" + msg);
        // A true return means a plugin has handled the call, and the switch below is skipped.
        if (!TaldaLiaPlugins.getInstance().handleExtendedFunction(ctx, funcId, msg)) {
            switch (funcId) {
                case 8: {
                    // Opens this package's page in the com.xiaomi.market app; the outcome is
                    // reported with id 8 and a success flag. Any other funcId that no plugin
                    // handles gets no result at all.
                    TaldaLiaExtraPlugin.jumpToStore(TaldaLiaSDK.getInstance().getContext(), TaldaLiaSDK.getInstance().getContext().getPackageName(), "com.xiaomi.market", new ResultListener() {
                        @Override
                        public void onSuccessResult(int msgId, String msg) {
                            TaldaLiaLog.d("jumpToStore.onSuccess: code=" + msgId + " msg=" + msg);
                            TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(8, true, msg);
                        }

                        @Override
                        public void onFailResult(int msgId, String msg) {
                            TaldaLiaLog.d("jumpToStore.onFail: code=" + msgId + " msg=" + msg);
                            TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(8, false, msg);
                        }
                    });
                }
            }
        }
    }

    @Override
    public String parameterObtainInterface(Context ctx, int funcId, String msg) {
        return null;
    }

    @Override
    public String getChannelDealer(Context ctx) {
        return "xiaomi";
    }

    @Override
    public String getADParams(Context ctx) {
        return "";
    }
}
