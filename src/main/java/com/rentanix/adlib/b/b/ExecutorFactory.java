package com.rentanix.adlib.b.b;

import android.content.Context;

import com.rentanix.adlib.b.a.a.a.DiskCache;
import com.rentanix.adlib.b.a.a.b.FileNameGenerator;
import com.rentanix.adlib.b.c.DiskCacheDir;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Defaults for the parts of an image loader configuration that were not set.
 */
public final class ExecutorFactory {
    /** tasksProcessingType is accepted for the configuration's sake; tasks run in arrival order. */
    public static Executor createExecutor(int threadPoolSize, final int threadPriority, int tasksProcessingType) {
        return Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "adlib-image");
                t.setPriority(threadPriority);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static DiskCache createDiskCache(Context context, FileNameGenerator names, long size, int count) {
        return new DiskCache(DiskCacheDir.getDirectory(context, true), names);
    }
}
