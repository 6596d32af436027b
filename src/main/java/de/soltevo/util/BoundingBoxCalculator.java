/*
 * Builds a latitude/longitude box of a given radius in kilometers around a point, splits a large
 * box into fixed 3-degree cells, and computes great-circle distances in kilometers. The output of
 * calculateBoundingBox is the usual input to getBoundingBoxGrid, which returns the box unsplit
 * when neither span exceeds 3 degrees. getDistance stands alone. All methods are static and share
 * only the constants.
 */
package de.soltevo.util;

import java.util.ArrayList;

public class BoundingBoxCalculator {

	/**
	 * Mean Earth radius in kilometers, used both for the length of a longitude degree and for the
	 * distance result.
	 */
	private final static long EarthRadius = 6371;
	private final static double FactorLatitude = 0.009009009009009009; // degrees of latitude per kilometer (1 / 111)
	/**
	 * Degrees-to-radians factor: multiplying a circle's radius in km by it gives the km per degree
	 * along that circle.
	 */
	private final static double FactorLongitude = (Math.PI/180);
	private final static int SearchGridWidthAndHeight = 3;
	
	public static BoundingBox calculateBoundingBox(double latitude, double longitude, int distanceInKilometers) {
		// Uses a fixed 1/111 degree per km of latitude. For example, 10 km gives 0.09009 degrees.
		double differenceLatitude = distanceInKilometers * FactorLatitude;
		// For a negative latitude the mirrored formula yields min > max. For lat −10 and diff 1,
		// min is −9 and max is −11, and the swap below turns these into −11 and −9.
		double minimumLatitude = (latitude == 0) ? -differenceLatitude : Math.signum(latitude) * (Math.abs(latitude) - differenceLatitude);
		double maximumLatitude = (latitude == 0) ? differenceLatitude : Math.signum(latitude) * (Math.abs(latitude) + differenceLatitude);
		
		// 90 − |lat| is the colatitude, and its sine equals cos(lat), giving the radius of that
		// circle of latitude. At 60°: 6371 × 0.5 = 3185.5 km, times π/180 is about 55.6 km per
		// degree, so 10 km becomes about 0.18 degrees. At ±90° the length is 0 and a positive
		// distance divides to Infinity.
		double latitudeRadius = 90 - Math.abs(latitude);
		double lengthOfLatDegree = EarthRadius * Math.sin(Math.toRadians(latitudeRadius));
		lengthOfLatDegree = FactorLongitude * lengthOfLatDegree;
		double differenceLongitude = distanceInKilometers / lengthOfLatDegree;
		
		double minimumLongitude = (longitude == 0) ? -differenceLongitude : Math.signum(longitude) * (Math.abs(longitude) - differenceLongitude);
		double maximumLongitude = (longitude == 0) ? differenceLongitude : Math.signum(longitude) * (Math.abs(longitude) + differenceLongitude);
	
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
	 * When asInteger is set, the outer edges are widened to whole degrees. Cells of 3 × 3 degrees
	 * are then laid out from the minimum corner, and the last row or column may extend past the
	 * maximum. For latitude 10.2–14.8 with asInteger, the range is 10–15 and the rows start at 10
	 * and 13. Each cell's center is its start plus 1.5, and its radius field is 3.
	 */
	public static ArrayList<BoundingBox> getBoundingBoxGrid(BoundingBox completeBox, boolean asInteger) {
		ArrayList<BoundingBox> boundingBoxGrid = new ArrayList<BoundingBox>();
		
		boolean latitudeGrid = (completeBox.getMaximumLatitude() - completeBox.getMinimumLatitude()) > SearchGridWidthAndHeight;
		boolean longitudeGrid = (completeBox.getMaximumLongitude() - completeBox.getMinimumLongitude()) > SearchGridWidthAndHeight;

		// In this case the same instance is returned, not a copy.
		if(!latitudeGrid && !longitudeGrid) {
			boundingBoxGrid.add(completeBox);
		}
		else  {
			double startLatitude = (asInteger) ? Math.floor(completeBox.getMinimumLatitude()) : completeBox.getMinimumLatitude();
			double startLongitude = (asInteger) ? Math.floor(completeBox.getMinimumLongitude()) : completeBox.getMinimumLongitude();
			double endLatitude = (asInteger) ? Math.ceil(completeBox.getMaximumLatitude()) : completeBox.getMaximumLatitude();
			double endLongitude = (asInteger) ? Math.ceil(completeBox.getMaximumLongitude()) : completeBox.getMaximumLongitude();

			// at least one row and one column are always created
			do {
				double currentStartLongitude = startLongitude;
				double currentEndLatitude = startLatitude + SearchGridWidthAndHeight;
				do {
					double currentEndLongitude = currentStartLongitude + SearchGridWidthAndHeight;
					
					double currentCenterLatitude = startLatitude + (SearchGridWidthAndHeight / 2.0);
					double currentCenterLongitude = currentStartLongitude + (SearchGridWidthAndHeight / 2.0);
					boundingBoxGrid.add(new BoundingBox(currentCenterLatitude, currentCenterLongitude, SearchGridWidthAndHeight, startLatitude, currentEndLatitude, currentStartLongitude, currentEndLongitude));
					currentStartLongitude = currentEndLongitude;
				} while(currentStartLongitude < endLongitude);
				startLatitude = currentEndLatitude;
			} while(startLatitude < endLatitude);
		}

		
		return boundingBoxGrid;
	}
	
	/**
	 * Haversine formula. The squared half-chord is turned into a central angle in radians by
	 * atan2, then multiplied by the Earth radius. For example, (0,0) to (0,1) gives about 111.19
	 * km.
	 */
	public static double getDistance(double latitudeOne, double longitudeOne, double latitudeTwo, double longitudeTwo) {
		double distanceLatitude = Math.toRadians(latitudeTwo - latitudeOne);
		double distanceLongitude = Math.toRadians(longitudeTwo - longitudeOne);
		double angularDistance = Math.sin(distanceLatitude/2) * Math.sin(distanceLatitude/2)
								 + Math.cos(Math.toRadians(latitudeOne)) * Math.cos(Math.toRadians(latitudeTwo)) 
								 * Math.sin(distanceLongitude/2) * Math.sin(distanceLongitude/2);
		angularDistance = 2 * Math.atan2(Math.sqrt(angularDistance), Math.sqrt(1-angularDistance));
		
		angularDistance = angularDistance * EarthRadius;
		return angularDistance;
	}
	
}
