/*
 * Makes a HEAD request for a URL on a new thread and reports through a Callback on that thread. On
 * success the response holds the content type, the length and the last-modified time. cancel only
 * sets a flag, which is checked after the request ends. A cancelled request therefore reports code
 * -2 whatever the outcome.
 */
package com.mivorio.dev413647.app941878;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track file's server, off the main thread, what the file holds. The callback runs on the
 * request's thread.
 */
class InfoRequest
{
    interface Callback
    {
        void onSuccess(InfoResponse response);

        /**
         * @param code -1 no connection, -2 cancelled, -3 the server answered with an error
         */
        void onError(String message, int code);
    }

    private final String url;
    private final Callback callback;
    /**
     * Set by cancel on another thread and read by the request thread once the request has
     * finished.
     */
    private volatile boolean cancelled;

    InfoRequest(String url, Callback callback)
    {
        this.url = url;
        this.callback = callback;
    }

    void start()
    {
        // Each start call runs the request on a new thread.
        new Thread(this::run, "InfoRequest").start();
    }

    void cancel()
    {
        cancelled = true;
    }

    private void run()
    {
        InfoResponse response = null;
        String message = null;
        // Stays -1 when an IOException occurs before any status is read.
        int code = -1;
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // HEAD asks only for headers, so no file body is downloaded.
            connection.setRequestMethod("HEAD");
            // Each timeout is 10 s, shorter than the activity's 15 s info timeout.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status >= 400)
            {
                code = -3;
                message = "HTTP " + status;
            }
            else
            {
                long modified = connection.getLastModified();
                // getLastModified returns 0 when the header is absent; that case is stored as -1.
                response = new InfoResponse(connection.getContentType(), connection.getContentLengthLong(), modified > 0 ? modified : -1);
            }
            connection.disconnect();
        }
        catch (IOException e)
        {
            message = e.toString();
        }
        // Checked first, so cancellation takes precedence over both success and a server error.
        if (cancelled)
        {
            callback.onError("Cancelled", -2);
        }
        else if (response != null)
        {
            callback.onSuccess(response);
        }
        else
        {
            // Here code is either -3 with an HTTP status message, or -1 with the exception text.
            callback.onError(message, code);
        }
    }
}
