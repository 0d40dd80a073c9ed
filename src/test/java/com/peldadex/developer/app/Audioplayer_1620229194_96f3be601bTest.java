/*
 * Drives the first screen from its launch through ScreenTest, doing what a user does on it. The
 * tests cover the three rows, tapping a row to play with the title, times and seek bar following,
 * and pausing with a blinking time. They also cover next, previous and stop, seeking, repeat and
 * shuffle kept across a restart, and the long-press menu with track info for an asset, a remote
 * file and a live stream. The remaining tests set a track as a system sound through two permission
 * steps, share, refresh, and save and reload the playlist. host.run() is called after actions
 * whose results are checked next.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The first screen's jobs, done as a user does them, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1620229194_96f3be601bTest extends ScreenTest<Audioplayer_1620229194_96f3be601b> {
    public Audioplayer_1620229194_96f3be601bTest() {
        super(Audioplayer_1620229194_96f3be601b.class);
    }

    @Test
    public void theTrackListShows() {
        // Three rows; ASSET, REMOTE and STREAM each index one of them.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("A440 Tone", ((TextView) list().getChildAt(ASSET).findViewById(R.id.title)).getText().toString());
        assertEquals("A live stream", ((TextView) list().getChildAt(STREAM).findViewById(R.id.description)).getText().toString());
        // Nothing is playing yet.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysWithTitleTimesAndSeekBarFollowing() throws Exception {
        tapRow(REMOTE);
        assertTrue(audio().isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        // The total time is written as minutes and seconds, m:ss.
        assertEquals("3:00", text(R.id.time_total));
        // The playing row is shown as activated.
        assertTrue(list().getChildAt(REMOTE).isActivated());
        // 2500 ms later the current time reads 0:02, so seconds are cut down, not rounded; the
        // seek bar counts milliseconds, so it is at least 2000.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void theTimeBlinksWhilePausedAndPlayResumes() throws Exception {
        tapRow(REMOTE);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        // Pausing swaps the pause button for the play button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Two half-second steps must show different visibility, which is the time blinking while
        // paused.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        // Resuming shows the time whatever state the blink had left it in.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextPreviousAndStopFromTheMenu() throws Exception {
        tapRow(ASSET);
        // From the asset row, next plays Evening.
        click(R.id.next);
        assertEquals("Evening", audio().getTrackTitle());
        click(R.id.prev);
        assertEquals("A440 Tone", text(R.id.track_title));
        menu(R.id.stop);
        // Stop comes through the options menu, and the current time resets to 0:00.
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() throws Exception {
        Playlist other = PlaylistTest.threeTracks();
        // The service now holds another playlist, not the screen's.
        audio().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // The buttons only move the screen's selection: the service stays stopped and the other
        // playlist's index stays -1.
        assertTrue(audio().isStopped());
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(list().getChildAt(REMOTE).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(REMOTE);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 60000 with fromUser true, as a drag reports it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        // The position is in milliseconds: 60000 / 1000 = 60 seconds, shown as 1:00.
        assertEquals(60, audio().getPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossRestarts() throws Exception {
        click(R.id.indicator_repeat);
        // One click of the repeat indicator sets single-track repeat.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        // The whole screen is torn down before a new one is launched.
        controller.pause().stop().destroy();

        screen = Robolectric.buildActivity(Audioplayer_1620229194_96f3be601b.class).setup().get();
        host.run();
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called so the checks read the states the new screen restored.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        tapRow(REMOTE);
        // The restored modes reach the service once a row plays.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    }

    @Test
    public void aLongPressOffersTrackInfoAndTheSounds() {
        Menu menu = contextMenu(REMOTE);
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        // The Track info item uses the row index as its id.
        assertEquals(REMOTE, menu.getItem(0).getItemId());
        assertEquals("Share", menu.getItem(menu.size() - 1).getTitle().toString());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        contextItem(6, ASSET);
        assertEquals("A440 Tone", awaitTrackInfo(R.id.title_text).getText().toString());
        assertEquals("One second of A440", awaitTrackInfo(R.id.description_text).getText().toString());
        // An asset with no artist hides the artist line.
        assertEquals(View.GONE, awaitTrackInfo(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/audio/evening.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextItem(6, REMOTE);
        assertEquals("Evening", awaitTrackInfo(R.id.title_text).getText().toString());
        assertEquals("The Band", awaitTrackInfo(R.id.artist_text).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // Read by the checks below as listeners first, unique listeners fifth and the song title
        // last.
        serveStreamStatus("12,1,30,500,9,128,Now Playing");
        contextItem(6, STREAM);
        assertTrue(awaitTrackInfo(R.id.title_text).getText().toString().endsWith("Now Playing"));
        assertTrue(awaitTrackInfo(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        contextItem(6, STREAM);
        // With no status served, the lookup fails, the title falls back to the stream's own, and
        // the failed url is kept.
        assertEquals("Live Radio", awaitTrackInfo(R.id.title_text).getText().toString());
        assertEquals("http://127.0.0.1:8089/live", screen.lastBadHtml);

        serveStreamStatus("12,1,30,500,9,128,Now Playing");
        // Reset so that the check below shows the second request opened track info again.
        screen.showingTrackInfo = false;
        contextItem(6, STREAM);
        // The basic info shows at once, without a lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        // The status page was not asked, though it now answers.
        assertEquals(0, statusRequests);
    }

    @Test
    public void aTrackBecomesTheNotificationSoundThroughBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WRITE_SETTINGS is denied at first, so the screen must ask for it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(2, ASSET);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog started the system settings page for this package, for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Now allowed, and the settings page then returns OK.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // The second step asks for permission to write external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is answered under request code 2.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // A notification sound uri is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamCannotBecomeASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, STREAM);
        // The stream row refuses with a toast.
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        // The alarm sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        contextItem(4, ASSET);
        // Sharing a row sends its title in EXTRA_TEXT.
        assertEquals("Listening to A440 Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(REMOTE);
        menu(R.id.share);
        // Sharing what plays adds the track's url after its title.
        assertEquals("Listening to Evening http://127.0.0.1:8089/audio/evening.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReExpandsWithTheSpinnerStoppingWhenDone() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Refresh shows its spinner as an expanded action view.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        // The view collapses once the refresh is done, and the playlist status then reads SAVED.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1620229194_96f3be601b_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void thePlaylistIsSavedOnLeavingAndLoadedOnReturn() throws Exception {
        Object shown = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        // Pausing and stopping the screen writes the playlist file.
        controller.pause().stop();
        host.run();
        assertTrue(app.getFileStreamPath("Audioplayer_1620229194_96f3be601b_playlist.json").exists());
        // Coming back loads the playlist from that file.
        controller.restart().start().resume();
        host.run();
        // The loaded playlist is shown, and written back once more.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1620229194_96f3be601b_PlaylistManager.readStatus(screen));
        // The row objects are new ones read from the file, not the ones shown before.
        assertNotSame(shown, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void afterShuffleAndRefreshTheRowsFollowThePlaylist() throws Exception {
        shuffleThenRefreshFollowsTheRows();
    }
}
