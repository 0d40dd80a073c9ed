/*
 * Drives AudioService with start commands under Robolectric. It checks the playback state, track
 * moves by repeat mode, the state-change broadcasts, the conditional pause and play commands, and
 * a play request for a playlist that must be loaded first. ShadowMediaPlayer plays every track as
 * two seconds long, so moving the main looper's clock past 2000 ms ends a track. Most tests set a
 * playlist from PlaylistTest.threeTracks() and then send commands through the command helper,
 * which idles the main looper so their effects can be checked at once.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> stateChanges;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's media player plays every track for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Records each state-change broadcast in order; one test reads their EXTRA_STATE values.
        stateChanges = Host.listen(app, AudioService.BROADCAST_STATE_CHANGED);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * A negative index leaves EXTRA_TRACK_INDEX out, for commands that take none; the start id is
     * always 1.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idles the main looper so that whatever the command posted has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheTappedTrackThenMovesOnByTheRepeatMode() {
        Playlist playlist = PlaylistTest.threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("b.mp3", service.getTrackTitle());
        assertEquals(2000, service.getDuration());

        // 2100 ms passes the 2000 ms end; with ONE_TRACK the same index 1 starts again and the
        // service keeps playing.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the next track end moves playback to index 2.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
    }

    @Test
    public void pauseAndPlayResumeTheSameTrack() {
        service.setPlaylist(PlaylistTest.threeTracks());
        command(service.getPlayAction(), 1);
        AudioItem playing = service.getCurrentItem();
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The play button sends the playlist's current index.
        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertSame(playing, service.getCurrentItem());
        List<String> states = new ArrayList<>();
        for (Intent change : stateChanges) {
            states.add(change.getStringExtra(AudioService.EXTRA_STATE));
        }
        // The first play goes through Preparing, while the resume after a pause goes straight to
        // Playing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After a stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theAdCommandsPauseOnlyWhatPlaysAndResumeOnlyThatItem() {
        // Sent with nothing playing, so there is no state change and the service stops itself.
        command(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertTrue(stateChanges.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        service.setPlaylist(PlaylistTest.threeTracks());
        command(service.getPlayAction(), 1);
        command(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertTrue(service.isPaused());
        Intent other = new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_AUDIO_ITEM, PlaylistTest.threeTracks().getItem(0));
        controller.withIntent(other).startCommand(0, 2);
        assertTrue(service.isPaused());
        Intent same = new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_AUDIO_ITEM, service.getCurrentItem());
        controller.withIntent(same).startCommand(0, 3);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThenPlays() {
        // Any service can be the load target, since only its component is compared.
        Intent load = new Intent(app, SetRingtoneService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "screen.Class")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // With no playlist for that id, the service sends the load intent first and holds no
        // playlist yet.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertNull(service.getPlaylist());

        // Handing over the loaded playlist makes the service play the index from the earlier
        // request, here 1, "b.mp3".
        AudioService.onPlaylistLoaded(PlaylistTest.threeTracks());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("b.mp3", service.getTrackTitle());
    }
}
