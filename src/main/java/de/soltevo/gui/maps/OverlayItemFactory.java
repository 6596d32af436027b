/*
 * Creates overlay items at a map point, from either one information object or a set, with the
 * marker to draw.
 */
package de.soltevo.gui.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

import java.util.HashSet;

public interface OverlayItemFactory<K extends OverlayItemInformation, T extends GenericOverlayItem<K>> {
	
	public T createNewOverlayItem(GeoPoint position, K info, Drawable marker);
	
	public T createNewOverlayItem(GeoPoint position, HashSet<K> infoSet, Drawable marker);
}
