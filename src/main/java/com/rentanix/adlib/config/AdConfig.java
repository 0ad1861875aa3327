/*
 * Holds ad settings behind read-only getters. The fields are protected so that code in this
 * package can fill them, and the constructor sets the values used until then.
 */
package com.rentanix.adlib.config;

import org.json.JSONObject;

public final class AdConfig {
    protected JSONObject scheduleJson;
    protected JSONObject commonJson;

    protected String configUrl;
    protected boolean dailyLimit;
    protected int interstitialRate;
    protected int bannerRate;
    protected String requestUrl;
    protected int bannerTime;
    protected String demoUrl;
    protected String packageUrl;
    protected String clickUrl;
    protected int preloadInterval;
    protected int preloadCheck;
    protected int preloadDisplay;
    protected String adDate;
    protected int intersOrder;
    protected int bannerOrder;
    protected JSONObject smartJson;

    /**
     * Starts at -1; nothing in this class changes it.
     */
    protected long fetchTime = -1;

    /**
     * Only the rates and the three preload values get non-default starts. Every other number is 0,
     * dailyLimit is false and each string or JSON field is null, so getRequestUrl returns null
     * until it is filled and AdLoader then reports error 0.
     */
    public AdConfig() {
        interstitialRate = 100;
        bannerRate = 100;

        preloadInterval = 600;
        preloadCheck = 7200;
        preloadDisplay = 604800;
    }

    /**
     * The "xschedule" section as JSON text, the form AdViewBase.onSchedule reads; null without one.
     */
    public final String getSchedule() {
        return scheduleJson == null ? null : scheduleJson.toString();
    }

    public final String getConfigUrl() {
        return configUrl;
    }

    public final int getInterstitialRate() {
        return interstitialRate;
    }

    public final int getBannerRate() {
        return bannerRate;
    }

    public final boolean hasDailyLimit() {
        return dailyLimit;
    }

    public final int getPreloadInterval() {
        return preloadInterval;
    }

    public final int getPreloadCheck() {
        return preloadCheck;
    }

    public final int getPreloadDisplay() {
        return preloadDisplay;
    }

    public final String getRequestUrl() {
        return requestUrl;
    }

    public final String getDemoUrl() {
        return demoUrl;
    }

    /**
     * Returns 0 until bannerTime is filled.
     */
    public final int getBannerTime() {
        return bannerTime;
    }
}
