package com.peldadex.developer.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of the cached tracks, keyed by URL, as kept in one cache file. Past its capacity the
 * oldest record goes, and its file is deleted. Methods are synchronized: a saver writes the map on
 * its worker thread while the cache service changes it on the main thread.
 */
public class AudioCacheMap {

    /** Told when the map deletes a track's file itself. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: each record added goes over capacity and is evicted at once, so EMPTY never
     * holds a record.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order, not access order: "oldest" means first added, and neither reading a record
     * nor putting it again moves it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put; with capacity 3, adding a fourth key drops the first one
            // added.
            if (size() <= capacity) {
                return false;
            }
            // Only the evicted record's file is deleted; a record with no file name touches no
            // file and tells no listener.
            String path = pathOf(eldest.getValue());
            if (!path.isEmpty()) {
                File file = new File(path);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                // This runs inside put, which always happens under the map's lock, so the listener
                // must not wait on another thread that needs this map.
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Writing to an unknown key creates its record, which may evict the oldest one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Callers get copies, so they never change the map's records outside the lock.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.fileName = item.fileName;
        copy.complete = item.complete;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getCacheDirectory(), item.fileName).getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Whether the track's file has been downloaded whole. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    /** A copy of the track's record, or an empty record for a track the map does not hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of a track's file, given its URL or the file's name in the cache directory; "" when
     * there is none.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return pathOf(item);
        }
        // Only a bare file name is joined to the cache directory; null, "" or anything containing
        // "/" gives "".
        if (keyOrFileName == null || keyOrFileName.isEmpty() || keyOrFileName.contains("/")) {
            return "";
        }
        return new File(getCacheDirectory(), keyOrFileName).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The folder of the cached files, in the app's private storage. */
    public String getCacheDirectory() {
        Context context = AndromoApplication.getContext();
        // "" before the application has been created.
        return context != null ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
    }

    /**
     * A path in the cache directory for a track: its URL's last segment, after a hash of the whole
     * URL that keeps tracks of the same name apart.
     */
    public String createFilePath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setItemPath(String key, String path) {
        // Only the name is kept; pathOf rebuilds the path from the cache directory.
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setItemComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    /** The playback position to resume the track at. */
    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The listener is read once and called outside the lock, so it may call back into the map.
     */
    public void setItemStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Two separate locked steps: between them a reader can see the new progress with the old
     * state.
     */
    public void setItemProgressWithStatus(String key, int progress, CacheItem.CacheState state) {
        setItemProgress(key, progress);
        setItemStatus(key, state);
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(copy(item));
        }
        return copies;
    }

    /** Takes in the other map's records; where both hold a track, the other's record wins. */
    public void mergeCache(AudioCacheMap other) {
        // The other map is copied before this one is locked, so the two locks are never held
        // together and the maps share no record objects. Records put beyond capacity evict old
        // ones and delete their files.
        List<CacheItem> others = other.snapshot();
        synchronized (this) {
            for (CacheItem item : others) {
                items.put(item.key, item);
            }
        }
    }

    /**
     * Reads the records of a cache file in the app's private files; a missing file throws
     * FileNotFoundException. A cancel ends the read early.
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        JSONArray records;
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            records = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        List<CacheItem> loaded = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            // A cancel returns before any record is added, so a cancelled load leaves the map
            // unchanged.
            if (cancellable.isCancelled()) {
                return;
            }
            JSONObject record = records.optJSONObject(i);
            // One entry that is not an object fails the whole load.
            if (record == null) {
                throw new IOException(filename);
            }
            // Missing fields take defaults: key "", complete false, progress 0, state NONE. An
            // unknown state name fails the whole load.
            CacheItem item = new CacheItem(record.optString("key"));
            item.fileName = record.optString("fileName");
            item.complete = record.optBoolean("complete");
            try {
                item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = record.optInt("progress");
            loaded.add(item);
        }
        // Added in the file's order, which becomes the eviction order; keys the map already holds
        // keep their place.
        synchronized (this) {
            for (CacheItem item : loaded) {
                items.put(item.key, item);
            }
        }
    }

    /** Writes the records to a cache file in the app's private files, replacing it whole. */
    public void writeFile(Context context, String filename, Cancellable cancellable) throws IOException {
        JSONArray records = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                records.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                        .put("complete", item.complete).put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Checked once, before the file is touched, so a cancel leaves the old file as it was.
        if (cancellable.isCancelled()) {
            return;
        }
        File file = context.getFileStreamPath(filename);
        // Written under another name and then renamed, so the cache file is never seen half
        // written.
        File partial = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!partial.renameTo(file)) {
            throw new IOException(file.getPath());
        }
    }
}
