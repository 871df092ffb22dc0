/*
 * Tracks ready ad slot ids in an in-memory set. loadAd adds an id and also persists the latest one
 * in shared preferences, ifLoaded checks the set, and showAd removes the id as it reports success.
 * The set is lost when the process ends, while the stored id remains.
 */
package com.taldalia.sdk.plugin;

import android.text.TextUtils;

import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.extension.plugin.listener.ResultListener;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.utils.SharedPreferencesUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Ad slots of the game (extended functions 1040-1042). No ad network is configured, so a load
 * only marks the slot ready and a show uses it up.
 */
public class TaldaLiaAdPublisher {

    private static TaldaLiaAdPublisher instance;

    private final Set<String> loadedAds = new HashSet<>();

    public static TaldaLiaAdPublisher getInstance() {
        if (instance == null) {
            instance = new TaldaLiaAdPublisher();
        }
        return instance;
    }

    /**
     * Marks codeId loaded and stores it as "ad_code_id" (read back by 1141040).
     */
    public void loadAd(String codeId, ResultListener listener) {
        // A null or empty id fails with code -1 and changes neither the set nor the stored id.
        if (TextUtils.isEmpty(codeId)) {
            listener.onFailResult(-1, "广告位id为空");
            return;
        }
        loadedAds.add(codeId);
        SharedPreferencesUtils.setParam(TaldaLiaSDK.getInstance().getContext(), "ad_code_id", codeId);
        TaldaLiaLog.d("TaldaLiaAdPublisher loadAd " + codeId);
        listener.onSuccessResult(0, codeId);
    }

    public boolean ifLoaded(String codeId) {
        return codeId != null && loadedAds.contains(codeId);
    }

    /**
     * Shows a loaded ad once; it must be loaded again before the next show.
     */
    public void showAd(String codeId, ResultListener listener) {
        // remove both tests and consumes the ready mark: after loadAd("A"), the first showAd("A")
        // succeeds and a second one fails until "A" is loaded again.
        if (TextUtils.isEmpty(codeId) || !loadedAds.remove(codeId)) {
            listener.onFailResult(-1, "广告未加载: " + codeId);
            return;
        }
        TaldaLiaLog.d("TaldaLiaAdPublisher showAd " + codeId);
        listener.onSuccessResult(0, codeId);
    }
}
