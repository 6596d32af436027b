package org.gallalio.anymallog.data;

/**
 * Name database query definitions
 */
public interface NamedQueries {
	/**
	 * Name of the query selecting sightings
	 */
	String SelectSightingQuery = "selectSighting";
}
