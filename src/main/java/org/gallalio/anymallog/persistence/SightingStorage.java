package org.gallalio.anymallog.persistence;

import android.os.Environment;

import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Logger;

import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.xml.SightingSerializer;

/**
 * Utility class for the anymallog application to write sightings as XML to the sd-card storage.
 *
 */
public class SightingStorage {

    /** The Logger. */
    private static Logger log = Logger.getLogger(SightingStorage.class.getName());

	private static String XML_STORAGE_FILENAME = "sightings.xml";
	
    /**
     * Persists the passed {@link Sighting} to anymallog specified folder on the sd-card.
     * The filename of the exported sighting consists of the current date and the anymallog {@link #XML_STORAGE_FILENAME}.
     * @param configuration AnymalLogConfigurationService for the export.
     * @param sighting The {@link Sighting} to store on the sd-card.
     * @return {@code True} if the operation was successful, otherwise {@code false}.
     */
    public static boolean writeSightingToSdCard(AnymalLogConfigurationService configuration, Sighting sighting) {
        ArrayList<Sighting> sightings = new ArrayList<Sighting>();
        sightings.add(sighting);

        // A single sighting is wrapped in a list so that it produces the same XML structure as a
        // full export.
        return writeSightingsToSdCard(sightings, configuration);
    }

    /**
     * Writes all {@link Sighting}s from the database to the sd-card.
     * @param persistenceService Service used to load the sightings.
     * @param configurationService AnymalLogConfigurationService for the export.
     * @return {@code True} if the operation was successful, otherwise {@code false}.
     */
    public static boolean writeAllSightingsToSdCard(PersistenceService persistenceService, AnymalLogConfigurationService configurationService) {
        ArrayList<Sighting> sightings = persistenceService.loadSightings();
        return writeSightingsToSdCard(sightings, configurationService);
    }
    
    /**
     * Persists the passed List of {@link Sighting} to the anymallog specified folder on the sd-card.
     * The filename of the exported sighting consists of the current date and the anymallog {@link #XML_STORAGE_FILENAME}.
     * @param sightings The {@link Sighting}s to store on the sd-card.
	 * @param configuration AnymalLogConfigurationService for the export.
     * @return {@code True} if the operation was successful, otherwise {@code false}.
     */
    private static boolean writeSightingsToSdCard(ArrayList<Sighting> sightings, AnymalLogConfigurationService configuration) {
    	boolean success = false;
    	try {
    		if ("mounted".equals(Environment.getExternalStorageState())) {
                File sdCardDirectory = Environment.getExternalStorageDirectory();
                File applicationDirectory = new File(sdCardDirectory.getPath() + File.separator + "anymallog");
                if (applicationDirectory.exists() || applicationDirectory.mkdirs()) {
                	// The name is the formatted current time, "_" and "sightings.xml". Two exports
                	// that format to the same time share one file name.
                	String filename = DateAndTimeUtil.FileDateAndTimeFormat.format(Calendar.getInstance().getTime()) + "_" + XML_STORAGE_FILENAME;
                	File destinationFile = new File(applicationDirectory, filename);
                	boolean writeToFile = true;
                	// An existing file is reused, and the FileOutputStream below truncates it, so
                	// the later export replaces the earlier one.
                	if (!destinationFile.exists()) {
                		writeToFile = destinationFile.createNewFile();
                	}
                	
                	if (writeToFile) {
                		success = writeSightingsToXml(sightings, destinationFile, configuration);
                	}
                }
            }
    	} catch (IOException ioexc) {
    		log.severe("Failed to export file to sd-card: " + ioexc);
    	}
    	
    	return success;
    }
    
    private static boolean writeSightingsToXml(ArrayList<Sighting> sightings, File outputFile, AnymalLogConfigurationService configuration) {
    	OutputStreamWriter writer = null;
		boolean success = false;
		try {
			String sightingsAsString = new SightingSerializer().serializeToCommunication(sightings, configuration, true);
			// The charset is given explicitly so the file is UTF-8 whatever the device's default
			// charset is.
			writer = new OutputStreamWriter(new FileOutputStream(outputFile), StringUtil.UTF8Charset);
			writer.write(sightingsAsString);
			writer.flush();
			// Success is set only after both write and flush have returned without an exception.
			success = true;
		} catch (IOException ex) {
			log.severe("Failed to writer xml data: " + ex);
		} finally {
			// The writer is still null if serializing or opening the stream failed.
			FileUtil.close(writer);
		}
		
		return success;
    }
}
