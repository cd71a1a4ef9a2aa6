package com.WeldaLor.roro;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * The items of an audio cache by source URI, least recently used first. It holds at most
 * its capacity of items: one more drops the least recently used item that is not kept,
 * and deletes that item's file.
 */
public class AudioCacheMap {
	/**
	 * Called with the source URI and the path of a file dropped to make room, once its FileDeleter
	 * has finished.
	 */
	public interface FileDeleteCallback {
		void onFileDeleted(String fromUri, String fileUri, boolean bSuccess);
	}

	/**
	 * With capacity 0, every new key first drops all items that are not kept and then adds itself.
	 * So this map holds kept items plus at most one other.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheApi.StatusListener statusListener;
	public volatile FileDeleteCallback deleteCallback;

	private final int capacity;
	/**
	 * Access order (the third argument is true): get and put move a key to the end. Iteration
	 * therefore runs least recently used first, which makeRoom and writeTo rely on.
	 */
	private final LinkedHashMap<String, CacheItem> items =
		new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * containsKey does not count as a use. Unlike getItem, it leaves the order unchanged.
	 */
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * Counts as a use. It returns the map's own item, not a copy. An unknown key gets a fresh
	 * empty item, which is not added.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/** @return true if the item has a file path and is DOWNLOADED or READY. */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.filePath.length() > 0
			&& (item.state == CacheItem.DownloadState.DOWNLOADED
			|| item.state == CacheItem.DownloadState.READY);
	}

	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.filePath : "";
	}

	/** @return the file that {@link FileDownloader} writes into until it is complete. */
	public String getTempPath(String fromUri) {
		// For example, "/x/Music/roro/a.mp3" gives "/x/Music/roro/a.mp3.part". An item with no
		// path gives "", never ".part".
		String path = getFilePath(fromUri);
		return path.length() > 0 ? path + ".part" : "";
	}

	public String getCacheDirectory() {
		// Music/roro on shared external storage. This only builds the path and does not create the
		// folder.
		return new File(Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_MUSIC), "roro").getAbsolutePath();
	}

	/**
	 * @return a path in the cache directory named after the last path segment of
	 *     {@code fromUri} that no existing file holds.
	 */
	public String createFilePath(String fromUri) {
		// For example, ".../song.mp3" gives "song.mp3", then "song-1.mp3", "song-2.mp3" while
		// those names exist.
		String name = Uri.parse(fromUri).getLastPathSegment();
		// The decoded segment may hold separators or parent steps: keep only a name.
		if (name != null)
			name = new File(name).getName();
		if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
			name = "audio";
		// dot > 0 keeps a leading dot in the base: ".mp3" has no extension and becomes ".mp3-1".
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getCacheDirectory(), name);
		// The name is only free when it is checked. Nothing is created here.
		for (int i = 1; file.exists(); i++)
			file = new File(getCacheDirectory(), base + "-" + i + extension);
		return file.getAbsolutePath();
	}

	/**
	 * obtain stamps changeTime even when the state is unchanged. The listener hears only real
	 * changes, and it runs while this map's lock is held.
	 */
	public synchronized void setState(String fromUri, CacheItem.DownloadState state) {
		CacheItem item = obtain(fromUri);
		if (item.state != state) {
			item.state = state;
			// Read once, so a concurrent clear of the volatile field cannot leave a null between
			// the check and the call.
			CacheApi.StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(fromUri, state);
		}
	}

	public synchronized void setKeep(String fromUri, boolean keep) {
		obtain(fromUri).keep = keep;
	}

	public synchronized void setSize(String fromUri, int size) {
		obtain(fromUri).size = size;
	}

	/**
	 * Both changes happen under one lock, so no other thread sees the new size with the old state.
	 */
	public synchronized void setSizeAndState(String fromUri, int size,
	CacheItem.DownloadState state) {
		setSize(fromUri, size);
		setState(fromUri, state);
	}

	public synchronized void setFilePath(String fromUri, String path) {
		obtain(fromUri).filePath = path;
	}

	/**
	 * Add the items of {@code other} that this map does not hold; where both hold a key,
	 * the item changed last wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Other's lock is held only for the copy. The items are then merged from this snapshot.
		ArrayList<CacheItem> otherItems;
		synchronized (other) {
			otherItems = new ArrayList<CacheItem>(other.items.values());
		}
		for (CacheItem otherItem : otherItems) {
			CacheItem item = items.get(otherItem.uri);
			// On a tie, this map's item stays. A newer item is copied, so the two maps never share
			// a CacheItem.
			if (item == null || item.changeTime < otherItem.changeTime) {
				// Only a new key grows the map. Replacing an item needs no room.
				if (item == null)
					makeRoom();
				item = new CacheItem(otherItem.uri);
				item.filePath = otherItem.filePath;
				item.size = otherItem.size;
				item.keep = otherItem.keep;
				item.state = otherItem.state;
				item.changeTime = otherItem.changeTime;
				items.put(item.uri, item);
			}
		}
	}

	/** Write the items, least recently used first. */
	public synchronized void writeTo(OutputStream out) throws IOException {
		// A JSON array of objects with uri, path, size, keep, state (the enum name) and time.
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : items.values())
				array.put(new JSONObject().put("uri", item.uri).put("path", item.filePath)
					.put("size", item.size).put("keep", item.keep)
					.put("state", item.state.name()).put("time", item.changeTime));
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		// The caller owns out and closes it.
		out.write(array.toString().getBytes("UTF-8"));
	}

	/** Read the items that {@link #writeTo(OutputStream)} wrote. */
	public synchronized void readFrom(InputStream in) throws IOException {
		// The "\\A" delimiter reads the whole stream as one token. An empty stream gives "", which
		// JSONArray rejects, so the call throws an IOException.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem(object.getString("uri"));
				item.filePath = object.getString("path");
				item.size = object.getInt("size");
				item.keep = object.getBoolean("keep");
				// An unknown name throws IllegalArgumentException, which is turned into an
				// IOException below.
				item.state = CacheItem.DownloadState.valueOf(object.getString("state"));
				item.changeTime = object.getLong("time");
				// Items are put without making room, so a read item replaces any held item with
				// the same uri, whatever its time.
				items.put(item.uri, item);
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			// Items read before the bad entry stay in the map.
			throw new IOException(e);
		}
	}

	/** @return the item for {@code fromUri}, created if absent, marked as changed now. */
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			makeRoom();
			item = new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		// Every setter goes through here. This time is what merge compares.
		item.changeTime = System.currentTimeMillis();
		return item;
	}

	/** Drop the least recently used items that are not kept until one more fits. */
	private void makeRoom() {
		Iterator<CacheItem> oldest = items.values().iterator();
		// Stops once one more item fits or no item that is not kept is left. For example, capacity
		// 2 holding two kept items grows to 3.
		while (items.size() >= capacity && oldest.hasNext()) {
			final CacheItem item = oldest.next();
			if (!item.keep) {
				oldest.remove();
				// The file is deleted asynchronously. deleteCallback is read when the deletion
				// ends, not now.
				if (item.filePath.length() > 0)
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean bSuccess) {
							FileDeleteCallback callback = deleteCallback;
							if (callback != null)
								callback.onFileDeleted(item.uri, item.filePath, bSuccess);
						}
					}).execute(item.filePath);
			}
		}
	}
}
