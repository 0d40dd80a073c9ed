/*
 * Loads audio cache maps in the background, one queued request at a time, and reports each outcome
 * through app-local broadcasts. A request names a file; a new AudioCacheMap sized by
 * AudioCacheService is loaded from it with a cancellation token, and only an uncancelled load is
 * stored in AudioCacheService. The token in the cancellable field is shared across threads: the
 * worker sets it, while a CANCEL action and onDestroy cancel it on the main thread.
 */
package com.peldadex.developer.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//[!] background thread ahead [!]
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcaster;
	private Cancellable cancellable;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here so it is ready before any queued request reaches onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if(cancellable != null)
		{
			cancellable.cancel(); //cancel current request
			cancellable = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
		if(filename != null && filename.length() > 0)
		{
			// The worker keeps its own reference: onDestroy clears the field on the main thread.
			Cancellable task = cancellable = new CacheTransfer();
			try{

				AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				map.load(this, filename, task); //[!] an exception is thrown in case of error

				// The token is checked only after load returns, so a cancel arriving mid-load
				// discards the finished map instead of caching it.
				if(task.isCancelled())
				{
					Intent bintent = new Intent();
					bintent.setAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.CANCELLED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null)
						bintent.putExtras(intent.getExtras());
					// Set after the copied extras so the filename read above always wins over any
					// same-named extra.
					bintent.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
					broadcaster.sendBroadcast(bintent);
				}
				else
				{
					// Only an uncancelled, successful load is stored in the shared cache.
					AudioCacheService.putCacheMap(filename, map);

					Intent bintent = new Intent();
					bintent.setAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.LOADED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null)
						bintent.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(bintent);
				}

				return;
			}
			catch (FileNotFoundException fe)
			{
				Intent bintent = new Intent();
				bintent.setAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null)
					bintent.putExtras(intent.getExtras());
				broadcaster.sendBroadcast(bintent);
				return;
			}
			catch(IOException io)
			{
				io.printStackTrace();
			}
		}


		// Reached on a missing or empty filename or an IOException; every request ends in exactly
		// one broadcast. The queued CANCEL intent may carry no extras.
		Intent bintent = new Intent();
		bintent.setAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null && intent.getExtras() != null)
			bintent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(bintent);
		return;

	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null) {
				// This runs on the main thread, so it can reach the token while the worker thread
				// is still loading.
				if(action.equals("com.peldadex.dev784404.app13292272.AudioCacheLoader.action.CANCEL"))
				{
					if(cancellable != null)
						cancellable.cancel();
					this.stopSelf();
				}
			}
		}
		// The CANCEL intent is still handed to super, which queues it for onHandleIntent like any
		// other request.
		return super.onStartCommand(intent, flag, startId);
	}
}
