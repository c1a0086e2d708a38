/*
 * Brings newer map files in from the network and installs them over the app's files. applyManifest
 * compares the manifest's version with the one kept in the "assets" preferences and only then
 * starts the task. doInBackground downloads every entry into the "update" staging folder, copies
 * that folder over the files directory and stores the new version, and onPostExecute reports a
 * failure on the activity. Each instance can run only once, because AsyncTask allows a single
 * execute.
 */
package com.sydelio.weatherroute.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Applies a manifest newer than the installed maps off the UI thread: each entry is downloaded
 * into "update", then the whole folder is installed over the private files and the version is
 * recorded. The bundled maps count as version 0.
 */
class AssetUpdater extends AsyncTask<Manifest,Void,IOException>
{
	private final MainActivity activity;
	private final AssetCopier copier;
	private final String manifestUrl;
	private final SharedPreferences preferences;

	AssetUpdater(MainActivity activity, AssetCopier copier, String manifestUrl)
	{
		this.activity = activity;
		this.copier = copier;
		this.manifestUrl = manifestUrl;
		// The "assets" file holds the installed version, and the tests read the same file to check
		// it.
		preferences = activity.getSharedPreferences("assets", Context.MODE_PRIVATE);
	}

	/**
	 * A null manifest, or one whose version is not above the installed one, changes nothing.
	 */
	public void applyManifest(Manifest manifest) throws IOException
	{
		// Example: with 2 stored, manifests 1 and 2 stop here and manifest 3 goes on.
		if ((manifest == null) || (manifest.version <= preferences.getInt("version", 0)))
		{
			return;
		}
		execute(manifest);
	}

	/**
	 * Entry names resolve against the manifest's URL. Example: "x.bin,maps/x.bin" fetches
	 * x.bin beside the manifest into "update/maps/x.bin".
	 */
	private void downloadEntry(ManifestEntry entry) throws IOException
	{
		File dest = new File(activity.getFilesDir(), "update/" + entry.path);
		// Nested paths such as maps/x/d.bin need their folders made before the output stream
		// opens.
		dest.getParentFile().mkdirs();
		try (InputStream is = new URL(new URL(manifestUrl), entry.name).openStream(); FileOutputStream os = new FileOutputStream(dest))
		{
			copier.copyStream(is, os, false);
		}
		// Reached only after the copy and both closes succeed, so an entry whose download failed
		// is not marked done.
		entry.markDone();
	}

	/**
	 * Any failed download installs nothing and keeps the version; the staging folder is cleared
	 * either way.
	 */
	@Override
	protected IOException doInBackground(Manifest... args)
	{
		try
		{
			for (ManifestEntry entry : args[0].entries)
			{
				downloadEntry(entry);
			}
			copier.copyFilesDirectory("update", "");
			// commit writes synchronously, so the new version is stored before the task reports
			// back, and the next applyManifest compares against it.
			preferences.edit().putInt("version", args[0].version).commit();
			return null;
		}
		catch (IOException e)
		{
			Log.e("AssetUpdater", e.toString(), e);
			return e;
		}
		finally
		{
			// Also runs on success, since by then the staged files have already been copied into
			// place.
			copier.deleteFile("update");
		}
	}

	@Override
	public void onPostExecute(IOException e)
	{
		if (e != null)
		{
			activity.showMinorError(activity.stackTraceOf(e));
		}
	}
}
