package de.soltevo.interfaces;

import android.location.Location;
import android.preference.Preference;
import android.widget.TextView;

import de.soltevo.services.LocationEvent;
import de.soltevo.services.ServiceProvider;

/**
 * Interface to a geo location resolver service (GPS).
 *
 */
public interface LocationResolverService extends ServiceProvider.ServiceBase
{
	/**
	 * Register the service.
	 */
	void registerLocationResolver();

	/**
	 * Get addionational informations after registration like accuracy of the last location determination.
	 */
	void postRegistration();

	/**
	 * Get the geo location informations.
	 */
	Location getCurrentLocation();

	/**
	 * Get the current or the last known geo location informations.
	 */
	Location getCurrentOrLastLocation();

	/**
	 * Invoke a new geo location determination.
	 *
	 * @return the current location.
	 */
	Location fixPostion();

	/**
	 * Resets fixed location evaluation.
	 */
	void reset();

	/**
	 * @return {@code true} if we have a fixed geo location.
	 */
	boolean isFixedLocation();

	/**
	 * @return the fixed geo location if it exists or {@code null} otherwise.
	 */
	Location getFixedLocation();

	/**
	 * @return the time stamp in ms of the last geo location determination (same as of android.location.Location.getTime() but with ms resulution).
	 */
	long getFixTime();

	/**
	 * Set the time stamp in ms of the last geo location determination.
	 *
	 * @param fixTime The time stamp.
	 */
	void setFixTime(long fixTime);

	/**
	 * Use the last known position (maybe late) as location.
	 */
	void setLastKnownLocation();

	/**
	 * Register a list of text views to get asynchronous informations about GPS functionality.
	 */
	void registerListener(TextView view, LocationEvent locEvent);

	/**
	 * Deregister a list of text views that are waiting for GPS functionality informations.
	 *
	 * @param view The view that has to be removed.
	 */
	void deregisterListener(TextView view, LocationEvent locEvent);

	/**
	 * Register a {@link Preference} instance to the service in order to be able to display service related information. The service has to be instantiated previously.
	 *
	 * @param preference The preference for which the summary is shown.
	 */
	void registerPreferenceSummary(LocationEvent locEvent, Preference preference);

	/**
	 * Deregister a {@link Preference} instance from the service in order to remove any service related information. The service has to be instantiated previously.
	 *
	 * @param preference The preference which is no longer displayed.
	 */
	void deregisterPreferenceSummary(LocationEvent locEvent, Preference preference);

	/**
	 * Let the location resolver start listening to location resolving changes.
	 */
	void registerLocationListener(SimpleLocationListener simpleLocationListener);

	/**
	 * Let the location resolver stop listening to location resolving changes.
	 */
	void deregesiterLocationListener(SimpleLocationListener simpleLocationListener);

	/**
	 * Deregister the service.
	 */
	void deregisterLocationResolver();
}
