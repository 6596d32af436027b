package org.gallalio.anymallog.gui.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.gallalio.anymallog.R;

/**
 * Shows the preference screen of the species displayed in the current configuration.
 */
public class DisplayedSpeciesPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.displayableSpecies);
		addPreferencesFromResource(R.xml.specieslistpreference);
	}

}
