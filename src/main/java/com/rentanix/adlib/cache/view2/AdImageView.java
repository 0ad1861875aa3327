/*
 * Shows the image of one AdData, which is fetched through ConfigManager.loadImage when asked for,
 * and sends the ad's impression request each time the view is attached to a window. Both actions
 * do nothing when the view was built with a null ad.
 */
package com.rentanix.adlib.cache.view2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.rentanix.adlib.data.AdData;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.log.HttpRequestTask;

@SuppressLint("NewApi")
public final class AdImageView extends ImageView {
    private AdData ad = null;

    public AdImageView(Context context, AdData ad) {
        super(context);

        this.ad = ad;
    }

    /**
     * Returns at once when the ad is null, and the callback is then never invoked; otherwise the
     * image result arrives through the callback.
     */
    public final void loadImage(ImageCallback callback) {
        if (ad != null) {
            ConfigManager.getInstance();
            ConfigManager.loadImage(ad.imageUrl, this, callback);
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        // Every attach fires a GET to impressionUrl, so re-attaching the same view sends it again.
        // Failures are ignored and never block the attach.
        try {
            if (ad != null) {
                if(ad.impressionUrl != null) {
                    HttpRequestTask task = new HttpRequestTask();
                    task.execute(ad.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
                }
            }
        } catch (Exception e) {}
        super.onAttachedToWindow();
    }
}
