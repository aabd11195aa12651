/*
 * Caches decoded bitmaps in one static map, keyed by resource id or by a file path or URL string,
 * and decodes, downloads or recycles them on demand. Resource and file lookups decode directly
 * from resources or disk. URL lookups first try the BitmapsCaching store, download only when the
 * network is up, and hand a downloaded result to that store on a background thread. delete
 * recycles an entry and removes it, so later calls decode it again.
 */
package com.sysabex.service.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.sysabex.service.webapi.NetworkStateChecker;
import com.sysabex.service.webapi.RESTClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class BitmapLoader {
	/**
	 * One map holds boxed Integer resource ids alongside String paths and URLs, and entries stay
	 * until delete removes them.
	 */
	private static HashMap<Object, Bitmap> sLoadedBitmaps = new HashMap<Object, Bitmap>();


	public static Bitmap bitmapFromResource(Context context, int resourceId) {
		if (sLoadedBitmaps.containsKey(resourceId))
			return sLoadedBitmaps.get(resourceId);

		Bitmap result = null;
		try {
			result = BitmapFactory.decodeResource(context.getResources(), resourceId);
			// A null decode result is cached too and is returned for that id from then on. After
			// an OutOfMemoryError nothing is cached and null is returned.
			sLoadedBitmaps.put(resourceId, result);
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		} finally {
			System.gc();
		}

		return result;
	}
	
	public static void updateBitmap(String path, Bitmap bitmap) {
		sLoadedBitmaps.put(path, bitmap);
	}

	public static Bitmap getBitmap(String path) {
		//if the bitmaps loaded already return them from the cache
		if(sLoadedBitmaps.containsKey(path) &&  sLoadedBitmaps.get(path) != null && !sLoadedBitmaps.get(path).isRecycled())
			return sLoadedBitmaps.get(path);
		
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel instead of four, and dithering softens the colour
			// banding this causes.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			result = BitmapFactory.decodeFile(path, options);
			sLoadedBitmaps.put(path, result);
		} catch(OutOfMemoryError ex ) {
			// On OutOfMemoryError null is returned and nothing is cached; the finally block still
			// runs first.
			return result;
		} finally {
			System.gc();
		}

		return result;

	}

    public static Bitmap loadBitmap(final String imageUrl,Point size, final boolean storeInIdentityCache) {
        Log.i("BitmapLoader", "Load URL " + imageUrl);
		// Unlike getBitmap, this returns a key's value as it is, even when that value is null or
		// recycled.
		if (sLoadedBitmaps.containsKey(imageUrl))
			return sLoadedBitmaps.get(imageUrl);

		try {
			Bitmap bitmap = null;
			BitmapFactory.Options options = null;
			if(size != null){
				options  = getBitmapSize(imageUrl);
				options.inJustDecodeBounds = false;
				if(options.outHeight > 0 && options.outWidth > 0 && size.x > 0 && size.y > 0)
				{
					// Scales by the larger side. Example: a 1600x1200 image with a 400x300 target
					// gives 1600 / 400 = 4, a quarter of each side. Integer division can yield 0,
					// which the decoder treats as 1.
					options.inSampleSize = (options.outWidth > options.outHeight) ?
							(options.outWidth/size.x) : (options.outHeight/size.y);
				}
			}

			// A bitmap found in BitmapsCaching is returned without being put into the in-memory
			// map.
			bitmap = BitmapsCaching.getCachedBitmap(imageUrl, storeInIdentityCache);

			if(bitmap == null && NetworkStateChecker.getInstance().isNetworkConnected()) {
				final URL url = new URL(imageUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("User-Agent", RESTClient.getUserAgent());
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input, null, options);
				input.close();
				connection.disconnect();

                sLoadedBitmaps.put(imageUrl, bitmap);

				final Bitmap savingBitmap = bitmap;
				// Saving to BitmapsCaching runs on its own thread, so the caller does not wait for
				// the write.
				Thread savingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						BitmapsCaching.saveBitmap(imageUrl, savingBitmap, storeInIdentityCache);
					}
				});
				savingThread.start();
			}

            return bitmap;
		}catch(Exception ex) {
		
		}

		// Any failure during the download or decode ends here with null.
		return null;
	}

	private static BitmapFactory.Options getBitmapSize(String imageUrl)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {

			final URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", RESTClient.getUserAgent());
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// Bounds-only decoding reads the image size without allocating pixels, but it costs a
			// separate download before the real one.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input,new Rect(),options);
			input.close();
			connection.disconnect();

		}catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return options;
	}
	
	public static void delete(String path){
		if(sLoadedBitmaps.containsKey(path)){
			Bitmap bitmap = sLoadedBitmaps.get(path);
			if(bitmap != null && !bitmap.isRecycled()){
				try{
					// Recycling frees the pixel memory, so any code still holding this bitmap must
					// not draw it afterwards.
					bitmap.recycle();
					bitmap = null;
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			sLoadedBitmaps.remove(path);
		}
	}
}
