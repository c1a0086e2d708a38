/*
 * Reports connectivity changes to MainActivity. After register, each connectivity broadcast makes
 * the receiver recompute isOnline and pass the result to onNetworkChanged. unregister removes the
 * receiver, and does nothing if register was never called.
 */
package com.sydelio.weatherroute.paid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkMonitor
{
	NetworkMonitor(MainActivity activity)
	{
		this.activity = activity;

		this.receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NetworkMonitor.this.activity.onNetworkChanged(isOnline());
			}
		};
	}

	void register()
	{
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		activity.registerReceiver(receiver, filter);
		registered = true;
	}

	void unregister()
	{
		if (!registered)
		{
			return;
		}
		if (receiver != null)
		{
			activity.unregisterReceiver(receiver);
		}
	}

	boolean isOnline()
	{
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Returns true while a network is connected or connecting, and false when there is no
		// active network.
		return (network != null && network.isConnectedOrConnecting());
	}

	private boolean registered;
	private final BroadcastReceiver receiver;
	private final MainActivity activity;
}
