package org.gallalio.anymallog.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A sighting data item containing the common available attributes
 */
public class Sighting implements Comparable<Sighting> {
	/**
	 * 0 until the database id is set through setId.
	 */
	private int id = 0;
	private double longitude = 0.0;
	private double latitude = 0.0;
	private double accuracy = 0.0;
	private short number = 0;
	private String species = null;
	private GregorianCalendar date = null;
	private Certainty certainty = null;
	private boolean transmittedToServer = false;
	private boolean updated = false;
	private String customPicture = null;
	private String customSound = null;
	private List<LogformInfo> logformInfo = null;
	
	/**
	 * Longitude comes before latitude, the reverse of Position. Custom picture, custom sound and
	 * log form info start as null.
	 */
	public Sighting(double longitude, double latitude, double accuracy, GregorianCalendar date, String species, short number, Certainty certainty) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracy = accuracy;
		this.date = date;
		this.species = species;
		this.number = number;
		this.certainty = certainty;
	}
	
	public Sighting(double longitude, double latitude, double accuracy, GregorianCalendar date, String species, short number, Certainty certainty,
			boolean transmittedToServer) {
		this(longitude, latitude, accuracy, date, species, number, certainty);
		this.transmittedToServer = transmittedToServer;
	}
	
	/**
	 * Same as the eight-argument form, plus the custom media paths that hasCustomMedia checks.
	 */
	public Sighting(double longitude, double latitude, double accuracy, GregorianCalendar date, String species, short number, Certainty certainty,
			boolean transmittedToServer, String customPicture, String customSound) {
		this(longitude, latitude, accuracy, date, species, number, certainty);
		this.transmittedToServer = transmittedToServer;
		this.customPicture = customPicture;
		this.customSound = customSound;
	}
	
	/**
	 * @return The internal id of the database
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Setter for the internal id of the database
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Tag the current sighting, that it has been transmitted to the gallalio server
	 */
	public void setTransmittedToServer() {
		this.transmittedToServer = true;
	}
	
	public void setTransmittedToServer(boolean transmitted) {
		this.transmittedToServer = transmitted;
	}
	
	/**
	 * @return Return the current state of the transmission
	 */
	public boolean getTransmittedToServer() {
		return transmittedToServer;
	}
	
	/**
	 * Setter for internal usage for information that this sighting was updated
	 */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	
	/**
	 * @return True if the updated flag was set, otherwise false
	 */
	public boolean getUpdated() {
		return updated;
	}
	
	/**
	 * @return The longitude of the sighting position
	 */
	public double getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * @return The latitude of the sighting position
	 */
	public double getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * @return The accuracy of the sighting position
	 */
	public double getPositionAccuracy() {
		return accuracy;
	}
	
	public void setPositionAccuracy(final double accuracy) {
		this.accuracy = accuracy;
	}
	
	/**
	 * @return The number of the sighting (number of sighted species)
	 */
	public short getNumber() {
		return this.number;
	}
	
	public void setNumber(final short number) {
		this.number = number;
	}
	
	/**
	 * @return The uid of the sighted species
	 */
	public String getSpeciesUid() {
		return this.species;
	}
	
	public void setSpeciesUid(final String speciesUid) {
		this.species = speciesUid;
	}
	
	/**
	 * @return The date of the sighting
	 */
	public GregorianCalendar getDate() {
		return date;
	}
	
	public void setDate(final GregorianCalendar date) {
		this.date = date;
	}
	
	/**
	 * @return The certainty of the sighting
	 */
	public Certainty getCertainty() {
		return this.certainty;
	}
	
	/**
	 * Define the certainty value
	 */
	public void setCertainty(final Certainty certainty) {
		this.certainty = certainty;
	}
	
	public String getCustomPicture() {
		return customPicture;
	}
	
	/**
	 * The path to the custom (user supplied) picture, if available
	 */
	public void setCustomPicture(String customPicture) {
		this.customPicture = customPicture;
	}
	
	public String getCustomSound() {
		return customSound;
	}
	
	/**
	 * The path to a custom (user supplied) sound recording, if available
	 */
	public void setCustomSound(String customSound) {
		this.customSound = customSound;
	}
	
	/**
	 * @return True if either a custom picture of custom sound is available, otherwise false
	 */
	public boolean hasCustomMedia() {
		// Only checks that a path is set, not that the file exists.
		return this.customPicture != null || this.customSound != null;
	}
	
	/**
	 * @return Return the additional sighting (log form) information
	 */
	public List<LogformInfo> getLogformInfo() {
		// Created lazily, so this never returns null.
		if (logformInfo == null) {
			logformInfo = new ArrayList<LogformInfo>();
		}
		return logformInfo;
	}
	
	@Override
	public boolean equals(Object toCompare) {
		boolean isEqual = false;
		if (toCompare != null && toCompare instanceof Sighting) {
			Sighting sightingToCompare = (Sighting)toCompare;
			// Compares date, species uid, certainty, coordinates and count; id, accuracy,
			// transmission flags and custom media are ignored.
			isEqual =
					(this.getDate() == null ? sightingToCompare.getDate() == null : this.getDate().equals(sightingToCompare.getDate()))
							&& (this.getSpeciesUid() == null ? sightingToCompare.getSpeciesUid() == null : this.getSpeciesUid().equals(sightingToCompare.getSpeciesUid()))
							&& (this.getCertainty() == null ? sightingToCompare.getCertainty() == null : this.getCertainty().equals(sightingToCompare.getCertainty()))
							&& this.getLatitude() == sightingToCompare.getLatitude() && this.getLongitude() == sightingToCompare.getLongitude()
							&& this.getNumber() == sightingToCompare.getNumber();
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Only the date is hashed, which keeps equal sightings at equal hash codes because equals
		// requires equal dates.
		return getDate() == null ? 0 : getDate().hashCode();
	}
	
	/**
	 * Ascending by date. Sightings without a date sort after dated ones, and two undated sightings
	 * compare as 0. A null argument gives -1.
	 */
	@Override
	public int compareTo(Sighting toCompare) {
		int result = 0;
		if (toCompare != null) {
			if (this.date != null && toCompare.date != null) {
				result = this.date.compareTo(toCompare.date);
			}
			else if (this.date == null) {
				result = toCompare.date == null ? 0 : 1;
			}
			else if (toCompare.date == null) {
				result = -1;
			}
		}
		else {
			result = -1;
		}
		return result;
	}
}
