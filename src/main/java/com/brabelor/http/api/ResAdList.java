package com.brabelor.http.api;

import com.google.a.a.c;

import java.io.Serializable;
import java.util.List;

/**
 * Each list is null, not empty, when its key is absent, so callers need a null check before
 * iterating.
 */
public class ResAdList extends BaseResult implements Serializable {

    @c(a = "ad_list") List<AdItem> mAdList;
    @c(a = "banner_list") List<BannerItem> mBannerItem;
    @c(a = "done_list") List<CompleteItem> mCompleteList;

    /**
     * Reads 0 when the key is missing.
     */
    @c(a = "saving_point") int mSavePoint;

    @c(a = "point_name") String mPointName;

    @c(a = "cs_url") String mCsUrl;


    public ResAdList() {
    }

    public List<AdItem> getAdList() {
        return mAdList;
    }

    public List<BannerItem> getBannerList() {
        return mBannerItem;

    }

    public List<CompleteItem> getCompleteList() {
        return mCompleteList;
    }


    public String getCsUrl() {
        return mCsUrl;
    }

    public String getPointName() {
        return mPointName;
    }

    public int getSavePoint() {
        return mSavePoint;
    }
}
