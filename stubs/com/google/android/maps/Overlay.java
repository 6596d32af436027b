/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves: a
 * layer that a MapView draws above its surface and offers touches and taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/** Draws the overlay; the map calls it first with shadow true, then with shadow false. */
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
	}

	/** Returns true if the overlay consumed the event. */
	public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
		return false;
	}

	/** Returns true if the overlay handled the tap at the given point. */
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		return false;
	}
}
