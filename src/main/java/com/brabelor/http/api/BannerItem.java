/*
 * Holds one banner entry parsed by Gson, with its order in seq and two image URLs from thumb_img
 * and thumb_on_img. Unlike AdItem, ad_type is read here as an int.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerItem implements Serializable {

    @SerializedName("ad_type") int mAdType;
    @SerializedName("ad_no") int mAdNo;
    @SerializedName("ad_url") String mAdUrl;
    @SerializedName("seq") int mSeq;
    @SerializedName("thumb_img") String mThumbImg;
    @SerializedName("thumb_on_img") String mThumbImgOn;

    public BannerItem() {
    }

    public int getAdNo() {
        return mAdNo;
    }

    public int getAdType() {
        return mAdType;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public int getSeq() {
        return mSeq;
    }

    public String getThumbImg() {
        return mThumbImg;
    }

    public String getThumbImgOn() {
        return mThumbImgOn;
    }

    /**
     * seq is the only field that can change after parsing, so callers can reassign it locally.
     */
    public void setSeq(int seq) {
        this.mSeq = seq;
    }
}
