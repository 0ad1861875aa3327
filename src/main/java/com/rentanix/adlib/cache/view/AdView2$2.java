package com.rentanix.adlib.cache.view;

import android.os.Handler;
import android.os.Message;

/**
 * Load timeout: if neither the image nor the page finished, report -1, stop further reports and
 * release the view.
 */
public final class AdView2$2
  implements Runnable
{
  final AdView2 adView;

  public AdView2$2(AdView2 adView)
  {
    this.adView = adView;
  }

  public void run()
  {
    // report a failure if the ad has not finished loading
    if (!this.adView.loaded)
    {
      if (this.adView.resultHandler != null)
      {
        Handler localHandler = this.adView.resultHandler;
        localHandler.sendMessage(Message.obtain(localHandler, -1));
      }
      this.adView.resultHandler = null;
      this.adView.release();
    }
  }
}
