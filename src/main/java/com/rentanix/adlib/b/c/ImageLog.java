package com.rentanix.adlib.b.c;

import android.util.Log;

public final class ImageLog {
    public static void warn(String message) {
        Log.w("ImageLoader", message);
    }
}
