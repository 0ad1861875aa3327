package com.brabelor.http.api;

import com.google.a.a.c;

public class ResSetPoint extends BaseResult {

    @c(a = "POINT")
    private int mPoint;

    /**
     * Reads 0 when POINT is absent, which cannot be told apart from a sent zero.
     */
    public int getPoint() {
        return mPoint;
    }
}
