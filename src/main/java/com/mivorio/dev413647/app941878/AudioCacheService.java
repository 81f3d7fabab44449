/*
 * Keeps the current audio cache map for the app and acts as the hub between callers and several
 * worker services: it starts the downloader, saver, loader and updater with intents, then applies
 * their local broadcasts to item statuses and re-broadcasts results under its own AudioCache
 * actions. A static registry keyed by cache filename lets one AudioCacheMap object be shared
 * across services, and the saver is started only after the map is registered under the filename
 * placed in its intent. Downloads hold a foreground notification, counted in activeDownloads:
 * startDownload raises the count and the receivers lower it as results arrive. When the count
 * reaches zero, unsaved map changes are saved and the notification is removed. onCreate must run
 * before any broadcast is handled, because it creates the broadcast manager and registers the
 * receivers.
 */
package com.mivorio.dev413647.app941878;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Turns the map's delete results into broadcasts: a DELETED broadcast when the file went away,
     * or an ERROR carrying a formatted "unable to delete" message with the path. It is declared
     * before cacheMap because Java runs field initializers in textual order; if it came after,
     * cacheMap would be built with a null listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String file, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.sendDeleted(file, path);
            } else {
                AudioCacheService.this.sendErrorMessage(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts with the delete listener but no status listener; onCreate attaches itemListener.
     * onDestroy sets this to null, which is why the accessor methods below guard against null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * An empty string means no cache file is current. SAVE_CACHE and LOAD_CACHE fall back to this
     * name when their intent carries no filename.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Compared with lastSaveTime by hasChanges. For example, a status change at 1000 ms with the
     * last save at 900 ms counts as unsaved. A save confirmed at 1500 ms clears it.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the save in flight. startSave refuses the same name until the saver reports SAVED,
     * CANCELLED or ERROR, each of which resets it to "". onCreate and onDestroy also reset it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadCache skips a second request for the same name until a
     * loader result for it resets this to "".
     */
    private String loadingFilename;
    /**
     * When non-empty, this name is loaded after the running save ends, whatever its outcome. It is
     * cleared once that load starts or once the file is reported loaded.
     */
    private String queuedFilename = "";
    /**
     * Optional outside listener. When set, it is called after the status broadcast.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Every item status change passes through here. It stamps lastChangeTime, so any change marks
     * the map as unsaved for hasChanges, then it broadcasts STATUS_CHANGE.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChange(filename, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(filename, status);
            }
        }
    };
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download requests holding the foreground notification. startDownload increments it
     * before its checks. Each decrement clamps it at 0 and removes the notification when it
     * reaches 0, so stray result broadcasts cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader, or reported downloading by it. It is created on first use and
     * set back to null whenever the last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Process-wide registry of maps keyed by cache filename, created on first put as a
     * ConcurrentHashMap. Because it is static, entries outlive any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for the name. A null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Persists a "notfound_" flag for the filename in the private preferences file
     * "AudioCacheService". apply() writes it asynchronously. The flag is set after a
     * merge-and-delete load consumes a file, or when such a load finds no file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false. The filename must not be null,
     * since its length is read without a null check.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the download count drops to zero and from onDestroy. It saves the current map
     * under currentFilename only if a status changed after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * The map is registered in the static registry before the saver starts, so the FILENAME extra
     * can identify it. Repeated requests while the same name is saving start nothing. For example,
     * two SAVE_CACHE intents for "a" in a row start one saver. The saver is started as a
     * foreground service through ContextCompat.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration. Its id "audio_cache" must match the
        // id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // is never attached to the shared EMPTY object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered only if it is not already present. Each listens for the
        // worker's actions in the default category, which matches the category every broadcast in
        // this class adds.
        if (downloaderReceiver == null) {
            IntentFilter dlIntentFilter = new IntentFilter("com.mivorio.dev413647.app941878.FileDownloader.broadcast.DOWNLOADED");
            dlIntentFilter.addAction("com.mivorio.dev413647.app941878.FileDownloader.broadcast.DOWNLOADING");
            dlIntentFilter.addAction("com.mivorio.dev413647.app941878.FileDownloader.broadcast.PROGRESS");
            dlIntentFilter.addAction("com.mivorio.dev413647.app941878.FileDownloader.broadcast.CANCELLED");
            dlIntentFilter.addAction("com.mivorio.dev413647.app941878.FileDownloader.broadcast.ERROR");
            dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, dlIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Registering the saver receiver also clears any stale save name, so the first
                // startSave is not refused.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before saveIfChanged runs. Any saver result that arrives after
     * this is not seen by this instance, so lastSaveTime is not updated for that final save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching both listeners stops a map that may remain in the static registry from calling
        // back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks. START_NOT_STICKY means Android
        // will not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev413647.app941878.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev413647.app941878.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save starts only when hasChanges is true. Without it,
            // the save always starts, though startSave still skips an empty name or a duplicate.
            if (!intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.mivorio.dev413647.app941878.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // An empty name is possible when there is no current file, and loadCache ignores it.
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev413647.app941878.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev413647.app941878.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY_INTENT");
            // The overwrite, autoplay and PendingIntent extras are passed through to startDownload
            // unchanged.
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev413647.app941878.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
            // Deletion results are reported later by broadcast. The boolean result is dropped
            // here.
            deleteFromCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE extra. Listeners can tell it from
     * detailed errors by the missing message.
     */
    final void sendGenericError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendStatusChange(String file, CacheItem.Status status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers convert it back with valueOf.
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.STATUS", status.name());
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILE", file);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendErrorMessage(String file, String error) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILE", file);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendLoaded(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendDeleted(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FROM_URI", uri);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void sendDownloaded(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FROM_URI", uri);
        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Built once and reused, so progress updates in FileDownloaderReceiver change the same
     * ongoing, silent notification that startForeground posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final boolean isPending(String urlString) {
        // Returns false for a null URI, or when nothing is pending because the set is null.
        return pendingDownloads != null && urlString != null && pendingDownloads.contains(urlString);
    }

    /**
     * ArraySet keeps the set compact for the few URIs expected at once. Adding an existing URI has
     * no effect.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public final boolean download(String uri) {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no map, the URI is empty, or the
     * network is unavailable. The foreground notification is started before these checks, and
     * stopped again when no download starts and no other download is running.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // A URI already pending returns before the counter is touched, so duplicate requests do
        // not hold the notification longer.
        if (isPending(uri)) {
            return true;
        }

        // Foreground starts before any check. Each early exit must then undo the increment, as
        // both failure exits below do.
        Notification n = getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, n);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file still exists is marked READY and announced with
            // ALREADY_IN_CACHE. If the file was removed from disk, execution falls through to a
            // fresh download.
            if (!overwrite && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if ((new File(path)).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FROM_URI", uri);
                    localIntent.putExtra("com.mivorio.dev413647.app941878.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(localIntent);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item is marked QUEUED before the directory is created and a new file name is
                // recorded. The TO_PATH extra is read only after setFilename has stored that name.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                String filename = cacheMap.createFilename(uri);
                cacheMap.setFilename(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev413647.app941878.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev413647.app941878.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.mivorio.dev413647.app941878.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY", autoPlay);
                // The current cache filename tags the download. FileDownloaderReceiver compares it
                // with currentFilename to decide whether the result belongs to the current map or
                // must go to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev413647.app941878.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev413647.app941878.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev413647.app941878.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev413647.app941878.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The counter stays incremented after a successful hand-off. It is released only
                // when a DOWNLOADED, CANCELLED or ERROR result for the URI is handled.
                addPending(uri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or the network is unavailable. This
        // undoes the increment made before the checks.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean deleteFromCache(final String uri) {
        // Returns true for any cached URI, even when the path is empty and nothing is done.
        // Returns false only when the URI is not cached or the map is gone.
        if (cacheMap != null && uri != null && uri.length() > 0 && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // Deletes the file in a FileDeleteTask. The entry is marked not downloaded and
                    // READY only after the task reports success, and a failure becomes an ERROR
                    // broadcast.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.sendDeleted(uri, path);
                            } else {
                                AudioCacheService.this.sendErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already missing, so the entry is reset at once without a delete task
                // or a DELETED broadcast.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    void loadCache(String filename) {
        // A second request for the name being loaded is ignored until a loader result clears
        // loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued name that is now loading is cleared so the saver receiver does not start it
            // again.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    void saveToCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * With no registered map, an empty map becomes current at once and the loader is started; the
     * loaded contents arrive later through LOADED. With a registered map, that map is reused and
     * its listeners are re-pointed here. When deleteUnused is set, m.merge is called with the
     * previous current map before the switch.
     */
    void switchCurrent(String filename, boolean deleteUnused) {
        AudioCacheMap m = AudioCacheService.getCacheMap(filename);
        if (m == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            m.deleteListener = mapListener;
            m.statusListener = itemListener;
            if (deleteUnused && cacheMap != null && m != cacheMap) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        currentFilename = filename;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // With no map, these accessors fall back to an empty item, false, or an empty path instead
        // of failing.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cacheMap != null ? cacheMap.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    @Override
    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    @Override
    public final void setKeep(String uri, boolean keep) {
        if (cacheMap != null) {
            // Keeping an item maps onto the map's downloaded flag.
            cacheMap.setDownloaded(uri, keep);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Handles FileDownloader results. A result counts for the current map when its cache filename
     * matches currentFilename, or when the current map already contains the URI. Other results are
     * ignored here except DOWNLOADED, which is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev413647.app941878.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Also records downloads this instance did not start, such as one that was
                    // pending before a restart. Its later result then still releases the counter,
                    // which the clamp keeps from going below zero.
                    addPending(uri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FROM_URI", uri);
                    localIntent.putExtra("com.mivorio.dev413647.app941878.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            if ("com.mivorio.dev413647.app941878.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when AUTOPLAY is true. A
                        // cancelled PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Pending status is read before the URI is removed from the set, because
                        // isPending would return false after the removal.
                        boolean decrementCounter = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloaded(uri, path);
                        if (decrementCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // When the last download finishes, unsaved changes are saved
                                // first, then the notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!isCurrent) {
                        // This can run even after the block above updated the current map, when
                        // the URI is in the current map but the tag names another file.
                        String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && file != null && !file.isEmpty()) {
                            Intent finishIntent = new Intent("com.mivorio.dev413647.app941878.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra from the downloader result, then sets the
                                // cache filename, KEY and PATH that AudioCacheUpdater reads.
                                finishIntent.putExtras(intent.getExtras());
                            }
                            finishIntent.putExtra("com.mivorio.dev413647.app941878.extra.AUDIO_CACHE_FILENAME", filename);
                            finishIntent.putExtra("com.mivorio.dev413647.app941878.extra.KEY", uri);
                            finishIntent.putExtra("com.mivorio.dev413647.app941878.extra.PATH", file);
                            ContextCompat.startForegroundService(AudioCacheService.this, finishIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev413647.app941878.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev413647.app941878.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev413647.app941878.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.TO_PATH");
                    String filePart = "";
                    if (path != null) {
                        // Keeps only the file name for the notification text. For example,
                        // "/data/cache/a.mp3" becomes "a.mp3"; a path with no separator is shown
                        // whole.
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) idx = path.lastIndexOf('\\');
                        if (idx >= 0) {
                            filePart = path.substring(idx + 1);
                        } else {
                            filePart = path;
                        }
                    }
                    // Byte counts are cast to int for setProgress. Posting with the foreground
                    // notification's id replaces that notification instead of adding a second one.
                    Notification n = getNotificationBuilder().setContentText(filePart).setProgress((int) max, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            if ("com.mivorio.dev413647.app941878.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
                    // The status is set whenever the URI matches. The counter is released only for
                    // the current file or a pending URI, because other downloads never raised it
                    // here.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev413647.app941878.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with the URI as FILE. Otherwise the generic
                    // ERROR without a message is sent.
                    if (error != null && error.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILE", uri);
                        localIntent.putExtra("com.mivorio.dev413647.app941878.extra.ERROR_MESSAGE", error);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        sendGenericError();
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are acted on only when their FILENAME equals savingFilename, so stale results from
     * an earlier save are ignored. After SAVED, CANCELLED or ERROR, any queued file is loaded
     * next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // Only a confirmed SAVED moves lastSaveTime forward. A cancelled or failed
                    // save leaves hasChanges true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(file);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    sendCancelled(file);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev413647.app941878.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    sendGenericError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

        final void sendSaved(String filename) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev413647.app941878.AudioCache.broadcast.SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev413647.app941878.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A non-empty LOADED name is handled in one of three ways: a merge-and-delete load, a
            // load of the current file, or a stale load that only clears loadingFilename.
            if ("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean ok = false;
                        // Merge-and-delete loads another cache file into the current one. That
                        // file's registered map absorbs the current map and becomes current, still
                        // registered under currentFilename.
                        if (file.length() > 0 && !file.equals(currentFilename)) {
                            AudioCacheMap m = getCacheMap(file);
                            if (m != null) {
                                m.deleteListener = mapListener;
                                m.statusListener = itemListener;
                                if (m != cacheMap && cacheMap != null) {
                                    m.merge(cacheMap);
                                }
                                cacheMap = m;
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                // The merged source's private file is deleted and marked not
                                // found, and its registry entry is dropped, so it cannot be loaded
                                // or merged again. If no map was registered for it, none of this
                                // happens and no LOADED is sent.
                                File f = getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The result of deleting the merged cache file is ignored.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(file);
                        }
                    } else if (file.equals(currentFilename)) {
                        // switchCurrent picks up the map now registered under this name and merges
                        // the in-memory map into it.
                        switchCurrent(file, true);
                        if (file.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(file);
                        loadingFilename = "";
                    } else if (file.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    sendCancelled(file);
                    loadingFilename = "";
                }
                return;
            }

            // In merge mode, a missing source file is only marked not found and reported to no
            // one. Otherwise, a generic error is sent, but only for the load in progress.
            if ("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFilename)) {
                    sendGenericError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.mivorio.dev413647.app941878.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are not reported.
                if (!mergeAndDelete && file != null && file.equals(loadingFilename)) {
                    sendGenericError();
                    loadingFilename = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded for a
     * cache file other than the current one. The URI arrives in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY", false);
                    // Autoplay runs here for downloads recorded by the updater. The copied extras
                    // carry the AUTOPLAY flag and its PendingIntent from the original download
                    // result.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app941878.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (final PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A still-pending URI releases the counter here. When FileDownloaderReceiver
                    // already handled it through the current map, the URI is no longer pending,
                    // and only DOWNLOADED is broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(uri, path);
                    }
                }
                return;
            }

            if ("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Updater cancellations and errors only release the counter for pending URIs.
                    // No status change or broadcast is sent for them.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev413647.app941878.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev413647.app941878.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

}
