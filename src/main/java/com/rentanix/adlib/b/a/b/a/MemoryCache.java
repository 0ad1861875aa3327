package com.rentanix.adlib.b.a.b.a;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images kept in memory, bounded by their byte count.
 */
public class MemoryCache {
    protected final LruCache<String, Bitmap> lru;

    public MemoryCache(int maxBytes) {
        this(new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        });
    }

    protected MemoryCache(LruCache<String, Bitmap> lru) {
        this.lru = lru;
    }

    public Bitmap get(String key) {
        return lru.get(key);
    }

    public void put(String key, Bitmap value) {
        lru.put(key, value);
    }
}
