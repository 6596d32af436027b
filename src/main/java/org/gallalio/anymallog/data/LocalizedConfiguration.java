package org.gallalio.anymallog.data;

import java.util.Locale;

/**
 * One language of a configuration offered by the server: the language, the configuration's name in it (its order) and
 * its version.
 */
public class LocalizedConfiguration {
	private String language = null;
	private String order = null;
	private double version = 0.0;

	public LocalizedConfiguration(final String language, final String order, final double version) {
		this.language = language;
		this.order = order;
		this.version = version;
	}

	/**
	 * A new Locale built from the language code.
	 */
	public Locale getLocale() {
		return new Locale(language);
	}

	public String getOrder() {
		return order;
	}

	public double getVersion() {
		return version;
	}
}
