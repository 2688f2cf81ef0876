package com.soltazo.fathysafe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks an item downloaded in an audio cache file that is not the service's current one: the map registered under
 * that name, else the one read from the file. Broadcasts SAVED, or ERROR, with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.soltazo.fathysafe.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.soltazo.fathysafe.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra("com.soltazo.fathysafe.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				cache.readFrom(this, filename);
			}
			cache.setFileName(key, new File(path).getName());
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.writeTo(this, filename);
		}
		catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.soltazo.fathysafe.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
