package de.soltevo.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PictureWorkerBase contains common methods for transforming image data.
 */
public class PictureWorkerBase {

  private static final String TAG = PictureWorkerBase.class.getName();

  public static final String JPEG_EXTENSION = ".jpg";

  // PNG format does not use quality setting
  protected static final int PNG_DUMMY_QUALITY = 100;

  /**
   * Only static helpers live here; the constructor is protected so subclasses can extend the class
   * but callers cannot create instances.
   */
  protected PictureWorkerBase() {
    // not an object
  }

  /**
   * Get the picture from the given path. If the path does not point to a readable file the method will return
   * null.
   *
   * @param picturePath The path to the picture file.
   * @return The decoded picture or null.
   */
  public static Bitmap getPicture(String picturePath) {
    Bitmap receivedPicture = null;
    // An empty or null path returns null, and so does unmounted external storage, even when the
    // path points elsewhere.
    if ((picturePath != null) && (picturePath.length() > 0)
          && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      InputStream is = null;
      File file = new File(picturePath);
      try {
        if (file.exists() && file.canRead()) {
          is = new FileInputStream(file);
          // decodeStream returns null for content it cannot decode, so a null result can also mean
          // the file is readable but is not an image.
          receivedPicture = BitmapFactory.decodeStream(is);
        } else {
          Log.w(TAG, "The picture with path " + picturePath + " does not exist or is inaccessible.");
        }
      } catch (IOException e) {
        Log.w(TAG, "Failed to load the picture from path " + picturePath + " with exception: " + e);
      } catch (Throwable t) {
        Log.e(TAG, "Failed to load the picture from path " + picturePath + " with exception: " + t);
      } finally {
        FileUtil.close(is);
      }
    }

    return receivedPicture;
  }

  /**
   * Resize the bitmap from the input file.
   *
   * @param pictureFile   The file to resize.
   * @param pictureSize   The new size of the image.
   * @return The resized bitmap.
   */
  public static Bitmap resizeBitmap(File pictureFile, int pictureSize) {
    return resizeBitmap(pictureFile.getAbsolutePath(), pictureSize);
  }

  /**
   * Resize the bitmap from the input file.
   *
   * @param pictureFilePath The path to the picture file.
   * @param pictureSize     The new size of the image.
   * @return The resized bitmap.
   */
  public static Bitmap resizeBitmap(String pictureFilePath, int pictureSize) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // The bounds pass fills only outWidth and outHeight and allocates no pixels; if it fails they
    // stay negative and the sample size falls back to 1.
    BitmapFactory.decodeFile(pictureFilePath, options);

