package com.brabelor.http.api;

import com.google.a.a.c;

public class ResGetPoint extends BaseResult {

    @c(a = "POINT")
    private int mPoint;

    /**
     * Reads 0 when POINT is absent, the same as a real zero.
     */
    public int getPoint() {
        return mPoint;
    }
}
