/*
 * Builds a market details view intent for a package and reports the outcome through
 * ResultListener. Success gives code 0 with the package name. An empty package, or no app that
 * handles the intent, gives -1 with a message.
 */
package com.taldalia.sdk.extension.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.taldalia.sdk.extension.plugin.listener.ResultListener;
import com.taldalia.sdk.log.TaldaLiaLog;

/**
 * Store jumps shared by the channels.
 */
public class TaldaLiaExtraPlugin {

    /**
     * Opens the store detail page of appPackage, in marketPackage when one is given. Fails when no
     * installed app takes the page.
     */
    public static void jumpToStore(Context context, String appPackage, String marketPackage, ResultListener listener) {
        if (TextUtils.isEmpty(appPackage)) {
            listener.onFailResult(-1, "包名为空");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        if (!TextUtils.isEmpty(marketPackage)) {
            // Setting the package limits the intent to that store app; without it, the system
            // picks among the installed stores.
            intent.setPackage(marketPackage);
        }
        if (!(context instanceof Activity)) {
            // Starting from a non-Activity context needs NEW_TASK, otherwise startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            TaldaLiaLog.d("jumpToStore " + appPackage + " market=" + marketPackage);
            listener.onSuccessResult(0, appPackage);
        } catch (ActivityNotFoundException e) {
            TaldaLiaLog.e("jumpToStore no market: " + e.toString());
            listener.onFailResult(-1, "没有可打开的应用商店");
        }
    }
}
