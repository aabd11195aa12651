/*
 * Caches bitmaps by URL in two layers: a static in-memory map and PNG files in an images_cache
 * folder under one of two directories that callers must set first. getCachedBitmap checks memory,
 * then disk, and stores whatever it decodes in memory; saveBitmap writes the file and stores the
 * bitmap in memory. Both use url.hashCode() as the key, and the flag passed to each picks the
 * directory.
 */
package com.sysabex.service.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class BitmapsCaching
{

	private static final String CACHE_FOLDER = "images_cache";

	/**
	 * Keyed only by the URL hash, so this map is shared by both directories: an entry stored
	 * through either flag is returned for both.
	 */
	private static HashMap<Integer, Bitmap> sCachedBitmaps = new HashMap<Integer, Bitmap>();

	public static void setAppDirPath(String appDirPath)
	{
		BitmapsCaching.sAppDirPath = appDirPath;
	}

	public static void setTestedAppDirPath(String testedAppDirPath)
	{
		sTestingAppDirPath = testedAppDirPath;
	}

	private static String sAppDirPath;
	private static String sTestingAppDirPath;

	public static Bitmap getCachedBitmap(String url, boolean isIdentityCache)
	{
		Bitmap bitmap = null;

		if (BitmapsCaching.sCachedBitmaps.containsKey(url.hashCode()))
		{
			return BitmapsCaching.sCachedBitmaps.get(url.hashCode());
		}

		// True selects the path from setAppDirPath, false the one from setTestedAppDirPath; mkdir
		// below makes only the last folder, so this path must already exist.
		String dirPath = isIdentityCache ? sAppDirPath : sTestingAppDirPath;

		File cacheFolder = new File(dirPath, CACHE_FOLDER);
		if (!cacheFolder.exists())
		{
			cacheFolder.mkdir();
		}

		// The file name is the decimal hash, which can be negative, such as "-1234".
		File bitmapFile = new File(cacheFolder, String.valueOf(url.hashCode()));

		if (bitmapFile.exists())
		{
			try
			{
				FileInputStream fileInputStream = new FileInputStream(bitmapFile);

				bitmap = BitmapFactory.decodeStream(fileInputStream);
				BitmapsCaching.sCachedBitmaps.put(url.hashCode(), bitmap);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Null when neither memory nor disk holds the URL or decoding fails.
		return bitmap;
	}

	public static void saveBitmap(String url, Bitmap bitmap, boolean isIdentityCache)
	{
		String dirPath = isIdentityCache ? sAppDirPath : sTestingAppDirPath;

		File cacheFolder = new File(dirPath, CACHE_FOLDER);
		if (!cacheFolder.exists())
		{
			cacheFolder.mkdir();
		}

		File bitmapFile = new File(cacheFolder, String.valueOf(url.hashCode()));

		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(bitmapFile);

			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();

			BitmapsCaching.sCachedBitmaps.put(url.hashCode(), bitmap);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
