/*
 * Converts between degrees and the integer microdegrees that GeoPoint takes.
 */
package de.soltevo.gui.maps;

import com.google.android.maps.GeoPoint;

public class GoogleMapsUtil {
	
	public static int convertToMicroDegree(final double degree) {
		// Truncates toward zero, e.g. 52.5200001 becomes 52520000.
		return (int) (degree * 1000000);
	}
	
	public static double convertToDegree(final int microdegree) {
		return microdegree / 1E06;
	}
	
	public static GeoPoint getGeoPoint(final double latitude, final double longitude) {
		final int latitudeAsMicroDegree = convertToMicroDegree(latitude);
		final int longitudeAsMicroDegree = convertToMicroDegree(longitude);
		
		return new GeoPoint(latitudeAsMicroDegree, longitudeAsMicroDegree);
	}
}
