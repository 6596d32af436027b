package de.soltevo.services;

/**
 * The LocationService notifies registered listeners about changed location data.
 * The exact time for a notification is determined by the implementation. 
 */
public enum LocationEvent {
	/**
	 * The GPS position including latitude, longitude, and altitude
	 */
	GpsPosition,

	/**
	 * The number of satellites tacked in the last validation step 
	 */
	GpsSatelliteCount,

	/**
	 * The current status of the GPS receiver, see GpsStatus.STATUS constants
	 * TODO Find a way to access these constants from outside
	 */
	GpsStatus,

	/**
	 * The GPS position's accuracy 
	 */
	GpsAccuracy,

	/**
	 * The time lapsed between two position fixes of the GPS receiver 
	 */
	GpsTimeToFix,

	/**
	 * Indication if there is a GPS position fix.
	 */
	GpsPositionFix,

	/**
	 * The GPS latitude
	 */
	GpsLatitude,

	/**
	 * The GPS longitude
	 */
	GpsLongitude,

	/**
	 * ID of 'best' location provider available. See LocationProvider constants.
	 * TODO Find a way to access the constants from above outside
	 */
	LocationProvider;
}
