package com.rentanix.adlib.config;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdViewBase;

/**
 * Answers what=-1 by requesting the config again as a retry with no result handler, so nothing
 * reports the retry's outcome. Other message codes are ignored.
 */
public final class ConfigManager$3 extends Handler {

    final ConfigManager configManager;
    final Context context;
    final String mediaKey;
    final AdViewBase adListener;

    public ConfigManager$3(ConfigManager configManager, Context context, String mediaKey, AdViewBase adListener) {
        this.configManager = configManager;
        this.context = context;
        this.mediaKey = mediaKey;
        this.adListener = adListener;
    }

    @Override
    public void handleMessage(Message msg)	{
        switch (msg.what) {
            case -1: // Retry
                ConfigManager.getInstance().requestConfig(context, mediaKey, adListener, null, true);
                break;
        }
    }
}
