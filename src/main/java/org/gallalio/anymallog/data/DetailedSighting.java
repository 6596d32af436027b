/*
 * Extends Sighting with localized species names, a species nuid, picture information and a
 * Wikipedia URL so it satisfies GenericLocalizedSpecies; getSpeciesUid comes from Sighting. Names
 * and nuid are fixed at construction, while picture information and the URL are filled in later
 * through their setters and stay null until then.
 */
package org.gallalio.anymallog.data;

import java.util.GregorianCalendar;

/**
 * A sighting which contains localized information about the species
 */
public class DetailedSighting extends Sighting implements GenericLocalizedSpecies {
	private String speciesName = null;
	private String speciesAlternativeName = null;
	private String speciesNuid = null;
	private PictureInformation pictureInformation = null;
	private String wikipediaUrl = null;
	
	public DetailedSighting(double longitude, double latitude, double accuracy, GregorianCalendar date, String species, String speciesName,
			String speciesAlternativeName, String speciesNuid, short number, Certainty certainty) {
		// Position, date, species uid, count and certainty are kept by Sighting; the transmitted
		// flag keeps its default false.
		super(longitude, latitude, accuracy, date, species, number, certainty);
		this.speciesName = speciesName;
		this.speciesAlternativeName = speciesAlternativeName;
		this.speciesNuid = speciesNuid;
	}
	
	@Override
	public String getSpeciesName() {
		return speciesName;
	}
	
	@Override
	public String getSpeciesAlternativeName() {
		return speciesAlternativeName;
	}
	
	@Override
	public String getSpeciesNuid() {
		return speciesNuid;
	}
	
	public void setPictureInformation(PictureInformation pictureInformation) {
		this.pictureInformation = pictureInformation;
	}
	
	@Override
	public PictureInformation getPictureInformation() {
		return pictureInformation;
	}
	
	public void setWikipediaUrl(String wikipediaUrl) {
		this.wikipediaUrl = wikipediaUrl;
	}
	
	@Override
	public String getWikipediaUrl() {
		return wikipediaUrl;
	}
}
