package kr.co.cyvaria.chat;

import android.graphics.Bitmap;

// 다운로드한 이미지를 메모리에 캐시
public final class BitmapLruCache extends android.support.v4.e.g implements com.a.b.a.k.b {

    public BitmapLruCache() {
        // Maximum is one eighth of the heap limit in KB: a 128 MB limit gives 16384.
        this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap a(String key) {
        return (Bitmap) a((Object) key);
    }

    @Override
    public void a(String key, Bitmap bitmap) {
        if (a((Object) key) == null) {
            a((Object) key, (Object) bitmap);
        }
    }

    @Override
    public int b(Object value) {
        // Size in KB, the same unit as the maximum passed to the constructor.
        return ((Bitmap) value).getRowBytes() * ((Bitmap) value).getHeight() / 1024;
    }
}
