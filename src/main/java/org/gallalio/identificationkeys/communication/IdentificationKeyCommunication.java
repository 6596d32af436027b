package org.gallalio.identificationkeys.communication;

import android.util.Log;

import de.soltevo.R;
import de.soltevo.interfaces.SimpleProgressListener;
import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gallalio.anymallog.GallalioApplication;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.identificationkeys.gui.IdentificationKeyUtil;
import org.gallalio.natureguides.data.Exchange;
import org.gallalio.natureguides.data.IdentificationKey;
import org.gallalio.natureguides.xml.OpenNatureguidesXmlParser;

/**
 * Library for interactions with the ON web service for exchanges. 
 */
public class IdentificationKeyCommunication implements SimpleProgressListener {
	
	private static final String URL_ON_IDENTIFICATION_KEYS = "http://offene-naturfuehrer.de/w/index.php?title=Special:TemplateParameterExport&action=submit&do=export&template=MobileKey";

	private static final String TAG = GallalioApplication.class.getName();
	
	private CommunicationProgressListener progressListener = null;
	
	/**
	 * Load list of available nature guides.
	 * 
	 * @return Returns a list of available nature guides. May be <code>null</code> if the list cannot be parsed. The result may be empty.
	 */
	public static List<IdentificationKey> loadIdentificationKeyListFromON() {
		List<IdentificationKey> natureGuides = null;
		
		try {
			URL urlONidentificationKeys = new URL(URL_ON_IDENTIFICATION_KEYS);
			
			natureGuides = loadIdentificationKeyList(urlONidentificationKeys);
		} catch (MalformedURLException muexc) {
			Log.e(TAG, "Failed to parse URL for ON nature guides: " + muexc);
		}
			
		return natureGuides;
	}

	private static List<IdentificationKey> loadIdentificationKeyList(URL urlToList) {
		List<IdentificationKey> natureGuides = null;
		Reader reader = null;
		
		try {
			OpenNatureguidesXmlParser parser = new OpenNatureguidesXmlParser();
			reader = new InputStreamReader(urlToList.openStream());

			parser.parse(reader);
			
			natureGuides = parser.getResult();
		} catch (Exception exc) {
			Log.e(TAG, "Failed to read nature guide list: " + exc);
		} finally {
			FileUtil.close(reader);
		}
		
		return natureGuides;
	}
	
