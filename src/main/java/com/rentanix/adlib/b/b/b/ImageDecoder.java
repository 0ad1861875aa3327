package com.rentanix.adlib.b.b.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentanix.adlib.b.c.ImageLog;

public final class ImageDecoder {
    private final boolean writeLogs;

    public ImageDecoder(boolean writeLogs) {
        this.writeLogs = writeLogs;
    }

    /** The decoded image, or null when the bytes are no image. */
    public Bitmap decode(String uri, byte[] data) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (b == null && writeLogs) ImageLog.warn("Image can't be decoded [" + uri + "]");
        return b;
    }
}