    // Decode bitmap with inSampleSize
    options.inSampleSize = calculateInSampleSize(options, pictureSize);
    // This must be cleared, otherwise the second decode would again return no bitmap.
    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(pictureFilePath, options);
  }

  /**
   * Resize the bitmap from the input stream.
   *
   * @param inputStream     The input stream.
   * @param imageSize       The new size of the image.
   * @return The resized bitmap.
   */
  public static Bitmap resizeBitmap(InputStream inputStream, int imageSize) {
    Bitmap resizedImage = null;
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(inputStream);
      
      // init bufferedInputStream with mark
      bis.mark(Integer.MAX_VALUE);

      // decode image size
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(bis, null, options);

      options.inSampleSize = calculateInSampleSize(options, imageSize);

      // reset inputstream
      bis.reset();

      options.inJustDecodeBounds = false;
      // decode it real
      resizedImage = BitmapFactory.decodeStream(bis, null, options);
    } catch (IOException e) {
      Log.e(TAG, "Failed to resize Bitmap: " + e);
    } finally {
      FileUtil.close(bis);
    }
    return resizedImage;
  }

  /**
   * Resize bitmap from the resources.
   *
   * @param resources       The resources of the application.
   * @param resourceId      The resource id of the image file.
   * @param imageSize       The new size of the image.
   * @return The resized bitmap.
   */
  public static Bitmap resizeBitmap(Resources resources, int resourceId, int imageSize) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(resources, resourceId, options);

    // Decode bitmap with inSampleSize
    options.inSampleSize = calculateInSampleSize(options, imageSize);
    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeResource(resources, resourceId, options);
  }

  public static BitmapDrawable resizeBitmapToDrawable(Resources resources, int resourceId, int imageSize) {
    return new BitmapDrawable(resizeBitmap(resources, resourceId, imageSize));
  }

  public static BitmapDrawable resizeBitmapToDrawable(String path, int imageSize) {
    return new BitmapDrawable(resizeBitmap(path, imageSize));
  }

  public static BitmapDrawable resizeBitmapToDrawable(InputStream is, int imageSize) {
    return new BitmapDrawable(resizeBitmap(is, imageSize));
  }

  /**
   * Compute the sample size for the input image options and the new maximum size.
   *
   * @param options         The options of the original image.
   * @param imageSize       The new maximum size of the image.
   * @return The new sample size of the image.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int imageSize) {
    int inSampleSize = 1;
    // Example: a 3000x2000 image with imageSize 800 gives round(3.75) = 4, which decodes to
    // 750x500. BitmapFactory rounds the sample size down to a power of two, so 1000 px with 400
    // gives 3, then 2, then 500 px, above the requested size.
    int largestSize = Math.max(options.outHeight, options.outWidth);
    if (largestSize > imageSize) { // calculate sample size to save memory
      // Ratio of the largest dimension to the requested size
      inSampleSize = Math.round((float) largestSize / (float) imageSize);
    }

    return inSampleSize;
  }

  /**
   * Shrink the given file to the given file size. The file is compressed into the output file.
   *
   * @param inputFile       The image file to shrink.
   * @param maximumFileSize The maximum file size.
   * @param outputFile      The file to write the shrunk image to.
   * @return true if the image was written to the output file.
   */
  public static boolean shrinkToFileSize(File inputFile, long maximumFileSize, File outputFile) {
    boolean result = false;
    long fileSize = inputFile.length();
    // Files already within the limit are not touched; false is returned and no output is written.
    if (maximumFileSize < fileSize) {
      FileOutputStream fos = null;
      // The ratio of byte sizes is applied to the longest pixel side. Example: 400 KB with a 100
      // KB limit gives 0.25, a 4000 px side gives 1000, and the sample size is 4.
      double percentageOfMaximumSize = (double)maximumFileSize / fileSize;
      try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);

        final int originalSize = Math.max(options.outHeight, options.outWidth);
        
        // set closest desired size
        final int desiredSize = (int)Math.floor(originalSize * percentageOfMaximumSize);
        
        // A very small ratio floors desiredSize to 0, which makes this Infinity and the sample
        // size Integer.MAX_VALUE.
        double desiredSampleSizePerfect = (double)originalSize / desiredSize;
        int desiredSampleSize = (int)Math.ceil(desiredSampleSizePerfect);
        options.inJustDecodeBounds = false;
        options.inSampleSize = desiredSampleSize;

        Bitmap resizedImage = BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
        if(FileUtil.createNewFile(outputFile, true)) {
          fos = new FileOutputStream(outputFile);
          // The output is PNG whatever the input format, so the quality value has no effect.
          result = resizedImage.compress(Bitmap.CompressFormat.PNG, PNG_DUMMY_QUALITY, fos);
        }
      } catch (FileNotFoundException e) {
        Log.e(TAG, "Shrinking to filesize failed: " + e);
      } catch (Exception ex) {
        // A failed decode leaves resizedImage null, and the resulting exception ends up here with
        // a false result.
        Log.e(TAG, "Shrinking to filesize failed with exception: " + ex);
      } finally {
        FileUtil.close(fos);
      }
    }
    return result;
  }

}
