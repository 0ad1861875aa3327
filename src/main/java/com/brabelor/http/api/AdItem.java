package com.brabelor.http.api;

import com.google.a.a.c;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Gson fills this through the no-arg constructor. A key missing from the JSON leaves 0 in int
 * fields and null in String fields.
 */
public class AdItem implements Serializable {

    @c(a = "ad_type") String mAdType;
    @c(a = "ad_no") int mAdNo;
    @c(a = "ad_url") String mAdUrl;
    @c(a = "ad_url_sub") String mAdUrlSub;
    @c(a = "ad_subject") String mAdSubject;
    @c(a = "color") String mColor;
    @c(a = "gender") String mGender;
    @c(a = "age_limit") int mAgeLimit;
    /**
     * Arrives as a string, unlike age_limit, which is an int.
     */
    @c(a = "age_limit_max") String mAgeLimitMax;
    @c(a = "front_point") String mFrontPoint;
    @c(a = "alert_msg") String mAlertMsg;
    @c(a = "detail_url") String mDetailUrl;
    @c(a = "thumb_img") String mThumbImg;
    @c(a = "reward_flag") String mRewardFlag;
    @c(a = "ad_action") String mAdAction;
    @c(a = "action_type") String mAdActionType;
    @c(a = "click_code") int mClickCode;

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

    public String getFrontPoint() {
        // Example: front_point "1234567" gives "1,234,567" in a locale that groups with commas. A
        // null, non-numeric or out-of-int-range value throws NumberFormatException.
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        String point = decimalFormat.format(Integer.valueOf(mFrontPoint));
        return point;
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
