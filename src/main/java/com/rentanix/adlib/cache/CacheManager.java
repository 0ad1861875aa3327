/*
 * Lazily created shared holder of a context and a Hashtable of CacheEntry records, keyed by the
 * hash AdLoader computes from each request URL.
 */
package com.rentanix.adlib.cache;

import android.content.Context;

import java.util.Hashtable;

public final class CacheManager
{
	private static CacheManager instance = null;

	public static CacheManager getInstance() { 
		if(instance == null) instance = new CacheManager(); 
		return instance; 
	} 

	Context context = null;
	Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();

}
