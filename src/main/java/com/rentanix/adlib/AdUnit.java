package com.rentanix.adlib;

import android.app.Activity;
import android.os.Handler;

import com.rentanix.adlib.config.ConfigManager;

/**
 * The app's handle on one ad unit: each call goes to the unit's own entry point.
 */
public final class AdUnit {
    /** Ask for the config's test ads (AdViewBase.testMode) instead of live ones. */
    public boolean testMode = false;
    final InterstitialAd ad;
    private Handler interstitialHandler;

    public AdUnit(String key) {
        ad = new InterstitialAd(key);
    }

    public void setup(Activity activity) {
        ad.setup(activity);
    }

    /** The banner's callback: 1 received, -1 failed, -2 all failed, 2 clicked. */
    public void setBannerHandler(Handler handler) {
        ad.setCallbackHandler(handler);
    }

    /**
     * The interstitial's callback: 1 received, -1 failed, 8528 shown, 2 clicked, 8527 closed,
     * 8526 every scheduled interstitial failed.
     */
    public void setInterstitialHandler(Handler handler) {
        interstitialHandler = handler;
        ad.workHandler = handler;
        // showNow registers it, so a shown ad reports to the caller however it became ready
        ad.uiHandler = handler;
    }

    /** Starts the banner rotation in the activity's AdlibAdViewContainer. */
    public void start() {
        ad.testMode = testMode;
        ad.start();
    }

    public void pause(Activity activity) {
        ad.pauseAds(activity);
    }

    public void resume(Activity activity) {
        ad.resumeAds(activity);
    }

    /**
     * The SDK's listener is released only with its activity's destroy: the pause of its
     * finishing activity still runs the exit ads (InterstitialAd.pauseAds).
     */
    public void release() {
        if (ConfigManager.getInstance().isAdListener(ad) && !((Activity) ad.context).isDestroyed()) return;
        ad.release();
    }

    public void preload() {
        ad.testMode = testMode;
        ad.preload(interstitialHandler);
    }

    public boolean isAdReady() {
        return ad.isAdReady();
    }

    public boolean showNow() {
        return ad.showNow();
    }
}
