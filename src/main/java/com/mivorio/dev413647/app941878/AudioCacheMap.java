package com.mivorio.dev413647.app941878;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Map from an audio URI to its cache entry. The files lie in one directory, shared by every map.
 * The saver, loader and updater services keep a map in a private file through write and read.
 */
public class AudioCacheMap {
    /**
     * Hears of each file that merge deletes
     */
    public interface DeleteListener {
        void onDeleted(String file, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's entries. Where both hold a URI at different paths, the downloaded
     * entry is kept (this map's when both are), and the other entry's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : others.entrySet()) {
            String uri = e.getKey();
            CacheItem theirs = e.getValue();
            CacheItem dropped;
            String kept;
            synchronized (this) {
                CacheItem ours = items.get(uri);
                if (ours == null || (!ours.downloaded && theirs.downloaded)) {
                    items.put(uri, theirs);
                    dropped = ours;
                } else {
                    dropped = theirs;
                }
                kept = items.get(uri).filename;
            }
            if (dropped != null && !dropped.filename.isEmpty() && !dropped.filename.equals(kept)) {
                File f = new File(getDirectory(), dropped.filename);
                if (f.exists()) {
                    boolean deleted = f.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(uri, f.getPath(), deleted);
                    }
                }
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && !item.filename.isEmpty() ? new File(getDirectory(), item.filename).getPath() : "";
    }

    /**
     * The app's cache directory, which the platform gives as java.io.tmpdir
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file name from the URI's last segment that no entry and no file of the directory uses
     */
    public synchronized String createFilename(String uri) {
        String base = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty()) {
            base = "audio";
        }
        String name = base;
        for (int i = 1; isUsed(name); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename)) {
                return true;
            }
        }
        return new File(getDirectory(), name).exists();
    }

    public synchronized void setFilename(String uri, String filename) {
        item(uri).filename = filename;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes each entry's URI, file name and downloaded flag
     */
    public synchronized void write(DataOutputStream dos) throws IOException {
        dos.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            dos.writeUTF(e.getKey());
            dos.writeUTF(e.getValue().filename);
            dos.writeBoolean(e.getValue().downloaded);
        }
    }

    public synchronized void read(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        if (count < 0) {
            throw new IOException("Bad entry count " + count);
        }
        for (int i = 0; i < count; i++) {
            CacheItem item = item(dis.readUTF());
            item.filename = dis.readUTF();
            item.downloaded = dis.readBoolean();
        }
    }
}
