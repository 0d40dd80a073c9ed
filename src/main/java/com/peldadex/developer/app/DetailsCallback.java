package com.peldadex.developer.app;

/**
 * Told on the main thread of the tags read from a track; null when none could be read.
 */
public interface DetailsCallback {
    /**
     * Implementations must accept null, which MetadataTask passes when the source cannot be
     * opened.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
