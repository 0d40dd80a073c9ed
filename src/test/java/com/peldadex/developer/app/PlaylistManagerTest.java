/*
 * Drives one playlist manager, an IntentService, through Robolectric: each intent is handled on
 * the test thread, then the main looper is idled so the local broadcasts it sent reach the list
 * filled by Host.listen. The run helper reduces the newest broadcast to the part of its action
 * after the last dot, and the tests check that name together with the status that readStatus
 * reports. The manager's current playlist is static and shared by every test, so setup clears it.
 * Saved files are written with Playlist.PlaylistLoader and given a chosen modification time, which
 * lets the tests control a file's age. The last two tests cover all four managers, calling the
 * members whose names differ through reflection or through each manager's own intent builder.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager of Audioplayer_1620229194_96f3be601b, through its own onHandleIntent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every test here reads and writes this one name in the app's private files directory.
     */
    private static final String FILE = "Audioplayer_1620229194_96f3be601b_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; each file age and max age in these tests is a fraction
     * or multiple of this.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrive; the newest is the last element, and that is the one run
     * reads.
     */
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // All five actions share the manager's prefix; run compares only the text after the last
        // dot, so each name after the prefix must contain no dot.
        String prefix = Audioplayer_1620229194_96f3be601b_PlaylistManager.BROADCAST_PREFIX;
        broadcasts = Host.listen(app, prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
        // The current playlist is static, so without this a playlist left by one test would still
        // be current in the next.
        Audioplayer_1620229194_96f3be601b_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Handles a single intent and returns the short name of the newest broadcast; for example, an
     * action of prefix + "PLAYLIST_LOADED" gives "PLAYLIST_LOADED".
     */
    private String run(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1620229194_96f3be601b_PlaylistManager.class, intent).create().handleIntent();
        // The manager's broadcasts go through the main looper, so they land in broadcasts only
        // once it has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        // When nothing was broadcast, the index is -1 and get throws, which fails the test.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1);
    }

    /**
     * The max age is in milliseconds; the stale-file test shows that 0 accepts a file of any age.
     */
    private Intent load(long maxAge) {
        return new Intent(Audioplayer_1620229194_96f3be601b_PlaylistManager.ACTION_LOAD)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * The status comes from the app's stored state rather than from a broadcast, so it still holds
     * after the manager finishes.
     */
    private PlaylistStatus status() {
        return Audioplayer_1620229194_96f3be601b_PlaylistManager.readStatus(app);
    }

    /**
     * setLastModified returns false when the time cannot be set, and a wrong age would make the
     * freshness checks meaningless, so a failure stops the test here.
     */
    private void saveFileAged(long ageMillis) throws IOException {
        new Playlist.PlaylistLoader(PlaylistTest.threeTracks()).save(app, FILE);
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - ageMillis));
    }

    @Test
    public void loadsASavedPlaylistYoungerThanTheMaxAge() throws IOException {
        // Twelve hours old against a 24-hour max age: young enough to load, and reported FRESH.
        saveFileAged(DAY / 2);
        assertEquals("PLAYLIST_LOADED", run(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(PlaylistTest.threeTracks().hasSameTracks(Audioplayer_1620229194_96f3be601b_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void anOldOrMissingFileIsNotLoadedAndSaysWhy() throws IOException {
        // Nothing has been saved yet in this test, so the single broadcast says NOT_FOUND in its
        // status extra.
        assertEquals("PLAYLIST_NOT_LOADED", run(load(DAY)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_STATUS));

        // 48 hours is more than the 24-hour max age, so the load is refused and the status is
        // STALE.
        saveFileAged(2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED", run(load(DAY)));
        assertEquals(PlaylistStatus.STALE, status());
        // A max age of 0 takes a saved playlist of any age.
        assertEquals("PLAYLIST_LOADED", run(load(0)));
    }

    /** The empty playlist that a screen sets on its manager for an expand to fill. */
    private Playlist rawPlaylist() {
        // The builder is made from the context and given only an id, so the playlist has no tracks
        // until an expand fills it.
        Playlist.PlaylistBuilder raw = new Playlist.PlaylistBuilder(app);
        // The expand is expected to keep this id; the assertion after the expand checks for it.
        raw.id = "screen.Class";
        return raw.build();
    }

    /** An expand with the screen's four track arrays. */
    private static Intent expand(String action) {
        // No file name is added here: the expand-and-save test adds one, while the four-manager
        // test sends the arrays alone.
        return new Intent(action)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1620229194_96f3be601b_track_files)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1620229194_96f3be601b_track_titles)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1620229194_96f3be601b_track_descriptions)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1620229194_96f3be601b_track_types);
    }

    @Test
    public void expandsTheRawPlaylistFromTheResourceArraysAndSavesIt() throws IOException {
        // Without this raw playlist an expand fails with ERROR_EXPANDING, as the error test shows.
        Audioplayer_1620229194_96f3be601b_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        Intent expand = expand(Audioplayer_1620229194_96f3be601b_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // With the save flag set, two broadcasts arrive: EXPANDED first, then SAVED as the newest.
        assertEquals("PLAYLIST_SAVED", run(expand));
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = Audioplayer_1620229194_96f3be601b_PlaylistManager.getCurrentPlaylist();
        assertEquals("screen.Class", expanded.id);
        // The resource arrays give three tracks, and the first is expected to be an asset.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());

        // The file was written moments ago, so it is well inside the one-day max age; the reloaded
        // tracks must match the expanded ones.
        assertEquals("PLAYLIST_LOADED", run(load(DAY)));
        assertTrue(expanded.hasSameTracks(Audioplayer_1620229194_96f3be601b_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandingWithoutARawPlaylistAndSavingWithoutOneAreErrors() {
        // Setup cleared the current playlist, so there is no raw playlist to expand.
        assertEquals("ERROR", run(new Intent(Audioplayer_1620229194_96f3be601b_PlaylistManager.ACTION_EXPAND)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A save with no current playlist must fail as well, and the file check below shows
        // nothing was written.
        assertEquals("ERROR", run(new Intent(Audioplayer_1620229194_96f3be601b_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_FILENAME, FILE)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void savesTheCurrentPlaylist() throws IOException {
        // The current playlist is what a save writes; here it is the shared three-track fixture.
        Audioplayer_1620229194_96f3be601b_PlaylistManager.setCurrentPlaylist(PlaylistTest.threeTracks());
        assertEquals("PLAYLIST_SAVED", run(new Intent(Audioplayer_1620229194_96f3be601b_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_FILENAME, FILE)));
        // Loading takes two steps: load with a file name reads the file, then load with the
        // context alone returns the playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(PlaylistTest.threeTracks().hasSameTracks(loader.load(app)));
    }

    @Test
    public void aCancelledManagerReportsTheLoadCancelled() throws IOException {
        // Age 0 and a max age of 0 mean that only the cancel can keep this load from succeeding.
        saveFileAged(0);
        IntentServiceController<Audioplayer_1620229194_96f3be601b_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1620229194_96f3be601b_PlaylistManager.class, load(0)).create();
        // The cancel goes through onStartCommand before handleIntent runs the queued load, so the
        // load sees a manager that is already cancelled.
        controller.get().onStartCommand(new Intent(Audioplayer_1620229194_96f3be601b_PlaylistManager.ACTION_CANCEL), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.get(0).getAction().endsWith("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load leaves no current playlist behind.
        assertNull(Audioplayer_1620229194_96f3be601b_PlaylistManager.getCurrentPlaylist());
    }

    /** Each manager hands AudioService the playlist it expanded, and answers an expand after a cancel once. */
    @Test
    public void everyManagerHandsOnTheExpandedPlaylistAndCancelsAnExpandOnce() throws Exception {
        // The same checks run for each of the four manager classes in turn.
        List<Class<? extends IntentService>> managers = new ArrayList<>();
        managers.add(Audioplayer_1620224643_eff0d9562a_PlaylistManager.class);
        managers.add(Audioplayer_1620227915_9f101546d2_PlaylistManager.class);
        managers.add(Audioplayer_1620228414_4d302bded5_PlaylistManager.class);
        managers.add(Audioplayer_1620229194_96f3be601b_PlaylistManager.class);
        for (Class<? extends IntentService> manager : managers) {
            // getActionPrefix is called through reflection because the managers are handled as
            // plain IntentService classes; actions and broadcasts are named as the prefix plus
            // "action.…" or "broadcast.…".
            String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            // The first manager names its setter setLoadedPlaylist and the other three
            // setCurrentPlaylist.
            String setter = manager == managers.get(0) ? "setLoadedPlaylist" : "setCurrentPlaylist";
            manager.getDeclaredMethod(setter, Playlist.class).invoke(null, rawPlaylist());
            // A new list for each manager keeps each manager's error count separate.
            List<Intent> errors = Host.listen(app, prefix + "broadcast.ERROR");
            // A running AudioService is what receives the expanded playlist; its three items show
            // the handover happened.
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            Robolectric.buildIntentService(manager, expand(prefix + "action.EXPAND")).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, audio.getPlaylist().size());

            IntentServiceController<? extends IntentService> cancelled =
                    Robolectric.buildIntentService(manager, expand(prefix + "action.EXPAND")).create();
            // The cancel arrives before the queued expand is handled; an error count of exactly
            // one also shows that the first expand sent no ERROR.
            cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            cancelled.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, errors.size());
            // The status is read with one manager's key for all four, so every manager must put
            // its status under that same key.
            assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(Audioplayer_1620229194_96f3be601b_PlaylistManager.EXTRA_STATUS));
        }
    }

    /** The four managers call the model by one set of names; each loads a good file FRESH. */
    @Test
    public void everyManagerLoadsASavedPlaylistFresh() throws IOException {
        // Three days old: each manager is still expected to report FRESH, so the max age carried
        // by each builder's intent must accept a file this old.
        saveFileAged(DAY * 3);
        List<Class<? extends IntentService>> managers = new ArrayList<>();
        managers.add(Audioplayer_1620224643_eff0d9562a_PlaylistManager.class);
        managers.add(Audioplayer_1620227915_9f101546d2_PlaylistManager.class);
        managers.add(Audioplayer_1620228414_4d302bded5_PlaylistManager.class);
        // The first manager builds its load intent with buildLoadIntent, the other two with
        // createLoadIntent.
        Intent[] loads = {
                Audioplayer_1620224643_eff0d9562a_PlaylistManager.buildLoadIntent(app, FILE),
                Audioplayer_1620227915_9f101546d2_PlaylistManager.createLoadIntent(app, FILE),
                Audioplayer_1620228414_4d302bded5_PlaylistManager.createLoadIntent(app, FILE)};
        // The lists are matched by index, so entry i of loads must belong to manager i; both hold
        // three entries.
        for (int i = 0; i < loads.length; i++) {
            Robolectric.buildIntentService(managers.get(i), loads[i]).create().handleIntent();
        }
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1620224643_eff0d9562a_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1620227915_9f101546d2_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1620228414_4d302bded5_PlaylistManager.readStatus(app));
        // The first manager exposes its playlist through getLoadedPlaylist, the others through
        // getCurrentPlaylist.
        assertEquals(3, Audioplayer_1620224643_eff0d9562a_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(3, Audioplayer_1620227915_9f101546d2_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(3, Audioplayer_1620228414_4d302bded5_PlaylistManager.getCurrentPlaylist().size());
    }
}
