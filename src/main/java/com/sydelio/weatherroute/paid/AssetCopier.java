/*
 * Copies bundled assets and files inside the app's private files directory, and checks, opens and
 * deletes paths there. Every destination and files path is relative to context.getFilesDir(),
 * while asset paths are relative to the asset root. The directory copiers walk a tree recursively:
 * joinPath builds each child path, and an is...Directory test chooses between recursing and
 * copying one file. Each single-file copy ends in copyStream, and progress messages go through
 * log.
 */
package com.sydelio.weatherroute.paid;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AssetCopier
{
	AssetCopier(Context context)
	{
		this.context = context;
		assets = context.getAssets();
	}

	private final Context context;
	private final AssetManager assets;

	/**
	 * Joins two relative path parts with one slash when neither side supplies it: ("maps","a.bin")
	 * and ("maps/","a.bin") both give "maps/a.bin". A null or empty side returns the other side
	 * unchanged.
	 */
	private String joinPath(String a, String b)
	{
		if ((a == null) || (a.equals("")))
		{
			return b;
		}
		if ((b == null) || (b.equals("")))
		{
			return a;
		}
		String separator;
		if (a.substring(a.length() - 1).equals("/") || b.substring(0, 1).equals("/"))
		{
			separator = "";
		}
		else
		{
			separator = "/";
		}
		return a + separator + b;
	}
	
	/**
	 * AssetManager.list returns the child names, so any path with no children, an empty asset
	 * folder as well as a file, counts as not a directory.
	 */
	private boolean isAssetDirectory(String path) throws IOException
	{
		String[] listing = assets.list(path);
		return (listing.length > 0);
	}

	/**
	 * Uses the same rule for the files directory: a missing path, a plain file (list returns null)
	 * and an empty directory all return false.
	 */
	private boolean isFilesDirectory(String path)
	{
		File dir = new File(joinPath(context.getFilesDir().getAbsolutePath(), path));
		String[] entries = dir.list();
		if ((entries == null) || (entries.length == 0))
		{
			return false;
		}
		return true;
	}
	
	public void log(String message)
	{
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Both streams are closed only when
	 * keepOpen is false; otherwise the caller must close them.
	 */
	void copyStream(InputStream is, OutputStream os, boolean keepOpen) throws IOException
	{
		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer)) > 0)
		{
			os.write(buffer, 0, length);
		}

		if (!keepOpen)
		{
			is.close();
			os.flush();
			os.close();
		}
	}

	void copyAssetFile(String assetPath, String destPath) throws IOException
	{
		File dest = new File(context.getFilesDir(), destPath);
		// Creates missing parent folders first, since FileOutputStream fails when the parent does
		// not exist.
		dest.getParentFile().mkdirs();
		try (InputStream is = assets.open(assetPath); OutputStream os = new FileOutputStream(dest))
		{
			copyStream(is, os, false);
		}
		log("Copied: " + dest.getAbsolutePath());
	}

	void copyAssetDirectory(String assetPath, String destPath) throws IOException
	{
		// Each child is tested again, so nested asset folders are copied depth-first into matching
		// folders under the destination.
		String[] children = assets.list(assetPath);
		for (String child : children)
		{
			String srcChild = joinPath(assetPath, child);
			String dstChild = joinPath(destPath, child);
			if (isAssetDirectory(srcChild))
			{
				copyAssetDirectory(srcChild, dstChild);
			}
			else
			{
				copyAssetFile(srcChild, dstChild);
			}
		}
	}
	
	boolean fileExists(String path)
	{
		File file = new File(context.getFilesDir(), path);
		boolean result = file.exists();

		log(file.getAbsolutePath() + (result ? " exists" : " does not exist"));

		return result;
	}

	void copyFile(String sourcePath, String destPath) throws IOException
	{
		File src = new File(context.getFilesDir(), sourcePath);
		File dest = new File(context.getFilesDir(), destPath);
		dest.getParentFile().mkdirs();
		try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(dest))
		{
			copyStream(is, os, false);
		}

		log("Copied: " + dest.getAbsolutePath());
	}

	void copyFilesDirectory(String sourcePath, String destPath) throws IOException
	{
		File dir = new File(context.getFilesDir(), sourcePath);
		String[] children = dir.list();
		// A missing or empty source stops here, so empty folders are not recreated at the
		// destination.
		if ((children == null) || (children.length == 0))
		{
			return;
		}

		for (String child : children)
		{
			String srcChild = joinPath(sourcePath, child);
			String dstChild = joinPath(destPath, child);
			if (isFilesDirectory(srcChild))
			{
				copyFilesDirectory(srcChild, dstChild);
			}
			else
			{
				copyFile(srcChild, dstChild);
			}
		}
	}

	boolean deleteFile(String path)
	{
		File file = new File(context.getFilesDir(), path);

		// Children are deleted first because File.delete only removes a directory that is empty.
		// An empty directory skips this branch and is deleted directly.
		if (isFilesDirectory(path))
		{
			File dir = new File(joinPath(context.getFilesDir().getAbsolutePath(), path));
			String[] entries = dir.list();
			if ((entries != null) && (entries.length > 0))
			{
				for (String entry : entries)
				{
					deleteFile(path + "/" + entry);
				}
			}
		}

		boolean result = file.delete();

		log(file.getAbsolutePath() + (result ? " deleted" : " did not delete"));

		return result;
	}

	/**
	 * Opens a path relative to the files directory; the caller must close the returned stream.
	 */
	FileInputStream openFile(String path) throws FileNotFoundException
	{
		File file = new File(context.getFilesDir(), path);
		return new FileInputStream(file);
	}

}
