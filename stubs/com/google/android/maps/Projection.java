/*
 * Stand-in for the Maps API v1 interface of the same name, which no package registry serves:
 * converts between map positions and pixels of the MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	GeoPoint fromPixels(int x, int y);

	/** Writes the pixel into out, or into a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
