/*
 * A bound and started Android service that keeps an AudioCacheMap of audio URL keys and their
 * downloaded files. It hands work to separate services by intent: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Four inner receivers take their local
 * broadcasts back, update the map and resend the results as this service's own BROADCAST_* events.
 * Calls and receivers share state held in fields: the map in use and its file name (currentFile),
 * the file being loaded or saved, the set of pending download URLs, a count of active downloads
 * that keeps the foreground notification up, and change and save times that decide whether a save
 * is needed. Maps travel between this service and the loader and saver through a static registry
 * keyed by file name.
 */
package com.soltazo.fathysafe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.soltazo.fathysafe.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind call the AudioCacheApi methods directly through the ServiceBinder. Started
 * intents carrying the ACTION_* constants are routed in onStartCommand to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Actions accepted by onStartCommand. ACTION_START only starts the service and does nothing
	 * else.
	 */
	public static final String ACTION_START = "com.soltazo.fathysafe.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.soltazo.fathysafe.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.soltazo.fathysafe.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.soltazo.fathysafe.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.soltazo.fathysafe.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.soltazo.fathysafe.AudioCache.action.LOAD_CACHE";

	/**
	 * Events this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED = "com.soltazo.fathysafe.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.soltazo.fathysafe.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.soltazo.fathysafe.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.soltazo.fathysafe.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.soltazo.fathysafe.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DOWNLOADING = "com.soltazo.fathysafe.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.soltazo.fathysafe.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.soltazo.fathysafe.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.soltazo.fathysafe.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Extra keys used both in intents sent to the helper services and in the broadcasts read back
	 * from them.
	 */
	public static final String EXTRA_FROM_URI = "com.soltazo.fathysafe.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.soltazo.fathysafe.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.soltazo.fathysafe.extra.ACCEPT_HEADER";
	public static final String EXTRA_TIMESTAMP = "com.soltazo.fathysafe.extra.TIMESTAMP";
	public static final String EXTRA_FILE = "com.soltazo.fathysafe.extra.FILE";
	public static final String EXTRA_FILENAME = "com.soltazo.fathysafe.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.soltazo.fathysafe.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.soltazo.fathysafe.extra.STATUS";
	public static final String EXTRA_AUTOPLAY = "com.soltazo.fathysafe.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.soltazo.fathysafe.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.soltazo.fathysafe.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.soltazo.fathysafe.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.soltazo.fathysafe.extra.MERGE_AND_DELETE";
	public static final String EXTRA_KEY = "com.soltazo.fathysafe.extra.KEY";
	/**
	 * Built lazily by getNotificationBuilder and then reused, so each progress update changes one
	 * shared builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Handles the result of a save started by startSaving. It acts only when the reported file
	 * equals pendingSaveFile, so a report for any other file is ignored. Each outcome (saved,
	 * cancelled or error) clears pendingSaveFile and then loads queuedFile if a name is waiting
	 * there.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.soltazo.fathysafe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(pendingSaveFile))
					return;
				// This makes hasUnsavedChanges false until statusCallback or the loader receiver
				// records a later change.
				lastSaveTime = System.currentTimeMillis();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				// Clearing pendingSaveFile lets startSaving accept this same file again.
				pendingSaveFile = "";
				if(queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
			}
			else if("com.soltazo.fathysafe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(pendingSaveFile))
					return;
				broadcastCancelled(filename);
				pendingSaveFile = "";
				if(queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
			}
			else if("com.soltazo.fathysafe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(pendingSaveFile))
					return;
				broadcastError();
				pendingSaveFile = "";
				if(queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Handles the results of AudioCacheUpdater runs started by startUpdater, which records
	 * downloads made for a cache file other than the current one. Every event is keyed by the
	 * download URL in EXTRA_KEY.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.soltazo.fathysafe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if(key == null || key.length() == 0)
					return;
				String path = intent.getStringExtra("com.soltazo.fathysafe.extra.PATH");
				// autoplay original requester if applicable
				if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if(pi != null) {
						try {
							pi.send();
						}
						catch(PendingIntent.CanceledException ignore) { }
					}
				}
				// Only a URL in pendingDownloads was counted in activeDownloads, so only that case
				// calls finishDownload. The other case still broadcasts, so listeners learn the
				// path.
				if(isDownloadPending(key)) {
					removePendingDownload(key);
					broadcastDownloaded(key, path);
					finishDownload();
				}
				else
					broadcastDownloaded(key, path);
			}
			else if("com.soltazo.fathysafe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if(key == null || key.length() == 0)
					return;
				if(isDownloadPending(key)) {
					removePendingDownload(key);
					finishDownload();
				}
			}
			else if("com.soltazo.fathysafe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if(key == null || key.length() == 0)
					return;
				if(isDownloadPending(key)) {
					removePendingDownload(key);
					finishDownload();
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles AudioCacheLoader results in two modes. In merge-and-delete mode, a map loaded for
	 * another file is folded into the one in use. In the normal mode, the load must still match
	 * currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.soltazo.fathysafe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || filename.length() == 0)
					return;
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if(mergeAndDelete) {
					if(mergeCache(filename)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else {
					// A LOADED event for a file that is no longer current is dropped, for example
					// after loadCache has switched to another file in the meantime.
					if(!filename.equals(currentFile))
						return;
					// With setCache true, loadCache takes the map now registered under filename.
					// If that map differs from the one in use, the map in use is merged into it,
					// and it becomes cache.
					loadCache(filename, true);
					if(filename.equals(queuedFile))
						queuedFile = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			}
			else if("com.soltazo.fathysafe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename == null || !filename.equals(loadingFile))
					return;
				broadcastCancelled(filename);
				loadingFile = "";
			}
			else if("com.soltazo.fathysafe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if(filename == null || !filename.equals(loadingFile))
						return;
					broadcastError();
					loadingFile = "";
				}
			}
			else if("com.soltazo.fathysafe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors in merge mode end here with no broadcast.
				if(mergeAndDelete)
					return;
				if(filename == null || !filename.equals(loadingFile))
					return;
				broadcastError();
				loadingFile = "";
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra holds the currentFile that
	 * download() sent, so isCurrentCache tells whether the download belongs to the map now loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.soltazo.fathysafe.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (cacheFile != null && cacheFile.equals(currentFile));
			if("com.soltazo.fathysafe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri == null || from_uri.length() == 0)
					return;
				// Skips downloads that were neither started for the current file nor are tracked
				// by the current map.
				if(!isCurrentCache && !cache.isTracked(from_uri))
					return;
				String to_path = intent.getStringExtra(EXTRA_TO_PATH);
				cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
				// pendingDownloads is a set, so adding a URL that download() has already added
				// changes nothing.
				addPendingDownload(from_uri);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FROM_URI, from_uri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, to_path);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			if("com.soltazo.fathysafe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri == null || from_uri.length() == 0)
					return;
				boolean finishDownload = false;
				// The map is updated only for the current file or a tracked URL. The updater step
				// further down may still run for a foreign file.
				if(isCurrentCache || cache.isTracked(from_uri)) {
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setCached(from_uri, true);
					cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
					// autoplay original requester if applicable
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pi != null) {
							try {
								pi.send();
							}
							catch(PendingIntent.CanceledException ignore) { }
						}
					}
					// if this was a download request from a call to download(), we need to track it and clean up
					finishDownload = isCurrentCache || isDownloadPending(from_uri);
					removePendingDownload(from_uri);
					broadcastDownloaded(from_uri, to_path);
					if(finishDownload)
						finishDownload();
				}
				// A download made for another cache file, or for none (cacheFile null), is sent to
				// AudioCacheUpdater so that file records it. startUpdater does nothing when the
				// name, key or path is empty.
				if(!isCurrentCache) {
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					startUpdater(cacheFile, from_uri, to_path, intent);
				}
			}
			else if("com.soltazo.fathysafe.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri == null || from_uri.length() == 0)
					return;
				if(!isCurrentCache && !cache.isTracked(from_uri))
					return;
				long progressBytes = intent.getLongExtra("com.soltazo.fathysafe.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.soltazo.fathysafe.extra.TOTAL_BYTES", 0);
				String to_path = intent.getStringExtra(EXTRA_TO_PATH);
				// The notification shows only the last path segment, e.g. "/a/b/song.mp3" becomes
				// "song.mp3".
				String filename = "";
				if(to_path != null)
					filename = fileNameOf(to_path);
				Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
				// This uses the same id as startForeground, so the foreground notification is
				// updated in place rather than a second one appearing.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if("com.soltazo.fathysafe.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri == null || from_uri.length() == 0)
					return;
				if(!isCurrentCache && !cache.isTracked(from_uri))
					return;
				cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
				// Status is set to CANCELLED first. The active count drops only for a counted
				// download, as on DOWNLOADED.
				if(isCurrentCache || isDownloadPending(from_uri)) {
					removePendingDownload(from_uri);
					finishDownload();
				}
			}
			else if("com.soltazo.fathysafe.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri == null || from_uri.length() == 0)
					return;
				if(!isCurrentCache && !cache.isTracked(from_uri))
					return;
				cache.setStatus(from_uri, CacheItem.Status.ERROR);
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// With no message, broadcastError sends an empty EXTRA_FILE. When a message
				// exists, it travels in EXTRA_FILE here, unlike broadcastErrorMessage, which uses
				// EXTRA_ERROR_MESSAGE.
				if(errorMessage == null || errorMessage.length() == 0)
					broadcastError();
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ERROR);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if(isCurrentCache || isDownloadPending(from_uri)) {
					removePendingDownload(from_uri);
					finishDownload();
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Returns a new ServiceBinder wrapping this service as AudioCacheApi on every bind.
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent arg0) {
		return new ServiceBinder<AudioCacheApi>(this);
	}

	/**
	 * localBroadcastManager must be set before any receiver or callback can fire, since they all
	 * send through it. Each receiver is registered only while its field is null, so a repeated
	 * onCreate does not register it twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This channel has low importance, no badge,
		// lights or vibration, and is hidden on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel audioDownloaderChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			audioDownloaderChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioDownloaderChannel.setShowBadge(false);
			audioDownloaderChannel.enableLights(false);
			audioDownloaderChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioDownloaderChannel);
		}
		// The field initializer already builds a map, so a new one is made here only when cache is
		// null or is the shared EMPTY instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getCacheCapacity(), mapListener);
		// Attaching statusCallback means every status change updates lastChangeTime and is
		// rebroadcast.
		cache.statusListener = statusCallback;

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltazo.fathysafe.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soltazo.fathysafe.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.soltazo.fathysafe.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soltazo.fathysafe.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soltazo.fathysafe.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltazo.fathysafe.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.soltazo.fathysafe.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.soltazo.fathysafe.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// pendingSaveFile and loadingFile start as null (see the field declaration), so they
			// are set to "" here before any string comparison needs them.
			pendingSaveFile = "";
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltazo.fathysafe.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.soltazo.fathysafe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.soltazo.fathysafe.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.soltazo.fathysafe.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltazo.fathysafe.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.soltazo.fathysafe.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.soltazo.fathysafe.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	/**
	 * Receivers are unregistered first so no helper result arrives during teardown. The save comes
	 * next because startSaving needs cache. The listeners are detached afterwards so a map left in
	 * the registry no longer calls into this service.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if(cache != null) {
			cache.statusListener = null;
			cache.mapListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * The action is read without a null check. START_NOT_STICKY means the system does not restart
	 * the service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START))
			;
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing file name falls back to currentFile when one is set.
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			boolean bOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED, the save starts only if a change is newer than the last
			// save.
			if(!bOnlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// A different file name switches maps through loadCache without merging. The same name
			// reloads it from disk through loadFile, and an empty name is ignored there.
			if(filename != null && filename.length() > 0 && !filename.equals(currentFile))
				loadCache(filename, false);
			else
				loadFile(filename);
		}
		else if(action.equals(ACTION_SET_ITEM)) {
			// Status.valueOf needs the extra to hold an exact enum name. A missing or unknown name
			// throws.
			setItemStatus(intent.getStringExtra(EXTRA_FROM_URI), Status.valueOf(intent.getStringExtra(EXTRA_STATUS)));
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			String urlFrom = intent.getStringExtra(EXTRA_FROM_URI);
			boolean bOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean bAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(urlFrom, bOverwrite, bAutoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE)) {
			String urlFrom = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(urlFrom);
		}
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true; // always accept rebind
	}


	// member variables
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file whose map is in cache; "" means none. It is sent with each download
	 * so results can be matched back to it.
	 */
	String currentFile = "";
	/**
	 * loadingFile is the file the loader is reading, pendingSaveFile the file being saved, and
	 * queuedFile a file to load once a save ends. Only queuedFile has an initializer; the other
	 * two stay null until onCreate.
	 */
	private String loadingFile, pendingSaveFile, queuedFile = "";
	static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Times in milliseconds. Both start at 0, so a new service has no unsaved changes.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * URLs with a download in flight. The set is created on first add and set back to null when it
	 * becomes empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented by each showForegroundNotification and decremented by finishDownload. The
	 * notification is removed when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Receives file-deletion results from the map and turns them into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onFileDeleted(String file, String path, boolean success) {
			if(success)
				broadcastDeleted(file, path);
			else
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
		}
	};
	AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), mapListener);
	/**
	 * An optional further listener. It is called after each broadcast when it is not null.
	 */
	private StatusListener statusListener;
	/**
	 * Attached to every map this service uses. It marks the cache as changed, broadcasts the new
	 * status name with the key, and then forwards the change.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
			broadcastIntent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			if(statusListener != null)
				statusListener.onStatusChanged(key, newStatus);
		}
	};
	/**
	 * Every map this service creates uses this fixed capacity of 1024.
	 */
	static int getCacheCapacity() {
		return 1024;
	}
	/**
	 * Static, so entries outlive a service instance. It is a ConcurrentHashMap created on first
	 * registration, and registerCache keeps null or empty keys out of it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Passing a null map removes the entry for filename instead of storing it.
	 */
	public static void registerCache(final String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0)
			return;
		if(cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if(cache != null)
			cacheMaps.put(filename, cache);
		else
			cacheMaps.remove(filename);
	}
	/**
	 * Sets "notfound_" plus the file name to true in the private "AudioCacheService" preferences.
	 * apply() writes it in the background.
	 */
	private static void markNotFound(final Context c, final String filename) {
		if(filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
			return;
		editor.putBoolean("notfound_"+filename, true);
		editor.apply();
	}
	/**
	 * If a save of this file is already in flight, a second one is not started. The map is
	 * registered under filename before the saver starts, and pendingSaveFile is set so the saver
	 * receiver will accept its result.
	 */
	private void startSaving(final String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0 || cache == null)
			return;
		if(filename.equals(pendingSaveFile))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		pendingSaveFile = filename;
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}
	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	@Nullable
	public static AudioCacheMap getCache(final String filename) {
		if(filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(filename);
	}
	/**
	 * Adopts the map loaded for another file as the current map. merge is called on that loaded
	 * map with the map in use as its argument. The result is re-registered under currentFile, and
	 * then the other file is deleted, flagged as not found and dropped from the registry. Example:
	 * with currentFile "a", a merge load of "b" leaves b's map, holding a's items, as cache under
	 * "a".
	 */
	private boolean mergeCache(final String filename) {
		if(filename == null || filename.length() <= 0 || filename.equals(currentFile))
			return false; // we currently hold this file, don't merge
		AudioCacheMap mergeCache = getCache(filename);
		if(mergeCache != null) {
			mergeCache.mapListener = mapListener;
			mergeCache.statusListener = statusCallback;
			if(mergeCache != cache && cache != null)
				mergeCache.merge(cache);
			cache = mergeCache;
			registerCache(currentFile, cache);
			// the merged cache file is no longer needed
			File cacheFile = this.getFileStreamPath(filename);
			String filePath = cacheFile.getAbsolutePath();
			if(cacheFile.exists())
				new FileDeleteTask(success -> {
					if(success)
						broadcastDeleted(filePath, filePath);
					else
						broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, filePath));
				}).execute(filePath);
			markNotFound(this, filename);
			cacheMaps.remove(filename);
			return true;
		}
		return false;
	}
	/**
	 * Starts a save of the current file only when a change is newer than the last save.
	 */
	private void saveCurrentCache() {
		if(hasUnsavedChanges()) {
			startSaving(currentFile, cache);
		}
	}
	/**
	 * Saves unconditionally, unlike saveCurrentCache.
	 */
	final void saveCache(String filename) {
		startSaving(filename, cache);
	}
	void broadcastDownloaded(String from_uri, String to_path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from_uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(broadcastIntent);

	}
	/**
	 * loadingFile is set before the loader starts so that its broadcasts match in the loader
	 * receiver. A request for the file already being loaded is ignored.
	 */
	void loadFile(final String filename) {
		if(filename == null || filename.length() <= 0)
			return;
		if(filename.equals(loadingFile))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(intent);
		if(filename.equals(queuedFile))
			queuedFile = "";
	}
	/**
	 * Does nothing unless cache file, key and path are all non-empty. All extras of the download
	 * intent, autoplay included, are copied first, and then the three named extras are set.
	 */
	private void startUpdater(final String cacheFile, final String key, final String path, Intent downloadIntent) {
		if((cacheFile != null && !cacheFile.isEmpty()) && (key != null && !key.isEmpty()) && (path != null && !path.isEmpty())){
			Intent updateIntent = new Intent("com.soltazo.fathysafe.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if(downloadIntent != null)
				updateIntent.putExtras(downloadIntent.getExtras());
			updateIntent.putExtra("com.soltazo.fathysafe.extra.AUDIO_CACHE_FILENAME", cacheFile);
			updateIntent.putExtra(EXTRA_KEY, key);
			updateIntent.putExtra("com.soltazo.fathysafe.extra.PATH", path);
			ContextCompat.startForegroundService(this, updateIntent);
		}
	}
	/**
	 * If no map is registered for filename, a new empty map is made, registered and filled by a
	 * loader run. Otherwise the registered map is reused and, when setCache is true, the map in
	 * use is merged into it. In both cases currentFile becomes filename, so the loader's LOADED
	 * event will pass the current-file check.
	 */
	final void loadCache(String filename, boolean setCache) {
		AudioCacheMap loadCache = getCache(filename);
		if(loadCache == null) {
			cache = new AudioCacheMap(getCacheCapacity(), mapListener);
			cache.statusListener = statusCallback;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else {
			loadCache.mapListener = mapListener;
			loadCache.statusListener = statusCallback;
			if(setCache && cache != null && loadCache != cache)
				loadCache.merge(cache);
			cache = loadCache;
		}
		currentFile = filename;
	}
	private void addPendingDownload(final String key) {
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}
	private void removePendingDownload(final String key) {
		if(pendingDownloads != null) {
			pendingDownloads.remove(key);
			if(pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}
	/**
	 * Cuts at the last '/'. The last '\\' is used only when no '/' exists, e.g. "C:\\m\\x.mp3"
	 * gives "x.mp3", and a name with neither is returned unchanged.
	 */
	private static String fileNameOf(String filename) {
		if(filename == null)
			return "";
		int pos = filename.lastIndexOf('/');
		if(pos < 0)
			pos = filename.lastIndexOf('\\');
		if(pos >= 0)
			filename = filename.substring(pos+1);
		return filename;
	}
	/**
	 * Built once. Ongoing and alert-once, so repeated progress updates stay quiet and cannot be
	 * swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)	// Do not clamor the recipient with repeated alerts
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}
	/**
	 * Each call adds one to activeDownloads. download() calls it once per download it starts.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * The count is clamped at zero so a surplus call cannot leave it negative. When the last
	 * download ends, pending changes are saved and the foreground notification is removed.
	 */
	private void finishDownload() {
		activeDownloads--;
		if(activeDownloads <= 0) {
			// all done. save changes and clean up
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Sends an error with an empty EXTRA_FILE and no message.
	 */
	void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Carries the message in EXTRA_ERROR_MESSAGE and the key or path in EXTRA_FILE.
	 */
	void broadcastErrorMessage(final String file, final String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastIntent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Uses a strict comparison: a change stamped in the same millisecond as a save, e.g. both at
	 * 1000, counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	void broadcastDeleted(final String from_uri, final String to_path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from_uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Sent by download() when the file is already on disk and no overwrite was asked for.
	 */
	private void broadcastAlreadyInCache(final String from_uri, final String to_path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from_uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * A null key, or no pending set at all, gives false.
	 */
	boolean isDownloadPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}


	// AudioCacheApi implementation
	@Override
	public boolean enqueueDownload(@NonNull String urlFrom) {
		// Same as download with no overwrite, no autoplay and no autoplay intent.
		return download(urlFrom, false, false, null);
	}
	/**
	 * Returns true without doing anything when the URL is already pending, so no second
	 * notification or count is added. A cached item whose file is still on disk is only marked
	 * READY and reported. A cached item whose file has gone is downloaded again with overwrite
	 * forced. Returns false for a missing map or URL, or when storage is not writable; in that
	 * case no status changes.
	 */
	@Override
	public boolean download(@NonNull String urlFrom, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent) {
		if (isDownloadPending(urlFrom))
			return true;

		if(cache == null || urlFrom == null || urlFrom.length() <= 0)
			return false;
		if(!bOverwrite && cache.isCached(urlFrom)) {
			String path = cache.getPath(urlFrom);
			if(new File(path).exists()) {
				cache.setStatus(urlFrom, CacheItem.Status.READY);
				broadcastAlreadyInCache(urlFrom, path);
				return true;
			}
			else
				bOverwrite = true;
		}
		// The count and notification are raised before the downloader starts, so the DOWNLOADED or
		// ERROR receiver always has a count to release.
		if(StorageHelper.isWritable()) {
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			showForegroundNotification(notification);
			cache.setStatus(urlFrom, Status.QUEUED);
			File dir = new File(cache.getDirectory());
			dir.mkdirs();
			// The generated file name is stored first so getPath can build the full target path
			// for the intent.
			String filePath = cache.generateFileName(urlFrom);
			cache.setFileName(urlFrom, filePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, urlFrom);
			intent.putExtra(EXTRA_TO_PATH, cache.getPath(urlFrom));
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, bAutoplay);
			// The current file name travels with the download so FileDownloaderReceiver can tell
			// whether the result still belongs to the map in use.
			intent.putExtra("com.soltazo.fathysafe.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			if(autoplayIntent != null)
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			intent.putExtra(EXTRA_OVERWRITE, bOverwrite);
			// Tells the downloader to refuse responses of type text/html.
			ArrayList<String> unacceptableTypes = new ArrayList<>();
			unacceptableTypes.add("text/html");
			intent.putStringArrayListExtra("com.soltazo.fathysafe.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(intent);
			addPendingDownload(urlFrom);
			return true;
		}
		return false;
	}
	/**
	 * Returns false when there is no map, the key is empty, storage is not writable or the item is
	 * not cached, and true otherwise. When the file exists, it is deleted in the background and a
	 * failure arrives later as an ERROR broadcast. When the file is missing, the flags are reset
	 * at once with no DELETED broadcast.
	 */
	@Override
	public boolean deleteItem(@NonNull String file) {
		if(cache == null || file == null || file.length() <= 0 || !StorageHelper.isWritable())
			return false;
		if(cache.isCached(file)) {
			final String key = file;
			final String path = cache.getPath(file);
			if(path != null && path.length() > 0) {
				File cacheFile = new File(path);
				if(cacheFile.exists()) {
					new FileDeleteTask(success -> {
						if(success) {
							cache.setCached(key, false);
							cache.setStatus(key, CacheItem.Status.READY);
							broadcastDeleted(key, path);
						}
						else
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}).execute(path);
				}
				else {
					cache.setCached(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
			}
		}
		else
			return false;
		return true;
	}
	/**
	 * With no map, for example after onDestroy, an empty item is returned instead of null.
	 */
	@NonNull
	@Override
	public CacheItem getItem(@NonNull String url) {
		if(cache == null)
			return CacheItem.empty();
		return cache.getItem(url);
	}
	/**
	 * These accessors and setters each fall back to false, "" or no action when cache is null.
	 */
	@Override
	public boolean isTracked(@NonNull String url) {
		if(cache == null) {
			return false;
		}
		return cache.isTracked(url);
	}
	@Override
	public boolean isItemCached(@NonNull String url) {
		if(cache == null)
			return false;
		return cache.isCached(url);
	}
	@NonNull
	@Override
	public String getCacheDirectory() {
		if(cache != null)
			return cache.getDirectory();
		return "";
	}
	@NonNull
	@Override
	public String getItemPath(@NonNull String item) {
		if(cache != null)
			return cache.getPath(item);
		return "";
	}
	@NonNull
	@Override
	public String getItemFileName(@NonNull String item) {
		if(cache != null)
			return cache.getFileName(item);
		return "";
	}
	@Override
	public void setItemStatus(@NonNull String key, @NonNull Status newStatus) {
		if(cache != null)
			cache.setStatus(key, newStatus);
	}
	@Override
	public void setItemState(@NonNull String key, int contentLength, @NonNull Status newStatus) {
		if(cache != null)
			cache.setState(key, contentLength, newStatus);
	}
	@Override
	public void setItemSize(@NonNull String key, int contentLength) {
		if(cache != null)
			cache.setSize(key, contentLength);
	}
	/**
	 * Pinning is stored through the map's cached flag.
	 */
	@Override
	public void setItemPinned(@NonNull String key, boolean pinned) {
		if(cache != null)
			cache.setCached(key, pinned);
	}
}
