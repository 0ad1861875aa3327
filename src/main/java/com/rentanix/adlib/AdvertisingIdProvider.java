package com.rentanix.adlib;

import android.content.Context;

/**
 * Reads the device's advertising id from Google Play services when the app carries them; null
 * otherwise.
 */
public final class AdvertisingIdProvider {
    private static AdvertisingIdProvider instance;

    public static AdvertisingIdProvider getInstance() {
        if (instance == null) instance = new AdvertisingIdProvider();
        return instance;
    }

    public String getAdvertisingId(Context context) {
        try {
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            return null;
        }
    }
}
