/*
 * Shows an audio playlist with transport controls, a seek bar and shuffle and repeat toggles, and
 * drives a bound audio service and audio cache service from it. The list is either built directly
 * from resource arrays or, when expandable, requested from a playlist manager service;
 * PlaylistManagerReceiver turns that service's loaded, expanded or error broadcasts into the
 * current playlist and syncs it into the player. Player state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress poller, and the receiver ignores
 * broadcasts unless the service holds this activity's list. onStart binds the services and
 * registers the receivers and onStop undoes both, and the code null-checks the service fields
 * because they arrive asynchronously. A per-track context menu adds an info dialog, sharing,
 * downloads and setting a track as a system sound, through a write-settings and storage permission
 * flow that keeps its target in pendingRequestCode and pendingTrackIndex.
 */
package com.peldadex.developer.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired in onCreate and as the playlist
 * adapter's row-click and context-menu listener, so row taps and the transport controls both lead
 * into playTrackAt and the service intents built below.
 */
public class Audioplayer_1620224643_eff0d9562a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; the
	 * write and the read must use the same constant, or the value is lost on recreation.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String GETTING_DATA_KEY = "GettingTrackInfo";
	private static final String LAST_ERROR_HTML_KEY = "LastBad7Html";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String REFRESH_ACTION_ENABLED_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

	/**
	 * Dialog ids for the showDialog API: onCreateDialog builds each dialog once and
	 * onPrepareDialog runs every time it is shown, which for DLG_WAIT is where the track info
	 * lookup actually starts.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_WAIT = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the menu group ids 1 to 3, which serve as runtime permission request codes instead.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Context menu group ids
	private static final int RINGTONE_MENU_ID = 1;
	/**
	 * Group ids tag each context menu entry with its action, while the item id carries the
	 * playlist index. The sound ids 1, 2 and 3 also serve as permission request codes and as
	 * pendingRequestCode values, so onRequestPermissionsResult can switch on them.
	 */
	private static final int NOTIFICATION_MENU_ID = 2;
	private static final int ALARM_MENU_ID = 3;
	private static final int SHARE_MENU_ID = 4;
	private static final int TRACK_INFO_MENU_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_ID = 11;
	private static final int DOWNLOAD_MENU_ID = 12;
	private static final int CANCEL_MENU_ID = 13;
	private static final int PLAY_MENU_ID = 14;
	private static final int PLAY_ITEM_ID = 15;
	private static final int PAUSE_MENU_ID = 16;
	private static final int STOP_MENU_ID = 17;
	private static final int RESET_MENU_ID = 18;
	private static final int DELETE_MENU_ID = 19;

	/**
	 * Shared by all instances of the activity; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Item whose info is being fetched: set from the track info menu before showDialog(DLG_WAIT),
	 * read when that dialog is prepared, cleared by stopDetailsLoading, the wait dialog's cancel
	 * and onDestroy, and saved as a parcelable so a recreated activity reopens the info flow.
	 */
	AudioItem pendingItem;
	/**
	 * Track info fields filled by fillTrackInfo and rendered by onPrepareDialog; each is saved and
	 * restored with the instance state, so the dialog reappears with the same text after a
	 * configuration change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Background lookup running for the info dialog; it is cancelled with interruption when the
	 * wait dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view: reset to 0 for fresh info, captured
	 * in onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog should be visible; onPrepareDialog draws nothing when it is
	 * false, and the OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Text compared with a stream URI by isNewBadHtml and saved with the instance state; volatile
	 * makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Application id used for the share fallback text; it stays -1 until onCreate asks
	 * AppIdProvider for the default.
	 */
	int appId = -1;
	/**
	 * When true, refreshList and onServiceConnected start track 0 once both the playlist and the
	 * service exist; onCreate resets it to false and each consumer clears it after use.
	 */
	private boolean pendingRefresh;
	/**
	 * Whether the track list goes through the playlist manager service instead of being built from
	 * resource arrays; it selects the load path in onCreate and enables the reload in onRestart
	 * and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private Playlist playlist;
	private int pendingRequestCode = -1;  // Set to -1 when not waiting for permission to set sound
	private int pendingTrackIndex = -1;  // Item index the sound is set from
	/**
	 * Refresh action of the options menu, or null before the menu exists or when the refresh
	 * action was removed; startRefreshSpinner needs it non-null to expand the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu starts
	 * the spinner once it finds the item. The flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; onCreate sets it whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Player type read from preferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Views found lazily by id and cached; onStop drops seekBar and trackTitleView, so the next
	 * access looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast reused by showToast, so each new message changes the text of the same toast
	 * instead of creating another one.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the controls; applyToolbarTheme replaces both before any control is tinted,
	 * and secondaryColor marks the inactive shuffle and repeat states.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared with the
	 * no_track string to tell whether the title shows a real track.
	 */
	private String statusText;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Bound audio service, assigned in onServiceConnected and only nulled in onDestroy, so after
	 * onStop it can still be non-null while serviceBound is false.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service, assigned on connection and nulled in onStop after unbinding;
	 * audioCacheBound keeps onStart from binding a second time.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private AudioCacheManager audioCacheManager;
	/**
	 * Switches for the context menu entries; a disabled entry is neither added to the menu nor
	 * acted on in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Current phase of the paused-time blink, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Local broadcast receivers, created and registered in onStart, unregistered and nulled in
	 * onStop; a null field means not registered, which keeps onStart from registering twice.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cache reconciliation task; onStop cancels it with interruption and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it; it
	 * moves track info results onto the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 when no display was found.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
	 * onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is the service's LocalBinder; its serviceRef holds the service instance,
			// which is cast to AudioService.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlist reconciliation below, so it first reflects
			// whatever list the service already holds.
			refreshPlaybackUi();
			// Make time text blink to indicate it's paused
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: the service holds a non-empty list that isSamePlaylist matches, and
			// that instance replaces ours so both sides share one object; it holds a different
			// non-empty list, which is left alone; or it holds nothing, and ours is handed over.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Service already has our playlist
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setResumePlayback(false);
				}
				// An explicit track from the launching intent wins over a pending refresh; both
				// flags are cleared once used so a later reconnect does not restart playback. As in
				// refreshList, the track starts only when it interrupts no playback of this list.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Update indicators even if we didn't load a playlist
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service is switched to the common cache file first, and only then is the
			// file named after this activity merged into it.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1620224643_eff0d9562a_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheManager = null;
		}
	};

	// Toggles the current time text to make it blink while paused
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			// Example: blinkVisible starts false, so the first tick hides the text and flips the
			// flag to true, the second tick shows it again, and so on while the task runs.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service position and reschedules itself only while the service reports
			// playing, so the loop ends after a pause or stop until refreshPlaybackUi posts it
			// again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String timeText;
					// A position of -1 means the service has none, and the time text then reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						// Update current time text
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(position);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					if (audioService.isPlaying()) {
						// Posted on the seek bar one second later, with this same runnable.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache entries with the files on storage and with the player's state off the UI
	 * thread and returns whether any entry changed, so onPostExecute can redraw the list. The
	 * activity field must be set before execute, since doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audioplayer_1620224643_eff0d9562a activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// File existence is checked only on Wi-Fi. When syncWithStorage is false, found is
				// false for every item, so complete entries are set back to incomplete and
				// DOWNLOADED ones back to NONE.
				boolean syncWithStorage = NetworkUtils.isWifiConnected();
				// Queued items start downloading only while a network is available, and never for
				// streams or items that are not downloadable.
				boolean startDownloadingQueuedItems = NetworkUtils.isNetworkAvailable();
				int count = 0;
				if (activity.audioService != null) {
					// Decide which item corresponds to the current player cache state
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is used when another playlist is playing so no item of ours
					// matches as current.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					// The loop checks isCancelled on each pass, so a cancel from onStop ends it at
					// the next item.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem ci = activity.audioCacheService.getItem(filename);
								// A complete entry stays complete only if its file is found;
								// otherwise it is marked incomplete so it can be downloaded again.
								if (ci.complete) {
									// Complete list item
									boolean found = syncWithStorage && activity.isCachedFileInStorage(ci.fileName);
									if (!found) {
										// Set cache item to not complete so we can re-download
										activity.audioCacheService.setItemComplete(filename, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// Incomplete list item
									boolean found = syncWithStorage && activity.isCachedFileInStorage(ci.fileName);
									if (found) {
										// Set cache item to complete so we don't need to re-download
										activity.audioCacheService.setItemComplete(filename, true);
									} else {
										// Set cache item to not downloaded so we can re-download
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the CacheItem fetched before the updates
								// above.
								CacheItem.CacheState s = ci.state;
								if (startDownloadingQueuedItems && (s == CacheItem.CacheState.QUEUED)) {
									// Don't download live streams
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) &&
											(!playingCurrentPlaylist || !isCurrentItem)
								) {
									// Force item that is no longer playing to stopped state
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Check if this is item that is supposed to be playing
							if (playingCurrentPlaylist && isCurrentItem) {
								// For the item the service is on: playing sets STREAMING or
								// PLAYING depending on whether the service streams, paused sets
								// PAUSED, and any other service state leaves the entry as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Player service not running but we do have an active cache service
					count = activity.playlist.size();
					// Without a player service only the storage reconciliation runs; play states
					// in the cache are left untouched.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem ci = activity.audioCacheService.getItem(filename);
								if (ci.complete) {
									// Complete list item
									boolean found = syncWithStorage && activity.isCachedFileInStorage(ci.fileName);
									if (!found) {
										// Set cache item to not complete so we can re-download
										activity.audioCacheService.setItemComplete(filename, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// Incomplete list item
									boolean found = syncWithStorage && activity.isCachedFileInStorage(ci.fileName);
									if (found) {
										// Set cache item to complete so we don't need to re-download
										activity.audioCacheService.setItemComplete(filename, true);
									} else {
										// Set cache item to not downloaded so we can re-download
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}
			// Boxed so that onPostExecute can cast and unbox it.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list as it is.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it asks the
	 * service for the full path and tests whether that file exists.
	 */
	private boolean isCachedFileInStorage(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text. Example: title "Song", album "A", artist "B", year "1999" gives "Song
	 * (A, B, 1999)"; with only year, "Song (1999)". Shoutcast items append their URI. With no
	 * title the URI alone is used, wrapped in the listening_to string; with neither the text is
	 * empty.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String group = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGroup = (group != null && group.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasGroup || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						name += hasGroup ? ", " + group : "";
						name += hasYear ? ", " + year : "";
					} else if (hasGroup) {
						name += group;
						name += hasYear ? ", " + year : "";
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (item.hasWebUrl()) {
					name += (name.length() > 0) ? " " + item.uri : item.uri;
				}
				trackText = name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		// An empty text stays empty instead of being wrapped in listening_to, so callers can
		// substitute the app name.
		return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * Stores the type and index first so the permission callbacks and onActivityResult can resume
	 * the action. Without storage permission it either shows a rationale dialog or requests the
	 * permission directly, using the menu group id as request code; with permission it sets the
	 * sound at once.
	 */
	private void assignSoundWithPermission(int type, int id) {
		// Save id and type so we can start up action when we get permission
		pendingRequestCode = type;
		pendingTrackIndex = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestCode still holds the type here, so the
										// result arrives in onRequestPermissionsResult under the
										// same menu group id.
										ActivityCompat.requestPermissions(Audioplayer_1620224643_eff0d9562a.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
									}
									default: {
										// User cancelled or clicked something other than OK
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// User cancelled the dialog
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
		} else {
			// If we reach here, permission was earlier granted
			int soundType = -1;
			// An unknown type sets nothing, but the pending pair is still cleared below.
			switch (type) {
				case RINGTONE_MENU_ID:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(id, soundType);
					break;
				case NOTIFICATION_MENU_ID:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(id, soundType);
					break;
				case ALARM_MENU_ID:
					soundType = RingtoneManager.TYPE_ALARM;
					setAsSound(id, soundType);
					break;
				default:
					break;
			}
			// Reset type and id so that callback will not process them again
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
	 * milliseconds, such as 24*60*60*1000 = 86,400,000 for one day. The answer is handled in
	 * PlaylistManagerReceiver: a loaded list is adopted, a not-loaded answer triggers
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1620224643_eff0d9562a_PlaylistManager.class
		);
		final String name = "Audioplayer_1620224643_eff0d9562a_playlist.json";
		intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", name);
		intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once and posts the UI work to handler, so the dialogs change on
	 * the handler's thread whatever thread the caller runs on.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		stopDetailsLoading();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DLG_WAIT);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog draws the dialog only while
					// showingTrackInfo is true; a scroll offset of 0 opens new info at its top.
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track info lookup is over: no task runs and no item waits for its info.
	 */
	void stopDetailsLoading() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * A real result extends the title with the stream name after a blank line and builds a
	 * five-line status text: online or offline by streamStatus, current and unique listeners,
	 * peak, maximum and bitrate. Artist, album and year are always emptied, so onPrepareDialog
	 * hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcastText;
		// The check against LoadResult.empty() uses !=, a reference comparison, so only that exact
		// object counts as the empty result.
		if (result != null && result != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getStreamName().length() > 0
					? item.title + newline + newline + result.getStreamName()
					: item.title;
			shoutcastText =
					getString(result.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * SHUFFLE only tints the current drawable with primaryColor; every other mode resets the
	 * drawable and tints it with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					// Show shuffle as OFF
					shuffleView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp
							)
					);
					shuffleView.setColorFilter(
							secondaryColor,
							PorterDuff.Mode.SRC_IN
					);
					break;
				case SHUFFLE: {
					// Show shuffle as ON
					shuffleView.setColorFilter(
							primaryColor,
							PorterDuff.Mode.SRC_IN
					);
					break;
				}
				default: {
					// Show shuffle as OFF
					shuffleView.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp
							)
					);
					shuffleView.setColorFilter(
							secondaryColor,
							PorterDuff.Mode.SRC_IN
					);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, redraws the rows, updates
	 * the indicator, stores the mode and shows text when given. Menu selections pass null text, so
	 * they show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled separately only when there is no activity list or
			// hasSameTracks reports that the two differ.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name because loadSavedPlaylistMode rebuilds it with valueOf;
				// renaming a constant makes valueOf throw IllegalArgumentException on a previously
				// saved value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor, ALL_TRACKS the plain icon in primaryColor; the SRC_IN tint after the switch
	 * applies the chosen color, and the default branch returns after its own tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatView.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service and the activity list get the mode first, then the indicator and the REPEAT_MODE
	 * preference, which getRepeatMode reads back later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// Update player repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * One click listener serves both buttons, so it must switch on which; dismissing with back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener da,
			DialogInterface.OnCancelListener ca
	) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, da)
				.setNegativeButton(android.R.string.cancel, da)
				.setOnCancelListener(ca)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause ends up visible. Playing counts only when the service's list
	 * is ours, so playback from another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		// Update play button/status
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Update pause button/status
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null gives false; otherwise the result is true unless the text equals lastBadHtml. Example:
	 * with lastBadHtml null, any non-null URI gives true.
	 */
	private boolean isNewBadHtml(String html) {
		boolean newError = false;
		if (html != null) {
			// Only show a new web page error if it is different from the previous one
			newError = !html.equals(lastBadHtml);
		}
		return  newError;
	}

	/**
	 * Stores the pending pair, then asks the user; OK opens the system screen that grants
	 * write-settings to this package, and onActivityResult resumes from the stored pair, while
	 * cancel or dismissal clears it.
	 */
	private void requestWriteSettingsPermission(int type, int id) {
		pendingRequestCode = type;
		pendingTrackIndex = id;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							}
							default: {
								// User cancelled or clicked something other than OK
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// User cancelled the dialog
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. Both callers assign
	 * playlist to newPlaylist first, so the isEqualTo check compares the service's list with the
	 * new one; when they differ and are not the same playlist at all, it returns and the service
	 * keeps its list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// Playlist has changed completely
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// If the old index is missing or the new list holds another item there, the
					// item is looked up in the new list by identity, then by URI; if neither
					// matches the index stays -1 and the new list's index is left unchanged.
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Current index no longer points to the playing item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list, which saveListState
				// later writes out as playerState.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service had no list, which then simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Chooses the tint colors and applies them to the control views. -1 means no explicit color:
	 * primary then comes from the contrast color of the toolbar theme, if one resolves; since
	 * 0xFFFFFFFF equals -1 as an int, opaque white cannot be passed explicitly. secondaryColor
	 * starts as primaryColor and is derived from the theme when one exists.
	 */
	private void applyToolbarTheme(int toolbarBackgroundColor) {
		if (toolbarBackgroundColor == -1) {
			final int defaultToolbarTheme =
					ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (defaultToolbarTheme != 0) {
				primaryColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeContext(this, defaultToolbarTheme));
			}
		} else {
			primaryColor = toolbarBackgroundColor;
		}
		// Use primaryColor unless default toolbar theme gives a secondary color
		secondaryColor = primaryColor;
		final int defaultToolbarTheme =
				ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (defaultToolbarTheme != 0) {
			secondaryColor = ScreenUtils.getSecondaryColor(ScreenUtils.getThemeContext(this, defaultToolbarTheme), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(
					primaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(
					secondaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(
					secondaryColor,
					PorterDuff.Mode.SRC_IN
			);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index and item, not a stream
	 * and, for ringtones only, a phone. Each failure shows a long toast naming the reason; success
	 * hands the item, the playlist folder and the sound type to SetRingtoneService.
	 */
	private void setAsSound(final int itemNum, final int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemNum)) {
					item = playlist.getItem(itemNum);
				}
				if (item != null) {
					if (item.type.isStream()) {
						// Audio streams can't be set as sounds
						String toastText = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType));
						Toast.makeText(this,
								toastText,
								Toast.LENGTH_LONG).show();
					} else if (!hasCellPhone()
							&& soundType == RingtoneManager.TYPE_RINGTONE) {
						// Devices without a phone can't use a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set the sound in a background service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this,
					toastText,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Marks the index as current, then starts playback only when the adapter yields an item and
	 * the service reference exists. The service gets this playlist and a play intent carrying
	 * TRACK_INDEX; when the connection is not bound, for example after onStop, the same intent
	 * binds again and onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(int songIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(songIndex);
		}
		// The item comes from the adapter, not the playlist; without an adapter nothing plays,
		// though the current index has already been set.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(songIndex) : null;
		if (item != null && audioService != null) {
			// Start service playing a (possibly new) playlist
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", songIndex);
			startService(intent);
			// Dropping the cached view makes the next setTrackTitle look it up by id again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Lowercases the literal and appends a suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		String name = "Audio".toLowerCase();
		name += "_event";
		return  name;
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value; every caller in this class passes one of the three.
	 */
	private String getSoundTypeName(final int soundType) {
		int id = -1;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the no_track checks
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the saved modes and the class name as id,
	 * then starts the EXPAND action with the four resource arrays and SAVE_AFTER_EXPANDING set,
	 * and shows the spinner. PlaylistManagerReceiver adopts the expanded list and stops the
	 * spinner.
	 */
	private void expandPlaylist() {
		// Start background task to expand playlist data
		Intent intent = new Intent(
				"com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1620224643_eff0d9562a_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Audioplayer_1620224643_eff0d9562a/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist empty = builder.build();
		Audioplayer_1620224643_eff0d9562a_PlaylistManager.setLoadedPlaylist(empty);
		intent.putExtra(
				"com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1620224643_eff0d9562a_track_files
		);
		intent.putExtra(
				"com.peldadex.dev784404.app13292272.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1620224643_eff0d9562a_track_titles
		);
		intent.putExtra(
				"com.peldadex.dev784404.app13292272.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1620224643_eff0d9562a_track_descriptions
		);
		intent.putExtra(
				"com.peldadex.dev784404.app13292272.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1620224643_eff0d9562a_track_types
		);
		final String name = "Audioplayer_1620224643_eff0d9562a_playlist.json";
		intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", name);
		intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position, then may start playback.
	 * Example: autoPlayTrack 3 with the service stopped plays track 3; with the service paused on
	 * another list it plays too; while playing anything, or paused on this list, nothing starts.
	 * Either way autoPlayTrack returns to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audioplayer_1620224643_eff0d9562a
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();
		// Both the playlist and the service are needed; otherwise autoPlayTrack and pendingRefresh
		// stay set for onServiceConnected to use.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing to do
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list scroll state uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.peldadex.dev784404.app13292272.AudioActivity",
				Context.MODE_PRIVATE
		);
	}

	/**
	 * loadSavedRepeatMode defaults to OFF whenever prefs exist, so the playlist and service
	 * fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			// No saved mode, try to set the repeat mode from the playlist
			if (playlist != null) {
				mode = playlist.repeatMode;
				// Or maybe we have a running audioService
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
				// Or give up and return default value
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the saved mode, which defaults to SEQUENTIAL, then the
	 * playlist, the service, and SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = loadSavedPlaylistMode();
		if (mode == null) {
			// No saved mode, try to set the shuffle mode from the playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
				// Or maybe we have a running audioService
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
				// Or give up and return default value
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
			);
			// valueOf throws IllegalArgumentException when the stored name matches no constant.
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()
			);
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the first row when none was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when no row is fully visible, plus the list's state
	 * name and current index; it runs on pause and before a refresh.
	 */
	private void saveListState() {
		// Save scroll offset in list
		if (layoutManager != null) {
			// Determine first row that is visible
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.state.name()
						);
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False when the service or the playlist is missing or when the service holds another list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null)
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasCellPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item it only records the request; onCreateOptionsMenu starts the spinner
	 * once refreshMenuItem is found.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later menu creation does not start a
	 * spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the playback controls from the service. When the service plays this list it enables
	 * the seek bar, sets its max to the duration, fills title and times, starts the one-second
	 * poller if playing and installs a seek listener; otherwise it shows a disabled bar at zero,
	 * 0:00 times, the no_track title and steady time text.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				// Update playback state UI
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Update track title
					if (trackTitleView != null
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))
							) {
						// Title already shows a track
					} else {
						// The service title replaces the text only when the view is not cached, no
						// title is stored or the stored one is no_track; a real title already
						// shown is kept.
						setTrackTitle(audioService.getTrackTitle());
					}
					// Update seek bar and current time
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						// Update current time text
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					// Update total time text
					position = audioService.getDuration();
					// A duration of -1 also shows 0:00.
					timeText = (position != -1) ? TimeFormat.format(position) : "0:00";
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						// Start progress update timer
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Initialize seek bar
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh; a user drag seeks the service only
				// while it plays this list, but the time text follows the thumb whenever a service
				// exists.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar v, int progress, boolean isUserSeek) {
								if (isUserSeek) {
									if (audioService != null){
										if (isPlayingCurrentPlaylist()) {
											audioService.seekTo(progress);
										}
										String timeText = TimeFormat.format(progress);
										setCurrentTimeText(timeText);
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
								// Do nothing
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
								// Do nothing
							}
						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No status yet
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeView();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setLoadedPlaylist before
	 * starting SAVE, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1620224643_eff0d9562a_PlaylistManager.class
		);
		final String name = "Audioplayer_1620224643_eff0d9562a_playlist.json";
		intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", name);
		Audioplayer_1620224643_eff0d9562a_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The blink may have left the text invisible, so the task is stopped and the view forced
	 * visible.
	 */
	private void showCurrentTimeView() {
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A negative index is ignored; any other index starts that row's track through playTrackAt.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) { return; }

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action as group id and the row index as item id, which
	 * onContextItemSelected reads back. Invalid indexes add nothing; the track info entry needs a
	 * non-null item and the ringtone entry a phone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, final int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
					TRACK_INFO_MENU_ID,
					index,
					0,
					R.string.audio_context_menu_track_info
			);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled) {
			if (hasCellPhone()) {
				menu.add(
						RINGTONE_MENU_ID,
						index,
						0,
						R.string.audio_context_menu_ringtone
				);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(
					NOTIFICATION_MENU_ID,
					index,
					0,
					R.string.audio_context_menu_notification_sound
			);
		}
		if (alarmMenuEnabled) {
			menu.add(
					ALARM_MENU_ID,
					index,
					0,
					R.string.audio_context_menu_alarm_sound
			);
		}
		if (shareMenuEnabled) {
			menu.add(
					SHARE_MENU_ID,
					index,
					0,
					R.string.audio_context_menu_share
			);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1620224643_eff0d9562a_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Only the write-settings screen is handled: without the grant the pending pair is cleared,
	 * with it assignSoundWithPermission resumes and may still need the storage permission. super
	 * runs for every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			// Return from user enabling app to write settings - check if it's still not permitted
			if (!canWriteSettings()) {
				// User didn't permit writing settings
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					assignSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int vId = v.getId();
		switch (vId) {
			case R.id.play: {
				// Play hands the activity's list to the service and starts at its current index,
				// or 0 without a list, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					Intent audioIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					audioIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent audioIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(audioIntent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent audioIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(audioIntent);
				}
				break;
			}
			case R.id.prev: {
				// Use next/previous in player if user has playlist loaded in it
				if (isPlayingCurrentPlaylist()) {
					// When the service plays this list, previous goes to the service; otherwise
					// only the list's current index moves and the rows are redrawn, without
					// starting playback.
					Intent audioIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(audioIntent);
					break;
				}
				// Otherwise move within the playlist
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				// Use next/previous in player if user has playlist loaded in it
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(audioIntent);
					break;
				}
				// Otherwise move within the playlist
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
				// toast.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				String msg = (mode == Playlist.ShuffleMode.SHUFFLE)
						? getString(R.string.audio_shuffle_is_on)
						: getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(mode, msg);
				break;
			}
			case R.id.indicator_repeat: {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(mode, msg);
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						String msg = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, msg);
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						String msg = getString(R.string.repeat_is_off);
						setRepeatMode(mode, msg);
						break;
					}
					default: {
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * The item id is the playlist index and the group id the action; an index of -1 goes to super,
	 * and so does an unknown group. Handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			// No track index attached to this menu item
			return super.onContextItemSelected(item);
		}
		Intent shareIntent = null;
		int menuGroupId = item.getGroupId();
		switch (menuGroupId) {
			case RINGTONE_MENU_ID:
				if (ringtoneMenuEnabled) {
					// Write-settings is checked first; once it is granted,
					// assignSoundWithPermission still checks the storage permission.
					if (canWriteSettings()) {
						assignSoundWithPermission(
								RINGTONE_MENU_ID,
								index
						);
					} else {
						requestWriteSettingsPermission(
								RINGTONE_MENU_ID,
								index
						);
					}
				}
				break;
			case NOTIFICATION_MENU_ID:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						assignSoundWithPermission(
								NOTIFICATION_MENU_ID,
								index
						);
					} else {
						requestWriteSettingsPermission(
								NOTIFICATION_MENU_ID,
								index
						);
					}
				}
				break;
			case ALARM_MENU_ID:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						assignSoundWithPermission(
								ALARM_MENU_ID,
								index
						);
					} else {
						requestWriteSettingsPermission(
								ALARM_MENU_ID,
								index
						);
					}
				}
				break;
			case SHARE_MENU_ID:
				if (shareMenuEnabled) {
					String trackText = "";
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// An empty formatted text falls back to the app name wrapped in
							// listening_to.
							trackText = formatTrackText(item2);
							if (trackText.length() == 0) {
								String programName = AppIdProvider.getName(
										this,
										appId
								);
								trackText = getString(
										R.string.listening_to,
										programName
								);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case PLAY_MENU_ID:
			case PLAY_ITEM_ID:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_MENU_ID:
				// Pause, stop and reset act on the service only when it holds this list and the
				// item is enabled.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isItemEnabled(index)
							) {
						// Only handle if playing current item in current playlist
						audioService.queueIndex = 0;
						audioService.setResumePlayback(false);
						Intent audioIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(audioIntent);
					}
				}
				break;
			case STOP_MENU_ID:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isItemEnabled(index)
							) {
						// Only handle if playing current item in current playlist
						audioService.queueIndex = 0;
						audioService.setResumePlayback(false);
						Intent audioIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(audioIntent);
					}
				}
				break;
			case RESET_MENU_ID:
				boolean doUpdate = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isItemEnabled(index)
							) {
						// Only handle if playing current item in current playlist
						audioService.queueIndex = 0;
						audioService.setResumePlayback(false);
						// Set current item to beginning
						audioService.seekTo(0);
						// The item's cache progress is also set to 0, so its saved position
						// matches the seek.
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUrl(index),
									0
							);
						}
						doUpdate = true;
					} else {
						// Not playing current playlist or not current item
						if (audioCacheService != null) {
							// Just reset item in cache
							audioCacheService.setItemProgress(
									playlist.getUrl(index),
									0
							);
							doUpdate = true;
						}
					}
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_MENU_ID:
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(index);
					if (item3 != null && item3.isDownloadable() && !item3.type.isStream()) {
						// Each PendingIntent gets a fresh request code; with flags 0 a matching
						// existing PendingIntent would be returned with its old extras, so a
						// reused code could carry an earlier track index.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = item3.title;
						Intent audioIntent = new Intent(
								"com.peldadex.dev784404.app13292272.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						audioIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", index);
						audioIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
						if (p != null) {
							audioIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_ID", p.id);
						}
						audioIntent.putExtra(
								"com.peldadex.dev784404.app13292272.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1620224643_eff0d9562a_PlaylistManager.getActionPrefix()
						);
						if ((title != null) && !title.isEmpty()) {
							audioIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TITLE", title);
						}
						// Service will need to get a playlist from playlist manager
						Intent loadIntent = Audioplayer_1620224643_eff0d9562a_PlaylistManager.buildLoadIntent(
								this,
								"Audioplayer_1620224643_eff0d9562a_playlist.json"
						);
						audioIntent.putExtra(
								"com.peldadex.dev784404.app13292272.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										loadIntent,
										0
								)
						);
						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								audioIntent,
								0
						);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								// With the cache service bound the download goes through it
								// directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
								// same PendingIntent starts the service.
								audioCacheService.download(
										item3.uri,
										false,
										true,
										pendingIntent
								);
							} else {
								// Not bound to cache service
								Intent intent = new Intent(
										"com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item3.uri);
								intent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT",
										pendingIntent
								);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							// Can't start player service
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DOWNLOAD_MENU_ID:
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(index);
					if (item4 != null && item4.isDownloadable() && !item4.type.isStream()) {
						// Same split as download-and-play, but with AUTOPLAY false and no
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(item4.uri);
						} else {
							// Download track via intent
							Intent intent = new Intent(
									"com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item4.uri);
							intent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CANCEL_MENU_ID:
				if (playlist != null && audioCacheService != null) {
					AudioItem item5 = playlist.getItem(index);
					if (item5 != null) {
						// Cancelling needs a bound cache service; without one nothing happens.
						audioCacheService.cancelDownload(item5.uri);
					}
				}
				break;
			case DELETE_MENU_ID:
				if (playlist != null) {
					AudioItem item6 = playlist.getItem(index);
					if (item6 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item6.uri);
						} else {
							// Not bound to cache service, delete through an intent instead
							Intent intent = new Intent(
									"com.peldadex.dev784404.app13292272.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item6.uri);
							startService(intent);
						}
					}
				}
				break;
			case TRACK_INFO_MENU_ID:
				if (playlist != null) {
					AudioItem item7 = playlist.getItem(index);
					if (item7 != null) {
						// The lookup itself starts when the wait dialog is prepared, from
						// pendingItem.
						pendingItem = item7;
						showDialog(DLG_WAIT);
					}
				}
				break;
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved dialog and title
	 * state, reads the autoplay index, then picks a load path: wait on a busy manager, ask the
	 * manager to load an expandable list, or build the list from resources at once. Ads, rotation
	 * and toolbar tint come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1620224643_eff0d9562a_activity_title);
		final ViewStub musicControls =
				(ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Setup our track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppIdProvider.getDefaultId(this);
		}

		boolean showTrackInfo = false;
		// Saved state is restored first; a pending info item forces showTrackInfo, which later
		// selects a zero max age.
		if (savedInstanceState != null) {
			// Top priority is to preserve dialog state
			showTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO_KEY
			);
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_ERROR_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_DATA_KEY);
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					TRACK_INFO_TITLE_KEY
			);
			trackInfoAlbum = savedInstanceState.getString(
					TRACK_INFO_ALBUM_KEY
			);
			trackInfoArtist = savedInstanceState.getString(
					TRACK_INFO_ARTIST_KEY
			);
			trackInfoYear = savedInstanceState.getString(
					TRACK_INFO_YEAR_KEY
			);
			trackInfoShoutcast = savedInstanceState.getString(
					TRACK_INFO_SHOUTCAST_KEY
			);
			trackInfoDescription = savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION_KEY
			);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y_KEY, 0
			);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					START_PROGRESS_WHEN_READY_KEY
			);
			needRefreshAction = savedInstanceState.getBoolean(
					REFRESH_ACTION_ENABLED_KEY
			);
			playlistExpandable = savedInstanceState.getBoolean(
					PLAYLIST_EXPANDABLE_KEY
			);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// While the manager is already loading or expanding, no new request is sent; on a fresh
		// start expandability is computed so the refresh action appears, and the spinner starts
		// only while expanding.
		if (Audioplayer_1620224643_eff0d9562a_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Check whether the playlist can be expanded so we can show spinner if expanding
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audioplayer_1620224643_eff0d9562a_track_types,
						R.array.Audioplayer_1620224643_eff0d9562a_track_files
				);
			}
			if (Audioplayer_1620224643_eff0d9562a_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audioplayer_1620224643_eff0d9562a_track_types,
					R.array.Audioplayer_1620224643_eff0d9562a_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Use zero max age if showing track info, otherwise use one day
				long maxAge = (showingTrackInfo || showTrackInfo)
						? 0
						: 24 * 60 * 60 * 1000;
				// The one-day value is 86,400,000 ms; the result reaches PlaylistManagerReceiver,
				// which is registered in onStart.
				loadPlaylistWithMaxAge(maxAge);
				// Result will be returned from PlaylistManager
			} else {
				// Create playlist from local resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audioplayer_1620224643_eff0d9562a/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(
						this,
						R.array.Audioplayer_1620224643_eff0d9562a_track_files,
						R.array.Audioplayer_1620224643_eff0d9562a_track_titles,
						R.array.Audioplayer_1620224643_eff0d9562a_track_descriptions,
						R.array.Audioplayer_1620224643_eff0d9562a_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// The resource-built list uses the same name and id as the empty list
				// expandPlaylist seeds, and gets the saved modes.
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Automatically control the volume of the correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, ll);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null){
			rotation =  display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * DLG_WAIT is an indeterminate progress dialog whose cancel stops a running lookup;
	 * DLG_TRACK_INFO inflates the info view and keeps it in trackInfoView for onPrepareDialog.
	 * Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_WAIT: {
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				String msg = getString(R.string.getting_track_info);
				d.setMessage(msg);
				d.setIndeterminate(true);
				d.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// A cancel while no task is set leaves the dialog and pendingItem
								// as they are.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(DLG_WAIT);
								}
							}
						}
				);
				break;
			}
			case DLG_TRACK_INFO: {
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share is forced onto the action bar when enabled. The refresh item is kept only when needed,
	 * and a spinner requested earlier starts now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, ll);
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup and drops the item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle selections, and repeat selections without a playlist, report false so super still
	 * sees them; other handled items return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean itemSelected = true;   // Keep track so we know to call superclass if necessary
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent audioIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(audioIntent);
				}
				break;
			}
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				// Share text: the service's track title unless it is empty or no_track, with a web
				// URI appended; without a track, the list's current item formatted; and if both
				// give nothing, listening_to with the app name.
				String msg = "";
				if (audioService != null
						&& audioService.hasTrack()) {
					// Something is playing - use its title
					String programName = audioService.getTrackTitle();
					if (programName != null
							&& programName.length() > 0
							&& !programName.equals(getString(R.string.no_track))
							) {
						msg = getString(R.string.listening_to, programName);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.hasWebUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += ai.uri;
					}
				} else {
					// If not, check if the user selected something in the list
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						msg = formatTrackText(playlist.getCurrentItem());
					}
				}
				if (msg.length() == 0) {
					String programName = AppIdProvider.getName(
							this,
							appId
					);
					msg = getString(R.string.listening_to, programName);
				}
				Intent osIntent = new Intent(Intent.ACTION_SEND);
				osIntent.setType("text/plain");
				osIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(osIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemSelected = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemSelected = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemSelected = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemSelected = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					itemSelected = false;
				}
				break;
			}
			default: {
				// Selected item we didn't process - tell Android system to continue to process
				itemSelected = false;
				break;
			}
		}

		return itemSelected || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The scroll position is saved whenever the activity leaves the foreground.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * DLG_TRACK_INFO fills the view from the track info fields, hiding the heading, divider and
	 * text of each empty section. DLG_WAIT starts the lookup for pendingItem: streams via
	 * StreamTask, assets via AssetUrlTask on an opened file descriptor, everything else via
	 * MetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String value = (trackInfoTitle != null && trackInfoTitle.length() > 0)
					? trackInfoTitle
					: getString(R.string.track_has_no_title);
				tv.setText(value);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (artist != null) { artist.setVisibility(View.GONE); }
			} else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (album != null) { album.setVisibility(View.GONE); }
			} else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (year != null) { year.setVisibility(View.GONE); }
			} else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (tv != null) { tv.setVisibility(View.GONE); }
			} else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (heading != null) { heading.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (tv != null) { tv.setVisibility(View.GONE); }
			} else {
				if (heading != null) { heading.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog is laid out and the saved
						// offset can be reached.
						scrollView.post(
								new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
						);
					}
				}
			}
		} else if (id == DLG_WAIT) {
			final AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				// A stream whose URI matches lastBadHtml is not queried again; the dialog opens
				// with the empty result instead.
				if (trackItem.type.isStream()) {
					String url = trackItem.uri;
					// Don't request the stream info again if it last failed with the same page
					if (isNewBadHtml(url)) {
						pendingItem = trackItem;
						StreamTask shoutcastTask = new StreamTask(
								new Audioplayer_1620224643_eff0d9562a_ItemLoadCallback(this, trackItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{url});
						return;
					}
					showTrackInfo(trackItem, LoadResult.empty());
					return;
				}
				pendingItem = trackItem;
				Audioplayer_1620224643_eff0d9562a_TrackInfoCallback metadataListener = new Audioplayer_1620224643_eff0d9562a_TrackInfoCallback(this, trackItem);
				if (trackItem.isAsset()) {
					// Read metadata from the asset file
					AssetUrlTask assetTask = new AssetUrlTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String uri = trackItem.uri;
						String folder = playlist.folder;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// On a failed open the lookup state is cleared and a runnable that shows
						// the details is posted instead.
						stopDetailsLoading();
						if (handler != null) {
							handler.post(new Audioplayer_1620224643_eff0d9562a_ShowDetailsRunnable(this, trackItem));
						}
						return;
					}
				}
				MetadataTask metadataTask = new MetadataTask(metadataListener);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[]{trackItem.uri});
				return;
			}
			// Without a pending item the wait dialog is removed through the handler, after this
			// preparation returns.
			if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog(DLG_WAIT);
							}
						}
				);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry matching the current shuffle mode; any mode other than
		// SEQUENTIAL maps to shuffle on.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			// Find submenu
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeMenuItem = null;
				Playlist.ShuffleMode mode = getPlaylistMode();
				int id = Menu.NONE;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				modeMenuItem = subMenu.findItem(id);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			// Find submenu
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeMenuItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat starts at the off entry and switches only for ONE_TRACK or ALL_TRACKS.
				int id = R.id.repeat_mode_off;
				if (mode == Playlist.RepeatMode.ONE_TRACK) {
					id = R.id.repeat_mode_single;
				} else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
					id = R.id.repeat_mode_all;
				}
				modeMenuItem = subMenu.findItem(id);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the sound for the stored index when the first result is granted; the pending pair is
	 * cleared after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// requestCode is the menu id passed to requestPermissions; pendingTrackIndex holds the
		// playlist index.
		switch (requestCode) {
			case RINGTONE_MENU_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_MENU_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_MENU_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				// Not for me, must be for an ancestor
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset id and type so that onActivityResult won't try processing
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists the manager's saved status decides the reload: EXPANDED expands again,
	 * SAVED loads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audioplayer_1620224643_eff0d9562a_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every field onCreate restores; the scroll offset is captured only while the info
	 * dialog is showing, otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_DATA_KEY, pendingItem);
		}
		savedInstanceState.putString(LAST_ERROR_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// Save the current scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(REFRESH_ACTION_ENABLED_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is pending, binds the
	 * cache service, registers the three local receivers and refreshes the UI; on a first start
	 * the service is not connected yet, so that refresh shows the no-track state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Start and bind the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.peldadex.dev784404.app13292272.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra(
					"com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE",
					0
			);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound too, so cacheServiceConnection switches it to the shared
		// cache file.
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and register our audioService receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.peldadex.dev784404.app13292272.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_SET"
			);
			intentFilter.addAction("com.peldadex.dev784404.app13292272.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			intentFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is still saving or expanding.
		if (playlistExpandable && !Audioplayer_1620224643_eff0d9562a_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a binding was requested, even if the connection never arrived, then
		// clears both flags.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped and the spinner stopped, so the next start looks them up
		// afresh.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * -1 as primary means no swatch color; the text color goes to applyToolbarTheme, where -1 also
	 * selects the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			final LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Broadcast is not about our playlist, ignore it
				return;
			}
			if ("com.peldadex.dev784404.app13292272.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.peldadex.dev784404.app13292272.extra.STATE"
				);
				intent.getIntExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the pause button and zeroed progress, Stopped resets the bar
					// and clears a real title, Playing rebuilds the UI, and Paused shows the play
					// button and blinks the time; then all rows are redrawn.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						// Clear seek bar and set time text to zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTimeView();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))
								) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						// Set play button to playing state using pause icon
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.peldadex.dev784404.app13292272.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar and current time
				if (seekBar != null) {
					final int progress =
							intent.getIntExtra("com.peldadex.dev784404.app13292272.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					// Update current time text
					String timeText = TimeFormat.format(progress);
					setCurrentTimeText(timeText);
				}
			} else if ("com.peldadex.dev784404.app13292272.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text sets no_track. Non-empty text is blanked when the service is stopped
				// and the title already shows something other than no_track; example: stopped with
				// title "Song", an incoming "Song 2" sets an empty title.
				String programName = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.NOW_PLAYING_TEXT");
				if (programName != null && programName.length() != 0) {
					// Don't show the text if playback stopped and the title already shows something
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))
							) {
						programName = "";
					}
				} else {
					// Empty text - set back to the no-track-selected string
					programName = getString(R.string.no_track);
				}
				setTrackTitle(programName);
			} else if ("com.peldadex.dev784404.app13292272.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.peldadex.dev784404.app13292272.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a null message changes nothing.
				String errorMessage = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			// Both results are received and ignored.
			if ("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do at present
			} else if ("com.peldadex.dev784404.app13292272.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do at present
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous one; a service with no list counts as loaded too.
				boolean playListLoaded = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager returns the list through a static getter, and the saved modes
				// override whatever modes it carries.
				Playlist loadedPlaylist = Audioplayer_1620224643_eff0d9562a_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service's current track in the new playlist
					syncServicePlaylist(playlist);

					refreshList();

					// Update modes in UI
					updateModeIndicators();

					// Writes the loaded list back through the manager.
					savePlaylist();

					if (playListLoaded) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					// Update the UI
					refreshPlaybackUi();
					// Make time text blink to indicate it's paused
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, expand it in the background
				expandPlaylist();
			} else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without the save and the UI refresh; the spinner stops
				// whether or not a list arrived.
				boolean playListLoaded = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audioplayer_1620224643_eff0d9562a_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service's current track in the new playlist
					syncServicePlaylist(playlist);

					refreshList();

					// Update modes in UI
					updateModeIndicators();

					if (playListLoaded) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620224643_eff0d9562a.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.STATUS");
				if (name != null) {
					// Only ERROR_EXPANDING stops the spinner; valueOf throws on an unknown status
					// name.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * onReceive has an empty body, so any broadcast delivered here has no effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
		}
	}

}
