package com.mivorio.dev413647.app941878;

/**
 * The playing side's hooks: the playlist manager hands it the playlist to play
 */
final class AudioService
{
    /**
     * The playlist held for playing
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
