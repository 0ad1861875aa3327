/*
 * Empty common supertype of the activity-based and view-based interstitial requests.
 */
package com.rentanix.adlib.render.interstitial;

public abstract class AdRequestBase {
}
