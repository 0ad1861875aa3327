package com.rentanix.adlib.imageloader.core.listener;

import android.graphics.Bitmap;

import com.rentanix.adlib.imageloader.core.assist.FailReason;

/**
 * Told by the image loader, on the main thread, how one display request went.
 */
public interface ImageCallback {
    void onLoadingStarted();

    void onLoadingCancelled(String imageUri);

    void onLoadingComplete(String imageUri, Bitmap loadedImage);

    void onLoadingFailed(String imageUri, FailReason failReason);
}
