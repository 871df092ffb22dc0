/*
 * Stand-in for the Mi push service, which cannot be had here: registration gives a generated id,
 * and the alias and topics are kept in memory.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiPushClient {
    private static String regId;
    private static final List<String> aliases = new ArrayList<>();
    private static final List<String> topics = new ArrayList<>();

    public static void registerPush(Context context, String appId, String appKey) {
        // Sets the id at once, unlike the Mi push SDK, which registers in the background and
        // reports the id to its receiver later.
        regId = UUID.randomUUID().toString();
        Log.d("MiPushClient", "registerPush appId=" + appId + " regId=" + regId);
    }

    public static String getRegId(Context context) {
        return regId;
    }

    public static void setAlias(Context context, String alias, String category) {
        aliases.clear();
        aliases.add(alias);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(aliases);
    }

    public static void subscribe(Context context, String topic, String category) {
        if (!topics.contains(topic)) {
            topics.add(topic);
        }
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(topics);
    }
}
