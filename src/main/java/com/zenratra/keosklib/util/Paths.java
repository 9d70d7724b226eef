package com.zenratra.keosklib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Offers mechanism for handling of full paths to folders containing subfolders or files. The folders are built using pre- and postpending certain strings. A {@link Paths.MediaNotMountedException} is
 * thrown if the external storage space is not available for creating/reading files from its paths.
 */
public class Paths
{

	/**
	 * Indicates the external storage is not mounted. This is required in various parts of a file access.
	 */
	public static class MediaNotMountedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public MediaNotMountedException()
		{
			super("External storage is not mounted. Cannot read/write files.");
		}
	}

	/**
	 * Possible folders and/or files to derive. The enumeration values are interpreted by {@link Paths#getPath(Context, PathType, String)}
	 */
	public static enum PathType
	{
		EXTERNAL_STORAGE_ROOT, APP_ROOT, COVERS, MAGAZINE, MAG_INDEX, MAG_THUMBNAILS
	}

	/**
	 * Generates a path to a file or a folder. An {@link Paths.MediaNotMountedException} is thrown if the media is not mounted.
	 * 
	 * @param ctx
	 *            - the current application context
	 * @param pathType
	 *            - the desired folder or file paths
	 * @param magId
	 *            - the magazine id if files and/or folders related to magazines are desired
	 * @return the path as a string
	 * @throws MediaNotMountedException
	 */
	public static final String getPath(final Context ctx, final PathType pathType, final String magId) throws MediaNotMountedException
	{
		// getExternalFilesDir(null) returns null when app-specific external storage is
		// unavailable, so that case is reported as not mounted as well.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || ctx == null || ctx.getExternalFilesDir(null) == null)
		{
			throw new MediaNotMountedException();
		}
		// The app-specific external files dir is the base, and APP_ROOT returns it unchanged
		// through the default branch. Example: MAG_THUMBNAILS with magId "42" gives
		// "<base>/magazine_42/thumbnail". A null magId becomes "magazine_null".
		String path = ctx.getExternalFilesDir(null).getAbsolutePath();
		switch (pathType)
		{
		case EXTERNAL_STORAGE_ROOT:
			// This is the shared external storage root, not a folder below the app directory.
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			break;
		case COVERS:
			path += File.separator + "covers";
			break;
		case MAGAZINE:
			path += File.separator + "magazine_" + magId;
			break;
		case MAG_INDEX:
			path += File.separator + "magazine_" + magId + File.separator + "index";
			break;
		case MAG_THUMBNAILS:
			path += File.separator + "magazine_" + magId + File.separator + "thumbnail";
			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * Eventually creates a folder and returns it
	 * 
	 * @param path
	 *            - where the folder is located
	 * @return the folder as a {@link File}
	 */
	public static final File createFolder(final String path)
	{
		final File file = new File(path);
		if (!file.exists())
		{
			file.mkdirs();
		}
		// creates a .nomedia to avoid indexing the folder into the gallery
		// android media service
		File noMediaFile;
		// Avoids a doubled separator when the path already ends with one.
		if (path.endsWith(File.separator))
		{
			noMediaFile = new File(path + ".nomedia");
		} else
		{
			noMediaFile = new File(path + File.separator + ".nomedia");
		}
		try
		{
			// A failure to create .nomedia is only printed, and the folder is still returned.
			if (!noMediaFile.exists())
			{
				noMediaFile.createNewFile();
			}
		} catch (final IOException e)
		{
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Deletes all files and folders from a certain location
	 * 
	 * @param file
	 *            - which file/folder tree is to be removed
	 */
	public static final void deleteFilesAndFolders(final File file)
	{
		// Children go first because File.delete() only removes empty directories.
		if (file.isDirectory())
		{
			for (final File child : file.listFiles())
			{
				deleteFilesAndFolders(child);
			}
		}
		file.delete();
	}

	/**
	 * @param dir
	 *            - in which directory the files should be counted
	 * @return the non-hidden files contained in the folder
	 */
	public static final int getFolderContentCount(final File dir)
	{
		final FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// ignore hidden files, e.g. those starting with a dot prefix
				return !name.startsWith(".");
			}
		};
		// Subfolders are counted as well. Names starting with "." are excluded, so the .nomedia
		// file from createFolder is not counted.
		return dir.list(filter).length;
	}
}
