/*
 * Robolectric tests of the playlist manager service: loading a saved playlist and handing it to
 * the player, saving it for the next load, refusing missing, stale or broken files, expanding
 * tracks from string arrays and saving them, error answers when a filename or playlist is missing,
 * and cancelling. Intents are built from the raw action and extra strings and run synchronously,
 * and results are read from the recorded broadcasts, the stored status and the current playlist.
 */
package com.soltazo.fathysafe;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import static com.soltazo.fathysafe.PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String ACTION = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.action.";
	private static final String BROADCAST = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.soltazo.fathysafe.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final BroadcastRecorder broadcasts = new BroadcastRecorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
			BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

	@Before
	public void setUp() throws IOException {
		// The current playlist is set through a static call, so each test clears what an earlier
		// one left.
		setCurrentPlaylist(null);
		writeFile("morning.json", System.currentTimeMillis(), "{\"id\": \"p1\", \"name\": \"Morning\", \"filePrefix\": \"music/\","
				+ " \"filePostfix\": \".mp3\", \"defaultTrackType\": \"song\", \"tracks\": [{\"file\": \"music/intro.mp3\", \"title\": \"Intro\"}]}");
	}
	@After
	public void tearDown() {
		broadcasts.close();
	}
	private void writeFile(String filename, long timestamp, String json) throws IOException {
		try(OutputStream out = app.openFileOutput(filename, 0)) {
			// Puts the timestamp first in the object: with a timestamp of 0, {"id": "p2"} becomes
			// {"timestamp": 0, "id": "p2"}.
			out.write(json.replaceFirst("\\{", "{\"timestamp\": " + timestamp + ", ").getBytes("UTF-8"));
		}
	}
	private void run(Intent intent) {
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().destroy();
	}
	private String notLoadedStatus(String filename, long maxAge) {
		// Loads with a max age and returns the STATUS extra of the last not-loaded broadcast,
		// which must exist.
		run(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		return broadcasts.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadHandsPlaylistToPlayer() {
		run(createLoadIntent(app, "morning.json"));
		assertEquals("p1", broadcasts.last(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistState.FRESH, readStatus(app));
		// The very playlist the manager now holds is handed to the player.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals("Intro", getCurrentPlaylist().tracks.get(0).title);
	}

	@Test
	public void saveWritesCurrentPlaylistForTheNextLoad() {
		run(createLoadIntent(app, "morning.json"));
		run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
		assertEquals("copy.json", broadcasts.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Clearing first shows that what follows comes from copy.json.
		setCurrentPlaylist(null);
		run(createLoadIntent(app, "copy.json"));
		assertEquals("music/intro.mp3", getCurrentPlaylist().tracks.get(0).file);
		assertEquals("song", getCurrentPlaylist().defaultTrackType);
	}

	@Test
	public void missingStaleOrBrokenFileIsNotLoaded() throws IOException {
		assertEquals("NOT_FOUND", notLoadedStatus("missing.json", 0));
		writeFile("old.json", System.currentTimeMillis() - 60000, "{\"id\": \"p2\"}");
		// Saved 60000 ms ago against a max age of 1000 ms, so the file is too old.
		assertEquals("STALE", notLoadedStatus("old.json", 1000));
		writeFile("broken.json", 0, "{\"tracks\": 1}");
		// broken.json has no id, which the loader requires, so parsing fails.
		assertEquals("ERROR_LOADING", notLoadedStatus("broken.json", 0));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandComposesTracksAndSavesThem() throws IOException {
		run(createLoadIntent(app, "morning.json"));
		// framework string arrays stand for the app's: files and titles of 4, track types of 3
		run(new Intent(ACTION + "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes)
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// Expanding keeps the loaded playlist's id.
		assertEquals("p1", broadcasts.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("expanded.json", broadcasts.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertSame(getCurrentPlaylist(), AudioService.playlist);

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "expanded.json");
		List<Playlist.Track> tracks = new Playlist(file, app).tracks;
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		String[] trackTypes = app.getResources().getStringArray(android.R.array.organizationTypes);
		assertEquals(files.length, tracks.size());
		// The file name is wrapped in morning.json's prefix and postfix.
		assertEquals("music/" + files[0] + ".mp3", tracks.get(0).file);
		assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[1], tracks.get(1).title);
		assertEquals(files[2], tracks.get(2).description);
		assertEquals(trackTypes[2], tracks.get(2).trackType);
		// trackTypes has only 3 entries, so track 3 falls back to the default track type, "song".
		assertEquals("song", tracks.get(3).trackType);
		// an expander given no prefix or postfix keeps the file names as they are
		assertEquals(files[0], new Playlist.PlaylistExpander("p2", "Plain").expandFiles(files, files, files, trackTypes).build().tracks.get(0).file);
	}

	@Test
	public void withoutFilenameOrPlaylistTheActionsAnswerError() {
		// Nothing is current after setUp; an empty filename, an EXPAND with no extras and a SAVE
		// with nothing to save each answer ERROR with the stage's status.
		run(createLoadIntent(app, ""));
		assertEquals("ERROR_LOADING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		run(new Intent(ACTION + "EXPAND"));
		assertEquals("ERROR_EXPANDING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals("ERROR_SAVING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		// The failure is also stored, for readStatus to report.
		assertEquals(PlaylistState.ERROR_SAVING, readStatus(app));
	}

	@Test
	public void cancelledServiceLoadsNothing() {
		// Created but not started, so intents go in by hand in a chosen order.
		PlaylistManager manager =
				Robolectric.buildIntentService(PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		// Handled directly on the instance that got CANCEL, so the load begins already cancelled.
		manager.onHandleIntent(createLoadIntent(app, "morning.json"));
		assertEquals("CANCELLED_LOADING", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistState.CANCELLED_LOADING, readStatus(app));
		assertFalse(isLoadingOrExpanding(app));
		assertNull(getCurrentPlaylist());
	}
}
