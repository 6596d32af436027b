/*
 * Holds a configuration uid, its list of LocalizedConfiguration entries (exposed as the language
 * list) and a rating.
 */
package org.gallalio.anymallog.data;

import java.util.ArrayList;

/**
 * Configuration information containing already localized configuration data and the access key for the config
 */
public class Configuration {
	private String configurationUid = null;
	private ArrayList<LocalizedConfiguration> configurationList = null;
	/**
	 * Stays 0.0 unless the three-argument constructor or setRating supplies a value.
	 */
	private float rating = 0.0f;
	
	public Configuration(final String configurationUid, final ArrayList<LocalizedConfiguration> configurationList) {
		this.configurationUid = configurationUid;
		this.configurationList = configurationList;
	}
	
	public Configuration(final String configurationUid, final ArrayList<LocalizedConfiguration> configurationList, final float rating) {
		this(configurationUid, configurationList);
		this.rating = rating;
	}
	
	public String getConfigurationUid() {
		return configurationUid;
	}
	
	public void setConfigurationUid(final String configurationUid) {
		this.configurationUid = configurationUid;
	}
	
	public ArrayList<LocalizedConfiguration> getLanguageList() {
		// Creates an empty list when none was given or null was set, and returns the stored
		// instance, so items added through the result are kept.
		if (configurationList == null) {
			configurationList = new ArrayList<LocalizedConfiguration>();
		}
		return configurationList;
	}
	
	public void setLanguageList(final ArrayList<LocalizedConfiguration> configurationList) {
		this.configurationList = configurationList;
	}
	
	public float getRating() {
		return rating;
	}
	
	public void setRating(final float rating) {
		this.rating = rating;
	}
}
