package org.gallalio.anymallog.data;

/**
 * All classes that can implement a data list for a localized species need to know this attributes
 */
public interface GenericLocalizedSpecies {
	String getSpeciesName();
	
	String getSpeciesAlternativeName();
	
	String getSpeciesNuid();
	
	/**
	 * Sighting-based implementers inherit this from Sighting.
	 */
	String getSpeciesUid();
	
	PictureInformation getPictureInformation();
	
	String getWikipediaUrl();
}
