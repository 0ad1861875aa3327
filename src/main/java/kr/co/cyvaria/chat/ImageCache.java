/*
 * Holds the state for a bitmap cache keyed by string in a TreeMap, so keys stay sorted.
 */
package kr.co.cyvaria.chat;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.TreeMap;

public final class ImageCache {

   Map<String, CacheEntry> entries;
   int size;
   int maxSize;
   
   final class CacheEntry {
      int byteCount;
      Bitmap bitmap;
      long lastAccess;

      CacheEntry() {}
   }

   public ImageCache() {
      entries = new TreeMap<String, CacheEntry>();
      size = 0;
      // An eighth of the max heap, in KB: a 64 MB heap gives 65536 / 8 = 8192.
      maxSize = (int)(Runtime.getRuntime().maxMemory()/1024) / 8;
   }
}
