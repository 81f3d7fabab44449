/*
 * An intent service that downloads one URI per intent, on its worker thread, to a file. It first
 * sends DOWNLOADING, then PROGRESS after each chunk, and ends with DOWNLOADED, CANCELLED or ERROR;
 * the file is deleted on cancel or error. send attaches the URI, path and cache filename to every
 * broadcast. The cancelled flag is set only by onDestroy and is checked between chunks.
 */
package com.mivorio.dev413647.app941878;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, and reports through local
 * broadcasts. DOWNLOADED carries every extra that the download was started with.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev413647.app941878.";
    /**
     * Written on the main thread in onDestroy and read by the download loop on the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored here.
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before the connection opens, so receivers learn of the download even if it fails at
        // once.
        send(intent, "DOWNLOADING", null);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status of 400 or above ends the download as ERROR before the file is created.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Parameters are dropped before comparing: "audio/mpeg; charset=x" becomes
            // "audio/mpeg". A missing type becomes "".
            type = type != null ? type.split(";")[0].trim() : "";
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type " + type + " for " + uri);
            }
            // -1 when the server gives no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // Stops at end of stream or when cancelled. Each pass reads at most 65536 bytes,
                // so a 200000 byte body takes at least four reads.
                for (int n; (n = in.read(buffer)) >= 0 && !cancelled; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    send(intent, "PROGRESS", progress);
                }
            }
            if (cancelled) {
                // The partial file is removed, so a cancelled download leaves nothing at TO_PATH.
                file.delete();
                send(intent, "CANCELLED", null);
            } else {
                // A copy of the starting intent carries every original extra; send then replaces
                // its action and clears its component.
                send(intent, "DOWNLOADED", new Intent(intent));
            }
        } catch (IOException e) {
            // The file is deleted whether or not it was created; the error message is then
            // broadcast.
            file.delete();
            Intent error = new Intent();
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            send(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends broadcast.NAME with the extras of the given intent, if any, and the download's URI,
     * path and cache filename
     */
    private void send(Intent started, String name, Intent extras) {
        Intent i = extras != null ? extras : new Intent();
        i.setAction(PREFIX + "FileDownloader.broadcast." + name);
        // The copied intent named this service, and the component is cleared so the broadcast goes
        // out as an ordinary action.
        i.setComponent(null);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries these three, so receivers can tell which download it belongs to.
        for (String key : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            i.putExtra(PREFIX + "extra." + key, started.getStringExtra(PREFIX + "extra." + key));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
