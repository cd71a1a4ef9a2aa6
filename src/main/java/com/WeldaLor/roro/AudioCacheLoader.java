package com.WeldaLor.roro;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by {@link AudioCacheService#EXTRA_FILENAME} into a new
 * cache map and registers it under that name.
 */
public class AudioCacheLoader extends CacheFileService {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	Intent work(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// The map starts with no delete callback. readFrom adds stored items without making room,
		// so a loaded map can hold more items than its capacity.
		final AudioCacheMap cacheMap =
			new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = openFileInput(filename)) {
			cacheMap.readFrom(in);
			// Registered only after the whole file was read. A read that fails registers nothing.
			AudioCacheService.registerCache(filename, cacheMap);
			return new Intent(broadcastPrefix + "LOADED");
		}
		catch (FileNotFoundException e) {
			// A missing file gets its own result, apart from other read errors.
			return new Intent(broadcastPrefix + "FILE_NOT_FOUND");
		}
		catch (IOException e) {
			return new Intent(broadcastPrefix + "ERROR");
		}
	}
}
