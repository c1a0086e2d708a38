/*
 * Holds one name and path pair from a manifest, plus a done flag that markDone sets and nothing
 * clears.
 */
package com.sydelio.weatherroute.paid;

class ManifestEntry
{
	public final String path;
	public final String name;

	private boolean done = false;

	/**
	 * Arguments come in the order name then path, matching the order of the terms in a manifest
	 * line.
	 */
	ManifestEntry(String name, String path)
	{
		this.name = name;
		this.path = path;
	}

	public boolean isDone()
	{
		return done;
	}

	public void markDone()
	{
		done = true;
	}
}
