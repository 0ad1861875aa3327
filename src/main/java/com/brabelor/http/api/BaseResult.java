package com.brabelor.http.api;

import com.google.a.a.c;

/**
 * Holds the status fields shared by every response. A missing "Result" key reads as false.
 */
public class BaseResult {

    @c(a = "Result")
    private boolean result;

    @c(a = "ResultCode")
    private int resultCode;

    @c(a = "ResultMsg")
    private String resultMesg;

    @c(a = "ResultOpen")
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
