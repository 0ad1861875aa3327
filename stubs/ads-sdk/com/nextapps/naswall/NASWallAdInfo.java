/*
 * Stand-in for the NAS Wall offerwall SDK (com.nextapps.naswall), not the real one: one campaign of
 * the wall, as the app's list shows it. Only the stand-in's NASWall makes them.
 */
package com.nextapps.naswall;

public final class NASWallAdInfo {

    private final String id;
    private final String title;
    private final String adPrice;
    private final String missionText;
    private final int rewardPrice;
    private final String rewardUnit;
    private final String iconUrl;

    NASWallAdInfo(String id, String title, String adPrice, String missionText, int rewardPrice, String rewardUnit, String iconUrl) {
        this.id = id;
        this.title = title;
        this.adPrice = adPrice;
        this.missionText = missionText;
        this.rewardPrice = rewardPrice;
        this.rewardUnit = rewardUnit;
        this.iconUrl = iconUrl;
    }

    String getId() {
        return id;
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
