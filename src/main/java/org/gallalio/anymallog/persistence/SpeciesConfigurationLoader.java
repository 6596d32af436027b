/*
 * Reads the species configurations bundled as classpath resources and copies each species' bundled
 * picture, resized, onto external storage. It also exports the current configuration as an XML
 * file on a background thread. getInternalConfigurations reads the resource names from a
 * string-array resource, loads each file into a UTF-8 string, parses the list, and then points
 * every parsed species at its copied picture file. saveConfigurationToSdCard posts a start toast
 * and starts SaveConfigurationRunnable, which posts one result toast through the same Handler when
 * it finishes.
 */
package org.gallalio.anymallog.persistence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;

import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.PictureWorkerBase;
import de.soltevo.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Logger;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.util.DeviceUtil;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.xml.SightingParser;
import org.gallalio.anymallog.xml.SpeciesConfigurationContainer;
import org.gallalio.anymallog.xml.SpeciesConfigurationParser;
import org.gallalio.anymallog.xml.SpeciesConfigurationSerializer;

public class SpeciesConfigurationLoader {

    /**
     * Resource files and pictures are looked up under this prefix through
     * getClass().getResourceAsStream; the leading slash makes the lookup absolute, not relative to
     * this class's package.
     */
    private final static String INTERNAL_RESOURCE_DIRECTORY = "/org/gallalio/anymallog/resources/";

    /**
     * The logger is registered under SightingParser's class name, so this loader's messages appear
     * under that logger.
     */
    private static Logger log = Logger.getLogger(SightingParser.class.getName());

    /**
     * Appended to a species uid to form the picture name, which is used both for the resource
     * lookup and for the file on storage.
     */
    private final static String PictureExtension = ".png";

    /**
     * Used to read the string-array resource and to choose the picture width.
     */
    private Context context = null;

    private SpeciesConfigurationParser configurationParser = null;

    public SpeciesConfigurationLoader(Context context) {
        this.context = context;
        configurationParser = new SpeciesConfigurationParser();
    }

    /**
     * Returns one configuration per resource that was read and parsed. Resources that are missing
     * or unread are left out, so the list may be shorter than the array and may be empty. As a
     * side effect, each species gets its picture copied and its path set.
     */
    public ArrayList<SpeciesConfiguration> getInternalConfigurations() {

        ArrayList<SpeciesConfiguration> internalConfigurations = new ArrayList<>();
        ArrayList<String> internalConfigurationStrings = loadInternalConfigurations();
        ArrayList<SpeciesConfigurationContainer> configurations = configurationParser.parseConfigurations(internalConfigurationStrings);
        for (SpeciesConfigurationContainer configurationContainer : configurations) {
            SpeciesConfiguration loadedConfiguration = configurationContainer.getConfiguration();
            for (SpeciesInformation information : loadedConfiguration.getSpeciesList()) {
                // Pictures are copied synchronously on the caller's thread, one per species,
                // before the configuration is added to the result.
                copyInternalPictureResource(information);
            }
            internalConfigurations.add(loadedConfiguration);
        }

        return internalConfigurations;

    }

    /**
     * Returns as soon as the thread is started; the outcome arrives later as a toast message on
     * the handler.
     */
    public static void saveConfigurationToSdCard(AnymalLogConfigurationService configuration, Handler handler) {

        try {
            // The start toast is queued before the worker exists, so it reaches the handler ahead
            // of the result toast. If starting the thread throws, an error toast follows it
            // instead.
            handler.sendMessage(DialogUtil.createShowToastMessage(R.string.startedExportToSDCard));
            Thread saveThread = new Thread(new SaveConfigurationRunnable(configuration, handler));
            saveThread.start();
        } catch (Exception e) {
            log.severe("Failed to start save-configuration thread.");
            handler.sendMessage(DialogUtil.createShowToastMessage(R.string.savedConfigurationToSDCardError));
        }


    }

