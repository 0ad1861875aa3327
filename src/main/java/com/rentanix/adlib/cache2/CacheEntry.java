/*
 * One request's last result: its code, load time and retry step, plus the lifetimes in seconds
 * that AdLoader reads.
 */
package com.rentanix.adlib.cache2;

import java.util.Date;

public final class CacheEntry {
    public Date loadedAt;
    public boolean expired = false;
    public int code = 0;
    public int retryIndex = 0;
    public int expiredAfter = 60;
    public int ttl = 60;
    public String error = null;
}
