/*
 * Caches Volley-loaded bitmaps in memory by key, dropping the least recently used ones once their
 * total size in kilobytes passes one eighth of the maximum heap.
 */
package kr.co.cyvaria.chat;

import android.graphics.Bitmap;

// 다운로드한 이미지를 메모리에 캐시
public final class BitmapLruCache extends android.support.v4.util.LruCache<String, Bitmap> implements com.android.volley.toolbox.ImageLoader.ImageCache {

    public BitmapLruCache() {
        this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, and a second put for it does nothing.
        if (get(key) == null) {
            put(key, bitmap);
        }
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Sizes are in KB so they match the budget. For example, rows of 4096 bytes times 1000
        // rows count as 4000.
        return value.getRowBytes() * value.getHeight() / 1024;
    }
}
