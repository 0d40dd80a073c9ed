/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * tracks from string-array resources to the loaded playlist, and SAVE writes the loaded playlist
 * to a file. Each outcome goes out as a local broadcast. The static loadedPlaylist links the jobs:
 * the loaded and expanded broadcast helpers set it, and EXPAND and SAVE read it, so a successful
 * load must come first. Each step also stores its status in a volatile field and in shared
 * preferences, which other components read through the static readStatus and is* helpers. CANCEL
 * acts at once in onStartCommand on the main thread, through the cancelled flag and the current
 * loader and expander.
 */
package com.peldadex.developer.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results as local broadcasts.
 */
public class Audioplayer_1620224643_eff0d9562a_PlaylistManager extends IntentService {

    /**
     * Common prefix of the intent actions and broadcasts
     */
    private static final String ACTION_PREFIX = "com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.";

    /**
     * Name of the shared preferences holding the current status
     */
    private static final String PREFERENCES_NAME = "com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager";

    /**
     * Broadcast actions
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras sent with each broadcast: SAVED has the file name, LOADED has the file name and
     * playlist id, NOT_LOADED has the status name and file name, EXPANDED has the playlist id, and
     * ERROR has the status name plus the file name and id when they are non-null.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Intent Action: load playlist
     */
    private static final String ACTION_ACTION_PREFIX = ACTION_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_ACTION_PREFIX + "LOAD";

    /**
     * Intent Action: expand playlist
     */
    private static final String ACTION_EXPAND = ACTION_ACTION_PREFIX + "EXPAND";

    /**
     * Intent Action: save playlist
     */
    private static final String ACTION_SAVE = ACTION_ACTION_PREFIX + "SAVE";

    /**
     * Intent Action: cancel
     */
    private static final String ACTION_CANCEL = ACTION_ACTION_PREFIX + "CANCEL";

    /**
     * Intent extra arguments
     */
    private static final String EXTRA_PREFIX = "com.peldadex.dev784404.app13292272.PlaylistManager.extra.";
    /**
     * EXTRA_PREFIX does not share ACTION_PREFIX's text, so senders and receivers must use these
     * constants rather than build the keys from the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Resource ids of the four string arrays that EXPAND passes to addTracks; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; without this extra, LOAD
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Broadcast helpers read this copy for EXTRA_STATUS, and shared preferences hold the same
     * value for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy use these on the main thread while
     * onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; the expand and save jobs read it.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * build load intent
     * @param context the application context
     * @param fileName playlist file name
     * @return the load intent
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620224643_eff0d9562a_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check, so a load started from this intent never ends as
        // STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Creates the service with its worker thread name.
     */
    public Audioplayer_1620224643_eff0d9562a_PlaylistManager() {
        super("Audioplayer_1620224643_eff0d9562a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // A load runs in loadPlaylist, and then one outcome is broadcast: cancelled, loaded, or
        // not loaded.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxPlaylistAgeMilliecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist;

            if (filePath != null && !filePath.equals("")) {
                playlist = loadPlaylist(filePath, maxPlaylistAgeMilliecs);

                // A cancel from the flag, the loader or the expander wins over the result. Even
                // after a successful read, no loaded broadcast is sent, so the static loaded
                // playlist stays unchanged.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                // On null, loadPlaylist has already set the reason (NOT_FOUND, STALE or
                // ERROR_LOADING), and broadcastPlaylistNotLoaded sends it.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filePath, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filePath);
                }
            } else {
                // No file to load
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding works only on the static loaded playlist. Without one, the outer else
            // sends ERROR_EXPANDING with neither a file nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            Playlist expandedPlaylist;
            String loadedPlaylistId = playlist != null ? playlist.id : null;

            if (playlist != null) {
                // All four ids must name real string arrays, because each one goes straight to
                // getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name still passes here, and
                // savePlaylist then reports ERROR_SAVING after the expanded broadcast.
                final boolean saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the loaded playlist's id and title, and then
                        // receives its description, tracks, settings and track rules, so the
                        // result keeps that content along with the added tracks.
                        playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylistId, playlist.title);
                        if (playlistExpander != null) {
                            String[] urls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.tracks = playlist.tracks;
                            playlistExpander.settings = playlist.settings;
                            playlistExpander.trackRules = playlist.trackRules;

                            expandedPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel from onStartCommand or onDestroy during build throws the result away,
                // even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                // Order: status EXPANDED, AudioService, then the broadcast that stores the
                // playlist statically. Any save comes last, and its status overwrites EXPANDED
                // with SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and the receivers of the broadcast get the expanded playlist,
                    // which broadcastPlaylistExpanded also stores as the loaded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFile);
                    }
                } else {
                    // playlist not expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else {
                // playlist not loaded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static loaded playlist. If none is loaded or the file name is null or
            // empty, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, playlistFile);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its cancel mode field, while the expander
                    // has a cancel method.
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that has started or is running is cancelled unless the status is SAVING, so a
        // save in progress is not cut short.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isStarted())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The status becomes SAVING before the new loader is stored in playlistLoader, so onDestroy
     * never cancels this save. The outcome is SAVED with a saved broadcast, or ERROR_SAVING with
     * an error broadcast for the file.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || playlistFile.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFile);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
            broadcastError(playlistFile, null);
        }
    }

    /**
     * Works in two steps: load(this, file) reads the file and its lastModified time, then
     * load(this) builds the playlist after the cancel, error and age checks pass. Each failure
     * returns null with the status set for the caller's broadcast.
     */
    private Playlist loadPlaylist(String playlistFile, long maxPlaylistAge) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {

                // Taken before reading, so the age is measured from the start of this load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFile);

                // A loader that is cancelled or failed after load yields no playlist; a cancel
                // leaves the status at LOADING for the caller, a failure is ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (playlistLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // This is the start of this load minus the file's lastModified time. For example,
                // 100000 − 40000 = 60000 ms, which is within a one-day limit of 86400000. A
                // negative value means that timestamp lies after this load began, and it is also
                // treated as stale.
                final long age = now - playlistLoader.lastModified;

                // Example: with maxPlaylistAge 0 from buildLoadIntent, the check is skipped even
                // for a week-old file.
                if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = playlistLoader.load(this);

                // On success, AudioService hears of the playlist first; the caller then broadcasts
                // it.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }


    /**
     * The field and the preference change together, so the broadcast helpers and the static
     * readers see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit writes before returning, on the worker thread, so the stored status is in place
        // before the broadcast that follows.
        editor.commit();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored yet. valueOf accepts only PlaylistStatus names,
     * which are the only values putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }
    /**
     * Repeats readStatus's read and is true only while LOADING or EXPANDING is stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * True while SAVING or EXPANDING is stored, and also during a save that follows an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The playlist is stored statically before sending. Receivers get only its id and fetch the
     * playlist through getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(String playlistFile, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, playlistFile);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name tells receivers why the load failed, for example STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the expanded playlist in place of the loaded one, so a later SAVE writes the expanded
     * tracks.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components build intent filters for this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
