/*
 * Holds a rectangular latitude/longitude range together with the center point and radius it was
 * built from. Every constructor and setter passes the four bounds through getBigDecimalFromDouble,
 * so getters, contains, equals and hashCode all see values rounded to six decimal places. The
 * center and radius stay unrounded. contains tests a point against the bounds, and equals and
 * hashCode look only at the four bounds.
 */
package de.soltevo.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BoundingBox {
	
	/**
	 * Both constructors set all four bounds, so they are non-null after construction. They stay
	 * BigDecimal at scale 6 so that equal values also share a scale, which keeps hashCode
	 * consistent.
	 */
	private BigDecimal minimumLatitude = null;
	private BigDecimal maximumLatitude = null;
	private BigDecimal minimumLongitude = null;
	private BigDecimal maximumLongitude = null;
	private double longitude = 0;
	private double latitude = 0;
	private int radius = 0;

	public BoundingBox(double latitude, double longitude, int radius, double minimumLatitude, double maximumLatitude, double minimumLongitude, double maximumLongitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.minimumLatitude = getBigDecimalFromDouble(minimumLatitude);
		this.maximumLatitude = getBigDecimalFromDouble(maximumLatitude);
		this.minimumLongitude = getBigDecimalFromDouble(minimumLongitude);
		this.maximumLongitude = getBigDecimalFromDouble(maximumLongitude);
	}
	
	/**
	 * The copy goes through doubleValue and is rounded again, giving equal bounds and a copy that
	 * equals its source. All four bounds of toCopy must be non-null.
	 */
	public BoundingBox(BoundingBox toCopy) {
		this.latitude = toCopy.latitude;
		this.longitude = toCopy.longitude;
		this.radius = toCopy.radius;
		this.minimumLatitude = getBigDecimalFromDouble(toCopy.minimumLatitude.doubleValue());
		this.maximumLatitude = getBigDecimalFromDouble(toCopy.maximumLatitude.doubleValue());
		this.minimumLongitude = getBigDecimalFromDouble(toCopy.minimumLongitude.doubleValue());
		this.maximumLongitude = getBigDecimalFromDouble(toCopy.maximumLongitude.doubleValue());
	}
	
	/**
	 * BigDecimal.valueOf uses the shortest decimal text of the double, and HALF_UP then rounds at
	 * the sixth place. For example, 52.5200005 becomes 52.520001 and 13.4049994 becomes 13.404999.
	 */
	private static BigDecimal getBigDecimalFromDouble(double value) {
		return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP);
	}

	public double getMinimumLatitude() {
		return minimumLatitude.doubleValue();
	}

	public void setMinimumLatitude(double minimumLatitude) {
		this.minimumLatitude = getBigDecimalFromDouble(minimumLatitude);
	}

	public double getMaximumLatitude() {
		return maximumLatitude.doubleValue();
	}

	public void setMaximumLatitude(double maximumLatitude) {
		this.maximumLatitude = getBigDecimalFromDouble(maximumLatitude);
	}

	public double getMinimumLongitude() {
		return minimumLongitude.doubleValue();
	}

	public void setMinimumLongitude(double minimumLongitude) {
		this.minimumLongitude = getBigDecimalFromDouble(minimumLongitude);
	}

	public double getMaximumLongitude() {
		return maximumLongitude.doubleValue();
	}

	public void setMaximumLongitude(double maximumLongitude) {
		this.maximumLongitude = getBigDecimalFromDouble(maximumLongitude);
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * All four edges are inclusive, so a point lying exactly on a rounded bound counts as inside.
	 */
	public boolean contains(double latitudeToCheck, double longitudeToCheck) {
		return (minimumLatitude.doubleValue() <= latitudeToCheck && 
				maximumLatitude.doubleValue() >= latitudeToCheck &&
				minimumLongitude.doubleValue() <= longitudeToCheck &&
				maximumLongitude.doubleValue() >= longitudeToCheck);
	}
	
	/**
	 * The four rounded bounds are compared as doubles, and center and radius are ignored. Two
	 * boxes built around different centers with identical bounds are therefore equal. Null or any
	 * non-BoundingBox gives false.
	 */
	@Override
	public boolean equals(Object toCompare) {
		boolean isEqual = false;
		if(toCompare != null && toCompare instanceof BoundingBox) {
			BoundingBox boxToCompare = (BoundingBox) toCompare;
			if(this.getMaximumLatitude() == boxToCompare.getMaximumLatitude() 
				&& this.getMaximumLongitude() == boxToCompare.getMaximumLongitude()
				&& this.getMinimumLatitude() == boxToCompare.getMinimumLatitude()
				&& this.getMinimumLongitude() == boxToCompare.getMinimumLongitude()
				) {
				isEqual = true;
			}
			else {
				isEqual = false;
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// ORs the hashes of the four scale-6 BigDecimals. Boxes that are equal hold bounds of
		// equal value and scale, so their hashes match.
		return this.maximumLatitude.hashCode() | this.minimumLatitude.hashCode() | this.maximumLongitude.hashCode() | this.minimumLongitude.hashCode();
	}
}
