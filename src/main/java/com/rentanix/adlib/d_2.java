package com.rentanix.adlib;

import android.app.Activity;
import android.os.Handler;

import com.rentanix.adlib.config.ConfigManager;

/**
 * The app's handle on one ad unit: each call goes to the unit's own entry point.
 */
public final class d_2 {
    /** Ask for the config's test ads (AdViewBase.loading) instead of live ones. */
    public boolean e_3 = false;
    final InterstitialAd ad;
    private Handler interstitialHandler;

    public d_2(String key) {
        ad = new InterstitialAd(key);
    }

    /** setup */
    public void d(Activity activity) {
        ad.setup(activity);
    }

    /** The banner's callback: 1 received, -1 failed, -2 all failed, 2 clicked. */
    public void b(Handler handler) {
        ad.setCallbackHandler(handler);
    }

    /**
     * The interstitial's callback: 1 received, -1 failed, 8528 shown, 2 clicked, 8527 closed,
     * 8526 every scheduled interstitial failed.
     */
    public void a(Handler handler) {
        interstitialHandler = handler;
        ad.workHandler = handler;
        // showNow registers it, so a shown ad reports to the caller however it became ready
        ad.uiHandler = handler;
    }

    /** start: the banner rotation in the activity's AdlibAdViewContainer. */
    public void o() {
        ad.loading = e_3;
        ad.start();
    }

    public void b(Activity activity) {
        ad.pauseAds(activity);
    }

    public void c(Activity activity) {
        ad.resumeAds(activity);
    }

    /**
     * release; the SDK's listener is released only with its activity's destroy: the pause of its
     * finishing activity still runs the exit ads (InterstitialAd.pauseAds).
     */
    public void a() {
        if (ConfigManager.getInstance().isAdListener(ad) && !((Activity) ad.context).isDestroyed()) return;
        ad.tick();
    }

    /** preload */
    public void e() {
        ad.loading = e_3;
        ad.preload(interstitialHandler);
    }

    public boolean f() {
        return ad.isAdReady();
    }

    public boolean g() {
        return ad.showNow();
    }
}
