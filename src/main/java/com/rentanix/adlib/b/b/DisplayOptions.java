package com.rentanix.adlib.b.b;

/**
 * Whether a displayed image is kept in the memory cache and in the file cache.
 */
public final class DisplayOptions {
    public final boolean cacheInMemory;
    public final boolean cacheOnDisk;

    DisplayOptions(DisplayOptionsBuilder b) {
        cacheInMemory = b.cacheInMemory;
        cacheOnDisk = b.cacheOnDisk;
    }

    public static final class DisplayOptionsBuilder {
        public boolean cacheInMemory = false;
        public boolean cacheOnDisk = false;

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
