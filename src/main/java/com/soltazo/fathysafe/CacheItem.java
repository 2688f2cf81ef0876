package com.soltazo.fathysafe;

/**
 * One item of the audio cache: its file name in the cache folder, its size, its status and whether it is cached.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public int contentLength;
	public Status status = Status.READY;
	public boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
