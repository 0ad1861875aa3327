/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the real one: only the
 * standard banner size that the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
