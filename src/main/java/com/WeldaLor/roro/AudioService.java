package com.WeldaLor.roro;

/**
 * The player's service. Its playback is not part of this program; it keeps the playlist
 * that it is to play, as the playlist manager hands it on.
 */
public class AudioService {

    private static Playlist playlist;

    static synchronized void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /** The expanded playlist replaces {@code oldPlaylist}, which is dropped. */
    static synchronized void onPlaylistExpanded(Playlist oldPlaylist) {
        if (playlist == oldPlaylist) {
            playlist = null;
        }
    }
}
