package com.WeldaLor.roro;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a download as finished in a cache that is not the current one: the item KEY of the
 * cache AUDIO_CACHE_FILENAME (its registered map, else its file) gets the file PATH, is kept
 * and DOWNLOADED, and the cache file is written.
 */
public class AudioCacheUpdater extends CacheFileService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	Intent work(Intent intent) {
		if ("com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String filename =
				intent.getStringExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.example.roro.extra.KEY");
			// A registered map is changed in place, so its holders see the item. Otherwise the
			// file is read into a new map, written back, and that map is dropped.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			try {
				if (cacheMap == null) {
					cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					// A missing file ends in ERROR, since FileNotFoundException is an IOException.
					try (InputStream in = openFileInput(filename)) {
						cacheMap.readFrom(in);
					}
				}
				// Each setter stamps the item as changed now, so it wins a later merge against
				// older copies.
				cacheMap.setFilePath(key, intent.getStringExtra("com.example.roro.extra.PATH"));
				// Kept, so makeRoom never drops it.
				cacheMap.setKeep(key, true);
				cacheMap.setState(key, CacheItem.DownloadState.DOWNLOADED);
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					cacheMap.writeTo(out);
				}
				return new Intent(broadcastPrefix + "SAVED");
			}
			catch (IOException e) {
			}
		}
		return new Intent(broadcastPrefix + "ERROR");
	}
}
