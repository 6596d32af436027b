/*
 * Drives AnymalLogPreferenceActivity as the start screen opens it, covering expert mode, language,
 * defaults, exports and lists from a PortalStub. The fields carry state between the helpers:
 * openSettings stores the request it sees, and back hands the settings' result code for that
 * request to start. Settings must therefore be opened through openSettings before back is called.
 * expertSettings builds on both, and portalSettings on expertSettings. The last two tests run the
 * position screen alone and check the configuration key format directly.
 */
package org.gallalio.anymallog.gui.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import de.soltevo.services.ServiceProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.ShadowManagedDialogActivity;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.gui.CustomizeConfigurationActivity;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.portalstub.PortalStub;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
public class AnymalLogPreferenceActivityTest {

	/**
	 * Set by startToMenu or expertSettings before openSettings, which clicks on it.
	 */
	private StartActivity start;
	/**
	 * Stays null unless portalSettings ran, which is why shutdownServices checks it.
	 */
	private PortalStub portal;
	/**
	 * The request made by the latest openSettings; back returns the result against it.
	 */
	private IntentForResult request;

	@After
	public void shutdownServices() {
		// The stub is stopped before the services, and only when a test started one.
		if (portal != null) {
			portal.stop();
		}
		AppDriver.shutdown();
	}

	/** Opens the settings from the start menu's entry or from the options menu. */
	private AnymalLogPreferenceActivity openSettings(boolean fromOptionsMenu) {
		if (fromOptionsMenu) {
			shadowOf(start).clickMenuItem(R.id.itemSettings);
		} else {
			start.findViewById(R.id.linearLayoutSettings).performClick();
		}
		// Robolectric does not launch the settings screen, so it is built from the recorded
		// intent.
		request = shadowOf(start).getNextStartedActivityForResult();
		return Robolectric.buildActivity(AnymalLogPreferenceActivity.class, request.intent)
				.setup().get();
	}

	/** Leaves the settings with back; the start screen gets their result. */
	private void back(AnymalLogPreferenceActivity settings) {
		// finish() sets nothing by itself; the result code read next is whatever the screen set
		// while its settings changed.
		settings.finish();
		shadowOf(start).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
	}

	/** A first start, expert mode switched on in the settings, and the settings opened again. */
	private AnymalLogPreferenceActivity expertSettings() {
		start = AppDriver.startToMenu();
		AnymalLogPreferenceActivity settings = openSettings(true);
		// A single click toggles the expert mode checkbox, here from off to on on a first start.
		click(settings, R.string.settingExpertMode);
		back(settings);
		return openSettings(false);
	}

	/** Expert settings whose server port (a setting) names a portal stand-in on a free port. */
	private AnymalLogPreferenceActivity portalSettings() throws Exception {
		AnymalLogPreferenceActivity settings = expertSettings();
		// Port 0 lets the system pick a free port, which getPort then reports.
		portal = PortalStub.start(0);
		Preference port = find(settings, R.string.settingServerPort);
		// Calls the change listener directly with the port as text, the same way a typed value
		// arrives.
		port.getOnPreferenceChangeListener().onPreferenceChange(port, "" + portal.getPort());
		return settings;
	}

	@SuppressWarnings("deprecation")
	private static Preference find(PreferenceActivity activity, int keyId) {
		// Preferences are keyed by the text of the given string resource.
		return activity.findPreference(activity.getText(keyId));
	}

	private static void click(PreferenceActivity activity, int keyId) {
		// Clicks the preference as if tapped on the settings screen, then settles so dialogs or
		// background work can show.
		find(activity, keyId).performClick(activity.getPreferenceScreen());
		AppDriver.settle(200);
	}

	private static AnymalLogConfigurationService configuration() {
		return ServiceProvider.getServiceProvider().getService(
				AnymalLogConfigurationService.class);
	}

	private static Map<String, ? extends Map<String, String>> stored() {
		return ServiceProvider.getServiceProvider().getService(PersistenceService.class)
				.getAvailableConfigurations();
	}

	@Test
	public void expertModeSwapsStartMenuLayoutAndSettings() {
		AnymalLogPreferenceActivity settings = expertSettings();

		// After the result arrives, the start screen uses the expert layout: no first table row,
		// but a settings entry.
		assertNull(start.findViewById(R.id.tableRowFirstRow));
		assertNotNull(start.findViewById(R.id.linearLayoutSettings));
		// The port field shows the configured port as text.
		assertEquals(Integer.toString(configuration().getServerPort()),
				((EditTextPreference) find(settings, R.string.settingServerPort)).getText());

		// A second click switches expert mode off again, and the server preference disappears from
		// the settings.
		click(settings, R.string.settingExpertMode);
		back(settings);
		assertNotNull(start.findViewById(R.id.tableRowFirstRow));
		assertNull(find(openSettings(true), R.string.settingServer));
	}

