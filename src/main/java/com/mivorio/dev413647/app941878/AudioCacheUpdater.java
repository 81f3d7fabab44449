/*
 * An intent service that records a finished download in a cache map file. It takes the registered
 * map or reads the file, falling back to an empty map when the file is missing. It sets the key's
 * file name and downloaded flag, writes the file, and broadcasts SAVED or ERROR. The broadcast
 * echoes the key, the path and the autoplay extras.
 */
package com.mivorio.dev413647.app941878;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * one, or else the one in its file) and writes that file. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered before the action check, so even an ignored intent runs in the
        // foreground.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        if (!"com.mivorio.dev413647.app941878.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Falls back to the file, and then to an empty map, so the write still happens when
            // nothing is registered.
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, because getPath rebuilds the path from the
            // map's shared directory.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // When the map is the registered one, these changes are already visible in memory
            // before the file is written.
            AudioCacheSaver.writeMap(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev413647.app941878.extra.KEY", key);
        i.putExtra("com.mivorio.dev413647.app941878.extra.PATH", path);
        // The autoplay flag and intent are passed through unchanged for the broadcast's receivers.
        i.putExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY", false));
        i.putExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
