package com.brabelor.http.api;

import com.google.a.a.c;

import java.io.Serializable;

public class CompleteItem implements Serializable {

    @c(a = "ad_no") int mAdNo;
    @c(a = "ad_subject") String mAdSubject;
    /**
     * Parsed as an int here, unlike AdItem, where front_point is a string formatted on read.
     */
    @c(a = "front_point") int mFrontPoint;
    @c(a = "thumb_img") String mThumbImg;
    @c(a = "detail_url") String mDetUrl;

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
