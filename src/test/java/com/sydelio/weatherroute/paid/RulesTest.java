/*
 * Checks the rules that the jobs depend on, one unit at a time. These are how Manifest.parse
 * treats good and bad lines, that AssetUpdater starts no task unless the manifest is newer than
 * the stored version, and that AssetCopier copies, deletes and skips trees. The copier and updater
 * tests take a real MainActivity, so the bundled maps are installed and the shared preferences
 * exist.
 */
package com.sydelio.weatherroute.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the jobs rest on: manifest parsing, when an update applies, and copying trees.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	private Manifest parse(String text) throws IOException
	{
		return Manifest.parse(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	public void manifestReadsVersionLineAndSkipsMalformedEntries() throws IOException
	{
		// "a,b,c" has three fields and "a," has an empty path, so only the first and last entry
		// lines become entries.
		Manifest manifest = parse("3\na.bin,maps/a.bin\na,b,c\na,\nb.bin,maps/b.bin\n");
		assertEquals(3, manifest.version);
		assertEquals(2, manifest.entries.size());
		assertEquals("b.bin", manifest.entries.get(1).name);
		assertEquals("maps/b.bin", manifest.entries.get(1).path);
	}

	@Test
	public void manifestWithoutNumericVersionIsMinusOne() throws IOException
	{
		assertEquals(-1, parse("v2\na,b\n").version);
		assertEquals(-1, parse("").version);
		assertTrue(parse("").entries.isEmpty());
	}

	@Test
	public void updaterIgnoresNullAndNotNewerManifests() throws IOException
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// With version 2 stored, neither the equal manifest nor the older one counts as newer.
		activity.getSharedPreferences("assets", Context.MODE_PRIVATE).edit().putInt("version", 2).commit();
		for (String text : new String[] { null, "2\nc.bin,maps/c.bin", "1\nc.bin,maps/c.bin" })
		{
			// A fresh updater each time, since a task that has started never returns to PENDING.
			AssetUpdater updater = new AssetUpdater(activity, new AssetCopier(activity), activity.getString(R.string.manifest_url));
			updater.applyManifest(text == null ? null : parse(text));
			// PENDING means that execute was never called.
			assertEquals(AsyncTask.Status.PENDING, updater.getStatus());
		}
	}

	@Test
	public void copierCopiesAndDeletesTreesAndSkipsMissingSource() throws IOException
	{
		AssetCopier copier = new AssetCopier(Robolectric.setupActivity(MainActivity.class));
		copier.copyFilesDirectory("maps", "copy");
		// The first byte of the bundled "bundled map b\n" file.
		assertEquals('b', copier.openFile("copy/sub/b.bin").read());
		assertTrue(copier.deleteFile("copy"));
		assertFalse(copier.fileExists("copy"));
		// A missing source copies nothing and throws nothing.
		copier.copyFilesDirectory("missing", "copy");
		assertFalse(copier.fileExists("copy"));
	}
}
