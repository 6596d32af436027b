/*
 * Describes a species configuration: uid, name, version and language, with its species, data
 * source names and an optional position. Lists start empty and constructors copy given lists into
 * them, so later changes to the caller's lists do not reach this object, while getters return the
 * internal lists. Constructors chain, and the one taking coordinates also marks the configuration
 * as position-based. The species count comes from the list when it has entries, otherwise from a
 * separately stored number.
 */
package org.gallalio.anymallog.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The SpeciesConfiguration data item, which consist of a set of species as well as the configuration meta data
 * 
 */
public class SpeciesConfiguration implements Serializable {
	/**
	 * Initial version value; every constructor overwrites it with its version argument.
	 */
	public static final double VersionDefault = 0.0;
	private static final long serialVersionUID = -6178057008311352636L;
	private String language = "";
	private String configuration = "";
	private String configurationUid = "";
	
	private String nearbyName = null;
	
	private double version = VersionDefault;
	
	private Position position = null;
	/**
	 * Set true only by the coordinate constructor or setPositionConfiguration; setPosition does
	 * not change it.
	 */
	private boolean isPositionConfiguration = false;
	private float rating = 0.0f;
	
	private ArrayList<SpeciesInformation> speciesList = new ArrayList<SpeciesInformation>();
	private ArrayList<String> datasources = new ArrayList<String>();

	/**
	 * True until setAvailableOffline changes it.
	 */
	private boolean isAvailableOffline = true;

	/**
	 * Count reported only while speciesList is empty.
	 */
	private int numberOfSpecies = 0;
	
	public SpeciesConfiguration(final String configurationUid, final String configuration, final double version, final String language) {
		this.configurationUid = configurationUid;
		this.configuration = configuration;
		this.version = version;
		this.language = language;
	}
	
	public SpeciesConfiguration(final String configurationUid, final String configuration, final double version, final String language, final ArrayList<SpeciesInformation> speciesList,
			final ArrayList<String> datasources) {
		this(configurationUid, configuration, version, language);
		// Copying means a null argument leaves an empty list and the caller's list stays
		// independent of this one.
		if (speciesList != null) {
			this.speciesList.addAll(speciesList);
		}
		if (datasources != null) {
			this.datasources.addAll(datasources);
		}
	}
	
	public SpeciesConfiguration(final String configurationUid, final String configuration, final double version, final String language,
			final ArrayList<SpeciesInformation> speciesList, final ArrayList<String> datasources, double latitude, double longitude) {
		this(configurationUid, configuration, version, language, speciesList, datasources);
		// Accuracy stays 0.0 since only coordinates are given; Position takes latitude first.
		this.position = new Position(latitude, longitude);
		this.isPositionConfiguration = true;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public double getVersion() {
		return version;
	}
	
	public String getConfiguration() {
		return configuration;
	}
	
	public void setConfiguration(final String configuration) {
		this.configuration = configuration;
	}
	
	public String getNearbyName() {
		return nearbyName;
	}
	
	public void setNearbyName(final String nearbyName) {
		this.nearbyName = nearbyName;
	}
	
	public ArrayList<SpeciesInformation> getSpeciesList() {
		return speciesList;
	}
	
	public void setConfigurationUid(final String configurationUid) {
		this.configurationUid = configurationUid;
	}
	
	public String getConfigurationUid() {
		return configurationUid;
	}
	
	public ArrayList<String> getDataSource() {
		return datasources;
	}
	
	public void setPosition(final Position position) {
		this.position = position;
	}
	
	public Position getPosition() {
		return position;
	}
	
	public void setPositionConfiguration(final boolean isPositionConfiguration) {
		this.isPositionConfiguration = isPositionConfiguration;
	}
	
	public boolean isPositionConfiguration() {
		return isPositionConfiguration;
	}
	
	public float getRating() {
		return rating;
	}
	
	public void setRating(final float rating) {
		this.rating = rating;
	}
	
	public boolean isAvailableOffline() {
		return isAvailableOffline;
	}
	
	public void setAvailableOffline(final boolean isAvailableOffline) {
		this.isAvailableOffline = isAvailableOffline;
	}

	public int getNumberOfSpecies() {
		// A non-empty list wins over the stored number: with 3 species listed and numberOfSpecies
		// 10 the result is 3; with an empty list it is 10.
		return !speciesList.isEmpty() ? speciesList.size() : numberOfSpecies;
	}
	
	public void setNumberOfSpecies(int numberOfSpecies) {
		this.numberOfSpecies = numberOfSpecies;
	}
}
