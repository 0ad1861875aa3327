/*
 * Process-wide store of the last result for each request key. AdLoader writes it through
 * storeResult and reads entries directly to decide whether to refuse a repeat request. clear drops
 * both the map and the singleton, so the next getInstance builds an empty cache.
 */
package com.rentanix.adlib.cache2;

import android.content.Context;

import com.rentanix.adlib.config.AdConstants;
import com.rentanix.adlib.log.AdLogger;

import java.util.Date;
import java.util.Hashtable;

public final class AdCache {
    private static AdCache instance;
    Context context = null;

    Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();

    public static AdCache getInstance() {
        if (instance == null)
            instance = new AdCache();
        return instance;
    }

    final void storeResult(String key, int result, int ttl) {
        try {
            // A reference kept past clear(), such as the one AdLoader's handler holds, finds
            // entries null and rebuilds the map here.
            if (entries == null)
                entries = new Hashtable<String, CacheEntry>();

            CacheEntry entry = new CacheEntry();
            entry.expired = false;
            entry.code = result;
            entry.error = null;

            entry.loadedAt = new Date();

            // A ttl of zero or less keeps CacheEntry's default of 60.
            if (ttl > 0) {
                entry.ttl = ttl;
            }

            // 300: 네트워크 에러, 재시도 간격 단계 증가
            if (result == 300) {
                CacheEntry exist = entries.get(key);
                if (exist != null) {
                    // Successive 300 results step retryIndex through 0, 1, 2 and 3, and the fifth
                    // wraps back to 0; other results leave it at 0.
                    if (exist.retryIndex < (AdConstants.retryIntervals.length - 1)) {
                        entry.retryIndex = exist.retryIndex + 1;
                    } else {
                        entry.retryIndex = 0;
                    }
                }
            }

            entries.put(key, entry);
        } catch (Exception e) {
            AdLogger.getInstance().logException(getClass(), e);
        }
    }

    public final void clear() {
        if (entries != null) {
            entries.clear();
            entries = null;
        }
        instance = null;
    }
}
