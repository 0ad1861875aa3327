package com.rentanix.adlib.b.c;

import android.content.Context;

import java.io.File;

/**
 * The fallback directory for the image file cache.
 */
public final class DiskCacheDir {
    public static File getDirectory(Context context, boolean preferExternal) {
        File dir = preferExternal ? context.getExternalCacheDir() : null;
        return dir != null ? dir : context.getCacheDir();
    }
}
