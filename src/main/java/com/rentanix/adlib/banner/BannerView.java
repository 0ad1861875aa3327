/*
 * Fetches a banner ad and shows it as HTML inside a child page, trying an ordered list of ad type
 * codes until one works or the list runs out. query() builds or reuses the code list, then
 * loadAdAt() adds an invisible BannerPageView for the current code and asks the AdLoader for
 * content. The loader's listener either fills that page with the returned HTML or, on error, calls
 * tryNextAd(), which advances adIndex on the main thread. currentView holds the page waiting for
 * content, and loadedView holds the page whose content arrived. The querying flag blocks
 * overlapping queries; onLoadFailed() clears it, and so does the page once its HTML has finished
 * loading.
 */
package com.rentanix.adlib.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.rentanix.adlib.AdView3;
import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.data.AdData;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.banner.page.BannerClickListener;
import com.rentanix.adlib.banner.page.BannerPageView;
import com.rentanix.adlib.banner.page.BannerTimeoutTask;
import com.rentanix.adlib.cache2.AdCache;
import com.rentanix.adlib.cache2.AdLoadListener;
import com.rentanix.adlib.cache2.AdLoader;
import com.rentanix.adlib.cache.view2.AdWebView;
import com.rentanix.adlib.log.AdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BannerView extends AdView3 {
    private Context context;
    /**
     * The page added by loadAdAt that is still waiting for the loader; onAdReceived moves it into
     * loadedView and sets this to null.
     */
    private WeakReference<BannerPageView> currentView;
    private String adUnitId;
    /**
     * Public so BannerPageView can read adType for the entry animation and call onSchedule after a
     * load.
     */
    public AdViewBase adConfig;
    /**
     * A width and height of 0 mean no fixed size: loadAdAt then uses a 50 dp frame and asks the
     * loader for 0 x 0.
     */
    private int width = 0;
    private int height = 0;
    private boolean houseAd = false;
    private AdLoader loader;
    private WeakReference<BannerPageView> loadedView;
    /**
     * Position in adList of the code being tried; setupLoader and query reset it to 0, and
     * tryNextAd advances it.
     */
    private int adIndex = 0;
    /**
     * Ad type codes kept as strings and parsed by loadAdAt; loadAdList may replace this object
     * with the list from ConfigManager.
     */
    private ArrayList<String> adList = new ArrayList<String>();
    public boolean querying = false;

    /**
     * Fixed-size variant: width and height are dp values, used for the frame height and for the
     * size passed to the loader.
     */
    public BannerView(Context context, AdViewBase adConfig, int width, int height, boolean houseAd) {
        super(context);
        this.context = context;
        this.adConfig = adConfig;
        this.houseAd = houseAd;
        this.width = width;
        this.height = height;
        setupLoader();
    }

    /**
     * Size-less variant; 0 x 0 makes the size checks fall back to the defaults and to the
     * smart-banner order.
     */
    public BannerView(Context context, AdViewBase adConfig, boolean houseAd) {
        super(context);
        this.context = context;
        this.adConfig = adConfig;
        this.houseAd = houseAd;
        this.width = 0;
        this.height = 0;
        setupLoader();
    }

    /**
     * Creates the page for adList[index] and starts the loader for it; any code other than 20, and
     * any exception such as a non-numeric code, ends in onLoadFailed rather than tryNextAd.
     */
    private void loadAdAt(int index) {
        try {
            // Frame height in dp is 50 by default, or the fixed height when both sizes are
            // positive; for example, a height of 90 gives 90 dp, which is then converted to
            // pixels.
            int frameHeight = 50;
            if (this.width > 0 && this.height > 0) {
                frameHeight = this.height;
            }
            frameHeight = ConfigManager.getInstance().dpToPx(this.context, frameHeight);
            LinearLayout.LayoutParams lpBannerFrame = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    frameHeight);

            int code = Integer.parseInt(this.adList.get(index));
            // only the banner type (20) is handled here
            if (code == 20) {
                if (this.width != 0 && this.height != 0) {
                    this.currentView = new WeakReference<BannerPageView>(new BannerPageView(this, this.context, this.adUnitId, width, height));
                } else {
                    this.currentView = new WeakReference<BannerPageView>(new BannerPageView(this, this.context, this.adUnitId));
                }
                // The new page is reachable only through the weak reference until addView, so it
                // is checked before use.
                if (this.currentView.get() == null) {
                    onLoadFailed();
                    return;
                }
                this.currentView.get().setLayoutParams(lpBannerFrame);
                // Added invisible; the page's web client makes it visible once its HTML has
                // finished loading.
                this.currentView.get().setVisibility(INVISIBLE);
                addView(this.currentView.get());
                if (this.width != 0 && this.height != 0) {
                    // The result arrives through the listener built in setupLoader, with either
                    // the fixed size or 0 x 0.
                    this.loader.load(1, width, height);
                } else {
                    this.loader.load(1, 0, 0);
                }
                return;
            }
            onLoadFailed();
            return;
        } catch (Exception e) {
            AdLogger.getInstance().logException(this.getClass(), e);
            onLoadFailed();
        }
    }

    /**
     * Fills adList with the codes to try: just "20" when a fixed size is set or test mode is on,
     * otherwise the smart-banner order from ConfigManager, which may be null or empty, and then
     * nothing is logged.
     */
    private void loadAdList() {
        this.adList.clear();
        if ((width > 0 && height > 0) || adConfig.testMode) {
            this.adList.add("20");
        } else
            this.adList = ConfigManager.getInstance().getSmartBannerOrder();
        if((this.adList == null) || (this.adList.size() == 0)){
            return;
        }
        AdLogger.getInstance().logDebug(this.getClass(), "adlibAdList:" + this.adList.size());
        for (int i = 0; i < this.adList.size(); i++) {
            AdLogger.getInstance().logDebug(this.getClass(), "adlibAdList[" + i + "]:" + this.adList.get(i));
        }
    }

    /**
     * Both constructors call this, so adConfig must be non-null here because loadAdList and the
     * loader setup read testMode.
     */
    private void setupLoader() {
        adIndex = 0;
        loadAdList();

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        this.loader = new AdLoader(this.context);
        // Test mode selects loader type 1, otherwise 0.
        this.loader.adType = adConfig.testMode ? 1 : 0;
        this.loader.houseAd = houseAd;
        this.loader.listener = new AdLoadListener() {
            @Override
            public final void onError(int code) {
                AdLogger.getInstance().logInfo(this.getClass(), "EB-onError:" + code);
                try {
                    BannerView.this.removeView(BannerView.this.currentView.get());
                } catch (final Exception e) {
                }
                BannerView.this.tryNextAd();
            }

            @Override
            public final void onAdReceived(JSONObject ad) {
                AdLogger.getInstance().logInfo(this.getClass(), "EB-onAdsLoaded:" + ad);
                try {
                    // Hands the page over so onResume and onDestroy reach it, and clears
                    // currentView for the next attempt.
                    BannerView.this.loadedView = BannerView.this.currentView;
                    BannerView.this.currentView = null;

                    AdData adData = new AdData(ad);
                    BannerPageView pageView = BannerView.this.loadedView.get();
                    // With no network the page fails at once, which tears it down and makes
                    // BannerView try the next code.
                    if (!ConfigManager.getInstance().isNetworkAvailable(pageView.context)) {
                        pageView.onFailed();
                        return;
                    }

                    String url = adData.clickUrl;
                    // A click listener is attached only for a non-empty click URL.
                    if (url != null && !url.equals(""))
                        pageView.setOnClickListener(new BannerClickListener(pageView, url));

                    String bgColor = adData.bgColor;
                    if (bgColor != null && !bgColor.equals("")) {
                        try {
                            // Color.parseColor throws on an unknown color string; the error is
                            // ignored and backgroundSet stays false, so the tiled default
                            // background can still apply.
                            pageView.setBackgroundColor(Color.parseColor(bgColor));
                            pageView.backgroundSet = true;
                        } catch (Exception ex) {
                        }
                    }

                    String html = adData.html;

                    // getWebView builds a new AdWebView sized for this page; keeping a reference
                    // lets the page's destroy() reach it later.
                    pageView.webViewRef = new WeakReference<AdWebView>(pageView.getWebView());
                    // If the HTML or the web view is missing, the page fails and the next code is
                    // tried.
                    if (pageView.webViewRef.get() == null || html == null) {
                        pageView.onFailed();
                        return;
                    }

                    pageView.addView(pageView.webViewRef.get());
                    // Stays hidden until onPageFinished shows it; BannerTimeoutTask treats a web
                    // view that is still not VISIBLE as a load that took too long.
                    pageView.webViewRef.get().setVisibility(View.INVISIBLE);

                    // The handler uses the looper of the thread running this callback; after 4000
                    // ms the task fails the page unless onPageFinished or destroy has removed it
                    // first.
                    pageView.timeoutHandler = new Handler();
                    BannerTimeoutTask task = new BannerTimeoutTask(pageView);
                    pageView.timeoutHandler.postDelayed(task, 4000L);
                    try {
                        pageView.webViewRef.get().loadDataWithBaseURL("", html, "text/html", "utf-8", null);
                    } catch (final Exception e) {
                        pageView.onFailed();
                    }
                } catch (Exception e) {
                    // Any exception thrown above is logged and handled like a loader error.
                    AdLogger.getInstance().logException(this.getClass(), e);
                    BannerView.this.tryNextAd();
                }
            }
        };
    }

    @Override
    public final void query() {
        AdLogger.getInstance().logDebug(this.getClass(), "------------query banner-----------");
        // A call made while a load is running returns without doing anything.
        if (this.querying) {
            return;
        }
        this.querying = true;

        adIndex = 0;
        // With a null adConfig, the key from an earlier query stays in place.
        if (null != adConfig)
            this.adUnitId = adConfig.getAdlibKey();

        // A null key fails the query, which also clears querying.
        if (this.adUnitId == null) {
            onLoadFailed();
            return;
        }

        this.loader.mediaKey = this.adUnitId;

        // Drops the reference to any page still pending from an earlier attempt before a new one
        // is created.
        if (this.currentView != null) {
            this.currentView.clear();
            this.currentView = null;
        }

        // Tries again to build the list when it is null or empty, since the attempt in setupLoader
        // may have produced nothing.
        if (this.adList == null || this.adList.size() == 0) {
            loadAdList();
        }
        if (this.adList == null || this.adList.size() == 0) {
            onLoadFailed();
            return;
        }

        this.loadAdWithSize();

        this.loadAdAt(adIndex);
    }

    @Override
    public final void clearViews() {
        removeAllViews();
        super.clearViews();
    }

    @Override
    public final void onLoadFailed() {
        this.querying = false;
        super.onLoadFailed();
    }

    @Override
    public final void onResume() {
        try {
            if (this.loadedView != null && this.loadedView.get() != null)
                this.loadedView.get().clicked = false;
        } catch (Exception e) {
        }
    }

    @Override
    public final void onDestroy() {
        try {
            if (this.loadedView != null) {
                this.loadedView.clear();
                this.loadedView = null;
            }
            if(currentView != null){
                this.currentView.clear();
                this.currentView = null;
            }
        } catch (Exception e) {
        }
        try {
            if (this.loader != null) {
                this.loader.listener = null;

                AdCache.getInstance().clear();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onPause() {
        try {
            if (this.loadedView != null && this.loadedView.get() != null)
                this.loadedView.get();
        } catch (Exception e) {
        }
    }

    /**
     * Posts to the main looper so the next attempt runs on the UI thread, whichever thread
     * reported the failure. It moves on while a later code remains and otherwise fails the query;
     * with a list of ["20"], adIndex 0 is not below 0, so onLoadFailed runs at once.
     */
    public final void tryNextAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (adIndex < (adList.size() - 1)) {
                    adIndex++;
                    BannerView.this.loadAdAt(adIndex);
                } else
                    BannerView.this.onLoadFailed();
            }
        });
    }
}