	/**
	 * Sets the progress listener for the library. Each call replaces the previously defined listener.
	 * This method must be called from Activities who would like to receive
	 * progress notifications for long-running operations.
	 * 
	 * @param progressListener The listener to receive notifications from the library.
	 */
	public void setProgressListener(CommunicationProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Removes the previously registered progress listener (after pause, when exiting etc.).
	 */
	public void removeProgressListener() {
		this.progressListener = null;
	}
	
	/* (non-Javadoc)
	 * @see de.soltevo.interfaces.SimpleProgressListener#postProgress(int)
	 */
	@Override
	public void postProgress(int progress) {
		postUnzipProgress(progress);
	}

	/**
	 * Downloads and extracts the passed identification key. The operation posts progress messages to the currently
	 * open activity by using the {@link CommunicationProgressListener} interface.
	 * 
	 * @param identificationKey The identification key to download. Only its exchange with index 1 is downloaded
	 * and extracted.
	 * @return Returns <code>true</code> if the operation was successful, <code>false</code> otherwise.
	 */
	public boolean downloadIdentificationKey(IdentificationKey identificationKey) {
		boolean success = false;
		File keyDirectory = IdentificationKeyUtil.getDestinationDirectoryForIdentificationKey();
		File pathOfIdentificationKey = null;

		if (!keyDirectory.exists()) {
			keyDirectory.mkdirs();
		}
		
		// Loop through all exchanges and process only the one with index 1.
		for (Exchange exchange : identificationKey.getExchanges()) {
			if (exchange.getIndex() == 1) {
				String destinationName = UUID.randomUUID().toString();
				File destinationFile = new File(keyDirectory, destinationName + ".zip");
		
				if (destinationFile.exists()) {
					FileUtil.delete(destinationFile);
				}
				
				if (downloadFile(exchange.getUri(), destinationFile, true)) {
					// File successfully received, now do the unzip operation
					postUnzipProgress(0);
					postMessage(R.string.unzipIdentificationKey);
					
					if (zipEntriesStayInDirectory(destinationFile, keyDirectory)
							&& FileUtil.unzip(destinationFile, keyDirectory.getAbsolutePath(), this)) {
						String pathOfIdentificationKeyAsString = FileUtil.peekFirstDirectoryInZip(destinationFile, false);
						pathOfIdentificationKey = new File(keyDirectory, pathOfIdentificationKeyAsString);
						success = true;
						if (FileUtil.delete(destinationFile)) {
							Log.i(TAG, "Identification key file downloaded and extracted: " + destinationFile);
						} else {
							Log.e(TAG, "Failed to delete unzipped identification key file: " + destinationFile);
						}
					} else {
						Log.e(TAG, "Failed to unzip identification key file: " + destinationFile);
						FileUtil.delete(destinationFile);
					}
				} else {
					Log.e(TAG, "Failed to download identification key file: " + destinationFile);
					if (destinationFile.exists()) {
						FileUtil.delete(destinationFile);
					}
				}
			}
		}
		
		// Process icon
		if (success && pathOfIdentificationKey != null) {
			File destinationIconFile = new File(pathOfIdentificationKey, IdentificationKeyUtil.ICON_FILE);
			
			if (downloadFile(identificationKey.getIconUrl(), destinationIconFile, false)) {
				identificationKey.setLocalIconUrl(IdentificationKeyUtil.URL_FILEPART + destinationIconFile.getAbsolutePath());
			}
		
			IdentificationKeyUtil.storeMetaInfo(pathOfIdentificationKey, identificationKey);
		}

		postFinished(success ? CommunicationMessage.Complete : CommunicationMessage.TranmissionError);

		return success;
	}

	private static boolean zipEntriesStayInDirectory(File zipFile, File directory) {
		ZipFile zip = null;
		
		try {
			zip = new ZipFile(zipFile);
			String basePath = directory.getCanonicalPath();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			
			while (entries.hasMoreElements()) {
				String entryPath = new File(directory, entries.nextElement().getName()).getCanonicalPath();
				
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
					Log.e(TAG, "Zip entry outside of destination directory in file: " + zipFile);
					return false;
				}
			}
			
			return true;
		} catch (IOException ioexc) {
			Log.e(TAG, "Failed to read zip file entries: " + ioexc);
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ioexc) {
					Log.e(TAG, "Failed to close zip file: " + ioexc);
				}
			}
		}
	}

	private boolean downloadFile(String urlAsString, File destinationFile, boolean postProgress) {
		boolean success = false;
		
		try {
			URL url = new URL(urlAsString);
			InputStream input = null;
			
			try {
				URLConnection connection = url.openConnection();
				
				// Get file size
				int fileLength = connection.getContentLength();
				
				// Open stream to file
				input = connection.getInputStream();
				
				// Write and count total read bytes
				FileOutputStream output = null;
				byte data[] = new byte[8192];
				int bytesRead;
				int totalBytesRead = 0;
				
				try {
					output = new FileOutputStream(destinationFile);
					
					while ((bytesRead = input.read(data)) > 0) {
						output.write(data, 0, bytesRead);
						
						totalBytesRead += bytesRead;
						
						if (postProgress) {
							postDownloadProgress(fileLength, totalBytesRead);							
						}
					}
					
					output.flush();
					
					success = true;
				} catch (IOException ioexc) {
					Log.e(TAG, "Failed to save file content: " + ioexc);
				} finally {
					FileUtil.close(output);
				}
			} catch (IOException ioexc) {
				Log.e(TAG, "Failed to open URL for ON identification key download: " + ioexc);
			} finally {
				FileUtil.close(input);
			}
		} catch (MalformedURLException muexc) {
			Log.e(TAG, "Failed to parse URL for ON identification key download: " + muexc);
		}
		
		return success;
	}

	private void postMessage(int progressMessageId) {
		if (progressListener != null) {
			progressListener.postMessage(progressMessageId);
		}
	}
	
	private void postFinished(CommunicationMessage messageId) {
		if (progressListener != null) {
			progressListener.postOperationFinished(messageId);
		}
	}
	
	private void postUnzipProgress(int progress) {
		if (progressListener != null) {
			progressListener.postProgress(progress);
		}
	}

	private void postDownloadProgress(int contentLength, int bytesWritten) {
		if (progressListener != null) {
			int progress = MathUtil.getProgressPercentage(contentLength, bytesWritten);
			progressListener.postProgress(progress);
		}	
	}
}
