package com.WeldaLor.roro;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one current AudioCacheMap, turns FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater broadcasts into state changes on it, and reports the results as
 * AudioCache.broadcast actions through LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements CacheApi{
	/** The extra key indicating a filename. */
	public static final String EXTRA_FILENAME = "com.example.roro.extra.FILENAME";

	private static final String CACHE_FILENAME_PREFERENCES = "AudioCacheService";
	
	/**
	 * The extra key indicating that the operation should only proceed if the cache has
	 * changed.
	 */
	private static final String PREF_IF_CHANGED_EXTRA = "com.example.roro.extra.ONLY_IF_CHANGED";
	/** The intent action to start the {@link AudioCacheService} service. */
	private static final String START_ACTION = "com.example.roro.AudioCache.action.START";
	/** The intent action to save an {@link AudioCacheService} cache to disk. */
	public static final String SAVE_ACTION = "com.example.roro.AudioCache.action.SAVE_CACHE";
	/** The intent action to load an {@link AudioCacheService} cache from disk. */
	public static final String LOAD_ACTION = "com.example.roro.AudioCache.action.LOAD_CACHE";
	/** The intent action to set the status of an {@link AudioCacheService} cache item. */
	public static final String SET_ITEM_ACTION = "com.example.roro.AudioCache.action.SET_ITEM";
	/** The intent action to download media through an {@link AudioCacheService}. */
	public static final String DOWNLOAD_ACTION = "com.example.roro.AudioCache.action.DOWNLOAD";
	/** The intent action to delete media through an {@link AudioCacheService}. */
	public static final String DELETE_ACTION = "com.example.roro.AudioCache.action.DELETE";
	
	String currentFilename = "";
	/**
	 * An empty string means no load is in flight.
	 */
	private String loadingFilename;
	/**
	 * An empty string means no save is in flight.
	 */
	private String savingFilename;
	/**
	 * The name of a cache file to load once the current save operation has ended.
	 */
	private String queuedFilename = "";
	
	/**
	 * Wall-clock millisecond stamps. hasUnsavedChanges is true only while changeTime is later than
	 * savedTime. savedTime is stamped when the saver's SAVED arrives, so a change stamped before
	 * that moment counts as saved, even one made while the save ran.
	 */
	private long changeTime;
	private long savedTime;
	
	/**
	 * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
	 * message names the file.
	 */
	private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onFileDeleted(String fromUri, String fileUri, boolean bSuccess) {
			if (bSuccess)
				broadcastDeleted(fromUri, fileUri);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileUri));
		}
	};
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	private CacheApi.StatusListener externalStatusListener;
	/**
	 * Stamps changeTime before broadcasting, so any item state change marks the cache as unsaved.
	 */
	private CacheApi.StatusListener cacheStatusListener = new CacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.DownloadState state) {
			changeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, state);
			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(fromUri, state);
		}
	};
	
	// Cache maps registered by cache filename.
	private static Map<String,AudioCacheMap> cacheMaps;

	static int defaultCacheSize() {
		return 1024;
	}
	/**
	 * A null or empty filename is ignored. A null map removes the entry for that filename.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Records "notfound_" plus the filename as true in this service's private preferences; apply
	 * writes in the background. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences(
				CACHE_FILENAME_PREFERENCES, MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putBoolean("notfound_" + filename, true);
					prefsEdit.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind gets its own LocalBinder wrapping this service.
		return new LocalBinder<AudioCacheService>(this);
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any receiver is registered or any broadcast is sent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName,
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Keeps the map made by the field initializer; only a null or EMPTY map is replaced.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		// From here on, every status change stamps changeTime, so saveIfChanged will write it
		// later.
		cacheMap.statusListener = cacheStatusListener;

		// register receivers for download updates to manage saving the cache
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilters = new IntentFilter(
				"com.example.roro.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilters.addAction("com.example.roro.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilters.addAction("com.example.roro.FileDownloader.broadcast.PROGRESS");
			downloaderFilters.addAction("com.example.roro.FileDownloader.broadcast.CANCELLED");
			downloaderFilters.addAction("com.example.roro.FileDownloader.broadcast.ERROR");
			downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilters);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilters = new IntentFilter(
				"com.example.roro.AudioCacheSaver.broadcast.SAVED");
			saverFilters.addAction("com.example.roro.AudioCacheSaver.broadcast.CANCELLED");
			saverFilters.addAction("com.example.roro.AudioCacheSaver.broadcast.ERROR");
			saverFilters.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,
				saverFilters);
				// A new saver receiver starts with no save in flight, so a stale name cannot block
				// startSaver.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilters = new IntentFilter(
				"com.example.roro.AudioCacheLoader.broadcast.LOADED");
			loaderFilters.addAction("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilters.addAction("com.example.roro.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilters.addAction("com.example.roro.AudioCacheLoader.broadcast.ERROR");
			loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,
					loaderFilters);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilters = new IntentFilter(
				"com.example.roro.AudioCacheUpdater.broadcast.SAVED");
			updaterFilters.addAction("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilters.addAction("com.example.roro.AudioCacheUpdater.broadcast.ERROR");
			updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver,
					updaterFilters);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the receivers are unregistered, so this instance never receives the SAVED
		// result of this save and savedTime is not updated. savingFilename was cleared above, so
		// startSaver does not skip this save as a duplicate.
		saveIfChanged();
		if (cacheMap != null) {
			// Registered maps are held in the static cacheMaps and can outlive this service.
			// Detaching the listeners stops them from calling back into a destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = intent.getAction();
		if (intentAction.equals(START_ACTION)) {
			// Nothing to do; the service is running.
		}
		else if (intentAction.equals(SAVE_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename falls back to currentFilename. If that is empty too,
			// saveCache does nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null
			&& currentFilename.length() > 0)
				filename = currentFilename;
			boolean bIfChanged = intent.getBooleanExtra(PREF_IF_CHANGED_EXTRA, false);
			if (!bIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (intentAction.equals(LOAD_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null
			&& currentFilename.length() > 0)
				filename = currentFilename;
			load(filename);
		}
		else if (intentAction.equals(SET_ITEM_ACTION)) {
			// Nothing to do for this action.
		}
		else if (intent.getAction().equals(DOWNLOAD_ACTION)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.example.roro.extra.OVERWRITE",
				false);
			boolean autoplay = intent.getBooleanExtra("com.example.roro.extra.AUTOPLAY",
				false);
			PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (intent.getAction().equals(DELETE_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FROM_URI);
			delete(filename);
		}

		// The system does not recreate the service after killing it; work resumes only on a new
		// start command.
		return START_NOT_STICKY; 
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	/**
	 * Broadcast when the cache has finished loading into memory.
	 */
	public static final String BROADCAST_LOADED
		= "com.example.roro.AudioCache.broadcast.LOADED";
	/**
	 * Broadcast when the cache has finished saving to a file.
	 */
	public static final String BROADCAST_SAVED
		= "com.example.roro.AudioCache.broadcast.SAVED";
	/**
	 * Broadcast when media has been downloaded to a directory accessible to this
	 * {@link AudioCacheService}.
	 */
	public static final String BROADCAST_DOWNLOADED
		= "com.example.roro.AudioCache.broadcast.DOWNLOADED";
	/**
	 * Broadcast when media is about to be downloaded to directory accessible to this
	 * {@link AudioCacheService}.
	 */
	public static final String BROADCAST_DOWNLOADING
		= "com.example.roro.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Broadcast when media has been removed from a directory accessible to this
	 * {@link AudioCacheService}.
	 */
	public static final String BROADCAST_DELETED
		= "com.example.roro.AudioCache.broadcast.DELETED";
	/**
	 * Broadcast when a caching operation was cancelled for any reason.
	 */
	public static final String BROADCAST_CANCELLED
		= "com.example.roro.AudioCache.broadcast.CANCELLED";
	/**
	 * Broadcast when a caching operation ended in an error for any reason.
	 */
	public static final String BROADCAST_ERROR
		= "com.example.roro.AudioCache.broadcast.ERROR";

	/**
	 * Broadcast when the status of a cache item has changed. Includes extras
	 * {@link #EXTRA_FILE} and {@link #EXTRA_STATUS}.
	 */
	public static final String BROADCAST_STATUS_CHANGE
		= "com.example.roro.AudioCache.broadcast.STATUS_CHANGE";
	
	/**
	 * Broadcast when the {@link AudioCacheService} determines that a file that is meant
	 * to be downloaded is actually already in the {@link #cacheMap}.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE =
		"com.example.roro.AudioCache.broadcast.ALREADY_IN_CACHE";
		

	/**
	 * The {@link Intent} extra indicating the status corresponding to a file filename.
	 */
	public static final String EXTRA_STATUS = "com.example.roro.extra.STATUS";
	/**
	 * The {@link Intent} extra indicating the file that triggered the broadcast.
	 */
	public static final String EXTRA_FILE = "com.example.roro.extra.FILE";
	/**
	 * The {@link Intent} extra indicating the original source of the cached file.
	 */
	public static final String EXTRA_FROM_URI =
		"com.example.roro.extra.FROM_URI";
	/**
	 * The {@link Intent} extra indicating the destination of the cached file.
	 */
	public static final String EXTRA_TO_PATH =
		"com.example.roro.extra.TO_PATH";			

	public static final String EXTRA_ERROR_MESSAGE =
		"com.example.roro.extra.ERROR_MESSAGE";

	/**
	 * URIs of downloads tracked by this service that have not finished yet.
	 */
	private Set<String> pendingDownloads;

	/** A {@link BroadcastReceiver} for {@link FileDownloader} broadcasts. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String downloadCacheFilename =
				intent.getStringExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was tagged with this service's current cache filename. A
			// download with no tag never counts as the same cache.
			final boolean sameCacheDownload =
				downloadCacheFilename != null &&
				downloadCacheFilename.equals(currentFilename);
			if ("com.example.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri =
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// If the download belongs to the current cache, or the item is in the
				// cache map.
				if (uri != null && uri.length() > 0 && (sameCacheDownload ||
				cacheMap.hasItem(uri))) {
					String path =
						intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					cacheMap.setState(uri, CacheItem.DownloadState.DOWNLOADING);
					addPendingDownload(uri);
					AudioCacheService.this.broadcastDownloading(uri, path);
				}
			}
			if ("com.example.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri =
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// If the download belongs to the current cache, or the item is in the
				// cache map.
				if (uri != null && uri.length() > 0 && (sameCacheDownload ||
				cacheMap.hasItem(uri))) {
					String path =
						intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// Downloaded files are kept; delete clears the flag so the item can expire.
					cacheMap.setKeep(uri, true);
					cacheMap.setState(uri, CacheItem.DownloadState.DOWNLOADED);
					// If this {@link Intent} includes an autoplay request, honor it
					// immediately.
					boolean bAutoplay = intent.getBooleanExtra(
						"com.example.roro.extra.AUTOPLAY", false);
					if (bAutoplay) {
						final PendingIntent autoplayIntent = intent
							.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Evaluated before removePendingDownload, which would make isPending false. It
					// is true when the download belongs to the current cache or this service was
					// tracking the URI. Only then is onDownloadFinished called, so activeDownloads
					// drops once per tracked download.
					boolean bAllDownloadsFinished = sameCacheDownload
						|| isPending(uri);
					removePendingDownload(uri);
					AudioCacheService.this.broadcastDownloaded(uri, path);
					if (bAllDownloadsFinished)
						onDownloadFinished();
				}
				// A download tagged with another cache file is handed to AudioCacheUpdater even
				// when the URI check above failed. startUpdater returns early when the filename,
				// URI or path is null or empty. If the URI was also in this cache map, the
				// updater's SAVED later broadcasts DOWNLOADED a second time, but
				// onDownloadFinished is not repeated because the key is no longer pending.
				if (!sameCacheDownload) {
					String path =
						intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					AudioCacheService.this.startUpdater(
						downloadCacheFilename, uri, path, intent);
				}
			}
			else
			if ("com.example.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri =
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0
				&& (sameCacheDownload || cacheMap.hasItem(uri))) {
					long progress =
						intent.getLongExtra("com.example.roro.extra.PROGRESS_BYTES", 0);
					long total =
						intent.getLongExtra("com.example.roro.extra.TOTAL_BYTES", 0);
					final String path = intent.getStringExtra(
						AudioCacheService.EXTRA_TO_PATH);
					final String messageText = (path != null)
						? getFileName(path) : "";

					// The shared builder is updated and posted under the foreground notification's
					// id, replacing that notification.
					Notification n = getNotificationBuilder()
						.setContentText(messageText)
						.setProgress((int)total, (int)progress, false).build();
					notificationManager.notify(
						R.id.audio_download_notification, n);
				}
			}
			else if ("com.example.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri =
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// If the download belongs to the current cache, or the item is in the
				// cache map.
				if (uri != null && uri.length() > 0 && (sameCacheDownload ||
				cacheMap.hasItem(uri))) {
					cacheMap.setState(uri, CacheItem.DownloadState.CANCELLED);
					// Only downloads for the current cache, or ones this service was tracking, end
					// an active download.
					if (sameCacheDownload || isPending(uri)) {
						removePendingDownload(uri);
						onDownloadFinished();
					}
				}
			}
			else if ("com.example.roro.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri =
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// If the download belongs to the current cache, or the item is in the
				// cache map.
				if (uri != null && uri.length() > 0 && (sameCacheDownload ||
				cacheMap.hasItem(uri))) {
					cacheMap.setState(uri, CacheItem.DownloadState.ERROR);
					final String error = intent
						.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (error != null && error.length() > 0)
						broadcastError(error);
					else
						broadcastError();
					if (sameCacheDownload || isPending(uri)) {
						removePendingDownload(uri);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final boolean bFinished;
			if ("com.example.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key =
					intent.getStringExtra("com.example.roro.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra(
						"com.example.roro.extra.PATH");
					// If this {@link Intent} includes an autoplay request, honor it
					// immediately.
					final boolean bAutoplay = intent.getBooleanExtra(
						"com.example.roro.extra.AUTOPLAY", false);
					if (bAutoplay) {
						final PendingIntent autoplayIntent = intent
							.getParcelableExtra("com.example.roro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A pending key ends an active download. DOWNLOADED is broadcast either way.
					if (isPending(key)) {
						bFinished = true;
						removePendingDownload(key);
						broadcastDownloaded(key, path);
					}
					else {
						broadcastDownloaded(key, path);
						bFinished = false;
					}
					if (bFinished)
						onDownloadFinished();
				}
			}
			else if ("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key =
					intent.getStringExtra("com.example.roro.extra.KEY");
				// Only tracked keys end an active download; others are ignored.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);
					onDownloadFinished();
				}
			}
			else if ("com.example.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key =
					intent.getStringExtra("com.example.roro.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * The set is dropped when it empties; isPending treats a null set as holding nothing.
	 */
	private void removePendingDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Clamped at zero, so extra calls cannot drive the count negative. At zero, pending changes
	 * are saved and the foreground notification is removed.
	 */
	private void onDownloadFinished() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Built once and reused, so progress updates replace the same notification. The channel id
	 * matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * The number of active downloads; the {@link AudioCacheService} will stop being
	 * foreground upon reaching zero.
	 */
	private int activeDownloads;

	/**
	 * Start the service in the foreground along with a corresponding notification, and
	 * count one more active download.
	 */
	private void startForegroundNotification(Notification downloadNotification) {
		// Each call must be paired with one onDownloadFinished.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, downloadNotification);
	}

	/**
	 * A {@link BroadcastReceiver} for {@link AudioCacheLoader} broadcasts.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					final boolean bMergeAndDelete = intent.getBooleanExtra(
						"com.example.roro.extra.MERGE_AND_DELETE", false);
					if (bMergeAndDelete) {
						// A merge load folds the loaded cache into the current one instead of
						// switching to it. loadingFilename is neither checked nor cleared for it.
						if (mergeCache(filename)) {
							changeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(loadingFilename)) {
						switchCache(filename, true);
						if (filename.equals(queuedFilename))
							queuedFilename = "";
						changeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else
			if ("com.example.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				if (filename != null
				&& filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				final boolean bMergeAndDelete = intent.getBooleanExtra(
					"com.example.roro.extra.MERGE_AND_DELETE", false);
				// A missing merge file is recorded in preferences, and no error is broadcast for
				// it.
				if (bMergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null
				&& filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.example.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				final boolean bMergeAndDelete = intent.getBooleanExtra(
					"com.example.roro.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!bMergeAndDelete && filename != null
				&& filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * A {@link BroadcastReceiver} for {@link AudioCacheSaver} broadcasts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				// Only the save this service started counts; SAVED for another filename leaves
				// savedTime unchanged. Whether the save succeeds, is cancelled or fails, a queued
				// load is then started.
				if (filename != null && filename.equals(
				AudioCacheService.this.savingFilename)) {
					savedTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME,
						filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.example.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.example.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Start loading a cache.
	 * @param filename The name of the cache file to load.
	 * @see #saveCache(String)
	 */
	final void load(String filename) {
		if (filename != null && filename.length() > 0) {
			// A repeat request for the file already loading is ignored. loadingFilename is set
			// before the loader starts so that its broadcasts can be matched.
			if (!filename.equals(loadingFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME,
					filename);
				loadingFilename = filename;
				startService(loadIntent);
				if (filename.equals(queuedFilename))
					queuedFilename = "";
			}
		}
	}

	/**
	 * Start saving the current cache.
	 * @param filename The name of the cache file to save to.
	 * @see #load(String)
	 */
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			// Skipped while a save of the same filename is in flight. The map is registered first
			// so that it can be found by filename through getCacheMap.
			if (cacheMap != null && !filename.equals(savingFilename)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cacheMap);
				saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * Makes the map the loader registered under mergingFilename the current map. merge is called
	 * on that map with the current map as its argument, and the result is registered under
	 * currentFilename. The merged file is then deleted, marked not found, and dropped from the
	 * registry. Returns false for the current file or when no map is registered under the name.
	 */
	private boolean mergeCache(String mergingFilename) {
		if (mergingFilename != null && mergingFilename.length() > 0
		&& !mergingFilename.equals(currentFilename)) {
			AudioCacheMap mergingCacheMap = getCacheMap(mergingFilename);
			if (mergingCacheMap != null) {
				if (mergingCacheMap != null) {
					mergingCacheMap.deleteCallback = deleteListener;
					mergingCacheMap.statusListener = cacheStatusListener;
					if (mergingCacheMap != cacheMap && cacheMap != null)
						mergingCacheMap.merge(cacheMap);
					cacheMap = mergingCacheMap;
					registerCache(currentFilename, cacheMap);
				}
				// Delete the merged cache file.
				File tempFiles = getFileStreamPath(mergingFilename);
				String tempFilesDir = tempFiles.getAbsolutePath();
				if (tempFiles.exists())
					(new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean bSuccess) {
						}
					})).execute(tempFilesDir);
				markNotFound(AudioCacheService.this, mergingFilename);
				if (mergingFilename != null && mergingFilename.length() > 0
				&& AudioCacheService.cacheMaps != null)
					AudioCacheService.cacheMaps.remove(mergingFilename);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The {@link AudioCacheMap} named by {@code filename} if that cache has been
	 *         loaded; null if that cache has not been loaded.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null
			? cacheMaps.get(filename)
			: null
			;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(
				currentFilename, cacheMap
			);
		}
	}

	final void broadcastLoaded(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloading(String fromUri, String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastStatusChange(String filename, CacheItem.DownloadState state) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A {@link LocalBroadcastManager} used for sending and receiving local broadcasts.
	 */
	LocalBroadcastManager localBroadcastManager;

	private void broadcastError(String file) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String filename, String message) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * For example, changeTime 5000 and savedTime 4000 give true; equal stamps give false.
	 */
	private boolean hasUnsavedChanges() {
		return changeTime > savedTime;
	}

	final boolean isPending(String filename) {
		return pendingDownloads != null && filename != null
			&& pendingDownloads.contains(filename);
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when there is no '/'. For
	 * example, "/music/a.mp3" gives "a.mp3". A name with neither separator is returned whole.
	 */
	private static String getFileName(String path) {
		if (path == null)
			return "";
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash < 0)
			lastSlash = path.lastIndexOf('\\');
		if (lastSlash >= 0)
			return path.substring(lastSlash + 1);
		return path;
	}
	/**
	 * Add {@code fromUri} to the pending
	 * {@link FileDownloader file downloads} of this {@link AudioCacheService},
	 * so that {@link #onDownloadFinished()} is called when it ends.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * @param fromUri The source of the file.
	 * @return true if the cache map has an item for {@code fromUri}; false otherwise.
	 */
	@Override
	public final boolean isLoaded(String fromUri) {
		return cacheMap != null && cacheMap.hasItem(fromUri);
	}

	/**
	 * @param fileUri The source of the file.
	 * @return true if the file is in the cache; false otherwise.
	 */
	@Override
	public final boolean isCached(String fileUri) {
		return cacheMap != null && cacheMap.isCached(fileUri);
	}

	/**
	 * a local path retrieved from a cache.
	 * @param fileUri The source of the file.
	 * @return the destination path pointed to by {@code fileUri} in the cache, or ""
	 *    (an empty string) if there is no cache.
	 */
	@Override
	public final String getFilePath(String fileUri) {
		return cacheMap != null ? cacheMap.getFilePath(fileUri) : "";
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}
	/**
	 * a temporary path retrieved from a cache.
	 * @param filename The source of the file.
	 * @return the temporary path pointed to by {@code filename} in the cache, or ""
	 *     (an empty string) if there is no cache.
	 */
	public final String getTempPath(String filename) {
		return cacheMap != null ? cacheMap.getTempPath(filename) : "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CacheItem getItem(String filename) {
		return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setItemKeep(String key, boolean keep) {
		if (cacheMap != null)
			cacheMap.setKeep(key, keep);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setItemSize(String key, int size) {
		if (cacheMap != null)
			cacheMap.setSize(key, size);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setItemSizeAndState(String key, int size,
	CacheItem.DownloadState state) {
		if (cacheMap != null)
			cacheMap.setSizeAndState(key, size, state);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setItemState(String key, CacheItem.DownloadState state) {
		if (cacheMap != null)
			cacheMap.setState(key, state);
	}

	/**
	 * Switch to the cache named by {@code filename}.
	 * @param filename The name of the cache file.
	 * @param bLoadAndDelete true to merge the current cache map into the registered
	 *     cache map.
	 */
	final void switchCache(final String filename, boolean bLoadAndDelete) {
		// Reuses a registered map if there is one; otherwise a fresh empty map is registered and
		// its file is loaded. Listeners are attached either way, so changes stamp changeTime.
		// currentFilename changes last.
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap == null) {
			// There's no existing cache-- load a new one !
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = cacheStatusListener;
			registerCache(filename, cacheMap);
			// When called from the loader's LOADED handler, loadingFilename still equals filename,
			// so load skips this call and no second load starts.
			load(filename);
		}
		else {
			newCacheMap.deleteCallback = deleteListener;
			newCacheMap.statusListener = cacheStatusListener;
			if (bLoadAndDelete && cacheMap != null && newCacheMap != cacheMap)
				newCacheMap.merge(cacheMap);
			cacheMap = newCacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean startDownload(String arg0) {
		return download(arg0, false, false, null);
	}

	void startUpdater(String filename, final String fromUri, final String path,
	Intent downloadedIntent) {
		if (filename == null || filename.isEmpty() || fromUri == null
		|| fromUri.isEmpty() || path == null || path.isEmpty())
			return;

		Intent updaterIntent = new Intent("com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED",
			null,
			getApplicationContext(), AudioCacheUpdater.class);
		// Copy the extras from the FileDownloader's broadcast so that things
		// like autoplay are still honored.
		if (downloadedIntent != null)
			updaterIntent.putExtras(downloadedIntent.getExtras());
		updaterIntent.putExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME", filename);
		updaterIntent.putExtra("com.example.roro.extra.KEY", fromUri);
		updaterIntent.putExtra("com.example.roro.extra.PATH", path);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * {@inheritDoc}
	 * @param autoplay Download and then try to play the file.
	 */
	@Override
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay,
	PendingIntent autoplayIntent) {
		// A URI already pending returns at once without counting another active download.
		if (isPending(fromUri))			
			return true; // already downloading.

		// Every call past the pending check counts one active download here. Each path below that
		// does not start a download calls onDownloadFinished to give it back, so the count can
		// return to zero and the foreground notification is removed.
		startForegroundNotification(getNotificationBuilder()
			.setContentText("").build());

		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// Downloads again when asked to overwrite, when the item is not cached, or when
				// its recorded file is gone from disk.
				if (overwrite || !cacheMap.isCached(fromUri)
				|| !new java.io.File(cacheMap.getFilePath(fromUri)).exists()){
					if (NetworkChecker.isAvailable()) {
						cacheMap.setState(fromUri, CacheItem.DownloadState.QUEUED);
						// Ensure that the cache directory exists before starting the
						// downloader.
						new File(cacheMap.getCacheDirectory()).mkdirs();
						// The destination path is stored in the map before the downloader starts,
						// and the intent reads it back from the map.
						String path = cacheMap.createFilePath(fromUri);
						// Assign the destination path before the download starts.
						cacheMap.setFilePath(fromUri, path);
						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
						downloadIntent.putExtra(EXTRA_TO_PATH,
							cacheMap.getFilePath(fromUri));
						downloadIntent.putExtra("com.example.roro.extra.ACCEPT_HEADER",
							"audio/*");
						downloadIntent.putExtra("com.example.roro.extra.AUTOPLAY",
							autoplay);
						// The download is tagged with the current cache filename.
						// FileDownloaderReceiver uses the tag to tell current-cache downloads from
						// ones whose cache has since been switched away; those go to
						// AudioCacheUpdater.
						downloadIntent.putExtra("com.example.roro.extra.AUDIO_CACHE_FILENAME",
							currentFilename);
						downloadIntent.putExtra("com.example.roro.extra.TIMESTAMP",
							System.currentTimeMillis());
						if (autoplayIntent != null)
							downloadIntent.putExtra("com.example.roro.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						downloadIntent.putExtra("com.example.roro.extra.OVERWRITE",
							false);
						// HTML responses are listed as unacceptable for an audio download.
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						downloadIntent.putStringArrayListExtra(
							"com.example.roro.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
						startService(downloadIntent);
						// Track this download as pending.
						addPendingDownload(fromUri);
						return true;
					}
					else {
						// Offline, no download starts. The count taken above is given back and
						// false is returned.
						onDownloadFinished();
						return false;
					}
				}
				else {
					// Already downloaded.
					cacheMap.setState(fromUri, CacheItem.DownloadState.READY);
					String path = cacheMap.getFilePath(fromUri);
					broadcastAlreadyInCache(fromUri, path);
					onDownloadFinished();
					return true;
				}
			}
		}
		onDownloadFinished();
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean delete(final String key) {
		if (cacheMap == null || key == null || key.length() == 0)
			return false;
		// Nothing is deleted unless NetworkChecker reports available and the item is cached. In
		// that case true is returned, even when the path is empty and nothing changes.
		if (NetworkChecker.isAvailable() && cacheMap.isCached(key)) {
			final String path = cacheMap.getFilePath(key);
			final String filename = key;
			if (path != null && path.length() > 0) {
				if (new java.io.File(path).exists()) {
					// The callback reads the cacheMap field when it runs, not the map current at
					// the time of this call.
					FileDeleter deleter = new FileDeleter(
					new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean bSuccess) {
							if (bSuccess) {
								// Reset keepFile to false/"not kept" so
								// the item will expire.
								cacheMap.setKeep(key, false);
								cacheMap.setState(key,
									CacheItem.DownloadState.READY);
								broadcastDeleted(filename, path);
							}
							else
								broadcastErrorMessage(filename,
								getString(R.string.unable_to_delete_file,
									path));
						}
					});
					deleter.execute(path);
				}
				else {
					// Reset keepFile to false/"not kept" so the item will
					// expire.
					cacheMap.setKeep(key, false);
					cacheMap.setState(key, CacheItem.DownloadState.READY);
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
}
