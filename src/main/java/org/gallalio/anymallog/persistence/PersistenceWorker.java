package org.gallalio.anymallog.persistence;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DeviceUtil;

/**
 * Worker class defining tasks of the persistence layer.
 * 
 */
public class PersistenceWorker {

	/*
	 * Tag for logging.
	 */
	private static final String TAG = PersistenceWorker.class.getName();
	/**
	 * This method stores a {@link Sighting} via the {@link PersistenceService} and saves the picture behind
	 * the {@link Uri} of the customPicture as the custom picture of the sighting.
	 * @param context The context from the calling activity.
	 * @param persistenceService The service to store the sighting with a custom picture.
	 * @param myActiveSighting The sighting which should be stored.
	 * @param customPicture The custom picture to be saved with the sighting.
	 * @return The result indicating the success of the saving actions.
	 */
	public static boolean saveSightingWithPicture(Activity context, PersistenceService persistenceService, Sighting myActiveSighting, Uri customPicture){
		// The result reflects only storing the sighting; a failed picture save is logged, and the
		// sighting is still stored without a new custom picture.
		boolean result = false;
		/*
		 * Store custom sighting picture if present.
		 */
		String pathToPicture = DeviceUtil.convertImageUriToPath(customPicture, context);
		if (PictureWorker.saveCustomPicture(pathToPicture)) {
			// Save custom picture path with sighting!
			File pictureFile = new File(pathToPicture);
			// Only the file name is kept with the sighting, not the full path.
			myActiveSighting.setCustomPicture(pictureFile.getName());
		}else{
			Log.e(TAG, "Failed to save custom sighting picture.");
		}
		/*
		 * Store the sighting with the custom picture.
		 */
		if (persistenceService.storeSighting(myActiveSighting)) {
			// Saving successful.
			result = true;
			Log.d(TAG, "Stored sighting successfully.");
		} else {
			Log.e(TAG, "Failed to save sighting.");
		}
		return result;
	}

}
