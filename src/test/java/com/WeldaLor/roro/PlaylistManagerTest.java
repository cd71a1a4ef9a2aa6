/*
 * Calls PlaylistManager's intent handling directly on the test thread, then checks the local
 * broadcasts it sends and the status it records. setUp registers a receiver that gathers the five
 * result broadcasts into a shared list, creates the service and installs a shuffled, repeating
 * two-track playlist as the static current one. Each test sends intents through handle, which
 * clears the list, runs the work, drains the main looper and returns the name of the first
 * broadcast. Save, load, expand and cancel are covered, including null, missing, stale and
 * cancelled cases.
 */
package com.WeldaLor.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are built by appending "action." or "broadcast." to this prefix, and the cancel
     * test drops its last character to get the service's preferences file name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.SampleAuthor.roro.PlaylistManager.extra.";

    /**
     * Filled by the receiver on the main looper and cleared by each handle call, so index 0 is the
     * first broadcast from the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private PlaylistManager manager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
            "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs here; no start command is sent, so work happens only when a test
        // calls onHandleIntent or onStartCommand itself.
        manager = Robolectric.buildIntentService(PlaylistManager.class)
            .create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list-1", "Evening");
        builder.shuffle = true;
        builder.repeat = true;
        // There are two files but one title and no descriptions or track types; the load test
        // expects the second track's title to come back as "".
        PlaylistManager.setCurrentPlaylist(builder
            .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, null, null).build());
    }

    private String handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the receiver sees nothing until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing was broadcast, get(0) throws and the test fails.
        String action = broadcasts.get(0).getAction();
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private static Intent save(String fileName) {
        return action("SAVE").putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent load(String fileName) {
        // Loads are built with the service's own intent factory; tests may add further extras such
        // as a maximum age.
        return PlaylistManager.loadIntent(manager, fileName);
    }

    private Intent expand() {
        // Each extra carries the resource id of a string array that the expansion reads.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(manager);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        assertEquals("PLAYLIST_SAVED", handle(save("evening.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(manager.getFileStreamPath("evening.json").exists());

        // A null file name and then a missing current playlist each end in an ERROR broadcast with
        // the ERROR_SAVING status.
        assertEquals("ERROR", handle(save(null)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR", handle(save("empty.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadRestoresTheSavedPlaylist() {
        handle(save("evening.json"));
        // Clearing the current playlist means that anything found after the load must have been
        // read back from the file.
        PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", handle(load("evening.json")));

        assertEquals("list-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", playlist.name);
        // Only shuffle and repeat were set on the builder, so the other two flags must come back
        // false.
        assertTrue(playlist.shuffle && playlist.repeat && !playlist.continuous && !playlist.autoStart);
        assertEquals(2, playlist.tracks.size());
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("A", playlist.tracks.get(0).title);
        assertEquals("", playlist.tracks.get(1).title);
    }

    @Test
    public void loadRejectsMissingAndStalePlaylists() throws InterruptedException {
        // A file that was never saved gives PLAYLIST_NOT_LOADED, with the reason in the STATUS
        // extra.
        assertEquals("PLAYLIST_NOT_LOADED", handle(load("missing.json")));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        handle(save("evening.json"));
        PlaylistManager.setCurrentPlaylist(null);
        // The pause lets at least 20 ms pass after the save, which is more than the 10 ms maximum
        // age below. The load is therefore refused as STALE and the current playlist stays null.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED",
            handle(load("evening.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArraysTracks() {
        // Saving after expanding gives two broadcasts in order: PLAYLIST_EXPANDED first, then
        // PLAYLIST_SAVED at index 1.
        assertEquals("PLAYLIST_EXPANDED", handle(expand()
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json")));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the same object that AudioService holds.
        assertSame(playlist, AudioService.playlist);
        assertEquals("list-1", playlist.id);
        assertEquals("Evening", playlist.name);
        assertTrue(playlist.shuffle && playlist.repeat);
        assertEquals(2, playlist.tracks.size());
        // The second track's file and description come from the resource arrays, while the id,
        // name and flags are kept from the playlist built in setUp.
        assertEquals("http://example.com/audio/two.mp3", playlist.tracks.get(1).file);
        assertEquals("The second track", playlist.tracks.get(1).description);
        assertTrue(manager.getFileStreamPath("expanded.json").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        assertEquals("ERROR", handle(expand()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelEndsTheNextWorkAsCancelled() {
        // These complete before the cancel, so only work handled after it should come back
        // cancelled.
        handle(save("evening.json"));
        handle(load("evening.json"));
        handle(expand());

        // The cancel goes through onStartCommand rather than onHandleIntent, and both the next
        // load and the next expand then end cancelled.
        manager.onStartCommand(action("CANCEL"), 0, 1);

        assertEquals("ERROR", handle(load("evening.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(PlaylistManager.isLoading(manager));
        assertEquals("ERROR", handle(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(PlaylistManager.isExpanding(manager));

        // The stored status is written straight into the service's preferences, and commit() makes
        // the write visible before the checks. With it set to EXPANDING, all three queries report
        // true.
        manager.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
            .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(manager));
        assertTrue(PlaylistManager.isSaving(manager));
        assertTrue(PlaylistManager.isExpanding(manager));
    }
}
