/*
 * Saves run one at a time on the IntentService worker thread. onHandleIntent looks up the map by
 * the file-name extra, writes it with a fresh CacheTransfer as its cancel token, and broadcasts
 * the outcome. onStartCommand moves the service into the foreground before each request is queued.
 * onDestroy cancels a write still in progress through the shared transfer field.
 */
package com.peldadex.developer.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache map, found in AudioCacheService's registry by its file name, to that file, and
 * answers each request once: SAVED, CANCELLED or ERROR by local broadcast with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.peldadex.dev784404.app13292272.";

    /**
     * Volatile because the worker thread sets and clears it while onDestroy reads it on the main
     * thread.
     */
    private volatile Cancellable transfer;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it shows the saving notification at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_cache_save_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancellable running = transfer;
        if (running != null) {
            running.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name or when the write throws.
        String result = "ERROR";
        if (map != null) {
            transfer = new CacheTransfer();
            try {
                map.writeFile(this, filename, transfer);
                // writeFile returns without throwing when cancelled, so the token is checked
                // afterwards to tell a cancel from a finished save.
                result = transfer.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            transfer = null;
        }
        // The action ends in the result, so a listener registers for each outcome separately; the
        // file-name extra lets it match the answer to its request.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
