/*
 * getIntentData stores the push_data extra; getPushData returns the last one stored, or null until
 * then.
 */
package com.taldalia.sdk;

import android.content.Intent;

/**
 * Keeps the push payload that launched the game, for extended function 7002.
 */
public class PushIntentUtils {
    private static String pushData;

    public static void getIntentData(Intent intent) {
        // An intent without push_data leaves the earlier value in place and does not clear it.
        if (intent != null && intent.hasExtra("push_data")) {
            pushData = intent.getStringExtra("push_data");
        }
    }

    public static String getPushData() {
        return pushData;
    }
}
