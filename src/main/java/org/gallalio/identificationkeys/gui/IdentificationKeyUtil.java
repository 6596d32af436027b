package org.gallalio.identificationkeys.gui;

import android.os.Environment;
import android.util.Log;

import de.soltevo.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.gallalio.identificationkeys.IdentificationKeyComparator;
import org.gallalio.natureguides.data.IdentificationKey;
import org.gallalio.natureguides.xml.OpenNatureguidesXmlParser;
import org.gallalio.natureguides.xml.OpenNatureguidesXmlSerializer;

public class IdentificationKeyUtil {
	private static final String TAG = IdentificationKey.class.getName();
	
	public static final String ICON_FILE = "identificationkey_icon.png";
	public static final String URL_FILEPART = "file://";
	
	private static final String IDENTIFACTION_KEYS_DIRECTORY = "identificationkeys";
	private static final String METAINFO_FILE = "metainfo.xml";
	
	private static final String INDEX_FILE = "index.html";
	
	public static IdentificationKeyComparator IdentificationKeyComparator = new IdentificationKeyComparator();
	
	public static ArrayList<IdentificationKey> loadLocalIdentificationKeys() {
		ArrayList<IdentificationKey> resultList = new ArrayList<IdentificationKey>();
		File baseDirectory = getDestinationDirectoryForIdentificationKey();
		
		if (baseDirectory != null) {
			ArrayList<File> identificationKeyDirectories = FileUtil.listDirectories(baseDirectory, false);
			OpenNatureguidesXmlParser parser = new OpenNatureguidesXmlParser();
			
			for (int index = identificationKeyDirectories.size()-1;index >= 0;index--) {
				File identificationKeyPath = identificationKeyDirectories.get(index);
				File identificationKeyMetaFile = new File(identificationKeyPath, METAINFO_FILE);
				
				if (identificationKeyMetaFile.exists()) {
					try {
						// Parse meta information
						parser.parse(new FileReader(identificationKeyMetaFile));

						// Small valitidiy check
						if (parser.getResult().size() == 1) {
							IdentificationKey foundKey = parser.getResult().get(0);
						
							// Update local path in the meta information
							foundKey.setLocalPath(identificationKeyPath.getAbsolutePath());						
							resultList.add(foundKey);
						}
					} catch (IOException ioexc) {
						Log.e(TAG, "Failed to read local meta information file: " + ioexc);
					}

					parser.reset();
				}
			}
		}
		
		Collections.sort(resultList, IdentificationKeyComparator);
		
		return resultList;
	}
	
	/**
	 * Stored the passed identification key information in the given identification key directory.
	 * 
	 * @param identificationKeyDirectory Idnetification key parent directory.
	 * @param information Identification key information object to store.
	 * @return Returns <code>true</code> in case of a successful operation, <code>false</code> otherwise.
	 */
	public static boolean storeMetaInfo(File identificationKeyDirectory, IdentificationKey information) {
		boolean success = false;
		File metaInfoFile = new File(identificationKeyDirectory, METAINFO_FILE);
		
		if (FileUtil.createNewFile(metaInfoFile)) {
			FileOutputStream outputStream = null;
			
			try {
				outputStream = new FileOutputStream(metaInfoFile);
				
				OpenNatureguidesXmlSerializer serializer = new OpenNatureguidesXmlSerializer();
				
				serializer.serializeIdentificatioKey(information, outputStream);
				
				success = true;
			} catch (IOException ioexc) {
				Log.e(TAG, "Failed to write local meta information file to " + metaInfoFile.getAbsolutePath() + ": " + ioexc);
			} finally {
				FileUtil.close(outputStream);
			}
		}
		
		return success;
	}
	
	/**
	 * Returns the directory where to store identification keys.
	 * 
	 * @return Returns the destination directory for identification keys. May be <code>null</code> if the external storage is
	 * not available.
	 */
	public static File getDestinationDirectoryForIdentificationKey() {
		File identificationKeysBaseDirectory = null;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			identificationKeysBaseDirectory = new File(Environment.getExternalStorageDirectory(), 
					"anymallog" + File.separator + IdentificationKeyUtil.IDENTIFACTION_KEYS_DIRECTORY);
		}
		
		return identificationKeysBaseDirectory;
	}
	
	/**
	 * Returns a path to the index page of a locally stored identification key.
	 * 
	 * @param keyToLoad Key to load
	 * @return Returns the URL to the key's index file or <code>null</code>, if the key has not yet been downloaded.
	 */
	public static String getLocalUrlToIdenrificarionKey(IdentificationKey keyToLoad) {
		String pathToIdentificationKey = keyToLoad.getLocalPath();
		
		if (pathToIdentificationKey == null) {
			File baseDirectory = getDestinationDirectoryForIdentificationKey();

			if (baseDirectory != null) {
				ArrayList<File> identificationKeyDirectories = FileUtil.listDirectories(baseDirectory, false);
				OpenNatureguidesXmlParser parser = new OpenNatureguidesXmlParser();

				for (int index = identificationKeyDirectories.size()-1;index >= 0; index--) {
					File identificationKeyMetaFile = new File(identificationKeyDirectories.get(index), METAINFO_FILE);

					if (identificationKeyMetaFile.exists()) {
						try {
							// Parse meta information
							parser.parse(new FileReader(identificationKeyMetaFile));

							// Small validity check and then compare the keys
							if (parser.getResult().size() == 1 && keyToLoad.equals(parser.getResult().get(0))) {
								// Update local path
								pathToIdentificationKey = identificationKeyDirectories.get(index).getAbsolutePath();
								
								break;
							}
						} catch (IOException ioexc) {
							Log.e(TAG, "Failed to read local meta information file: " + ioexc);
						}

						parser.reset();
					}
				}
			}
		}
		
		// Now: append file and prefix, if pathToIdentificationKey has been set
		String pathToIndex = null;
		
		if (pathToIdentificationKey != null) {
			pathToIndex = URL_FILEPART + pathToIdentificationKey
					+ "/" + INDEX_FILE;
		}
		
		return pathToIndex;
	}
	
	/**
	 * Returns the available identification keys. The search for identification keys is done by looking for their index file.
	 * The key of the map is the name of the key respectively its containing folder, the value is the path to the key itself.
	 * 
	 * @return Returns a map with available identification keys. The key is the name of the identification key, the value is the path to the key itself.
	 * The map may be empty, if no keys are available or an error occurred.
	 */
	public static HashMap<String, String> getIdentificationKeys() {
		HashMap<String, String> availableIdentificationKeys = new HashMap<String, String>();
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File identificationKeysBaseDirectory = new File(Environment.getExternalStorageDirectory(), 
					"anymallog" + File.separator + IdentificationKeyUtil.IDENTIFACTION_KEYS_DIRECTORY);
			
			if (identificationKeysBaseDirectory.exists() && identificationKeysBaseDirectory.canRead()) {
				ArrayList<File> identificationKeysDirectories = FileUtil.listDirectories(identificationKeysBaseDirectory, false);
				
				for (File parentDirectory : identificationKeysDirectories) {
					ArrayList<File> identificationKeyFile = FileUtil.listFiles(parentDirectory, 
							INDEX_FILE, false, true);
					
					if (!identificationKeyFile.isEmpty()) {
						availableIdentificationKeys.put(parentDirectory.getName(), 
								identificationKeyFile.get(0).getAbsolutePath());						
					}
				}
			}
		}
		
		return availableIdentificationKeys;
	}
}
