/*
 * Exercises the audio cache service and its helper services under Robolectric, against a local
 * HTTP server that serves fixed audio bytes, or an HTML page for paths ending in .html.
 * Robolectric records started services without running them, so each test takes the next started
 * intent and runs it by hand. It then idles the main looper so that local broadcasts reach the
 * receiver, which collects them in order. AsyncTask work runs inline, so file deletions finish
 * within the same idle.
 */
package com.WeldaLor.roro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final byte[] AUDIO = "not really an mp3, but bytes all the same"
		.getBytes(StandardCharsets.UTF_8);

	/**
	 * Every received broadcast, oldest first; lastBroadcast searches it from the end, and tests
	 * clear it to look only at later ones.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Context context;
	private HttpServer server;
	private String baseUrl;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Run FileDeleter's work at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE,
			AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
			AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
			AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
			AudioCacheService.BROADCAST_ERROR})
			filter.addAction(action);
		// Needed because CacheFileService adds CATEGORY_DEFAULT to each broadcast, and a filter
		// matches only if it holds every category of the intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// Port 0 lets the system choose a free port, which is read back for baseUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			// Paths ending in .html get an HTML page; every other path gets the AUDIO bytes as
			// audio/mpeg.
			byte[] body = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
			exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
			// A known length, so the downloader's TOTAL_BYTES is the body size rather than -1.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void idle() {
		// Runs everything posted to the main looper, which delivers local broadcasts and AsyncTask
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AudioCacheService startService() {
		// Only create() runs; commands are delivered with onStartCommand by command().
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static void command(AudioCacheService service, String action, String extra,
	String value) {
		// Each command is idled at once, so its broadcasts are in the list when it returns.
		service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
		idle();
	}

	/** Takes the next service that was started, as Android would have been asked to. */
	private Intent nextStarted() {
		// Consumes the intent; null when nothing more was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Runs a started {@link IntentService} as Android would, and delivers its broadcasts. */
	@SuppressWarnings("unchecked")
	private void run(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component, so only explicit intents can be run this
		// way.
		Class<? extends IntentService> serviceClass = (Class<? extends IntentService>)
			Class.forName(intent.getComponent().getClassName());
		// destroy() comes after handleIntent, when no work is pending, so no CANCELLED broadcast
		// is sent.
		Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
		idle();
	}

	private void runNextStarted() throws ClassNotFoundException {
		run(nextStarted());
	}

	private Intent lastBroadcast(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (action.equals(broadcasts.get(i).getAction()))
				return broadcasts.get(i);
		// Lists every broadcast received, to show what came instead.
		throw new AssertionError("no broadcast " + action + " in " + broadcasts);
	}

	@Test
	public void boundCallerSetsAndReadsItems() {
		AudioCacheService service = startService();
		@SuppressWarnings("unchecked")
		CacheApi api = ((LocalBinder<AudioCacheService>)service.onBind(new Intent())).getService();
		String uri = baseUrl + "bound.mp3";

		api.setItemState(uri, CacheItem.DownloadState.DOWNLOADED);
		api.setItemKeep(uri, true);
		api.setItemSize(uri, 42);
		idle();

		// setItemState moved the item from READY to DOWNLOADED, so the last status broadcast names
		// it with DOWNLOADED.
		Intent status = lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals(uri, status.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("DOWNLOADED", status.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertTrue(api.isLoaded(uri));
		assertFalse(api.isLoaded(baseUrl + "other.mp3"));
		assertTrue(api.getItem(uri).keep);
		assertEquals(42, api.getItem(uri).size);
		// Without a file path the item is not cached, whatever its state.
		assertFalse(api.isCached(uri));
		assertEquals("", api.getFilePath(uri));
	}

	@Test
	public void cacheDropsLeastRecentlyUsedUnkeptItemsAndMergesByLastChange() throws Exception {
		AudioCacheService service = startService();
		// Real files in the app's files directory, so eviction has something to delete and keeping
		// has something to spare.
		File kept = new File(context.getFilesDir(), "kept.mp3");
		File dropped = new File(context.getFilesDir(), "dropped.mp3");
		Files.write(kept.toPath(), AUDIO);
		Files.write(dropped.toPath(), AUDIO);
		service.setItemKeep("kept", true);
		service.cacheMap.setFilePath("kept", kept.getPath());
		service.cacheMap.setFilePath("dropped", dropped.getPath());
		// A file that even root can't delete.
		service.cacheMap.setFilePath("undeletable", "/proc/version");
		// The loop starts at 3 because kept, dropped and undeletable already exist, so the map
		// holds defaultCacheSize items in all.
		for (int i = 3; i < AudioCacheService.defaultCacheSize(); i++)
			service.setItemState("filler" + i, CacheItem.DownloadState.READY);
		broadcasts.clear();

		// A new key makes room: kept is passed over because it is kept, and dropped, the least
		// recently used unkept item, is removed and its file deleted.
		service.setItemState("one more", CacheItem.DownloadState.QUEUED);
		idle();
		assertFalse(service.isLoaded("dropped"));
		assertFalse(dropped.exists());
		assertEquals("dropped", lastBroadcast(AudioCacheService.BROADCAST_DELETED)
			.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(service.isLoaded("kept"));
		assertTrue(kept.exists());

		// The next eviction takes undeletable, whose failed delete comes back as an ERROR with the
		// unable_to_delete_file message.
		service.setItemState("and another", CacheItem.DownloadState.QUEUED);
		idle();
		assertFalse(service.isLoaded("undeletable"));
		assertEquals(context.getString(R.string.unable_to_delete_file, "/proc/version"),
			lastBroadcast(AudioCacheService.BROADCAST_ERROR)
				.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

		AudioCacheMap older = new AudioCacheMap(4, null);
		AudioCacheMap newer = new AudioCacheMap(4, null);
		older.setState("both", CacheItem.DownloadState.ERROR);
		older.setState("older only", CacheItem.DownloadState.DOWNLOADED);
		// The wait makes newer's change time exceed older's, since merge replaces an item only on
		// a strictly later time.
		Thread.sleep(5);
		newer.setState("both", CacheItem.DownloadState.DOWNLOADED);
		newer.merge(older);
		// After merging both ways, newer keeps its own "both" and gains "older only", and older
		// takes newer's "both", so the two maps agree.
		older.merge(newer);
		for (AudioCacheMap map : new AudioCacheMap[] {older, newer}) {
			assertEquals(CacheItem.DownloadState.DOWNLOADED, map.getItem("both").state);
			assertEquals(CacheItem.DownloadState.DOWNLOADED, map.getItem("older only").state);
		}
	}

	@Test
	public void downloadFetchesIntoTheCacheOnce() throws Exception {
		AudioCacheService service = startService();
		String uri = baseUrl + "song.mp3";

		command(service, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
		// Runs the downloader service that the command started and delivers its broadcasts.
		runNextStarted();

		File file = new File(service.getFilePath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(uri).state);
		// A finished download is kept, as the updater also does for another cache.
		assertTrue(service.getItem(uri).keep);
		lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADING);
		assertEquals(file.getPath(), lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED)
			.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		command(service, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
		assertEquals(uri, lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
			.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// A cached file starts no new download.
		assertNull(nextStarted());
		// The service has also stopped being a foreground service.
		assertTrue(shadowOf(service).isForegroundStopped());

		// A name from the URI stays a name in the cache directory.
		for (String name : new String[] {"..%2F..%2Fout.mp3", "a/.."})
			assertEquals(new File(service.cacheMap.getCacheDirectory()).getCanonicalFile(), new File(
				service.cacheMap.createFilePath(baseUrl + name)).getCanonicalFile().getParentFile());
	}

	@Test
	public void downloadOfAPageEndsInError() throws Exception {
		AudioCacheService service = startService();
		String uri = baseUrl + "page.html";

		command(service, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
		runNextStarted();

		// The server answers 200 with text/html, so the ERROR comes from the content type check.
		lastBroadcast(AudioCacheService.BROADCAST_ERROR);
		assertEquals(CacheItem.DownloadState.ERROR, service.getItem(uri).state);
		// Neither the target nor its .part file is left behind.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		AudioCacheService service = startService();
		String uri = baseUrl + "deleted.mp3";
		command(service, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
		runNextStarted();
		File file = new File(service.getFilePath(uri));
		assertTrue(file.exists());

		// The delete runs FileDeleter inline, and the idle inside command delivers its callback,
		// so the file is gone on return.
		command(service, AudioCacheService.DELETE_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);

		assertFalse(file.exists());
		assertEquals(uri, lastBroadcast(AudioCacheService.BROADCAST_DELETED)
			.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(service.getItem(uri).keep);
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception {
		AudioCacheService saving = startService();
		saving.setItemKeep("saved", true);
		saving.setItemState("saved", CacheItem.DownloadState.DOWNLOADED);
		// The path is only recorded; no such file is needed to save or load.
		saving.cacheMap.setFilePath("saved", "/music/saved.mp3");

		command(saving, AudioCacheService.SAVE_ACTION, AudioCacheService.EXTRA_FILENAME, "saved cache");
		runNextStarted();
		assertEquals("saved cache", lastBroadcast(AudioCacheService.BROADCAST_SAVED)
			.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(context.getFileStreamPath("saved cache").exists());
		// Ends the first service so the second starts on its own.
		saving.onDestroy();

		AudioCacheService loading = startService();
		command(loading, AudioCacheService.LOAD_ACTION, AudioCacheService.EXTRA_FILENAME, "saved cache");
		runNextStarted();
		assertEquals("saved cache", lastBroadcast(AudioCacheService.BROADCAST_LOADED)
			.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals("saved cache", loading.currentFilename);
		assertEquals("/music/saved.mp3", loading.getFilePath("saved"));
		assertEquals(CacheItem.DownloadState.DOWNLOADED, loading.getItem("saved").state);
		assertTrue(loading.getItem("saved").keep);

		broadcasts.clear();
		command(loading, AudioCacheService.LOAD_ACTION, AudioCacheService.EXTRA_FILENAME, "missing");
		// Loading a missing file reports an error and leaves the current cache as it was.
		runNextStarted();
		lastBroadcast(AudioCacheService.BROADCAST_ERROR);
		assertEquals("saved cache", loading.currentFilename);
	}

	@Test
	public void downloadForAnotherCacheIsSavedThroughTheUpdater() throws Exception {
		AudioCacheService service = startService();
		String uri = baseUrl + "late.mp3";
		// Saving and loading "first" makes it the current cache before the download starts.
		command(service, AudioCacheService.SAVE_ACTION, AudioCacheService.EXTRA_FILENAME, "first");
		runNextStarted();
		command(service, AudioCacheService.LOAD_ACTION, AudioCacheService.EXTRA_FILENAME, "first");
		runNextStarted();
		command(service, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
		// The downloader's intent is taken but not run, so the download finishes only after
		// "second" is current.
		Intent download = nextStarted();
		command(service, AudioCacheService.SAVE_ACTION, AudioCacheService.EXTRA_FILENAME, "second");
		runNextStarted();
		command(service, AudioCacheService.LOAD_ACTION, AudioCacheService.EXTRA_FILENAME, "second");
		runNextStarted();
		assertEquals("second", service.currentFilename);
		broadcasts.clear();

		run(download);
		// Because the finished download belongs to "first", not the current cache, the service
		// starts AudioCacheUpdater for it.
		Intent update = nextStarted();
		assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
		broadcasts.clear();
		run(update);

		assertEquals(uri, lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED)
			.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// Read back from the file, to show that the updater wrote the item into "first" on disk.
		AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = new FileInputStream(context.getFileStreamPath("first"))) {
			first.readFrom(in);
		}
		assertTrue(first.isCached(uri));
		assertTrue(first.getItem(uri).keep);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
	}
}
