package org.gallalio.anymallog.persistence;

import android.os.Environment;
import android.util.Log;

import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

/**
 * The worker to handle the storage, out-dating and removal of offline content for e.g. Wikipedia articles.
 */
public class OfflineContentWorker {
	/** Validity of offline content in months (negative offset from now). */
	private static final int DATE_OFFSET = -12;
	
	/** Common base of links to wikipedia articles. */
	private static final String WikipediaBase = ".m.wikipedia.org/wiki";
	
	/**
	 * The tag to log information.
	 */
	private static final String TAG = OfflineContentWorker.class.getName();
	
	/**
	 * Gets the path which holds the offline content.
	 * @return The path to the offline content.
	 */
	public static String getPathOfflineContent(){
		// Resolves to "anymallog/.offlinecontent" under external storage; every language, species
		// and dated directory is placed below this path.
		return new File(Environment.getExternalStorageDirectory(), "anymallog" + File.separator +".offlinecontent").getAbsolutePath();
	}
	
	/**
	 * Gets the complete path to the most recent local webside for the given species
	 * uid, considering that the data was stored by date according to the pattern:
	 *  
	 * {@link #getPathOfflineContent()} + '/' + language + '/' + speciesUid + '/' + date + '/'  + webSiteUrlAsFileName + ".html"
	 * 
	 * @param speciesUid The uid of the species for which a link to local content should be returned (e.g. Wikipedia article).
	 * @param language The language of the content for the given species.
	 * @return The absolute path to the most recent local website for the given species or <code>null</code> if no
	 * currently valid local representation can be found and the online version should be used.
	 */
	public static String getLinkToLocalWikipediaContent(String speciesUid, String language){ 
		// Stays null when there is no content, the checked content has expired, or a directory
		// name cannot be parsed, so the caller falls back to the online version.
		String pathToLocalSite = null;
		try{
			String pathBase = getPathOfflineContent();
			String pathToContent = pathBase + File.separator + language + File.separator + speciesUid;
			/*
			 * Only use ONE valid add per species uid and language...!
			 */
			// Check if there is actually any content for the given configuration...
			ArrayList<File> existingDirectories = FileUtil.listDirectories(new File(pathToContent), false);
			// Without any dated subdirectory, nothing is deleted and null is returned.
			if(existingDirectories.size() > 0){
				// According to convention there should be only one file in the path to check...
				Collections.sort(existingDirectories); // offers ascending date order by name...!
				// After the ascending sort, the last entry is the one checked; every other dated
				// directory is deleted further below, whatever this check finds.
				File mostRecentDirectory = existingDirectories.remove(existingDirectories.size() - 1);
				// A directory name that does not match DateOnlyFormat throws ParseException before
				// any deletion, so all directories stay on disk.
				Date existingDate = DateAndTimeUtil.DateOnlyFormat.parse(mostRecentDirectory.getName());
				GregorianCalendar dateNow = new GregorianCalendar(DateAndTimeUtil.UTC_Time);
				// With DATE_OFFSET of -12, the cutoff is the current UTC time moved back twelve
				// months; a directory dated on or before that cutoff counts as expired.
				dateNow.add(GregorianCalendar.MONTH, DATE_OFFSET);
				if (existingDate.after(dateNow.getTime())) {
					ArrayList<File> existingWebSites = FileUtil.listFiles(mostRecentDirectory, StringUtil.HTML_FILE_REGEX, true, true);
					if(existingWebSites.size() > 0){
						// A single html file is used no matter which subdirectory it sits in.
						if(existingWebSites.size() == 1){
							// For now there is only one file per directory expected...
							pathToLocalSite = existingWebSites.get(0).getAbsolutePath();
						}else{
							// Without an exact match the last listed site is used.
							String expectedLinkBaseElement = language + WikipediaBase;
							for(File linkToWebsite : existingWebSites){
								pathToLocalSite = linkToWebsite.getAbsolutePath();
								// For language "en", this matches a parent path ending in
								// "en.m.wikipedia.org/wiki".
								if(linkToWebsite.getParent().endsWith(expectedLinkBaseElement)){
									Log.d(TAG, "Found exact match for offline site: " + pathToLocalSite);
									break;
								}
							}
						}
					}
				}else{
					// Expired content is removed as a side effect of the lookup.
					FileUtil.delete(mostRecentDirectory);
				}
				// Finally delete all temporary directories...
				for (File oldDirectory : existingDirectories) {
					FileUtil.delete(oldDirectory);
				}
			}
		}catch(ParseException pexc){
			Log.e(TAG, "Failed to get local website for species " + speciesUid + " :" + pexc);
		}
		return pathToLocalSite;
	}
	
