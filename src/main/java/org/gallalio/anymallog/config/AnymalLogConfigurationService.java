package org.gallalio.anymallog.config;

import de.soltevo.interfaces.ConnectivityConfiguration;
import de.soltevo.services.ServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.interfaces.OperationFinishedListener;

/**
 * <pre>
 * Contains and stores properties needed for the anymalLog application, run-time values and user settings.
 * Makes settings persistent as necessary and loads them when necessary.
 * </pre>
 * 
 */
public interface AnymalLogConfigurationService extends
		ConnectivityConfiguration, AnymallogConfiguration, ServiceProvider.ServiceBase
{

	/**
	 * DefaultServerHost and DefaultServerPort together give the default server endpoint.
	 */
	static final String DefaultServerHost = "https://species-server.example";
	static final int DefaultServerPort = 9044;
	static final String DefaultLocation = "0";
	static final String DefaultConfigurationId = "gallalio.org";
	static final String DefaultSearchPattern = "*";
	static final String DefaultGbifSearchFilter = "";
	static final String DefaultVersion = "0.0";
	static final boolean DefaultUseCustomLocation = false;
	static final boolean DefaultUsesWirelessTraffic = true;
	static final boolean DefaultUsesMobileTraffic = false;
	/**
	 * The default search radius is 0.
	 */
	static final int DefaultBDBSearchRadius = 0;
	static final boolean DefaultAccessPublic = true;
	static final boolean DefaultAccessPrivate = true;
	static final boolean DefaultIsUsingGbif = true;
	static final boolean DefaultIsSearchingAllConfigurations = true;
	static final boolean DefaultIsConfigurationLanguageSameAsApplication = true;
	static final boolean DefaultIsAutoPublishingSightings = false;
	static final boolean DefaultIsResolvingScientificNames = true;
	static final boolean DefaulLoadOfflineContent = false;

	/**
	 * URL to the anymallog app on the market.
	 */
	public static final String GALLALIO_MARKET_URL = "https://play.google.com/store/apps/details?id=org.gallalio.anymallog";
	
	/**
	 * Names of the application directory and its sub-directories and files. The pictures and
	 * offline-content directories start with a dot, which hides them by name on Unix-like file
	 * systems.
	 */
	public static final String APPLICATION_DIRECTORY = "anymallog";
	public static final String CONFIG_EXTENSION = ".xml";
	public static final String SPECIES_DIRECTORY = "species";
	public static final String TEMP_DIRECTORY = "temp";
	public static final String PICTURES_DIRECTORY = ".pictures";
	public static final String CUSTOM_MEDIA_DIRECTORY = "usermedia";
	public static final String THUMBNAILS_SUBDIRECTORY = "thumbs";
	public static final String LEGALINFORMATION_FILE = "legalinformation.html";
	public static final String OFFLINE_CONTENT_DIRECTORY = ".offlinecontent";

	/*
	 * Use this variable with care, if version code is smaller or equal to this
	 * version code, non-standard mode will NOT be saved to preferences
	 */
	public static final int LAST_NON_STANDARD_MODE_VERSION = 17;

	/**
	 * Load the configuration with the given name into the
	 * configurationServices current configuration with the current configuration
	 * language. Loading also means to store the last persistent storages etc.
	 * for possible later reference.
	 * 
	 * @param configName
	 *            The name of the configuration to load.
	 * 
	 * @return boolean True if everything could be loaded properly, false
	 *         otherwise.
	 */
	public abstract boolean loadConfiguration(String configName);

	/**
	 * Looks in the default configuration directory to find currently
	 * importable configurations.
	 * 
	 * @return The importable files or null if either no location for the files
	 *         could be found or non exist.
	 */
	public abstract ArrayList<File> listImportableConfigurations();

	/**
	 * Prepares the configuration service to handle a new configuration.
	 * 
	 */
	public abstract void prepareNewConfiguration();

	/**
	 * Return interface to access and manipulate data and info about the current species configuration
	 * @return the current species configuration
	 */
	public abstract SpeciesConfiguration getCurrentSpeciesConfiguration();
	
	/**
	 * Set new current species configuration
	 * @param configuration the new current species configuration
	 */
	public abstract void setCurrentSpeciesConfiguration(SpeciesConfiguration configuration);
	
	/**
	 * The id of this constraint is sent as SPECIESNAME_SEARCHTYPE with every online species name
	 * search. Like the other setters here, it returns whether the value was set.
	 */
	public abstract boolean setSearchForNameConstraint(
			SearchSpeciesNameConstraint constraint);

	public abstract SearchSpeciesNameConstraint getSearchForNameConstraint();

	public abstract String getPositionConfigurationNameBase();

	public abstract boolean isUsingCustomLocation();

	public abstract boolean setIsUsingCustomLocation(boolean usingCustomLocation);

	/**
	 * The search-by-position coordinates are kept apart from the latitude/longitude position
	 * accessors further down.
	 */
	public abstract double getSearchByPositionLatitude();

	public abstract double getSearchByPositionLongitude();

	public abstract boolean setSearchByPositionLatitude(double latitude);

	public abstract boolean setSearchByPositionLongitude(double longitude);

	public abstract boolean setSearchAccessPublicParameter(
			boolean selectedAccessPublic);

	public abstract boolean setSearchAccessPrivateParameter(
			boolean selectedAccessPrivate);

	/**
	 * Defaults to DefaultBDBSearchRadius.
	 */
	public abstract int getSearchRadius();

	public abstract boolean setSearchRadius(int searchradius);

	public abstract boolean setLanguage(String language);
	
	public abstract boolean isLoadingSpeciesList();

	public abstract boolean isLoadingOfflineContent();

	public abstract boolean setIsLoadingOfflineContent(boolean isLoadingOfflineContent);

	/**
	 * Selects whether all configurations are searched.
	 * 
	 * @param searchAll true to search all configurations
	 * 
	 * @return true if the value was set, otherwise false.
	 */
	public abstract boolean setIsSearchingForAllConfigurations(boolean searchAll);

	/**
	 * Gets the if the configuration in offline mode is the same language as the
	 * application.
	 * 
	 * @return The true if configuration and application have the same language,
	 *         otherwise false.
	 */
	public abstract boolean isConfigurationLanguageSameAsApplication();

	/**
	 * Sets the if the configuration in offline mode is the same language as the
	 * application.
	 * 
	 * @param value if the configuration and application languages are the same
	 * 
	 * @return true if value was set, otherwise false.
	 */
	public abstract boolean setConfigurationLanguageSameAsApplication(boolean value);

	public abstract boolean setIsAutoPublishingSightings(boolean value);

	/**
	 * @return the currently set search for gbif filter string
	 */
	public abstract String getGbifSearchFilter();

	/**
	 * Sets the currently used search for gbif filter string
	 * @param value the filter string
	 * @return true if the value was set, otherwise false
	 */
	public abstract boolean setGbifSearchFilter(String value);

	/**
	 * @param searchForConfigurationIdParameter
	 *            the searchForConfigurationIdParameter to set
	 */
	public abstract boolean setSearchForConfigurationIdParameter(
			String searchForConfigurationIdParameter);

	/**
	 * @param searchForConfigurationLanguageParameter
	 *            the searchForConfigurationLanguageParameter to set
	 */
	public abstract boolean setSearchForConfigurationLanguageParameter(
			String searchForConfigurationLanguageParameter);

	/**
	 * @param name
	 *            the name to set
	 */
	public abstract boolean setSearchForConfigurationNameParameter(String name);

	/**
	 * @return the longitude
	 */
	public abstract double getLongitudePosition();

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public abstract boolean setLongitudePosition(double longitude);

	/**
	 * @return the latitude
	 */
	public abstract double getLatitudePosition();

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public abstract boolean setLatitudePosition(double latitude);

	/**
	 * @param configurationId
	 *            the configurationId to set
	 */
	public abstract boolean setConfigurationID(String configurationId);

	/**
	 * @param configurationLanguage
	 *            the configurationLanguage to set
	 */
	public abstract boolean setConfigurationLanguage(
			String configurationLanguage);

	/**
	 * @param serverHost
	 *            the serverHost to set
	 */
	public abstract boolean setServerHost(String serverHost);

	/**
	 * @param serverPort
	 *            the serverPort to set
	 */
	public abstract boolean setServerPort(int serverPort);

	/**
	 * @param value
	 *            the usesWirelessTraffic to set
	 */
	public abstract boolean setUsesWirelessTraffic(boolean value);

	/**
	 * @param value
	 *            the usesMobileTraffic to set
	 */
	public abstract boolean setUsesMobileTraffic(boolean value);

	/**
	 * @return the builtTime
	 */
	public abstract GregorianCalendar getBuildTime();

	/**
	 * OnlineSpeciesNameFilter passes this as the temp file path when it creates its server
	 * communication.
	 */
	public abstract String getTemporaryDirectory();

	public abstract boolean changeSpeciesDisplayAllowed(String scientificName,
			boolean isAllowed);

	@Override
	public abstract void shutdown();

	public abstract void removeOperationFinishedListener(
			OperationFinishedListener<Boolean> listener);

	/**
	 * Listeners receive a Boolean result.
	 */
	public abstract void addOperationFinishedListener(
			OperationFinishedListener<Boolean> listener);
	
	public abstract void checkAndLoadSpeciesConfiguration() ;
	
	/**This signals that species were changed, invalidate old cached session data
	 * 
	 */
	public abstract void informSpeciesSetChanged();
}
