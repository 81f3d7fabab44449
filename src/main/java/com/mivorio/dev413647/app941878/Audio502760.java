/*
 * Lists the current playlist's tracks and manages the track-info dialogs. On create it registers
 * for the playlist manager's local broadcasts and starts and binds the audio cache service. It
 * then asks the manager to load the saved playlist; when the manager reports none, expandPlaylist
 * seeds one from resource arrays. A tap shows progress dialog 3 and starts an InfoRequest with a
 * 15 second timeout. The request's callback returns through onTrackInfo, which posts a runnable to
 * the main thread; that runnable fills the info fields and shows dialog 2, which onCreateDialog
 * builds from those fields.
 */
package com.mivorio.dev413647.app941878;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The app's start: shows the current playlist's artwork and tracks, a track's info on a tap, and
 * downloads a track into the audio cache on a long press
 */
public class Audio502760 extends Activity
{
    /**
     * Used three ways: as the file the manager loads, as the seeded playlist's name, and as the
     * file an expanded playlist is saved to.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Passed to the cache service's switchCurrent as soon as the binding connects.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * 15000 ms is 15 s, after which infoTimeout dismisses dialog 3 and shows a toast.
     */
    static final long INFO_TIMEOUT_MILLISECS = 15000;
    /**
     * Ends with a dot, so a suffix such as "broadcast.PLAYLIST_LOADED" is appended directly to
     * form the action.
     */
    private static final String MANAGER = "com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev413647.app941878.PlaylistManager.extra.";

    /**
     * Reset in showTrackInfo and written only by the error callback, which runs on the request's
     * thread.
     */
    String infoErrorMessage;
    String infoTitle;
    /**
     * The runnables write these fields on the main thread, and case 2 of onCreateDialog reads
     * them; each field is set before showDialog(2).
     */
    String infoPrimaryText;
    String infoSecondaryText;
    String infoDetailText;
    String infoNote;
    String infoDescription;
    /**
     * Set true just before showDialog(2) and cleared when dialog 2 is built.
     */
    boolean infoDialogPending;

    /**
     * Null until the cache service connects and again after it disconnects, so every use must
     * check for null first.
     */
    AudioCacheManager audioCache;
    private ArrayAdapter<AudioItem> tracks;
    private InfoRequest infoRequest;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks in cancelInfoTimeout can cancel exactly the posted
     * timeout.
     */
    private final Runnable infoTimeout = new Audio502760_TrackInfoTimeout(this);

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            AudioCacheService service = ((ServiceBinder<AudioCacheService>)binder).getService();
            // The service is switched to the cache file before it is exposed through audioCache,
            // so a long press cannot download into another cache.
            service.switchCurrent(CACHE_FILENAME, false);
            audioCache = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // NOT_LOADED means no saved playlist exists; LOADED and EXPANDED both refill the list
            // from the current playlist.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            }
            else
            {
                // Cleared first so that a second broadcast, such as EXPANDED after LOADED, does
                // not list tracks twice.
                tracks.clear();
                tracks.addAll(Audio502760_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio502760);
        // simple_list_item_1 shows each item's toString, which is the track title.
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.getItem(position)));
        // Returns true, consuming the long press, only when the cache is bound and download
        // accepts the track's URI.
        list.setOnItemLongClickListener((parent, view, position, id) -> audioCache != null && audioCache.download(tracks.getItem(position).file));

        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        // The services in this document add CATEGORY_DEFAULT to their broadcasts, so the filter
        // needs it to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service is started, so no playlist broadcast can arrive before the
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cache = new Intent("com.mivorio.dev413647.app941878.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting the service as well as binding it keeps the service running after
        // unbindService.
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
        // The load is started last, once the receiver and the cache binding are both in place.
        startService(Audio502760_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Removes the timeout so it cannot fire and show dialogs or toasts after the activity is
        // gone.
        cancelInfoTimeout();
        if (infoRequest != null)
        {
            // Only sets a flag; the request thread still finishes and then reports code -2.
            infoRequest.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Pairs with bindService in onCreate; audioCache is not cleared here.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, expand an empty one from the app's track arrays and save it
     */
    private void expandPlaylist()
    {
        // An empty playlist named after the app becomes current first; the EXPAND intent then
        // gives the manager the four track resource arrays.
        Audio502760_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
        Intent i = new Intent(MANAGER + "action.EXPAND", null, this, Audio502760_PlaylistManager.class);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        // Saving under PLAYLIST_FILENAME lets the next start's load succeed instead of expanding
        // again.
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        i.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        startService(i);
    }

    /**
     * Show dialog 3 while the track file's server is asked what it holds
     */
    private void showTrackInfo(AudioItem item)
    {
        // Cleared so that an error message from an earlier request does not carry over.
        infoErrorMessage = null;
        showDialog(3);
        infoRequest = new InfoRequest(item.file, new Audio502760_TrackInfoCallback(this, item));
        // Posted before start, so a fast response can cancel it through cancelInfoTimeout.
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLISECS);
        infoRequest.start();
    }

    /**
     * Runs on the request's thread: hands the response's details to the main thread
     */
    void onTrackInfo(AudioItem item, InfoResponse response)
    {
        // A negative length means unknown and becomes null, so it drops out of the details.
        String size = response.contentLength >= 0 ? Formatter.formatFileSize(this, response.contentLength) : null;
        // InfoRequest stores -1 when the header is absent, so only positive times are formatted.
        String date = response.lastModified > 0 ? DateFormat.getDateTimeInstance().format(new Date(response.lastModified)) : null;
        // With no type, size or date there is nothing to show beyond the title and description.
        if (response.contentType == null && size == null && date == null)
        {
            runOnUiThread(new Audio502760_ShowTrackDescription(this, item));
        }
        else
        {
            // Nulls become empty strings, which case 2 of onCreateDialog then skips.
            TrackDetails details = new TrackDetails(textOf(response.contentType), textOf(size), textOf(date));
            TrackDetailsCallback callback = new Audio502760_TrackDetailsCallback(this, item);
            // The callback shows dialogs, so it must run on the UI thread rather than the
            // request's.
            runOnUiThread(() -> callback.onTrackDetails(details));
        }
    }

    private static String textOf(String s)
    {
        return s != null ? s : "";
    }

    void cancelInfoTimeout()
    {
        // Has no effect when no timeout is pending.
        handler.removeCallbacks(infoTimeout);
    }

    void stripDescriptionMarkup()
    {
        // Turns HTML into plain text and trims it; a null description becomes "".
        infoDescription = Html.fromHtml(textOf(infoDescription), Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            infoDialogPending = false;
            StringBuilder message = new StringBuilder();
            // Joins the non-empty fields in this order with newlines. For example, a type of
            // "audio/mpeg", an empty size and a date give "audio/mpeg", a newline, then the date.
            for (String s : new String[] { infoPrimaryText, infoSecondaryText, infoDetailText, infoNote, infoDescription })
            {
                if (s != null && !s.isEmpty())
                {
                    message.append(message.length() > 0 ? "\n" : "").append(s);
                }
            }
            // showDialog reuses a dialog it has already built for an id, so the runnables call
            // removeDialog(2) first to force a rebuild with the new fields.
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Back or an outside touch cancels the dialog, which also cancels the request and the
            // timeout.
            progress.setCancelable(true);
            progress.setOnCancelListener(dialog -> {
                infoRequest.cancel();
                cancelInfoTimeout();
            });
            return progress;

        default:
            return super.onCreateDialog(id);
        }
    }
}
