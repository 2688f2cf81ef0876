/*
 * Holds the audio cache's items in a LinkedHashMap kept in access order, so its eldest entry is
 * always the least recently used one, and evicts past capacity by deleting that item's file. Every
 * public method that touches the items is synchronized on the map. Status changes are reported to
 * statusListener and file deletions to mapListener. The items round-trip through an app-private
 * JSON file via writeTo and readFrom.
 */
package com.soltazo.fathysafe;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the URL they come from), at most capacity of them: past it the least recently
 * used item goes, and its file with it. The map is written to and read from an app-private file.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String file, String path, boolean success);
	}
	/**
	 * With capacity 0, each put pushes the size to 1, which is more than 0, so the entry just
	 * added is removed at once and the map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public MapListener mapListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, MapListener mapListener) {
		this.mapListener = mapListener;
		// Access order (true) moves an entry to the end on get or put, so containsKey in isTracked
		// leaves the order alone but getItem and item() refresh it.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with capacity 2, the third distinct key makes the size 3, so the eldest
				// entry is removed.
				if(size() <= capacity)
					return false;
				File file = new File(pathOf(eldest.getValue()));
				if(file.exists()) {
					boolean success = file.delete();
					// The listener is read at eviction time, so a listener assigned after
					// construction still hears of deletions.
					MapListener listener = AudioCacheMap.this.mapListener;
					if(listener != null)
						listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
				}
				// The entry is dropped even when its file is missing or could not be deleted.
				return true;
			}
		};
	}
	/**
	 * Adding a missing key goes through put, so it can evict the least recently used item.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	private String pathOf(CacheItem item) {
		// An item with no file name yields an empty path rather than the cache folder itself.
		if(item == null || item.fileName.isEmpty())
			return "";
		return new File(getDirectory(), item.fileName).getPath();
	}
	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A fresh empty item is returned for unknown keys, so changes made to it never reach the
		// map.
		return item != null ? item : CacheItem.empty();
	}
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}
	public synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}
	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		// The listener fires only on a real change of status.
		if(item.status == status)
			return;
		item.status = status;
		if(statusListener != null)
			statusListener.onStatusChanged(key, status);
	}
	public synchronized void setState(String key, int contentLength, CacheItem.Status status) {
		// The size is set first, so a status listener that reads the item already sees the new
		// length.
		setSize(key, contentLength);
		setStatus(key, status);
	}
	public synchronized void setSize(String key, int contentLength) {
		item(key).contentLength = contentLength;
	}
	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}
	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}
	public synchronized String getPath(String key) {
		return pathOf(items.get(key));
	}
	/** The app's audio cache folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.soltazo.fathysafe/cache/audio").getPath();
	}
	/** A file name taken from the URL that no file in the cache folder has yet. */
	public synchronized String generateFileName(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// Example: the segment "my song.mp3" becomes "my_song.mp3", and a URL with no last segment
		// becomes "audio".
		name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^\\w.-]", "_");
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the base, so ".mp3" gets no extension.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String fileName = name;
		// Example: if "a.mp3" and "a-1.mp3" both exist, the result is "a-2.mp3". Only the disk is
		// checked, not names held in the map.
		for(int i = 1; new File(getDirectory(), fileName).exists(); i++)
			fileName = base + "-" + i + extension;
		return fileName;
	}
	/** Adds other's items; where both hold a key, other's item wins, as it holds what changed in memory. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// Other's items are copied under its own lock and then added under this one, so the two
		// locks are never held together; putAll may evict.
		synchronized(other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized(this) {
			items.putAll(otherItems);
		}
	}
	public synchronized void writeTo(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Iterating entries does not reorder them, so the file lists items from least to most
			// recently used, and readFrom's puts rebuild that same order.
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
						.put("contentLength", item.contentLength).put("status", item.status.name()).put("cached", item.cached));
			}
		}
		catch(JSONException e) {
			throw new IOException(e);
		}
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}
	/** Reads the items of an app-private file into this map; a missing file throws FileNotFoundException. */
	public synchronized void readFrom(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			// Reading stops once read returns -1 at end of stream.
			for(int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for(int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// An existing key is updated in place, so reading merges into the current items,
				// and a key repeated in the file keeps its last values.
				CacheItem item = item(json.getString("key"));
				item.fileName = json.getString("fileName");
				item.contentLength = json.getInt("contentLength");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.cached = json.getBoolean("cached");
			}
		}
		catch(JSONException | IllegalArgumentException e) {
			// Malformed JSON or an unknown status name ends up here; items read before the bad
			// entry stay in the map.
			throw new IOException(e);
		}
	}
}
