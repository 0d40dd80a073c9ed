/*
 * Tests the Playlist model on its own: how a track's type string or its file decides what the item
 * is, how advance and previous follow the repeat mode, how shuffle treats the current track, and
 * how Playlist.PlaylistLoader writes a playlist and reads it back. The loader works in two steps:
 * load with a file name reads the file and may throw, then load with only the context returns the
 * playlist, or null once cancelled. threeTracks is shared with the manager tests as their saved
 * playlist.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The four arrays run in parallel by index: track 0 is an asset, 1 a remote file, 2 a stream.
     * The empty title for track 1 is expected to be replaced by its file name, "b.mp3".
     */
    static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("screen.Class", "Songs").addTracks(
                new String[]{"tone.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[]{"Tone", "", "Live"},
                new String[]{"a tone", "a file", "a stream"},
                new String[]{"asset", "remote", "stream"}).build();
    }

    @Test
    public void trackTypesDecideWhatEachItemIsAndMayDo() {
        Playlist playlist = threeTracks();
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isDownloadable());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("b.mp3", playlist.getItem(1).title);
        assertTrue(playlist.getItem(2).type.isStream());
        assertFalse(playlist.getItem(2).isDownloadable());
        // Without a known type string, the file decides.
        Playlist guessed = new Playlist.PlaylistBuilder("id", "t").addTracks(new String[]{"x.mp3", "https://h/y.mp3"},
                new String[0], new String[0], new String[]{"", "?"}).build();
        // With "" and "?" as types and empty title and description arrays, a bare file name is
        // taken as an asset and an https file as downloadable.
        assertTrue(guessed.getItem(0).isAsset());
        assertTrue(guessed.getItem(1).isDownloadable());
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Index 2 is the last track; with the default repeat mode a completed track does not
        // advance and the index stays at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: a completed track counts as an advance but stays on index 2, and a manual
        // next at the end of the list returns false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // The user's "next" leaves a repeated track even at the end of the list only when
        // repeating all.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps around: a completed last track moves 2 → 0, and previous from 0 goes
        // back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndCurrent() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Shuffle moves the track that was current (index 1) to index 0 and keeps it current, with
        // all three tracks still present.
        playlist.shuffle();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(current.isSameItem(playlist.getCurrentItem()));
        assertEquals(3, playlist.size());
    }

    @Test
    public void aSavedPlaylistLoadsBackEqualWithTheFileTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        // The time is set after saving, so a loaded lastModified of exactly this value shows the
        // loader reads the file's own modification time.
        assertTrue(context.getFileStreamPath("saved.json").setLastModified(1_000_000_000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        // The round trip must also keep the current index, the repeat mode and the stream type.
        Playlist loaded = loader.load(context);
        assertFalse(loader.hasError());
        assertEquals(1_000_000_000L, loader.lastModified);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(2).type.isStream());
    }

    @Test
    public void aMissingFileIsNotFoundAndABadOneAnError() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file surfaces as FileNotFoundException from the first step.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Unparsable text: the first step throws an IOException and the loader records the
            // error.
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasError());
        }
    }

    @Test
    public void aCancelledLoaderReturnsNoPlaylist() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(threeTracks()).save(context, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        // Cancelled between the two steps, the loader returns null instead of the playlist it has
        // already read.
        loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        assertNull(loader.load(context));
        assertTrue(loader.isCancelled());
    }
}
