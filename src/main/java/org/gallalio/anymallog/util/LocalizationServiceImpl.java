/*
 * Translates between two-letter ISO language codes and language display names, both in English and
 * in the current application locale. The constructor fills the code list and both name-to-code
 * maps, and updateApplicationLocale rebuilds only the locale-specific map. The validation, lookup
 * and adapter methods all read these three collections.
 */
package org.gallalio.anymallog.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.services.LocalizationService;

public class LocalizationServiceImpl implements LocalizationService {
	private Locale applicationLocale = null;
	private List<String> languageAbbreviations = new ArrayList<String>();
	private HashMap<String, String> defaultLanguagesMap = new HashMap<String, String>();
	private HashMap<String, String> languageCodeToLanguageMap = new HashMap<String, String>();

	public LocalizationServiceImpl(Locale applicationLocale) {
		this.applicationLocale = applicationLocale;
		final String languageCodes[] = Locale.getISOLanguages();
		for (String languageCode : languageCodes) {
			// Only two-letter codes are kept, so a three-letter input such as "deu" is looked up
			// among display names rather than codes.
			if (languageCode.length() == 2) {
				languageAbbreviations.add(languageCode);
			}
		}

		for (String language : languageAbbreviations) {
			Locale locale = new Locale(language);
			defaultLanguagesMap.put(
					locale.getDisplayLanguage(Locale.ENGLISH), language);
			// With an English application locale the localized map stays empty, because the
			// English names are already in defaultLanguagesMap. If two codes share a display name,
			// the later code replaces the earlier one.
			if (!Locale.ENGLISH.equals(this.applicationLocale)) {
				languageCodeToLanguageMap.put(
						locale.getDisplayLanguage(this.applicationLocale),
						language);
			}
		}

	}

	@Override
	public void postInitialize() {

	}

	@Override
	public void updateApplicationLocale(Locale newLocale) {
		// The comparison is by reference, so a distinct but equal Locale object still clears and
		// rebuilds the map.
		if (newLocale != applicationLocale) {
			this.applicationLocale = newLocale;
			languageCodeToLanguageMap.clear();
			if (!Locale.ENGLISH.equals(applicationLocale)) {
				for (String language : languageAbbreviations) {
					Locale locale = new Locale(language);
					languageCodeToLanguageMap.put(
							locale.getDisplayLanguage(applicationLocale),
							language);
				}
			}
		}
	}

	@Override
	public String getLanguageString(String languageCode) {
		String languageString = new Locale(languageCode)
				.getDisplayLanguage(applicationLocale);
		// Falls back to "unknown" when the locale yields no display name, for example for an empty
		// code.
		if (languageString == null || languageString.length() == 0)
			languageString = "unknown";

		return languageString;
	}

	@Override
	public boolean isValidLanguage(String language) {
		String trimmedLanguage = language.trim();
		boolean isValid = false;
		// Two-character input is treated as a code and compared case-insensitively. Any other
		// input must match a display name exactly, including case, so "german" does not match
		// "German".
		if (trimmedLanguage.length() == 2) {
			isValid = languageAbbreviations.contains(trimmedLanguage
					.toLowerCase());
		} else {
			isValid = languageCodeToLanguageMap.containsKey(trimmedLanguage)
					|| defaultLanguagesMap.containsKey(trimmedLanguage);
		}
		return isValid;
	}

	@Override
	public String checkAndGetLanguageCode(String language) {
		// Stays null, and is returned as null, when neither a code nor a name matches.
		String languageCode = null;
		String trimmedLanguage = language.trim();
		if (trimmedLanguage.length() == 2) {
			trimmedLanguage = trimmedLanguage.toLowerCase();
			if (languageAbbreviations.contains(trimmedLanguage)) {
				languageCode = trimmedLanguage;
			}
		} else {
			// The localized name is tried first and the English name second. Under a German
			// locale, both "Deutsch" and "German" resolve to "de".
			languageCode = languageCodeToLanguageMap.get(trimmedLanguage);
			if (languageCode == null || languageCode.length() == 0) {
				languageCode = defaultLanguagesMap.get(trimmedLanguage);
			}
		}
		return languageCode;
	}

	@Override
	public ArrayAdapter<String> getLocalesArrayAdapter(Context context) {
		// The TreeSet sorts all codes and names and drops duplicates, such as a name that is
		// identical in English and the application locale.
		final TreeSet<String> allDetectableStrings = new TreeSet<String>();
		allDetectableStrings.addAll(languageAbbreviations);
		allDetectableStrings.addAll(languageCodeToLanguageMap.keySet());
		allDetectableStrings.addAll(defaultLanguagesMap.keySet());
		final String availableItems[] = new String[allDetectableStrings.size()];
		allDetectableStrings.toArray(availableItems);
		return new ArrayAdapter<String>(context, R.layout.autocompleteitem,
				availableItems);
	}

	@Override
	public void shutdown() {

	}

}
