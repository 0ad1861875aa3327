/*
 * Keeps the ad library's shared configuration in a lazily created singleton and fetches, caches
 * and parses the remote configuration for each request key. loadConfig first applies any config
 * string stored in SharedPreferences and reports through the caller's Handler when that copy is
 * still fresh. Otherwise it calls requestConfig, which posts device query parameters through
 * HttpRequestTask and, on a result of "0", runs parseConfig and stores the data, fetch time and
 * interval. parseConfig builds a new AdConfig and swaps it into adConfig, which buildLandingUrl
 * and the order getters read afterwards. Stored values share one preferences file, keyed as name
 * plus "|" plus request key, and nested Handler, AsyncTask and Runnable classes drive the
 * advertising-id lookup, config retries and the start interstitial.
 */
package com.rentanix.adlib.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.cache2.AdCache;
import com.rentanix.adlib.b.b.ImageLoader;
import com.rentanix.adlib.b.b.e.ImageViewAware;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.log.HttpRequestTask;
import com.rentanix.adlib.manager.AdManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.AsyncTask;
import com.rentanix.adlib.AdvertisingIdProvider;
import com.rentanix.adlib.DefaultIds;
import com.rentanix.adlib.InterstitialAd;
import com.rentanix.adlib.render.interstitial.InterstitialActivityRequest;
/**
 * The annotation suppresses lint API-level warnings for the whole class; the shared instance comes
 * from getInstance and is what the nested tasks and handlers act on.
 */
