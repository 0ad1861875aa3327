/*
 * Stand-in for the NAS Wall offerwall SDK (com.nextapps.naswall), not the real one: one campaign of
 * the wall, as the app's list shows it. With no offerwall server here the wall has no campaigns,
 * so none is ever made.
 */
package com.nextapps.naswall;

public final class NASWallAdInfo {

    private String title;
    private String adPrice;
    private String missionText;
    private int rewardPrice;
    private String rewardUnit;
    private String iconUrl;

    private NASWallAdInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String getAdPrice() {
        return adPrice;
    }

    public String getMissionText() {
        return missionText;
    }

    public int getRewardPrice() {
        return rewardPrice;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
