package com.rentanix.adlib.manager;

/**
 * Released and dropped by ConfigManager.reset; no file gives it anything to hold.
 */
public final class AdManager {
    public static AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    public void release() {
    }
}
