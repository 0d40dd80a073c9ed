/*
 * Runs as an IntentService that marks one audio cache entry as downloaded and saves the cache
 * file, then reports the outcome through local broadcasts. onStartCommand runs on the main thread,
 * makes the service a foreground service on Android O and later, and acts on CANCEL at once by
 * cancelling the current transfer. Other intents are queued for onHandleIntent on the worker
 * thread, which loads the map from the named file, updates the entry for the key and writes the
 * file back. It then sends SAVED, ERROR or CANCELLED with the request's extras copied in.
 * cacheTask is shared by both threads so that a cancel can reach a load or write in progress.
 */
package com.peldadex.developer.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Used both when the channel is created in onCreate and when the foreground notification is
	 * built, so the two must match.
	 */
	private static String notificationChannelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	/**
	 * Set in onCreate, before any intent is handled, because every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True while startForeground is in effect; set only on Android O and later, and cleared by the
	 * worker when it finishes, by CANCEL and by onDestroy.
	 */
	private boolean foreground;
	/**
	 * Transfer currently loading or writing the cache file, or null; the main thread reads it to
	 * cancel.
	 */
	private Cancellable cacheTask;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * The request's extras are copied so receivers can tell which request was cancelled;
	 * broadcastError does the same for failures.
	 */
	private void broadcastCancelled(Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; low importance with no lights, vibration
		// or badge, hidden on the lock screen, keeps the saving notice quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel =
				new NotificationChannel(notificationChannelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			manager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here lets a load or write still running on the worker see the cancel and
		// stop.
		if (cacheTask != null)
		{
			cacheTask.cancel();
			cacheTask = null;
		}
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This method runs on a background thread
		handling:
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.peldadex.dev784404.app13292272.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{

				// Filename, key and path are each required; the first one that is missing or empty
				// sends ERROR and nothing is read or written.
				String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.AUDIO_CACHE_FILENAME");
				if ((filename == null) || (filename.length() == 0))
					broadcastError(intent);
				else
				{
					String key = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.KEY");
					if ((key == null) || (key.length() == 0))
						broadcastError(intent);
					else
					{
						String path = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.PATH");
						if ((path == null) || (path.length() == 0))
							broadcastError(intent);
						else
						{
							// A fresh map is created for each request, with the cache size from
							// AudioCacheService, and is filled from the file by load.
							AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
							
							// The worker keeps its own reference to each transfer: onDestroy
							// clears the field on the main thread.
							Cancellable task = cacheTask = new CacheTransfer();
							// Loading first keeps the entries already in the file, so the write
							// below saves them along with the updated item. A
							// FileNotFoundException is not an error: the save goes on with the map
							// as constructed.
							try
							{
								audioCacheMap.load(this, filename, task);
								// A cancel delivered through onStartCommand or onDestroy during the
								// read stops the save before anything is written.
								if (task.isCancelled())
								{
									broadcastCancelled(intent);
									cacheTask = null;
									break handling;
								}
								cacheTask = null;
							}
							catch (FileNotFoundException e)
							{
							}
							catch (IOException e)
							{
								// Any other read failure sends ERROR and skips the write, so a
								// file that could not be read is not overwritten.
								e.printStackTrace();
								broadcastError(intent);
								cacheTask = null;
								break handling;
							}
							
							// The entry for key gets the path, is marked complete and set to
							// DOWNLOADED, all in memory before the write.
							audioCacheMap.setItemPath(key, path);
							audioCacheMap.setItemComplete(key, true);
							audioCacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
							
							if ((filename != null) && (filename.length() > 0))
							{
								// A new transfer replaces the one used by load so that a cancel
								// during the write reaches it.
								task = cacheTask = new CacheTransfer();
								try
								{
									audioCacheMap.writeFile(this, filename, task);
									// A cancel during the write sends CANCELLED instead of SAVED.
									if (task.isCancelled())
									{
										broadcastCancelled(intent);
										break handling;
									}
									cacheTask = null;

									// SAVED is sent only after writeFile returns with no exception
									// and no cancel.
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.SAVED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null)
										broadcastIntent.putExtras(intent.getExtras());
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								catch (IOException e)
								{
									// A write failure sends ERROR.
									e.printStackTrace();
									broadcastError(intent);
								}
							}
							else
								broadcastError(intent);
						}
					}
				}
			}
			else if ("com.peldadex.dev784404.app13292272.AudioCacheUpdater.action.CANCEL".equals(action))
			{
			}
		}
		// Each break out of handling lands here, as does the CANCEL action, which does nothing on
		// this thread because onStartCommand already acted on it.
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can cancel work the worker is
		// busy with.
		if (intent != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification =
					new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();

				// The flag is set before startForeground so the worker and onDestroy know to
				// remove the notification.
				foreground = true;
				startForeground(notificationId, notification);
			}
			String action = intent.getAction();
			// CANCEL is handled here rather than in the queue, which would reach it only after the
			// current request finished.
			if ((action != null) && action.equals("com.peldadex.dev784404.app13292272.AudioCacheUpdater.action.CANCEL"))
			{
				// Read once: the worker thread may clear the field at any moment.
				Cancellable task = cacheTask;
				if (task != null)
				{
					task.cancel();
				}
				// The notification is removed and the service is asked to stop; onDestroy also
				// cancels any transfer still set.
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// The superclass queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
