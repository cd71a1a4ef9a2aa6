/*
 * Background service that loads, expands and saves the shared current playlist, one request at a
 * time on IntentService's worker thread. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static isLoading, isSaving and isExpanding checks can see
 * progress from other components. Results go out as local broadcasts carrying the status, file
 * name or playlist id. A cancel request is acted on in onStartCommand on the main thread, because
 * queued intents wait until the current one finishes; it marks the running store or builder
 * cancelled, which the worker checks afterwards.
 */
package com.WeldaLor.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built on this prefix; getActionPrefix returns it with a
     * trailing dot.
     */
    private static final String ACTION_PREFIX = "com.SampleAuthor.roro.Audioplayer_1607636004_64f3a2944c.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    /**
     * Name of the preferences file that holds only the persisted status under KEY_STATUS.
     */
    private static final String SHARED_PREF_KEY = "com.SampleAuthor.roro.Audioplayer_1607636004_64f3a2944c.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.SampleAuthor.roro.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SampleAuthor.roro.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.SampleAuthor.roro.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.SampleAuthor.roro.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.SampleAuthor.roro.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.SampleAuthor.roro.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.SampleAuthor.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.SampleAuthor.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.SampleAuthor.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
        = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;

    private volatile Playlist.PlaylistBuilder builder;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the package-level accessors and every service instance share one playlist; the
     * load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent
            = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }



    /**
     * Names come from putStatus writing status.name(), so valueOf turns them back into the enum;
     * with nothing stored the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both saving and loading, since an expand request builds a playlist and
     * may then save it.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field feeds the status extra of outgoing broadcasts; the stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load still started or running is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
            && store != null
            && (store.mode == Playlist.PlaylistStore.StoreMode.STARTED
            || store.mode == Playlist.PlaylistStore.StoreMode.RUNNING)) {
            store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;

        }
        if (builder != null && (builder.mode == Playlist.PlaylistBuilder.BuilderMode.STARTED || builder.mode
            == Playlist.PlaylistBuilder.BuilderMode.RUNNING)) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist loadedPlaylist = null;
                // A null or empty name fails at once with ERROR_LOADING and a broadcast naming no
                // file.
                if (fileName == null || "".equals(fileName)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);


                    // Checked after loading so a cancel that arrived meanwhile replaces whatever
                    // status loadPlaylist set.
                    if (cancelled
                        || (store != null && store.isCancelled())
                        || (builder != null && builder.isCancelled())) {


                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(fileName, loadedPlaylist);

                        return;
                    } else {

                        // The broadcast carries the status loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileName);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;
                if (oldPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    String playlistId = oldPlaylist.id;

                    int fileList = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int descriptionList = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int titleList = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int trackTypeList = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);


                    // True only when the extra asks for it and the file name is not empty.
                    boolean saveAfterExpanding =
                        !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        // no return here: processing continues and ends in the error branch below
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {

                        Resources r = null;
                        if (oldPlaylist != null && (r = getResources()) != null) {
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist
                                .name);

                            if (builder != null) {
                                // carry the settings of the current playlist over to the expanded one
                                builder.shuffle = oldPlaylist.shuffle;
                                builder.continuous = oldPlaylist.continuous;
                                builder.repeat = oldPlaylist.repeat;
                                builder.autoStart = oldPlaylist.autoStart;

                                // The four ids must name string arrays, since getStringArray
                                // throws Resources.NotFoundException otherwise; they are passed as
                                // files, titles, descriptions and track types.
                                expandedPlaylist = builder.addTracks(r.getStringArray(fileList), r.getStringArray
                                    (titleList), r.getStringArray(descriptionList), r.getStringArray
                                    (trackTypeList)).build();

                            }
                        }
                    }


                    // A cancelled builder wins over any playlist it returned.
                    if (builder != null && builder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // Status is EXPANDED before the optional save, which then moves it on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);


                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, too old, failed or cancelled, each
     * leaving a different status. Example: with a one-day maximum of 86400000 ms, a playlist saved
     * two hours ago has age 7200000 and is accepted as FRESH; one saved 30 hours ago is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                store.load(this, fileName);

                // A failed or cancelled store returns null without changing the LOADING status.
                if (!store.isCancelled()
                    && store.mode != Playlist.PlaylistStore.StoreMode.FAILED) {
                    long age = now - store.timestamp;

                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        loadedPlaylist = new Playlist(store, this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {


                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // Any path that does not return after a successful save falls through to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }

            try {

                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for anything still
            // started or running.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);

    }

    private void broadcastPlaylistLoaded(String fileName, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent outgoingIntent = new Intent();
            outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(outgoingIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
        outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set even when the argument is null, in which case the broadcast carries no playlist id.
        currentPlaylist = expandedPlaylist;
        if (expandedPlaylist != null) {
            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        }
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must allow either to be
     * missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_ERROR);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {


        SharedPreferences sharedPreferences =
            getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so the status is stored before the worker thread
                // moves on and readStatus sees it.
                editor.commit();
            }
        }
    }

}
