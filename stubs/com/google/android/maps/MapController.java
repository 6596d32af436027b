/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves: moves
 * and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(final MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(final GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Zooms in as far as a span of the given microdegrees still fits the view. */
	public void zoomToSpan(final int latSpanE6, final int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
