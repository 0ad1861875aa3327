/*
 * Stand-in for the SK planet T ad SDK (com.skplanet.tad), not the real one: a banner view with no ad
 * server behind it. Each load ends in NO_FILL, reported to the listener on the main looper, so the
 * app moves on to its next banner; the view stays empty. Stopping or destroying drops a pending
 * report. The settings (client id, slot, animation, refresh, back fill, test mode) have nothing
 * to act on here.
 */
package com.skplanet.tad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdView extends View {
    /** Empty, it takes no room on the screen. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }


    public enum AnimationType {
        ROTATE3D_180_VERTICAL
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportNoFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onAdFailed(AdRequest.ErrorCode.NO_FILL);
        }
    };
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setClientId(String clientId) {
    }

    public void setSlotNo(int slotNo) {
    }

    public void setAnimationType(AnimationType animationType) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setUseBackFill(boolean useBackFill) {
    }

    public void setTestMode(boolean testMode) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.removeCallbacks(reportNoFill);
        mainHandler.post(reportNoFill);
    }

    public void stopAd() {
        mainHandler.removeCallbacks(reportNoFill);
    }

    public void destroyAd() {
        mainHandler.removeCallbacks(reportNoFill);
        listener = null;
    }
}
