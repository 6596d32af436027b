package org.gallalio.anymallog.data;

/**
 * Types of content that can be sent
 */
public enum ContentType {
	/**
	 * Communication reports None when no content type was given.
	 */
	None, 
	Sighting, 
	SightingSet, 
	Status, 
	SpeciesConfiguration, 
	ConfigurationList, 
	SpeciesList, 
	Filecontent, 
	ParameterList, 
	GuiComponentList
}
