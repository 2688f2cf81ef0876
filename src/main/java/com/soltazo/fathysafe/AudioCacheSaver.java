/*
 * Saves the audio cache map registered with AudioCacheService under EXTRA_FILENAME to the
 * app-private file of that name, on a background worker running in the foreground. The result goes
 * out as a local broadcast that ends in SAVED or ERROR.
 */
package com.soltazo.fathysafe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered with AudioCacheService under EXTRA_FILENAME to that app-private file,
 * then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground status with a download icon lets the save run on; it takes the same
		// notification id as the updater.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// With no map registered under the name, nothing is written and ERROR is sent.
		if(cache != null) {
			try {
				cache.writeTo(this, filename);
				result = "SAVED";
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.soltazo.fathysafe.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
