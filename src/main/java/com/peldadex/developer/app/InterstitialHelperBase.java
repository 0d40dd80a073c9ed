package com.peldadex.developer.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An ad network's full-screen ad. While one shows, the audio service is asked to pause; the pause
 * receiver records the track it paused, so that track can play on when the ad closes.
 */
public abstract class InterstitialHelperBase {
    LocalBroadcastManager broadcastManager;
    /** The screen the ad shows over. */
    Activity currentActivity;
    boolean audioServiceExists;
    /** Set while a pause was asked for and its PAUSED broadcast has not come yet. */
    boolean audioPausePending;
    /** The track the ad paused. */
    AudioItem currentAudioItem;
    private BroadcastReceiver pauseReceiver;

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean isEnabled();

    /** Shows a loaded ad; false when nothing was shown. */
    protected abstract boolean show(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean isLoaded();

    protected abstract void release();

    public String getNetworkName() {
        return "";
    }

    void registerPauseReceiver() {
        // Does nothing when a receiver is already registered or there is no manager to register it
        // with.
        if (pauseReceiver != null || broadcastManager == null) {
            return;
        }
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first Paused broadcast after a pause request is recorded; any later one
                // leaves currentAudioItem as it is.
                if (audioPausePending && AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    currentAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                    audioPausePending = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // An intent filter matches only when the filter lists every category the intent carries,
        // so this lets broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    void unregisterPauseReceiver() {
        if (pauseReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
        // Cleared even with no manager, so registerPauseReceiver can register a new receiver
        // later.
        pauseReceiver = null;
    }

    /** Called when an ad could not be loaded; the next load tries again. */
    void onInterstitialFailedToLoad() {
    }

    /** Called when a shown ad has closed. */
    void onInterstitialClosed() {
    }
}
