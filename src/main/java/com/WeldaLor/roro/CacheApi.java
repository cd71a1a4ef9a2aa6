package com.WeldaLor.roro;

import android.app.PendingIntent;

/**
 * The cache of downloaded audio, as offered to callers bound to {@link AudioCacheService}.
 */
public interface CacheApi {
	/** Listens for changes of state of the items of a cache. */
	interface StatusListener {
		/**
		 * AudioCacheMap calls this only when an item's state actually changes, on the setting
		 * thread and while holding the map's lock. A listener that blocks holds up every other use
		 * of that map.
		 */
		void onStatusChanged(String fromUri, CacheItem.DownloadState state);
	}

	boolean isLoaded(String fromUri);

	boolean isCached(String fileUri);

	String getFilePath(String fileUri);

	/**
	 * @return the directory that holds the downloaded files, or "" (an empty string) if
	 *     there is no cache.
	 */
	String getCacheDirectory();

	/**
	 * @param key The source of the file.
	 * @return the cache item for {@code key}, or an empty item if there is none.
	 */
	CacheItem getItem(String key);

	/**
	 * Set whether the item for {@code key} is kept, so that it does not expire.
	 * @param key The source of the file.
	 * @param keep true to keep the item.
	 */
	void setItemKeep(String key, boolean keep);

	/**
	 * Set the size of the item for {@code key}.
	 * @param key The source of the file.
	 * @param size The size of the file in bytes.
	 */
	void setItemSize(String key, int size);

	/**
	 * Set the size and the download state of the item for {@code key}.
	 * @param key The source of the file.
	 * @param size The size of the file in bytes.
	 * @param state The download state of the file.
	 */
	void setItemSizeAndState(String key, int size, CacheItem.DownloadState state);

	/**
	 * Set the download state of the item for {@code key}.
	 * @param key The source of the file.
	 * @param state The download state of the file.
	 */
	void setItemState(String key, CacheItem.DownloadState state);

	/**
	 * Start downloading {@code fromUri} into the cache.
	 * @param fromUri The source of the file.
	 * @return true if the file is downloading or already in the cache; false otherwise.
	 */
	boolean startDownload(String fromUri);

	/**
	 * Download {@code fromUri} into the cache.
	 * @param fromUri The source of the file.
	 * @param overwrite true to download the file even if it is in the cache.
	 * @param autoplay true to send {@code autoplayIntent} once the file is downloaded.
	 * @param autoplayIntent The {@link PendingIntent} that plays the file.
	 * @return true if the file is downloading or already in the cache; false otherwise.
	 */
	boolean download(String fromUri, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent);

	/**
	 * Delete the downloaded file of {@code key}, so that its item expires.
	 * @param key The source of the file.
	 * @return true if the file is being deleted; false otherwise.
	 */
	boolean delete(String key);
}
