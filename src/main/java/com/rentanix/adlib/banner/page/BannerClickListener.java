/*
 * Opens the ad's click URL through ConfigManager.launchUrl together with the page's landing URL.
 * Only when the launch returns true and the page's clicked flag is unset does it set the flag and
 * call onAdClicked, so repeated clicks count once until onResume resets the flag.
 */
package com.rentanix.adlib.banner.page;

import android.view.View;

import com.rentanix.adlib.config.ConfigManager;

public final class BannerClickListener implements View.OnClickListener {
    final BannerPageView pageView;
    final String url;

    public BannerClickListener(BannerPageView pageView, String url) {
        this.pageView = pageView;
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (ConfigManager.getInstance().launchUrl(pageView.context, this.url, pageView.landingUrl))
                if (!pageView.clicked) {
                    pageView.clicked = true;
                    pageView.parent.onAdClicked();
                }
        } catch (Exception localException) {
        }
    }
}
