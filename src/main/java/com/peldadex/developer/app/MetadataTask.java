/*
 * Reads the tags of one track with MediaMetadataRetriever in doInBackground and hands the result
 * to the callback in onPostExecute. Only uris[0] is read, and any later argument is ignored.
 */
package com.peldadex.developer.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http URL.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final DetailsCallback callback;

    public MetadataTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isWebUrl(uris[0])) {
                // An http URL goes through the overload that takes a header map, passed here
                // empty.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        } catch (RuntimeException e) {
            // When the source cannot be set, the callback gets null, meaning no tags were read.
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
