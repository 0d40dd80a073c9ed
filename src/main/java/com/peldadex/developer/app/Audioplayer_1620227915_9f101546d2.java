/*
 * Runs a screen that lists audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. It mirrors the service's state on the seek bar, time labels and play/pause
 * buttons, and sends user commands to the service as started-service intents. The playlist is
 * either built at once from string-array resources or, when expandable, loaded, expanded and saved
 * by a separate playlist manager service that reports back through local broadcasts. Services are
 * bound and receivers registered in onStart and released in onStop, so audioService, cacheService
 * and the receivers can be null outside that window. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the activity's playlist and the service's. Long-press items set
 * a track as a ringtone, notification or alarm sound after a write-settings check followed by a
 * storage permission check, share it, show its track info in a dialog, or manage its cached
 * download.
 */
package com.peldadex.developer.app;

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
 * The activity is its own click listener for the control buttons, and it is the adapter's
 * item-click and context-menu listener; refreshList passes this for those roles when it creates
 * the PlaylistAdapter.
 */
public class Audioplayer_1620227915_9f101546d2 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1 and is replaced in onCreate by AppIdProvider's default; it only feeds the app
	 * name used as fallback share text.
	 */
	int appId = -1;

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Keep track of permission to write to shared settings or external storage that is pending.
	 */
	private int pendingPermissionType = -1, pendingTrackPosition = -1;

	/**
	 * Reassigned from PodcastPreferences each time onStart runs, so STREAM only holds until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the toast already on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * The initial icon colors are placeholders that applyColors overwrites in onCreate and again
	 * when the toolbar swatch arrives; toolbarColor is only set from a swatch.
	 */
	private int toolbarColor, activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected; bindPending is set just before bindService so
	 * onStart and playTrack do not bind twice while a connection is on its way. The show flags
	 * decide which context-menu and share entries appear.
	 */
	private boolean serviceBound = false, bindPending = false,
			showRingtoneItem = true, showNotificationItem = true, showAlarmItem = true, showShareItem = true, showShareAction = true, blinkVisible = false;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is not found; receivers
	 * compare it with the no_track string, and it is saved and restored with the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Set in onCreate; all three receivers register with it, so only broadcasts sent inside this
	 * app process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created while the activity is built, on the main thread, so runnables posted to it from the
	 * track info callbacks touch views on that thread.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;
	/**
	 * Dropped to null when the cache service disconnects.
	 */
	private PendingDownload pendingDownload;
	/**
	 * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Looked up lazily by onCreate and updatePlayPause; updatePlayPause keeps exactly one of the
	 * two visible.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * Get the suggested text for sharing what's playing.
	 *
	 * @param item The current track item.
	 * @return The suggested text for the update.
	 */
	private String nowPlayingText(AudioItem item)
	{
		// Worked example: title "Song", artist "Band", album "Live" and no year give "Song (Band,
		// Live)"; with only an album it is "Song (Live)"; with none of the three it is just
		// "Song". With no title the bare text is the URI, and with neither it stays empty.
		String bare = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// A web item gets its URI appended after a space; the ternary drops the space for
				// an empty title, although the enclosing check already requires a non-empty one.
				bare = item.hasWebUrl() ?
					((title.length() > 0) ? (title + " ") : title) + item.uri :
					title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{   // no title, so use the location
				bare = item.uri;
			}
		}

		// An empty result is returned as "" rather than wrapped in listening_to, so
		// onContextItemSelected and the share menu can detect it and fall back to the app name.
		return (bare.length() > 0) ? getString(R.string.listening_to, bare) : "";
	}	// nowPlayingText

	/**
	 * Called only after canWriteSettings succeeded. It records the sound type (1 ringtone, 2
	 * notification, 3 alarm) and the track, then sets the sound at once when storage permission is
	 * already granted, or requests that permission with the type as request code so
	 * onRequestPermissionsResult can finish the job.
	 */
	private void setSoundWithPermission(int type, int position)
		/*
		 * Already did the check for the app's Settings permission.
		 * We have what we need to read and set a ringtone, notification sound, or an alarm sound.
		 */
	{
		// Stored before any dialog so the dialog listeners and the permission result callback can
		// tell which sound and which track were asked for.
		pendingPermissionType = type;
		pendingTrackPosition = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The platform asks for a rationale after an earlier refusal; the explanation is shown
			// first and only OK requests the permission, while without a rationale the request
			// goes out directly and its result arrives in onRequestPermissionsResult keyed by
			// type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String text = getString(R.string.file_save_permission_request);
				showPermissionDialog(text,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{   // grant write-external-storage permission for this app
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = pendingTrackPosition = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the stored type, 1 to 3, which
									// onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions(Audioplayer_1620227915_9f101546d2.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								default:
									pendingPermissionType = pendingTrackPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = pendingTrackPosition = -1;
						}
					}
				);
			}
			else
			{
				// permission not yet granted
				// callback onRequestPermissionsResult gets the result of this request.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{   // set the specified kind of sound for the specified track
			// Maps the menu's type numbers to RingtoneManager constants; any other type sets
			// nothing but still clears the pending state below.
			switch (type)
			{
				case 1:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after the sound is requested so a later activity result cannot repeat the
			// action.
			pendingPermissionType = pendingTrackPosition = -1;
		}
	}	// setSoundWithPermission

	/**
	 * Keep track of the pending track info task in case the user cancels
	 * before it completes.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Keep track of what track we're getting the track info for in case the user cancels
	 * before it completes.
	 */
	AudioItem trackInfoItem;

	/**
	 * Keep track of the last bad HTML response we got for a stream.
	 */
	volatile String lastBadHtml;

	/**
	 * Background pass that reconciles the cache service's record of each playlist item with the
	 * files on disk and with what the audio service is playing. The activity field must be
	 * assigned before execute, since doInBackground reads everything through it. It yields Boolean
	 * true when any entry changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audioplayer_1620227915_9f101546d2 activity;

		/**
		 * isCancelled is tested on every loop pass, so a cancel from onStop ends the scan between
		 * two items rather than in the middle of one.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Wi-Fi status decides whether cached files are looked for on disk at all, while
				// general network availability decides whether queued items start downloading.
				boolean networkActive = NetworkUtils.isWifiConnected();
				boolean mobileActive = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null)
				{
					// When the activity's list is not the one the service plays, the empty item
					// stands in for the current one so no playlist item matches and isCurrent
					// stays false.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
						isSamePlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					// we have the cache service and the playlist and the audio service
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								// this item is in cache
								CacheItem cache = activity.cacheService.getItem(uri);
								// fileExists can only become true when Wi-Fi is connected and the
								// entry names a file; in every other case a complete entry is
								// marked incomplete and changed is set.
								if (cache.complete)
								{
									boolean fileExists = false;
									if (networkActive &&
										(activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0))
									{
										String filePath = activity.cacheService.getFilePath(cache.fileName);
										File file = new File(filePath);
										fileExists = file.exists();
									}
									if (!fileExists)
									{
										activity.cacheService.setItemComplete(uri, false);
										changed = true;
									}
								}
								else
								{
									// An entry left DOWNLOADED but not complete is promoted to
									// complete when its file is found, or reset to NONE when it is
									// not; either way the list changed.
									if (cache.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (networkActive &&
											(activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0))
										{
											String filePath = activity.cacheService.getFilePath(cache.fileName);
											File file = new File(filePath);
											fileExists = file.exists();
										}
										if (fileExists)
										{
											activity.cacheService.setItemComplete(uri, true);
										}
										else
										{
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState state = cache.state;
								// Queued items start downloading only when a network is available
								// and the item is a downloadable non-stream; otherwise a PLAYING
								// or STREAMING mark on an item the service is not playing is
								// downgraded to STOPPED.
								if (mobileActive && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isStream())
									{
										activity.cacheService.downloadItem(item.uri);
									}
								}
								else
								{
									if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									{
										if (!isSamePlaylist || !isCurrent)
										{
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The item the service really plays gets its live state written last,
							// overriding what the checks above set, so its row shows STREAMING,
							// PLAYING or PAUSED; a stopped service leaves it as it was.
							if (isSamePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{   // the audio service isn't bound
					// Without the audio service only the file checks run; the continue statements
					// skip entries that need no change, so changed is set only when an update
					// happened.
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								// this item is in cache
								CacheItem cache = activity.cacheService.getItem(uri);
								if (cache.complete)
								{
									boolean fileExists = false;
									if (networkActive &&
										(activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0))
									{
										String filePath = activity.cacheService.getFilePath(cache.fileName);
										File file = new File(filePath);
										fileExists = file.exists();
									}
									if (!fileExists)
									{
										activity.cacheService.setItemComplete(uri, false);
									}
									else
									{
										// nothing to do
										continue;
									}
								}
								else
								{
									if (cache.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (networkActive &&
											(activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0))
										{
											String filePath = activity.cacheService.getFilePath(cache.fileName);
											File file = new File(filePath);
											fileExists = file.exists();
										}
										if (fileExists)
										{
											activity.cacheService.setItemComplete(uri, true);
										}
										else
										{
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
									}
									else
									{
										// nothing to do
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{   // no cache service
				AudioCacheService service = activity.cacheService;
			}

			// Autoboxed to Boolean; onPostExecute casts it back.
			return changed;
		}	// doInBackground

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Skips the redraw after cancellation, and a null recycler or adapter also means
			// nothing to redraw.
			if (!isCancelled() && changed && (activity.recycler != null))
			{   // we updated the cached status of some items
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}	// onPostExecute
	}	// class CacheSyncTask

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMilliSecs
	 * as an extra; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	/**
	 * Start the service to load the playlist from backup.
	 */
	{
		// The action string, extra keys and file name must match what the playlist manager reads
		// and what expandPlaylist and savePlaylistFile send.
		Intent playlistManagerIntent =
			new Intent(
				"com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1620227915_9f101546d2_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", "Audioplayer_1620227915_9f101546d2_playlist.json");
		playlistManagerIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(playlistManagerIntent);
	}	// loadPlaylist

	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog so a rotation keeps the reader's place in a long description.
	 */
	int trackInfoScrollY;

	/**
	 * Polls the service once a second while it plays; each run reschedules itself only while
	 * isPlaying is true, so pausing or stopping ends the loop and refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the label then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};	// progressUpdater

	/**
	 * True only when both the service and a local playlist exist and the service is on the same
	 * playlist; receivers and controls use it to ignore state that belongs to some other list.
	 */
	private boolean isPlayingCurrent()
	{
		boolean isSame =
			(audioService != null) && (playlist != null) ?
				playlist.isSamePlaylist(audioService.getPlaylist()) :
				false
			;

		return isSame;
	}	// isPlayingCurrent

	/**
	 * playlistExpandable is decided in onCreate or restored from state; autoPlayFirst is cleared
	 * in onCreate and by auto-play handling; retainingInstance is set while a configuration change
	 * keeps the instance and cleared in onPause.
	 */
	private boolean playlistExpandable, autoPlayFirst, retainingInstance;

	/**
	 * Binding callbacks for the audio service. On connection the service's playlist and the
	 * activity's are reconciled before any auto-play, so the track index from the launch intent
	 * refers to the list the service will actually play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object comes from the binder's serviceRef; later code still checks
			// audioService for null.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();

			// A service already paused on this list starts the time label blinking here, since no
			// STATE_CHANGED broadcast arrives for a state that already holds.
			if ((audioService != null) && isPlayingCurrent() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}

			if ((playlist != null) && (audioService != null))
			{   // we have a playlist and an audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this list with queue index 0 and no resume; a service
				// already on the same list is kept, and the activity adopts the service's copy.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{   // the audio service needs a playlist
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setResumePlayback(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{   // the audio service has the same playlist
					// From here on the activity and the service hold the same Playlist instance,
					// so index changes made by the service show in the adapter.
					playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// there is a playlist, so we're at the usual point in
				// the activity life cycle to handle auto-play behavior.
				if (autoPlayTrack >= 0)
				{   // start playing the specified track on initial list load, as refreshList does,
					// unless that interrupts playback of this list
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						// Auto-play starts the chosen track only when the service is stopped, or
						// paused on a different list; playback already going, or paused on this
						// list, is left alone. Both auto-play flags are cleared either way so the
						// choice runs once.
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{   // start playing the first track on initial list load
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Icons reflect the saved modes, which currentShuffleMode and currentRepeatMode read
			// from preferences before anything else.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}	// onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};	// audioConnection

	/**
	 * Binding callbacks for the cache service; playback does not wait on it, and the download and
	 * delete menu actions fall back to started-service intents when it is not bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before mergeAndDelete is given this activity's own
			// cache file name.
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audioplayer_1620227915_9f101546d2_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A download waiting on this connection is dropped when the service goes away.
			pendingDownload = null;
		}
	};

	/**
	 * Only MEDIA_MOUNTED passes, so a read-only or unmounted volume counts as unavailable and
	 * setSound refuses with a toast.
	 */
	private static boolean isStorageMounted()
	/**
	 * Make sure "external storage" is available.
	 * @result Whether the system indicates that it's true.
	 */
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A null TelephonyManager counts as having telephony; only a device reporting PHONE_TYPE_NONE
	 * is treated as unable to ring, which hides the ringtone menu entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}	// hasTelephony

	/**
	 * Gate used by onContextItemSelected and onActivityResult; a false result sends the user to
	 * requestWriteSettings instead of asking for storage permission.
	 */
	private boolean canWriteSettings()
		/*
		 * Determine whether or not this app may modify settings.
		 */
	{
		boolean can =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) :
				true;
				// For API 22 or below, permission is ok. Grant-on-install.
				// For API 23+, permission needs specific approval.

		return can;
	}	// canWriteSettings


	/**
	 * Listens for the two result actions of the sound-setting service; it is registered in onStart
	 * and unregistered in onStop along with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.peldadex.dev784404.app13292272.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles replies from the playlist manager service. A loaded or expanded list replaces the
	 * activity's playlist, keeps the current shuffle and repeat modes, is synced to the audio
	 * service and redrawn; a list that could not be loaded triggers expansion; an ERROR carrying
	 * ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Decided against the old playlist, before it is replaced: the service only receives
			// the new list if it exists and has no playlist or already plays this one, so another
			// screen's playback is not redirected.
			boolean setServicePlaylist = true;
			if ("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{   // the service isn't there or is using some other playlist
					setServicePlaylist = false;
				}
				// Modes are read before the swap, since currentShuffleMode and currentRepeatMode
				// may fall back to the playlist field.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager hands its result over through a static holder rather than through
				// the intent.
				Playlist loadedPlaylist = Audioplayer_1620227915_9f101546d2_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// A freshly loaded list is saved back at once; the expanded branch below skips
					// this because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylistFile();
					if (setServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshSeekBar();
					if ((audioService != null) && isPlayingCurrent() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
				return;
			}
			// No saved list could be loaded, so it is rebuilt from resources through the manager,
			// which later answers with PLAYLIST_EXPANDED.
			if ("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{   // the service isn't there or is using some other playlist
					setServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audioplayer_1620227915_9f101546d2_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (setServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action passes this test; SAVED and any other action fall through with
			// no effect. The status extra must name a PlaylistStatus constant, since valueOf
			// throws for any other name.
			if (!"com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}	// class PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors the audio service's broadcasts on the controls, but only while the service plays
	 * this activity's playlist; otherwise each broadcast is dropped so another list's state is not
	 * shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrent())
			{   // the service is playing some other playlist
				return;
			}
			if ("com.peldadex.dev784404.app13292272.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must be present and name a PlaybackState constant; valueOf
				// throws otherwise.
				String stateName = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.STATE");
				intent.getIntExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
				// Preparing clears position and blink and shows the pause button; Stopped resets
				// the bar and blanks a real title; Playing restarts the progress poll through
				// refreshSeekBar; Paused shows play and blinks the elapsed time.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPause(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshSeekBar();
						updatePlayPause(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPause(false);
						startBlink();
						break;
					default:
						break;
				}
				// Each state change redraws the list so row indicators follow the service;
				// recycler is expected to have been set up by onCreate.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.peldadex.dev784404.app13292272.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.peldadex.dev784404.app13292272.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
				return;
			}
			if ("com.peldadex.dev784404.app13292272.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0))
				{
					// When the service has already stopped and a real title is showing, an
					// incoming non-empty title is blanked; an empty or absent one shows the
					// no_track placeholder.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only ERROR reaches this branch; TRACK_CHANGED and anything else is ignored. A null
			// message leaves the title as it was.
			if (!"com.peldadex.dev784404.app13292272.broadcast.TRACK_CHANGED".equals(action) &&
				"com.peldadex.dev784404.app13292272.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}	// class AudioServiceReceiver

	/**
	 * The runnable flips the elapsed-time label between visible and invisible on each tick; the
	 * timing of the ticks belongs to BlinkTask. Because blinkVisible starts false, the first tick
	 * hides the label.
	 */
	private BlinkTask blinkTask = new BlinkTask
		(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (timeCurrentView != null)
					{
						if (blinkVisible)
						{
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						else
						{
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
		);	// blinkTask

	/**
	 * Called when the service is found paused on this list: from onServiceConnected, the playlist
	 * receiver and the Paused state change.
	 */
	private void startBlink()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	private void stopBlink()
	/**
	 * Stop blinking the current time and leave it visible.
	 *
	 * See blinkTask above.
	 */
	{
		// Acts only once the label has been found; the label is forced visible in case the last
		// tick left it hidden.
		if ((blinkTask != null) && (timeCurrentView != null))
		{
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Rebuilds the control bar from the service: enabled with duration, position and title when
	 * the service plays this list and has a track, disabled and reset to the placeholder
	 * otherwise. The seek bar is looked up anew on every call because onStop drops the reference.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrent())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's title is applied only when no title view is cached, no text
					// was set, or the placeholder is showing, so a message set by a broadcast is
					// not overwritten.
					if ((trackTitleView == null) ||
						(statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					// Duration is read again for the label; -1 from the service shows 0:00.
					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotal(TimeFormat.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}
					// This postDelayed starts the once-a-second poll, and progressUpdater keeps it
					// going while playback lasts.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on each refresh. Only user drags seek, and only while
				// the service still plays this list; the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && (audioService != null))
							{
								if (isPlayingCurrent())
								{
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}
				);
				// updatePlayPause checks again that the service is on this list before showing the
				// pause button.
				updatePlayPause(audioService.isPlaying());
			}
			else
			{
				// Without a service playing this list the bar is disabled and every label reset,
				// including the placeholder title; the list is redrawn so no row stays marked as
				// playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}	// refreshSeekBar

	/**
	 * Used on Stopped; it only rewinds the bar and the elapsed label and leaves maximum, title and
	 * enabled state as they were.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}	// resetSeekBar

	/**
	 * Set in onCreate; refreshList, playTrack and several handlers call recycler.getAdapter
	 * without a null check, so onCreate must find the view in the layout.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady remembers a refresh spinner requested before the menu existed;
	 * needRefreshAction decides whether the refresh item stays in the menu. Both survive rotation
	 * through the saved state.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	/**
	 * The activity's own list; onServiceConnected may swap it for the service's instance so both
	 * share one object.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * Cached by the setters below and found lazily; onStop nulls trackTitleView and playTrack
	 * drops it, so the next setter looks the view up again.
	 */
	private TextView timeCurrentView, timeTotalView, trackTitleView;

	private void setTimeTotal(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	private void setTimeCurrent(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * The text is stored before the view lookup because statusText drives receiver checks and
	 * state saving even when no view exists.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Lower-cases the type word and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	/**
	 * Get the name to report to analytics for events.
	 * @return The necessary event name.
	 */
	{
		return
			"Audio".toLowerCase() + "_event";
	}	// getEventName

	/**
	 * Fills toast messages only; the switch covers exactly the three RingtoneManager types, and
	 * any other value throws.
	 */
	private String getSoundTypeName(int type)
		/*
		 * Get the descriptive name of a (platform) ringtone type.
		 */
	{
		int nameResId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}

		return getString(nameResId);
	}	// getSoundTypeName

	/**
	 * Asks the playlist manager to rebuild the list from the four track resource arrays and save
	 * it afterward. A skeleton playlist with this screen's name, id and current modes is put into
	 * the manager's static holder before the service starts; the reply is PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent(
				"com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1620227915_9f101546d2_PlaylistManager.class);
		Playlist.PlaylistBuilder currentPlaylistBuilder = new Playlist.PlaylistBuilder(this);
		currentPlaylistBuilder.name = "Audioplayer_1620227915_9f101546d2/playlist_1";
		currentPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		currentPlaylistBuilder.shuffleMode = currentShuffleMode();
		currentPlaylistBuilder.repeatMode = currentRepeatMode();
		// The class name serves as playlist id, the same id onCreate gives the locally built list.
		currentPlaylistBuilder.id = getClass().getName();
		Audioplayer_1620227915_9f101546d2_PlaylistManager.setCurrentPlaylist(currentPlaylistBuilder.build());
		expandIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1620227915_9f101546d2_track_files);
		expandIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1620227915_9f101546d2_track_titles);
		expandIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1620227915_9f101546d2_track_descriptions);
		expandIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1620227915_9f101546d2_track_types);
		expandIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", "Audioplayer_1620227915_9f101546d2_playlist.json");
		expandIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops it.
		startRefreshAnimation();
	}	// expandPlaylist

	/**
	 * Recycler control handling.
	 */

	private void refreshList()
	{
		// Attaches a PlaylistAdapter the first time and swaps its playlist afterward, restores the
		// saved scroll position, then handles auto-play if the service is connected. Without a
		// recycler it does nothing.
		if (recycler == null)
		{
			return;
		}

		if (recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1620227915_9f101546d2);
			recycler.setAdapter(adapter);
		}
		else
		{   // (re)set playlist
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play needs the service; when it is not bound yet, onServiceConnected performs the
		// same check once it connects.
		if ((playlist != null) && (audioService != null))
		{   // handle audio playback start options
			if (autoPlayTrack >= 0)
			{   // start playing the specified track on initial list load
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track started, so a busy service does not get the
				// request again later.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{   // start playing the first track on initial list load
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{   // not the usual auto play options
				// With neither option set autoPlayFirst is already false, so returning here skips
				// nothing.
				return;
			}

			// Clears the first-track request after either attempt, so it fires at most once.
			autoPlayFirst = false;
		}
	}	// refreshList

	/**
	 * Reads the index stored by saveListPosition from the activity's private preferences,
	 * defaulting to 0, the top of the list.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}	// restoreListPosition

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row; when none is fully visible, NO_POSITION becomes
			// 0 so the list reopens at the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Playlist state name and current index go into the same private
						// preferences; within this class only listIndex is read back.
						editor.putString(
							"playerState",
							playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause or the
					// refresh handler continues.
					editor.commit();
				}
			}
		}
	}	// saveListPosition

	/**
	 * Save the playlist.
	 */

	private void savePlaylistFile()
	{
		// The playlist is handed over through the manager's static holder and the file name
		// through the intent; the manager's PLAYLIST_SAVED reply is ignored by the receiver.
		Intent playlistManagerIntent =
			new Intent(
				"com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1620227915_9f101546d2_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", "Audioplayer_1620227915_9f101546d2_playlist.json");
		Audioplayer_1620227915_9f101546d2_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}	// savePlaylistFile

	private void syncServicePlaylist(Playlist newPlaylist)
	/**
	 * Hand a newly loaded or expanded playlist to the audio service,
	 * keeping the service's current track where possible.
	 */
	{
		// Nothing happens without a service or a new list; when the service plays another playlist
		// the method returns before setPlaylist and leaves it alone.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Compares the service list with the activity's field, which both callers have
				// already set to the new list; equal lists skip the index search.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{   // the service is using some other playlist
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only when, in the new list, it points at the item
					// the service reports as current. Otherwise the item is looked up again, first by
					// identity and then by URI, and the result is -1 when neither lookup matches.
					if ((index == -1) || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{   // look up the service's current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// Example: the service plays item X and reports index 3, but X sits at 5 in
					// the new list; the check at index 3 fails, indexOf finds 5, and 5 becomes
					// current. A lookup that ends at -1 leaves the new list's index untouched.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so its rows show what the
				// service is doing.
				newPlaylist.state = audioService.getState();
			}
			// queueIndex is reset to 0 wherever this class hands a playlist to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}	// syncServicePlaylist

	private void startRefreshAnimation()
	/**
	 * Show progress on the refresh menu item, or remember to do so
	 * once the menu item is ready.
	 */
	{
		// Expanding the refresh item's action view serves as the progress indicator.
		if (refreshItem != null)
		{
			refreshItem.expandActionView();
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}	// startRefreshAnimation

	/**
	 * Also drops a pending start, so a menu created later does not begin spinning.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			refreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}	// stopRefreshAnimation

	/**
	 * True while the track info dialog is meant to show; the dialog's OK and cancel clear it, and
	 * it survives rotation through the saved state.
	 */
	boolean showingTrackInfo;

	private Playlist.RepeatMode savedRepeatMode()
		/*
		 * Get the last saved repeat mode.
		 */
	{
		Playlist.RepeatMode mode = null;

		// getPrefs is a named file, separate from the getPreferences store that holds the list
		// position.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// An absent key yields OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}	// savedRepeatMode

	private Playlist.ShuffleMode savedShuffleMode()
		/*
		 * Get the last saved shuffle mode.
		 */
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}	// savedShuffleMode

	/**
	 * One named preferences file holds REPEAT_MODE and PLAYLIST_MODE for this screen's controls.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.peldadex.dev784404.app13292272.AudioActivity", Context.MODE_PRIVATE);
	}	// getPrefs

	/**
	 * An absent key already yields OFF, so the fallbacks to the playlist, then the service, then
	 * OFF apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}	// currentRepeatMode

	/**
	 * Same order as currentRepeatMode: preferences, whose absent key already gives SEQUENTIAL,
	 * then the playlist, the service and SEQUENTIAL only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}	// currentShuffleMode

	/**
	 * Index from the launch intent's AutoPlayTrack extra, -1 for none; cleared after one attempt
	 * in refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Both buttons report to positiveListener, which tells them apart by its which argument; back
	 * presses and outside taps reach cancelListener.
	 */
	private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(dialogText)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}	// showPermissionDialog

	private void updatePlayPause(boolean isPlaying)
	{
		// Pause shows only while the service plays this activity's list; for any other list the
		// play button stays visible.
		boolean show = isPlaying && isPlayingCurrent();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}	// updatePlayPause

	/**
	 * Returns false for null and for text equal to the last failing HTML, so onPrepareDialog skips
	 * a fresh query of a stream that failed before.
	 */
	private boolean isNewHtml(String html)
	/**
	 * No point looking up info again from something that didn't have that info
	 * the last time.
	 *
	 * @param html The current HTML found in looking up track info.
	 * @return Whether we should automatically try to look up track info from this
	 * currently found HTML?
	 */
	{
		return (html != null) &&
			!html.equals(lastBadHtml);
	}	// isNewHtml

	/**
	 * Keep track of the track info view.
	 */

	View trackInfoView;

	/**
	 * Stores the pending sound choice and shows the explanation; OK opens the system
	 * write-settings screen for this package with request code 50, handled in onActivityResult,
	 * and any other answer clears the pending values.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingPermissionType = type;
		pendingTrackPosition = position;
		String text = getString(R.string.write_settings_permission_request);
		showPermissionDialog(text,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{   // grant write-settings permission for this app
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = pendingTrackPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens the screen on this app's own entry.
							permissionIntent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(permissionIntent, 50);
							break;
						default:
							pendingPermissionType = pendingTrackPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = pendingTrackPosition = -1;
				}
			}
		);
	}	// requestWriteSettings

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// Null or empty text shows nothing. The toast is created once with empty text and
			// later calls only swap the text, so quick toggles update one toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}	// showToast

	/**
	 * Sets the active color for the controls and derives an inactive color for the shuffle and
	 * repeat indicators. -1 means no color was given: the toolbar theme's contrast color is used,
	 * and if the theme cannot be resolved the previous activeColor is kept.
	 */
	private void applyColors(int iconColor)
	{
		if (iconColor == -1)
		{   // no color given, so use the toolbar theme's
			int themeResId = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				iconColor = ScreenUtils.getContrastColor(ScreenUtils.getThemeContext(this, themeResId));
				activeColor = iconColor;
			}
		}
		else
		{
			activeColor = iconColor;
		}

		// Without a resolvable toolbar theme the inactive color equals the active one.
		inactiveColor = activeColor;
		int themeResId = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ScreenUtils.getSecondaryColor(ScreenUtils.getThemeContext(this, themeResId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon recolor
		// them once a mode is active.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}	// applyColors

	/**
	 * Checks in order external storage, playlist, index, stream type and, for a ringtone,
	 * telephony; each failure shows a toast and stops. Only an item that passes is sent to the
	 * sound service, whose result comes back as a broadcast.
	 */
	private void setSound(int trackIndex, int type)
		/*
		 * Set a ringtone, notification sound, or an alarm sound to a track from the playlist.
		 * Assume it's a settable sound type.
		 */
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{   // looks good so far
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{   // OK. Go set the sound.
						// The item travels in the intent together with the playlist folder and the
						// RingtoneManager type.
						Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneServiceIntent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneServiceIntent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneServiceIntent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneServiceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}	// setSound

	@Override	// PlaylistAdapter.ItemClickListener
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}	// onItemClick

	/**
	 * Makes the index current, hands the whole playlist to the service and starts its play action
	 * with that index. If the service is not bound yet the same intent binds it and the seek bar
	 * refreshes on connection; with audioService null only the playlist's current index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is resolved through the adapter, so recycler must exist; an index the adapter
		// cannot resolve plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{   // we have something to play
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setResumePlayback(false);
			Intent audioServiceIntent =
				new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", trackIndex);
			startService(audioServiceIntent);
			// Dropping the cached title view makes the next setTrackTitle find it again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				// will refresh the seek bar when the service is connected
			}
			else
			{
				refreshSeekBar();
			}
		}
	}	// playTrack

	/**
	 * Texts shown by the track info dialog; showTrackInfo and the lookup callbacks fill them, and
	 * onCreate restores them from saved state.
	 */
	String trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoTitle, trackInfoShoutcast,
		trackInfoDescription;

	/**
	 * The track info lookup is over: no task runs and no item waits for its info.
	 */
	void stopDetailsLoading()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Called when a stream lookup finishes. It clears the lookup state, then on the main thread
	 * closes the progress dialog, fills the dialog fields from the result and opens the track info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// Cleared before posting, so a cancel of the progress dialog arriving in between finds no
		// task to cancel.
		stopDetailsLoading();

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					public final void run()
					{
						final String newline = System.getProperty("line.separator");
						// Removing dialog 3 discards the progress dialog so the next lookup builds
						// a fresh one.
						removeDialog(3);
						// An empty LoadResult is treated as no info, and only the item title is
						// shown.
						if ((result != null) && (result != LoadResult.empty()))
						{   // we found it
							// A stream name goes under the title after a blank line, using the
							// platform line separator.
							if (result.getStreamName().length() > 0)
							{
								trackInfoTitle = item.title + newline + newline + result.getStreamName();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							// Status, current and unique listeners, peak, maximum and bitrate each
							// take a line from string resources; a nonzero streamStatus counts as
							// online.
							trackInfoShoutcast =
								getString(result.streamStatus != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline
								) + newline +
									getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
									getString(R.string.metadata_bitrate, result.bitrate);
						}
						else
						{   // no luck
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						// showDialog runs onCreateDialog on first use and onPrepareDialog every
						// time, where these fields are written into the views.
						showDialog(2);
						isNewHtml(item.uri);
					}	// run
				}
			);
		}
	}	// showTrackInfo

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	/**
	 * Update the icon color and (if necessary) image.
	 *
	 * @param mode The mode to update the icon for.
	 */
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{   // we're showing a shuffle icon
			int iconColor;
			// SHUFFLE keeps whatever image is set and only takes the active color; SEQUENTIAL and
			// any other value reset the image and dim it.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					break;
				case SHUFFLE:
					iconColor = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}	// updateShuffleIcon

	/**
	 * Applies the mode to the activity's list and the service's list, saves it under PLAYLIST_MODE
	 * and toasts the button text if any. Turning shuffle on reshuffles the local list each time it
	 * is called.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String button)
	{
		if (playlist != null)
		{   // we have our own playlist
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{   // the audio service has a playlist
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{   // and we know what it is
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service list with the same tracks as this one keeps its order; any other
				// service list is shuffled on its own.
				if ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))
				{   // and it's a different one than ours
					// shuffle it too
					servicePlaylist.shuffle();
				}
			}
		}
		// recycler must be set; the redraw shows the new order.
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null so no toast appears; button taps pass the new state's text.
		if ((button != null) && (button.length() > 0))
		{
			showToast(button);
		}
	}	// setShuffleMode

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	/**
	 * Update the icon color and (if necessary) image.
	 *
	 * @param mode The mode to update the icon for.
	 */
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{   // we're showing a repeat icon
			int iconColor;
			// OFF dims the plain repeat image, ONE_TRACK shows the single-track image in the
			// active color, ALL_TRACKS shows the plain image in the active color, and any other
			// value is dimmed and returns early.
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));
					iconColor = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}	// updateRepeatIcon

	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode rather than through its
	 * playlist; the activity list, icon and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String button)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((button != null) && (button.length() > 0))
		{
			showToast(button);
		}
	}	// setRepeatMode

	/**
	 * Builds a track's long-press menu. The group id names the action and the item id carries the
	 * track index, which onContextItemSelected reads back; an index outside the playlist yields an
	 * empty menu.
	 */
	@Override	// PlaylistAdapter.ContextMenuListener
	public void onCreateContextMenu(ContextMenu menu, int menuItemIndex)
	{
		if ((playlist != null) && playlist.isValidIndex(menuItemIndex))
		{
			AudioItem item = playlist.getItem(menuItemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for an item that could be resolved.
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{   // something went wrong
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both its flag and telephony; notification, alarm and share need only
			// their flags.
			if (showRingtoneItem)
			{   // show this option only if allowed and we have telephony
				boolean hasTelephony = hasTelephony();
				if (hasTelephony)
				{
					menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationItem)
			{   // show this option only if we're allowed to have it
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmItem)
			{   // show this option only if we're allowed to have it
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareItem)
			{
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}	// onCreateContextMenu

	/**
	 * Dispatches on the group id, with the track index as item id. Returns true for every handled
	 * group and defers to the superclass for an id of -1 or an unknown group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int selectedIndex = menuItem.getItemId();
		if (selectedIndex == -1)
		{   // there's no selected track
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			case 1:	// ringtone
				if (showRingtoneItem)
				{   // set the indicated track as the ringtone
					// Write-settings permission comes first; with it the storage permission is
					// checked next in setSoundWithPermission, without it the user goes to the
					// system screen and the request resumes in onActivityResult.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, selectedIndex);
					}
					else
					{   // let the user choose to grant this app the "Write setting" permission
						requestWriteSettings(1, selectedIndex);
					}
				}
				break;
			case 2:	// notification sound
				if (showNotificationItem)
				{   // set the indicated track as the notification sound
					if (canWriteSettings())
					{
						setSoundWithPermission(2, selectedIndex);
					}
					else
					{   // let the user choose to grant this app the "Write setting" permission
						requestWriteSettings(2, selectedIndex);
					}
				}
				break;
			case 3:	// alarm sound
				if (showAlarmItem)
				{   // set the indicated track as the alarm sound
					if (canWriteSettings())
					{
						setSoundWithPermission(3, selectedIndex);
					}
					else
					{   // let the user choose to grant this app the "Write setting" permission
						requestWriteSettings(3, selectedIndex);
					}
				}
				break;
			case 4:	// share
				if (showShareItem)
				{   // share the selected track
					Intent sendIntent = null;
					if (playlist != null)
					{   // the list is there
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null)
						{   // we have the item
							String text = nowPlayingText(item);
							// Falls back to the app name when the item has neither title nor URI.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppIdProvider.getName(this, appId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
			// lookup that later opens the info dialog.
			case 6:	// track info
				if (playlist != null)
				{   // here's the list
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null)
					{   // and here's the selected item
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Download then play: an audio service play intent, carrying track index, playlist id,
			// manager prefix, title and a pending playlist-load intent, is wrapped in a
			// PendingIntent that the cache service receives with the download.
			case 11:	// download, then play
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(selectedIndex);

					if ((item != null) && item.isDownloadable() && !item.type.isStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator; with
						// flags 0, two PendingIntents differing only in extras would resolve to
						// one existing PendingIntent carrying the first extras.
						int requestCode = IdGenerator.next();
						Playlist playingPlaylist = playlist;
						String itemTitle = item.title;

						Intent audioServiceIntent =
							new Intent(
								"com.peldadex.dev784404.app13292272.audio.action.PLAY",
								null,
								this, AudioService.class);
						audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", selectedIndex);
						audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
						if (playingPlaylist != null)
						{
							audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_ID", playingPlaylist.id);
						}
						audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1620227915_9f101546d2_PlaylistManager.getActionPrefix());
						if ((itemTitle != null) && !itemTitle.isEmpty())
						{
							audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TITLE", itemTitle);
						}
						// The playlist-load intent for this screen's JSON file rides along as a
						// second service PendingIntent with its own request code.
						Intent playlistManagerIntent = Audioplayer_1620227915_9f101546d2_PlaylistManager.createLoadIntent(this, "Audioplayer_1620227915_9f101546d2_playlist.json");
						audioServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
						PendingIntent indicatedIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
						if (indicatedIntent != null)
						{
							// Bound: the cache service is called directly; unbound: it is started
							// with the download action and the autoplay extras.
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, true, indicatedIntent);
							}
							else
							{   // not bound to the audio-download service
								Intent cacheIntent =
									new Intent(
										"com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT", indicatedIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without autoplay; the unbound path starts the cache service with
			// AUTOPLAY false.
			case 12:	// download
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(selectedIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadItem(item.uri);
						}
						else
						{   // not bound to the audio cache service
							// start its service then
							Intent startServiceIntent =
								new Intent(
									"com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item.uri);
							startServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", false);
							startService(startServiceIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:	// cancel the download
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Play and replay both go through playTrack, which starts the track from the service's
			// play action.
			case 14:	// play
			case 15:	// replay
				playTrack(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// pause
			{
				// Pause acts only when the service plays this list and the item is enabled; stop
				// below has the same condition.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isItemEnabled(selectedIndex))
				{
					audioService.queueIndex = 0;
					audioService.setResumePlayback(false);
					Intent pausePlaylistIntent =
						new Intent(
							audioService.getPauseAction(),
							null,
							this, audioService.getClass());
					startService(pausePlaylistIntent);
				}
				break;
			}
			case 17:	// stop
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isItemEnabled(selectedIndex))
				{
					audioService.queueIndex = 0;
					audioService.setResumePlayback(false);
					Intent stopPlaylistIntent =
						new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(stopPlaylistIntent);
				}
				break;
			// Rewinds the service when it plays this list and the item is enabled, and clears the
			// stored progress in the cache whenever that service is bound; the list redraws only
			// if something changed.
			case 18:	// reset the playback position
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean updated = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isItemEnabled(selectedIndex))
					{
						audioService.queueIndex = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUrl(selectedIndex), 0);
						}

						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUrl(selectedIndex), 0);

						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy directly when bound, otherwise through a started-service
			// DELETE intent.
			case 19:	// delete
			{   // get rid of the cache element
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(item.uri);
						}
						else
						{   // not bound to the audio cache service
							// start its service then
							Intent startServiceIntent =
								new Intent(
									"com.peldadex.dev784404.app13292272.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startServiceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item.uri);
							startService(startServiceIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}	// onContextItemSelected

	@Override
	protected String getActivityTitleForAnalytics()
	/**
	 * Get the activity name to report to analytics.
	 * @return The necessary activity name.
	 */
	{
		return getString(R.string.Audioplayer_1620227915_9f101546d2_activity_title);
	}	// getActivityTitleForAnalytics

	@Override
	protected String getActivityTypeForAnalytics()
	/**
	 * Get the activity type to report to analytics.
	 * @return The necessary activity type.
	 */
	{
		return "Audio";
	}	// getActivityTypeForAnalytics

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}	// getHandleCustomWindowColor

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}	// getParentClassNamesArray

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}	// isDetailActivity

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}	// isParentReachable

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}	// isToolbarEnabled

	/**
	 * Request code 50 comes from requestWriteSettings. A granted permission resumes the stored
	 * sound request, which then checks storage permission; a refusal clears it. Every code also
	 * reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:	// write-settings permission request
				if (canWriteSettings())
				{   // the user has granted the "write system settings" permission
					// Both values must be set; a cleared request (-1) does nothing.
					if ((pendingPermissionType != -1) && (pendingTrackPosition != -1))
					{   // we have a pending task
						setSoundWithPermission(pendingPermissionType, pendingTrackPosition);
					}
				}
				else
				{   // cannot write system settings
					pendingPermissionType = pendingTrackPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}	// onActivityResult

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	// onBackPressed

	@Override
	public void onClick(View view)
	/**
	 * Handle a button click from the prev/next/play/pause/stop buttons.
	 */
	{
		if (view == null)
		{   // no button
			return;
		}

		final int id = view.getId();
		if (id == R.id.play)
		{   // start or resume playing
			if (audioService != null)
			{   // there's something to play with
				// Play hands this activity's list to the service even when it was playing another,
				// then plays the list's current index, or 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				Intent playIntent =
					new Intent(audioService.getPlayAction(),
						null,
						this, audioService.getClass());
				int coordinateTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", coordinateTrack);
				playIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{   // pause the audio
			if (audioService != null)
			{
				Intent pauseIntent =
					new Intent(audioService.getPauseAction(),
						null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{   // stop playing
			if (audioService != null)
			{
				Intent stopIntent =
					new Intent(audioService.getStopAction(),
						null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{   // go to the previous track
			// Skipping goes through the service only when it plays this list; otherwise the local
			// list's current index moves and the list redraws without any playback.
			if ((audioService != null) && isPlayingCurrent())
			{   // there's an audio service
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
					null,
					Audioplayer_1620227915_9f101546d2.this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{   // updating the playlist directly
				playlist.previous();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{   // notify the list control that we've updated the list
					adapter.notifyDataSetChanged();
				}
			}
			else
			{   // no way to change tracks
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{   // go to the next track
			if ((audioService != null) && isPlayingCurrent())
			{   // there's an audio service
				Intent nextIntent =
					new Intent(audioService.getNextAction(),
						null,
						Audioplayer_1620227915_9f101546d2.this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{   // updating the playlist directly
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{   // notify the list control that we've updated the list
					adapter.notifyDataSetChanged();
				}
			}
			else
			{   // no way to change tracks
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{   // toggle shuffle mode for the audio service or for the activity playlist
			// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{   // turn shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{   // turn shuffle off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{   // rotate through repeat modes
			// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
			Playlist.RepeatMode repeatMode = currentRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}	// onClick

	/**
	 * Sets up controls and the list, restores state, reads the launch intent, then gets a
	 * playlist: built at once from resources, or requested from the playlist manager and delivered
	 * later by broadcast once onStart registers the receiver. Services are bound in onStart, not
	 * here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1620227915_9f101546d2_activity_title);
		// The controls are inflated from the stub before the button lookups below, since the
		// buttons live in that layout; a failed inflate hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{   // there are audio controls
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(-1);
			View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null)
			{   // something is wrong with the inflated view
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// recycler must be in the layout; setHasFixedSize is called without a null check.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// let's see if we have an app ID
		if (appId == -1)
		{
			appId = AppIdProvider.getDefaultId(this);
		}

		// restart is set when a track info lookup was in progress when state was saved; it then
		// makes the playlist load below use a max age of 0.
		boolean restart = false;
		if (savedInstanceState != null)
		{   // resuming after a pause
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restart = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// see what we're starting
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// set up the audio mechanism, using a service if possible
		autoPlayFirst = false;
		// Skipped while the manager is still loading or expanding, so a recreated activity waits
		// for that job's broadcast instead of starting a second one.
		if (!Audioplayer_1620227915_9f101546d2_PlaylistManager.isLoadingOrExpanding(this))
		{   // load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620227915_9f101546d2_track_types, R.array.Audioplayer_1620227915_9f101546d2_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally loads with a max age of 86400000 ms, 24 hours; while track info is
				// shown or being fetched it passes 0 instead.
				loadPlaylist(((!showingTrackInfo) && !restart) ? 86400000L : 0L);
			}
			else
			{   // create the playlist locally
				// Non-expandable lists are built synchronously from the same four arrays and get
				// the same name and id as expandPlaylist uses.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audioplayer_1620227915_9f101546d2/playlist_1";
				playlistBuilder = playlistBuilder.withTracks
				(
					this,
					R.array.Audioplayer_1620227915_9f101546d2_track_files, R.array.Audioplayer_1620227915_9f101546d2_track_titles, R.array.Audioplayer_1620227915_9f101546d2_track_descriptions,
					R.array.Audioplayer_1620227915_9f101546d2_track_types
				);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = currentShuffleMode();
				playlistBuilder.repeatMode = currentRepeatMode();
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();

				refreshList();
			}	// create playlist
		}	// load playlist
		else
		{   // loading or expanding
			// just wait for the service to do its work
			if (savedInstanceState == null)
			{
				// A fresh start has no saved flags, so expandability is worked out again; the
				// refresh action is offered exactly when the list is expandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620227915_9f101546d2_track_types, R.array.Audioplayer_1620227915_9f101546d2_track_files);
			}
			// A running expansion gets its spinner back; startRefreshAnimation defers it until the
			// menu exists.
			if (Audioplayer_1620227915_9f101546d2_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad container is filled here and again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Colors are applied after the controls were inflated; -1 asks for the toolbar theme's
		// contrast color.
		applyColors(-1);
	}	// onCreate

	/**
	 * Managed dialogs: 2 is the track info view built from audio_track_info, 3 an indeterminate
	 * progress dialog shown while a lookup runs. Content is filled in onPrepareDialog, since a
	 * created dialog is reused for later shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		ProgressDialog progressDialog;

		switch (id)
		{
			case 2:	// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton
						(
							android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// OK and cancel both clear the flag, so the dialog is not
									// written again on the next save.
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener
							(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}

								}
							)
						.create();
				break;

			case 3:	// getting track info
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling the progress dialog cancels the running lookup and
								// removes the dialog; with no task running, the cancel changes no
								// state here.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						}
					);
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}	// onCreateDialog

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	/**
	 * Set up the options menu.
	 *
	 * @param menu The options menu to set up.
	 * @return Whether the menu has been inflated and set up.
	 */
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem activeShareItem = menu.findItem(R.id.share);
			if (activeShareItem != null)
			{
				activeShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				activeShareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{   // we're not getting and showing a share item
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner requested earlier starts
		// now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater with a true flag to the base activity's own menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}	// onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	/**
	 * Cancels a running lookup so it does not report into a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	public void onDestroy()
	{   // prepare the activity to be disposed
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}	// onDestroy

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	/**
	 * Handle the selection of an options-menu item.
	 *
	 * @param item The menu item selected.
	 * @return Whether we were able to handle this behavior.
	 */
	{
		boolean handled = false;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// Shuffle entries do not set handled, so the superclass also receives them; repeat entries
		// count as handled only when a playlist exists.
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null,
							Audioplayer_1620227915_9f101546d2.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
			{   // share what's playing
				String text = "";

				// Share prefers the service's title plus the current item's web URL; otherwise the
				// local current item's text; if both are empty the app name is shared.
				if ((audioService != null) && audioService.hasTrack())
				{   // there is an audio service
					String title = audioService.getTrackTitle();
					// The placeholder title is not shared.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.hasWebUrl())
					{   // we can see the URI
						if (text.length() > 0)
						{
							text += " ";
						}
						text += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = nowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppIdProvider.getName(this, appId));
				}
				Intent sendIntent;
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			default:
				break;
		}

		return handled ?
			true :
			super.onOptionsItemSelected(item);
	}	// onOptionsItemSelected

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position whenever the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}	// onPause

	/**
	 * Runs before each show. For 2 it writes the stored texts into the views, hiding heading, rule
	 * and text of each empty section. For 3 it starts the lookup: stream metadata only if the URI
	 * is not the last failing one, asset files through an AssetFileDescriptor, anything else
	 * through MetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{   // it's the track info dialog

			// Skipped unless the dialog is meant to be showing.
			if (showingTrackInfo && (trackInfoView != null))
			{   // it's to be showing now
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{   // the dialog has a title view
					// An empty title shows the track_has_no_title string.
					titleView.setText
						(
							(trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title)
						);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{   // we have an artist for this track item
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{   // we don't have an artist for this track item
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{   // we have an album for this track item
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{   // we don't have an album for this track item
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{   // we have a year for this track item
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{   // we don't have a year for this track item
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{   // we have shoutcast info for this track item
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{   // we don't have shoutcast info for this track item
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				// The scroll position is restored only when a description is shown.
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{   // we have a description for this track item
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// post defers the scroll until the ScrollView has laid out the new
							// text, otherwise scrollTo would work against the old content height.
							scrollView.post
							(
								new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{   // we don't have a description for this track item
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{   // getting the track info
			// A null item means nothing to look up, and the dialog is removed by the posted
			// runnable at the end.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isStream())
				{
					// A stream whose URI matches the last bad HTML is not queried again; its
					// details are shown from what the item already has.
					if (isNewHtml(item.uri))
					{   // the user didn't recently get info from this stream and fail
						trackInfoItem = item;
						StreamTask streamTask = new StreamTask(new Audioplayer_1620227915_9f101546d2_ItemLoadCallback(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// the user recently got info from this stream and fail
					if (handler != null)
					{
						handler.post(new Audioplayer_1620227915_9f101546d2_ShowDetailsRunnable(this, item));
					}
					return;
				}

				trackInfoItem = item;
				Audioplayer_1620227915_9f101546d2_TrackInfoCallback getter = new Audioplayer_1620227915_9f101546d2_TrackInfoCallback(this, item);
				if (item.isAsset())
				{   // it's an asset
					AssetUrlTask assetTask = new AssetUrlTask(getter);
					trackInfoTask = assetTask;
					try
					{
						String url = item.uri;
						String folder = playlist.folder;
						// Asset paths are relative to the playlist folder when one is set: folder
						// "tracks" and uri "a.mp3" open "tracks/a.mp3".
						if ((folder != null) && !"".equals(folder))
						{
							url = folder + "/" + url;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						return;
					}
					catch (IOException err)
					{
						// An asset that cannot be opened ends the lookup and posts an error
						// runnable instead of showing the dialog.
						err.printStackTrace();
						stopDetailsLoading();
						if (handler != null)
						{
							handler.post(new Audioplayer_1620227915_9f101546d2_TrackInfoErrorRunnable(this));
						}
						return;
					}
				}

				// it's probably a stream file
				MetadataTask metadataTask = new MetadataTask(getter);
				// Items that are neither streams nor assets go through MetadataTask with their
				// URI.
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[]{item.uri});
				return;
			}

			// Removal is posted so it runs after this preparation returns.
			if (handler != null)
			{
				handler.post
					(
						new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						}
					);
			}
		}
	}	// onPrepareDialog

	/**
	 * Checks the submenu items matching the current modes; any mode other than SEQUENTIAL checks
	 * shuffle on, and OFF or any other repeat value checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem, shuffleModeOnItem, shuffleModeOffItem;
		shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{   // we're offering a menu to turn shuffle mode on or off
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null)
			{   // there's indeed a sub-menu
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{   // check off shuffle off
					shuffleModeOffItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
					if (shuffleModeOffItem != null)
					{
						shuffleModeOffItem.setChecked(true);
					}
				}
				else
				{   // check off shuffle on
					shuffleModeOnItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
					if (shuffleModeOnItem != null)
					{
						shuffleModeOnItem.setChecked(true);
					}
				}
			}
		}

		MenuItem repeatModeItem;
		repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{   // we're offering a menu to choose among the repeat modes
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{   // there's indeed a sub-menu
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// assume off
				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
				}

				MenuItem modeItem = repeatModeMenu.findItem(resourceId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}	// onPrepareOptionsMenu

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the sound type from setSoundWithPermission. Each granted code sets
		// the sound for the stored track, a denial does nothing, and the pending values are
		// cleared for every code afterward.
		switch (requestCode)
		{
			case 1:	// ringtone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// get the pending action at this point
					setSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:	// notification sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// get the pending action at this point
					setSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:	// alarm sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// get the pending action at this point
					setSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = pendingTrackPosition = -1;
	}	// onRequestPermissionsResult

	@Override
	protected void onRestart()
	/**
	 * Called when the user came back to this activity from a later one.
	 */
	{
		super.onRestart();

		// Coming back to an expandable list re-syncs with the manager: an EXPANDED status rebuilds
		// the list, a SAVED one reloads the file with the 24-hour max age, and other states do
		// nothing.
		if (playlistExpandable)
		{   // we're using an expandable playlist in this class
			AdLoader.refresh();
			// see what's up with the playlist
			PlaylistStatus status = Audioplayer_1620227915_9f101546d2_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}	// onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}	// onRestoreInstanceState

	@Override
	public void onResume()
	{
		super.onResume();
	}	// onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending; onCreate uses it to set restart.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll position is captured only when the dialog is up; otherwise
		// TrackInfoScrollY is not written and reads back as 0.
		if (showingTrackInfo && (trackInfoView != null))
		{   // the track info dialog is/was showing
			// be sure we remember that position for the scroll view
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}	// onSaveInstanceState

	@Override
	public void onStart()
	/**
	 * Called when the activity becomes visible.
	 */
	{
		super.onStart();

		// Re-read on each start so a changed preference applies.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to our service
		if (!serviceBound && !bindPending)
		{
			// bindPending stops a second bind while this one is connecting; onStop unbinds when
			// either flag is set.
			bindPending = true;
			Intent intent = new Intent("com.peldadex.dev784404.app13292272.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound too, so cacheConnection switches it to the shared cache file.
		if (!cacheBound)
		{
			// cacheBound turns true only in cacheConnection, so until the connection arrives each
			// start may bind again.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldadex.dev784404.app13292272.broadcast.STATE_CHANGED");
			filter.addAction("com.peldadex.dev784404.app13292272.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peldadex.dev784404.app13292272.broadcast.POSITION_CHANGED");
			filter.addAction("com.peldadex.dev784404.app13292272.broadcast.TRACK_CHANGED");
			filter.addAction("com.peldadex.dev784404.app13292272.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// Each receiver is created only while its field is null and is unregistered and
				// nulled in onStop, so each start registers at most one of each.
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.peldadex.dev784404.app13292272.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620227915_9f101546d2.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date before the service connects; onServiceConnected refreshes
		// again.
		refreshSeekBar();
	}	// onStart

	@Override
	public void onStop()
	/**
	 * Called when the activity is no longer visible.
	 */
	{
		super.onStop();

		// An expandable list is saved on each stop unless the manager reports it is saving or
		// expanding.
		if (playlistExpandable)
		{
			boolean savingOrExpanding = Audioplayer_1620227915_9f101546d2_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding)
			{
				savePlaylistFile();
			}
		}

		// Sync is cancelled before the services are unbound below, so it stops rescanning them.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also while a bind is only pending, matching the bindService call that set
		// bindPending.
		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the next start looks them up again, and the spinner stops
		// because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}	// onStop

	@Override
	protected void onToolbarSwatchReady(int complementarySwatchColor, int preferredToolbarColor)
	/**
	 * Deal with how the background color affects other messaging.
	 *
	 * @param complementarySwatchColor The preferred color on the swatch to use for this background.
	 * @param preferredToolbarColor        The preferred color for the controls.
	 */
	{
		// -1 means no swatch color, which leaves the controls' background alone; the preferred
		// color goes to applyColors either way, where -1 selects the theme color.
		if (complementarySwatchColor != -1)
		{
			toolbarColor = complementarySwatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(preferredToolbarColor);
	}	// onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint()
	{
	}	// onUserLeaveHint

	@Override
	protected void setContentView()
	/**
	 * Associate this activity with the screen template.
	 */
	{
		setContentView(R.layout.audio_main);
	}	// setContentView
}
