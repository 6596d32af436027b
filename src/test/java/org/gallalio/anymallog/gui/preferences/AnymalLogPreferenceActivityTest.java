package org.gallalio.anymallog.gui.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import de.soltevo.services.ServiceProvider;

import java.util.Locale;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnymalLogPreferenceActivityTest {

	@After
	public void shutdownServices() {
		ServiceProvider.getServiceProvider().shutdown();
	}

	private static AnymalLogPreferenceActivity openSettings(boolean expertMode) {
		Application application = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putBoolean(application.getString(R.string.settingExpertMode), expertMode)
				.commit();
		return Robolectric.buildActivity(AnymalLogPreferenceActivity.class).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static Preference find(PreferenceActivity activity, int keyId) {
		return activity.findPreference(activity.getText(keyId));
	}

	private static AnymalLogConfigurationService configuration() {
		return ServiceProvider.getServiceProvider().getService(
				AnymalLogConfigurationService.class);
	}

	@Test
	public void standardModeShowsGeneralPreferencesOnly() {
		AnymalLogPreferenceActivity activity = openSettings(false);

		assertTrue(find(activity, R.string.settingLanguage) instanceof ListPreference);
		assertTrue(find(activity,
				R.string.settingCustomConfigurationLanguage) instanceof AutoCompleteEditTextPreference);
		assertNull(find(activity, R.string.settingServer));
	}

	@Test
	public void expertModeShowsAllPreferences() {
		AnymalLogPreferenceActivity activity = openSettings(true);

		assertTrue(find(activity, R.string.settingBDBSearchRadius) instanceof SeekBarPreference);
		assertTrue(find(activity, R.string.settingDeleteConfiguration) instanceof SimpleListPreference);
		assertEquals(Integer.toString(configuration().getServerPort()),
				((EditTextPreference) find(activity, R.string.settingServerPort)).getText());
	}

	@Test
	public void languageChangedInSettingsRelocalizesStartMenu() {
		StartActivity start = AppDriver.startToMenu();
		start.findViewById(R.id.linearLayoutSettings).performClick();
		IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
		AnymalLogPreferenceActivity settings = Robolectric.buildActivity(
				AnymalLogPreferenceActivity.class, request.intent).setup().get();
		Preference language = find(settings, R.string.settingLanguage);

		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "de"));
		settings.finish();
		assertEquals(StartActivity.RESULT_CHANGED_LANGUAGE, shadowOf(settings).getResultCode());
		shadowOf(start).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);

		assertEquals("de", configuration().getLanguage());
		assertEquals("Einstellungen",
				((TextView) start.findViewById(R.id.textViewSettings)).getText().toString());
	}

	@Test
	public void typedPositionIsStoredAsCustomLocation() {
		SelectPositionPreferenceActivity activity = Robolectric.buildActivity(
				SelectPositionPreferenceActivity.class).setup().get();
		Preference location = find(activity, R.string.settingDownloadByPositionLocation);

		location.getOnPreferenceClickListener().onPreferenceClick(location);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextLatitude)).setText("48.5");
		((EditText) dialog.findViewById(R.id.editTextLongitude)).setText("9.25");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(configuration().isUsingCustomLocation());
		assertEquals(48.5, configuration().getLatitudePosition(), 0);
		assertEquals(9.25, configuration().getLongitudePosition(), 0);
	}

	@Test
	public void configurationKeyParsesBackToUidLocaleAndVersion() {
		String key = AnymalLogPreferenceWorker.generateSpeciesConfigurationKey("17",
				new Locale("de"), 3.0);

		// The same form the delete list gives a stored configuration: uid::locale::version.
		assertEquals("17::de::3.0", key);
		assertArrayEquals(new String[] { "17", "de", "3.0" },
				AnymalLogPreferenceWorker.parseConfigurationKey(key));
	}

}
