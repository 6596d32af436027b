/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves: an
 * overlay that follows the device's location through the LocationManager and draws it as a dot.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint myLocation = null;

	public MyLocationOverlay(final Context context, final MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	/**
	 * Starts following the location from every enabled provider.
	 *
	 * @return false if no provider is enabled
	 */
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (final String provider : locationManager.getProviders(true)) {
			// The passive provider is always enabled but delivers only what others ask for.
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this);
				final Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && myLocation == null) {
					onLocationChanged(last);
				}
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(final Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mapView.postInvalidate();
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (!shadow && myLocation != null) {
			final Point point = mapView.getProjection().toPixels(myLocation, null);
			canvas.drawCircle(point.x, point.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
		}
	}
}
