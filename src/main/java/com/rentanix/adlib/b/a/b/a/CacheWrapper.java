package com.rentanix.adlib.b.a.b.a;

import android.graphics.Bitmap;

import java.util.Comparator;

/**
 * A memory cache that keeps one entry for keys its comparator holds equal (one size per image).
 */
public class CacheWrapper extends MemoryCache {
    private final Comparator<String> comparator;

    public CacheWrapper(MemoryCache base, Comparator<String> comparator) {
        super(base.lru);
        this.comparator = comparator;
    }

    @Override
    public void put(String key, Bitmap value) {
        for (String k : lru.snapshot().keySet()) {
            if (comparator.compare(k, key) == 0) lru.remove(k);
        }
        super.put(key, value);
    }
}
