/*
 * Holds one entry of the done list parsed by Gson. Unlike AdItem, front_point is read directly as
 * an int, so getFrontPoint returns the raw number with no formatting.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CompleteItem implements Serializable {

    @SerializedName("ad_no") int mAdNo;
    @SerializedName("ad_subject") String mAdSubject;
    @SerializedName("front_point") int mFrontPoint;
    @SerializedName("thumb_img") String mThumbImg;
    @SerializedName("detail_url") String mDetUrl;

    public CompleteItem() {
    }

    public int getAdNo() {
        return mAdNo;
    }

    public String getAdSubject() {
        return mAdSubject;
    }

    public String getDetUrl() {
        return mDetUrl;
    }

    public int getFrontPoint() {
        return mFrontPoint;
    }

    public String getThumbImg() {
        return mThumbImg;
    }
}
