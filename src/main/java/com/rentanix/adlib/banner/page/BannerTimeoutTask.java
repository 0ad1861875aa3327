/*
 * Posted by BannerView to run 4000 ms after the HTML load starts. If the page's web view is gone
 * or has not yet been made visible by onPageFinished, it fails the page so the next ad code is
 * tried.
 */
package com.rentanix.adlib.banner.page;

import android.view.View;

import com.rentanix.adlib.log.AdLogger;

public final class BannerTimeoutTask implements Runnable {
    final BannerPageView pageView;

    public BannerTimeoutTask(BannerPageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public final void run() {
        if (pageView.webViewRef == null || pageView.webViewRef.get() == null || pageView.webViewRef.get().getVisibility() != View.VISIBLE) {
            AdLogger.getInstance().logDebug(this.getClass(), "Webview loading time is delayed.");
            pageView.onFailed();
        }
    }
}
