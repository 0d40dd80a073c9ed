/*
 * An IntentService that loads, expands and saves a playlist, one queued intent at a time on its
 * worker thread. Each stage is recorded as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is…
 * helpers. A load reads a file, checks its age and publishes the result through the static
 * currentPlaylist and local broadcasts. An expand builds a new playlist from currentPlaylist plus
 * tracks from string-array resources, and can then save it. A cancel is intercepted in
 * onStartCommand, which flags and cancels the active loader or expander before stopping the
 * service.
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

public class Audioplayer_1620228414_4d302bded5_PlaylistManager extends IntentService {
    // Intent actions and extras
    private static final String ACTION_LOAD =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.action.SAVE";
    private static final String ACTION_ERROR =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.peldadex.dev784404.app13292272.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
     * successful load or expand replaces it, and the expand and save handlers read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because broadcastError and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand, and checked by the load and expand handlers.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1620228414_4d302bded5_PlaylistManager() {
        super("Audioplayer_1620228414_4d302bded5_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.peldadex.dev784404.app13292272.Audioplayer_1620228414_4d302bded5.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting a playlist of any age,
     * overriding the one-day default applied when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1620228414_4d302bded5_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads in two steps: load(this, filename) reads the file and its lastModified, and only if
     * the age passes does load(this) produce the Playlist. It returns null on cancel, error, stale
     * or missing file, with the reason left in status. Example: maxAge 86400000 and a file
     * modified 90000000 ms ago gives an age above the limit, so the result is STALE and null. A
     * lastModified in the future gives a negative age, which is also STALE unless maxAge is
     * non-positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the read, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On a cancel the status stays LOADING here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (playlistLoader.isCancelled() ||
                        playlistLoader.hasError()) {
                    // A cancel is reported by the caller; a failed read is an error.
                    if (playlistLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistLastModifiedDate = playlistLoader.lastModified;
                    long age = now - playlistLastModifiedDate;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // a non-positive max age accepts a playlist of any age
                        playlist = playlistLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads SharedPreferences rather than the field, so it reflects the last status any instance
     * wrote, even after the service has stopped. It returns UNKNOWN when the key is absent. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1620228414_4d302bded5_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the caller goes on to
        // broadcast; a receiver calling readStatus then sees the new value.
        editor.commit();
    }

    /**
     * Carries the current status name so receivers can tell the kind of failure; callers therefore
     * set the status before calling. The filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through readStatus, so they work from any ContextWrapper outside the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // onCreate runs before any onHandleIntent call, so every broadcast method can rely on
        // broadcastManager being set.
        super.onCreate();
        // do this in onCreate, not in onHandleIntent which runs on a worker thread
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses playlistLoader, so skipping the cancel while SAVING lets a save in
        // progress finish. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // don't cancel the loader while a file is being saved
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isStarted()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each branch first writes an in-progress status, then a final status together with a
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before anything else, so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends as ERROR_LOADING; a null filename is left out
                // of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load, and it takes precedence over the result. A playlist that
                // was read is then neither stored nor broadcast, although AudioService was already
                // told of it. The expander field keeps its value from an earlier expand, so its
                // cancelled state counts here too.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs currentPlaylist to have been set by an earlier load, expand or
                // setCurrentPlaylist; otherwise the result is ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audioplayer_1620228414_4d302bded5_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // playlist id for error broadcasts
                String playlistId = (currentPlaylist != null) ? currentPlaylist.id : null;
                // All four IDs go to getStringArray, so each extra must name a string-array
                // resource; the default of 0 is not a valid resource ID.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (currentPlaylist != null) ? currentPlaylist.id : null);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id and title, and takes
                        // its description, tracks, settings and track rules before addTracks
                        // receives the four arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                currentPlaylist.id,
                                currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.tracks = currentPlaylist.tracks;
                            playlistExpander.settings = currentPlaylist.settings;
                            playlistExpander.trackRules = currentPlaylist.trackRules;
                            Playlist.PlaylistBuilder expander =
                                    playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                            expandedPlaylist = expander.build();
                        }
                    }
                }
                // Cancellation of the expander is checked before the result, so a cancelled expand
                // reports CANCELLED_EXPANDING even if a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist; the static field is
                    // replaced just after.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1620228414_4d302bded5_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save runs after the expanded broadcast, and savePlaylist moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING. The final stored status
                    // is therefore not EXPANDED when saving was requested.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audioplayer_1620228414_4d302bded5_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader or expander of the intent being handled. The cancel intent is still queued by super
     * and does nothing in onHandleIntent. stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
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

    /**
     * Replaces playlistLoader with one that wraps the playlist, which is the loader onDestroy
     * leaves alone while SAVING. Only IOException is caught; other exceptions propagate out of
     * onHandleIntent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
