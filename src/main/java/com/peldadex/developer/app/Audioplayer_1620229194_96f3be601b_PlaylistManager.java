/*
 * Runs playlist load, expand, save and cancel requests on a background worker and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static is… helpers can query progress from any component. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read.
 * An EXPAND or SAVE therefore needs a successful LOAD, or a setCurrentPlaylist call, before it.
 * CANCEL is intercepted in onStartCommand on the main thread, because queued intents would
 * otherwise run only after the current job finishes.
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

public class Audioplayer_1620229194_96f3be601b_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;

    private static final String EXTRA_PREFIX = "com.peldadex.dev784404.app13292272.PlaylistManager.extra.";

    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PREFIX =
            "com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager" + ".broadcast.";
    protected static final String BROADCAST_ERROR =
                      BROADCAST_PREFIX + "ERROR";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED =
                      BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private final static long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours.
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read it while
     * onHandleIntent writes it on the worker thread; the same holds for loader, expander and
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1620229194_96f3be601b_PlaylistManager() {
        super("Audioplayer_1620229194_96f3be601b_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
            context,Audioplayer_1620229194_96f3be601b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable copy is
        // accepted; the 24-hour default applies only to intents that omit this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it was read, was not cancelled and passed the age check. In
     * every other case it returns null and leaves the reason in status, which onHandleIntent
     * copies into the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the slow load, so the age is measured from when the
                // request started.
                final long now = System.currentTimeMillis();
                loader.load(this, file); // Possibly slow method.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // For example, with maxAgeMillisecs 86,400,000 (24 hours) and an age of
                    // 90,000,000, the copy is rejected as STALE. A negative age, meaning
                    // lastModified is later than now, is rejected the same way.
                    final long age = now - loader.lastModified;
                    boolean loadThisCopy = true;
                    if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                        loadThisCopy = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                    if (loadThisCopy) {
                        newPlaylist = loader.load(this); // Possibly slow method.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the status persisted by setStatus. This works from any context, and it returns UNKNOWN
     * when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            String statusStr = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching storage. The early
     * return after a successful save is what keeps a success from also falling through to
     * ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Possibly a slow method.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, which broadcastError and onDestroy read, then the
     * persisted copy, which the static status queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the new status is stored
                // before the broadcast that follows it is sent.
                e.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers must set the failure status before
     * calling this. A null file or id is simply left out of the intent.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks see only the last persisted status. A status such as SAVED or EXPANDED
     * counts as idle.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, so a save already in progress is left
        // to finish. A running expansion is always told to cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so an empty filename still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if (file !=null && !"".equals(file)) {
                    final Playlist loadedPlaylist = loadPlaylist(file, maxAgeMillisecs); // Possibly slow method.
                    // Cancellation is checked before the result. A playlist that finished loading
                    // is still discarded if a CANCEL arrived during the load.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (loadedPlaylist != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = loadedPlaylist;
                        bi.putExtra(EXTRA_FILENAME, file);
                        bi.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(bi);
                    } else {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(bi);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist != null) {
                    String playlistId = rawPlaylist.id;
                    Playlist expandedPlaylist = null;
                    Resources r;
                    // A missing resource id defaults to 0, and that 0 is then passed directly to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not an empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Handles a CANCEL that arrived before expansion starts, so no builder is
                    // created and nothing is broadcast except the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null && (r = getResources()) != null) {
                        expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            expander.description = rawPlaylist.description;
                            // The builder starts from the raw playlist's description, tracks,
                            // settings and rules under the same id and title. Tracks from the four
                            // string arrays are then added on top.
                            expander.tracks = rawPlaylist.tracks;
                            expander.settings = rawPlaylist.settings;
                            expander.trackRules = rawPlaylist.trackRules;
                            expandedPlaylist =
                                    expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during addTracks or build takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the moment this request reaches the worker
                // thread.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the request is sent, so a running load or
        // expansion can be stopped mid-job. The CANCEL intent is still queued by super, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
