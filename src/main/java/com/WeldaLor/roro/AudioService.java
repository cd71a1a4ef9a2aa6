package com.WeldaLor.roro;

/**
 * The player's service. Its playback is not part of this program; it keeps the playlist
 * that it is to play, as the playlist manager hands it on.
 */
public class AudioService {

    static Playlist playlist;

    /**
     * Loading and expanding both replace the playlist outright. The last call wins.
     */
    static synchronized void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static synchronized void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
