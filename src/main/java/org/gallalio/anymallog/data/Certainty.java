package org.gallalio.anymallog.data;

/**
 * Availabe certainty values
 */
public enum Certainty {
	/**
	 * Constant names are lowercase, so name() and valueOf() use these exact lowercase spellings.
	 */
	definite, 
	probable, 
	possible
}
