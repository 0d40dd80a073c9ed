package com.peldadex.developer.app;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen, the current one among them, and how playback moves on.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why playback moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /** The class name of the screen that shows the playlist. */
    public String id;
    public String title;
    public String description;
    public List<AudioItem> tracks = new ArrayList<>();
    public String settings;
    public String trackRules;
    /** Folder of the packaged assets, relative to the assets root; null for the root. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex keeps the value either -1 or a valid index.
     */
    private int currentIndex = -1;

    /** Nothing needs setting up before a playlist is handed between screen and service. */
    public static void prepare() {
    }

    /**
     * Tells whether a screen's resource arrays hold tracks, which its playlist manager then expands
     * into the playlist in the background.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        // Both the files and the types arrays must be non-empty; titles and descriptions are not
        // checked.
        return resources.getStringArray(filesArrayId).length > 0 && resources.getStringArray(typesArrayId).length > 0;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Only the current track takes per-track playback commands. */
    public boolean isItemEnabled(int index) {
        // -1 never matches, so with no current track no item takes commands.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The identity check comes first, so an item counts as found even if isSameItem does
            // not match it.
            if (tracks.get(i) == item || tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri matches nothing and gives -1.
        for (int i = 0; uri != null && i < tracks.size(); i++) {
            if (uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a finished track plays again when repeating one track, and the end
     * of the list wraps to the start only when repeating all. Returns false when there is none.
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Repeat-one holds only for a completed track; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this gives 0, so the first advance starts at the first track.
        int next = currentIndex + 1;
        if (next >= tracks.size()) {
            // With 3 tracks at index 2 and repeat off, this returns false and the index stays 2;
            // repeating all goes to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track; before the first, to the last when repeating all. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!tracks.isEmpty()) {
            // From the first track, or from no current track, this goes to the last track only
            // when repeating all, otherwise to 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
    }

    /** Puts the tracks in a random order that starts with the current one. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item is saved first because shuffling moves it; it is then put back at index
        // 0.
        Collections.shuffle(tracks);
        if (current != null) {
            // remove(Object) takes out the first element equal to current.
            tracks.remove(current);
            tracks.add(0, current);
            currentIndex = 0;
        }
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!tracks.get(i).isSameItem(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same screen's playlist, whether or not the same instance. */
    public boolean isSamePlaylist(Playlist other) {
        // Null ids never match, not even two nulls.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from a screen's four resource arrays: track files, titles, descriptions and
     * track types. Cancelling stops adding tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public List<AudioItem> tracks = new ArrayList<>();
        public String settings;
        public String trackRules;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.name = title;
        }

        public PlaylistBuilder withTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /** A missing title is the file's last path segment. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // Tracks are added to a copy that is swapped in at the end, so readers of tracks never
            // see a half-filled list. New tracks go after any already there.
            List<AudioItem> added = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && !cancelled; i++) {
                // "music/a.mp3" gives "a.mp3"; a path with no slash is used whole.
                String title = i < titles.length && !titles[i].isEmpty() ? titles[i] : files[i].substring(files[i].lastIndexOf('/') + 1);
                // When the other arrays are shorter than files, a track gets description "" and a
                // null type.
                String description = i < descriptions.length ? descriptions[i] : "";
                String trackType = i < trackTypes.length ? trackTypes[i] : null;
                added.add(new AudioItem(files[i], title, description, AudioItem.MediaType.fromTrackType(trackType, files[i])));
            }
            // A cancel still swaps in the tracks added so far and marks the builder done.
            tracks = added;
            running = false;
            done = true;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            playlist.description = description;
            // Copied, so later changes to the builder's list do not reach the built playlist.
            playlist.tracks = new ArrayList<>(tracks);
            playlist.settings = settings;
            playlist.trackRules = trackRules;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Made and waiting to add its tracks. */
        public boolean isStarted() {
            // True only before addTracks has run.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist to a private file as JSON and reads it back, with the time the file was
     * written. Reading stops at the next track once cancelMode is CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelMode { NONE, CANCELLED }

        private enum Step { IDLE, STARTED, RUNNING, DONE, FAILED }

        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long lastModified;
        private volatile Step step = Step.IDLE;
        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its time; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            step = Step.STARTED;
            // The name is resolved in the app's private files directory.
            File file = context.getFileStreamPath(filename);
            try {
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                step = Step.RUNNING;
                lastModified = file.lastModified();
                // File contents are decoded as UTF-8, the charset save writes.
                saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                step = Step.DONE;
            } catch (IOException | JSONException e) {
                step = Step.FAILED;
                // A JSON parse error is wrapped, so callers only handle IOException; step is
                // FAILED in both cases.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist read by load(Context, String); null when cancelled. */
        public Playlist load(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                // org.json drops keys that are put with a null value, so a field saved as null is
                // missing here and reads back as null.
                loaded.id = saved.optString("id", null);
                loaded.title = saved.optString("title", null);
                loaded.description = saved.optString("description", null);
                loaded.settings = saved.optString("settings", null);
                loaded.trackRules = saved.optString("trackRules", null);
                loaded.folder = saved.optString("folder", null);
                // source, shuffleMode, repeatMode, tracks, currentIndex, uri and type are
                // required. A missing key or an unknown enum name becomes an IOException.
                loaded.source = PlaylistSource.valueOf(saved.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                JSONArray tracks = saved.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancellation is checked before each track and returns null without changing
                    // step.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.MediaType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.tracks.add(item);
                }
                // The saved index is checked against the tracks just loaded; an index outside them
                // leaves no current track.
                loaded.setCurrentIndex(saved.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                step = Step.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, replacing the file whole. */
        public void save(Context context, String filename) throws IOException {
            step = Step.STARTED;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("settings", playlist.settings);
                json.put("trackRules", playlist.trackRules);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The raw field is written, -1 included, and load checks it again.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                // step turns RUNNING only after the JSON is built, just before the file is
                // written.
                step = Step.RUNNING;
                File file = context.getFileStreamPath(filename);
                // Writing goes to a ".part" file first, so a failed write leaves the earlier file
                // whole.
                File partial = new File(file.getPath() + ".part");
                try (FileOutputStream out = new FileOutputStream(partial)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // On Android's file systems the rename replaces the old file in one step; a failed
                // rename throws and sets step to FAILED.
                if (!partial.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                step = Step.DONE;
            } catch (IOException | JSONException e) {
                step = Step.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isStarted() {
            return step == Step.STARTED;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCELLED;
        }

        public boolean hasError() {
            return step == Step.FAILED;
        }
    }
}
