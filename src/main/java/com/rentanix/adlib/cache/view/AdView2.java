/*
 * Hosts one ad in a FrameLayout, shown in an ImageView or an AdWebView, and reports to a caller's
 * Handler: what 1 with the view when content loads, 2 on a click, -1 on failure or timeout. The
 * nested image callback, timeout runnable and click listener all work on the shared fields loaded,
 * handled and resultHandler. Failure paths send -1, clear resultHandler and call release, so later
 * callbacks stay silent. Attaching sends the impression request; detaching releases everything.
 */
package com.rentanix.adlib.cache.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.cache.view2.AdWebView;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.data.AdData;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.log.HttpRequestTask;

import android.graphics.Bitmap;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;
import com.rentanix.adlib.imageloader.core.assist.FailReason;
public final class AdView2 extends FrameLayout {

	/**
	 * Set by a finished page or a non-null bitmap; the timeout task reports failure only while it
	 * is false.
	 */
	public boolean loaded = false;

	public ImageView imageView = null;

	public AdWebView webView = null;
	private Handler timeoutHandler = null;

	public AdData ad = null;

	String placement = null;
	/**
	 * Null until setHandler; failure paths null it again so a late load or timeout sends nothing.
	 */
	Handler resultHandler = null;
	/**
	 * Set on the first click so message 2 goes out at most once per view, whether from the web
	 * view, a popup window or the click listener.
	 */
	boolean handled = false;

	public AdView2(Context context, String placement) {
		super(context);

		this.placement = placement;
	}

	/**
	 * Clears queued timeout work and both content views; exceptions from cancelling or destroying
	 * are swallowed, so the fields are still nulled and the children removed. A second call finds
	 * both fields null and only repeats removeAllViews.
	 */
	void release() {

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}

		try {
			if (imageView != null) {
				ConfigManager.getInstance().cancelImage(imageView);
				ConfigManager.getInstance().destroyView(imageView);
			}

			if (webView != null) {
				webView.stopLoading();
				ConfigManager.getInstance().destroyView(webView);
			}
		} catch (Exception e) {

		}

		if (imageView != null) {
			imageView.clearFocus();
			imageView = null;
		}

		if (webView != null) {
			webView.clearFocus();
			webView = null;

		}

