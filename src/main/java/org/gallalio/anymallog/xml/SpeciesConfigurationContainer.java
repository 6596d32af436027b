/*
 * Pairs a SpeciesConfiguration with a string form of a configuration. Both are set once in the
 * constructor and afterwards only read through the two getters. Nothing here checks that the two
 * values correspond.
 */
package org.gallalio.anymallog.xml;

import org.gallalio.anymallog.data.SpeciesConfiguration;

/**
 * SpeciesConfigurationContainer is a really simple class that holds a species configuration
 * together with its string representation.
 */
public class SpeciesConfigurationContainer {

	/* ==================================================================================== 
	 * Variables	
	 * ==================================================================================== */	
	private String configurationAsString = null;
	/**
	 * May be null; nothing here guards against that.
	 */
	private SpeciesConfiguration parsedConfiguration = null;
	
		
	/* ==================================================================================== 
	 * Constructors	
	 * ==================================================================================== */		
	public SpeciesConfigurationContainer (String configurationAsString, SpeciesConfiguration parsedConfiguration) {
		super ();
		
		// Both references are stored as given, without copying or validation.
		this.configurationAsString = configurationAsString;
		this.parsedConfiguration = parsedConfiguration;
	}
	
	
	/* ==================================================================================== 
	 * Public Methods	
	 * ==================================================================================== */	
	public String getConfigurationAsString () {
		return this.configurationAsString;
	}
	
	
	public SpeciesConfiguration getConfiguration () {
		return this.parsedConfiguration;
	}
	
}