	@Test
	public void languageChangedInSettingsRelocalizesStartMenu() {
		start = AppDriver.startToMenu();
		AnymalLogPreferenceActivity settings = openSettings(false);
		Preference language = find(settings, R.string.settingLanguage);

		// The listener returns true to accept the new value "de".
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "de"));
		back(settings);

		// The settings report a language change through their result code, which makes the start
		// screen relocalize.
		assertEquals(StartActivity.RESULT_CHANGED_LANGUAGE, shadowOf(settings).getResultCode());
		assertEquals("de", configuration().getLanguage());
		assertEquals("Einstellungen",
				((TextView) start.findViewById(R.id.textViewSettings)).getText().toString());
	}

	@Test
	public void customSpeciesNameLanguageFallsBackToDefaultList() {
		start = AppDriver.startToMenu();
		AnymalLogPreferenceActivity settings = openSettings(false);
		// Toggles the same-language checkbox off, which enables the custom language preference
		// below.
		click(settings, R.string.settingConfigurationLanguageIsSame);
		Preference custom = find(settings, R.string.settingCustomConfigurationLanguage);

		assertTrue(custom.isEnabled());
		// An unknown language name is refused, while a known one is stored as its code: German
		// becomes "de".
		assertFalse(custom.getOnPreferenceChangeListener().onPreferenceChange(custom, "Elvish"));
		assertTrue(custom.getOnPreferenceChangeListener().onPreferenceChange(custom, "German"));
		assertEquals("de", configuration().getConfigurationLanguage());
		assertEquals("German",
				find(settings, R.string.settingCurrentConfigurationLanguage).getSummary());
		// no German list is stored, so the bundled default list stays in use
		assertEquals("gallalio.org",
				configuration().getCurrentSpeciesConfiguration().getConfigurationUid());
	}

	@Test
	public void restoreDefaultsAfterConfirmationBringsDefaultsBack() {
		AnymalLogPreferenceActivity settings = expertSettings();
		Preference port = find(settings, R.string.settingServerPort);
		// Sets a port that differs from the default, so the restore below has something to undo.
		port.getOnPreferenceChangeListener().onPreferenceChange(port, "8080");
		// an emptied port field is refused
		assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, ""));
		// After this click the asserts expect mobile traffic on and wireless traffic off.
		click(settings, R.string.settingWirelessTraffic);
		assertTrue(configuration().isUsingMobileTraffic());
		assertFalse(configuration().isUsingWirelessTraffic());

		click(settings, R.string.settingRestoreDefault);
		// Cancelling the restore dialog leaves the settings as they were, port 8080 included.
		AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(8080, configuration().getServerPort());
		click(settings, R.string.settingRestoreDefault);
		AppDriver.click(DialogInterface.BUTTON_POSITIVE);

		// The default port is 9044, and mobile traffic is off again while wireless traffic is on
		// again.
		assertEquals(9044, configuration().getServerPort());
		assertFalse(configuration().isUsingMobileTraffic());
		assertTrue(configuration().isUsingWirelessTraffic());
		back(settings);
		// A freshly opened settings screen shows the restored port too.
		assertEquals("9044", ((EditTextPreference) find(openSettings(true),
				R.string.settingServerPort)).getText());
	}

	@Test
	public void exportsWriteConfigurationAndSightingsFiles() {
		// Marks external storage as mounted, so exports go to the anymallog folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AnymalLogPreferenceActivity settings = expertSettings();

		click(settings, R.string.settingExportConfigurationToFile);
		click(settings, R.string.settingExportSightingsToFile);
		// Export writing may run after the clicks, so the test waits before listing the folder.
		AppDriver.settle(500);

		String[] files = new File(Environment.getExternalStorageDirectory(), "anymallog").list();
		String names = Arrays.toString(files);
		// Only name endings are checked. The full listing is the failure message, so a missing
		// file shows what was written instead.
		assertTrue(names, names.contains("_" + configuration().getConfigurationName() + ".xml"));
		assertTrue(names, names.contains("_sightings.xml"));
	}

	@Test
	public void installedPortalConfigurationIsStoredAndCanBeDeleted() throws Exception {
		AnymalLogPreferenceActivity settings = portalSettings();

		click(settings, R.string.settingScreenImportSpeciesConfiguration);
		PreferenceCategory found = (PreferenceCategory) find(settings,
				R.string.settingImportSpeciesConfiguration);
		// The import category fills from the portal in the background, so the test waits for its
		// first entry.
		AppDriver.until(() -> found.getPreferenceCount() > 0);
		// The key has the uid::locale::version form checked in the last test.
		Preference birds = found.findPreference("garden-birds::en::2.0");
		assertTrue(birds instanceof RatingBarPreference);
		birds.performClick(settings.getPreferenceScreen());
		// The download ends with a toast, so the test waits for one before checking storage.
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(stored().containsKey("garden-birds"));
		assertEquals(settings.getString(R.string.configDownloadSuccess),
				ShadowToast.getTextOfLatestToast());

		// the new list can be deleted, the current one is not offered
		back(settings);
		ListPreference delete = (ListPreference) find(openSettings(false),
				R.string.settingDeleteConfiguration);
		// The delete list offers the entry with its locale as "EN", the only one since the current
		// list is left out.
		assertArrayEquals(new String[] { "garden-birds::EN::2.0" }, delete.getEntryValues());
		delete.getOnPreferenceChangeListener().onPreferenceChange(delete, "garden-birds::EN::2.0");
		assertFalse(stored().containsKey("garden-birds"));
		// With the last deletable list gone, the delete preference is disabled.
		assertFalse(delete.isEnabled());
	}

	@Test
	public void listDownloadedForPositionKeepsNameEditedBeforeSaving() throws Exception {
		AnymalLogPreferenceActivity settings = portalSettings();
		click(settings, R.string.settingDownloadByPositionLocation);
		AlertDialog position = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) position.findViewById(R.id.editTextLatitude)).setText("53.55");
		((EditText) position.findViewById(R.id.editTextLongitude)).setText("10.0");
		// Confirms the typed coordinates as the position that the download will use.
		AppDriver.click(DialogInterface.BUTTON_POSITIVE);

		click(settings, R.string.settingDownloadByPosition);
		IntentForResult[] customizing = new IntentForResult[1];
		// The one-element array lets the lambda keep the request it polls for until the
		// customizing screen has been started.
		AppDriver.until(() -> (customizing[0] = shadowOf(settings).getNextStartedActivityForResult()) != null);
		CustomizeConfigurationActivity customize = Robolectric.buildActivity(
				CustomizeConfigurationActivity.class, customizing[0].intent).setup().get();
		((EditText) customize.findViewById(R.id.editTextConfigurationName)).setText("My garden");
		// back asks first, and cancel stays on the screen
		customize.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		// The back key brought up a question; its negative button keeps the screen open and the
		// typed name kept.
		AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(customize.isFinishing());
		customize.findViewById(R.id.buttonSave).performClick();
		assertTrue(customize.isFinishing());
		// Returns the save result to the settings screen, which then reports the download.
		shadowOf(settings).receiveResult(customizing[0].intent,
				shadowOf(customize).getResultCode(), null);
		AppDriver.settle(100);

		assertEquals(settings.getString(R.string.configDownloadSuccess),
				ShadowToast.getTextOfLatestToast());
		// The list is stored under the name typed before saving.
		assertEquals("My garden", stored().get("My garden").get("EN"));
	}

	@Test
	public void typedPositionIsStoredAsCustomLocation() {
		// Builds the position screen on its own, without the start screen or the other helpers.
		SelectPositionPreferenceActivity activity = Robolectric.buildActivity(
				SelectPositionPreferenceActivity.class).setup().get();
		Preference location = find(activity, R.string.settingDownloadByPositionLocation);

		// Calls the click listener directly, which shows the coordinates dialog.
		location.getOnPreferenceClickListener().onPreferenceClick(location);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextLatitude)).setText("48.5");
		((EditText) dialog.findViewById(R.id.editTextLongitude)).setText("9.25");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, so the values are stored before being read.
		ShadowLooper.idleMainLooper();

		assertTrue(configuration().isUsingCustomLocation());
		// A delta of 0 demands that the typed values are stored exactly.
		assertEquals(48.5, configuration().getLatitudePosition(), 0);
		assertEquals(9.25, configuration().getLongitudePosition(), 0);
	}

	@Test
	public void configurationKeyParsesBackToUidLocaleAndVersion() {
		// Locale "de" prints as "de" and 3.0 as "3.0", which gives the expected key.
		String key = AnymalLogPreferenceWorker.generateSpeciesConfigurationKey("17",
				new Locale("de"), 3.0);

		// The same form the delete list gives a stored configuration: uid::locale::version.
		assertEquals("17::de::3.0", key);
		// Parsing splits the key back into uid, locale and version, in that order.
		assertArrayEquals(new String[] { "17", "de", "3.0" },
				AnymalLogPreferenceWorker.parseConfigurationKey(key));
	}

}
