package com.rentanix.adlib.config;

import android.content.Context;

import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.render.interstitial.InterstitialActivityRequest;
import com.rentanix.adlib.log.AdLogger;

public final class ConfigManager$5 implements Runnable {

    final ConfigManager configManager;
    final Context context;
    final AdViewBase adListener;

    public ConfigManager$5(ConfigManager configManager, Context context, AdViewBase adListener) {
        this.configManager = configManager;
        this.context = context;
        this.adListener = adListener;
    }

    @Override
    public void run() {
        configManager.pendingStart = false;
        InterstitialActivityRequest request = new InterstitialActivityRequest(context, adListener, false, true);

        // The placement settings and tryNext() apply only if the new request does not already
        // report loading.
        if (!request.loading) {
            request.loading = true;
            request.isFull = true;
            request.allowBack = true;
            request.position = "@start";
            request.tryNext();
        }

        AdLogger.getInstance().logDebug(getClass(), "showStartIntersitialAd");
    }
}
