package com.rentanix.adlib.cache.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.image.loader.callback.ImageCallback;
import com.rentanix.adlib.image.loader.reason.FailReason;
import com.rentanix.adlib.log.AdLogger;

/**
 * Image load callback. Success reports what 1 with the view. Cancellation, failure or a null
 * bitmap report -1 and release the view.
 */
public final class AdView2$1
  implements ImageCallback
{
  final AdView2 adView;

  public AdView2$1(AdView2 adView)
  {
    this.adView = adView;
  }

  public void onLoadingStarted()
  {
  }

  public void onLoadingCancelled(String paramString)
  {
    AdLogger.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + paramString);
    // -1: ad failed to load
    if (this.adView.resultHandler != null)
    {
      Handler localHandler = this.adView.resultHandler;
      localHandler.sendMessage(Message.obtain(localHandler, -1));
    }
    // Clearing resultHandler stops any later timeout or click from reporting for this view.
    this.adView.resultHandler = null;
    this.adView.release();
  }

  public void onLoadingComplete(String paramString, Bitmap paramBitmap)
  {
    AdLogger.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + paramString + ", loadedImage : " + paramBitmap);
    // A completed load with a null bitmap is treated as a failure.
    if (paramBitmap != null)
    {
      // Set before reporting so the timeout runnable sees the ad as loaded.
      this.adView.loaded = true;
      if (this.adView.resultHandler != null)
      {
        AdView2 localAdView = this.adView;
        localAdView.resultHandler.sendMessage(Message.obtain(localAdView.resultHandler, 1, this.adView));
      }
      return;
    }
    if (this.adView.resultHandler != null)
    {
      Handler localHandler = this.adView.resultHandler;
      localHandler.sendMessage(Message.obtain(localHandler, -1));
    }
    this.adView.resultHandler = null;
    this.adView.release();
  }

  public void onLoadingFailed(String paramString, FailReason paramFailReason)
  {
    AdLogger.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + paramString + ", failReason : " + paramFailReason.type);
    if (this.adView.resultHandler != null)
    {
      Handler localHandler = this.adView.resultHandler;
      localHandler.sendMessage(Message.obtain(localHandler, -1));
    }
    this.adView.resultHandler = null;
    this.adView.release();
  }
}
