/*
 * Robolectric tests of the cache service's bound API and commands: item updates and their status
 * broadcasts, deleting a cached file or reporting why not, least-recently-used eviction past
 * capacity, and merging a loaded map with one in memory. Each test creates the service, binds it
 * for its API and records its status, delete and error broadcasts; teardown unregisters the
 * recorder and destroys the service.
 */
package com.soltazo.fathysafe;

import android.content.Intent;
import android.os.Environment;

import com.soltazo.fathysafe.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.soltazo.fathysafe.AudioCacheService.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String KEY = "http://music.test/song.mp3";
	private final BroadcastRecorder broadcasts = new BroadcastRecorder(BROADCAST_STATUS_CHANGE, BROADCAST_DELETED, BROADCAST_ERROR);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private AudioCacheApi api;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs every AsyncTask on the calling thread, so work the service hands to one is done
		// before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		api = ((ServiceBinder<AudioCacheApi>)service.onBind(new Intent())).getService();
	}
	@After
	public void tearDown() {
		broadcasts.close();
		controller.destroy();
	}
	/**
	 * Marks key as cached under fileName and puts an empty file at its cache path, making parent
	 * folders first, so deletion and eviction have a real file to remove.
	 */
	private File cachedFile(AudioCacheMap cache, String key, String fileName) throws IOException {
		cache.setFileName(key, fileName);
		cache.setCached(key, true);
		File file = new File(cache.getPath(key));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void boundApiUpdatesItemsAndBroadcastsStatusChanges() {
		assertFalse(api.isTracked(KEY));
		// Setting state on an untracked key starts tracking it with that size and status.
		api.setItemState(KEY, 1234, Status.QUEUED);
		api.setItemPinned(KEY, true);
		assertTrue(api.isTracked(KEY));
		assertTrue(api.isItemCached(KEY));
		assertEquals(1234, api.getItem(KEY).contentLength);
		Intent change = broadcasts.last(BROADCAST_STATUS_CHANGE);
		assertEquals(KEY, change.getStringExtra(EXTRA_FILE));
		assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));

		// The ACTION_SET_ITEM command takes the status by its enum name and broadcasts the change
		// just like the bound call.
		service.onStartCommand(new Intent(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, KEY).putExtra(EXTRA_STATUS, "CANCELLED"), 0, 1);
		assertEquals(Status.CANCELLED, api.getItem(KEY).status);
		assertEquals("CANCELLED", broadcasts.last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void deleteRemovesCachedFileOrReportsWhyNot() throws IOException {
		// Nothing is tracked under KEY yet, so deletion is refused.
		assertFalse(api.deleteItem(KEY));
		File file = cachedFile(service.cache, KEY, "song.mp3");
		service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, KEY), 0, 1);
		assertEquals(file.getPath(), broadcasts.last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(api.isItemCached(KEY));

		// a folder with a file in it can't be deleted as a file
		File folder = cachedFile(service.cache, KEY, "folder");
		folder.delete();
		new File(folder, "inside").mkdirs();
		// The request is accepted, but the delete itself fails: an error broadcast names the path
		// and the item stays cached.
		assertTrue(api.deleteItem(KEY));
		assertEquals("Unable to delete file " + folder.getPath(), broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(api.isItemCached(KEY));
	}

	@Test
	public void pastCapacityLeastRecentlyUsedItemAndItsFileGo() throws IOException {
		// A two-item map that keeps the service's listener, so an eviction still deletes the file
		// and broadcasts.
		service.cache = new AudioCacheMap(2, service.cache.mapListener);
		File first = cachedFile(service.cache, "http://music.test/1.mp3", "1.mp3");
		File second = cachedFile(service.cache, "http://music.test/2.mp3", "2.mp3");
		// Reading item 1 makes it the most recently used, so adding item 3 evicts item 2.
		api.getItem("http://music.test/1.mp3");
		api.setItemStatus("http://music.test/3.mp3", Status.QUEUED);
		assertFalse(second.exists());
		assertFalse(api.isTracked("http://music.test/2.mp3"));
		assertTrue(first.exists());
		Intent deleted = broadcasts.last(BROADCAST_DELETED);
		assertEquals("http://music.test/2.mp3", deleted.getStringExtra(EXTRA_FROM_URI));
		assertEquals(second.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
	}

	@Test
	public void mergeKeepsOwnItemsAndTakesOthersWhereBothHoldOne() {
		AudioCacheMap loaded = new AudioCacheMap(8, null);
		loaded.setFileName(KEY, "old.mp3");
		loaded.setFileName("http://music.test/other.mp3", "other.mp3");
		AudioCacheMap inMemory = new AudioCacheMap(8, null);
		inMemory.setFileName(KEY, "new.mp3");
		// Where both maps hold a key the argument's item wins; keys only the receiver holds stay.
		loaded.merge(inMemory);
		assertEquals("new.mp3", loaded.getFileName(KEY));
		assertEquals("other.mp3", loaded.getFileName("http://music.test/other.mp3"));
	}
}
