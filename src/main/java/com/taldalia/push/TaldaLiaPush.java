/*
 * A thin singleton over MiPushClient. Every call passes the Application held by TaldaLiaSDK, so
 * onAppAttachBaseContext must have run before any push call. The launch payload comes from
 * PushIntentUtils, not from the push client.
 */
package com.taldalia.push;

import com.taldalia.sdk.PushIntentUtils;
import com.taldalia.sdk.TaldaLiaSDK;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * The game's push account: alias, topics and registration id through MiPushClient.
 */
public class TaldaLiaPush {
    private static TaldaLiaPush instance;

    public static TaldaLiaPush getInstance() {
        if (instance == null) {
            instance = new TaldaLiaPush();
        }
        return instance;
    }

    /**
     * The alias becomes the logged-in player's uid.
     */
    public void onLogin() {
        // getUToken stays null until TaldaLiaSDK.onAuthResult stores a token, so onLogin must be
        // called after it.
        setAlias(TaldaLiaSDK.getInstance().getUToken().getUID());
    }

    public String getRegId() {
        return MiPushClient.getRegId(TaldaLiaSDK.getInstance().getApplication());
    }

    public void setAlias(String alias) {
        MiPushClient.setAlias(TaldaLiaSDK.getInstance().getApplication(), alias, null);
    }

    public void subscribe(String topic) {
        MiPushClient.subscribe(TaldaLiaSDK.getInstance().getApplication(), topic, null);
    }

    public List<String> getAllTopic() {
        return MiPushClient.getAllTopic(TaldaLiaSDK.getInstance().getApplication());
    }

    public String getPushData() {
        return PushIntentUtils.getPushData();
    }
}
