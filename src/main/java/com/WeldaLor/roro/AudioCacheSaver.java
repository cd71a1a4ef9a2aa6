package com.WeldaLor.roro;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under {@link AudioCacheService#EXTRA_FILENAME} to the
 * app's private file of that name.
 */
public class AudioCacheSaver extends CacheFileService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	Intent work(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a registered map is written. An unknown name gives ERROR and leaves the file
		// untouched.
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap != null) {
			// MODE_PRIVATE replaces the file's whole content.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.writeTo(out);
				return new Intent(broadcastPrefix + "SAVED");
			}
			catch (IOException e) {
			}
		}
		return new Intent(broadcastPrefix + "ERROR");
	}
}
