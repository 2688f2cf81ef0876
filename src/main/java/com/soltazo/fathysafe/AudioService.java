package com.soltazo.fathysafe;

/**
 * The player side, which this part of the app does not hold: only the hand-over of the playlist to play,
 * which the PlaylistManager calls once a playlist is loaded or expanded.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
