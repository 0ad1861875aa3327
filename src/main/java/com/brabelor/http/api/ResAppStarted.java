/*
 * Response carrying a Final value alongside the common result fields.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResAppStarted extends BaseResult {
    @SerializedName("Final")
    private int mFinal;

    public ResAppStarted() {
    }

    /**
     * Gives -1 when Result is false regardless of Final, and 0 when Result is true but Final was
     * not sent.
     */
    public int getFinal() {
        if(getResult()) {
            return mFinal;
        }
        else {
            return -1; // fail
        }
    }
}
