/*
 * Sighting enriched with what a display needs: species name, a species picture path and log form
 * display entries. getPrefferedPathToPicture chooses between the user's custom picture and the
 * species picture, asking PictureWorker whether the custom one yields a path.
 */
package org.gallalio.anymallog.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.gallalio.anymallog.persistence.PictureWorker;

public class SightingDisplayInformation extends Sighting implements SpeciesWithPicture {
	private ArrayList<LogFormDisplayInfo> logFormDisplayInfo = null;
	private String speciesName;
	private String pathToPicture;
	
	public SightingDisplayInformation(String speciesName, String pathToPicture, double longitude, double latitude, double accuracy, GregorianCalendar date, String species,
			short number, Certainty certainty, boolean transmittedToServer, String customPicture, String customSound) {
		// This super constructor leaves custom picture and sound null, so both are set afterwards
		// through the setters.
		super(longitude, latitude, accuracy, date, species, number, certainty, transmittedToServer);
		this.speciesName = speciesName;
		this.pathToPicture = pathToPicture;
		setCustomPicture(customPicture);
		setCustomSound(customSound);
	}
	
	public void setSpeciesName(String speciesName) {
		this.speciesName = speciesName;
	}
	
	public String getSpeciesName() {
		return this.speciesName;
	}
	
	public void setPathToPicture(String pathToPicture) {
		this.pathToPicture = pathToPicture;
	}
	
	public String getPathToPicture() {
		return this.pathToPicture;
	}
	
	/**
	 * Return the preffered picture, which is either the custom picture, if available, or the normal species picture
	 */
	@Override
	public String getPrefferedPathToPicture() {
		String customPicturePath = null;
		// The custom picture wins only if PictureWorker returns a non-null path for it; otherwise,
		// or with no custom picture set, the species picture path is returned, which may itself be
		// null.
		if (this.getCustomPicture() != null) {
			customPicturePath = PictureWorker.getPathIfCustomPictureExists(this.getCustomPicture());
			if (customPicturePath != null) {
				return customPicturePath;
			}
		}
		return this.pathToPicture;
	}
	
	public ArrayList<LogFormDisplayInfo> getLogFormDisplayInfo() {
		if (logFormDisplayInfo == null) {
			logFormDisplayInfo = new ArrayList<LogFormDisplayInfo>();
		}
		return logFormDisplayInfo;
	}
	
	@Override
	public int compareTo(Sighting toCompare) {
		return super.compareTo(toCompare);
	}
}
