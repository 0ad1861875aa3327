package com.rentanix.adlib.dialog;

/**
 * One promo dialog of the config: where it shows ("@start", "@exit"), on which launch ("x" any,
 * "<=N", ">=N", "=N"), how often at most, and at what percent chance.
 */
public final class DialogItem {
    public String dialogId;
    public String position;
    public String condition;
    public int maxShows;
    public int percent;
}
