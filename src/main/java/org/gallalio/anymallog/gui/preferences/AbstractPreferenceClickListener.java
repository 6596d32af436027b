package org.gallalio.anymallog.gui.preferences;

import android.preference.Preference;

/**
 * Click listener that carries the object its handling works on.
 *
 * @param <T> the type of the helper object
 */
public abstract class AbstractPreferenceClickListener<T> implements
		Preference.OnPreferenceClickListener {

	protected T helperClass = null;

	public AbstractPreferenceClickListener(T helperClass) {
		this.helperClass = helperClass;
	}

}
