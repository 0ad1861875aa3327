package com.rentanix.adlib.cache.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.rentanix.adlib.config.ConfigManager;

public final class AdView2$3
  implements View.OnClickListener
{
  final AdView2 adView;

  public AdView2$3(AdView2 adView)
  {
    this.adView = adView;
  }

  /**
   * Opens ad.clickUrl, so ad must be set. The click is reported only once, shared with the web
   * view paths through handled.
   */
  public void onClick(View paramView)
  {
    ConfigManager.getInstance().launchUrl(this.adView.getContext(), this.adView.ad.clickUrl, this.adView.placement);
    if ((this.adView.resultHandler != null) && (!this.adView.handled))
    {
      this.adView.handled = true;
      Handler localHandler = this.adView.resultHandler;
      localHandler.sendMessage(Message.obtain(localHandler, 2));
    }
  }
}
