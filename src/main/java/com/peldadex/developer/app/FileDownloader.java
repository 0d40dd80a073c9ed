/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage to
 * in-process listeners by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. Cancel requests are examined in onStartCommand on the main thread before they are
 * queued. A cancel can reach the running download through the volatile cancelled flag and the
 * current ProgressListener, or be recorded in cancelledUris so that a later queued request for
 * that URI is skipped. A Wi-Fi lock is held only while a transfer is running.
 */
package com.peldadex.developer.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * Set from the main thread by cancel requests or onDestroy, read by the worker after the
     * transfer, and reset at the start of each request.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled are written by the worker so
     * onStartCommand can match cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /** URLs whose download was cancelled while it waited in the queue. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The listener of the latest download; onStartCommand and onDestroy set its own flag so the
     * running transfer sees the cancel at its next progress report.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Per-download callback that turns byte counts into PROGRESS broadcasts and answers each
     * report with whether the download has been cancelled.
     */
    final class ProgressListener implements DownloadUtils.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long bytesDownloaded) {
            // Once cancelled, no further PROGRESS broadcasts are sent and every call returns true.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }

            return cancelled;
        }

        // Report progress every 5% of the total size, but at least every 2 MB
        @Override
        public final int getChunkSize() {
            // Example: a 100 MB total gives 5 MB chunks because 5% wins; a 10 MB total gives 512
            // KB, so the 2 MB floor is used; a total still at 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2*1024*1024);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags the in-flight download so it ends at its next progress
        // report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued intent has nothing left to do.
        if ("com.peldadex.dev784404.app13292272.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        File toFile = null;
        // The flag is per request, so a cancel aimed at the previous download cannot stop this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
        // A missing timestamp reads as 0, which switches off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.peldadex.dev784404.app13292272.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypesArray = intent.getStringArrayListExtra("com.peldadex.dev784404.app13292272.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; with false an existing target is returned without fetching
        // anything.
        boolean overwrite = intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.OVERWRITE", true);

        // A download cancelled while it waited in the queue is reported without starting.
        if (fromUri != null && cancelledUris.remove(fromUri)) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // downloadFile sends DOWNLOADING and PROGRESS itself, and on an IOException sends
            // ERROR and returns null, so nothing more is sent here.
            toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypesArray, overwrite, intent);

            // Cancellation is checked before the result, so an interrupted transfer is reported as
            // CANCELLED rather than DOWNLOADED.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (toFile != null) {
                sendDownloadedBroadcast(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Each broadcast copies the request's extras first and then sets FROM_URI and its own fields,
     * so receivers can match the event to their request and the later puts override same-named
     * caller extras.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long bytesDownloaded, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.PROGRESS_BYTES", bytesDownloaded);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.peldadex.dev784404.app13292272.FileDownloader.action.CANCEL")) {
                    String from = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.peldadex.dev784404.app13292272.extra.TIMESTAMP", 0);
                    boolean canCancel = true;

                    // A cancel request older than the current download does not apply to it
                    if (timestamp != 0l && this.timestamp != 0l) {
                        // Example: a download started with timestamp 1000 can be cancelled by a
                        // request stamped 1000 or later, but not by one stamped 900.
                        canCancel = (timestamp >= this.timestamp);
                    }

                    // A null FROM_URI cancels whatever is running; an empty one never matches;
                    // otherwise it must equal the current URI and pass the timestamp check.
                    // The running download reports CANCELLED itself when it stops, and the downloads
                    // queued behind it still run.
                    if (from == null || (from.length() > 0 && from.equals(fromUri) && canCancel)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    } else if (from.length() > 0) {
                        // Non-matching URIs, including a stale cancel for the running URI, are
                        // remembered, and the next queued request for that URI is then reported as
                        // CANCELLED without starting.
                        cancelledUris.add(from);
                    }
                }
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File myFile = new File(toPath);

            if (myFile.isDirectory()) {
                // A directory target takes its file name from the URL.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                myFile = new File(myFile, filename);
            }

            // With overwrite off, an existing file counts as done: no lock is taken and no
            // broadcast is sent here, and onHandleIntent then reports DOWNLOADED.
            if (!overwrite && myFile.exists()) {
                result = myFile;
            } else {
                // Disable Sleep On Wi-Fi

                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // Devices that refuse the lock still download, just without it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFile = myFile.getAbsolutePath();

                    sendDownloadingBroadcast(fromUri, toFile, originalIntent);

                    // The listener gets a copy of the request intent for its PROGRESS broadcasts;
                    // the field is replaced for each download.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

                    // Blocks the worker thread until the transfer ends; result is set only if no
                    // IOException is thrown.
                    DownloadUtils.download(fromUri, myFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = myFile;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendErrorBroadcast(fromUri, ex.getMessage(), originalIntent);
                } finally {

                    // End of Sleep On Wi-Fi check

                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }
}
