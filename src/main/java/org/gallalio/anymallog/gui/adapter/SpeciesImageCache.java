package org.gallalio.anymallog.gui.adapter;

import android.graphics.drawable.BitmapDrawable;

import de.soltevo.util.PictureWorkerBase;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.gallalio.anymallog.data.SpeciesWithPicture;
import org.gallalio.anymallog.persistence.PictureWorker;

/**
 * Cache for species images.
 * 
 */
public class SpeciesImageCache {
	// *************************************** Static Variables
	// ***************************************//

	/**
	 * Singleton instance of the cache
	 */
	private static SpeciesImageCache instance = new SpeciesImageCache();

	/**
	 * Thumnail directory
	 */
	private static File thumbNailDirectory = PictureWorker.getThumbnailPath();

	// *************************************** Member Variables
	// ***************************************//

	/**
	 * Cache for species images
	 */
	private HashMap<String, SoftReference<BitmapDrawable>> drawableCache;

	/**
	 * Cache for thumnails of species
	 */
	private HashMap<String, SoftReference<BitmapDrawable>> thumbnailCache;

	// ************************************ Constructor ****************************************//

	/**
	 * Creates a new species image cache
	 */
	private SpeciesImageCache() {
		drawableCache = new HashMap<String, SoftReference<BitmapDrawable>>();
		thumbnailCache = new HashMap<String, SoftReference<BitmapDrawable>>();
	}

	// ************************************ Public API ****************************************//

	/**
	 * Method for accessing the singleton object
	 * 
	 * @return singleton object
	 */
	public static SpeciesImageCache getInstance() {
		// The instance is created when the class loads, so every caller shares one pair of maps.
		// The thumbnail directory is also read only once, at class load.
		return instance;
	}

	/**
	 * Adds a drawable to the cache
	 * 
	 * @param key
	 *            species key for the given drawable
	 * @param toCache
	 *            drawable to cache
	 */
	public void putImage(String key, BitmapDrawable toCache) {
		drawableCache.put(key, new SoftReference<BitmapDrawable>(toCache));
	}

	/**
	 * Replaces any earlier entry for the key. The value is held softly, so the GC may clear it and
	 * a later lookup then reloads from disk.
	 */
	public void putThumbnail(String key, BitmapDrawable toCache) {
		thumbnailCache.put(key, new SoftReference<BitmapDrawable>(toCache));
	}

	/**
	 * Returns the image for the given species or null if the image couldn't be
	 * loaded.
	 * 
	 * @param information
	 *            to load image for
	 * @return image for the given species
	 */
	public BitmapDrawable getImage(SpeciesWithPicture information, int pictureSize) {
		BitmapDrawable imageToReturn = null;

		String speciesUid = information.getSpeciesUid();
		// first try to serve image from cache
		SoftReference<BitmapDrawable> imageRef = drawableCache.get(speciesUid);
		if (imageRef != null) {
			imageToReturn = imageRef.get();
		}

		// Reached both on a cache miss and when the GC has cleared the soft reference.
		if (imageToReturn == null) {
			String pathToPicture = getPathToPicture(information);
			if (pathToPicture != null) {
				// create drawable for species including caching
				File pictureFile = new File(pathToPicture);
				if (pictureFile.exists()) {
					imageToReturn = new BitmapDrawable(PictureWorkerBase.resizeBitmap(pathToPicture, pictureSize));
					// Bounds are always a pictureSize x pictureSize square, e.g. 0,0 to 96,96 for
					// pictureSize 96.
					imageToReturn.setBounds(0, 0, pictureSize, pictureSize);
					putImage(speciesUid, imageToReturn);
				}
			}
		}

		return imageToReturn;
	}

	/**
	 * Lookup order is memory cache, then thumbnail file, then a new thumbnail made from the full
	 * picture. With no thumbnail directory only the memory cache is consulted, so this may return
	 * null.
	 */
	public BitmapDrawable getThumbnail(SpeciesWithPicture information) {
		BitmapDrawable drawableToReturn = null;

		// A thumbnail has the file name of its picture: <uid>.png for a species picture, the
		// user's file name for an own photo.
		String pathToPicture = getPathToPicture(information);
		String pictureName = new File(pathToPicture).getName();
		// first try to serve image from cache
		SoftReference<BitmapDrawable> imageRef = thumbnailCache.get(pictureName);
		if (imageRef != null) {
			drawableToReturn = imageRef.get();
		}

		if (drawableToReturn == null && thumbNailDirectory != null) {
			// then try to load thumbnail from file
			File thumbnailFile = new File(thumbNailDirectory, pictureName);
			if (thumbnailFile.exists()) {
				drawableToReturn = new BitmapDrawable(thumbnailFile.getAbsolutePath());
				putThumbnail(pictureName, drawableToReturn);
			} else {
				// then create thumbnail from original file
				File pictureFile = new File(pathToPicture);
				if (pictureFile.exists()) {
					if (PictureWorker.createThumbnailForPicture(pictureFile)) {
						drawableToReturn = new BitmapDrawable(thumbnailFile.getAbsolutePath());
						putThumbnail(pictureName, drawableToReturn);
					}
				}
			}
		}
		return drawableToReturn;
	}

	/**
	 * A preferred path wins. Otherwise the path is <pictures dir>/<uid>.png, e.g. uid "x1" gives
	 * <pictures dir>/x1.png.
	 */
	private String getPathToPicture(SpeciesWithPicture information) {
		String pathToPicture = information.getPrefferedPathToPicture();
		if (pathToPicture == null) {
			pathToPicture = PictureWorker.getPathToPictures() + File.separator + information.getSpeciesUid() + ".png";
		}
		return pathToPicture;
	}
}