    /**
     * Target is anymallog/.pictures/<uid>.png under the external storage root; for uid "abc" that
     * is .../anymallog/.pictures/abc.png. The path is set only if a non-empty file already exists
     * or the copy succeeds; otherwise the species keeps its previous path. If storage is not
     * mounted, nothing happens.
     */
    private void copyInternalPictureResource(SpeciesInformation information) {

        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {

            String externalStorageState = Environment.getExternalStorageState();

            if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                return;
            }

            File externalStorage = Environment.getExternalStorageDirectory();
            String pictureName = information.getSpeciesUid() + PictureExtension;
            File targetFile = new File(externalStorage, "anymallog" + File.separator + ".pictures" + File.separator + pictureName);
            // A non-empty existing file is reused as is, so later runs do not resize and rewrite
            // pictures again.
            if (targetFile.exists() && targetFile.length() > 0) {
                // no need to copy because file already exists
                information.setPathToPicture(targetFile.getAbsolutePath());
                return;
            } else if (targetFile.exists()) {
                FileUtil.delete(targetFile);
            }

            // If the delete did not remove the file, the method gives up rather than writing over
            // it.
            if (targetFile.exists()) {
                return;
            }

            // copy internal resource to sd-card
            inputStream = getClass().getResourceAsStream(SpeciesConfigurationLoader.INTERNAL_RESOURCE_DIRECTORY + pictureName);

            if (inputStream == null) {
                log.warning("Internal resource " + pictureName + " not found.");
                return;
            }

            // The stored file is the picture resized to the device-dependent width, not the
            // original resource bytes.
            int reqWidth = DeviceUtil.getPictureSize(context);
            BitmapDrawable drawable = PictureWorkerBase.resizeBitmapToDrawable(inputStream, reqWidth);

            // The file is written and the path set only when createNewFile reports success;
            // otherwise the species is left unchanged.
            if (FileUtil.createNewFile(targetFile, true)) {
                try {
                    outputStream = new FileOutputStream(targetFile);
                    // PNG is lossless, so Android ignores the quality argument of 0 for this
                    // format.
                    drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                    outputStream.flush();
                    information.setPathToPicture(targetFile.getAbsolutePath());

                } catch (IOException e) {
                    // error cleanup is done in "finally" block
                    throw e;
                }
            }


        } catch (IOException e) {
            // I/O errors are only logged; the species keeps whatever path it had before.
            log.severe("Failed to copy internal image resource for id " + information.getSpeciesUid() + " with error: " + e);
        } finally {
            // Both streams are closed on every exit path, including the early returns above.
            FileUtil.close(inputStream);
            FileUtil.close(outputStream);
        }
    }

    /**
     * Returns the contents of the listed resources in array order; names whose resource is missing
     * are skipped with a warning.
     */
    private ArrayList<String> loadInternalConfigurations() {

        ArrayList<String> resources = new ArrayList<>();

        try {

            String[] storedSpeciesConfigurations = context.getResources().getStringArray(R.array.speciesConfigurations);

            for (String configurationToLoad : storedSpeciesConfigurations) {
                InputStream is = null;
                try {
                    is = getClass().getResourceAsStream(SpeciesConfigurationLoader.INTERNAL_RESOURCE_DIRECTORY + configurationToLoad);

                    if (is != null) {

                        byte[] buffer = new byte[2048];
                        int readBytes = 0;

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Reads in 2048-byte chunks until read returns -1. A 5000-byte file, for
                        // example, arrives as 2048 + 2048 + 904 bytes.
                        while ((readBytes = is.read(buffer)) > 0) {
                            baos.write(buffer, 0, readBytes);
                        }

                        // The text is decoded only after all bytes are collected, so a multi-byte
                        // UTF-8 character split across two chunks still decodes correctly.
                        resources.add(new String(baos.toByteArray(), "UTF8"));
                    } else {
                        log.warning("Internal resource " + configurationToLoad + " not found.");
                    }

                } finally {
                    // Each stream is closed before the next name is opened.
                    FileUtil.close(is);
                }
            }


        } catch (Exception e) {
            // Any exception stops the loop, so the remaining names are not read; the strings
            // collected before the failure are still returned.
            log.severe("Failed to load internal resource: " + e);
        }

        return resources;
    }

    /**
     * Asynchronous function to save the configuration.
     */
    private static class SaveConfigurationRunnable implements Runnable {

        /**
         * Both fields are set once by the constructor and only read by run on the worker thread.
         */
        private AnymalLogConfigurationService configurationService = null;
        private Handler handler = null;

        public SaveConfigurationRunnable(AnymalLogConfigurationService configurationService, Handler handler) {
            this.configurationService = configurationService;
            this.handler = handler;
        }

        /**
         * Writes the current configuration to storage and always ends by posting exactly one
         * toast, even on early return.
         */
        @Override
        public void run() {

            OutputStreamWriter writer = null;
            boolean success = false;
            // Zero means no specific message has been chosen yet; the finally block then picks
            // success or the generic error from the success flag.
            int failureMessageId = 0;
            try {

                String externalStorageState = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                    // This specific message is kept; the finally block does not overwrite a
                    // non-zero id.
                    failureMessageId = R.string.sdCardNotMountedError;
                    return;
                }

                File externalStorage = Environment.getExternalStorageDirectory();
                String timestamp = DateAndTimeUtil.FileDateAndTimeFormat.format(Calendar.getInstance().getTime());
                // For a configuration named "Birds", the file is "<timestamp>_Birds.xml", so
                // repeated exports create new files instead of overwriting old ones.
                String name = timestamp + "_" + configurationService.getConfigurationName() + ".xml";
                File targetDirectory = new File(externalStorage.getPath() + File.separator + "anymallog");


                if (!targetDirectory.exists()) {
                    // If the directory cannot be created, success stays false and the finally
                    // block reports the generic error.
                    if (!targetDirectory.mkdirs()) {
                        return;
                    }
                }

                File targetFile = new File(targetDirectory, name);

                SpeciesConfigurationSerializer serializer = new SpeciesConfigurationSerializer();
                writer = new OutputStreamWriter(new FileOutputStream(targetFile), StringUtil.UTF8Charset);
                serializer.serializeSpeciesConfiguration(writer, configurationService.getCurrentSpeciesConfiguration());
                writer.flush();
                // Set only after the serializer has finished and the writer has been flushed.
                success = true;

            } catch (IOException e) {
                // error cleanup is done in "finally" block
                log.severe("Failed to export configuration to sd-card: " + e);
            } finally {
                // A failed close can mean the file was not completely written, so it turns a
                // success into an error.
                if (!FileUtil.close(writer)) {
                    log.severe("Failed to close configuration writer.");
                    success = false;
                }

                if (failureMessageId == 0) {
                    failureMessageId = success ? R.string.savedConfigurationToSDCard : R.string.savedConfigurationToSDCardError;
                }

                // Posted from the worker thread; the Handler delivers it on its own looper thread.
                handler.sendMessage(DialogUtil.createShowToastMessage(failureMessageId));
            }

        }
    }
}
