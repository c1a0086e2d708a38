/*
 * Downloads a manifest from the URL passed to execute and hands it to an AssetUpdater. The fetch
 * and parse run in doInBackground on a worker thread, then onPostExecute calls applyManifest on
 * the main thread.
 */
package com.sydelio.weatherroute.paid;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ManifestDownloader extends AsyncTask<String,Void,Void>
{
	private final AssetUpdater callback;
	/**
	 * Set on the worker thread and read in onPostExecute. It stays null if the download or parse
	 * fails, and that null is what applyManifest receives.
	 */
	private Manifest manifest;

	public ManifestDownloader(AssetUpdater updater)
	{
		callback = updater;
	}
	
	protected Void downloadManifest(String... args)
	{
	    try
	    {
	    	// Only args[0] is used.
	    	URL url = new URL(args[0]);

	    	try (InputStream stream = url.openStream(); BufferedInputStream bstream = new BufferedInputStream(stream, 8192))
	    	{
	    		manifest = Manifest.parse(bstream);
	    	}
	    }
	    catch (Exception e)
	    {
	        Log.e("ManifestDownloader", e.toString(), e);
	    }
		return null;
	}
	
	public void deliverManifest(Void v) 
	{
		try
		{
			callback.applyManifest(manifest);
		}
		catch (IOException e)
		{
			Log.e("ManifestDownloader", e.toString(), e);
		}
	}
	
	@Override
	protected Void doInBackground(String... args)
	{
		return downloadManifest(args);
	}
	
	@Override
	public void onPostExecute(Void v)
	{
		deliverManifest(v);
	}
}
