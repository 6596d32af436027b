package org.gallalio.anymallog.data;

import java.io.Serializable;

/**
 * Representation of a position {@link Serializable} data class holding all simple attributes storing the longitude,
 * latitude and position accuracy data.
 */
public class Position implements Serializable {
	private static final long serialVersionUID = 8922877890746896261L;
	
	/**
	 * Longitude
	 */
	private double longitude = 0.0;
	
	/**
	 * Latitude
	 */
	private double latitude = 0.0;
	
	/**
	 * The accuracy of the position
	 */
	private double accuracy = 0.0;
	
	/**
	 * Latitude comes before longitude here, the reverse of the Sighting constructors.
	 */
	public Position(final double latitude, final double longitude) {
		setLatitude(latitude);
		setLongitude(longitude);
	}
	
	/**
	 * The two-argument constructor leaves accuracy at 0.0.
	 */
	public Position(final double latitude, final double longitude, final double accuracy) {
		this(latitude, longitude);
		setAccuracy(accuracy);
	}
	
	/**
	 * The longitude of the position
	 */
	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * The latitude of the position
	 */
	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getAccuracy() {
		return accuracy;
	}
	
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	
	/**
	 * Accuracy is ignored, so two positions at the same coordinates are equal even with different
	 * accuracy.
	 */
	@Override
	public boolean equals(Object toCompare) {
		boolean isEqual = false;
		if (toCompare != null && toCompare instanceof Position) {
			Position positionToCompare = (Position)toCompare;
			isEqual = this.getLatitude() == positionToCompare.getLatitude() && this.getLongitude() == positionToCompare.getLongitude();
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal positions get equal hash codes.
		return Double.valueOf(latitude + 0.0d).hashCode() | Double.valueOf(longitude + 0.0d).hashCode();
	}
}
