/*
 * Runs ScreenTest's shared checks on this screen with its own tracks. Its stream row is titled
 * Morning Radio and its remote row Morning, and a remote file's album tag shows in track info. A
 * stream whose status page failed is not asked again, and the last test reuses the shared
 * shuffle-and-refresh check.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** What the screen Audioplayer_1620224643_eff0d9562a does differently from the first one. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1620224643_eff0d9562aTest extends ScreenTest<Audioplayer_1620224643_eff0d9562a> {
    public Audioplayer_1620224643_eff0d9562aTest() {
        super(Audioplayer_1620224643_eff0d9562a.class);
    }

    @Test
    public void itsOwnTracksShowAndATappedRowPlays() throws Exception {
        assertEquals("Morning Radio", ((TextView) list().getChildAt(STREAM).findViewById(R.id.title)).getText().toString());
        tapRow(REMOTE);
        assertTrue(audio().isPlaying());
        assertEquals("Morning", text(R.id.track_title));
        // The playlist it plays is keyed by the screen's class name.
        assertEquals(Audioplayer_1620224643_eff0d9562a.class.getName(), audio().getPlaylist().id);
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // The tag is registered for the exact url the remote row uses, so the lookup finds it.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/audio/morning.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunrise");
        contextItem(6, REMOTE);
        assertEquals("Morning", awaitTrackInfo(R.id.title_text).getText().toString());
        assertEquals("Sunrise", awaitTrackInfo(R.id.album_text).getText().toString());
    }

    @Test
    public void aLiveStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        contextItem(6, STREAM);
        assertEquals("Morning Radio", awaitTrackInfo(R.id.title_text).getText().toString());
        // lastBadHtml keeps the url of the status page that failed.
        assertEquals("http://127.0.0.1:8089/live", screen.lastBadHtml);

        // A status is now served, but the screen must not fetch it.
        serveStreamStatus("3,1,5,50,2,64,Wake Up");
        contextItem(6, STREAM);
        shadowOf(Looper.getMainLooper()).idle();
        // statusRequests counts requests the status page received, and there were none.
        assertEquals(0, statusRequests);
        // No track info task was started either.
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void afterShuffleAndRefreshTheRowsFollowThePlaylist() throws Exception {
        shuffleThenRefreshFollowsTheRows();
    }
}
