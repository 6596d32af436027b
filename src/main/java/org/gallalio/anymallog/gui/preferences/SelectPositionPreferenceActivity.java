package org.gallalio.anymallog.gui.preferences;

import android.os.Bundle;

import org.gallalio.anymallog.R;

/**
 * Lets the user choose the position species lists are downloaded for instead of the current GPS
 * position.
 */
public class SelectPositionPreferenceActivity extends PreferenceActivityBase {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.selectFakePosition);
		addPreferencesFromResource(R.xml.selectfakepositionpreference);
		configureGpsPositionPrefernce(true);
	}

}
