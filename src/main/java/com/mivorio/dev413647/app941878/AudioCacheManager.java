/*
 * The operations AudioCacheService offers to clients, all keyed by an audio URI, plus a listener
 * for status changes.
 */
package com.mivorio.dev413647.app941878;

/**
 * What clients of the audio cache can ask of it
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    /**
     * The activity's long press returns this result, so true means the download was accepted.
     */
    boolean download(String uri);

    boolean deleteFromCache(String uri);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    void setKeep(String uri, boolean keep);

    void setStatus(String uri, CacheItem.Status status);

    void setProgress(String uri, int progress);
}
