package com.mivorio.dev413647.app941878;

/**
 * One entry of an AudioCacheMap: the file name in the map's directory, whether it is downloaded,
 * its status and its download progress
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filename = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
