/*
 * Exercises three AsyncTasks that look up track information, each reporting through a callback:
 * StreamTask reads a live stream's status page, and MetadataTask and AssetUrlTask read media tags.
 * Before each test a JDK HttpServer on a loopback port chosen by the system serves one page at
 * /7.html, so when a task is given base + "/live", the expected figures can only come from that
 * page. await blocks on the task's result and then idles the main looper, so callbacks posted
 * there have run. The callbacks append to answers in call order and note whether they ran on the
 * main thread.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The track info lookups, with a status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds, in call order, LoadResults, "type message" strings from onMessage, and TrackInfo
     * objects or null.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Gets one entry per result callback only; onMessage records no thread.
     */
    private final List<Boolean> onMainThread = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which base then reads back; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Worked example of the expected parse: 5 current, 1 status, 9 peak, 100 maximum and 4
            // unique listeners, then 128 bitrate, then the stream name, which keeps its own comma,
            // so the name is everything after the sixth comma.
            byte[] page = "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>".getBytes();
            // The length is the exact byte count, so the response goes out with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Delay 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private final StreamTask.LoadCallback streamCallback = new StreamTask.LoadCallback() {
        @Override
        public void onLoadResult(LoadResult result) {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            answers.add(result);
        }

        @Override
        public void onMessage(String message, int messageType) {
            answers.add(messageType + " " + message);
        }
    };

    private final DetailsCallback detailsCallback = trackInfo -> {
        onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        answers.add(trackInfo);
    };

    /**
     * get blocks until the background work ends; onPostExecute is posted to the main looper, so
     * the callback runs only once that looper is idled.
     */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsALiveStreamsStatusPage() throws Exception {
        await(new StreamTask(streamCallback).execute(base + "/live"));
        LoadResult result = (LoadResult) answers.get(0);
        assertEquals(1, result.streamStatus);
        assertEquals(5, result.currentListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live", result.getStreamName());
        // The string [true] means exactly one result callback, and that it ran on the main thread.
        assertEquals("[true]", onMainThread.toString());
    }

    @Test
    public void aPageThatCannotBeReadIsReportedWithTheStreamUrl() throws Exception {
        // Nothing listens on port 1 here, so reading the page fails.
        await(new StreamTask(streamCallback).execute("http://127.0.0.1:1/live"));
        assertEquals(StreamTask.MESSAGE_UNREADABLE + " http://127.0.0.1:1/live", answers.get(0));
        // assertSame expects empty() to hand back one shared instance, delivered after the
        // message.
        assertSame(LoadResult.empty(), answers.get(1));
    }

    @Test
    public void aPageWithoutAStatusLineIsReportedToo() throws Exception {
        // This server answers with a page that is not a status page.
        server.removeContext("/7.html");
        // The old context is removed first because createContext throws IllegalArgumentException
        // for a path already in use.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not a status</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        await(new StreamTask(streamCallback).execute(base + "/live"));
        assertEquals(StreamTask.MESSAGE_NOT_A_STATUS_PAGE + " " + base + "/live", answers.get(0));
        assertSame(LoadResult.empty(), answers.get(1));
    }

    @Test
    public void readsTheTagsOfARemoteFile() throws Exception {
        String url = base + "/evening.mp3";
        // The shadow keys its fake tags by data source; here the key is the same URL string the
        // task is given.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        await(new MetadataTask(detailsCallback).execute(url));
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("The Band", info.artist);
        assertEquals("Dusk", info.album);
        assertEquals("1999", info.year);
        assertEquals("[true]", onMainThread.toString());
    }

    @Test
    public void readsTheTagsOfAPackagedAssetAndNothingForAnUnreadableFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
        // This key is found only if the retriever is given this same descriptor, start offset and
        // length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        await(new AssetUrlTask(detailsCallback).execute(asset));
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("Tuning Fork", info.artist);
        // A tag that was never registered is expected as an empty string, not null.
        assertEquals("", info.album);

        // Any retriever set to this path throws, which makes the file unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"), new IllegalArgumentException());
        await(new MetadataTask(detailsCallback).execute("/no/such.mp3"));
        // The failure is expected to reach the callback as a null TrackInfo, still on the main
        // thread.
        assertNull(answers.get(1));
        assertTrue(onMainThread.get(1));
    }
}
