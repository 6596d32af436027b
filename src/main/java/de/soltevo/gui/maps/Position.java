package de.soltevo.gui.maps;

import java.io.Serializable;

/**
 * Class holding longitude and latitude as floating point {@link Double} values.
 */
public class Position implements Serializable {

  /**
   * Fixed so that serialized positions stay readable after compatible changes to this class.
   */
  private static final long serialVersionUID = 8922877890746896261L;
  private double longitude = 0.0d;
  private double latitude = 0.0d;

  /**
   * Constructor, passing latitude and longitude as floating point {@link Double} values.
   */
  public Position(double latitude, double longitude) {
    // Latitude comes first in the parameter list, although the fields are declared with longitude
    // first.
    setLatitude(latitude);
    setLongitude(longitude);

  }

  /**
   * Sets longitude as floating point {@link Double} value.
   */
  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /**
   * Gets longitude as floating point {@link Double} value.
   */
  public double getLongitude() {
    return this.longitude;
  }

  /**
   * Sets latitude as floating point {@link Double} value.
   */
  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  /**
   * Gets latitude as floating point {@link Double} value.
   */
  public double getLatitude() {
    return this.latitude;
  }

  /**
   * Checks if longitude and latitude of both positions are equal.
   */
  @Override
  public boolean equals(Object toCompare) {
    boolean isEqual = false;

    if (toCompare != null && toCompare instanceof Position) {

      Position positionToCompare = (Position) toCompare;
      if (this.getLatitude() == positionToCompare.getLatitude() && this.getLongitude() == positionToCompare.getLongitude()) {
        isEqual = true;
      } else {
        isEqual = false;
      }
    }

    return isEqual;
  }

  /**
   * Returns a hash code for this position.
   */
  @Override
  public int hashCode() {
    // Combines the hashes of both coordinates, so positions that are equal by equals() always hash
    // alike; equals and hashCode must keep using the same two fields.
    return Double.valueOf(latitude + 0.0d).hashCode() | Double.valueOf(longitude + 0.0d).hashCode();

  }
}
