/*
 * Parses a plain-text manifest: the first line is an integer version, and each later line is a
 * "name,path" pair turned into a ManifestEntry.
 */
package com.sydelio.weatherroute.paid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class Manifest
{
	public final int version;
	public final List<ManifestEntry> entries;

	private Manifest(int version, List<ManifestEntry> entries)
	{
		this.version = version;
		this.entries = entries;
	}
	
	private static int parseVersion(String num)
	{
		try
		{
			return Integer.parseInt(num);
		}
		catch (NumberFormatException nfe)
		{
			// A non-numeric first line yields version -1, the same value an empty stream leaves.
			return -1;
		}
	}
	
	private static ManifestEntry parseEntry(String line)
	{
		// Lines with more or fewer than one comma are dropped. Because split drops trailing empty
		// strings, "maps," also yields one term and is skipped, while "maps,tiles/a.bin" gives
		// name "maps" and path "tiles/a.bin".
		String[] terms = line.split(",");
		if (terms.length != 2)
		{
			return null;
		}
		return new ManifestEntry(terms[0], terms[1]);
	}

	static Manifest parse(InputStream is) throws IOException
	{
		int version = -1;
		int lineNumber = 0;
		List<ManifestEntry> entries = new ArrayList<ManifestEntry>();

		// The reader is not closed here; the caller owns the stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (lineNumber == 0)
			{
				version = parseVersion(line);
			}
			else
			{
				ManifestEntry entry = parseEntry(line);
				if (entry != null)
				{
					entries.add(entry);
				}
			}
			lineNumber++;
		}
		
		return new Manifest(version, entries);
	}
}
