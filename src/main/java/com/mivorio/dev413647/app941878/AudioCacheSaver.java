/*
 * An intent service that writes the map registered under a filename to that private file, then
 * broadcasts SAVED or ERROR with the filename. It also provides the foreground notification and
 * writeMap, both shared with AudioCacheUpdater.
 */
package com.mivorio.dev413647.app941878;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file FILENAME. Started in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the audio cache's foreground work, on AudioCacheService's channel
     */
    static Notification foregroundNotification(Context context) {
        // The channel id "audio_cache" must match a channel that has been created, or on newer
        // platforms the notification is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map to the app's private file
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file, so each save writes the full map.
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(dos);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entered foreground first, before any work that could fail.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        String filename = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the filename or the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
