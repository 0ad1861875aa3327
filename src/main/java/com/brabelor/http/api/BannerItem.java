package com.brabelor.http.api;

import com.google.a.a.c;

import java.io.Serializable;

public class BannerItem implements Serializable {

    /**
     * Parsed as an int here, while AdItem reads the same key as a String.
     */
    @c(a = "ad_type") int mAdType;
    @c(a = "ad_no") int mAdNo;
    @c(a = "ad_url") String mAdUrl;
    @c(a = "seq") int mSeq;
    @c(a = "thumb_img") String mThumbImg;
    @c(a = "thumb_on_img") String mThumbImgOn;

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
     * The only setter, so seq is the one field that can change after parsing.
     */
    public void setSeq(int seq) {
        this.mSeq = seq;
    }
}
