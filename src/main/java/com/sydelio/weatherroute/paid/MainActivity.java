/*
 * Starts the app's jobs and shows their results in three text views: position, network state and
 * the last error. onCreate installs the bundled maps, builds the location tracker and the network
 * monitor, and asks for location permission. The monitor's reports come back through
 * onNetworkChanged, which starts a map update, and a failure of that update comes back through
 * showMinorError.
 */
package com.sydelio.weatherroute.paid;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;

/**
 * The launcher activity: installs the bundled maps on the first start, shows the position, the
 * network state and the last minor error, and looks for a map update whenever the network is up.
 */
public class MainActivity extends Activity
{
	private AssetCopier assetCopier;
	private LocationTracker locationTracker;
	private NetworkMonitor networkMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		assetCopier = new AssetCopier(this);
		// The copy is skipped whenever "maps" exists, so files deleted or replaced later are not
		// restored on the next start.
		if (!assetCopier.fileExists("maps"))
		{
			try
			{
				assetCopier.copyAssetDirectory("maps", "maps");
			}
			catch (IOException e)
			{
				// A failed copy is shown on screen but does not stop the rest of the start.
				Log.e("NativeMobile", e.toString(), e);
				showMinorError(stackTraceOf(e));
			}
		}
		locationTracker = new LocationTracker(this, getResources().getBoolean(R.bool.track_location));
		networkMonitor = new NetworkMonitor(this);
		networkMonitor.register();
		requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A refusal ends in the tracker's own SecurityException path.
		locationTracker.startUpdates();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		((TextView) findViewById(R.id.position)).setText(locationTracker.getCoordinates());
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering here is what leaves no receiver behind once the activity is gone.
		networkMonitor.unregister();
		locationTracker.stopUpdates();
		super.onDestroy();
	}

	void onNetworkChanged(boolean online)
	{
		((TextView) findViewById(R.id.network)).setText(online ? R.string.online : R.string.offline);
		if (online)
		{
			String url = getString(R.string.manifest_url);
			// A new updater and downloader are built on each online report, because each AsyncTask
			// can run only once.
			new ManifestDownloader(new AssetUpdater(this, assetCopier, url)).execute(url);
		}
	}

	void showMinorError(String message)
	{
		((TextView) findViewById(R.id.error)).setText(message);
	}

	String stackTraceOf(Throwable t)
	{
		return Log.getStackTraceString(t);
	}
}
