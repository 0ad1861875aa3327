/*
 * Ad list response holding the ad, banner and done lists together with saving_point, point_name
 * and cs_url, on top of the common result fields.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResAdList extends BaseResult implements Serializable {

    /**
     * Each list is null, not empty, when its key is missing from the JSON, so callers need to
     * check before iterating.
     */
    @SerializedName("ad_list") List<AdItem> mAdList;
    @SerializedName("banner_list") List<BannerItem> mBannerList;
    @SerializedName("done_list") List<CompleteItem> mCompleteList;

    @SerializedName("saving_point") int mSavePoint;

    @SerializedName("point_name") String mPointName;

    @SerializedName("cs_url") String mCsUrl;


    public ResAdList() {
    }

    public List<AdItem> getAdList() {
        return mAdList;
    }

    public List<BannerItem> getBannerList() {
        return mBannerList;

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
