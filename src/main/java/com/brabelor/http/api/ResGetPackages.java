/*
 * Response with a list of strings under DATA and a count under PACKAGES_NUM; the count is taken
 * from the JSON as given, not computed from the list's size.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResGetPackages extends BaseResult {

    @SerializedName("PACKAGES_NUM")
    private int mPackageNum;

    @SerializedName("DATA")
    private List<String> mData;

    public List<String> getData() {
        return mData;
    }

    public int getPackageNum() {
        return mPackageNum;
    }
}
