package com.brabelor.http.api;

import com.google.a.a.c;

public class ResGetCheck extends BaseResult {

    @c(a = "DATA")
    private ResultData data;

    /**
     * Throws NullPointerException when the response had no DATA object; getUid does the same.
     */
    public String getPubIdx() {
        return data.pubIdx;
    }

    public String getUid() {
        return data.uid;
    }


    class ResultData {
        @c(a = "uid_num")
        String uid;

        @c(a = "partner_id")
        String partnerId;

        @c(a = "pub_idx")
        String pubIdx;

        private ResultData() {
        }
    }
}
