package org.gallalio.anymallog.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import org.gallalio.anymallog.AnymalLogConstants;

public class DeviceUtil {

	public static final String DEVICE_CONNECT_PART = "/mobile/";

	/** Returns the picture size derived from the smaller display dimension, scaled down on
	 *  low density displays */
	public static int getPictureSize (Context context) {
		// The smaller display side keeps the picture square whatever the orientation.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth =  display.getWidth();
		int displayHeight =  display.getHeight();

		//use the smaller dimension of the screen== force square images
		//Depending on the current orientation either the widht or height is the smaller one
		int maxSize = (int)Math.ceil(Math.min(displayWidth, displayHeight)*0.45);

		// Density only ever shrinks the size here. For a 480x800 display, ceil(480*0.45)=216, and
		// at density 0.75 that gives ceil(162)=162.
		float density = context.getResources().getDisplayMetrics().density;
		if (density < 1) {
			maxSize = (int) Math.ceil(maxSize*density);
		}
		// The 72 pixel floor is applied after density scaling, so even very small or low density
		// displays never go below 72.
		if (maxSize < 72) {
			maxSize = 72;
		}

		return maxSize;
	}

	/** All species rows have the same picture size */
	public static int getSpeciesRowPictureSize (Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth =  display.getWidth();
		int displayHeight =  display.getHeight();

		//Depending on the current orientation either the width or height is the smaller one
		int maxSize = (int)Math.ceil(Math.min(displayWidth, displayHeight)*0.2);

		float density = context.getResources().getDisplayMetrics().density;
		if (density < 1) {
			maxSize = (int) Math.ceil(maxSize*density);
		}
		if (maxSize < AnymalLogConstants.MinimumSpeciesImageWidth) {
			maxSize = AnymalLogConstants.MinimumSpeciesImageWidth;
		}

		return maxSize;
	}

	/** All dialogs have the picture size */
	public static int getDialogPictureSize (Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth =  display.getWidth();
		int displayHeight =  display.getHeight();

		//Depending on the current orientation either the width or height is the smaller one
		int maxSize = (int)Math.ceil(Math.min(displayWidth, displayHeight)*0.2);

		float density = context.getResources().getDisplayMetrics().density;
		if (density < 1) {
			maxSize = (int) Math.ceil(maxSize*density);
		}
		// Dialogs use a lower floor of 36, whereas species rows use 72 from the same 0.2 share.
		if (maxSize < AnymalLogConstants.MinimumDialogImageWidth) {
			maxSize = AnymalLogConstants.MinimumDialogImageWidth;
		}

		return maxSize;
	}

	/** Returns the maximum picture size, scaled by the display density */
	public static int getMaximumPictureSize (Context context) {
		// Prepare the values, depending on the current display density
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth =  display.getWidth();
		int displayHeight =  display.getHeight();

		//Depending on the current orientation either the width or height is the smaller one
		int maxSize = (int)Math.ceil(Math.min(displayWidth, displayHeight)*0.75);

		float density = context.getResources().getDisplayMetrics().density;
		// Unlike the other sizes, density scales in both directions here. For 480x800 at density
		// 2.0, ceil(480*0.75)=360 becomes 720, larger than the display width.
		maxSize = (int) Math.ceil(maxSize*density);

		if (maxSize < 72) {
			maxSize = 72;
		}
		return maxSize;
	}

	public static int getPictureSizeFromDimension (Context context, int imageIdentifier) {
		return context.getResources().getDimensionPixelSize(imageIdentifier);
	}

	/** Returns the large picture size derived from the smaller display dimension, scaled
	 *  down on low density displays */
	public static int getLargePictureSize (Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth =  display.getWidth();
		int displayHeight =  display.getHeight();

		//Depending on the current orientation either the width or height is the smaller one
		int maxSize = (int)Math.ceil(Math.min(displayWidth, displayHeight)*0.75);

		float density = context.getResources().getDisplayMetrics().density;
		if (density < 1) {
			// This uses floor instead of ceil and has no minimum, so the result is not bounded
			// below.
			maxSize = (int) Math.floor(maxSize*density);
		}

		return maxSize;
	}


	/** Returns the best splash icon size for the current display density */
	public static int getSplashIconSize (Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth =  display.getWidth();
		int displayHeight =  display.getHeight();

		//Depending on the current orientation either the width or height is the smaller one
		int maxSize = (int)Math.ceil(Math.min(displayWidth, displayHeight)*0.66);

		float density = context.getResources().getDisplayMetrics().density;
		if (density < 1) {
			maxSize = (int) Math.floor(maxSize*density);
		}

		return maxSize;
	}

    /** Converts an image uri to the corresponding image path */
	public static String convertImageUriToPath(Uri imageUri, Activity activity) {
		String result = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION };
			// managedQuery hands the cursor to the activity, which manages it along its lifecycle.
			Cursor cursor = activity.managedQuery(imageUri,
					proj, // Which columns to return
					null,       // WHERE clause; which rows to return (all rows)
					null,       // WHERE clause selection arguments (none)
					null); // Order-by clause
			// A missing DATA column throws, as does a null cursor. Both are caught below, and the
			// method then returns null.
			int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read. An empty result leaves the result null.
			if (cursor.moveToFirst()) {
				result = cursor.getString(file_ColumnIndex);
			}
		}catch(Exception e) {
			Log.e(DeviceUtil.class.getName(), "Failed to convert image uri to path: " + e);
		}
		return result;
	}
}
