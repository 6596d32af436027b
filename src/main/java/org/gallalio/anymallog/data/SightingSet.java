package org.gallalio.anymallog.data;

import java.util.ArrayList;

/**
 * 
 * Data class for the server communication, containing the sighting data
 * 
 */
public class SightingSet {
	private String language = null;
	private ArrayList<DetailedSighting> sightings = null;
	
	public SightingSet(String language, ArrayList<DetailedSighting> sightings) {
		this.language = language;
		this.sightings = sightings;
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * The language of the current set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * Created lazily, so this never returns null.
	 */
	public ArrayList<DetailedSighting> getDetailedSightings() {
		if (sightings == null) {
			sightings = new ArrayList<DetailedSighting>();
		}
		return sightings;
	}
}
