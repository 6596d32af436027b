/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves: a
 * point on the map with a title, a snippet and an optional marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	final GeoPoint point;
	final String title;
	final String snippet;
	/** The item's own marker, or null to use the overlay's default marker. */
	Drawable marker = null;

	public OverlayItem(final GeoPoint point, final String title, final String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(final Drawable marker) {
		this.marker = marker;
	}
}
