/*
 * Holds a player playlist as plain final fields and offers two ways to make one: PlaylistStore
 * turns it to and from a JSON object in an app-private file, and PlaylistBuilder assembles it from
 * parallel arrays. Both helpers expose a volatile mode that another thread may set to CANCELLED,
 * and their loops poll it between tracks. A loading store has a playlist only once load reaches
 * FINISHED. The Playlist(PlaylistStore, Context) constructor reads that playlist, so it must come
 * after a finished load.
 */
package com.WeldaLor.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist of the player: its settings and its tracks.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final boolean shuffle;
    public final boolean continuous;
    public final boolean repeat;
    public final boolean autoStart;
    /**
     * This class does not copy the list: build passes a fresh copy, load passes a new list, and
     * the store constructor passes the store's own list.
     */
    public final List<Track> tracks;

    private Playlist(String id, String name, boolean shuffle, boolean continuous, boolean repeat,
        boolean autoStart, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.shuffle = shuffle;
        this.continuous = continuous;
        this.repeat = repeat;
        this.autoStart = autoStart;
        this.tracks = tracks;
    }

    /** Makes the playlist that {@code store} has loaded. */
    public Playlist(PlaylistStore store, Context context) {
        // store.playlist must be set: either the store was made with a playlist or its load has
        // finished.
        this(store.playlist.id, store.playlist.name, store.playlist.shuffle, store.playlist.continuous,
            store.playlist.repeat, store.playlist.autoStart, store.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a private file of the app. A load or save stops
     * once {@link #mode} is set to {@link StoreMode#CANCELLED} from another thread.
     */
    public static class PlaylistStore {

        public enum StoreMode { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the loops in load and
         * save.
         */
        public volatile StoreMode mode = StoreMode.STARTED;

        /** The time the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Null in a loading store until its load finishes.
         */
        private Playlist playlist;

        /** A store to load a playlist with. */
        public PlaylistStore() {
        }

        /** A store to save {@code playlist} with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == StoreMode.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before starting neither opens the file nor leaves CANCELLED.
            if (isCancelled()) {
                return;
            }
            mode = StoreMode.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                // The \A delimiter makes the whole stream one token; an empty file gives "", which
                // JSONObject rejects, so load ends in an IOException and FAILED.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                JSONArray tracksJson = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<Track>();
                for (int i = 0; i < tracksJson.length(); i++) {
                    // Returning here leaves playlist and timestamp as they were and mode
                    // CANCELLED, which the finally block does not touch.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracksJson.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                        track.getString("description"), track.getString("trackType")));
                }
                // Any missing or mistyped key throws JSONException, which is rethrown below as
                // IOException.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("name"),
                    json.getBoolean("shuffle"), json.getBoolean("continuous"), json.getBoolean("repeat"),
                    json.getBoolean("autoStart"), tracks);
                mode = StoreMode.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Turns a mode still RUNNING into FAILED whatever ended the work: a JSON error, a
                // missing file from openFileInput, or any other exception. FINISHED and CANCELLED
                // stay as they are.
                if (mode == StoreMode.RUNNING) {
                    mode = StoreMode.FAILED;
                }
            }
        }

        /** Saves the playlist with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            mode = StoreMode.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a store made with a playlist; a loading store has none until its load
                // finishes.
                for (Track track : playlist.tracks) {
                    if (isCancelled()) {
                        return;
                    }
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("trackType", track.trackType));
                }
                // The time of saving goes into the JSON, so a later load restores it as timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("shuffle", playlist.shuffle).put("continuous", playlist.continuous)
                    .put("repeat", playlist.repeat).put("autoStart", playlist.autoStart)
                    .put("timestamp", timestamp).put("tracks", tracks);
                // The file is opened only after the JSON is complete, so a cancel in the loop
                // leaves any earlier file as it was.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                mode = StoreMode.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (mode == StoreMode.RUNNING) {
                    mode = StoreMode.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {

        public enum BuilderMode { STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile BuilderMode mode = BuilderMode.STARTED;

        public boolean shuffle;
        public boolean continuous;
        public boolean repeat;
        public boolean autoStart;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the other arrays' entries at the same index ("" where
         * an array is shorter).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
            // Only the first call moves STARTED to RUNNING; a CANCELLED builder stays cancelled.
            if (mode == BuilderMode.STARTED) {
                mode = BuilderMode.RUNNING;
            }
            // files sets the count: with three files and two titles, the third track gets the
            // title "". A cancel stops the loop and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i),
                    entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /** @return the playlist, or null once the builder is cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            mode = BuilderMode.FINISHED;
            // A copy, so later addTracks calls do not change a playlist already built.
            return new Playlist(id, name, shuffle, continuous, repeat, autoStart,
                new ArrayList<Track>(tracks));
        }

        public void cancel() {
            mode = BuilderMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == BuilderMode.CANCELLED;
        }
    }
}
