package com.soltazo.fathysafe;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and group, the prefix and postfix of its track files, the track type its tracks
 * default to, and its tracks.
 */
public class Playlist {
	public static class Track {
		public final String file, title, description, trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id, name;
	/**
	 * These are empty rather than null, so the prefix and postfix concatenation in
	 * PlaylistExpander never inserts "null".
	 */
	public String group = "", filePrefix = "", filePostfix = "", defaultTrackType = "";
	public final List<Track> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The playlist of a loaded file.
	 */
	public Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.name);
		group = file.playlist.group;
		filePrefix = file.playlist.filePrefix;
		filePostfix = file.playlist.filePostfix;
		defaultTrackType = file.playlist.defaultTrackType;
		tracks.addAll(file.playlist.tracks);
	}

	/**
	 * A playlist in an app-private file, as JSON: its fields, its tracks and the time it was saved.
	 */
	public static class PlaylistFile {
		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		/** The time the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the playlist from an app-private file.
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it can't be read or parsed
		 */
		public void load(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// id, each track's file and timestamp are required, since getString and getLong
				// throw when they are missing. Every other field falls back to "" through
				// optString.
				Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
				loaded.group = json.optString("group");
				loaded.filePrefix = json.optString("filePrefix");
				loaded.filePostfix = json.optString("filePostfix");
				loaded.defaultTrackType = json.optString("defaultTrackType");
				JSONArray tracks = json.optJSONArray("tracks");
				for (int i = 0; tracks != null && i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.getString("file"), track.optString("title"),
							track.optString("description"), track.optString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				// The playlist is assigned only after all parsing succeeds, so a parse failure
				// leaves the previous playlist in place.
				playlist = loaded;
				// If another thread set CANCELLED while the file was being read, that state is
				// kept rather than overwritten by DONE. The playlist is still assigned either way.
				if (state == FileState.RUNNING)
					state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time, to an app-private file.
		 */
		public void save(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			timestamp = System.currentTimeMillis();
			String text;
			// The JSON is built before openFileOutput truncates the file, so a JSONException
			// leaves any existing file untouched.
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks)
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("group", playlist.group).put("filePrefix", playlist.filePrefix)
						.put("filePostfix", playlist.filePostfix).put("defaultTrackType", playlist.defaultTrackType)
						.put("tracks", tracks).toString(2);
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
			state = FileState.DONE;
		}
	}

	/**
	 * Makes a playlist from string arrays: track i is filePrefix + files[i] + filePostfix, titles[i],
	 * descriptions[i], and trackTypes[i], or defaultTrackType where that is missing or empty.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		public volatile ExpandState state = ExpandState.PENDING;
		public String group = "", filePrefix = "", filePostfix = "", defaultTrackType = "";
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		public PlaylistExpander expandFiles(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING. A cancelled expander adds no tracks, and neither does
			// a second call after DONE.
			if (state == ExpandState.PENDING)
				state = ExpandState.RUNNING;
			for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
				// trackTypes may be shorter than files, but titles and descriptions need at least
				// files.length entries. Example: prefix "a/", file "x", postfix ".mp3" gives
				// "a/x.mp3".
				String trackType = (i < trackTypes.length && !TextUtils.isEmpty(trackTypes[i])) ? trackTypes[i] : defaultTrackType;
				playlist.tracks.add(new Track(filePrefix + files[i] + filePostfix, titles[i], descriptions[i], trackType));
			}
			if (state == ExpandState.RUNNING)
				state = ExpandState.DONE;
			return this;
		}

		/**
		 * filePrefix, filePostfix and defaultTrackType are applied when expandFiles runs, so they
		 * must be set before it, not just before build().
		 */
		public Playlist build() {
			playlist.group = group;
			playlist.filePrefix = filePrefix;
			playlist.filePostfix = filePostfix;
			playlist.defaultTrackType = defaultTrackType;
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
