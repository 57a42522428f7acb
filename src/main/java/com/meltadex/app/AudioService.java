/*
 * Keeps the playlist last handed over, whether just loaded or just expanded, in one volatile
 * static field; both methods only replace it.
 */
package com.meltadex.app;

/**
 * The part of the app's audio player service that the PlaylistManager talks to. The player itself
 * is the rest of the app and is not part of this code: here it only keeps the playlist it is
 * handed as the one it plays.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
