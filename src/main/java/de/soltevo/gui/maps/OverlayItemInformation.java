/*
 * Data shown on a map: positions where it appears, with title and snippet.
 */
package de.soltevo.gui.maps;

import java.util.Collection;

public interface OverlayItemInformation {
	
	public Collection<Position> getPositions();
	
	public String getTitle();
	
	public String getSnippet();
}
