/*
 * Keeps, for each key, whether its file is present, its status, its path and its download
 * progress, in a concurrent map that several threads may update. Setters create the entry on first
 * use through entry(), while getters never create one and fall back to an empty item or an empty
 * path. setFilePath schedules deletion of a replaced file and reports it to the delete listener,
 * and setStatus tells the status listener. write and read store the whole map in a versioned
 * binary layout used by the loader, saver and updater services.
 */
package com.torvevio.koria2019;

import android.net.Uri;
import android.os.Environment;

import com.torvevio.koria2019.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: CacheItems by track uri, written to and read from a cache file.
 */
public class AudioCacheMap {

    interface FileDeleteListener {
        void onFileDelete(String key, String path, boolean deleted);
    }

    /**
     * One shared instance without a delete listener; since the map is mutable, anything set on it
     * is seen by every holder.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Written first by write and required by read; a file of any other version is refused.
     */
    private static final int VERSION = 1;

    /**
     * Both listeners are copied to a local before use, so another thread can swap or clear them
     * between the null check and the call.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's entries, which replace this map's, except that an entry whose file is
     * available is not replaced by one whose file is not.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: mine is available, other's is not: mine is kept. Mine absent or
            // unavailable: other's replaces it. Both available: other's wins.
            if (mine == null || !mine.available || entry.getValue().available) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty path rather than null, which callers test with isEmpty.
        return (item != null) ? item.filename : "";
    }

    /** A new path leaves the entry unavailable; the file at the old path is deleted. */
    void setFilePath(String key, String path) {
        // Creates the entry if needed, so a path set on an unknown key adds an entry that is not
        // yet available.
        CacheItem item = entry(key);
        final String oldPath = item.filename;
        // The same path changes nothing, so recording it again keeps the file and its
        // availability.
        if (!oldPath.equals(path)) {
            item.filename = path;
            item.available = false;
            // An empty old path, or a file no longer on disk, is not deleted.
            if (oldPath.length() > 0 && new File(oldPath).exists()) {
                // The delete listener is read when the callback runs, not when the deletion
                // starts, so a listener set in between is still told.
                new FileDeleteTask(deleted -> {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDelete(key, oldPath, deleted);
                    }
                }).execute(oldPath);
            }
        }
    }

    boolean hasEntry(String key) {
        // Null is answered here because ConcurrentHashMap rejects null keys.
        return (key != null) && items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.available;
    }

    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // An unknown or null key gets a fresh empty item that is not put in the map, so changing
        // it leaves the map as it was.
        return (item != null) ? item : CacheItem.empty();
    }

    ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, ItemStatus status) {
        // The status is stored before the listener runs, so a listener reading getStatus sees the
        // new value; it runs on the caller's thread.
        entry(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress) {
        // Stored as given, with no range check and no listener call.
        entry(key).progress = progress;
    }

    void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    /** Folder of the downloaded files, on external storage. */
    String getDirectory() {
        // Built from the external storage root and the package's own data folder; nothing here
        // creates the folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.torvevio.koria2019/files/audio_cache";
    }

    /**
     * A path in getDirectory() named after the uri's last segment, with "-1", "-2"... before the
     * extension while a file or another entry already has that path.
     */
    String newFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as .ogg, whole and without an
        // extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = getDirectory() + "/" + name;
        // Both disk and entries are checked, so two downloads with the same file name get
        // different paths even before either file exists.
        for (int i = 1; new File(path).exists() || isPathUsed(path); i++) {
            path = getDirectory() + "/" + base + "-" + i + extension;
        }
        return path;
    }

    private boolean isPathUsed(String path) {
        // Scans every entry; a ConcurrentHashMap's values can be walked while other threads write.
        for (CacheItem item : items.values()) {
            if (path.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        // Copies the entries first so the count written matches the records written even if other
        // threads change the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            // Record layout is key, available, status name, file name, progress; read must take
            // the fields in this same order.
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.available);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filename);
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        // Entries are added to this map, overwriting equal keys; a count of zero or less reads no
        // records.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.available = in.readBoolean();
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader.load turns
            // into IOException.
            item.status = ItemStatus.valueOf(in.readUTF());
            item.filename = in.readUTF();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
