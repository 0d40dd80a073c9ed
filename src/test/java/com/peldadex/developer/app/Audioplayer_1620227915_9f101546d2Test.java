/*
 * Runs ScreenTest's shared checks on this screen with its own tracks. Its stream row is titled
 * Night Radio, its remote row Night, and a remote file's year tag shows in track info. A stream
 * whose status page failed later shows only its title, with the status hidden and no request made.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** What the screen Audioplayer_1620227915_9f101546d2 does differently from the first one. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1620227915_9f101546d2Test extends ScreenTest<Audioplayer_1620227915_9f101546d2> {
    public Audioplayer_1620227915_9f101546d2Test() {
        super(Audioplayer_1620227915_9f101546d2.class);
    }

    @Test
    public void itsOwnTracksShowAndATappedRowPlays() throws Exception {
        assertEquals("Night Radio", ((TextView) list().getChildAt(STREAM).findViewById(R.id.title)).getText().toString());
        tapRow(REMOTE);
        assertTrue(audio().isPlaying());
        assertEquals("Night", text(R.id.track_title));
        // The playlist it plays is keyed by the screen's class name.
        assertEquals(Audioplayer_1620227915_9f101546d2.class.getName(), audio().getPlaylist().id);
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // The year tag is registered for the exact url the remote row uses.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/audio/night.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        contextItem(6, REMOTE);
        assertEquals("Night", awaitTrackInfo(R.id.title_text).getText().toString());
        assertEquals("2001", awaitTrackInfo(R.id.year_text).getText().toString());
    }

    @Test
    public void aLiveStreamWhoseStatusPageFailedShowsItsTitleOnlyWithoutAsking() throws Exception {
        contextItem(6, STREAM);
        awaitTrackInfo(R.id.title_text);
        // lastBadHtml keeps the url of the status page that failed.
        assertEquals("http://127.0.0.1:8089/live", screen.lastBadHtml);
        // removeDialog drops managed dialog 2, so a later showDialog with that id builds it again.
        screen.removeDialog(2);

        serveStreamStatus("3,1,5,50,2,64,Sleep");
        contextItem(6, STREAM);
        assertEquals("Night Radio", awaitTrackInfo(R.id.title_text).getText().toString());
        // The status view stays hidden because nothing was fetched.
        assertEquals(View.GONE, awaitTrackInfo(R.id.shoutcast_text).getVisibility());
        // The status page was not asked, even though it now answers.
        assertEquals(0, statusRequests);
    }

    @Test
    public void afterShuffleAndRefreshTheRowsFollowThePlaylist() throws Exception {
        shuffleThenRefreshFollowsTheRows();
    }
}
