/*
 * Builds one ad request from the config's URL and this loader's settings, then answers through the
 * listener with either ad data or an error code. The query is hashed into an AdCache key: a recent
 * entry under that key refuses the request with 201, and otherwise the request is posted through
 * HttpRequestTask. A Handler takes the response, stores failure and no-ad results in the cache and
 * calls the listener. A delivered ad stores nothing. The listener must be set before load is
 * called.
 */
package com.rentanix.adlib.cache2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.config.AdConstants;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.log.HttpRequestTask;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdLoader {
    /**
     * Stays null when the constructor was given null; load then passes null into the config check.
     */
    private Context context = null;
    public String mediaKey = null;
    public AdLoadListener listener = null;
    // 0: getRequestUrl() 주소, 1: getDemoUrl() 주소
    public int adType = 0;
    /**
     * houseAd adds house=Y to the query; dialog and autoLoad choose the e_client, e_load and
     * e_auto values that load builds.
     */
    public boolean houseAd = false;
    public boolean dialog = false;
    public boolean autoLoad = false;

    public AdLoader(Context context) {
        if (context == null) {
            AdLogger.getInstance().logDebug(getClass(), "Context cannot be null.");
            return;
        }
        this.context = context;
        mediaKey = null;

        // The latest loader's context wins, and load builds the common query parameters from this
        // shared value rather than from its own field.
        AdCache.getInstance().context = context;
    }

    public final void load(final int product, final int width, final int height) {
        // Without a listener nothing can be reported, so the call only logs.
        if (listener == null) {
            AdLogger.getInstance().logDebug(getClass(), "You must set ad listener before loading an ad.");
            return;
        }

        String url = null;
        final JSONObject params;
        final AdCache cache = AdCache.getInstance();

        try {
            // Any adType other than 0 or 1 leaves url null and ends in onError(0).
            switch(this.adType) {
                case 0 : url = ConfigManager.getInstance().adConfig.getRequestUrl(); break;
                case 1 : url = ConfigManager.getInstance().adConfig.getDemoUrl(); break;
            }
            if (url == null || url.equals("")) {
                listener.onError(0);
                return;
            }

            params = new JSONObject();
            // The listener travels inside params so that the response handler can read it back
            // from there.
            params.put("adListener", listener);
            params.put("url", url);
            params.put("mediaKey", mediaKey);
            params.put("type", 1);
            params.put("prod", product);

            // Both sizes are sent when either one is nonzero: 320 by 0 sends width=320 and
            // height=0, while 0 by 0 sends neither.
            if (width != 0 || height != 0) {
                params.put("width", width);
                params.put("height", height);
            }
            params.put("isHouseAd", houseAd);

            String eLoad = "";

            // Example: dialog false with autoLoad true gives e_client MED, e_load P and e_auto A;
            // dialog true always gives e_load P.
            if (this.dialog) {
                params.put("eClient", "DIA");

                eLoad = "P";
            } else {
                params.put("eClient", "MED");

                if (autoLoad) {
                    eLoad = "P";
                }
            }
            params.put("eLoad", eLoad);

            String eAuto = "";

            if (autoLoad) {
                eAuto = "A";
            }
            params.put("eAuto", eAuto);

            AdLogger.getInstance().logDebug(getClass(), "isInitializedConfig() : " + ConfigManager.getInstance().isConfigInitialized(context, mediaKey));

            // Reports 0 when the config for this key isn't ready or no udid is known, before any
            // cache lookup or request.
            if (!ConfigManager.getInstance().isConfigInitialized(context, mediaKey) || ConfigManager.getInstance().udid == null) {
                listener.onError(0);
                return;
            }

        } catch(Exception e) {
            // Any exception while assembling params reports 100.
            listener.onError(100);

            AdLogger.getInstance().logException(getClass(), e);
            return;
        }

        try {
            AdLoadListener adListener = (AdLoadListener) params.get("adListener");
            String urlstr = params.getString("url");
            String key = params.getString("mediaKey");
            int type = params.getInt("type");
            int prod = params.getInt("prod");

            if (urlstr == null) return;
            if (key == null || adListener == null) return;

            // The common parameters come first, and the per-request ones below are appended after
            // them.
            Uri.Builder dataBuilder = ConfigManager.getInstance().buildCommonQuery(cache.context);

            dataBuilder.appendQueryParameter("key", key);

            dataBuilder.appendQueryParameter("type", String.valueOf(type));
            dataBuilder.appendQueryParameter("prod", String.valueOf(prod));

            // isNull is true for an absent key, so the size parameters appear only when they were
            // added above.
            if (!params.isNull("width"))
                dataBuilder.appendQueryParameter("width", params.getString("width"));
            if (!params.isNull("height"))
                dataBuilder.appendQueryParameter("height", params.getString("height"));
            if (!params.isNull("isHouseAd") && params.getBoolean("isHouseAd"))
                dataBuilder.appendQueryParameter("house", "Y");

            dataBuilder.appendQueryParameter("e_client", params.getString("eClient"));
            dataBuilder.appendQueryParameter("e_load", params.getString("eLoad"));
            dataBuilder.appendQueryParameter("e_auto", params.getString("eAuto"));

            // This full URL is only hashed into the cache key; the request itself posts the same
            // parameters to urlstr.
            String urlString = urlstr + "?" + dataBuilder.build().getEncodedQuery();

            ConfigManager.getInstance();
            // Requests whose queries match exactly share one cache entry.
            final String cacheKey = ConfigManager.md5(urlString);

            // The no-argument Handler binds to the calling thread's Looper, so load must run on a
            // thread that has one; otherwise creating it throws and the outer catch reports 100.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    AdLoadListener adListener = null;
                    try {
                        // A failed lookup leaves adListener null, which every callback below
                        // checks.
                        adListener = (AdLoadListener) params.get("adListener");
                    } catch (JSONException e) {
                    }

                    // Only what values 1 and 2 are handled; other messages are ignored.
                    switch (msg.what) {
                        case 1: {
                            //Error
                            AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
                            // A ttl of -1 keeps the default 60, and storeResult advances the retry
                            // step that the cache check reads on the next load.
                            cache.storeResult(cacheKey, 300, -1);
                            if (adListener != null) {
                                adListener.onError(300);
                            }
                            break;
                        }
                        case 2: {
                            //Success
                            AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");

                            String body = (String) msg.obj;
                            int ttl = -1;
                            boolean errorOccured = false;
                            try {
                                JSONObject adResults = new JSONObject(body);

                                boolean isSuccess = adResults.getString("result").equals("0");


                                JSONObject data = null;

                                if (isSuccess) {
                                    data = adResults.getJSONObject("data");

                                    // The server's interval becomes the ttl of a no-ad entry; a
                                    // missing interval throws and is reported as 400.
                                    ttl = data.getInt("interval");


                                    // Anything but a count of exactly 1, including a missing
                                    // count, is treated as no ad.
                                    if (!data.isNull("count") && data.getInt("count") == 1) {
                                        try {
                                            // A missing ad object, or one without adm, counts as
                                            // no ad.
                                            JSONObject adjson = data.getJSONObject("ad");
                                            if (adjson.isNull("adm")) {
                                                errorOccured = true;
                                            } else {
                                                if (adListener != null) {
                                                    // The listener gets the whole data object (interval,
                                                    // count and ad), not just ad.
                                                    adListener.onAdReceived(data);
                                                }
                                            }
                                        } catch (Exception e) {
                                            errorOccured = true;
                                        }
                                    } else {
                                        errorOccured = true;
                                    }
                                } else {
                                    // A result other than the string "0" is reported as no ad too,
                                    // and ttl stays -1 so the default applies.
                                    errorOccured = true;
                                }
                                if (errorOccured) {
                                    // 200: 광고 없음
                                    cache.storeResult(cacheKey, 200, ttl);
                                    if (adListener != null) {
                                        adListener.onError(200);
                                    }
                                }
                            } catch (Exception e) {
                                AdLogger.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                                // Reached when the body isn't JSON or lacks result, data or
                                // interval.
                                cache.storeResult(cacheKey, 400, -1);
                                if (adListener != null) {
                                    adListener.onError(400);
                                }
                            }
                            break;
                        }
                    }
                }
            };

            boolean refused = false;

            if (cache.entries.containsKey(cacheKey)) {

                // Example for a 300 entry at retryIndex 1: the window is 40 s, so a load 30 s
                // after it is refused with 201 and one at 50 s is sent. That entry is kept so the
                // next failure can step retryIndex. For other codes with a 120 s ttl, a load at 90
                // s is refused and one at 130 s removes the entry.
                CacheEntry entry = cache.entries.get(cacheKey);
                Date now = new Date();

                // Both branches drop an expired entry and let the request go ahead.
                if (entry.expired) {
                    //상태값이 expired 일때: 기존결과 삭제
                    if (entry.loadedAt.getTime() < (now.getTime() - (entry.expiredAfter * 1000))) {
                        cache.entries.remove(cacheKey);
                    } else {
                        cache.entries.remove(cacheKey);
                    }
                } else {
                    //상태값이 expired가 아닐때
                    if (entry.code == 300) {
                        //네트워크 에러
                        if (entry.loadedAt.getTime() < (now.getTime() - (AdConstants.retryIntervals[entry.retryIndex] * 1000))) {
                            //retryInterval 보다 이전: 요청 진행
                        } else {
                            //retryInterval 보다 이내: 실패처리
                            refused = true;
                            if (adListener != null) {
                                adListener.onError(201);
                            }
                        }
                    } else {
                        //그 외: ttl 보다 이전: 기존결과 삭제
                        if (entry.loadedAt.getTime() < (now.getTime() - (entry.ttl * 1000))) {
                            cache.entries.remove(cacheKey);
                        } else {
                            //ttl 보다 이내: 실패핸들러 호출
                            refused = true;
                            if (adListener != null) {
                                adListener.onError(201);
                            }
                        }
                    }
                }
            }
            if (!refused) {
                HttpRequestTask task = new HttpRequestTask(handler);
                task.execute(urlstr, dataBuilder, HttpRequestTask.HttpMethod.POST);
            }
        } catch (final Exception e) {
            try {
                AdLoadListener adListener = (AdLoadListener) params.get("adListener");
                if (adListener != null) {
                    adListener.onError(100);
                }
            } catch (Exception e1) {
            }

            try {
                AdLogger.getInstance().logError(cache.getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage());
            } catch (Exception e1) {
                // Reached only when logging itself throws; 100 then also goes out through the
                // field listener.
                listener.onError(100);

                AdLogger.getInstance().logException(getClass(), e1);
            }


        }
    }
}
