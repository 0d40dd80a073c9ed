package com.peldadex.developer.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's SHOUTcast-style status page, /7.html, whose body
 * is one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and the current song. A page that can't be read is reported through onMessage with the
 * stream URL, then the result is empty.
 */
public class StreamTask extends TrackInfoTask<String, LoadResult> {

    /** Told on the main thread. */
    public interface LoadCallback {
        void onLoadResult(LoadResult result);

        void onMessage(String message, int messageType);
    }

    /** The status page could not be fetched. */
    public static final int MESSAGE_UNREADABLE = -1;
    /** The page held no status line. */
    public static final int MESSAGE_NOT_A_STATUS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String streamUrl;
    /**
     * Zero means success. Set on the background thread and read in onPostExecute, which AsyncTask
     * orders after it.
     */
    private int failure;

    public StreamTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            // Same scheme, host and port as the stream, and a port of -1 keeps the scheme's
            // default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // These servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each limit is 10 s, one for connecting and one for every read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // ISO-8859-1 maps each byte to one char, so any body decodes.
                page = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            failure = MESSAGE_UNREADABLE;
            return LoadResult.empty();
        }
        Matcher body = BODY.matcher(page);
        // A limit of 7 keeps commas in the song title, e.g. "12,1,40,100,9,128,A, B" gives the
        // title "A, B". No body gives no fields.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamName = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (RuntimeException e) {
            failure = MESSAGE_NOT_A_STATUS_PAGE;
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (failure != 0) {
            // The message is the stream URL, and its type tells which failure happened.
            callback.onMessage(streamUrl, failure);
        }
        // Always called, with an empty result after any failure.
        callback.onLoadResult(result);
    }
}
