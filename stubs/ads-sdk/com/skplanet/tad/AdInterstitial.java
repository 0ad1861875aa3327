/*
 * Stand-in for the SK planet T ad SDK (com.skplanet.tad), not the real one: an interstitial with no
 * ad server behind it. Each load ends in NO_FILL, reported to the listener on the main looper; it is
 * never ready, so nothing is shown. Destroying drops a pending report. The settings (client id,
 * slot, auto close) have nothing to act on here.
 */
package com.skplanet.tad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdInterstitial {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportNoFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onAdFailed(AdRequest.ErrorCode.NO_FILL);
        }
    };
    private AdInterstitialListener listener;

    public AdInterstitial(Context context) {
    }

    public void setClientId(String clientId) {
    }

    public void setSlotNo(int slotNo) {
    }

    public void setAutoCloseWhenNoInteraction(boolean autoClose) {
    }

    public void setAutoCloseAfterLeaveApplication(boolean autoClose) {
    }

    public void setListener(AdInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.removeCallbacks(reportNoFill);
        mainHandler.post(reportNoFill);
    }

    public boolean isReady() {
        return false;
    }

    /** Never ready, so there is nothing to show. */
    public void showAd() {
    }

    public void destroyAd() {
        mainHandler.removeCallbacks(reportNoFill);
        listener = null;
    }
}
