/*
 * Loads a saved audio cache map from an app-private file on a background worker and registers it
 * with AudioCacheService under that file's name. The service's capacity bounds the new map. The
 * outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.soltazo.fathysafe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file EXTRA_FILENAME into a new audio cache map and registers it with AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Because no map listener is set, any items past capacity that are dropped while the file
		// is read have their files deleted with no one notified.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		String result = "LOADED";
		try {
			cache.readFrom(this, filename);
			// Registration happens only after the whole file is read, so a map that failed partway
			// is never registered.
			AudioCacheService.registerCache(filename, cache);
		}
		catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Copying the request's extras back lets receivers tell which filename the result is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.soltazo.fathysafe.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
