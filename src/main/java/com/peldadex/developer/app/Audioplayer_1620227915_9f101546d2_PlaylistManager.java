/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a status both in a field and in shared
 * preferences, so other components can poll it through the static readers. The last loaded or
 * expanded playlist lives in a static field shared by all instances: expand and save act on it, so
 * a load or setCurrentPlaylist must come first. Cancel is caught in onStartCommand on the main
 * thread, where it flags the running loader or builder. Loaded and expanded playlists go to
 * AudioService before their broadcast is sent.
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

public class Audioplayer_1620227915_9f101546d2_PlaylistManager extends IntentService {
	
	/**
	 * Also names the shared-preferences file through PLAYLIST_MANAGER_PREFS_FILENAME, so changing
	 * it makes readStatus stop finding any status written under the old name.
	 */
	private static final String ACTION_PREFIX = "com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	/**
	 * Differs from ACTION_PREFIX, so extras must be read with these constants and not built from
	 * the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.peldadex.dev784404.app13292272.PlaylistManager";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	/**
	 * Used only when a LOAD intent carries no max-age extra at all; intents from createLoadIntent
	 * always carry 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;  /* 1 day */
	
	private static final String PLAYLIST_MANAGER_PREFS_FILENAME = ACTION_PREFIX;
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
	 * or builder that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist, EXPAND and SAVE
	 * read.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1620227915_9f101546d2_PlaylistManager() {
		super("Audioplayer_1620227915_9f101546d2_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620227915_9f101546d2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While status is SAVING the loader, which savePlaylist replaces with a saving one, is left
	 * running so the write is not cut short. Otherwise a started or running loader is marked
	 * cancelled. The builder is cancelled in any status.
	 */
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isStarted())
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		if (builder != null)
			if (builder.isRunning() || builder.isStarted())
				builder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would reach this intent only after the current job ends. The intent
			// is still queued by super and reaches the empty branch below.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);				
				// A null or empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load discards any
					// playlist produced. The builder tested here may be the one left from an
					// earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader stopped without error or
						// result.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				boolean saveAfter = false;
				String filename = null;
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					playlistId = oldPlaylist.id;
					// Missing resource ids default to 0 and are passed to getStringArray
					// unchanged.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because only "" is excluded. With the
					// save flag set, savePlaylist then rejects null and reports ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field, not a local, so a CANCEL or onDestroy on
								// the main thread can reach it.
								builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder playlistBuilder = builder;
									// The builder starts from the old playlist's description,
									// tracks, settings and track rules, then appends one track per
									// entry of the four parallel resource arrays.
									playlistBuilder.description = oldPlaylist.description;
									playlistBuilder.tracks = oldPlaylist.tracks;
									playlistBuilder.settings = oldPlaylist.settings;
									playlistBuilder.trackRules = oldPlaylist.trackRules;
									Playlist playlist = playlistBuilder
										.addTracks(files, titles, descriptions, trackTypes).build();
									if (playlist != null) {
										newPlaylist = playlist;
									}
								}
							}
						}
					}
				}
				// A builder cancelled during build leads here even if build returned a playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist, before currentPlaylist is
					// replaced with it.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(bcastIntent);
					// The save runs after the EXPANDED broadcast, so its SAVED or ERROR broadcast
					// always arrives second.
					if (saveAfter) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Writes the field for broadcasts and the preference for the static readers. commit is
	 * synchronous, so a status read right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PLAYLIST_MANAGER_PREFS_STATUS, status);		
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Loads in two steps. load(context, filename) reads the file and sets lastModified; only if
	 * the age passes does load(this) build the playlist. Example: maxAge 86400000 and a file
	 * changed two days ago gives fileAge 172800000, so the status is STALE and null is returned. A
	 * lastModified in the future gives a negative age and is also STALE unless maxAge is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				long timestampNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load without an error leaves the status as LOADING; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					long fileAge = timestampNow - loader.lastModified;
					if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returns straight from the try so that only the catch paths reach the setStatus
				// below.
				return playlist;
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with a saving loader, which is what lets onDestroy recognise a
	 * save in progress while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcastIntent);		
	}

	/**
	 * Sends the current status with the filename and playlist id, each only when it is not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);		
	}

	/**
	 * These checks read the stored preference, not the field, so any component with a context can
	 * call them whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Adds the trailing dot so callers can match the actions and broadcasts built on the prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

}
