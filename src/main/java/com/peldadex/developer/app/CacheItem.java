package com.peldadex.developer.app;

/**
 * The audio cache's record of one track, keyed by its URL: the name of its file in the cache
 * directory, whether that file is complete, what is happening to the track, and the playback
 * position to resume at.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every caller gets this same instance, so its fields must never be changed.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    public String fileName = "";
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /**
     * The cache code decides what the value means; nothing here limits its range.
     */
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /** The record of a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
