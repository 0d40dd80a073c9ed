package com.peldadex.developer.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress as it goes.
 */
public final class DownloadUtils {

    /** Follows a download; reportProgress returns true to stop it. */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        boolean reportProgress(long bytesDownloaded);

        int getChunkSize();
    }

    private DownloadUtils() {
    }

    /**
     * Sends the Accept header and refuses an error status or a response of an unacceptable MIME
     * type, such as an HTML page in place of audio. Returns early when the callback says stop.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg"; with no Content-Type the value is "",
            // which the set can also refuse.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // With a chunk size of 65536 and full 8192-byte reads, progress is reported
                    // every 8 reads; a size of 0 reports after every read.
                    if (downloaded - reported >= callback.getChunkSize()) {
                        reported = downloaded;
                        // A stop request returns at once, skipping the final report.
                        if (callback.reportProgress(downloaded)) {
                            return;
                        }
                    }
                }
                // Always reports the final count, even when it is below a chunk.
                callback.reportProgress(downloaded);
            }
        } finally {
            // The finally block disconnects on every path, including the thrown errors and the
            // early return.
            connection.disconnect();
        }
    }
}
