/*
 * Fetches an interstitial ad and hands its data to the caller's handler instead of showing it.
 * start stores the handler and calls query, which reads the media key, makes sure an ad-order list
 * exists and tries entry 0. tryAdAt requests only mode 21, passing width and height when both are
 * positive. A result is sent as what 1 with a JSON object holding adMode, adData and adDate;
 * loader errors advance through the list via tryNext until it runs out, then what -1 with "ADLIBr"
 * is sent.
 */
package com.rentanix.adlib.render.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.cache2.AdLoader;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public final class InterstitialViewRequest extends AdRequestBase {

	private AdLoader loader;
	private Context context;
	private AdViewBase config;

	private String adId;

	private ArrayList<String> adList = new ArrayList<>();

	private int adIndex = 0;

	boolean loading = false;
	Handler handler = null;

	private boolean fullScreen = false;
	private boolean preload = false;
	private boolean autoLoad = false;

	int adMode = 0;
	private int width = -1;
	private int height = -1;

	public InterstitialViewRequest(Context context, AdViewBase config, boolean autoLoad) {
		this.context = context;
		this.config = config;

		fullScreen = false;
		preload = false;
		this.autoLoad = autoLoad;

		adIndex = 0;
		loadAdList();

		loader = new AdLoader(this.context);
		// fullScreen and preload are both false at this point, so houseAd and dialog are set
		// false.
		loader.houseAd = fullScreen;
		loader.dialog = preload;
		loader.autoLoad = this.autoLoad;
		loader.adType = (this.config.testMode) ? 1 : 0;

		loader.listener = new com.rentanix.adlib.cache2.AdLoadListener() {
			@Override
			public final void onError(int statusCode) {
				AdLogger.getInstance().logInfo(this.getClass(), "EI-onError:" + statusCode);

				tryNext();
			}

			@Override
			public final void onAdReceived(JSONObject ad) {
				try {
					AdLogger.getInstance().logInfo(this.getClass(), "EI-onAdsLoaded:" + ad.toString());
					// With no handler the result is dropped, but loading is still cleared.
					loading = false;
					if (handler != null){
						try {
							JSONObject emb = new JSONObject();
							emb.put("adMode", adMode);
							emb.put("adData", ad);
							// adDate is the receipt time in epoch milliseconds, letting the
							// receiver judge how old the data is.
							emb.put("adDate", new Date().getTime());
							handler.sendMessage(Message.obtain(handler, 1, emb));
						} catch (Exception others) {}
					}
				} catch (Exception ex) {
					AdLogger.getInstance().logException(this.getClass(), ex);
					tryNext();
				}
			}
		};
	}

	private void tryAdAt(int index) {
		try {
			adMode = Integer.parseInt(adList.get(index));
			if (adMode == 21) {
				// Both dimensions must be positive to be forwarded; with the initial -1 values the
				// request goes out as 0 by 0.
				if (width > 0 && height > 0)
					loader.load(2, this.width, this.height);
				else loader.load(2, 0, 0);
				return;
			}
		} catch (Exception ex) {
			AdLogger.getInstance().logException(this.getClass(), ex);
		}
		notifyFailure();
	}

	private void loadAdList() {
		adList.clear();
		if (config.testMode) {
			adList.add("21");
			Collections.shuffle(adList);
		} else {
			adList = ConfigManager.getInstance().getSmartInterstitialOrder();
		}
		if (adList != null && adList.size() != 0) {
			AdLogger.getInstance().logDebug(this.getClass(), "InterstitialPreRequest adlibAdList:" + adList.size());
			for (int j = 0; j < adList.size(); j++) {
				AdLogger.getInstance().logDebug(this.getClass(), "InterstitialPreRequest adlibAdList[" + j + "]:" + adList.get(j));
			}
		}
	}

	private void query() {
		AdLogger.getInstance().logDebug(this.getClass(), "------------query (Interstitial View) -----------");

		// Re-read on each query; with no key the request fails before touching the list.
		if (config != null) adId = config.getAdlibKey();
		if (adId == null) {
			notifyFailure();
			return;
		}

		loader.mediaKey = adId;

		if (adList == null || adList.size() == 0) loadAdList();
		if (adList == null || adList.size() == 0) {
			notifyFailure();
			return;
		}

		adIndex = 0;
		tryAdAt(adIndex);
	}

	private void notifyFailure() {
		loading = false;
		if (handler != null) handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
	}

	public final void tryNext() {
		// Advances while entries remain; on the last entry, for example index 0 of a one-entry
		// list, failure is reported.
		if (adIndex < adList.size() - 1) {
			adIndex++;
			tryAdAt(adIndex);
			return;
		}
		notifyFailure();
	}

	public final void start(Handler handler) {
		// Ignored while a request is in progress; loading clears on a result or via notifyFailure.
		if (loading) {
			return;
		}
		loading = true;
		this.handler = handler;
		query();
	}
}
