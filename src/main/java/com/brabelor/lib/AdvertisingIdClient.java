package com.brabelor.lib;

/**
 * Stand-in for the advertising-id reader of Play services, which this build has not: only the
 * AdInfo type that Utils holds. The id the offerwall asks for is read from the preferences.
 */
public class AdvertisingIdClient
{
    public static final class AdInfo
    {
    }
}
