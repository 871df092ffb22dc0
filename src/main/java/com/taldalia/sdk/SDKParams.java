/*
 * A read-only view over Properties: contains tests whether a key is present, and getString returns
 * the raw value with no trimming or defaults.
 */
package com.taldalia.sdk;

import java.util.Properties;

/**
 * The channel config read from the assets.
 */
public class SDKParams {
    private final Properties properties;

    public SDKParams(Properties properties) {
        this.properties = properties;
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return properties.getProperty(key);
    }

    public boolean contains(String key) {
        return properties.containsKey(key);
    }
}
