/*
 * Loads and shows one AdMob interstitial at a time for the shared interstitial base class, and
 * pauses any app audio while the ad is on screen. loadInterstitial builds an AdRequest with test
 * devices, plus a non-personalized flag when the application disallows personalized ads, then
 * creates a fresh InterstitialAd with a listener and starts loading it. show displays the ad only
 * once it reports loaded. State is shared with the base class: show sets currentActivity, the
 * pause receiver and audioPausePending, and the listener's onAdClosed reads them to resume audio
 * and then clears them. The listener drops interstitialAd on a failed load or on close, so a later
 * loadInterstitial call starts a new ad.
 */
package com.peldadex.developer.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AdMob Interstitial Helper - handles the display of interstitial ads from AdMob.
 *
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /**
     * Ad unit given to every InterstitialAd this helper creates; it is set once, in the
     * constructor.
     */
    String adUnitId;
    /**
     * Current ad, or null before the first load, after a failed load, after close and after
     * release; each new load replaces it.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getNetworkName() {
        // The same key that isEnabled looks up in EnabledNetworks.
        return "admob";
    }

    @Override
    protected boolean loadInterstitial(Activity activity) {
        // A null activity is reported as success without loading anything.
        if (activity == null) return true;

        // A new request is skipped only while the current ad is still loading, so repeated calls
        // don't start overlapping loads; an ad that has already finished loading is replaced by
        // the new request.
        if (isEnabled() && (interstitialAd == null || !interstitialAd.isLoading())) {
            // The application context must be an AndromoApplication, or this cast throws
            // ClassCastException.
            AndromoApplication app = (AndromoApplication)activity.getApplicationContext();

            AdRequest.Builder builder = new AdRequest.Builder();
            String testingMode = "B3EEABB8EE11C2BE770B684D95219ECB";
            if (testingMode != null && testingMode.length() > 0) {
                builder.addTestDevice(testingMode);
            }

            // User Specified devices
            String testingDevices = "";
            // Registers the listed ids as test devices, in addition to the single id added above.
            builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
            if (!testingDevices.isEmpty()) {
                // Split into comma delimited array
                List<String> list = new ArrayList<>();
                if (!testingDevices.isEmpty()) {
                    list = Arrays.asList(testingDevices.split("\\s*,\\s*"));
                }
                builder = addTestDevices(builder, list);
            }

            // Respect the host app's opt-in for personalized ads
            if (!app.allowPersonalizedAds) {
                // The "npa" extra set to "1" asks AdMob for non-personalized ads; it is attached
                // as network extras for AdMobAdapter.
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = builder
                    .build();

            // The ad is built on the application context; the activity itself is held only in
            // currentActivity while an ad is being shown.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                    // Clearing the ad before notifying the base class lets the next
                    // loadInterstitial call pass its null check and request again.
                    interstitialAd = null;
                    onInterstitialFailedToLoad();
                }

                @Override
                public void onAdOpened() {
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                }

                @Override
                public void onAdClosed() {
                    // Dropping the closed ad means isLoaded and show report no ad until the next
                    // load.
                    interstitialAd = null;

                    // Resume audio playback if interstitial was playing audio
                    if (currentActivity != null && audioServiceExists) {
                        // The PAUSED listener is no longer needed once the ad is gone.
                        unregisterPauseReceiver();

                        // When an audio item is held, it is handed back to AudioService with the
                        // play-if-paused action and then cleared, so it is resumed only once;
                        // without one, audioPausePending is simply reset.
                        if (currentAudioItem != null) {
                            Intent intent = new Intent("com.peldadex.dev784404.app13292272.audio.action.PLAY_IF_PAUSED", null, currentActivity, AudioService.class);
                            intent.putExtra("com.peldadex.dev784404.app13292272.extra.AUDIO_ITEM", currentAudioItem);
                            currentActivity.startService(intent);
                            currentAudioItem = null;
                        } else {
                            audioPausePending = false;
                        }
                    }

                    // currentActivity is cleared before the base class is told the ad closed,
                    // which ends this show cycle.
                    currentActivity = null;
                    onInterstitialClosed();
                }
            });
            interstitialAd.loadAd(adRequest);
        }
        return true;
    }

    /**
     * Adds each id to the builder in list order and returns the same builder; a null builder or an
     * empty list is returned unchanged. The list itself must not be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> devices) {
        if (builder != null && !devices.isEmpty()) {
            for (int i = 0; i < devices.size(); i++) {
                builder.addTestDevice(devices.get(i));
            }
        }
        return builder;
    }

    @Override
    protected boolean isEnabled() {
        // A missing entry (null) counts as enabled, so AdMob stays on unless its state is
        // explicitly false.
        Boolean enabled = EnabledNetworks.getInstance().networkStates.get("admob");
        if (enabled == null) {
            return true;
        }
        return enabled;
    }

    @Override
    protected boolean show(final Activity activity) {
        // When disabled, the method returns false without touching any audio state.
        if (!isEnabled()) return false;

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // This bit handles the pause/resume of audio when interstitial is in use
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            currentActivity = activity;
            registerPauseReceiver();
            audioPausePending = true;

            // startService returns null when no service can be started, and that null is taken to
            // mean there is no audio to pause.
            audioServiceExists = activity.startService(new Intent("com.peldadex.dev784404.app13292272.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;

            // Without the service, the audio state is rolled back so that onAdClosed skips its
            // resume path; the ad is still shown.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                currentActivity = null;
                audioPausePending = false;
                unregisterPauseReceiver();
            }
            // End audio handling

            interstitialAd.show();

            return true;
        }
        return false;
    }

    @Override
    protected int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected boolean isLoaded() {
        // True only when an ad object exists and AdMob reports it loaded; an ad that is still
        // loading gives false.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected void release() {
        // Dropping the reference makes isLoaded and show report no ad until loadInterstitial runs
        // again.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

}
