/*
 * Stand-in for the SK planet T ad SDK (com.skplanet.tad), not the real one: the app passes no
 * request (null); only the error code that the stand-in reports is here.
 */
package com.skplanet.tad;

public final class AdRequest {

    public enum ErrorCode {
        NO_FILL
    }

    private AdRequest() {
    }
}
