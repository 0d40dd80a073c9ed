/*
 * Exercises the interstitial around a screen built by ScreenTest, with host.run() standing in for
 * the host's work. Leaving the screen with back pauses playing audio under the ad, and playback
 * returns once time has passed. The ad container is gone when the banner helpers do nothing. A
 * helper whose load fails shows nothing and leaves playback and the screen unchanged.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The interstitial a screen shows as the user leaves it, over the Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialHelperTest extends ScreenTest<Audioplayer_1620229194_96f3be601b> {
    public AdMobInterstitialHelperTest() {
        super(Audioplayer_1620229194_96f3be601b.class);
    }

    @Test
    public void musicPausesWhileTheAdShowsAndPlaysOnWhenItCloses() throws Exception {
        // Starts playback first, so the pause and the resume can both be observed.
        tapRow(REMOTE);
        assertTrue(audio().isPlaying());
        screen.onBackPressed();
        host.run();
        assertTrue(screen.isFinishing());
        assertTrue(audio().isPaused());

        // Six seconds of main-looper time pass before the host runs again, and only then is
        // playback expected to be back on.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        host.run();
        assertTrue(audio().isPlaying());
    }

    @Test
    public void withTheNoOpBannerHelpersTheAdContainerTakesNoRoom() {
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void anAdThatFailsToLoadLeavesTheScreenAsItWas() throws Exception {
        tapRow(REMOTE);
        // This helper is loaded against the screen, and the test needs that load to fail.
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("");
        helper.loadInterstitial(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isLoaded());
        // show must refuse without an ad loaded, so nothing pauses and the screen stays open.
        assertFalse(helper.show(screen));
        host.run();
        assertTrue(audio().isPlaying());
        assertFalse(screen.isFinishing());
    }
}
