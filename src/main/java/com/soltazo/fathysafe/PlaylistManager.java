package com.soltazo.fathysafe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 * @see IntentService
 */
public class PlaylistManager extends IntentService {
    // constants
	public final static String PREFS_FILE_NAME = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager";
	public static final String STATUS_TAG = "STATUS";
    // actions
    private static final String ACTION_LOAD = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.action.CANCEL";
    // callback broadcast actions
	private static final String BROADCAST_ACTION = "com.soltazo.fathysafe.Audioplayer_1588460549_2e4c48b959.PlaylistManager.broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = BROADCAST_ACTION + "ERROR";
    // key names to get parameters from the Intent that started the service
    private static final String EXTRA_FILES_RES_ID = "com.soltazo.fathysafe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltazo.fathysafe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.fathysafe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.fathysafe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.fathysafe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.soltazo.fathysafe.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.soltazo.fathysafe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.soltazo.fathysafe.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.soltazo.fathysafe.PlaylistManager.extra.STATUS";

    // auxiliary members
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	/**
	 * This is static so the playlist outlives each IntentService instance, which stops once its
	 * queue drains.
	 */
	private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * It is set on the main thread in onStartCommand and read on the worker thread. Nothing resets
     * it, so it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

	/**
	 * Local broadcast manager used to notify listeners
	 */

	private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates and returns an Intent to start this service in order to load
     * a Playlist file with the specified filename.
     * @param ctx 	The context to use to create this Intent
     * @param filename The filename of the file containing the playlist to load
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // note that we force a playlist load by setting EXTRA_MAX_AGE to 0
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from a file.
     * @param filename The filename of the file containing the playlist to load
     * @param maxAgeMillis The maximum age (in milliseconds) that a file can have for
     *                     it to be processed. Older files (given by the difference between
     *                     the current time and the Playlist.PlaylistFile.timestamp of
     *                     the file) will not be processed.
     * @return The playlist loaded, or null if playlist could not be loaded
     * @see Playlist.PlaylistFile
     *
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before reading, so the time the load takes does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancel during the load leaves the playlist null and no new status set;
            // onHandleIntent then reports CANCELLED_LOADING.
            if (!playlistFile.isCancelled()
                    && !(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
                long age = now - playlistFile.timestamp;
                // A maxAgeMillis of zero or less accepts any age. Otherwise a future timestamp
                // (age < 0) or one older than the limit is stale. Example: a file saved 25 h ago
                // under the one-day default is STALE.
                if (!(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistState.FRESH);
					AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistState.STALE);
                }
			}
        } catch (FileNotFoundException e) {
            setStatus(PlaylistState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistState.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the playlist status from the preferences file
	 * @param ctx The context to use to get the preferences
     */
    static PlaylistState readStatus(ContextWrapper ctx) {
    	PlaylistState playlistState = PlaylistState.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_TAG)) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistState constant.
				playlistState = PlaylistState.valueOf(prefs.getString(STATUS_TAG, PlaylistState.UNKNOWN.name()));
			}
		}
        return playlistState;
    }

	public static String getPrefsName() {
		return PREFS_FILE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file in the background.
	 * @param playlist The playlist.
	 * @param filename The filename of the file to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast for a null filename simply omits EXTRA_FILENAME.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistState.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		try {
			playlistFile.save(this, filename);
			// notify listeners of playlist being saved
			setStatus(PlaylistState.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistState playlistState) {
		status = playlistState;
		saveStatus(STATUS_TAG, playlistState);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String tag, PlaylistState playlistState) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// save the status
				editor.putString(tag, playlistState.name());
				// commit() blocks until the write is done, so readStatus sees the new state as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

    /**
     * Broadcasts an error condition to listeners
     */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status at the time of the error, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Checks if a playlist is being expanded.
     * @param ctx The Context to use to get the stored playlist status
     */
	static boolean isExpanding(ContextWrapper ctx) {
        PlaylistState playlistState = readStatus(ctx);
        return playlistState == PlaylistState.EXPANDING;
    }

    /**
     * Checks if a playlist is being loaded or expanded.
     * @param ctx The Context to use to get the stored playlist status
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistState playlistState = readStatus(ctx);
        return (playlistState == PlaylistState.LOADING)
                || (playlistState == PlaylistState.EXPANDING);
    }

    /**
     * Checks if a playlist is being saved or expanded.
     * @param ctx The Context to use to get the stored playlist status
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistState playlistState = readStatus(ctx);
        return (playlistState == PlaylistState.SAVING)
                || (playlistState == PlaylistState.EXPANDING);
    }

    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the PlaylistFile operation is not cancelled while saving
        if (!(status == PlaylistState.SAVING)) {
			// cancel the PlaylistFile load operation (if we were indeed loading a playlist)
			if ((playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING)
					|| (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))) {
				// The load checks its state only at the end, so this does not stop the read. It
				// keeps the state CANCELLED, and onHandleIntent then reports the cancel.
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		// cancel the PlaylistExpander expand operation (if we were indeed expanding a playlist)
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
				|| (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			// The expander checks its state before each track, so this stops it between tracks.
			playlistExpander.cancel();
		}
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// This runs after the load, so a cancel that arrived during the load wins over its
				// result, even though AudioService.onPlaylistLoaded may already have run.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, telling listeners why
					// nothing loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				// All four ids must name string-array resources. getStringArray throws
				// Resources.NotFoundException for 0 or an unknown id.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand the playlist.
				// Safe to be done in current thread, as this method is never
				// called from the main (UI) thread.
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// A new expander starts with no tracks, so the expanded playlist holds
						// only the resource tracks, not those of the current playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.group = playlist.group;
						playlistExpander.filePrefix = playlist.filePrefix;
						playlistExpander.defaultTrackType = playlist.defaultTrackType;
						playlistExpander.filePostfix = playlist.filePostfix;
						expandedPlaylist = playlistExpander.expandFiles(files,
									            			  titles,
									            			  descriptions,
									            			  trackTypes)
														  .build();
					}
                }
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistState.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, in the
					// same order as the load.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs after the EXPANDED broadcast, so listeners get EXPANDED first
					// and then SAVED or ERROR.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do... try to cancel action is treated directly by onStartCommand
			}
        }
    }

	/**
	 * Tries to stop the ongoing service action when a cancel request arrives.
	 * @param intent The intent passed in startService()
	 * @param flags additional data about this request. Currently not used.
	 * @param startId a unique integer representing this specific request to start. Use with
	 *                stopSelfResult(int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches a task the worker is already running.
				cancelled = true;
				// cancel the PlaylistFile load operation (if we are loading a playlist)
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				// cancel the PlaylistExpander expand operation (if we are expanding a playlist)
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// IntentService's onDestroy quits its worker looper, so requests still queued are
				// dropped.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
