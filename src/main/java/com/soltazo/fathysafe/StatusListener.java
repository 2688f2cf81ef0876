/*
 * Gets an item's key and new status whenever setStatus actually changes it.
 */
package com.soltazo.fathysafe;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status newStatus);
}
