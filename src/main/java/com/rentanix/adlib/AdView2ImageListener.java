/*
 * Image-load callback tied to one AdView2: a non-null bitmap sets the view's adLoaded flag, while
 * a null bitmap or a load failure tears the ad image down. Teardown cancels and destroys the
 * view's imageView through ConfigManager, drops that reference and removes every child of the ad
 * view, leaving it empty. Start and cancel events only log or do nothing, so a cancelled load
 * leaves the view as it was.
 */
package com.rentanix.adlib;

import android.graphics.Bitmap;

import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.imageloader.core.assist.FailReason;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;
import com.rentanix.adlib.log.AdLogger;

/**
 * Marks the ad as loaded when its image arrives, otherwise clears the image.
 */
public final class AdView2ImageListener implements ImageCallback {
    /**
     * The one view whose fields this callback updates; fixed at construction.
     */
    final AdView2 adView;

    public AdView2ImageListener(AdView2 adView) {
        this.adView = adView;
    }

    @Override
    public final void onLoadingStarted() {
    }

    @Override
    public final void onLoadingCancelled(final String imageUri) {
        AdLogger.getInstance().logDebug(getClass(),
                "onLoadingCancelled - imagUri : " + imageUri);
    }

    @Override
    public final void onLoadingComplete(final String imageUri, final Bitmap loadedImage) {
        AdLogger.getInstance().logDebug(
                getClass(),
                "onLoadingComplete - imagUri : " + imageUri
                        + ", loadedImage : " + loadedImage);
        // A completed load with a null bitmap counts as a failure and falls through to the same
        // teardown as onLoadingFailed.
        if (loadedImage != null) {
            adView.adLoaded = true;

            // Returning here keeps the image and children in place for a good bitmap.
            return;

        }

        // Exceptions from cancel or destroy are swallowed so the reference is still cleared and
        // the children still removed.
        try {
            if (adView.imageView != null) {
                ConfigManager.getInstance().cancelImage(adView.imageView);
                ConfigManager.getInstance().destroyView(adView.imageView);
            }
        } catch (Exception e) {
            // Ignore
        }

        if (adView.imageView != null) {
            adView.imageView.clearFocus();
            adView.imageView = null;
        }

        // Runs even when imageView was already null, so the ad view is always left with no
        // children.
        adView.removeAllViews();
    }

    @Override
    public final void onLoadingFailed(final String imageUri,
                        FailReason failReason) {
        // failReason must be non-null, since its type is read before any teardown happens.
        AdLogger.getInstance().logDebug(
                getClass(),
                "onLoadingFailed - imagUri : " + imageUri
                        + ", failReason : " + failReason.type);

        try {
            if (adView.imageView != null) {
                ConfigManager.getInstance().cancelImage(adView.imageView);
                ConfigManager.getInstance().destroyView(adView.imageView);
            }
        } catch (Exception e) {
            // Ignore
        }

        if (adView.imageView != null) {
            adView.imageView.clearFocus();
            adView.imageView = null;
        }

        adView.removeAllViews();
    }
}
