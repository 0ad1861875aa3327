/*
 * Mutable record of one cached load outcome: creation time, status, retry step and lifetimes in
 * seconds.
 */
package com.rentanix.adlib.cache;

import android.view.ViewGroup;

import java.util.Date;

public final class CacheEntry
{
	public CacheEntry()
	{
	}

	public Date created;
	public boolean expired = false;
	public int status = 0;
	public int retryIndex = 0;
	public int expiredTtl = 60;
	public int ttl = 60;
	public ViewGroup view = null;
}
