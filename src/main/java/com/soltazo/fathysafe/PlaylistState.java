package com.soltazo.fathysafe;

/**
 * The stored status of the playlist that the PlaylistManager works on.
 */
public enum PlaylistState {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
