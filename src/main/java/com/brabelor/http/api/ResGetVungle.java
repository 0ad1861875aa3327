/*
 * Response adding ad_no and point_no integers to the common result fields, each 0 when its key is
 * absent.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResGetVungle extends BaseResult {

    @SerializedName("ad_no")
    private int mAdNo;

    @SerializedName("point_no")
    private int mPointNo;

    public int getAdNo() {
        return mAdNo;
    }

    public int getPointNo() {
        return mPointNo;
    }
}
