/*
 * Response adding one POINT integer to the common result fields, 0 when absent.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResGetPoint extends BaseResult {

    @SerializedName("POINT")
    private int mPoint;

    public int getPoint() {
        return mPoint;
    }
}
