/*
 * Response carrying a Final value on top of the common result fields.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResActionCompleted extends BaseResult {
    @SerializedName("Final")
    private int mFinal;

    public ResActionCompleted() {
    }

    /**
     * Returns -1 whenever Result is false, whatever Final holds; if Result is true but Final was
     * not sent, it returns 0.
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
