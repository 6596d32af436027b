package org.gallalio.anymallog.persistence;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import de.soltevo.util.FileUtil;
import de.soltevo.util.PictureWorkerBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.gallalio.anymallog.AnymalLogConstants;
import org.gallalio.anymallog.data.SpeciesInformation;

/**
 * Utility for handling pictures.
 *
 */
public class PictureWorker extends PictureWorkerBase {

	/**
	 * Shared suffix for species pictures, for their thumbnails and for the listing pattern, so
	 * changing it orphans files saved with the old suffix.
	 */
	private static final String Picure_Extension = ".png";
	
	private static final String TAG = PictureWorker.class.getName();
	
	/**
	 * @return The path to the directory where all pictures of the application are stored.
	 */
	public static String getPathToPictures() {
		// This path is rebuilt literally in several methods below, so a change here must be
		// repeated in each of them.
		File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
		return pathToPictures.getAbsolutePath();
	}

	/**
	 * Creates the directories where the pictures are being stored.
	 */
	public static void createPictureDirectories() {
		File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
		FileUtil.createDirectory(pathToPictures.getAbsolutePath());
		
		// Thumbnails live inside the pictures directory, so createPictureDirectories must run
		// before thumbs can be created.
		File pathToThumbs = new File(pathToPictures, "thumbs");
		FileUtil.createDirectory(pathToThumbs.getAbsolutePath());
	}
	
	/**
	 * Checks if a picture for the given {@link SpeciesInformation} already exists.
	 * If there is one, it is set as path to picture within the species.
	 * @param species
	 * @return True if a picture exist.
	 */
	public static boolean pictureExists(SpeciesInformation species) {
		boolean pictureExists = false;
		// The species must be non-null and have a uid. Besides answering, a hit also stores the
		// picture path in the species.
		if (species != null && species.getSpeciesUid() != null && "mounted".equals(Environment.getExternalStorageState())) {
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
			if (pathToPictures.exists() && pathToPictures.canRead()) {
				// The picture name is the uid plus the suffix, e.g. uid "42" gives "42.png".
				File picureFile = new File(pathToPictures, species.getSpeciesUid() + Picure_Extension);
				if (picureFile.exists()) {
					pictureExists = true;
					species.setPathToPicture(picureFile.getAbsolutePath());
				}
			}
		}
		
		return pictureExists;
	}
	
	/**
	 * @return The path to a custom picture if it has been manually set before. Null otherwise.
	 */
	public static String getPathIfCustomPictureExists(String customPictureName) {
		String pathToCustomPicture = null;
		if (customPictureName != null && "mounted".equals(Environment.getExternalStorageState())) {
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + "usermedia");
			if (pathToPictures.exists() && pathToPictures.canRead()) {
				File customPicture = new File(pathToPictures, customPictureName);
				if (customPicture.exists()) {
					pathToCustomPicture = customPicture.getAbsolutePath();
				}
			}
		}
		
