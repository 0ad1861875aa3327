/*
 * Callback pair through which an ad load reports a numeric status or the ad data.
 */
package com.rentanix.adlib.cache;

import org.json.JSONObject;

public interface AdLoadListener {

	abstract void onStatus(int status);

	abstract void onLoaded(JSONObject data);

}
