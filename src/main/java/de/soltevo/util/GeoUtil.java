/*
 * Builds distance-based latitude/longitude boxes and measures great-circle distances in
 * kilometers. The box and distance math matches BoundingBoxCalculator. getDistanceAsString feeds
 * calculateDistance's result into a fixed two-decimal format, switching to meters below 1 km.
 */
package de.soltevo.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeoUtil {

	private final static long EarthRadius = 6371L;
	private final static double FactorLatitude = 0.009009009009009009;
	private final static double FactorLongitude = (Math.PI/180);
	private static final String Kilometers = "km";
	private static final String Meters = "m";
	/**
	 * US symbols keep the decimal separator a dot whatever the default locale is. The pattern
	 * prints two decimals and no grouping, so 1234.5 becomes "1234.50".
	 */
	private static final DecimalFormat DistanceFormat = new DecimalFormat("####0.00", new DecimalFormatSymbols(Locale.US));
	
	
	public static BoundingBox calculateBoundingBox(double latitude, double longitude, int distanceInKilometers) {
		double differenceLatitude = distanceInKilometers * FactorLatitude;
		// Zero gets its own branch because signum(0) is 0, which would collapse both bounds to 0.
		// For latitude 0 and 10 km the range is ±0.09009.
		double minimumLatitude = (latitude == 0) ? -differenceLatitude : Math.signum(latitude) * (Math.abs(latitude) - differenceLatitude);
		double maximumLatitude = (latitude == 0) ? differenceLatitude : Math.signum(latitude) * (Math.abs(latitude) + differenceLatitude);
		
		double latitudeRadius = 90 - Math.abs(latitude);
		double lengthOfLatDegree = EarthRadius * Math.sin(Math.toRadians(latitudeRadius));
		lengthOfLatDegree = FactorLongitude * lengthOfLatDegree;
		// Kilometers divided by the km per longitude degree at this latitude. The span widens
		// toward the poles.
		double differenceLongitude = distanceInKilometers / lengthOfLatDegree;
		
		double minimumLongitude = (longitude == 0) ? -differenceLongitude : Math.signum(longitude) * (Math.abs(longitude) - differenceLongitude);
		double maximumLongitude = (longitude == 0) ? differenceLongitude : Math.signum(longitude) * (Math.abs(longitude) + differenceLongitude);
	
		// Negative coordinates come out of the mirrored formulas as min > max, and these swaps
		// restore the order BoundingBox.contains relies on.
		if(minimumLongitude > maximumLongitude) {
			double temp = minimumLongitude;
			minimumLongitude = maximumLongitude;
			maximumLongitude = temp;
		}
		if(minimumLatitude > maximumLatitude) {
			double temp = minimumLatitude;
			minimumLatitude = maximumLatitude;
			maximumLatitude = temp;
		}
		
		
		return new BoundingBox(latitude, longitude, distanceInKilometers, minimumLatitude, maximumLatitude, minimumLongitude, maximumLongitude);
	}
	
	/**
	 * Haversine: atan2 turns the squared half-chord into the central angle in radians, and the
	 * Earth radius scales it to km. At latitude 52, one degree of longitude gives about 111.195 ×
	 * cos 52° ≈ 68.46 km.
	 */
	public static double calculateDistance(double latitudeOne, double longitudeOne, double latitudeTwo, double longitudeTwo) {
		double distanceLatitude = Math.toRadians(latitudeTwo - latitudeOne);
		double distanceLongitude = Math.toRadians(longitudeTwo - longitudeOne);
		double angularDistance = Math.sin(distanceLatitude/2) * Math.sin(distanceLatitude/2)
							 + Math.cos(Math.toRadians(latitudeOne)) * Math.cos(Math.toRadians(latitudeTwo)) 
							 * Math.sin(distanceLongitude/2) * Math.sin(distanceLongitude/2);
		angularDistance = 2 * Math.atan2(Math.sqrt(angularDistance), Math.sqrt(1-angularDistance));
		angularDistance = angularDistance * EarthRadius;
		return angularDistance;
	}
	
	
	/**
	 * Distances below 1 km are shown in meters, so 0.4567 km gives "456.70m" and 12.3 km gives
	 * "12.30km". No space separates the number and the unit.
	 */
	public static String getDistanceAsString(double latitudeOne, double longitudeOne, double latitudeTwo, double longitudeTwo) {
		double distance = calculateDistance(latitudeOne, longitudeOne, latitudeTwo, longitudeTwo);
		String distanceUnit = Kilometers;
		if(distance < 1) {
			distance = distance * 1000;
			distanceUnit = Meters;
		}
		return GeoUtil.DistanceFormat.format(distance) + distanceUnit;
	}
	
}