		return pathToCustomPicture;
	}
	
	/**
	 * Deletes the old custom picture if it exists.
	 * @param customPictureName The relative path to the picture in the usermedia folder. So: anymallog/usermedia/customPictureName
	 * @return True if the deletion was successful.
	 */
	public static boolean deleteOldCustomPicture(String customPictureName) {
		boolean deleted = false;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + "usermedia");
			if (pathToPictures.exists() && pathToPictures.canRead()) {
				// customPictureName must not be null here, because File rejects a null child name.
				File customPicture = new File(pathToPictures, customPictureName);
				if (customPicture.exists()) {
					deleted = FileUtil.delete(customPicture);
				}
			}
		}
		
		return deleted;
	}
	
	/**
	 * Iterates over the pictures directory and returns the file names of all pictures in the directory.
	 * The names contain the file extension.
	 * @return List of all pictures in the directory.
	 */
	public static ArrayList<String> listExistingPictures() {
		ArrayList<String> existingPictures = new ArrayList<String>();
		
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
			if (pathToPictures.exists() && pathToPictures.canRead()) {
				// The backslash escapes the dot, so the pattern matches the literal ".png" suffix
				// and not any character followed by "png".
				ArrayList<File> foundFiles = FileUtil.listFiles(pathToPictures, ".*\\" + Picure_Extension, true, false);
				for (File file : foundFiles) {
					existingPictures.add(file.getName());
				}
			}
		}
		
		return existingPictures;
	}

	/**
	 * Iterates over all pictures in the pictures directory and creates thumbnails for them.
	 * Thumbnails are stored in a folder called "thumbs" inside the pictures directory.
	 */
	public static void createThumbsForExistingPictures() {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
			if (pathToPictures.exists() && pathToPictures.canRead()) {
				ArrayList<File> foundFiles = FileUtil.listFiles(pathToPictures, ".*\\" + Picure_Extension, true, false);
				File pathToThumbs = new File(pathToPictures, "thumbs");
				
				for (File file : foundFiles) {
					createThumbnailForPicture(file, pathToThumbs);
				}
			}
		}
	}
	
	/***
	 * Creates a thumbnail from a given picture file in the thumbs directory.
	 * If a thumbnail already exists, it is not overwritten and the method returns.
	 * @param file
	 * @return True if the thumbnail was created, false if an error occurred.
	 */
	public static boolean createThumbnailForPicture(File file) {
		// getThumbnailPath returns null when storage is not mounted, and File then treats the
		// picture's name as a path of its own.
		return createThumbnailForPicture(file, getThumbnailPath());
	}
	
	/***
	 * Creates a thumbnail from a given picture file in a given thumbnail directory.
	 * If a thumbnail already exists, it is not overwritten and the method returns.
	 * @param file
	 * @param pathToThumbs
	 * @return True if the thumbnail was created, false if an error occurred.
	 */
	public static boolean createThumbnailForPicture(File file, File pathToThumbs) {
		boolean thumbCreated = false;
		
		String filename = file.getName();
		// A thumbnail has the same file name as its picture, which is the only link between the
		// two.
		File pathToThumbnail = new File(pathToThumbs, filename);

		// Check if a thumb already exists
		if (!pathToThumbnail.exists()) {
			// Thumb does not yet exist, create it.
			// Resize the picture.
			String pathForResize = file.getAbsolutePath();
			// If the resized bitmap is null, no thumbnail file is created and the method returns
			// false.
			Bitmap resizedBitmap = resizeBitmap(pathForResize, AnymalLogConstants.ThumbnailSize);
			FileOutputStream destinationStream = null;
			try {
				// When the file cannot be created, nothing is written and the result stays false.
				if (resizedBitmap != null && FileUtil.createNewFile(pathToThumbnail, true)) {
					destinationStream = new FileOutputStream(pathToThumbnail);
					// PNG is lossless, so the quality value of 100 has no effect.
					thumbCreated = resizedBitmap.compress(Bitmap.CompressFormat.PNG, PNG_DUMMY_QUALITY, destinationStream);
					if (thumbCreated) {
						Log.i(TAG, "Created thumbnail for picture: " + pathForResize);
					}
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Shrinking to filesize failed: " + e);
			} catch (Exception ex) {
				Log.e(TAG, "Shrinking to filesize failed with exception: " + ex);
			} finally {
				// Runs on every path. The stream is still null if the file was never opened.
				FileUtil.close(destinationStream);
			}
		}
		
		return thumbCreated;
	}
	
	/**
	 * Iterates over the pictures directory and returns the file names of all SPECIFIED pictures that exist in the directory.
	 * The names contain the file extension.
	 * @return List of all pictures in the directory.
	 */
	public static ArrayList<String> listExistingPictures(ArrayList<String> speciesUids) {
		ArrayList<String> existingPictures = new ArrayList<String>();
		
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
			if (pathToPictures.exists() && pathToPictures.canRead()) {
				// speciesUids must be non-null. Only uids whose picture file exists are returned,
				// as names with the suffix.
				for (String speciesUid : speciesUids) {
					String filename = speciesUid + Picure_Extension;
					File pictureFile = new File(pathToPictures, filename);
					if (pictureFile.exists()) {
						existingPictures.add(filename);
					}
				}
			}
		}
		
		return existingPictures;
	}
	
	/**
	 * @return The directory where thumbnails are stored.
	 */
	public static File getThumbnailPath() {
		File pathToPictures = null;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			// This is null when storage is not mounted, so callers must handle a null directory.
			pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures" + File.separator + "thumbs");
		}
		
		return pathToPictures;
	}
	
	/**
	 * Saves the picture referenced by the {@link SpeciesInformation#getPathToPicture()} into the pictures directory.
	 * The picture name is automatically set to: {@link SpeciesInformation#getSpeciesUid()} plus ".png".
	 * @param speciesInformation
	 * @return True if the picture was successfully saved.
	 */
	public static boolean savePictureFromTemporaryFile(SpeciesInformation speciesInformation) {
		boolean result = false;
		// speciesInformation itself is dereferenced here, so it must not be null.
		if (speciesInformation.getPathToPicture() != null && "mounted".equals(Environment.getExternalStorageState())) {
			File temporaryPictureFile = new File(speciesInformation.getPathToPicture());
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + ".pictures");
			File pictureFile = new File(pathToPictures, speciesInformation.getSpeciesUid() + Picure_Extension);
			
			try {
				if (pictureFile.exists()) {
					
					// We do not override existing representative pictures for species.
					result = true;
					speciesInformation.setPathToPicture(pictureFile.getAbsolutePath());
					// The temporary file is kept when it is the stored picture itself, e.g. on a
					// second call after a successful save. Deleting it then would remove the only
					// copy.
					if (temporaryPictureFile.exists() && !temporaryPictureFile.equals(pictureFile)) {
						temporaryPictureFile.delete();
					}
				} else if (temporaryPictureFile.exists()) {
					boolean directoryExists = pathToPictures.exists();
					if (!directoryExists) {
						directoryExists = pathToPictures.mkdirs();
					}
					
					if (directoryExists) {
						// The move is a rename, which can fail when source and target lie on
						// different file systems. The temporary file then stays where it was.
						result = temporaryPictureFile.renameTo(pictureFile);
						if (result) {
							speciesInformation.setPathToPicture(pictureFile.getAbsolutePath());
						} else {
							Log.e(TAG, "Failed to move file from " + temporaryPictureFile.getAbsolutePath() + " to " + pictureFile.getAbsolutePath());
						}
					}
				}
			} catch (Exception ioexc) {
				Log.w(TAG, "Failed to save the picture: " + ioexc);
				result = false; 
				FileUtil.delete(pictureFile);
			}
		}
		
		return result;
	}
	
	/**
	 * Saves a custom picture (= not specifically for one species) into the usermedia directory.
	 * @param customPictureLocation Path to the file containing the picture to be saved.
	 * @return True if the picture was successfully saved.
	 */
	public static boolean saveCustomPicture(String customPictureLocation ) {
		boolean result = false;
		
		if ("mounted".equals(Environment.getExternalStorageState())) {
			// customPictureLocation must not be null, because the File constructor rejects it.
			File temporaryPictureFile = new File(customPictureLocation);
			File pathToPictures = new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator + "usermedia");
			// Only the source's file name is used, so sources with the same name in different
			// folders map to one target. An existing target returns true without copying.
			File pictureFile = new File(pathToPictures, temporaryPictureFile.getName());

			try {
				if (pictureFile.exists()) {
					// We do not override existing pictures.
					result = true;
				} else if (temporaryPictureFile.exists()) {
					boolean directoryExists = pathToPictures.exists();
					if (!directoryExists) {
						directoryExists = pathToPictures.mkdirs();
					}
					
					if (directoryExists) {
						result = FileUtil.copyFile(temporaryPictureFile, pictureFile);
					}
				}
			} catch (Exception ioexc) {
				Log.w(TAG, "Failed to save the picture: " + ioexc);
				result = false;
				FileUtil.delete(pictureFile);
			}
		}
		
		return result;
	}
}
