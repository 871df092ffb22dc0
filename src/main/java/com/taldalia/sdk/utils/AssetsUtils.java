/*
 * Loads the channel properties asset into an SDKParams on the first successful call and caches it
 * in the singleton; after that the context argument is ignored.
 */
package com.taldalia.sdk.utils;

import android.content.Context;

import com.taldalia.sdk.SDKParams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the channel config from the assets once; later calls return what was read.
 */
public class AssetsUtils {
    private static final String CONFIG_FILE_NAME = "taldalia_channel_config.properties";
    private static AssetsUtils instance;
    private SDKParams sdkParams;

    public static AssetsUtils getInstance() {
        if (instance == null) {
            instance = new AssetsUtils();
        }
        return instance;
    }

    public SDKParams getFromAssets(Context context) throws IOException {
        if (sdkParams == null) {
            Properties properties = new Properties();
            // A UTF-8 reader keeps non-Latin values intact, which Properties.load on a raw stream
            // (read as ISO-8859-1) would not. A missing asset or read error throws and leaves the
            // cache empty, so the next call tries again.
            try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE_NAME), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            sdkParams = new SDKParams(properties);
        }
        return sdkParams;
    }
}
