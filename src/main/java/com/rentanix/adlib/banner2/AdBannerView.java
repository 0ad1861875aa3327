/*
 * Shows one ad inside a FrameLayout, either as HTML in a web view or as an image, sized by one of
 * several layout modes. bindAd turns a JSON object into AdData, builds the matching child view and
 * adds a progress bar above it. A layout method (layoutWithOffset or layoutToMax from outside)
 * records the mode and its inputs, and loadContent replays that mode against the current screen,
 * resizes the child and starts loading. Clicks and page navigations are handed to
 * ConfigManager.launchUrl and then to the optional click listener. Detaching from the window
 * releases the child views.
 */
package com.rentanix.adlib.banner2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adlib.data.AdData;
import com.rentanix.adlib.imageloader.core.assist.FailReason;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;
import com.rentanix.adlib.cache.view2.AdImageView;
import com.rentanix.adlib.cache.view2.AdWebView;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.log.AdLogger;

import org.json.JSONObject;

public final class AdBannerView extends FrameLayout {
	private String adSpace;
	private AdData adInfo;
	private AdWebView webView;
	private AdImageView imageView;
	private ProgressBar progressBar = null;
	private String htmlData = null;
	private Context context;
	/**
	 * Upper bounds, in dp, that computeDisplaySize clamps the content size to.
	 */
	private int defaultWidth = 320;
	private int defaultHeight = 480;
	/**
	 * Final child size in pixels, derived from contentWidth/contentHeight by computeDisplaySize or
	 * layoutByScreen.
	 */
	private int layoutWidth;
	private int layoutHeight;
	private int screenWidth;
	private int screenHeight;
	private int orientation;
	private View.OnClickListener adClickListener;
	/**
	 * Left at 0 until a layout method runs, so reapplyLayout then takes the layoutToMax branch.
	 */
	private int layoutMode ; //(0:max / 2:width,height / 3:offset / 4:parent / 5:screen / 6:match_parent)

	/**
	 * Usable area in pixels: screen size minus a margin from computeMaxSize, or the whole screen
	 * in layoutByScreen.
	 */
	private int maxWidth;
	private int maxHeight;
	private ViewGroup parentView = null;

	/**
	 * Content size in dp, before the aspect fitting in computeDisplaySize.
	 */
	private int contentWidth;
	private int contentHeight;

	/**
	 * Stored dp request replayed by layoutBySize; layoutWithOffset also writes requestWidth, which
	 * replaces any width stored for mode 2.
	 */
	private int requestWidth = 0;
	private int requestHeight = 0;

	private boolean imageLoaded = false;

	/**
	 * Offsets in dp, subtracted from the available content size in layoutWithOffset.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	private boolean fillParent = false;

	public AdBannerView(Context context, String adSpace) {
		super(context);
		this.context = context;
		this.adSpace = adSpace;
	}

	/**
	 * Converts with the device display metrics, unlike the ConfigManager conversions used
	 * elsewhere in this class.
	 */
	private int dpToPx(final int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}


	/**
	 * Caps the parent's current pixel size at the screen-derived maximum, stores it as dp, and
	 * keeps the parent so reapplyLayout can measure it again.
	 */
	private void fitToParent(ViewGroup parent){
		layoutMode = 4;
		parentView = parent;
		int pw = parent.getWidth();
		int ph = parent.getHeight();
		computeMaxSize();
		if(pw > maxWidth){
			contentWidth = ConfigManager.getInstance().pxToDp(context, maxWidth);
		}else{
			contentWidth = ConfigManager.getInstance().pxToDp(context, pw);
		}
		if(ph > maxHeight){
			contentHeight = ConfigManager.getInstance().pxToDp(context, maxHeight);
		}else{
			contentHeight = ConfigManager.getInstance().pxToDp(context, ph);
		}
		computeDisplaySize();
	}

	/**
	 * Takes a dp request, converts it to pixels to compare against maxWidth/maxHeight, then stores
	 * the smaller value back in dp.
	 */
	private void layoutBySize(final int width,final int height){
		layoutMode = 2;
		requestWidth = width;
		requestHeight = height;

		int w = ConfigManager.getInstance().dpToPx(context, width);
		int h = ConfigManager.getInstance().dpToPx(context, height);

		computeMaxSize();
		if(w > maxWidth){
			contentWidth = ConfigManager.getInstance().pxToDp(context, maxWidth);
		}else{
			contentWidth = ConfigManager.getInstance().pxToDp(context, w);
		}

		if(h > maxHeight){
			contentHeight = ConfigManager.getInstance().pxToDp(context, maxHeight);
		}else{
			contentHeight = ConfigManager.getInstance().pxToDp(context, h);
		}
		computeDisplaySize();
	}

