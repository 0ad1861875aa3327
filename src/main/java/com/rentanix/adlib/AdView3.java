package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Base of the views AdViewBase rotates in its container. A view reports to the listener that
 * AdViewBase sets: -1 failed, 1 ready to show, 0 received, 2 clicked.
 */
public class AdView3 extends LinearLayout {
    /** Set by AdViewBase once the view was added to the container. */
    public boolean attached = false;
    protected Handler listener;
    protected String adlibKey;
    protected String platformName;

    public AdView3(Context context) {
        super(context);
    }

    public final void setListener(Handler listener) {
        this.listener = listener;
    }

    public final void setAdlibKey(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public final void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    /** "top", "bottom" or anything else for centred. */
    public final void setVAlign(String vAlign) {
        setGravity(Gravity.CENTER_HORIZONTAL | ("top".equals(vAlign) ? Gravity.TOP
                : "bottom".equals(vAlign) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL));
    }

    public void load() {
        query();
    }

    public void query() {
    }

    /** A hook for views that size their request before it is sent. */
    protected void loadAdWithSize() {
    }

    public void clearViews() {
    }

    public void onLoadFailed() {
        send(-1);
    }

    /** The ad is in place: ready to show, then received. */
    public void onAttached() {
        send(1);
        send(0);
    }

    public void onAdClicked() {
        send(2);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    private void send(int what) {
        if (listener != null) listener.sendEmptyMessage(what);
    }
}