@SuppressLint("NewApi")
public final class ConfigManager {

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds non-negative
     * results to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) ((((float) dp) * context.getResources()
                .getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Divides by density and truncates with no rounding: 4 px at density 1.5 gives 2.67 and then
     * 2, and 2 dp converts back through dpToPx to 3 px, so a round trip can drift.
     */
    public static int pxToDp(Context context, int px) {
        return (int) (px / Float.valueOf(context.getResources()
                .getDisplayMetrics().density));
    }

    /**
     * Created by getInstance on first use and set to null by reset, so the next getInstance call
     * starts from fresh fields.
     */
    private static ConfigManager instance;
    /**
     * Filled by AdvertisingIdTask with the advertising id or a random fallback; sent as the udid
     * parameter, and requestConfig sends a fixed udid value while this is still null.
     */
    public String udid = null;
    /**
     * agent and operatorName are sent as the agent and tm parameters only when non-null;
     * buildLandingUrl URL-encodes them itself, while buildCommonQuery leaves encoding to
     * Uri.Builder.
     */
    public String agent = null;
    public String operatorName = null;
    /**
     * Re-read from the current locale on every buildCommonQuery call that has a context, so a
     * locale change shows up in the next request.
     */
    private String language = null;
    /**
     * Cached from the first context that reaches buildCommonQuery and not refreshed afterwards.
     */
    private String packageName = null;
    public boolean started = false;
    /**
     * Maps request keys to Handlers for getHandler; this class only reads the map.
     */
    public HashMap<String, Handler> handlers = new HashMap<String, Handler>();
    /**
     * Compared by identity in isAdListener and clearAdListener.
     */
    public AdViewBase adListener = null;
    /**
     * Cleared by StartAdTask when it builds the start interstitial request.
     */
    public boolean pendingStart = true;
    /**
     * Replaced as a whole by parseConfig after a successful parse and not changed field by field
     * here, so a failed parse leaves the previous config in place.
     */
    public AdConfig adConfig = new AdConfig();
    private String serverUrl = null;

    /**
     * Creates the instance on the first call and returns the same one until reset clears it.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Only builds the path string of a com.adlibr entry in the app's private files directory;
     * nothing is created.
     */
    public static String getCacheFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/com.adlibr";
    }

    /**
     * Tears down shared state in order: disables the global AdConfig, releases AdManager before
     * nulling its instance, empties AdCache, then drops this singleton, so a later getInstance
     * returns an instance with a null udid and a default AdConfig.
     */
    public static void reset() {
        com.rentanix.adlib.AdConfig.getInstance().disabled = true;
        AdManager.getInstance().release();
        AdManager.instance = null;
        AdCache.getInstance().clear();
        instance = null;
    }

    /**
     * Returns the map's values ordered by ascending integer key through a TreeMap: {3:"a", 1:"b"}
     * yields ["b", "a"], and an empty map yields an empty list.
     */
    private static ArrayList<String> sortedValues(HashMap<Integer, String> valueMap) {
        TreeMap<Integer, String> sortedMap = new TreeMap<Integer, String>(valueMap);
        ArrayList<String> values = new ArrayList<String>();
        Set<Integer> keys = sortedMap.keySet();
        for (Integer key : keys) {
            values.add(valueMap.get(key));
        }
        return values;
    }

    /**
     * Wraps landingUrl in a tracking URL built from clickUrl. Returns landingUrl unchanged
     * when no clickUrl is configured or when anything throws. If no config is parsed in
     * memory, it first loads the copy stored under requestKey.
     */
    public final String buildLandingUrl(Context context, String landingUrl, String requestKey) {

        try {
            // commonJson is set only when a parsed config contained "xcommon", so null here means
            // there is no usable in-memory config.
            if (adConfig.commonJson == null) {

                String config = "";
                if (!requestKey.equals("")) {
                    config = getTaggedString(context, "config_data", requestKey);
                }
                // An empty string means nothing was stored; a stored string that is not valid JSON
                // is ignored and adConfig stays as it was.
                if (!config.equals("")) {
                    try {
                        JSONObject cjson = new JSONObject(config);
                        // parseConfig replaces adConfig, so the clickUrl check below sees the
                        // restored values.
                        getInstance().parseConfig(context, cjson, requestKey, null);
                    } catch (JSONException e) {
                    }
                }
            }

            // The requestKey == null test only matters when commonJson was already set, because
            // otherwise the earlier equals call has thrown.
            if (adConfig.clickUrl == null || adConfig.clickUrl.equals("") || requestKey == null) {
                return landingUrl;
            }

            // Parameters are appended in a fixed order and only agent, operatorName and landing
            // are URL-encoded, so for a requestKey k the result starts with clickUrl followed by
            // "?key=k&udid=" and the udid.
            String parsingUrl = adConfig.clickUrl + "?";
            parsingUrl = parsingUrl + "key=" + requestKey;
            parsingUrl = parsingUrl + "&udid=" + udid;
            com.rentanix.adlib.AdConfig.getInstance();
            parsingUrl = parsingUrl + "&ver=" + com.rentanix.adlib.AdConfig.getVersion();
            if (agent != null) {
                parsingUrl = parsingUrl + "&agent=" + URLEncoder.encode(agent, "utf-8");
            }
            parsingUrl = parsingUrl + "&cc=" + context.getResources().getConfiguration().locale.getLanguage();
            parsingUrl = parsingUrl + "&ty=A";
            parsingUrl = parsingUrl + "&mo=" + Build.MODEL;
            parsingUrl = parsingUrl + "&os=" + Build.VERSION.RELEASE;
            parsingUrl = parsingUrl + "&bn=" + context.getPackageName();
            if (operatorName != null) {
                parsingUrl = parsingUrl + "&tm=" + URLEncoder.encode(operatorName, "utf-8");
            }
            parsingUrl = parsingUrl + "&type=" + "1";
            parsingUrl = parsingUrl + "&prod=" + "2";
            parsingUrl = parsingUrl + "&svc=" + "1";
            // The landing URL is encoded last so its own query characters stay inside the landing
            // value instead of adding parameters to the tracking URL.
            parsingUrl = parsingUrl + "&landing=" + URLEncoder.encode(landingUrl, "utf-8");

            AdLogger.getInstance().logDebug(getClass(), "paringUrl : " + parsingUrl);

            return parsingUrl;
        } catch (Exception e) {

        }
        return landingUrl;
    }

    /**
     * Restores stored config into adConfig the same way buildLandingUrl does, then opens launchUrl
     * with an ACTION_VIEW intent; returns true only when startActivity returns without throwing.
     */
    public final boolean launchUrl(Context context, String launchUrl, String requestKey) {
        boolean result = false;

        try {
            if (adConfig.commonJson == null) {

                String config = "";
                if (!requestKey.equals("")) {
                    config = getTaggedString(context, "config_data", requestKey);
                }
                if (!config.equals("")) {
                    try {
                        JSONObject cjson = new JSONObject(config);
                        getInstance().parseConfig(context, cjson, requestKey, null);
                    } catch (JSONException e) {
                    }
                }
            }

            Uri uri = Uri.parse(launchUrl);
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            // A null requestKey while no config is loaded, a null launchUrl, or no activity able
            // to handle the intent all end here as false.
            result = false;
        }
        return result;
    }

    /**
     * True only when an active network exists and reports itself connected; any exception is
     * logged and yields false.
     */
    public final boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
        return false;
    }

    /**
     * Unlike isNetworkAvailable, returns true for any active network entry even when it is not
     * connected yet.
     */
    public final boolean hasNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return true;
            }
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
        return false;
    }

    /**
     * Returns null when no Handler is registered for requestKey.
     */
    public final Handler getHandler(String requestKey) {
        Handler h = null;
        try {
            if (handlers.containsKey(requestKey)) {
                h = handlers.get(requestKey);
            }
        } catch (Exception e) {
        }
        return h;
    }

    /**
     * Holds "21" when intersOrder (read from "inters_order" in parseConfig) is positive; otherwise the
     * list is empty.
     */
    public final ArrayList<String> getSmartInterstitialOrder() {
        HashMap<Integer, String> orderMap = new HashMap<Integer, String>();
        AdLogger.getInstance().logInfo(getClass(), "adConfig.smart_inters_order : " + adConfig.intersOrder);
        if (adConfig.intersOrder > 0) {
            orderMap.put(adConfig.intersOrder, "21");
        }
        // With at most one entry in the map, the returned list holds zero or one value.
        return sortedValues(orderMap);
    }

    /**
     * Holds "20" when bannerOrder (read from "banner_order" in parseConfig) is positive; otherwise the
     * list is empty.
     */
    public final ArrayList<String> getSmartBannerOrder() {
        HashMap<Integer, String> orderMap = new HashMap<Integer, String>();
        AdLogger.getInstance().logInfo(getClass(), "adConfig.smart_banner_order : " + adConfig.bannerOrder);
        if (adConfig.bannerOrder > 0) {
            orderMap.put(adConfig.bannerOrder, "20");
        }
        return sortedValues(orderMap);
    }

    /**
     * Stores value under key + "|" + aKey in the com.adlibr preferences, so key
     * "config_data_utime" with aKey "abc" becomes "config_data_utime|abc"; a null context or aKey
     * skips the write silently.
     */
    public final void putLong(Context context, String key, String aKey, long value) {
        if (context == null || aKey == null) {
            return;
        }
        try {
            SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putLong(key + "|" + aKey, value);
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so an immediate getLong sees the new value.
            editor.apply();
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Returns 0 for a null context or aKey, a missing entry, or a read failure, so a stored 0
     * looks the same as no entry; loadConfig treats 0 as no fetch time and no interval.
     */
    public final long getLong(Context context, String key, String aKey) {
        synchronized (this) {
            if (context == null || aKey == null) {
                return 0;
            }
            long ret = 0;
            try {
                SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                ret = storage.getLong(key + "|" + aKey, 0);
            } catch (Exception e) {
                ret = 0;
                AdLogger.getInstance().logException(getClass(), e);
            }
            return ret;
        }
    }

    /**
     * String counterpart of putLong with the same composite key; requestConfig uses it to store
     * the raw config data.
     */
    public final void putString(Context context, String key, String aKey, String value) {
        if (context == null || aKey == null) {
            return;
        }
        try {
            SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putString(key + "|" + aKey, value);
            editor.apply();
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Writes under key as given, with no "|" suffix; AdvertisingIdTask uses it for "gaid".
     */
    public final void saveString(Context context, String key, String value) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Reads an unsuffixed key as written by saveString, returning an empty string on a null
     * context, a missing entry or a failure.
     */
    public final String getString(Context context, String key) {
        synchronized (this) {
            if (context == null) {
                return "";
            }
            String ret = "";
            try {
                SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                ret = storage.getString(key, "");
            } catch (Exception e) {
                ret = "";
                AdLogger.getInstance().logException(getClass(), e);
            }
            return ret;
        }
    }

    /**
     * Reads the composite key written by putString; callers compare the result with an empty
     * string to detect a missing entry.
     */
    public final String getTaggedString(Context context, String key, String aKey) {
        synchronized (this) {
            if (context == null || aKey == null) {
                return "";
            }
            String ret = "";
            try {
                SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                ret = storage.getString(key + "|" + aKey, "");
            } catch (Exception e) {
                ret = "";
                AdLogger.getInstance().logException(getClass(), e);
            }
            return ret;
        }
    }

    /**
     * Sets a true flag under name + "|" + requestKey. No code here ever clears it.
     */
    private void putFlag(Context context, String name, String requestKey) {
        if (context == null || requestKey == null) {
            return;
        }
        try {
            SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean(name + "|" + requestKey, true);
            editor.apply();
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    /**
     * False for a null context or requestKey, or when parseConfig has never run for that key.
     */
    private boolean getFlag(Context context, String name, String requestKey) {
        synchronized (this) {
            if (context == null || requestKey == null) {
                return false;
            }
            boolean ret = false;
            try {
                SharedPreferences storage = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                ret = storage.getBoolean(name + "|" + requestKey, false);
            } catch (Exception e) {
                ret = false;
                AdLogger.getInstance().logException(getClass(), e);
            }
            return ret;
        }
    }

    /**
     * True once parseConfig has run for requestKey, even if that parse threw, because the flag is
     * set after its try block; the flag persists in preferences across process runs.
     */
    public final boolean isConfigInitialized(Context context, String requestKey) {
        return getFlag(context, "config_initialized", requestKey);
    }

    /**
     * Builds a new query builder on each call; udid, agent, cc, bn and tm are added only when
     * known, while ver, ty, mo, br and os are always added.
     */
    public final Uri.Builder buildCommonQuery(Context context) {
        Uri.Builder builder = new Uri.Builder();
        if (udid != null)
            builder.appendQueryParameter("udid", udid);

        com.rentanix.adlib.AdConfig.getInstance();
        builder.appendQueryParameter("ver", com.rentanix.adlib.AdConfig.getVersion());

        if (agent != null)
            builder.appendQueryParameter("agent", agent);

        // A failure reading the locale or package name is ignored; language then keeps its
        // previous value, and if that is null no cc parameter is added.
        if (context != null) {
            try {
                language = context.getResources().getConfiguration().locale.getLanguage();
                if (packageName == null) {
                    packageName = context.getPackageName();
                }
            } catch (Exception e) {
            }
        }
        if (language != null)
            builder.appendQueryParameter("cc", language);

        builder.appendQueryParameter("ty", "A");
        builder.appendQueryParameter("mo", Build.MODEL);
        builder.appendQueryParameter("br", Build.BRAND);
        builder.appendQueryParameter("os", Build.VERSION.RELEASE);
        if (packageName != null)
            builder.appendQueryParameter("bn", packageName);

        if (operatorName != null)
            builder.appendQueryParameter("tm", operatorName);

        return builder;
    }

    /**
     * Entry point for one request key: applies any stored config, reports a fresh copy through
     * handler, and fetches a new one only when nothing is stored or the stored copy has outlived
     * its interval. The handler gets what=1 with a reason, what=2 for a fresh stored copy, or
     * whatever requestConfig sends.
     */
    public final void loadConfig(final Context context, final String requestKey, final AdViewBase adListener, final Handler handler) {
        try {
            if (requestKey == null || requestKey.equals("")) {
                if (handler != null) {
                    // A null or empty key is reported as what=1 with a text reason, and nothing is
                    // read or fetched.
                    Message m = Message.obtain(handler, 1, "The mediaKey is empty.");
                    handler.sendMessage(m);
                }
                return;
            }

            String config = "";
            if (!requestKey.equals("")) {
                config = getTaggedString(context, "config_data", requestKey);
            }
            AdLogger.getInstance().logDebug(getClass(), requestKey + " - saved config data : " + config);

            // The stored config is applied before the freshness check, so even an expired copy is
            // in adConfig while the new request is in flight.
            if (!config.equals("")) {
                try {
                    JSONObject cjson = new JSONObject(config);
                    getInstance().parseConfig(context, cjson, requestKey, adListener);
                } catch (JSONException e) {
                }

                // The JSON is parsed a second time so that a failure while reading the schedule
                // cannot undo the parse above.
                try {
                    JSONObject cjson = new JSONObject(config);
                    if (!cjson.isNull("xschedule")) {
                        String schedule = cjson.getString("xschedule");
                        adListener.onSchedule(schedule);
                    }
                } catch (Exception e) {
                }
            }

            // Both values were stored by requestConfig: the fetch time in epoch milliseconds and
            // the interval in seconds; each reads 0 when absent.
            long fetch_time = getInstance().getLong(context, "config_data_utime", requestKey);
            long update_interval = getInstance().getLong(context, "config_data_interval", requestKey);
            // An interval outside 1 to 3600 seconds falls back to 600, so a stored 0 and a stored
            // 7200 both mean a ten-minute lifetime.
            if (update_interval <= 0 || update_interval > 3600)
                update_interval = 600;
            // cached config is still fresh within the update interval (seconds)
            if (!config.equals("") && fetch_time > 0) {
                // Example: a copy fetched at 1,000,000 ms with interval 600 stays fresh while the
                // current time is below 1,600,000 ms.
                if (fetch_time > (new Date().getTime() - (update_interval * 1000))) {
                    AdLogger.getInstance().logDebug(getClass(), "Already you got config information.");
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                    return;
                } else {
                    AdLogger.getInstance().logDebug(getClass(), "You need to get config information.");
                }
            }

            // Reached when nothing is stored, no fetch time exists, or the stored copy has
            // expired.
            getInstance().requestConfig(context, requestKey, adListener, handler, false);
        } catch (Exception e) {
            // An unexpected failure sends a bare what=1 with no reason text.
            if (handler != null) handler.sendEmptyMessage(1);
        }
    }

    /**
     * Posts the common query plus key and, when known, the config date, then handles the reply on
     * the main thread. The handler gets what=2 with the raw data string on success and what=1 with
     * a reason on errors; a missing or unparsable data block gives what=3 on a first attempt and
     * what=1 when isRetry is set.
     */
    public final void requestConfig(final Context context, final String requestKey, final AdViewBase adListener, final Handler handler, final boolean isRetry) {
        AdLogger.getInstance().logDebug(getClass(), "===========requestConfig : " + requestKey + ", udid : " + udid + ", isRetry : " + isRetry + "=============");
        // A null or empty key returns without any handler message, unlike loadConfig.
        if (requestKey == null || requestKey.equals("")) return;

        try {
            if (context == null) return;

            Uri.Builder builder = getInstance().buildCommonQuery(context);
            // Without a udid the server still receives a udid parameter, with a fixed value.
            if (udid == null)
                builder.appendQueryParameter("udid", "xxxxxxxxxx");
            builder.appendQueryParameter("key", requestKey);
            // The date from the last parsed config is sent back when present.
            if (adConfig != null && adConfig.adDate != null)
                builder.appendQueryParameter("date", adConfig.adDate);

            if (builder.build().getEncodedQuery() == null || builder.build().getEncodedQuery().equals("")) {
                AdLogger.getInstance().logError(getClass(), "The config parameter is empty.");
                if (handler != null) {
                    Message m = Message.obtain(handler, 1, "The config parameter is empty.");
                    handler.sendMessage(m);
                }
                return;
            }

            // Replies from HttpRequestTask arrive here on the main looper, so parsing, storage
            // writes and the caller's handler all run on the UI thread; what=1 is a transport
            // error and what=2 carries the response body.
            Handler tempHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:	// error
                            AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
                            if (handler != null) {
                                Message m = Message.obtain(handler, 1, "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
                                handler.sendMessage(m);
                            }
                            break;
                        case 2:

                            AdLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");

                            String response = (String) msg.obj;

                            try {
                                JSONObject json = new JSONObject(response);
                                // Only a result field of exactly "0" counts as success; any other
                                // value reports [Receive Data Error] whether or not this is a
                                // retry.
                                if (json.getString("result").equals("0")) {

                                    if (!json.isNull("data")) {
                                        JSONObject cjson = json.getJSONObject("data");

                                        // Parsing runs before storing, so adConfig.fetchTime below
                                        // is the time this parse stamped, provided the parse did
                                        // not throw.
                                        ConfigManager.this.parseConfig(context, cjson, requestKey, adListener);
                                        // A missing or unreadable interval keeps 600 seconds;
                                        // loadConfig clamps the stored value again when it reads
                                        // it.
                                        int interval = 600;
                                        try {
                                            interval = cjson.getInt("interval");
                                        } catch (Exception e) {
                                        }
                                        AdLogger.getInstance().logDebug(getClass(), "adConfig.updateDate : " + adConfig.fetchTime);
                                        // The data object is stored in its string form, which
                                        // loadConfig parses again later; data, fetch time and
                                        // interval all carry the same requestKey suffix.
                                        ConfigManager.this.putString(context, "config_data", requestKey, json.getString("data"));
                                        ConfigManager.this.putLong(context, "config_data_utime", requestKey, adConfig.fetchTime);
                                        ConfigManager.this.putLong(context, "config_data_interval", requestKey, interval);

                                        // The success message is sent whenever a handler is
                                        // given; adListener, if given, gets the schedule first.
                                        if (handler != null) {
                                            if (adListener != null && !cjson.isNull("xschedule")) {
                                                String schedule = cjson.getString("xschedule");
                                                adListener.onSchedule(schedule);
                                            }
                                            Message m = Message.obtain(handler, 2, json.getString("data"));
                                            handler.sendMessage(m);
                                        }
                                    } else {
                                        // On a first attempt a result of "0" without data sends
                                        // what=3, leaving the follow-up to the caller.
                                        if (handler != null && !isRetry)
                                            handler.sendEmptyMessage(3);
                                        else if (handler != null && isRetry) {
                                            Message m = Message.obtain(handler, 1, "[Receive Data Null]");
                                            handler.sendMessage(m);
                                        }
                                    }
                                } else {
                                    if (handler != null) {
                                        Message m = Message.obtain(handler, 1, "[Receive Data Error]");
                                        handler.sendMessage(m);
                                    }
                                }
                            } catch (Exception e) {
                                AdLogger.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                                if (handler != null && !isRetry) handler.sendEmptyMessage(3);
                                else if (handler != null && isRetry) {
                                    Message m = Message.obtain(handler, 1, "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                                    handler.sendMessage(m);
                                }
                            }

                            break;
                    }
                }
            };
            String adId = null;
            if (adConfig != null) {
                adId = adConfig.getConfigUrl();
            }
            if (isRetry) adId = null;
            if (adId != null && !adId.equals("")) {
                // HttpRequestTask receives the URL, the query builder and POST; its result comes
                // back through tempHandler.
                new HttpRequestTask(tempHandler).execute(adId, builder, HttpRequestTask.HttpMethod.POST);
            } else if (serverUrl != null && (serverUrl.startsWith("http://") || serverUrl.startsWith("https://"))) {
                new HttpRequestTask(tempHandler).execute(serverUrl, builder, HttpRequestTask.HttpMethod.POST);
            } else {
                new HttpRequestTask(tempHandler).execute(com.rentanix.adlib.config.AdConstants.initUrl, builder, HttpRequestTask.HttpMethod.POST);
            }
            return;
        } catch (Exception e) {
            // Failures while building the request send a bare what=1; the HTTP outcome itself is
            // reported only through tempHandler.
            if (handler != null) handler.sendEmptyMessage(1);
            AdLogger.getInstance().logError(getClass(), "[AdlibAdPlatform] e:" + e.toString() + ", msg:" + e.getMessage());
        }
    }

    /**
     * Builds a new AdConfig from the optional sections xcommon, xsmart, xpreload and xschedule,
     * reading each field only when its key is present and non-null, so absent keys keep AdConfig's
     * defaults. A value of the wrong type throws, the whole parse is logged and dropped, and the
     * previous adConfig stays.
     */
    public final void parseConfig(Context context, JSONObject cjson, String requestKey, AdViewBase adListener) {
        AdConfig config = new AdConfig();
        try {
            // fetchTime is the moment of parsing, not of download, so a config restored from
            // storage by loadConfig gets a new stamp in memory while the stored utime stays
            // unchanged.
            config.fetchTime = new Date().getTime();
            if (!cjson.isNull("xcommon")) {
                config.commonJson = cjson.getJSONObject("xcommon");

                if (!config.commonJson.isNull("config_url")) {
                    config.configUrl = config.commonJson.getString("config_url");
                }
                if (!config.commonJson.isNull("click_url")) {
                    config.clickUrl = config.commonJson.getString("click_url");
                }
                if (!config.commonJson.isNull("pkg_url")) {
                    config.packageUrl = config.commonJson.getString("pkg_url");
                }
                if (!config.commonJson.isNull("xad_date")) {
                    config.adDate = config.commonJson.getString("xad_date");
                }
            }
            if (!cjson.isNull("xsmart")) {
                config.smartJson = cjson.getJSONObject("xsmart");

                if (!config.smartJson.isNull("request_url")) {
                    config.requestUrl = config.smartJson.getString("request_url");
                }
                if (!config.smartJson.isNull("demo_url")) {
                    config.demoUrl = config.smartJson.getString("demo_url");
                }

                if (!config.smartJson.isNull("inters_order")) {
                    config.intersOrder = config.smartJson.getInt("inters_order");
                }
                if (!config.smartJson.isNull("banner_order")) {
                    config.bannerOrder = config.smartJson.getInt("banner_order");
                }

                if (!config.smartJson.isNull("banner_time")) {
                    config.bannerTime = config.smartJson.getInt("banner_time");
                }
            }

            if (!cjson.isNull("xpreload")) {
                JSONObject pojson = cjson.getJSONObject("xpreload");

                if (!pojson.isNull("interval")) {
                    config.preloadInterval = pojson.getInt("interval");
                }
                if (!pojson.isNull("check")) {
                    config.preloadCheck = pojson.getInt("check");
                }
                if (!pojson.isNull("display")) {
                    config.preloadDisplay = pojson.getInt("display");
                }
            }

            if (!cjson.isNull("xschedule")) {
                config.scheduleJson = cjson.getJSONObject("xschedule");
                if (!config.scheduleJson.isNull("inters_use")) {
                    config.interstitialRate = config.scheduleJson.getInt("inters_use");
                }

                if (!config.scheduleJson.isNull("banner_use")) {
                    config.bannerRate = config.scheduleJson.getInt("banner_use");
                }
                if (!config.scheduleJson.isNull("inters_daily_freq")) {
                    // Only the exact string "Y" turns the daily limit on; "y", "N" or any other
                    // text turns it off.
                    config.dailyLimit = config.scheduleJson.getString("inters_daily_freq").equals("Y");
                }
            }

            // Assigned after every read has succeeded, so no half-filled config becomes visible;
            // adListener receives the same object.
            adConfig = config;
            if (adListener != null) adListener.adlibInfo = adConfig;
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }

        // Set even when the parse failed, so isConfigInitialized reports that a parse was
        // attempted, not that it succeeded.
        putFlag(context, "config_initialized", requestKey);
    }

    /**
     * Identity comparison: an equal but distinct AdViewBase does not match, and a null ad never
     * matches.
     */
    public final boolean isAdListener(AdViewBase ad) {
        if (adListener != null && adListener == ad)
            return true;
        else
            return false;
    }

    /**
     * Clears only when ad is the registered listener, so a view being torn down cannot unset a
     * listener that another view installed later.
     */
    public final void clearAdListener(AdViewBase ad) {
        if (adListener != null && adListener == ad) {
            adListener = null;
        }
    }

    /**
     * Stops any pending ImageLoader display task bound to img; failures are logged rather than
     * thrown.
     */
    public final void cancelImage(ImageView img) {
        try {
            ImageLoader.getInstance().cancelDisplayTask(img);
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Hands the load to ImageLoader through an ImageViewAware wrapper with ic as callback; any
     * exception thrown while starting it is swallowed without logging.
     */
    public static void loadImage(String uri, ImageView img, final ImageCallback ic) {
        try {
            ImageLoader.getInstance().displayImage(
                    uri, new ImageViewAware(img),
                    ic);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the view and detaches it from its parent before calling destroy, so it is out of the
     * hierarchy when destroyed; a null view is only logged.
     */
    public final void destroyView(View v) {
        AdLogger.getInstance().logInfo(getClass(), "destroyView:" + v);
        if (v != null) {
            try {
                v.setVisibility(View.GONE);
                ViewGroup parent = ((ViewGroup) v.getParent());
                if (parent != null) {
                    parent.removeView(v);
                }
                // views such as WebView expose destroy(); call it reflectively if present
                v.getClass().getMethod("destroy").invoke(v);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns 0 when context is null or not an Activity, because the cast or the call throws and
     * the catch supplies 0.
     */
    public static int getScreenWidth(Context context) {
        try {
            return ((Activity) context).getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rule as getScreenWidth: a null or non-Activity context yields 0.
     */
    public static int getScreenHeight(Context context) {
        try {
            return ((Activity) context).getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the lowercase hex MD5 of value's bytes in the platform default charset, or null if
     * MD5 is unavailable; a null value throws NullPointerException to the caller.
     */
    public static String md5(String value) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            byte[] hash = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 before formatting and dropping the first character pads each byte
                // to two digits: byte 0x0a gives 266, then "10a", then "0a".
                hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the advertising id off the main thread. udid falls back to the DefaultIds random id when the
     * id is null or empty. Only a non-empty id is saved under "gaid".
     */
    public static final class AdvertisingIdTask extends AsyncTask<Object, Void, String> {

        final ConfigManager configManager;
        final Context context;

        public AdvertisingIdTask(ConfigManager configManager, Context context) {
            this.configManager = configManager;
            this.context = context;
        }

        /**
         * Runs on AsyncTask's worker thread and assigns udid there, so requests started before it
         * finishes go out with the earlier udid, or with the fixed value requestConfig uses when
         * udid is null.
         */
        @Override
        protected String doInBackground(Object... params) {
            String gaid = AdvertisingIdProvider.getInstance().getAdvertisingId(context);

            AdLogger.getInstance().logDebug(getClass(), gaid);
            if (gaid == null || gaid.equals("")) {
                configManager.udid = DefaultIds.getInstance().randomUUID;
            } else {
                configManager.udid = gaid;
            }

            if (gaid != null && !gaid.equals("")) {
                configManager.saveString(context, "gaid", gaid);
            }

            return gaid;
        }
    }

    /**
     * Re-runs requestConfig on what=-1 with isRetry set and no result handler, so the retry skips
     * the config-supplied URL and its outcome is only logged and stored; other what values are
     * ignored. The no-argument Handler constructor binds it to the Looper of the thread that
     * creates it.
     */
    public static final class RetryHandler extends Handler {

        final ConfigManager configManager;
        final Context context;
        final String mediaKey;
        final AdViewBase adListener;

        public RetryHandler(ConfigManager configManager, Context context, String mediaKey, AdViewBase adListener) {
            this.configManager = configManager;
            this.context = context;
            this.mediaKey = mediaKey;
            this.adListener = adListener;
        }

        @Override
        public void handleMessage(Message msg)	{
            switch (msg.what) {
                case -1: // Retry
                    // Uses the current singleton rather than the configManager field, so after
                    // reset the retry runs against the new instance.
                    ConfigManager.getInstance().requestConfig(context, mediaKey, adListener, null, true);
                    break;
            }
        }
    }

    public static final class StartDialogHandler extends Handler {

        final ConfigManager configManager;
        final AdViewBase adListener;
        final Context context;

        public StartDialogHandler(ConfigManager configManager, AdViewBase adListener, Context context) {
            this.configManager = configManager;
            this.adListener = adListener;
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:	// start
                    boolean shown = ((InterstitialAd)adListener).showIfAvailable(context, "@start");
                    AdLogger.getInstance().logDebug(getClass(), "showStartDialog : " + shown);
                    break;
            }
        }
    }

    public static final class StartAdTask implements Runnable {

        final ConfigManager configManager;
        final Context context;
        final AdViewBase adListener;

        public StartAdTask(ConfigManager configManager, Context context, AdViewBase adListener) {
            this.configManager = configManager;
            this.context = context;
            this.adListener = adListener;
        }

        @Override
        public void run() {
            configManager.pendingStart = false;
            InterstitialActivityRequest request = new InterstitialActivityRequest(context, adListener, false, true);

            // If the constructor has already set loading, none of these fields is set and tryNext
            // is not called.
            if (!request.loading) {
                request.loading = true;
                request.isFull = true;
                request.allowBack = true;
                request.position = "@start";
                request.tryNext();
            }

            AdLogger.getInstance().logDebug(getClass(), "showStartIntersitialAd");
        }
    }
}
