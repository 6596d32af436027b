package de.soltevo.interfaces;

import android.location.Location;

/**
 * Interface to listen asynchronously to location changes. 
 */
public interface SimpleLocationListener 
{
	/**
	 * Set a new geo location.
	 */
	void onLocationChanged(Location location);
}
