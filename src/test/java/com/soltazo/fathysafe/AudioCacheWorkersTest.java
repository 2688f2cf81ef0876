/*
 * Robolectric tests that run the worker services the cache service starts, against a local HTTP
 * server: downloading into the cache folder, refused or failed downloads, saving and loading a
 * cache file, and a download that finishes after the current cache file has changed. The service
 * itself only starts workers; runStartedWorker takes each started intent in turn and runs that
 * worker synchronously, after which the recorder delivers the broadcasts that went out.
 */
package com.soltazo.fathysafe;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.soltazo.fathysafe.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static com.soltazo.fathysafe.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
	/**
	 * All zeros and larger than the downloader's 65536-byte buffer, so the copy takes more than
	 * one read.
	 */
	private static final byte[] SONG = new byte[100000];
	private final Application app = RuntimeEnvironment.getApplication();
	private final BroadcastRecorder broadcasts = new BroadcastRecorder(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
			BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED);
	private HttpServer server;
	private String site;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves SONG at every path: as text/html for .html paths, else audio/mpeg, with status
		// 404 for /missing, 302 without a Location header for /moved, and 200 otherwise.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : path.startsWith("/moved") ? 302 : 200, SONG.length);
			try(OutputStream body = exchange.getResponseBody()) {
				body.write(SONG);
			}
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
		startService();
	}
	@After
	public void tearDown() {
		broadcasts.close();
		controller.destroy();
		server.stop(0);
	}
	private void startService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}
	private void command(String action, String extra, String value) {
		service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
	}
	/** Runs the worker service that AudioCacheService started last, as the system would. */
	private void runStartedWorker(Class<? extends IntentService> worker) {
		// Fails when the next started service is a different worker, so each test also checks
		// which worker the service chose.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(worker.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
	}

	@Test
	public void downloadFetchesIntoCacheFolderOnce() throws IOException {
		String url = site + "/songs/song.mp3";
		command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		runStartedWorker(FileDownloader.class);
		assertNotNull(broadcasts.last(BROADCAST_DOWNLOADING));
		File file = new File(broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
		// The target takes its name from the URL's last path segment, inside the cache directory.
		assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(service.isItemCached(url));
		assertEquals(Status.DOWNLOADED, service.getItem(url).status);

		// With overwrite off, a cached item is answered with ALREADY_IN_CACHE, and the test checks
		// the service is out of the foreground.
		assertTrue(service.download(url, false, false, null));
		assertEquals(file.getPath(), broadcasts.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedContentTypeOrHttpFailureIsAnError() {
		for(String path : new String[] {"/page.html", "/missing.mp3", "/moved.mp3"}) {
			String url = site + path;
			assertTrue(service.enqueueDownload(url));
			runStartedWorker(FileDownloader.class);
			assertNotNull(broadcasts.last(BROADCAST_ERROR));
			assertEquals(Status.ERROR, service.getItem(url).status);
			assertFalse(service.isItemCached(url));
			// Each failure leaves the cache folder empty, so neither a target nor a .part file
			// stays behind.
			assertEquals(0, new File(service.getCacheDirectory()).list().length);
		}
	}

	@Test
	public void savedCacheLoadsIntoFreshService() {
		service.setItemPinned("http://music.test/song.mp3", true);
		command(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved.cache");
		runStartedWorker(AudioCacheSaver.class);
		assertEquals("saved.cache", broadcasts.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

		controller.destroy();
		// Registers null under the name so the map the fresh service ends up with can come only
		// from the saved file.
		AudioCacheService.registerCache("saved.cache", null);
		startService();
		command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "saved.cache");
		runStartedWorker(AudioCacheLoader.class);
		assertEquals("saved.cache", broadcasts.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(service.isItemCached("http://music.test/song.mp3"));
	}

	@Test
	public void loadingMissingFileIsAnError() {
		command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing.cache");
		runStartedWorker(AudioCacheLoader.class);
		assertNotNull(broadcasts.last(BROADCAST_ERROR));
		assertNull(broadcasts.last(BROADCAST_LOADED));
	}

	@Test
	public void downloadFinishedForEarlierCacheFileIsMarkedInThatFile() throws IOException {
		AudioCacheService.registerCache("earlier.cache", new AudioCacheMap(16, null));
		AudioCacheService.registerCache("current.cache", new AudioCacheMap(16, null));
		command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "earlier.cache");
		String url = site + "/song.mp3";
		assertTrue(service.enqueueDownload(url));
		// Takes the downloader's intent without running it, so the service can switch to
		// current.cache before the download ends.
		Intent download = shadowOf(app).getNextStartedService();
		command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "current.cache");
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
		// The download belongs to earlier.cache, which is no longer current, so no DOWNLOADED
		// broadcast goes out yet.
		assertNull(broadcasts.last(BROADCAST_DOWNLOADED));

		runStartedWorker(AudioCacheUpdater.class);
		assertEquals(url, broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		AudioCacheMap earlier = new AudioCacheMap(16, null);
		earlier.readFrom(app, "earlier.cache");
		// The item is marked in earlier.cache on disk, while the service's current map never
		// tracks it.
		assertTrue(earlier.isCached(url));
		assertEquals(Status.DOWNLOADED, earlier.getItem(url).status);
		assertFalse(service.isTracked(url));
	}
}
