/*
 * Map overlay item that carries its own marker drawable; title and snippet come from the given
 * information, or are empty with the second constructor.
 */
package de.soltevo.gui.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class GenericOverlayItem<T extends OverlayItemInformation> extends OverlayItem {
	
	public GenericOverlayItem(GeoPoint point, T information, Drawable marker) {
		super(point, information.getTitle(), information.getSnippet());
		super.setMarker(marker);
	}
	
	public GenericOverlayItem(GeoPoint point, Drawable marker) {
		super(point, "", "");
		super.setMarker(marker);
	}
	
}
