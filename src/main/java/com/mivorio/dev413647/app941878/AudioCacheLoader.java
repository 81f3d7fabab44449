/*
 * An intent service that, on its worker thread, reads one cache map file and registers it with
 * AudioCacheService under that file's name. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR,
 * carrying the filename and the request's MERGE_AND_DELETE flag. readMap is also used by
 * AudioCacheUpdater.
 */
package com.mivorio.dev413647.app941878;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under FILENAME
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map written by AudioCacheSaver.writeMap
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // Maps read from disk get no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, and the caller handles
        // that case separately.
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(dis);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
        String result;
        try {
            // The map is registered only after the whole file has been read without error.
            AudioCacheService.putCacheMap(filename, readMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
        // Echoed to receivers unchanged; it defaults to false when the extra is absent.
        i.putExtra("com.mivorio.dev413647.app941878.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
