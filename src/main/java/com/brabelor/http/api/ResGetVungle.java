package com.brabelor.http.api;

import com.google.a.a.c;

/**
 * Both numbers read 0 when their keys are missing from the response.
 */
public class ResGetVungle extends BaseResult {

    @c(a = "ad_no")
    private int mAdNo;

    @c(a = "point_no")
    private int mPointNo;

    public int getAdNo() {
        return mAdNo;
    }

    public int getPointNo() {
        return mPointNo;
    }
}
