package com.rentanix.adlib;

import com.rentanix.adlib.config.ConfigManager;

/**
 * The device id used when no advertising id is available: 32 hex digits, made once and kept.
 */
public final class DefaultIds {
    private static DefaultIds instance;
    public String randomUUID = null;

    public static DefaultIds getInstance() {
        if (instance == null) instance = new DefaultIds();
        return instance;
    }

    public static String md5(String value) {
        return ConfigManager.md5(value);
    }
}
