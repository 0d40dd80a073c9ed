package com.peldadex.developer.app;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloading tracks into the cache, deleting them, and
 * reading and updating the record of each track, in one of several cache files.
 */
public interface AudioCacheManager {

    /** Told of each change of a track's state. */
    interface StatusListener {
        /**
         * key is the track's URL, the key the cache map uses.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemProgress(String key, int progress);

    void setItemProgressWithStatus(String key, int progress, CacheItem.CacheState state);

    void setItemComplete(String key, boolean success);

    void setItemStatus(String key, CacheItem.CacheState state);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    void mergeAndDelete(String filename);

    void switchCacheFile(String filename);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    /**
     * In AudioCacheMap, hasItem means a record exists; isCached also requires that the download
     * finished.
     */
    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String filename);
}
