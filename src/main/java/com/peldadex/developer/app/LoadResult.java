package com.peldadex.developer.app;

/**
 * A live stream's status as its SHOUTcast-style status page gives it.
 */
public class LoadResult {
    /**
     * Shared by every caller and compared by identity, so its fields must not be set.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** 1 when the stream is up, 0 when its server is up without a source. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamName = "";

    /** The result of a lookup that gave nothing; compared by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song the stream is playing, or "". */
    public String getStreamName() {
        return streamName;
    }
}
