/*
 * Declares what a client bound to the cache service may call: queue or start downloads, delete an
 * item, look up an item, its path or file name, and set an item's status, size or pinned flag.
 */
package com.soltazo.fathysafe;

import android.app.PendingIntent;
import android.support.annotation.NonNull;

import com.soltazo.fathysafe.CacheItem.Status;

/**
 * What a bound client of AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi {
	boolean enqueueDownload(@NonNull String urlFrom);
	boolean download(@NonNull String urlFrom, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent);
	boolean deleteItem(@NonNull String file);
	@NonNull
	CacheItem getItem(@NonNull String url);
	boolean isTracked(@NonNull String url);
	boolean isItemCached(@NonNull String url);
	@NonNull
	String getCacheDirectory();
	@NonNull
	String getItemPath(@NonNull String item);
	@NonNull
	String getItemFileName(@NonNull String item);
	/**
	 * Setting a status on an untracked key adds it, which past capacity pushes out the least
	 * recently used item.
	 */
	void setItemStatus(@NonNull String key, @NonNull Status newStatus);
	void setItemState(@NonNull String key, int contentLength, @NonNull Status newStatus);
	void setItemSize(@NonNull String key, int contentLength);
	void setItemPinned(@NonNull String key, boolean pinned);
}
