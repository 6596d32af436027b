package org.gallalio.anymallog.gui.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.gallalio.anymallog.R;

/**
 * Shows the preference screen for the display names of the species; it holds no entries.
 */
public class EditSpeciesNamesPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.changeDisplayedSpeciesName);
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
	}

}
