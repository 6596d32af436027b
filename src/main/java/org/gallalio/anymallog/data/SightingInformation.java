/*
 * Species information built around one Sighting that keeps species names and log form display
 * entries per Locale and swaps the active names when the locale changes. The constructor records
 * the first locale's names and the sighting's position; addLocalization and addLogFormLocalization
 * add further locales, and updateLocale then copies the matching names into the inherited name
 * fields.
 */
package org.gallalio.anymallog.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import de.soltevo.data.KeyValuePair;

/**
 * A sub item of the {@link SpeciesInformation}, containing aggregated localization data
 */
public class SightingInformation extends SpeciesInformation {
	private static final long serialVersionUID = 3124134255933206013L;
	
	private Sighting sighting = null;
	/**
	 * Key is the species name, value the alternative name, per locale.
	 */
	private HashMap<Locale, KeyValuePair<String, String>> localeToNameMap = new HashMap<Locale, KeyValuePair<String, String>>();
	private HashMap<Locale, ArrayList<LogFormDisplayInfo>> localeToLogFormDisplayInfo = new HashMap<Locale, ArrayList<LogFormDisplayInfo>>();
	/**
	 * Locale whose names are currently in the inherited fields; stays null until a non-null locale
	 * is given.
	 */
	private Locale currentLocale = null;
	
	public SightingInformation(int id, String speciesName, String alternativeName, String pathToPicture, String wikipediaLink, Locale locale, Sighting sighting) {
		// sighting must be non-null because its species uid is read first; the given names and
		// picture path go to SpeciesInformation.
		super(id, sighting.getSpeciesUid(), null, speciesName, alternativeName, null, pathToPicture, wikipediaLink);
		if (locale != null) {
			localeToNameMap.put(locale, new KeyValuePair<String, String>(speciesName, alternativeName));
			currentLocale = locale;
		}
		this.sighting = sighting;
		// Only latitude and longitude are copied into this position; the sighting's accuracy is
		// not carried over.
		getPositions().add(new Position(sighting.getLatitude(), sighting.getLongitude()));
	}
	
	/**
	 * Add a new localiztion for this species, which contains an translation for the species sub category
	 */
	public void addLocalization(final String localizedSpeciesName, final String alternativeName, final Locale locale, final String newPathToPicture) {
		// A locale is stored only if at least one name is non-null, and a later call for the same
		// locale replaces the earlier pair. The picture path is replaced by any non-null new path,
		// even when no names are stored.
		if (locale != null && (localizedSpeciesName != null || alternativeName != null)) {
			localeToNameMap.put(locale, new KeyValuePair<String, String>(localizedSpeciesName, alternativeName));
		}
		if (newPathToPicture != null) {
			pathToPicture = newPathToPicture;
		}
	}
	
	/**
	 * Add logformInfo localisation for this {@link SightingInformation}
	 */
	public void addLogFormLocalization(final Locale locale, final LogFormDisplayInfo logFormDisplayInfo) {
		// Entries accumulate per locale; adding the same entry twice keeps both.
		ArrayList<LogFormDisplayInfo> displayInfo = localeToLogFormDisplayInfo.get(locale);
		if (displayInfo == null) {
			displayInfo = new ArrayList<LogFormDisplayInfo>();
			localeToLogFormDisplayInfo.put(locale, displayInfo);
		}
		displayInfo.add(logFormDisplayInfo);
	}
	
	/**
	 * Return the {@link LogFormDisplayInfo} items according to the active locale
	 */
	public ArrayList<LogFormDisplayInfo> getLogFormDisplayInfo() {
		// Returns null when no entries were added for the current locale.
		return localeToLogFormDisplayInfo.get(currentLocale);
	}
	
	public Sighting getSighting() {
		return this.sighting;
	}
	
	public Locale getLocale() {
		return this.currentLocale;
	}
	
	/**
	 * Change the locale of the species
	 */
	public void updateLocale(final Locale newLocale) {
		if (newLocale != null) {
			boolean doReplace = true;
			// Re-selecting the current locale does nothing, so names are not re-read even if
			// addLocalization changed them since.
			if (this.currentLocale != null && this.currentLocale.equals(newLocale)) {
				doReplace = false;
			}
			if (doReplace) {
				this.currentLocale = newLocale;
				KeyValuePair<String, String> localizedNames = localeToNameMap.get(newLocale);
				if (localizedNames != null) {
					// A null name in the stored pair falls back to the species uid, e.g. pair
					// (null, "Robin") gives speciesName = uid and alternative "Robin". With no
					// stored pair the old names stay, though currentLocale still switches.
					this.speciesName = localizedNames.getKey() != null ? localizedNames.getKey() : getSpeciesUid();
					this.speciesAlternativeName = localizedNames.getValue() != null ? localizedNames.getValue() : getSpeciesUid();
				}
			}
		}
	}
}
