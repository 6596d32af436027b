package org.gallalio.anymallog.gui.adapter;

/**
 * Modes to display the displayable types, chosen in an adapter
 * 
 */
public enum AdapterDisplayMode {
	/**
	 * Selects which set of displayable types an adapter shows.
	 */
	Configuration, Favorite, AllSpecies;
}
