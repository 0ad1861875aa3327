/*
 * Holds one ad entry parsed by Gson from a JSON object, with each field filled from the key in its
 * SerializedName and left null or 0 when that key is absent. Every accessor returns its raw field
 * except getFrontPoint, which formats the value for display.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;

public class AdItem implements Serializable {

    @SerializedName("ad_type") String mAdType;
    @SerializedName("ad_no") int mAdNo;
    @SerializedName("ad_url") String mAdUrl;
    @SerializedName("ad_url_sub") String mAdUrlSub;
    @SerializedName("ad_subject") String mAdSubject;
    @SerializedName("color") String mColor;
    @SerializedName("gender") String mGender;
    @SerializedName("age_limit") int mAgeLimit;
    @SerializedName("age_limit_max") String mAgeLimitMax;
    /**
     * front_point arrives as a string and is parsed only when getFrontPoint is called.
     */
    @SerializedName("front_point") String mFrontPoint;
    @SerializedName("alert_msg") String mAlertMsg;
    @SerializedName("detail_url") String mDetailUrl;
    @SerializedName("thumb_img") String mThumbImg;
    @SerializedName("reward_flag") String mRewardFlag;
    @SerializedName("ad_action") String mAdAction;
    @SerializedName("action_type") String mAdActionType;
    @SerializedName("click_code") int mClickCode;

    public AdItem() {
    }

    public String getAdAction() {
        return mAdAction;
    }

    public String getAdActionType() {
        return mAdActionType;
    }

    public int getAdNo() {
        return mAdNo;
    }

    public String getAdSubject() {
        return mAdSubject;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getAdUrlSub() {
        return mAdUrlSub;
    }

    public int getAgeLimit() {
        return mAgeLimit;
    }

    public String getAgeLimitMax() {
        return mAgeLimitMax;
    }

    public String getAlertMsg() {
        return mAlertMsg;
    }

    public int getClickCode() {
        return mClickCode;
    }

    public String getColor() {
        return mColor;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    /**
     * Parses the string as an int and groups digits in threes, e.g. "1234567" gives "1,234,567"
     * and "500" gives "500"; separators follow the default locale. A null, non-numeric or
     * out-of-int-range value throws NumberFormatException.
     */
    public String getFrontPoint() {
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        return decimalFormat.format(Integer.valueOf(mFrontPoint));
    }

    public String getGender() {
        return mGender;
    }

    public String getRewardFlag() {
        return mRewardFlag;
    }

    public String getThumbImg() {
        return mThumbImg;
    }
}
