/*
 * Carries a public thread reference for a download, initially null.
 */
package com.rentanix.adlib.log;

/**
 * Download Handle
 */
public final class DownloadHandle {
    public Thread thread = null;
}
