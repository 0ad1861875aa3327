/*
 * Turns one ad request into either a cached status or an HTTP POST, and reports the outcome
 * through an AdLoadListener. Statuses are 0 for missing configuration or URL, 100 for an
 * exception, 200 for a reply without a single ad, 300 for a connection error and 400 for an
 * unparseable reply; an ad itself arrives via onLoaded. load builds the query, hashes the full URL
 * into a key and looks it up in the shared CacheManager table, and failed outcomes are written
 * back under that key to space out retries.
 */
package com.rentanix.adlib.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.config.AdConstants;
import com.rentanix.adlib.config.ConfigManager;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.log.HttpRequestTask;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdLoader {

	private Context context = null;

	/**
	 * Must be set before load, because it feeds both the configuration check and the request's key
	 * parameter.
	 */
	public String mediaKey = null;

	/**
	 * Required by load, which otherwise only logs and returns; its value at call time is copied
	 * into params, and replies go to that copy.
	 */
	public AdLoadListener adListener = null;

	/**
	 * 하우스 광고를 로드할 지 설정 값 (기본 값: false)
	 */
	public boolean houseAd = false;

	/**
	 * Also hands the context to the shared CacheManager, so every load builds its common query
	 * with the most recently constructed loader's context.
	 */
	public AdLoader(Context context) {

		if (context == null) {
			AdLogger.getInstance().logDebug(getClass(),
					"Context cannot be null.");
			return;
		}
		this.context = context;
		mediaKey = null;

		CacheManager.getInstance().context = context;
	}

	/**
	 * Returns without waiting; outcomes reach the listener either at once (config failure, cached
	 * entry) or later from the response handler.
	 */
	public final void load(int prod, int width, int height) {
		if (adListener == null) {
			AdLogger.getInstance().logDebug(getClass(),
					"You must set ad listener before loading an ad.");
			return;
		}

		try {

			String reqUrl = ConfigManager.getInstance().adConfig.getRequestUrl();

			// A missing or empty request URL is reported as 0 before the cache is consulted.
			if (reqUrl == null || reqUrl.equals("")) {
				adListener.onStatus(0);
				return;
			}

			JSONObject params = new JSONObject();
			params.put("adListener", adListener);
			params.put("url", reqUrl);
			params.put("mediaKey", mediaKey);
			params.put("type", 1);
			params.put("prod", prod);
			params.put("width", width);
			params.put("height", height);
			params.put("isHouseAd", houseAd);
			params.put("eClient", "DYN");
			params.put("eLoad", "P");
			params.put("eAuto", "");

			AdLogger.getInstance().logDebug(
					getClass(),
					"isInitializedConfig() : "
							+ ConfigManager.getInstance().isConfigInitialized(
									context, mediaKey));

			// Configuration must be initialised for this media key and a device id must exist;
			// otherwise 0.
			if (!ConfigManager.getInstance().isConfigInitialized(context,
					mediaKey) || ConfigManager.getInstance().udid == null) {
				adListener.onStatus(0);
				return;
			}

			CacheManager cacheManager = CacheManager.getInstance();

			try {
				AdLoadListener adListener = (AdLoadListener) params.get("adListener");
				String url = params.getString("url");
				String mediaKey = params.getString("mediaKey");
				int requestType = params.getInt("type");
				int requestProd = params.getInt("prod");
				int requestWidth = params.getInt("width");
				int requestHeight = params.getInt("height");

				if (url == null)
					return;

				if (mediaKey == null) {
					return;
				}

				if (adListener == null) {
					return;
				}

				// The common query from ConfigManager comes first, then the request fields; the
				// house flag is added only when true, as house=Y.
				Uri.Builder builder = ConfigManager.getInstance()
						.buildCommonQuery(cacheManager.context);
				builder.appendQueryParameter("key", mediaKey);
				builder.appendQueryParameter("type", String.valueOf(requestType));
				builder.appendQueryParameter("prod", String.valueOf(requestProd));
				builder.appendQueryParameter("width",
						String.valueOf(requestWidth));
				builder.appendQueryParameter("height",
						String.valueOf(requestHeight));

				if (!params.isNull("isHouseAd")) {
					if (params.getBoolean("isHouseAd")) {
						builder.appendQueryParameter("house", "Y");
					}
				}
				builder.appendQueryParameter("e_client",
						params.getString("eClient"));
				builder.appendQueryParameter("e_load",
						params.getString("eLoad"));
				builder.appendQueryParameter("e_auto",
						params.getString("eAuto"));
				// Every query parameter is part of fullUrl. Any change in size, prod or the house
				// flag therefore produces a different cache key.
				String fullUrl = url + "?" + builder.build().getEncodedQuery();
				AdLogger.getInstance().logDebug(cacheManager.getClass(),
						"send() url >> " + url);

				// Loads with identical settings hash to the same key and so share one cache entry.
				String cacheKey = ConfigManager.getInstance()
						.md5(fullUrl);

				// A no-argument Handler binds to the calling thread's Looper, so load must run on
				// such a thread; otherwise construction throws and the catch below reports 100.
				// what 1 means a failed connection, what 2 carries the reply text.
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {

						AdLoadListener adListener = null;

						try {
							adListener = (AdLoadListener) params
									.get("adListener");
						} catch (JSONException e1) {
						}

						switch (msg.what) {

						case 1: {

							AdLogger.getInstance().logDebug(getClass(),
									"HTTP Connection : Error - "
											+ (msg.obj != null ? msg.obj
													.toString() : ""));
							// remember the failure and advance the retry step
							try {
								// The entry is replaced by a new one stamped now, so the next wait
								// counts from this failure. The retry index rises by one per
								// consecutive failure and wraps after the last interval: with
								// three intervals it runs 0, 1, 2, 0, and a first failure stays at
								// 0.
								if (cacheManager.entries == null)
									cacheManager.entries = new Hashtable<String, CacheEntry>();
								CacheEntry entry = new CacheEntry();
								entry.created = new Date();
								entry.expired = false;
								entry.status = 300;
								entry.view = null;
								CacheEntry prevEntry = cacheManager.entries
										.get(cacheKey);
								if (prevEntry != null) {
									if (prevEntry.retryIndex < AdConstants.retryIntervals.length - 1) {
										entry.retryIndex = prevEntry.retryIndex + 1;
									} else {
										entry.retryIndex = 0;
									}
								}
								cacheManager.entries.put(cacheKey, entry);
							} catch (Exception e) {
							}

							if (adListener != null) {
								adListener
										.onStatus(300);
							}
							break;
						}

						case 2: {

							AdLogger.getInstance().logDebug(getClass(),
									"HTTP Connection : Success");

							String result = (String) msg.obj;

							boolean handled = true;

							try {
								// Only result "0" with data.count equal to 1 is an ad;
								// data.interval must also exist, or getInt throws and the 400 path
								// runs.
								JSONObject resultObj = new JSONObject(
										result);

								if (resultObj.getString("result").equals(
										"0")) {
									JSONObject dataObj = resultObj
											.getJSONObject("data");
									int refreshInterval = dataObj
											.getInt("interval");

									if (!dataObj.isNull("count")
											&& dataObj.getInt("count") == 1) {

										if (adListener != null) {
											try {
												adListener
														.onLoaded(dataObj);
												// If onLoaded throws, handled stays true and 200
												// follows.
												handled = false;
											} catch (Exception e) {

											}
										}

									}
								}

								// A successful reply writes no cache entry, so an identical load
								// requests again.
								if (handled) {
									if (adListener != null) {
										adListener
												.onStatus(200);
									}
								}

							} catch (Exception e) {
								AdLogger.getInstance().logError(
										getClass(),
										"[Receive Data Parsing Error] e:"
												+ e.toString() + ", msg:"
												+ e.getMessage());

								// Unlike the 300 path, a parse failure is cached with retry index
								// 0 and the default 60-second ttl.
								try {
									if (cacheManager.entries == null)
										cacheManager.entries = new Hashtable<String, CacheEntry>();
									CacheEntry entry = new CacheEntry();
									entry.created = new Date();
									entry.expired = false;
									entry.status = 400;
									entry.view = null;
									cacheManager.entries.put(cacheKey,
											entry);
								} catch (Exception ee) {
								}

								if (adListener != null) {
									adListener
											.onStatus(400);
								}
							}

							break;
						}
						}
					}
				};

				// check cache
				boolean continued = false;

				if (cacheManager.entries.containsKey(cacheKey)) {
					CacheEntry entry = cacheManager.entries.get(cacheKey);
					Date now = new Date();

					if (!entry.expired) {
						// A 300 entry holds off requests until its current retry interval has
						// passed since created: with an interval of 30 seconds, an entry 20
						// seconds old answers 300 again, while one 40 seconds old lets the request
						// through and stays in place so a new failure can advance its index.
						if (entry.status == 300) {
							if (entry.created.getTime() < (now.getTime() - (AdConstants.retryIntervals[entry.retryIndex] * 1000))) {
								continued = true;
							} else {
								if (adListener != null) {
									adListener.onStatus(entry.status);
								}
							}
						} else {
							// Other statuses are served for ttl seconds: with the default 60, a
							// 400 entry 30 seconds old is reported with no request, and one 61
							// seconds old is removed and the request sent.
							if (entry.created.getTime() < (now.getTime() - (entry.ttl * 1000))) {
								cacheManager.entries.remove(cacheKey);
								continued = true;
							} else {
								if (adListener != null) {
									adListener.onStatus(entry.status);
								}
							}
						}
					} else {
						// Both arms remove the entry, so an entry flagged expired is always
						// dropped and a request follows.
						if (entry.created.getTime() < (now.getTime() - (entry.expiredTtl * 1000))) {
							cacheManager.entries.remove(cacheKey);
						} else {
							cacheManager.entries.remove(cacheKey);
						}

						continued = true;
					}
				} else {
					continued = true;
				}
				if (continued) {
					// The POST goes to the bare url with the builder passed along; fullUrl serves
					// only for the key.
					HttpRequestTask task = new HttpRequestTask(handler);
					task.execute(url, builder,
							HttpRequestTask.HttpMethod.POST);
				}
			} catch (Exception e) {
				// Failures while building or sending are reported as 100 to the listener copied
				// into params.
				try {
					AdLoadListener adListener = (AdLoadListener) params
							.get("adListener");
					if (adListener != null)
						adListener.onStatus(100);
				} catch (Exception ee) {
				}

				AdLogger.getInstance().logError(cacheManager.getClass(),
						"[send] e:" + e.toString() + ", msg:" + e.getMessage());
			}
		} catch (Exception e) {
			adListener.onStatus(100);
			AdLogger.getInstance().logException(getClass(), e);
		}
	}
}
