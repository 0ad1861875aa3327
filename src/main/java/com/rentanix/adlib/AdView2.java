/*
 * An ad container view that holds the ad's click, impression and image URLs, sends an impression
 * request when attached to a window and stops its controller when detached. Click URLs are built
 * through the ConfigManager singleton from the stored click URL and key. AdView2ImageListener
 * writes the adLoaded and imageView fields as the ad image loads, so both depend on that
 * callback's outcome.
 */
package com.rentanix.adlib;

import com.rentanix.adlib.cache.AdLoadListener;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.log.HttpRequestTask;

public final class AdView2 extends FrameLayout {

    /**
     * Keeps the context because getImageView and getClickUrl need it after construction.
     */
    protected AdView2(Context context) {
        super(context);
        this.context = context;
    }

    public final void setTestMode(boolean test) {
        controller.testMode = test;
    }

    public final void setBgColor(String color) {
        this.bgColor = color;
    }

    public final String getBgColor() {
        return bgColor;
    }

    public final String getAdlibKey() {
        return adlibKey;
    }

    public final void setAdListener(AdLoadListener adListener) {
        this.adListener = adListener;
    }

    /**
     * AdView2ImageListener sets this to null and removes it from the frame when the image load
     * fails or yields no bitmap.
     */
    public ImageView imageView;

    public final ImageView getImageView() {
        // Each call builds a new view that fills this frame and is stretched by FIT_XY to its full
        // size, ignoring aspect ratio; the result is not stored in the imageView field.
        ImageView imageView = new ImageView(this.context);
        FrameLayout.LayoutParams layoutParams;
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(View.VISIBLE);

        return imageView;
    }

    public final String getClickUrl() {
        // Hands the raw clickUrl and key to ConfigManager, which builds the landing URL.
        return ConfigManager.getInstance().buildLandingUrl(context, clickUrl, adlibKey);
    }

    private AdLoadListener adListener;

    private Context context;

    public String clickUrl;
    private String adlibKey;
    private String bgColor;
    public String impressionUrl;

    @Override
    protected final void onAttachedToWindow() {
        try {
            // Sends one impression GET on each attach, so re-attaching the same view sends it
            // again; any exception is swallowed so the super call always runs.
            if (this.impressionUrl != null) {
                new HttpRequestTask().execute(this.impressionUrl, null,
                        HttpRequestTask.HttpMethod.GET);
            }
        } catch (Exception e) {
            // Ignore
        }
        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        // The controller is stopped on every detach.
        if (this.controller != null) {
            this.controller.stop();
        }
        super.onDetachedFromWindow();
    }

    /**
     * AdView2ImageListener sets this to true once a non-null bitmap arrives.
     */
    public boolean adLoaded;

    public String imageUrl;

    /**
     * Created with the view, so setTestMode can set its flag before the view is attached.
     */
    private AdController controller = new AdController();

}
