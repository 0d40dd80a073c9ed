/*
 * Exercises AudioCacheService and its helpers FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater under Robolectric. The tracks come from a local HttpServer that serves
 * TRACK under /audio/. Each test switches the service to a cache file, then requests downloads,
 * cancels, deletes or merges. It checks the outcome through the broadcasts recorded in broadcasts,
 * the item states and the files on disk. The Host made in setUp is given the service classes and
 * the controller, and host.run() is called after a request and before its results are checked.
 * Some tests build a worker service by hand from the next started intent and run it on a thread of
 * their own, to reach states that need exact timing: a download held open by slow.mp3, a load
 * waiting on a lock, or a write waiting on a named pipe.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs, through the real services, with tracks served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix prepended to every action, extra and broadcast name built here, so an intent only
     * reaches the services if the whole name matches.
     */
    private static final String P = "com.peldadex.dev784404.app13292272.";
    /**
     * Body served for every found track; downloads are compared with it byte for byte, so it only
     * has to be stable, not playable.
     */
    private static final byte[] TRACK = "ID3 not really audio, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    /**
     * Holds back any request for slow.mp3 until counted down, which lets a test cancel a download
     * that is still in flight.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Built over the services under test; host.run() is called after each request and before the
     * assertions on its outcome.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("slow.mp3")) {
                try {
                    // The wait is bounded at ten seconds, so a test that never releases still gets
                    // a reply.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared; the handler then goes on to
                    // send its reply.
                    Thread.currentThread().interrupt();
                }
            }
            // Only paths ending in missing.mp3 fail; every other name, slow.mp3 included, gets
            // TRACK.
            boolean found = !exchange.getRequestURI().getPath().endsWith("missing.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, as the 404 has none; a 200
            // declares exactly TRACK.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            // Closing the body stream ends the exchange, for the 404 as well as the 200.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(TRACK);
                }
            }
        });
        server.start();
        // Each test appends a file name such as evening.mp3 to this base.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";

        // Records the four cache broadcasts in the order sent; lastBroadcast reads only the
        // newest.
        broadcasts = Host.listen(app, P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.LOADED");
        // create() runs onCreate but no start command; the tests call the service's methods
        // directly on cache.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        host = new Host(app, AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class).with(controller);
    }

    @After
    public void tearDown() {
        // Frees any handler still held by slow.mp3, so no server thread stays blocked on the latch
        // after the test.
        release.countDown();
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Intent command(String action, String url) {
        // Builds an explicit intent for AudioCacheService; for example, DOWNLOAD becomes P +
        // "AudioCache.action.DOWNLOAD", with the url under the FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the text after the last dot, so P + "AudioCache.broadcast.ERROR" gives "ERROR";
        // with no broadcast yet, get(-1) throws IndexOutOfBoundsException.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void aTrackDownloadedBeforeBindingIsCachedAndAutoplayed() throws Exception {
        String url = base + "evening.mp3";
        // The play intent that the autoplay PendingIntent carries; request code 7 only keys that
        // PendingIntent.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        // A screen that is not bound yet starts the download as a command.
        app.startService(command("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE)));
        // Then it binds and switches to the shared cache file, as the screens do.
        cache.switchCacheFile("audio_cache.dat");
        host.run();

        // DOWNLOADED must be the newest broadcast, so no error came after it.
        assertEquals("DOWNLOADED", lastBroadcast());
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // The file that getFilePath names holds exactly the served bytes.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        // The autoplay PendingIntent was sent, and the first intent in host.others carries
        // AudioService's play action.
        assertEquals(AudioService.ACTION_PLAY, host.others.get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Once nothing is downloading, the cache was saved, and a new service loads it back.
        ServiceController<AudioCacheService> again = Robolectric.buildService(AudioCacheService.class).create();
        // Puts null under audio_cache.dat before the new service switches to it, so its isCached
        // answer has to come from what the loader reads.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        again.get().switchCacheFile("audio_cache.dat");
        // Only AudioCacheLoader is run here, so the answer rests on the file saved after the first
        // download.
        new Host(app, AudioCacheLoader.class).run();
        assertTrue(again.get().isCached(url));
    }

    @Test
    public void aFailedDownloadIsAnErrorAndLeavesNoNotification() throws Exception {
        cache.switchCacheFile("audio_cache.dat");
        String url = base + "missing.mp3";
        // downloadItem answers true when it accepts a request, even one whose fetch will fail.
        assertTrue(cache.downloadItem(url));
        host.run();
        assertEquals("ERROR", lastBroadcast());
        // The ERROR broadcast carries the HTTP status in its message and the url under FILE.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(url, broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        // An item in ERROR does not count as cached.
        assertFalse(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anAlreadyCachedTrackIsNotFetchedAgain() throws Exception {
        cache.switchCacheFile("audio_cache.dat");
        String url = base + "evening.mp3";
        cache.downloadItem(url);
        host.run();
        // A second request for a cached url also answers true, but it moves the item to READY
        // instead of fetching again.
        assertTrue(cache.downloadItem(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        // Nothing was started, so the foreground notification stays down.
        assertEquals(null, shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** The downloader that the cache service asks to fetch the url, not yet run. */
    private IntentServiceController<FileDownloader> requestDownload(String url) throws Exception {
        // The host is run before the request, so the downloader built below comes from the intent
        // that downloadItem starts.
        cache.switchCacheFile("audio_cache.dat");
        host.run();
        cache.downloadItem(url);
        // getNextStartedService takes that intent off the queue, and create() handles nothing, so
        // the caller decides when and on which thread the fetch runs.
        return Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
    }

    private void assertCancelled(String url) {
        // A cancelled item stays in the map as CANCELLED, is not cached, and leaves the foreground
        // notification down.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        String url = base + "slow.mp3";
        IntentServiceController<FileDownloader> downloader = requestDownload(url);
        Intent fetch = downloader.getIntent();
        // onHandleIntent runs on its own thread because the fetch of slow.mp3 blocks until
        // release, which keeps the test thread free to deliver the cancel.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(fetch));
        worker.start();
        // Marks the item as downloading, so cancelDownload treats it as a running download.
        cache.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // The cancel intent that cancelDownload started for the downloader.
        Intent cancel = shadowOf(app).getNextStartedService();
        // Polls up to 100 times at 20 ms, about two seconds, until the worker has stored the url
        // in fromUri; the cancel then reaches a fetch already underway rather than a queued one.
        for (int i = 0; i < 100 && !url.equals(fieldFromUri(downloader.get())); i++) {
            Thread.sleep(20);
        }
        // Delivered straight to the downloader with start id 2 while its worker is still blocked.
        downloader.get().onStartCommand(cancel, 0, 2);
        // Lets the server answer, so the blocked fetch returns and the worker can end.
        release.countDown();
        // Waits up to ten seconds for the worker to finish.
        worker.join(10000);
        // Runs whatever is still queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertCancelled(url);
    }

    @Test
    public void aDownloadCancelledWhileQueuedIsNeverFetched() throws Exception {
        String url = base + "evening.mp3";
        IntentServiceController<FileDownloader> downloader = requestDownload(url);
        // Here the cancel arrives before the downloader has handled its fetch intent.
        cache.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // handleIntent now handles the queued fetch after the cancel, and no file may appear from
        // it.
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertCancelled(url);
    }

    private static String fieldFromUri(FileDownloader downloader) throws Exception {
        // Reads the downloader's private fromUri by reflection; the polling loop uses it to tell
        // when the fetch has begun.
        java.lang.reflect.Field field = FileDownloader.class.getDeclaredField("fromUri");
        field.setAccessible(true);
        return (String) field.get(downloader);
    }

    /** Downloads a track, then gives the cache service the DELETE command for it. */
    private String downloadThenDelete() throws Exception {
        cache.switchCacheFile("audio_cache.dat");
        String url = base + "evening.mp3";
        cache.downloadItem(url);
        host.run();
        // Sends DELETE through onStartCommand with start id 3; the delete itself runs in the
        // background.
        controller.withIntent(command("DELETE", url)).startCommand(0, 3);
        return url;
    }

    /** Waits for the delete, which runs in the background, to report DELETED. */
    private void awaitDeleted() throws Exception {
        // Up to 100 polls at 20 ms, idling the main looper each time so a broadcast posted from
        // the background reaches broadcasts.
        for (int i = 0; i < 100 && !"DELETED".equals(lastBroadcast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if DELETED did not arrive within about two seconds.
        assertEquals("DELETED", lastBroadcast());
    }

    @Test
    public void aCachedTrackIsDeleted() throws Exception {
        String url = downloadThenDelete();
        awaitDeleted();
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isCached(url));
        // Deleting the file keeps the item in the map as READY, but it is no longer cached.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void aTrackDeletedAsTheServiceStopsIsStillMarkedGone() throws Exception {
        String url = downloadThenDelete();
        // The service is destroyed while its delete may still be running.
        controller.destroy();
        awaitDeleted();
        // Checked on the map kept under the file name, since the destroyed service is not asked.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
    }

    /** Makes the file a named pipe, which a read or write of it waits on until its other end opens. */
    private static File pipe(File file) throws Exception {
        // mkfifo needs the parent folder to exist.
        file.getParentFile().mkdirs();
        // Runs the host machine's mkfifo command and fails the test unless it exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Runs the work on a thread of its own until that thread is inside the named method. */
    private static FutureTask<Void> runUntilIn(String method, Runnable work) throws Exception {
        // FutureTask lets the caller wait for the work with a timeout and get back any exception
        // it threw.
        FutureTask<Void> task = new FutureTask<>(work, null);
        Thread worker = new Thread(task);
        worker.start();
        // Samples the worker's stack every 10 ms, up to 500 times or about five seconds, until a
        // frame has the method's name; it returns even if that never happens.
        for (int i = 0; i < 500 && Arrays.stream(worker.getStackTrace()).noneMatch(f -> f.getMethodName().equals(method)); i++) {
            Thread.sleep(10);
        }
        return task;
    }

    @Test
    public void aLoaderAnswersACancelAndALoadStoppedWithTheService() throws Exception {
        // A separate listener for the loader's own broadcasts, kept in order.
        List<Intent> loader = Host.listen(app, P + "AudioCacheLoader.broadcast.CANCELLED", P + "AudioCacheLoader.broadcast.ERROR");
        // The cancel that reaches the worker with nothing to load is an error, not a crash.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(P + "AudioCacheLoader.action.CANCEL")).create().handleIntent();

        // A cache file holding only "[]", for the second loader to read.
        Files.write(app.getFileStreamPath("held.dat").toPath(), "[]".getBytes());
        IntentServiceController<AudioCacheLoader> load = Robolectric.buildIntentService(AudioCacheLoader.class,
                new Intent().putExtra(P + "extra.FILENAME", "held.dat")).create();
        // The load waits on the lock of the service's files folder while the service stops.
        Field folderLock = load.get().getBaseContext().getClass().getDeclaredField("mFilesDirLock");
        folderLock.setAccessible(true);
        FutureTask<Void> worker;
        // While this thread holds the lock, the worker starts and waits inside load, and the
        // service is destroyed; leaving the block lets the load go on after the stop.
        synchronized (folderLock.get(load.get().getBaseContext())) {
            worker = runUntilIn("load", () -> load.get().onHandleIntent(load.getIntent()));
            load.destroy();
        }
        // Rethrows anything the worker threw, or times out after ten seconds.
        worker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast answers the lone cancel, and the second answers the load stopped
        // with the service.
        assertEquals(P + "AudioCacheLoader.broadcast.ERROR", loader.get(0).getAction());
        assertEquals(P + "AudioCacheLoader.broadcast.CANCELLED", loader.get(1).getAction());
    }

    @Test
    public void anUpdaterStoppedWhileWritingEndsCancelled() throws Exception {
        List<Intent> updater = Host.listen(app, P + "AudioCacheUpdater.broadcast.CANCELLED", P + "AudioCacheUpdater.broadcast.SAVED");
        // The updater's part file next to other.dat is made a named pipe, so the write blocks on
        // opening it.
        File part = pipe(new File(app.getFileStreamPath("other.dat").getPath() + ".part"));
        IntentServiceController<AudioCacheUpdater> update = Robolectric.buildIntentService(AudioCacheUpdater.class,
                new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                        .putExtra(P + "extra.KEY", base + "evening.mp3").putExtra(P + "extra.PATH", "/cache/evening.mp3")).create();
        // Returns once the worker is inside writeFile, where it is blocked on the pipe.
        FutureTask<Void> worker = runUntilIn("writeFile", () -> update.get().onHandleIntent(update.getIntent()));
        // Stops the service while the write is blocked.
        update.destroy();
        // Opening the pipe's other end lets the write go on; the reader stays open until the
        // worker is done.
        try (RandomAccessFile reader = new RandomAccessFile(part, "rw")) {
            worker.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast arrives, CANCELLED, with no SAVED after it.
        assertEquals(1, updater.size());
        assertEquals(P + "AudioCacheUpdater.broadcast.CANCELLED", updater.get(0).getAction());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() throws Exception {
        // Mode 0 is MODE_PRIVATE; TO_PATH names this folder rather than a file.
        File folder = app.getDir("downloads", 0);
        Robolectric.buildIntentService(FileDownloader.class, new Intent().putExtra(P + "extra.FROM_URI", base + "evening.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath())).create().handleIntent();
        // The file inside the folder takes the last segment of the url's path.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(folder, "evening.mp3").toPath()));
    }

    @Test
    public void aScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // A map saved as a screen's own cache file, with one finished item at a url the local
        // server never serves.
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        screenMap.setItemComplete("http://127.0.0.1/old.mp3", true);
        screenMap.writeFile(app, "Screen_cache.dat", new CacheTransfer());

        cache.switchCacheFile("audio_cache.dat");
        cache.downloadItem(base + "evening.mp3");
        host.run();
        // The merge comes after the shared file already holds evening.mp3, so both entries must
        // survive it.
        cache.mergeAndDelete("Screen_cache.dat");
        host.run();

        assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(cache.isCached(base + "evening.mp3"));
        // Deletion runs in the background; this polls for up to about two seconds, idling the main
        // looper each time.
        for (int i = 0; i < 100 && app.getFileStreamPath("Screen_cache.dat").exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("Screen_cache.dat").exists());
        // A merged file is never asked for again.
        cache.mergeAndDelete("Screen_cache.dat");
        // A second merge of the same name starts no service.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadFinishingAfterASwitchUpdatesItsOwnFileThroughTheUpdater() throws Exception {
        cache.switchCacheFile("first.dat");
        host.run();
        String url = base + "evening.mp3";
        cache.downloadItem(url);
        // The fetch intent is taken off the queue and held, so it runs only after the switch
        // below.
        Intent fetch = shadowOf(app).getNextStartedService();
        cache.switchCacheFile("second.dat");
        host.run();
        // The download now finishes while second.dat is the current file.
        app.startService(fetch);
        host.run();

        assertEquals("DOWNLOADED", lastBroadcast());
        // The item never enters second.dat's map.
        assertFalse(cache.hasItem(url));
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        // Reads first.dat straight from disk, the file the download was requested under.
        first.load(app, "first.dat", new CacheTransfer());
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItemStatus(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
