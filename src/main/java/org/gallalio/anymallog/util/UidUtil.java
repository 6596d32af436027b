/*
 * Builds a species UID from the pattern prefix plus the space-free name.
 */
package org.gallalio.anymallog.util;

public class UidUtil {
	
	public static String getSpeciesUid(String speciesName, UidPattern pattern) {
		return pattern.getPattern() + speciesName.replace(" ", "");
	}

}
