package com.rentanix.adlib.b.b.e;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The image view an image is displayed in, held weakly so a dropped view can be collected.
 */
public final class ImageViewAware {
    private final WeakReference<ImageView> view;

    public ImageViewAware(ImageView view) {
        this.view = new WeakReference<ImageView>(view);
    }

    public ImageView getView() {
        return view.get();
    }
}
