package com.rentanix.adlib.b.b;

import android.content.Context;

import com.rentanix.adlib.b.a.a.a.DiskCache;
import com.rentanix.adlib.b.a.a.b.FileNameGenerator;
import com.rentanix.adlib.b.a.b.a.MemoryCache;
import com.rentanix.adlib.b.b.b.ImageDecoder;
import com.rentanix.adlib.b.b.d.ResourceDownloader;

import java.util.concurrent.Executor;

/**
 * The image loader's parts, taken from a builder whose unset parts the caller has filled.
 */
public final class ImageLoaderConfig {
    final Executor taskExecutor;
    final Executor cachedTaskExecutor;
    final DiskCache diskCache;
    final MemoryCache memoryCache;
    final ResourceDownloader downloader;
    final ImageDecoder decoder;
    final DisplayOptions defaultDisplayOptions;

    public ImageLoaderConfig(ImageLoaderConfigBuilder b) {
        taskExecutor = b.taskExecutor;
        cachedTaskExecutor = b.cachedTaskExecutor;
        diskCache = b.diskCache;
        memoryCache = b.memoryCache;
        downloader = b.downloader;
        decoder = b.decoder;
        defaultDisplayOptions = b.defaultDisplayOptions;
    }

    public static final class ImageLoaderConfigBuilder {
        public final Context context;
        public int threadPoolSize = 3;
        public int threadPriority = Thread.NORM_PRIORITY - 2;
        public int tasksProcessingType = 0;
        public Executor taskExecutor;
        public Executor cachedTaskExecutor;
        public boolean customExecutor;
        public boolean customCachedExecutor;
        public long diskCacheSize = 0L;
        public int diskCacheFileCount = 0;
        public FileNameGenerator fileNameGenerator;
        public DiskCache diskCache;
        public int memoryCacheSize = 0;
        public MemoryCache memoryCache;
        public boolean denyMultipleSizes = false;
        public ResourceDownloader downloader;
        public ImageDecoder decoder;
        public boolean writeLogs = false;
        public DisplayOptions defaultDisplayOptions;

        public ImageLoaderConfigBuilder(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
