package com.WeldaLor.roro;

/**
 * One source cached by an {@link AudioCacheMap}.
 */
public class CacheItem {
	public enum DownloadState {
		/**
		 * writeTo stores these names. Renaming a constant makes stored items unreadable.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String uri;
	/**
	 * "" means the item has no file yet.
	 */
	public String filePath = "";
	public int size;
	public boolean keep;
	public DownloadState state = DownloadState.READY;
	/** The time of the last change, in milliseconds since the epoch. */
	public long changeTime;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** @return the item given for an unknown key. */
	public static CacheItem empty() {
		// A new object on every call, with uri "". Changing it affects nothing stored.
		return new CacheItem("");
	}
}
