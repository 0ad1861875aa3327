/*
 * Stand-in for the SK planet T ad SDK (com.skplanet.tad), not the real one: the interstitial
 * callbacks that the app implements.
 */
package com.skplanet.tad;

public interface AdInterstitialListener {

    void onAdDismissScreen();

    void onAdFailed(AdRequest.ErrorCode errorCode);

    void onAdLeaveApplication();

    void onAdLoaded();

    void onAdPresentScreen();

    void onAdWillLoad();
}
