package com.rentanix.adlib.config;

import org.json.JSONObject;

/**
 * Fields are protected so the config package can fill them. fetchTime stays -1 until it is set.
 */
public final class AdConfig {
    protected JSONObject configJson;
    protected JSONObject adJson;

    protected String adId;
    protected boolean house;
    protected int priority;
    protected int limit;
    protected String mediaKey;
    protected int count;
    protected String creativeUrl;
    protected String trackingUrl;
    protected String impressionUrl;
    protected int shortTtl;
    protected int midTtl;
    protected int longTtl;
    protected String imageUrl;
    protected int width;
    protected int height;
    protected JSONObject extras;

    protected long fetchTime = -1;

    public AdConfig() {
        // Defaults apply until a config sets these values.
        priority = 100;
        limit = 100;

        shortTtl = 600;
        midTtl = 7200;
        longTtl = 604800;
    }

    /**
     * The "xschedule" section as JSON text, the form AdViewBase.onAdKey reads; null without one.
     */
    public final String getAdKey() {
        return configJson == null ? null : configJson.toString();
    }

    public final String getAdId() {
        return adId;
    }

    public final int getPriority() {
        return priority;
    }

    public final int getLimit() {
        return limit;
    }

    public final boolean isHouse() {
        return house;
    }

    public final int getShortTtl() {
        return shortTtl;
    }

    public final int getMidTtl() {
        return midTtl;
    }

    public final int getLongTtl() {
        return longTtl;
    }

    /**
     * AdLoader uses this value as the request URL when adType is 0.
     */
    public final String getMediaKey() {
        return mediaKey;
    }

    public final String getCreativeUrl() {
        return creativeUrl;
    }

    public final int getCount() {
        return count;
    }
}
