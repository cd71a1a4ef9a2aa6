package com.WeldaLor.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService} that does one piece of work for {@link AudioCacheService} and
 * broadcasts its result, or CANCELLED when it is destroyed before that work ends. Each
 * broadcast carries the extras of the intent that started the work.
 */
abstract class CacheFileService extends IntentService {
	final String broadcastPrefix;
	private final boolean foreground;
	/**
	 * Set only while work runs, so onDestroy can tell whether a result is still pending.
	 */
	private volatile Intent workingIntent;
	/**
	 * Set before onDestroy broadcasts CANCELLED. onHandleIntent then skips the work's own result,
	 * and work polls this flag to stop early.
	 */
	volatile boolean destroyed;

	/**
	 * @param name The name of the service, which its broadcasts' actions start with.
	 * @param foreground true for a service started with
	 *     {@link android.support.v4.content.ContextCompat#startForegroundService}.
	 */
	CacheFileService(String name, boolean foreground) {
		super(name);
		// For example, "FileDownloader" gives "com.example.roro.FileDownloader.broadcast.", so
		// results arrive as "...broadcast.DOWNLOADED" and similar.
		broadcastPrefix = "com.example.roro." + name + ".broadcast.";
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground promptly, so it
		// is done here, before any work.
		if (foreground)
			startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		final Intent intent = workingIntent;
		if (intent != null)
			broadcast(new Intent(broadcastPrefix + "CANCELLED"), intent);
		super.onDestroy();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// A null intent does no work and broadcasts nothing.
		if (intent == null)
			return;
		workingIntent = intent;
		final Intent result = work(intent);
		workingIntent = null;
		if (!destroyed)
			broadcast(result, intent);
	}

	/**
	 * Do the work that {@code intent} asks for.
	 * @return the broadcast of its result.
	 */
	abstract Intent work(Intent intent);

	final void broadcast(Intent broadcast, Intent startIntent) {
		// The start intent's extras are added last, so they overwrite any result extra that has
		// the same key.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
