/*
 * Holds a track's artist, album and year; TrackInfoTask.readTags gives empty strings for missing
 * tags.
 */
package com.peldadex.developer.app;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
