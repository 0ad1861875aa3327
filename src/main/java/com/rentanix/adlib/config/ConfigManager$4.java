package com.rentanix.adlib.config;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.InterstitialAd;
import com.rentanix.adlib.log.AdLogger;

public final class ConfigManager$4 extends Handler {

    final ConfigManager configManager;
    final AdViewBase adListener;
    final Context context;

    public ConfigManager$4(ConfigManager configManager, AdViewBase adListener, Context context) {
        this.configManager = configManager;
        this.adListener = adListener;
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 10:	// start
                boolean shown = ((InterstitialAd)adListener).showIfAvailable(context, "@start");
                AdLogger.getInstance().logDebug(getClass(), "showStartDialog : " + shown);
                break;
        }
    }
}
