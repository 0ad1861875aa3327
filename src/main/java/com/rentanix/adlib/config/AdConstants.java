package com.rentanix.adlib.config;

public final class AdConstants {
    /**
     * Seconds to wait after successive network failures. AdCache cycles through these values.
     */
    public static int[] retryIntervals = new int[]{20, 40, 90, 150};
    public static String initUrl = "https://gwk.ads.example/ad/config/init";
    public static String alphaInitUrl = "https://alpha-gwx.ads.example/ad/config/init";
}
