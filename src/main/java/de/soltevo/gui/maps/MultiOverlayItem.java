/*
 * Overlay item that gathers several information objects at one map point. The set ignores
 * duplicates by equals, and getItemInformation returns a new list in set order.
 */
package de.soltevo.gui.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashSet;

public class MultiOverlayItem <T extends OverlayItemInformation> extends GenericOverlayItem<T> {
	
	private HashSet<T> information = new HashSet<T>();
	
	public MultiOverlayItem(GeoPoint point, T information, Drawable marker) {
		super(point, information, marker);
		this.information.add(information);
	}
	
	/**
	 * Title and snippet stay empty for an item built from a set.
	 */
	public MultiOverlayItem(GeoPoint point, HashSet<T> information, Drawable marker) {
		super(point, marker);
		super.setMarker(marker);
		this.information.addAll(information);
	}
	
	public ArrayList<T> getItemInformation() {
		return new ArrayList<T>(this.information);
	}
	public void addItemInformation(final T info) {
		this.information.add(info);
	}
}
