package com.rentanix.adlib.b.a.a.b;

import com.rentanix.adlib.config.ConfigManager;

/**
 * Names a cached image file after the MD5 of its URI.
 */
public class FileNameGenerator {
    public String generate(String uri) {
        return ConfigManager.md5(uri);
    }
}
