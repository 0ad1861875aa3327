package com.brabelor.http.api;

import com.google.a.a.c;

import java.util.List;

public class ResGetPackages extends BaseResult {

    @c(a = "PACKAGES_NUM")
    private int mPackageNum;

    @c(a = "DATA")
    private List<String> mData;

    public List<String> getData() {
        return mData;
    }

    /**
     * Taken from PACKAGES_NUM as sent; nothing here checks it against the size of getData().
     */
    public int getPackageNum() {
        return mPackageNum;
    }
}
