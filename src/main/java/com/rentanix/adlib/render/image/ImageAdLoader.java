/*
 * Requests one ad through an AdLoader and renders the returned JSON into a view, reporting
 * failures to a Handler. The constructor wires the loader's listener, and startLoad then asks for
 * the product and size given at construction. On success, if imageLayout is null it builds a new
 * full-size transparent content view showing either an image (type 1) or HTML markup; otherwise it
 * fills imageLayout from the img, imp and clk fields of the "ad" object. Failures reach the
 * handler as message what -1. The handler, mediaKey and imageLayout fields are read when the
 * listener fires, so they must be set before the result arrives.
 */
package com.rentanix.adlib.render.image;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.cache.AdLoadListener;
import com.rentanix.adlib.AdView2;
import com.rentanix.adlib.AdView2ImageListener;
import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.cache.AdLoader;
import com.rentanix.adlib.cache.view.AdView2.AdView2ClickListener;
import com.rentanix.adlib.cache.view.AdView2.AdView2ImageCallback;
import com.rentanix.adlib.cache.view.AdView2.AdView2TimeoutTask;
import com.rentanix.adlib.data.AdData;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.config.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageAdLoader {
	public AdViewBase config;
	public Context context;

	private int product;
	private int width;
	private int height;
	private boolean preload;

	public String mediaKey;
	public boolean loading = false;
	/**
	 * Receives the -1 failure messages and is passed to a newly built content view; while null,
	 * failures are only reflected in the loading flag.
	 */
	public Handler handler = null;
	AdLoadListener controller = null;
	public com.rentanix.adlib.cache.view.AdView2 contentView = null;


	public AdView2 imageLayout = null;

	public AdLoader loader;

	public ImageAdLoader(Context context, AdViewBase config, int product, int width, int height, boolean preload) {
		this.context = context;
		this.config = config;
		this.product = product;
		this.width = width;
		this.height = height;
		this.preload = preload;

		loader = new AdLoader(context);
		// houseAd mirrors preload here and is set again in startLoad before every request.
		loader.houseAd = preload;
		loader.adListener = new com.rentanix.adlib.cache.AdLoadListener() {
			@Override
			public final void onStatus(int statusCode) {
				// Any status reported by the loader is treated as a failure, whatever its code.
				AdLogger.getInstance().logInfo(this.getClass(), "DI-onError:" + statusCode);

				notifyFailure();
			}

			@Override
			public final void onLoaded(JSONObject ad) {
				try {
					AdLogger.getInstance().logInfo(this.getClass(), "DI-onAdsLoaded:" + ad.toString());
					loading = false;

					try {

						AdData adData = new AdData(ad);

						// With no caller-supplied imageLayout, a fresh content view is built from
						// the parsed AdData; otherwise the existing layout is filled from the raw
						// JSON fields.
						if(imageLayout == null){
							contentView = new com.rentanix.adlib.cache.view.AdView2(ImageAdLoader.this.context, mediaKey);
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							params.gravity = Gravity.CENTER;
							contentView.setLayoutParams(params);
							contentView.setBackgroundColor(Color.TRANSPARENT);
							contentView.setHandler(handler);
							com.rentanix.adlib.cache.view.AdView2 view = contentView;
							// Rendering errors here are only printed: the click listener is still
							// attached and no failure message is sent.
							try {
								view.ad = adData;
								if (view.ad.type == 1) {
									// image ad: load the picture into the view's image view
									view.imageView = view.getImageView();
									if (view.imageView != null) {
										view.addView(view.imageView);
										ConfigManager.getInstance();
										ConfigManager.loadImage(view.ad.imageUrl, view.imageView, new AdView2ImageCallback(view));
									}
								} else {
									// markup ad: render the HTML in a web view
									view.loaded = false;
									view.webView = view.getWebView();
									view.addView(view.webView);
									view.webView.loadDataWithBaseURL("", view.ad.html, "text/html", "utf-8", null);
									// AdView2TimeoutTask runs 500 ms after the markup is handed to the
									// web view.
									view.webView.postDelayed(new AdView2TimeoutTask(view), 500L);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							view.setOnClickListener(new AdView2ClickListener(view));
							// Returning here skips the imageLayout branch; the new view is left in
							// contentView for the caller to pick up.
							return;
						}else{
							imageLayout.setBackgroundColor(Color.TRANSPARENT);
							imageLayout.setBgColor(adData.bgColor);
							AdView2 layout = imageLayout;
							try {
								// Each getJSONObject or getString call throws JSONException on a
								// missing key; the catch below only prints it, so fields assigned
								// before the missing key stay set.
								layout.imageUrl = ad.getJSONObject("ad").getString("img");
								layout.impressionUrl = ad.getJSONObject("ad").getString("imp");
								layout.clickUrl = ad.getJSONObject("ad").getString("clk");
								layout.imageView = layout.getImageView();
								if (layout.imageView != null) {
									layout.addView(layout.imageView);
									ConfigManager.getInstance();
									ConfigManager.loadImage(layout.imageUrl, layout.imageView, new AdView2ImageListener(layout));
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							if(imageLayout.adLoaded){
								if(controller != null) return;
							} else {
								// new Handler() binds to the calling thread's Looper and throws on
								// a thread without one; that exception lands in the catch below,
								// which sends -1.
								Handler mhandler = new Handler();
								Runnable mrun = new Runnable() {
									@Override
				                    public void run() {
										if(!imageLayout.adLoaded){
											AdLogger.getInstance().logDebug(this.getClass(), "Imageview loading time is delayed.");
										}
				                    }
				   		        };

				   		        // After 500 ms this only logs a debug line if the image has still
				   		        // not loaded; no failure is reported.
				   		        mhandler.postDelayed(mrun, 500);
							}
						}
					} catch (Exception ex) {
						AdLogger.getInstance().logException(ImageAdLoader.this.getClass(), ex);
                        // This failure message carries no object, unlike the "ADLIBr" one from
                        // notifyFailure, and leaves loading as already cleared above.
                        if (handler != null) handler.sendMessage(Message.obtain(handler, -1));
						return;
					}


				} catch (Exception ex) {
					AdLogger.getInstance().logException(this.getClass(), ex);
					notifyFailure();
				}

			}

		};
	}

	public final void startLoad() {
		try {
			loader.houseAd = preload;
			// Exceptions thrown synchronously by load produce the same failure message as errors
			// from the listener.
			loader.load(product,width,height);
		} catch (Exception ex) {
			AdLogger.getInstance().logException(this.getClass(), ex);

			notifyFailure();
		}
	}

	/**
	 * Clears loading and posts what -1 with "ADLIBr" to the handler, if one is set.
	 */
	public final void notifyFailure() {
		loading = false;
		if (handler != null) handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
	}

}