	/**
	 * Gets whether or not there's a link available to a local webside for the given species
	 * uid, considering that the data was stored by date according to the pattern:
	 * 
	 * {@link #getPathOfflineContent()} + '/' + language + '/' + speciesUid + '/' + date + '/'  + webSiteUrlAsFileName + ".html"
	 * 
	 * @param speciesUid The uid of the species for which a link to local content should be returned (e.g. Wikipedia article).
	 * @param language The language of the content for the given species.
	 * @return <code>true</code> If there is a currently valid local copy to Wikipedia content available.
	 */
	public static boolean hasLinkToLocalWikipediaContent(String speciesUid, String language){ 
		// Same checks as getLinkToLocalWikipediaContent, but nothing is deleted here. With several
		// html files, true is returned only if one sits under the language's Wikipedia path; there
		// is no fallback to the last file.
		boolean hasLink = false;
		try{
			String pathBase = getPathOfflineContent();
			String pathToContent = pathBase + File.separator + language + File.separator + speciesUid;
			/*
			 * Only use ONE valid add per species uid and language...!
			 */
			// Check if there is actually any content for the given configuration...
			ArrayList<File> existingDirectories = FileUtil.listDirectories(new File(pathToContent), false);
			if(existingDirectories.size() > 0){
				// According to convention there should be only one file in the path to check...
				Collections.sort(existingDirectories); // offers ascending date order by name...!
				File mostRecentDirectory = existingDirectories.remove(existingDirectories.size() - 1);
				Date existingDate = DateAndTimeUtil.DateOnlyFormat.parse(mostRecentDirectory.getName());
				GregorianCalendar dateNow = new GregorianCalendar(DateAndTimeUtil.UTC_Time);
				dateNow.add(GregorianCalendar.MONTH, DATE_OFFSET);
				if (existingDate.after(dateNow.getTime())) {
					ArrayList<File> existingWebSites = FileUtil.listFiles(mostRecentDirectory, StringUtil.HTML_FILE_REGEX, true, true);
					if(existingWebSites.size() > 0){
						if(existingWebSites.size() == 1){
							hasLink = true;
						}else{
							String expectedLinkBaseElement = language + WikipediaBase;
							for(File linkToWebsite : existingWebSites){
								if(linkToWebsite.getParent().endsWith(expectedLinkBaseElement)){
									hasLink = true;
									break;
								}
							}
						}
					}
				}
			}
		}catch(ParseException pexc){
			Log.e(TAG, "Failed to get local website for species " + speciesUid + " :" + pexc);
		}
		return hasLink;
	}
	
	/**
	 * Stores web content (e.g. Wikipedia html file and images) for the specified species and language.
	 * @param pathToSourceFile The path to the local zip file which contains the html file(s).
	 * @param speciesUid The uid of the species for which the local content should be stored.
	 * @param language The language of the species Wikipedia article.
	 * @return Whether or not the web content was successfully stored.
	 */
	public static boolean storeWebContent(String pathToSourceFile, String speciesUid, String language){
		return storeWebContent(new File(pathToSourceFile), speciesUid, language);
	}
	
	/**
	 * Stores web content (e.g. Wikipedia html file and images) for the specified species and language.
	 * @param sourceFile The local zip file which contains the html file(s).
	 * @param speciesUid The uid of the species for which the local content should be stored.
	 * @param language The language of the species Wikipedia article.
	 * @return Whether or not the web content was successfully stored.
	 */
	public static boolean storeWebContent(File sourceFile, String speciesUid, String language){
		boolean success = false;
		// A missing source file returns false and leaves the content directories untouched.
		if(sourceFile.exists()){	
			// The content is stored in a directory named after the current date.
			String dateAsString = DateAndTimeUtil.DateOnlyFormat.format(new GregorianCalendar(DateAndTimeUtil.UTC_Time).getTime());
			String pathToContent = getPathOfflineContent() + File.separator + language + File.separator + speciesUid + File.separator + dateAsString;
			success = FileUtil.unzip(sourceFile, pathToContent, true);
			// The source zip is deleted whether or not unzipping succeeded.
			FileUtil.delete(sourceFile);
		}
		return success;
	}

	/**
	 * Removes all species uids from the given list for which valid offline Wikipedia content exists for the specified
	 * language.
	 * 
	 * @param speciesUids The species uids to filter (whose wikipedia article was already downloaded).
	 * @param language The language for which the Wikipedia article was downloaded (and for which existing
	 * downloaded content should be returned).
	 */
	public static void removeExistingOfflineContent(Set<String> speciesUids, String language) {
		// Removal goes through the iterator so the set is not changed behind the loop; an
		// unmodifiable set would throw here. Each lookup may also delete expired or surplus
		// directories.
		for(Iterator<String> iterator = speciesUids.iterator(); iterator.hasNext();){
			if(getLinkToLocalWikipediaContent(iterator.next(), language) != null){
				iterator.remove();
			}
		}
	}
}
