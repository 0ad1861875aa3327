package com.rentanix.adlib.config;

public final class AdConstants {
    /**
     * Seconds to wait after successive network failures. AdCache cycles through these values.
     */
    public static int[] retryIntervals = new int[]{20, 40, 90, 150};
    /**
     * The config server; the setting adlib.init.url (a Java system property) points it elsewhere,
     * such as the ad server stand-in on this machine.
     */
    public static String initUrl = System.getProperty("adlib.init.url", "https://gwk.ads.example/ad/config/init");
    public static String alphaInitUrl = "https://alpha-gwx.ads.example/ad/config/init";
}
