package org.gallalio.anymallog.gui.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose entries are set in code. Its change listener receives the entry value of the
 * chosen entry as String; the value is stored only when the listener accepts it.
 */
public class SimpleListPreference extends ListPreference {

	public SimpleListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