	/**
	 * Only sets this view to MATCH_PARENT; layoutWidth/layoutHeight stay unchanged, because in
	 * mode 6 the children are built with MATCH_PARENT and loadContent does not resize them.
	 */
	private void layoutMatchParent(final boolean fill) {
		fillParent = fill;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layoutMode = 6;
	}

	/**
	 * Uses the full screen with no margin and no aspect fitting, so the ad may not keep the
	 * 320x480 ratio in this mode.
	 */
	private void layoutByScreen(){
		fillParent = false;
		layoutMode = 5;
		screenWidth = ConfigManager.getInstance().getScreenWidth(context);
		screenHeight = ConfigManager.getInstance().getScreenHeight(context);
		orientation = context.getResources().getConfiguration().orientation;

		maxWidth = screenWidth;
		maxHeight = screenHeight;
		contentWidth = ConfigManager.getInstance().pxToDp(context, maxWidth);
		contentHeight = ConfigManager.getInstance().pxToDp(context, maxHeight);
		layoutWidth = dpToPx(contentWidth);
		layoutHeight = dpToPx(contentHeight);
	}


	/**
	 * Margins go by tier: a 1080-wide, 1920-high screen gives maxWidth 1080-80=1000 and maxHeight
	 * 1920-100=1820; a 600-wide screen gives 600-25=575. Also refreshes orientation, which
	 * computeDisplaySize reads.
	 */
	private void computeMaxSize(){
		screenWidth = ConfigManager.getInstance().getScreenWidth(context);
		screenHeight = ConfigManager.getInstance().getScreenHeight(context);
		orientation = context.getResources().getConfiguration().orientation;

		int marginWidth = 0;
		int marginHeight = 0;
		if (screenWidth >= 1000) {
			marginWidth = 80;
		} else if (screenWidth >= 700) {
			marginWidth = 50;
		} else {
			marginWidth = 25;
		}
		maxWidth = (screenWidth
				- marginWidth);
		if (screenHeight >= 1000) {
			marginHeight = 100;
		} else if (screenHeight >= 700) {
			marginHeight = 70;
		} else {
			marginHeight = 40;
		}
		maxHeight = (screenHeight
				- marginHeight);
	}

