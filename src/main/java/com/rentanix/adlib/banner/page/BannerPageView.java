/*
 * Holds one banner ad's web view for BannerView, handles its load timeout and turns link
 * navigation into ad clicks. BannerView creates the page invisible, calls getWebView() and loads
 * HTML into the result. BannerPageWebClient.onPageFinished then cancels the timeout, destroys the
 * other children of BannerView, shows the page and starts the entry animation. Failures reported
 * by BannerView, the timeout task or the web client go through onFailed(), which tears the page
 * down with destroy() and makes BannerView try the next code. The clicked flag, shared with
 * BannerClickListener, lets a page report only one click until BannerView.onResume clears it.
 */
package com.rentanix.adlib.banner.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.banner.BannerView;
import com.rentanix.adlib.imageloader.core.assist.FailReason;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;
import com.rentanix.adlib.cache.view2.AdWebView;
import com.rentanix.adlib.log.AdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class BannerPageView extends FrameLayout {
    BannerView parent;
    /**
     * Set by BannerView when the HTML load starts; onPageFinished and destroy cancel and clear it
     * so the timeout cannot fire afterwards.
     */
    public Handler timeoutHandler = null;
    /**
     * Holds the ad unit key that BannerView passes in as url, and is forwarded as the third
     * argument of launchUrl.
     */
    String landingUrl;
    public Context context = null;
    /**
     * Set by BannerView when the ad supplies a valid color, which keeps the tiled default image
     * from replacing it.
     */
    public boolean backgroundSet = false;
    public boolean clicked = false;
    /**
     * Fixed size in dp; 0 makes getWebView use 320 x 50.
     */
    private int fixedWidth = 0;
    private int fixedHeight = 0;
    public WeakReference<AdWebView> webViewRef;

    public BannerPageView(BannerView parent, Context context, final String url, int fixedWidth, int fixedHeight) {
        super(context);
        this.context = context;
        this.parent = parent;
        this.landingUrl = url;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }

    /**
     * Size-less pages also ask ConfigManager to load a default background image in the background.
     */
    public BannerPageView(BannerView parent, Context context, final String url) {
        super(context);
        this.context = context;
        this.parent = parent;
        this.landingUrl = url;
        this.fixedWidth = 0;
        this.fixedHeight = 0;
        FrameLayout.LayoutParams lpImg = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        ImageView img = new ImageView(this.context);
        img.setLayoutParams(lpImg);
        ConfigManager.getInstance().loadImage("assets://adlib/adlib_banner_bg.png", img, new ImageCallback() {
            @Override
            public final void onLoadingStarted() {
            }

            @Override
            public final void onLoadingCancelled(String path) {
            }

            @Override
            public final void onLoadingComplete(String path, Bitmap bitmap) {
                // Checked when the image arrives, so a color BannerView set earlier is kept; the
                // image is tiled in both directions.
                if (!backgroundSet) {
                    Drawable popupBg = new BitmapDrawable(getResources(), bitmap);
                    ((BitmapDrawable) popupBg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    // setBackground exists only from API 16, so older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        setBackgroundDrawable(popupBg);
                    } else {
                        setBackground(popupBg);
                    }
                }
            }

            @Override
            public final void onLoadingFailed(String path, FailReason reason) {
            }
        });
    }

    /**
     * Cancels the timeout first so BannerTimeoutTask cannot fail a page that is already torn down,
     * then stops and destroys the web view and removes all children; each step copes with
     * references that are already cleared.
     */
    private void destroy() {
        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacksAndMessages(null);
            this.timeoutHandler = null;
        }
        try {
            if (this.webViewRef != null && this.webViewRef.get() != null) {
                this.webViewRef.get().stopLoading();

                ConfigManager.getInstance().destroyView(this.webViewRef.get());
            }
        } catch (Exception e) {
        }
        try {
            if (this.webViewRef != null) {
                this.webViewRef.clear();
                this.webViewRef = null;
            }
        } catch (Exception e) {
        }

        this.removeAllViews();
    }

    /**
     * Called by BannerView, the timeout task and the web client; each call advances BannerView to
     * the next code or ends its query.
     */
    public final void onFailed() {
        destroy();

        this.parent.tryNextAd();
    }

    /**
     * Builds a new, unattached AdWebView on each call, centered in the frame at 320 x 50 dp unless
     * both fixed sizes are positive; for example, 300 x 250 gives 300 x 250 dp before conversion
     * to pixels.
     */
    public final AdWebView getWebView() {
        AdWebView webView = new AdWebView(this.context);

        int width = 320;
        int height = 50;
        if (this.fixedWidth > 0 && this.fixedHeight > 0) {
            width = this.fixedWidth;
            height = this.fixedHeight;
        }
        width = ConfigManager.getInstance().dpToPx(this.context, width);
        height = ConfigManager.getInstance().dpToPx(this.context, height);
        FrameLayout.LayoutParams lpWebView = new LayoutParams(
                width,
                height);
        lpWebView.gravity = Gravity.CENTER;
        webView.setLayoutParams(lpWebView);

        // A transparent view lets the page's own background or ad color show around the content.
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Together with the wide viewport, this zooms the loaded content out to fit the view's
        // width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With multiple windows on, links that open a new window reach onCreateWindow below
        // instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setDefaultTextEncodingName("utf-8");

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(new BannerPageWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                        AdLogger.getInstance().logDebug(this.getClass(), "shouldOverrideUrlLoading - url:" + url);
                        try {
                            if (view != null) {
                                view.stopLoading();
                                view.destroy();
                            }
                            if (ConfigManager.getInstance().launchUrl(context, url, landingUrl))
                                if (!clicked) {
                                    clicked = true;
                                    parent.onAdClicked();
                                }
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                // The new WebView must be set on the transport in resultMsg.obj, and the message
                // sent, before the new window can load anything.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        return webView;
    }

    @Override
    protected final void onDetachedFromWindow() {
        destroy();
        super.onDetachedFromWindow();
    }

    final class BannerPageWebClient extends WebViewClient {
        private BannerPageWebClient() {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            AdLogger.getInstance().logDebug(this.getClass(), "[onPageFinished] url:" + url);
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }

            if (webViewRef == null || webViewRef.get() == null) {
                onFailed();
                return;
            }
            ViewGroup container = parent;

            // remove every other child of the parent view, keeping only this page
            boolean loaded = false;
            int count = container.getChildCount();
            ArrayList<View> list = new ArrayList();
            for (int i = 0; i < count; i++) {
                View v = container.getChildAt(i);
                if (v == null)
                    continue;
                if (v != BannerPageView.this) {
                    list.add(v);
                } else
                    loaded = true;
            }
            // loaded stays false when this page is no longer a child of BannerView, and the else
            // branch below then fails it.
            for (int i = 0; i < list.size(); i++)
                ConfigManager.getInstance().destroyView(list.get(i));
            list.clear();

            if (loaded)
                setVisibility(View.VISIBLE);
            if (loaded) {
                webViewRef.get().setVisibility(View.VISIBLE);

                parent.querying = false;
                if (parent.adConfig != null)
                    parent.adConfig.onSchedule(parent.adConfig.adlibInfo.getSchedule());
                parent.onAttached();
                Animation ani = null;
                if (parent.adConfig != null) {
                    // Chooses the entry animation by adType: TYPE_2 slides in from one parent
                    // width to the left and TYPE_3 from one to the right, both ending at offset 0,
                    // while other types get no animation.
                    int type = parent.adConfig.adType;
                    if (type == AdViewBase.AdType.TYPE_2)
                        ani = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                    else if (type == AdViewBase.AdType.TYPE_3)
                        ani = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                    else if (type == AdViewBase.AdType.TYPE_4){
                        // TYPE_4 scales the width from 1 to 0 around the center; with repeat count
                        // 2 and reverse mode it runs three times (shrink, grow, shrink) for 600 ms
                        // in all.
                        ani = new ScaleAnimation(
                                1.0f, 0.0f, 1.0f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        ((ScaleAnimation)ani).setRepeatCount(2);
                        ((ScaleAnimation)ani).setRepeatMode(ScaleAnimation.REVERSE);
                    }

                    if (ani != null) {
                        // Slides keep their end position with fillAfter, while the scale snaps
                        // back to full width because fillAfter is false.
                        if(ani instanceof ScaleAnimation) {
                            ani.setDuration(200);
                            ani.setFillAfter(false);
                        }else{
                            ani.setDuration(300);
                            ani.setFillAfter(true);
                        }
                        BannerPageView.this.startAnimation(ani);
                    }

                }
            } else {
                onFailed();
                return;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdLogger.getInstance().logDebug(this.getClass(), "[shouldOverrideUrlLoading] url:" + url);
            try {
                if (view != null)
                    view.stopLoading();
                if (ConfigManager.getInstance().launchUrl(context, url, landingUrl))
                    if (!clicked) {
                        clicked = true;
                        parent.onAdClicked();
                    }
            } catch (Exception e) {
            }
            return true;
        }
    }
}
