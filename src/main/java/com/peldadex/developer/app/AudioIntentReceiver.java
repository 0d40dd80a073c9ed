/*
 * Declares a broadcast receiver whose onReceive does nothing with the intents it is given.
 */
package com.peldadex.developer.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{			   
	public AudioIntentReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
