package com.brabelor.lib;

/**
 * Handed to a list holder by its caller: opens the detail page of the ad that was clicked.
 */
public interface HolderInterface
{
    void startDetailWeb(String detUrl, int adNo);
}
