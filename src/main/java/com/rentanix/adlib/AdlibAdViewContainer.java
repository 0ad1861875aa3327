package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The app's container for the rotating ad views (R.id.adlib_ads). It shows one view at a time:
 * the one of the platform key last received.
 */
public class AdlibAdViewContainer extends FrameLayout {
    public String currentKey = "";
    public String vAlign = null;
    public ArrayList<AdView3> adViews = new ArrayList<AdView3>();
    int adsCount = 0;

    public AdlibAdViewContainer(Context context) {
        super(context);
    }

    public AdlibAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setAdsCount(int count) {
        this.adsCount = count;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        if (child instanceof AdView3 && !adViews.contains(child)) adViews.add((AdView3) child);
    }

    public final void setCurrentView(AdView3 view, String key) {
        this.currentKey = key;
        for (AdView3 v : adViews) {
            v.setVisibility(v == view ? View.VISIBLE : View.GONE);
        }
    }
}
