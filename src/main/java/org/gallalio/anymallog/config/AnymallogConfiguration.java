/*
 * Client identity, server address, search behaviour, species display state and picture sizes, as
 * the communication code reads them. Apart from setExpertMode and setDeviceRegistered it holds
 * getters. The species list and its display state are kept here, with listeners for display
 * changes. AnymalLogConfigurationService extends this interface with further setters and default
 * values.
 */
package org.gallalio.anymallog.config;

import java.util.ArrayList;

import org.gallalio.anymallog.common.SpeciesDisplayStateChangedListener;
import org.gallalio.anymallog.data.SpeciesInformation;

public interface AnymallogConfiguration {

	// Basic string information
	public abstract String getClientID();

	public abstract String getClientVersion();

	public abstract String getClientPlatform();

	// Behavior and filter information
	public abstract boolean isSearchingForAllConfigurations();

	public abstract boolean isInExpertMode();

	public abstract boolean isDeviceRegistered();

	public abstract boolean setExpertMode(boolean value);

	public abstract boolean setDeviceRegistered();

	/**
	 * Language of the species configuration; OnlineSpeciesNameFilter takes it as its initial
	 * search language. It can differ from getLanguage, as isConfigurationLanguageSameAsApplication
	 * in the extending service shows.
	 */
	public abstract String getConfigurationLanguage();

	public abstract String getLanguage();

	public abstract String getServerHost();

	/**
	 * The extending service declares default values for host and port.
	 */
	public abstract int getServerPort();

	public abstract boolean getSearchAccessPrivateParameter();

	public abstract boolean getSearchAccessPublicParameter();

	// Additional information
	public abstract int getBuildNumber();

	public abstract int getAndroidVersionCode();

	public abstract String getConfigurationID();

	public abstract boolean isSearchUsingGbif();

	public abstract boolean isAutoPublishingSightings();

	public abstract boolean isResolvingScienticNames();

	public abstract boolean saveToSdCard();

	public abstract boolean restoreDefaults();

	public abstract String getConfigurationName();

	public abstract String getSearchForConfigurationNameParameter();

	public abstract String getSearchForConfigurationIdParameter();

	public abstract String getSearchForConfigurationLanguageParameter();

	public abstract int getBuildVersion();

	public abstract ArrayList<SpeciesInformation> getSpeciesInformation();

	/**
	 * asynchronous selects whether the species are loaded on the background thread or at once.
	 */
	public abstract void updateSpeciesInformation(boolean asynchronous);

	/**
	 * Keyed by scientific name; changeSpeciesDisplayAllowed in the extending service changes the
	 * value, and the listeners below are for such changes.
	 */
	public abstract boolean isSpeciesDisplayed(String scientificName);

	public abstract void addSpeciesDisplayStateChangedListener(
			SpeciesDisplayStateChangedListener listener);

	public abstract void removeSpeciesDisplayStateChangedListener(
			SpeciesDisplayStateChangedListener listener);

	// pictures
	public abstract int getSpeciesRowPictureSize();

	public abstract ArrayList<Integer> getVisbleSpeciesIds();

	public abstract int getMaximumPictureSize();

	public abstract int getPictureSize();

}
