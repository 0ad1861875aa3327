/*
 * Stand-in for the SK planet T ad SDK (com.skplanet.tad), not the real one: the banner callbacks
 * that the app implements.
 */
package com.skplanet.tad;

public interface AdListener {

    void onAdClicked();

    void onAdDismissScreen();

    void onAdExpandClosed();

    void onAdExpanded();

    void onAdFailed(AdRequest.ErrorCode errorCode);

    void onAdLeaveApplication();

    void onAdLoaded();

    void onAdPresentScreen();

    void onAdResizeClosed();

    void onAdResized();

    void onAdWillLoad();
}
