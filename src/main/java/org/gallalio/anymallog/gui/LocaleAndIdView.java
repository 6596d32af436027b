package org.gallalio.anymallog.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This class extends the generic view by a generic language qualifier. This
 * will be used to store the local identifier with the element in order to
 * be able to react to language changes.
 * 
 * @param <Locale> locale element
 * @param <T> identifier element
 */
public class LocaleAndIdView<Locale, T> extends GenericIdView<T> {

	// the specified locale
	private Locale locale = null;
	
	/**
	 * The type parameter named Locale is a plain type variable, not java.util.Locale, so any type
	 * fits. It stays null until setLocale is called.
	 */
	public LocaleAndIdView(Context context, AttributeSet attrs, int layoutResource) {
		super(context, attrs, layoutResource);
	}

	/**
	 * @return the locale identifier
	 */
	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * @param locale locale identifier
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
