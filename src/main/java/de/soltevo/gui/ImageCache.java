package de.soltevo.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import de.soltevo.util.FileUtil;
import de.soltevo.util.PictureWorkerBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Simple cache to deliver {@link BitmapDrawable}s.
 */
public class ImageCache {

	/**
	 * Default tag
	 */
	private static final String TAG = ImageCache.class.getName();

	/**
	 * Singleton instance
	 */
	private static ImageCache instance = new ImageCache();

	/**
	 * {@link HashMap} containing the {@link SoftReference}s of all bitmaps that are currently in the cache.
	 */
	private HashMap<String, SoftReference<BitmapDrawable>> drawableCache = new HashMap<String, SoftReference<BitmapDrawable>>();

	/**
	 * Private C'tor
	 */
	private ImageCache() {
	}

	/**
	 * Singleton accessor
	 * 
	 * @return The singleton instance of this class.
	 */
	public static ImageCache getInstance() {
		// Created eagerly when the class loads, so every caller shares one cache.
		return instance;
	}

	/**
	 * Adds a new {@link BitmapDrawable} to the cache.
	 * 
	 * @param fileOrUrl
	 *          Path to the image file / URL that is loaded
	 * @param bitmapDrawable
	 *          The {@link BitmapDrawable} to cache
	 */
	public void putImage(String fileOrUrl, BitmapDrawable bitmapDrawable) {
		// SoftReference lets the garbage collector reclaim bitmaps under memory pressure. The
		// entry stays in the map with a cleared reference and is then treated as a miss. Putting
		// the same key again replaces the earlier entry.
		drawableCache.put(fileOrUrl, new SoftReference<BitmapDrawable>(bitmapDrawable));
	}

	/**
	 * Returns a {@link BitmapDrawable} either from cache or by calling {@link #loadFromUrl(URL)}.
	 * 
	 * @param urlToPicture
	 *          URL to the picture which is getting loaded (will be used as key as well).
	 * @return A {@link BitmapDrawable} instance or null in case the picture could not be loaded.
	 */
	public BitmapDrawable getImage(URL urlToPicture) {
		BitmapDrawable drawable = null;
		// The key is the URL's string form, so it matches entries put under that exact text.
		SoftReference<BitmapDrawable> bitmapReference = drawableCache.get(urlToPicture.toString());
		if (bitmapReference != null) {
			drawable = bitmapReference.get();
		}
		// A missing entry and a reclaimed one are handled alike.
		if (drawable == null) {
			// not found in cache ==> load manually
			drawable = loadFromUrl(urlToPicture);
			// Failed loads are not cached, so the next call tries again.
			if (drawable != null) {
				putImage(urlToPicture.toString(), drawable);
			}
		}
		return drawable;
	}

	/**
	 * Helper method to load an image from an URL. <b>Will</b> directly return the result of this loading, not using the
	 * cache.
	 * 
	 * @param pictureLocation
	 *          Location of the picture to load.
	 * @return {@link BitmapDrawable} instance or null in case the picture could not be loaded.
	 */
	private BitmapDrawable loadFromUrl(URL pictureLocation) {
		BitmapDrawable drawable = null;
		InputStream inputStream = null;
		try {
			inputStream = pictureLocation.openConnection().getInputStream();
			Bitmap loadedBitmap = BitmapFactory.decodeStream(inputStream);
			// BitmapFactory.decodeStream returns null for data it cannot decode. No drawable is
			// created then, so null is returned.
			if (loadedBitmap != null) {
				drawable = new BitmapDrawable(loadedBitmap);
			}
		} catch (IOException ioexc) {
			// log the error, give up
			Log.e(TAG, "Failed to load image from URL " + pictureLocation + " :" + ioexc);
		} finally {
			FileUtil.close(inputStream);
		}
		return drawable;
	}

	/**
	 * Returns a {@link BitmapDrawable} either from cache or by reading from file system.
	 * 
	 * @param pathToPicture
	 *          Path to the picture to access
	 * @param pictureSize
	 *          Size that the picture will have in memory
	 * @return A {@link BitmapDrawable} instance or null in case the picture could not be loaded.
	 */
	public BitmapDrawable getImage(String pathToPicture, int pictureSize) {
		BitmapDrawable drawable = null;
		// HashMap accepts a null key, so a null path is a plain lookup here. The check below then
		// stops any loading.
		SoftReference<BitmapDrawable> bitmapReference = drawableCache.get(pathToPicture);
		if (bitmapReference != null) {
			drawable = bitmapReference.get();
		}
		// The cache key is the path only. A later call with another pictureSize gets the drawable
		// made with the first size.
		if ((drawable == null) && (pathToPicture != null)) {
			File pictureFile = new File(pathToPicture);
			if (pictureFile.exists() == true) {
				drawable = new BitmapDrawable(PictureWorkerBase.resizeBitmap(pathToPicture, pictureSize));
				// Bounds are square: for pictureSize 64 they run from (0,0) to (64,64), whatever
				// the image's aspect ratio.
				drawable.setBounds(0, 0, pictureSize, pictureSize);
				putImage(pathToPicture, drawable);
			}
		}
		return drawable;
	}

}
