/*
 * Stand-in for the Mi game center's sign-in and billing service, which cannot be had here. It keeps
 * the player's agreement, signs in a new account after it, confirms exit, and answers every payment
 * unpaid unless a test sets the answer.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static MiCommplatform instance;
    /**
     * -18003 is a failed payment; only a test's own call changes it.
     */
    private static int payResultCode = -18003;

    public static MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public static void setPayResultCode(int code) {
        payResultCode = code;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mi_gamecenter", Context.MODE_PRIVATE);
    }

    public void onUserAgreed(Activity activity) {
        prefs(activity).edit().putBoolean("agreed", true).apply();
    }

    /**
     * -102 before the agreement, else 0 with a new account.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (!prefs(activity).getBoolean("agreed", false)) {
            listener.finishLoginProcess(-102, null);
            return;
        }
        // Answers at once with a random uid from 1 to 999999999, where the Mi game center SDK
        // shows its sign-in and returns the player's own account.
        long uid = 1 + (new Random().nextLong() & Long.MAX_VALUE) % 999999999L;
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.d(TAG, "miUniPay cpOrderId=" + buyInfo.getCpOrderId() + " amount=" + buyInfo.getAmount()
                + " cpUserInfo=" + buyInfo.getCpUserInfo() + " code=" + payResultCode);
        listener.finishPayProcess(payResultCode);
    }

    /**
     * 10001: the player confirmed the exit.
     */
    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }
}