		removeAllViews();
	}

	public final String getBgColor() {
		if (ad != null) {
			return ad.bgColor;
		}
		return null;
	}

	/**
	 * Returns a new full-size view that is not stored in imageView, so the caller must assign and
	 * add it; Color.parseColor throws IllegalArgumentException on a malformed colour string.
	 */
	public final ImageView getImageView() {

		ImageView iv = new ImageView(getContext());
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setVisibility(View.VISIBLE);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

		if (ad != null && ad.bgColor != null) {
			iv.setBackgroundColor(Color.parseColor(ad.bgColor));
		}

		return iv;
	}

	/**
	 * Builds a full-size web view, transparent unless the ad gives a colour, without scroll bars,
	 * fitted to the page width, and with universal file URL access turned off from Jelly Bean on.
	 */
	public final AdWebView getWebView() {

		AdWebView wv = new AdWebView(getContext());

		wv.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		wv.setBackgroundColor(Color.TRANSPARENT);

		if (ad != null && ad.bgColor != null) {
			wv.setBackgroundColor(Color.parseColor(ad.bgColor));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		// Needed for onCreateWindow below to be called when the ad page opens a new window.
		wv.getSettings().setSupportMultipleWindows(true);
		wv.getSettings().setDefaultTextEncodingName("utf-8");

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		wv.setWebViewClient(new AdWebViewClient());
		
		wv.setWebChromeClient(new WebChromeClient() {  
			
			// A new window gets a throwaway WebView passed back through the WebViewTransport;
			// instead of loading, its navigation destroys it, opens the URL with launchUrl and
			// counts as a click.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				 WebView newWebView = new WebView(AdView2.this.getContext());
				 newWebView.setWebViewClient(new WebViewClient() {
					 public boolean shouldOverrideUrlLoading(WebView view, String url) {

							AdLogger.getInstance().logDebug(getClass(),
									"shouldOverrideUrlLoading - url:" + url);

							try {
								if (view != null) {
									view.stopLoading();
									view.destroy();
								}

								ConfigManager.getInstance().launchUrl(
										AdView2.this.getContext(), url, AdView2.this.placement);

								// 2: ad clicked, reported once
								if (resultHandler != null && !handled) {
									handled = true;
									resultHandler.sendMessage(Message.obtain(
											resultHandler, 2));
								}

							} catch (Exception e) {

							}

							return true;
						}
				 });
				 
				 WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj; 
				 transport.setWebView(newWebView);
				 resultMsg.sendToTarget();
				 
				 return true;  
			  } 

		});
		
		return wv;
	}

	/**
	 * Reports each finished page as loaded and turns every navigation the page starts into a
	 * click.
	 */
	final class AdWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			AdLogger.getInstance().logDebug(getClass(),
					"[onPageFinished] url:" + url);

			loaded = true;

			// 1: ad loaded
			if (resultHandler != null) {
				resultHandler.sendMessage(Message.obtain(resultHandler,
						1, AdView2.this));
			}
		}

		/**
		 * Returning true keeps the web view from loading url; launchUrl opens it instead.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			AdLogger.getInstance().logInfo(getClass(),
					"[shouldOverrideUrlLoading] url:" + url);

			try {
				if (view != null) {
					view.stopLoading();
				}

				ConfigManager.getInstance().launchUrl(AdView2.this.getContext(),
						url, AdView2.this.placement);

				if (resultHandler != null && !handled) {
					handled = true;
					resultHandler.sendMessage(Message.obtain(resultHandler,
							2));
				}

			} catch (Exception e) {

			}

			return true;
		}
	}

	/**
	 * Every attach, re-attaches included, sends the impression GET again when impressionUrl is
	 * set; errors are ignored and the attach goes on.
	 */
	@Override
	protected void onAttachedToWindow() {
		try {
			if (ad != null && ad.impressionUrl != null) {
				(new HttpRequestTask()).execute(ad.impressionUrl, null,
						HttpRequestTask.HttpMethod.GET);
			}
		} catch (Exception e) {
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {

		// The content views are released here, so a detached view needs new content before reuse.
		release();

		super.onDetachedFromWindow();
	}

	/**
	 * Set this before content loads; outcomes that occur while it is null are not reported.
	 */
	public final void setHandler(Handler handler) {
		resultHandler = handler;
	}

    /**
     * A non-null bitmap marks the view loaded and sends 1; cancellation, failure or a null bitmap
     * send -1 and release the view.
     */
    public static final class AdView2ImageCallback
      implements ImageCallback
    {
      final AdView2 adView;

      public AdView2ImageCallback(AdView2 adView)
      {
        this.adView = adView;
      }

      public void onLoadingStarted()
      {
      }

      public void onLoadingCancelled(String imageUri)
      {
        AdLogger.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
        // -1: ad failed to load
        if (this.adView.resultHandler != null)
        {
          this.adView.resultHandler.sendMessage(Message.obtain(this.adView.resultHandler, -1));
        }
        // Nulled only after sending, so the caller hears this failure but nothing later.
        this.adView.resultHandler = null;
        this.adView.release();
      }

      public void onLoadingComplete(String imageUri, Bitmap loadedImage)
      {
        AdLogger.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
        // A completed load with a null bitmap is handled like a failure.
        if (loadedImage != null)
        {
          this.adView.loaded = true;
          if (this.adView.resultHandler != null)
          {
            this.adView.resultHandler.sendMessage(Message.obtain(this.adView.resultHandler, 1, this.adView));
          }
          return;
        }
        if (this.adView.resultHandler != null)
        {
          this.adView.resultHandler.sendMessage(Message.obtain(this.adView.resultHandler, -1));
        }
        this.adView.resultHandler = null;
        this.adView.release();
      }

      public void onLoadingFailed(String imageUri, FailReason failReason)
      {
        AdLogger.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.type);
        if (this.adView.resultHandler != null)
        {
          this.adView.resultHandler.sendMessage(Message.obtain(this.adView.resultHandler, -1));
        }
        this.adView.resultHandler = null;
        this.adView.release();
      }
    }

    /**
     * Does nothing if the ad has already loaded when it runs.
     */
    public static final class AdView2TimeoutTask
      implements Runnable
    {
      final AdView2 adView;

      public AdView2TimeoutTask(AdView2 adView)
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
            this.adView.resultHandler.sendMessage(Message.obtain(this.adView.resultHandler, -1));
          }
          this.adView.resultHandler = null;
          this.adView.release();
        }
      }
    }

    /**
     * Opens the ad's clickUrl for this placement on every click, so ad must be set; message 2 is
     * sent only on the first.
     */
    public static final class AdView2ClickListener
      implements View.OnClickListener
    {
      final AdView2 adView;

      public AdView2ClickListener(AdView2 adView)
      {
        this.adView = adView;
      }

      public void onClick(View v)
      {
        ConfigManager.getInstance().launchUrl(this.adView.getContext(), this.adView.ad.clickUrl, this.adView.placement);
        if ((this.adView.resultHandler != null) && (!this.adView.handled))
        {
          this.adView.handled = true;
          this.adView.resultHandler.sendMessage(Message.obtain(this.adView.resultHandler, 2));
        }
      }
    }
}
