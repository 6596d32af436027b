package org.gallalio.anymallog.util;

/**
 * Definition of the different repository UID patterns
 * 
 */
public enum UidPattern {

	/**
	 * Prefixes that getSpeciesUid puts in front of a species name to form a UID.
	 */
	Gallalio("anym"), GBIF("gbif");

	private String pattern = null;

	private UidPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return this.pattern;
	}

}