	// Fits the content size to the 320x480 ratio and converts it to pixels
	private void computeDisplaySize(){
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Offset mode keeps both bounds: width 300 and height 400 give a scaled height of 450,
			// which exceeds 400, so the width becomes 400/480*320=266 and the height stays 400.
			if(layoutMode == 3){
				int scaledHeight = (int) ((float) (contentWidth)
						/ (float) 320 * 480);
				if (scaledHeight > contentHeight) {
					int resultWidth = (int) ((float) contentHeight
							/ (float) 480 * 320);
					if (resultWidth > defaultWidth)
						resultWidth = defaultWidth;
					contentWidth = resultWidth;
				} else {
					contentHeight = scaledHeight;
				}
			}else {
				// Other portrait modes take the height from the width: 300 gives 450; 360 gives
				// 540, which exceeds 480, so both values are clamped to 320x480.
				contentHeight = (int) ((float) contentWidth / 320.0f * 480);
				if(contentHeight > defaultHeight){
					contentHeight = defaultHeight;
					contentWidth = defaultWidth;
				}
			}
		}else{
			// Landscape offset mode leaves both dp values as computed.
			if(layoutMode != 3) {
				if (fillParent == false) {
					// Height drives width here: 300 dp high gives 200 dp wide, capped at 320.
					contentWidth = (int) ((float) contentHeight / 480.0f * 320);
					if(contentWidth > defaultWidth)
						contentWidth = defaultWidth;
				} else {
					contentHeight = (int) ((float) contentWidth / 320.0f * 480);
					if(contentHeight > defaultHeight){
						contentHeight = defaultHeight;
						contentWidth = defaultWidth;
					}
				}
			}
		}
		layoutWidth = dpToPx(contentWidth);
		layoutHeight = dpToPx(contentHeight);
	}

	/**
	 * Replays the last layout mode with its stored inputs, so the sizes follow the current screen
	 * size and orientation each time loadContent runs.
	 */
	private void reapplyLayout(){
		switch(layoutMode){
		case 0 : layoutToMax(fillParent);
					break;
		case 2 : layoutBySize(requestWidth,requestHeight);
					break;
		case 3 : layoutWithOffset(offsetX, offsetY);
					break;
		case 4 : fitToParent(parentView);
					break;
		case 5 : layoutByScreen();
					break;
		case 6 : layoutMatchParent(fillParent);
			break;
		}
	}


	private AdImageView getImageView() {
		AdImageView imageView = new AdImageView(getContext(),adInfo);
		FrameLayout.LayoutParams params;
		if(layoutMode == 6){
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}else{
			params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
		}

		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		// Color.parseColor throws on a malformed string; inside bindAd this makes bindAd return
		// false.
		if(adInfo.bgColor != null){
			imageView.setBackgroundColor(Color.parseColor(adInfo.bgColor));
		}
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String linkUrl = adInfo.clickUrl;
				// Opens the link only when it is non-empty, and notifies the listener only after
				// the link has been launched.
				if (adInfo != null && linkUrl != null
						&& !linkUrl.equals("")) {
					// http link(open browser)
					ConfigManager.getInstance().launchUrl(context,linkUrl ,adSpace);
					if(adClickListener != null){
						adClickListener.onClick(AdBannerView.this);
					}
				}
			}
		});
		return imageView;
	}

	/**
	 * Every navigation from the ad HTML is cancelled and opened through ConfigManager instead, and
	 * returning true keeps the banner on its own content. Exceptions are swallowed so a failed
	 * launch does not reach the WebView.
	 */
	private final class AdWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdLogger.getInstance().logInfo(getClass(),"[shouldOverrideUrlLoading] url:" + url);

			try{
				if(view != null){
					view.stopLoading();
				}
				ConfigManager.getInstance().launchUrl(context,url, adSpace);
				if(adClickListener != null){
					adClickListener.onClick(AdBannerView.this);
				}
			}catch(Exception e){
			}
			return true;
		}
		public void onPageFinished(WebView view, String url) {
			AdLogger.getInstance().logDebug(getClass(),"[onPageFinished] url:" + url);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
	}

	private AdWebView getWebView() {
		AdWebView adWebView = new AdWebView(getContext());
		FrameLayout.LayoutParams params;
		if(layoutMode == 6){
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}else{
			params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
		}
		params.gravity = Gravity.CENTER;
		adWebView.setLayoutParams(params);
		adWebView.setBackgroundColor(Color.BLACK);

		// Software rendering on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		adWebView.setVerticalScrollBarEnabled(false);
		adWebView.setHorizontalScrollBarEnabled(false);
		adWebView.getSettings().setLoadWithOverviewMode(true);
		adWebView.getSettings().setUseWideViewPort(true);
		// Enables multiple windows, so window.open and target links reach onCreateWindow below
		// rather than loading in the banner.
		adWebView.getSettings().setSupportMultipleWindows(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		adWebView.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
			adWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			adWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			adWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		}

		adWebView.setWebViewClient(new AdWebViewClient());
		adWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
										  boolean isUserGesture, android.os.Message resultMsg) {
				// This extra WebView is never shown: its first navigation is stopped, the view
				// destroyed, and the URL launched externally.
				WebView newWebView = new WebView(getContext());
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						AdLogger.getInstance().logDebug(getClass(),"shouldOverrideUrlLoading - url:" + url);
						try{
							if(view != null){
								view.stopLoading();
								view.destroy();
							}
							ConfigManager.getInstance().launchUrl(context, url, adSpace);
							if(adClickListener != null){
								adClickListener.onClick(AdBannerView.this);
							}
						}catch(Exception e){}
						return true;
					}
				});
				// Standard WebView handshake: the new view must be placed in the transport and the
				// message sent, or the new-window request is not completed.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}

			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100 && progressBar != null)
					progressBar.setVisibility(GONE);
				super.onProgressChanged(view, newProgress);
			}

		});
		return adWebView;
	}


	public void loadContent(){
		imageLoaded = false;

		// Recompute sizes first so the child params below use current values.
		reapplyLayout();

		if (webView != null) {
			// In mode 6 the child keeps its MATCH_PARENT params from creation.
			if(layoutMode != 6) {
				FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) webView.getLayoutParams());
				params.width = layoutWidth;
				params.height = layoutHeight;
				params.gravity = Gravity.CENTER;
				webView.setLayoutParams(params);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", null);
		}
		if (imageView != null) {
			if(layoutMode != 6) {
				FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) imageView.getLayoutParams());
				params.width = layoutWidth;
				params.height = layoutHeight;
				params.gravity = Gravity.CENTER;
				imageView.setLayoutParams(params);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// The progress bar is hidden only when the image finishes loading, and imageLoaded
			// becomes true only then.
			imageView.loadImage(new ImageCallback() {
				@Override
				public void onLoadingStarted() {
					imageLoaded = false;
				}
				@Override
				public void onLoadingFailed(String imageUri, FailReason failReason) {
					imageLoaded = false;
					AdLogger.getInstance().logDebug(getClass(),"onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.type);
				}
				@Override
				public void onLoadingCancelled(String imageUri) {
					imageLoaded = false;
				}
				@Override
				public void onLoadingComplete(String imageUri,Bitmap loadedImage) {
					imageLoaded = true;
					if(progressBar != null){
						progressBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Width is the usable screen width in dp capped at 400, in either orientation. With maxWidth
	 * worth 500 dp and ox=20, contentWidth is 400-20=380. The height is the usable height in dp
	 * minus oy; computeDisplaySize then fits both to 320x480.
	 */
	public void layoutWithOffset(final int ox,final int oy){
		layoutMode = 3;
		offsetX = ox;
		offsetY = oy;
		computeMaxSize();

		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(ConfigManager.getInstance().pxToDp(context,maxWidth) <= 400){
				requestWidth = ConfigManager.getInstance().pxToDp(context,maxWidth);
			}else{
				requestWidth = 400;
			}
		}else{
			if(ConfigManager.getInstance().pxToDp(context,maxWidth) <= 400){
				requestWidth = ConfigManager.getInstance().pxToDp(context,maxWidth);
			}else{
				requestWidth = 400;
			}
		}
		int w = ConfigManager.getInstance().dpToPx(context, requestWidth);

		contentWidth = ConfigManager.getInstance().pxToDp(context, w) - ox;
		contentHeight = ConfigManager.getInstance().pxToDp(context, maxHeight) - oy;

		computeDisplaySize();
	}

	/**
	 * Starts from the whole margin-reduced screen area in dp; fill only matters in landscape,
	 * where it makes width drive height.
	 */
	public void layoutToMax(final boolean fill) {
		fillParent = fill;
		layoutMode = 0;

		computeMaxSize();

		contentWidth = ConfigManager.getInstance().pxToDp(context,maxWidth);
		contentHeight = ConfigManager.getInstance().pxToDp(context,maxHeight);
		computeDisplaySize();
	}

	/**
	 * Type 0 means HTML rendered in the web view; any other type uses the image view. The progress
	 * bar is added last so it draws above the ad, and it stays invisible until loadContent. Any
	 * exception, such as a non-JSONObject argument, gives false.
	 */
	public boolean bindAd(Object obj) {
		try {
			adInfo = new AdData((JSONObject) obj);
			if (adInfo.type == 0) {
				htmlData = adInfo.html;
				webView = getWebView();
				addView(webView);
			} else {
				imageView = getImageView();
				addView(imageView);
			}
			progressBar = new ProgressBar(context);
			FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			mParams.gravity = Gravity.CENTER;
			progressBar.setLayoutParams(mParams);
			progressBar.setVisibility(View.INVISIBLE);
			addView(progressBar);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * After release the child references are null, so a later loadContent only recomputes the
	 * layout and loads nothing.
	 */
	public void release(){
		try {
		if(webView != null){
			webView.stopLoading();
			ConfigManager.getInstance().destroyView(webView);
			webView = null;
		}
		if (imageView != null) {
			ConfigManager.getInstance().cancelImage(imageView);
			ConfigManager.getInstance().destroyView(imageView);
			imageView = null;
		}
		}catch(Exception e){}
		// Runs outside the try, so it is reached even if releasing a child view throws.
		ConfigManager.getInstance().destroyView(progressBar);

	}

	/**
	 * Orientation captured by the last layout computation, not read live; 0 before any layout
	 * method has run.
	 */
	public int getOrientation(){
		return this.orientation;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Frees the child views whenever the banner leaves the window, so it must be bound again
		// before it can show an ad.
		release();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setAdClickListener(OnClickListener listener){
		this.adClickListener = listener;
	}

}
