/*
 * AdLoader's callback, which receives either the response data holding one ad or an error code.
 */
package com.rentanix.adlib.cache2;

import org.json.JSONObject;

public interface AdLoadListener {
    void onAdReceived(JSONObject adjson);
    void onError(int errorCode);
}
