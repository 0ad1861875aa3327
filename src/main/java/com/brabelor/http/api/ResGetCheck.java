/*
 * Response whose DATA object holds uid_num, partner_id and pub_idx; the getters read through to
 * that nested object.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResGetCheck extends BaseResult {

    @SerializedName("DATA")
    private ResultData data;

    /**
     * If the JSON has no DATA object, data stays null and both getters throw NullPointerException.
     */
    public String getPubIdx() {
        return data.pubIdx;
    }

    public String getUid() {
        return data.uid;
    }


    class ResultData {
        @SerializedName("uid_num")
        String uid;

        @SerializedName("partner_id")
        String partnerId;

        @SerializedName("pub_idx")
        String pubIdx;

        private ResultData() {
        }
    }
}
