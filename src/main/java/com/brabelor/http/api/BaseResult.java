/*
 * Common envelope fields that every response type in this package extends: a success flag, a code,
 * a message and ResultOpen. Gson fills these along with each subclass's own fields, and missing
 * keys leave false, 0 or null.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class BaseResult {

    @SerializedName("Result")
    private boolean result;

    @SerializedName("ResultCode")
    private int resultCode;

    @SerializedName("ResultMsg")
    private String resultMesg;

    @SerializedName("ResultOpen")
    private int resultOpen;


    public boolean getResult() {
        return result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMesg() {
        return resultMesg;
    }

    public int getResultOpen() {
        return resultOpen;
    }
}
