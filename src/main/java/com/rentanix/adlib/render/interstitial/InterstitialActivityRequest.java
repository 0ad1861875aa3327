/*
 * Fetches an interstitial ad and, when one arrives, launches AdlibDialogActivity with the ad JSON
 * and display options as intent extras. start records the handler and display flags, then tryNext
 * reads the media key, makes sure an ad-order list exists and tries entry 0. tryAdAt only issues a
 * loader request for mode 21; any other entry fails at once. Loader errors call skipToNext, which
 * moves through the list until it runs out and then reports failure. The handler gets what 1 on
 * display or -1 on failure, tagged "HOUSE" or "ADLIBr" by isHouse, and the loading flag blocks
 * overlapping starts.
 */
package com.rentanix.adlib.render.interstitial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdViewBase;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.cache2.AdLoader;
import com.rentanix.adlib.log.AdLogger;
import com.rentanix.adlib.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class InterstitialActivityRequest extends AdRequestBase {

	private int adIndex = 0;

	private AdLoader loader;
	private boolean autoLoad;
	private ArrayList<String> adList = new ArrayList<>();
	boolean isHouse;
	public boolean loading = false;
	Context context;
	Handler handler = null;
	public boolean isFull = false;
	public boolean allowBack = false;
	AdViewBase config = null;

	long expTime = 0;
	public String position = null;
	int adMode = 0;
	String mediaKey;

	public InterstitialActivityRequest(Context context, AdViewBase config, boolean isHouse, boolean autoLoad) {
		this.context = context;
		this.config = config;
		this.isHouse = isHouse;
		this.autoLoad = autoLoad;

		adIndex = 0;
		loadAdList();

		loader = new AdLoader(context);
		// Test mode selects loader ad type 1, otherwise 0.
		loader.adType = (this.config.testMode) ? 1 : 0;
		loader.houseAd = isHouse;
		loader.autoLoad = autoLoad;

		loader.listener = new com.rentanix.adlib.cache2.AdLoadListener() {
			@Override
			public final void onError(int statusCode) {
				AdLogger.getInstance().logInfo(this.getClass(), "EI-onError:" + statusCode);
				// A loader error moves on to the next list entry rather than failing outright.
				skipToNext();
			}

			@Override
			public final void onAdReceived(JSONObject ad) {
				try {
					AdLogger.getInstance().logInfo(this.getClass(), "EI-onAdsLoaded:" + ad.toString());
					// Cleared before the background check, so a result arriving while in the
					// background still ends the request and allows a new start, though the handler
					// hears nothing.
					loading = false;

					// The dialog starts only while config is not in the background. Otherwise a loaded ad
					// produces no message at all.
					if (!config.isInBackground()) {
						try {
							String source = null;
							if (handler != null) {
								source = isHouse ? "HOUSE" : "ADLIBr";
								// what 1 is sent before the activity launches, so if startActivity
								// then throws, the handler sees a success followed by a -1.
								handler.sendMessage(Message.obtain(handler, 1, source));
							}

							Bundle b = new Bundle();
							b.putString("type", "interstitial");
							b.putBoolean("isFull", isFull);
							// backSec is only added when back is not allowed, with the value 1500.
							if (!allowBack) b.putInt("backSec", 1500);
							b.putInt("adMode", adMode);
							b.putString("amc", config.toString());

							b.putString("mediaKey", mediaKey);
							b.putString("position", position);
							b.putBoolean("preload", false);

							b.putBoolean("isHouse", isHouse);
							b.putString("data", ad.toString());
							// Only a positive expiry time is passed on; at 0 the extra is omitted.
							if (expTime > 0) b.putLong("expTime", expTime);

							Intent intent = new Intent(context, AdlibDialogActivity.class);
							intent.putExtras(b);
							context.startActivity(intent);
						} catch (Exception ex) {
							AdLogger.getInstance().logException(InterstitialActivityRequest.this.getClass(), ex);
							String failMsg = null;
							if (handler != null) {
								failMsg = isHouse ? "HOUSE" : "ADLIBr";
								handler.sendMessage(Message.obtain(handler, -1, failMsg));
							}
						}
					}
				} catch (Exception ex) {
					AdLogger.getInstance().logException(this.getClass(), ex);
					// Failures while handling a result also advance to the next entry.
					skipToNext();
				}
			}
		};
	}

	/**
	 * Parses the entry into adMode; only 21 issues a request (type 2, size 0 by 0). Other numbers,
	 * non-numeric text or an out-of-range index fall through to notifyFailure. Example: entry "21"
	 * calls load(2, 0, 0); entry "5" reports failure.
	 */
	private void tryAdAt(int index) {
		try {
			adMode = Integer.parseInt(adList.get(index));
			if (adMode == 21) {
				loader.load(2, 0, 0);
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
			// Replaces the list object with the one from ConfigManager, which may be null; the
			// check below then returns without logging.
			adList = ConfigManager.getInstance().getSmartInterstitialOrder();
		}
		if (null == adList || 0 == adList.size()) {
			return;
		}
		AdLogger.getInstance().logDebug(this.getClass(), "InterstitialRequest adlibAdList:" + adList.size());
		for (int j = 0; j < adList.size(); j++) {
			AdLogger.getInstance().logDebug(this.getClass(), "InterstitialRequest adlibAdList[" + j + "]:" + adList.get(j));
		}
	}

	private void notifyFailure() {
		loading = false;
		if (handler != null) {
			String msg = (isHouse) ? "HOUSE" : "ADLIBr";
			handler.sendMessage(Message.obtain(handler, -1, msg));
		}
	}

	public final void tryNext() {
		// The media key is re-read on every tryNext; with no config the previous value is kept,
		// and with none at all the request fails.
		if (config != null) mediaKey = config.getAdlibKey();
		if (mediaKey == null) {
			notifyFailure();
			return;
		}

		loader.mediaKey = mediaKey;

		// An empty list is reloaded once; if still empty, failure is reported.
		if (adList == null || adList.size() == 0) loadAdList();
		if (adList == null || adList.size() == 0) {
			notifyFailure();
			return;
		}

		AdLogger.getInstance().logDebug(this.getClass(), "------------query (Interstitial Activity) -----------");
		// Each query restarts from the first entry in the order.
		adIndex = 0;
		tryAdAt(adIndex);
	}

	public final void start(Handler handler, boolean isFull, boolean allowBack) {
		// A call while a request is in progress is ignored; loading is cleared only when an ad
		// result arrives or by notifyFailure.
		if (loading) {
			return;
		}
		loading = true;
		this.handler = handler;
		this.isFull = isFull;
		this.allowBack = allowBack;
		// Position is reset on every start, so the "position" extra is null unless set before the
		// result arrives.
		this.position = null;
		tryNext();
	}

	public final void skipToNext() {
		// Example: with 3 entries and adIndex 2, the check 2 < 2 fails and failure is reported.
		if (adIndex < adList.size() - 1) {
			adIndex++;
			tryAdAt(adIndex);
			return;
		}
		notifyFailure();
	}
}
