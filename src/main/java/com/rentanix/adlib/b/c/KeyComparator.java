package com.rentanix.adlib.b.c;

import java.util.Comparator;

/**
 * Compares memory cache keys by their URI, ignoring a "_WxH" size suffix.
 */
public class KeyComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return uri(a).compareTo(uri(b));
    }

    private static String uri(String key) {
        int i = key.lastIndexOf('_');
        return i > 0 && key.substring(i + 1).matches("\\d+x\\d+") ? key.substring(0, i) : key;
    }
}
