package org.gallalio.anymallog.gui.preferences;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import org.gallalio.anymallog.R;

/**
 * Helpers shared by the preference screens and the download of species configurations.
 */
public class AnymalLogPreferenceWorker {

	/**
	 * Result of loading and installing a species configuration.
	 */
	public enum ReturnCode {
		Ok, NoDataReturned, InstallFailed, Error, NoConnectivity
	}

	private static final String KEY_SEPARATOR = "::";

	/**
	 * Builds the key of one localization of a configuration as "uid::language::version", the
	 * form ConfigurationDatabase.deleteConfiguration expects. For example, uid 17, locale de and
	 * version 3 give "17::de::3.0".
	 */
	public static String generateSpeciesConfigurationKey(String configurationUid,
			Locale locale, double version) {
		return configurationUid + KEY_SEPARATOR + locale.getLanguage()
				+ KEY_SEPARATOR + version;
	}

	/**
	 * Splits a key of generateSpeciesConfigurationKey into uid (index 0), language (1) and
	 * version (2).
	 */
	public static String[] parseConfigurationKey(String configurationKey) {
		return configurationKey.split(KEY_SEPARATOR);
	}

	/**
	 * Returns the name of a configuration in the given locale. Without one, the English name is
	 * taken, and without that any name the map holds. An empty map gives null.
	 */
	public static String getConfigurationNameForLocale(Context context, String locale,
			HashMap<String, String> localeToNameMap) {
		String name = localeToNameMap.get(locale);
		if (name == null) {
			name = localeToNameMap.get(context.getString(R.string.localeEnglish));
		}
		if (name == null && !localeToNameMap.isEmpty()) {
			name = localeToNameMap.values().iterator().next();
		}
		return name;
	}

}
