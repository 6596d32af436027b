/*
 * Builds the settings screen, fills it from the configuration service, and writes the user's
 * changes back through the listeners attached to each entry. onCreate reads the stored
 * configurations, loads the expert or the simple preference XML, and runs configurePreferences
 * with listener registration; after that it creates the message handler that the listeners use.
 * Server searches, downloads by position and downloads of a chosen configuration run on background
 * threads while a progress dialog is shown, and their outcomes come back as handler messages. The
 * configuration, persistence, localization and connectivity services and the sighting publisher
 * come from the base class and are shared by every listener. Changes the caller must react to,
 * such as a new language or application mode, are reported through setResult.
 */
package org.gallalio.anymallog.gui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import de.soltevo.util.DateAndTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.gallalio.anymallog.GallalioApplication;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesConfigurationDescription;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.CustomizeConfigurationActivity;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.gui.WebViewActivity;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.persistence.SightingStorage;
import org.gallalio.anymallog.persistence.SpeciesConfigurationLoader;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;

public class AnymalLogPreferenceActivity extends PreferenceActivityBase {

	/**
	 * Request code for CustomizeConfigurationActivity. onActivityResult matches on it to pick the
	 * toast for a configuration found by position.
	 */
	private static final int ID_CUSTOMIZE_ACTIVITY = 2;

	/**
	 * Maps each stored configuration id to its own map of locale code to configuration name. It is
	 * filled in onCreate and read again whenever the list of available configurations is rebuilt.
	 */
	private Map<String, HashMap<String, String>> configurationToLocalesMap = null;

	/**
	 * Handler that every listener and background thread on this screen uses for toasts and for the
	 * customize request. It is assigned at the end of onCreate. The listeners only use it when
	 * they are invoked, so it is set before any of them can run.
	 */
	private AnymalLogMessageHandler messageHandler = null;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setTitle(R.string.settingsTitle);

		// Read before the layout is loaded so that the field holds the stored configurations from
		// the start.
		configurationToLocalesMap = persistenceService
				.getAvailableConfigurations();

		// The layout is picked once, from the expert flag as it stands now; the simple XML leaves
		// out the groups that configurePreferences sets up only in expert mode.
		if (configurationService.isInExpertMode()) {
			addPreferencesFromResource(R.xml.anymallogpreferences);
		} else {
			addPreferencesFromResource(R.xml.anymallogpreferences_simple);
		}

		// Passing true registers listeners; refreshes that run later pass false so the same
		// entries do not get a second set of listeners.
		configurePreferences(true);

		messageHandler = new AnymalLogMessageHandler(this) {
			@Override
			public void handleMessage(Message message) {
				// Any message kind other than the customize request goes to the inherited
				// handleMessage.
				switch (message.what) {
				// Message ShowCustomizeActivityMessage carries the SpeciesConfiguration found by the download-by-position
				// thread in obj. The customize activity is started from the handler rather than
				// from that thread. Its result comes back through onActivityResult under
				// ID_CUSTOMIZE_ACTIVITY.
				case ShowCustomizeActivityMessage: {
					// configuration found by position, let the user customize it
					Intent newActivity = new Intent(context,
							CustomizeConfigurationActivity.class);
					newActivity.putExtra(SpeciesConfiguration.class.getName(),
							(SpeciesConfiguration) message.obj);
					startActivityForResult(newActivity, ID_CUSTOMIZE_ACTIVITY);
					break;
				}
				default:
					super.handleMessage(message);
					break;
				}
			}
		};

	}

	/**
	 * The framework calls this once per dialog id until removeDialog drops that dialog.
	 * closeDialog always calls removeDialog, so each showDialog for the progress id builds a fresh
	 * dialog and pins the orientation again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case (GallalioActivityInterface.ID_ABOUT_DIALOG): {
			// about dialog
			dialog = DialogUtil.createAboutDialog(this, configurationService,
					GallalioActivityInterface.ID_ABOUT_DIALOG);
			break;
		}
		case (GallalioActivityInterface.ID_PROGRESS_DIALOG): {
			// progress dialog
			setRequestedOrientation(getResources().getInteger(
					R.integer.orientation));

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getText(R.string.loadingFromServer));

			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Runs before every display of dialog GallalioActivityInterface.ID_PROGRESS_DIALOG. Back may dismiss it, but a touch outside may not.
		// Dismissing does not stop the background thread, and its result still arrives as a toast.
		case (GallalioActivityInterface.ID_PROGRESS_DIALOG): {
			ProgressDialog progressDialog = ((ProgressDialog) dialog);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			break;
		}
		}
	}

	/**
	 * Only ID_CUSTOMIZE_ACTIVITY is handled. Any result other than RESULT_OK or RESULT_CANCELED
	 * produces no toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (ID_CUSTOMIZE_ACTIVITY): {
			if (RESULT_OK == resultCode) {
				// On success the delete list is read again from persistence, so it reflects what
				// is stored now.
				populateDeleteableConfigurations();
				messageHandler.sendMessage(DialogUtil
						.createShowToastMessage(R.string.configDownloadSuccess));
			} else if (resultCode == RESULT_CANCELED) {
				messageHandler.sendMessage(DialogUtil
						.createShowToastMessage(R.string.configNotSaved));
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Called both from background threads and from the UI thread. It undoes the orientation lock
	 * set in onCreateDialog, then discards the dialog so that the next showDialog creates it
	 * again.
	 */
	@SuppressWarnings("deprecation")
	protected void closeDialog(int dialogId) {
		switch (dialogId) {
		case (GallalioActivityInterface.ID_PROGRESS_DIALOG): {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}
		}
		removeDialog(dialogId);
	}

	/**
	 * Sets each entry's value, summary and enabled state from the configuration service, and
	 * attaches listeners only when asked to. The general and informational groups are always set
	 * up. The species-list, communication and advanced groups are set up only in expert mode,
	 * because only the expert layout has them.
	 */
	private void configurePreferences(boolean registerListeners) {
		configureGeneralPreferences(registerListeners);

		configureInformationalPreferences(registerListeners);

		if (configurationService.isInExpertMode()) {
			configureSpeciesListPreferences(registerListeners);

			configureCommunicationsPreferences(registerListeners);

			configureAdvancedPreferences(registerListeners);
		}

	}

	/**
	 * Fills the language entries and the client id and version entries, and wires the listeners
	 * that store language changes and open the device-connect page.
	 */
	private void configureGeneralPreferences(boolean registerListeners) {
		ListPreference languagePreference = (ListPreference) findPreference(this
				.getText(R.string.settingLanguage));
		languagePreference.setSummary(localizationService
				.getLanguageString(configurationService.getLanguage()));

		CheckBoxPreference sameLanguagePreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingConfigurationLanguageIsSame));

		AutoCompleteEditTextPreference configureLanguagePreference = (AutoCompleteEditTextPreference) findPreference(this
				.getText(R.string.settingCustomConfigurationLanguage));

		configureLanguagePreference
				.setAdapter(localizationService
						.getLocalesArrayAdapter(getApplicationContext()));

		// A single flag drives both the check box and whether the free-text configuration language
		// field is enabled: that field is usable only when the box is unchecked.
		boolean sameLanguage = configurationService
				.isConfigurationLanguageSameAsApplication();
		sameLanguagePreference.setChecked(sameLanguage);
		enableConfigurationLanguagePreferences(sameLanguage);
		updateCurrentConfigurationLanguage(configurationService
				.getConfigurationLanguage());

		Preference connectClientPreference = findPreference(this
				.getText(R.string.settingConnectClient));

		Preference clientIdPreference = findPreference(this
				.getText(R.string.settingClientId));
		clientIdPreference
				.setSummary(configurationService.getClientID());

		Preference clientVersionPreference = findPreference(this
				.getText(R.string.settingClientVersion));
		// The summary is the client version followed by " @" and the build time formatted with
		// DateAndTimeUtil, for example "1.4 @" plus that formatted time.
		clientVersionPreference.setSummary(configurationService
				.getClientVersion()
				+ " @"
				+ DateAndTimeUtil.DateAndTimeFormat.format(configurationService.getBuildTime()
						.getTime()));

		if (registerListeners) {
			languagePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						// Returning the store result decides whether the list keeps the new value;
						// if the store fails, nothing else runs and the old language stays
						// selected.
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							String newLanguage = (String) newValue;
							boolean stored = configurationService
									.setLanguage(newLanguage);

							if (stored) {
								preference.setSummary(localizationService
										.getLanguageString(newLanguage));

								// Order matters here. The configuration is prepared for the new
								// language, the application locale is switched, and then the
								// language is applied to this activity from the stored
								// configuration.
								configurationService
										.prepareNewConfiguration();

								localizationService
										.updateApplicationLocale(new Locale(
												newLanguage));

								LanguageUtil.setLanguageByConfiguration(
										AnymalLogPreferenceActivity.this,
										configurationService, true);

								// Result StartActivity.RESULT_CHANGED_LANGUAGE is reported back to the caller. A later setResult in
								// the same session, such as StartActivity.RESULT_CHANGED_APPLICATIONMODE from the expert mode box, replaces
								// it.
								setResult(StartActivity.RESULT_CHANGED_LANGUAGE);
							}
							return stored;
						}
					});

			sameLanguagePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						// The old configuration language is read before the flag is stored. The
						// configuration is reloaded only if the effective language code differs
						// afterwards, compared without regard to case; for example, going from
						// "en" to "de" reloads it, while "de" to "DE" does not.
						public boolean onPreferenceChange(Preference changedPreference,
								Object newValue) {
							boolean isSameLanguage = (Boolean) newValue;

							String oldLanguageCode = configurationService
									.getConfigurationLanguage();

							boolean success = configurationService
									.setConfigurationLanguageSameAsApplication(isSameLanguage);

							// The text field's enabled state and the summary of the current
							// language are updated even when the store fails.
							enableConfigurationLanguagePreferences(isSameLanguage);
							updateCurrentConfigurationLanguage(configurationService
									.getConfigurationLanguage());

							if (!oldLanguageCode
									.equalsIgnoreCase(configurationService
											.getConfigurationLanguage())) {
								updateConfigurationDisplayInformation();
							}
							return success;
						}
					});

			configureLanguagePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						// Accepts free text from the auto-complete field. checkAndGetLanguageCode
						// turns it into a language code or returns null. A null result, or null
						// input, rejects the change, so nothing is stored and the displayed value
						// stays.
						public boolean onPreferenceChange(
								Preference changedPreference, Object newValue) {
							boolean correctLanguage = false;
							String newLanguageAsString = (String) newValue;
							if (newLanguageAsString != null) {
								String newLanguageCode = localizationService
										.checkAndGetLanguageCode(newLanguageAsString);

								if (newLanguageCode != null) {
									configurationService
											.setConfigurationLanguage(newLanguageCode);
									updateCurrentConfigurationLanguage(newLanguageCode);
									updateConfigurationDisplayInformation();
									correctLanguage = true;
								}
							}

							return correctLanguage;
						}
					});

			connectClientPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference clickedPreference) {
							// Builds the connect address from the client id and the current
							// configuration language, then opens it inside WebViewActivity. The
							// extras carry the address, the list of local URI identifiers from
							// GallalioApplication, and the title.
							String targetLocale = configurationService
									.getConfigurationLanguage();
							String connectUrl = "http://fauna-portal.example/mobile/"
									+ configurationService
											.getClientID() + "/"
									+ "?locale=" + targetLocale;

							Intent toStart = new Intent(
									AnymalLogPreferenceActivity.this,
									WebViewActivity.class);

							Bundle extras = new Bundle();
							extras.putString(
									"URL_PARAMETER",
									connectUrl);

							extras.putStringArrayList(
									"LOCAL_URI_IDENTIFIER_LIST_PARAMETER",
									GallalioApplication.GallalioUrls);

							extras.putString(
									"TITLE_PARAMETER",
									getString(R.string.connectDeviceTitle));

							toStart.putExtras(extras);
							// FLAG_ACTIVITY_REORDER_TO_FRONT brings a WebViewActivity that is
							// already running to the front instead of stacking a new one.
							toStart.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

							startActivity(toStart);

							return false;
						}
					});
		}
	}

	/**
	 * Sets up the offline-content, GBIF and scientific-name check boxes and the two export
	 * actions. This group exists only in the expert layout.
	 */
	private void configureSpeciesListPreferences(boolean registerListeners) {

		CheckBoxPreference offlineContentPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingLoadOfflineContent));
		CheckBoxPreference includeGbifPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingSearchIncludeGbif));
		CheckBoxPreference resolveScientificNamesPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingResolveScientificNames));
		Preference saveSpeciesListPreference = findPreference(this
				.getText(R.string.settingExportConfigurationToFile));
		Preference saveSightingsPreference = findPreference(this
				.getText(R.string.settingExportSightingsToFile));

		// Only offline content gets a listener here; the GBIF and scientific-name boxes are only
		// initialised from the service.
		offlineContentPreference.setChecked(configurationService
				.isLoadingOfflineContent());
		includeGbifPreference.setChecked(configurationService
				.isSearchUsingGbif());
		resolveScientificNamesPreference.setChecked(configurationService
				.isResolvingScienticNames());

		if (registerListeners) {
			offlineContentPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							CheckBoxPreference currentPreference = (CheckBoxPreference) preference;
							boolean stored = helperClass
									.setIsLoadingOfflineContent(currentPreference
											.isChecked());
							if (!stored) {
								currentPreference
										.setChecked(!currentPreference
												.isChecked());
							}
							return stored;
						}

					});

			saveSightingsPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {

						@Override
						public boolean onPreferenceClick(Preference clickedPreference) {
							// Writes every sighting through SightingStorage, then shows the
							// success or error toast depending on the boolean it returns.
							boolean result = SightingStorage.writeAllSightingsToSdCard(
									persistenceService, helperClass);

							int messageId = result ? R.string.savedSightingsToSDCard
									: R.string.savedSightingsToSDCardError;
							Toast toast = Toast.makeText(AnymalLogPreferenceActivity.this, messageId,
									Toast.LENGTH_SHORT);
							toast.show();
							return false;
						}

					});

			saveSpeciesListPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {

						@Override
						public boolean onPreferenceClick(Preference clickedPreference) {
							// The message handler is handed to the loader so the loader can report
							// its own outcome; no toast is shown here.
							SpeciesConfigurationLoader.saveConfigurationToSdCard(
									helperClass, messageHandler);
							return false;
						}

					});
		}
	}

	/**
	 * Network-use and auto-upload check boxes. All three use the same pattern as above: store the
	 * new checked state and toggle back if storing fails.
	 */
	private void configureCommunicationsPreferences(boolean registerListeners) {
		CheckBoxPreference wirelessTrafficPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingWirelessTraffic));
		CheckBoxPreference mobileTrafficPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingMobileTraffic));
		CheckBoxPreference isAutoPublishingSightingsPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingAutoUploadSightings));

		wirelessTrafficPreference.setChecked(configurationService
				.isUsingWirelessTraffic());
		mobileTrafficPreference.setChecked(configurationService
				.isUsingMobileTraffic());
		isAutoPublishingSightingsPreference
				.setChecked(configurationService.isAutoPublishingSightings());

		if (registerListeners) {
			wirelessTrafficPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							CheckBoxPreference currentPreference = (CheckBoxPreference) preference;
							boolean stored = helperClass
									.setUsesWirelessTraffic(currentPreference
											.isChecked());
							if (!stored) {
								currentPreference
										.setChecked(!currentPreference
												.isChecked());
							}
							return stored;
						}
					});

			mobileTrafficPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							CheckBoxPreference currentPreference = (CheckBoxPreference) preference;
							boolean stored = helperClass
									.setUsesMobileTraffic(currentPreference
											.isChecked());
							if (!stored) {
								currentPreference
										.setChecked(!currentPreference
												.isChecked());
							}
							return stored;
						}
					});

			isAutoPublishingSightingsPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							CheckBoxPreference currentPreference = (CheckBoxPreference) preference;
							boolean stored = helperClass.setIsAutoPublishingSightings(currentPreference.isChecked());
							if (!stored) {
								currentPreference.setChecked(!currentPreference
										.isChecked());
							} else {
								// The publisher hears about the new auto-publish state only after
								// the service has stored it, so the two never disagree after a
								// failed store.
								sightingPublisher
										.automaticPublishingStateChanged(currentPreference
												.isChecked());
							}
							return stored;
						}
					});
		}
	}

	/**
	 * Server host and port, restore defaults, and through configureManageConfigurationsPreferences
	 * the search, by-position and delete groups as well, so all of those are expert-only.
	 */
	private void configureAdvancedPreferences(boolean registerListeners) {
		EditTextPreference serverPortPreference = (EditTextPreference) findPreference(this
				.getText(R.string.settingServerPort));
		EditTextPreference serverPreference = (EditTextPreference) findPreference(this
				.getText(R.string.settingServer));
		Preference restoreDefaultPreference = findPreference(this
				.getText(R.string.settingRestoreDefault));

		// Both the summary and the edit text come from the service, so the dialog opens with the
		// value the service holds rather than with the XML default.
		String currentHost = configurationService.getServerHost();
		serverPreference.setSummary(currentHost);
		serverPreference.setText(currentHost);

		int port = configurationService.getServerPort();
		serverPortPreference.setSummary(Integer.toString(port));
		serverPortPreference.setText(Integer.toString(port));

		if (registerListeners) {
			serverPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// The summary is updated to the new text whatever the store returns.
							boolean stored = configurationService
									.setServerHost((String) newValue);
							preference.setSummary((String) newValue);
							return stored;
						}
					});

			serverPortPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// An empty or too long number is refused, and the port stays.
							boolean stored = false;
							try {
								stored = configurationService
										.setServerPort(Integer
												.parseInt((String) newValue));
								preference.setSummary((String) newValue);
							} catch (NumberFormatException nfexc) {
								// not a port number
							}
							return stored;
						}
					});

			restoreDefaultPreference
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {

						@Override
						public boolean onPreferenceClick(
								Preference preference) {
							// Returning false leaves the click unhandled by the listener; the
							// confirmation dialog does the actual work.
							handleRestoreToDefaultClick();
							return false;
						}

					});
		}
		configureManageConfigurationsPreferences(registerListeners);
	}

	/**
	 * Wires the expert-mode box plus the about and license entries; this group exists in both
	 * layouts.
	 */
	private void configureInformationalPreferences(boolean registerListeners) {

		CheckBoxPreference expertModePreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingExpertMode));
		Preference aboutPreference = findPreference(this
				.getText(R.string.settingAbout));
		Preference licensePreference = findPreference(this
				.getText(R.string.settingDisclaimer));

		if (registerListeners) {
			expertModePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// The result code is set even when the store fails.
							boolean newValueAsBoolean = (Boolean) newValue;
							boolean stored = configurationService
									.setExpertMode(newValueAsBoolean);

							// Result StartActivity.RESULT_CHANGED_APPLICATIONMODE reports the expert mode toggle to the caller. This screen
							// keeps its layout until it is created again, because the layout is
							// chosen only in onCreate.
							setResult(StartActivity.RESULT_CHANGED_APPLICATIONMODE);
							return stored;
						}
					});

			aboutPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference clickedPreference) {
							showDialog(GallalioActivityInterface.ID_ABOUT_DIALOG);
							// Returning true marks the click as handled.
							return true;
						}
					});

			licensePreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference clickedPreference) {
							DialogUtil.displayLicenseInformation(AnymalLogPreferenceActivity.this);
							return true;
						}
					});
		}
	}

	/**
	 * Fixed order: the search group, then search by position, then the delete list.
	 */
	private void configureManageConfigurationsPreferences(boolean registerListeners) {
		configureSearchPreferences(registerListeners);
		configureSearchByPositionPreferences(registerListeners);
		configureDeleteConfigurationPreference(registerListeners);
	}

	/**
	 * Sets up the search-all box, the id, name and language search parameters, and the import
	 * screen that starts a server search when it is opened.
	 */
	private void configureSearchPreferences(boolean registerListeners) {
		CheckBoxPreference searchAllPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingSearchForAllConfigurations));
		Preference searchByIdPreference = findPreference(this
				.getText(R.string.settingSearchForConfigurationId));
		Preference searchByNamePreference = findPreference(this
				.getText(R.string.settingSearchForConfigurationName));
		Preference searchByLanguagePreference = findPreference(this
				.getText(R.string.settingSearchForConfigurationLanguage));
		PreferenceScreen searchConfigurations = (PreferenceScreen) findPreference(this
				.getText(R.string.settingScreenImportSpeciesConfiguration));

		boolean searchForAllConfigurations = configurationService
				.isSearchingForAllConfigurations();
		searchAllPreference.setChecked(searchForAllConfigurations);
		// The parameter sub-screen is enabled only when the search is not for all configurations.
		updateSeachParameterScreen(!searchForAllConfigurations);

		searchByIdPreference.setSummary(configurationService
				.getSearchForConfigurationIdParameter());
		searchByNamePreference.setSummary(configurationService
				.getSearchForConfigurationNameParameter());
		searchByLanguagePreference.setSummary(configurationService
				.getSearchForConfigurationLanguageParameter());
		if (registerListeners) {
			searchAllPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean newValueAsBoolean = (Boolean) newValue;
							boolean stored = configurationService
									.setIsSearchingForAllConfigurations(newValueAsBoolean);

							// The parameter screen is toggled only after the flag is stored, so
							// the enabled state always follows the stored value.
							if (stored) {
								updateSeachParameterScreen(!newValueAsBoolean);
							}
							return stored;
						}
					});

			searchByIdPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean stored = configurationService
									.setSearchForConfigurationIdParameter((String) newValue);
							if (stored) {
								// The summary changes only when the service accepted the text. The
								// name and language parameters below follow the same rule.
								preference.setSummary((String) newValue);
							}
							return stored;
						}
					});

			searchByNamePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean stored = configurationService
									.setSearchForConfigurationNameParameter((String) newValue);

							if (stored) {
								preference.setSummary((String) newValue);
							}
							return stored;
						}
					});

			searchByLanguagePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean stored = configurationService
									.setSearchForConfigurationLanguageParameter((String) newValue);

							if (stored) {
								preference.setSummary((String) newValue);
							}
							return stored;
						}
					});

			searchConfigurations
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							PreferenceCategory availableConfigurationsCategory = (PreferenceCategory) findPreference(AnymalLogPreferenceActivity.this
									.getText(R.string.settingImportSpeciesConfiguration));
							// Old results are removed before the dialog is shown, so a failed or
							// empty search leaves the category empty rather than showing stale
							// rows.
							availableConfigurationsCategory.removeAll();

							showDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);

							// run server query in background thread
							new Thread(new Runnable() {

								@Override
								public void run() {
									CommunicationWorker communicationWorker = new CommunicationWorker();
									final ArrayList<Configuration> configurations = communicationWorker
											.loadSpeciesConfigurationListFromServer(
													configurationService, connectivityService,
													persistenceService);
									// A null list means the load failed and an empty list means
									// the server found nothing; each case gets its own toast. In
									// both cases the dialog is closed first.
									if (configurations == null
											|| configurations.isEmpty()) {

										closeDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);
										int messageId = configurations == null ? R.string.loadingFromServerFailed
												: R.string.emptySearchResultFromServer;
										messageHandler.sendMessage(DialogUtil
												.createShowToastMessage(messageId));
									} else {
										closeDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);

										// The preferences are built on the GUI thread.
										runOnUiThread(new Runnable() {
											public void run() {
												// Only the list, captured as final, crosses from the
												// worker thread to the UI thread.
												fillSpeciesConfigurationList(configurations);
											}
										});
									}
								}
							}).start();

							return false;
						}
					});
		}
	}

	/**
	 * A radius of zero shows the dynamic-range text. Any other value shows the number and the
	 * kilometre suffix: for 25 the summary reads "25 " followed by that suffix.
	 */
	private void setRadiusSeekBarSummary(Preference changedPreference,
			int radius) {
		if (radius == 0) {
			changedPreference.setSummary(R.string.dynamicRange);
		} else {
			changedPreference.setSummary(radius + " "
					+ this.getText(R.string.appendixKilometers).toString());
		}
	}

	/**
	 * Sets up the GPS entry, the search-radius seek bar and the download-by-position action.
	 */
	private void configureSearchByPositionPreferences(boolean registerListeners) {
		configureGpsPositionPrefernce(registerListeners);

		SeekBarPreference rangePreference = (SeekBarPreference) findPreference(this
				.getText(R.string.settingBDBSearchRadius));
		Preference downloadPreference = findPreference(this
				.getText(R.string.settingDownloadByPosition));

		int radius = configurationService.getSearchRadius();
		setRadiusSeekBarSummary(rangePreference, radius);

		if (registerListeners) {
			rangePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(
								Preference changedPreference, Object newValue) {
							// Every radius is accepted. The summary is updated before the value is
							// stored.
							int newRadius = ((Integer) newValue).intValue();
							setRadiusSeekBarSummary(changedPreference,
									newRadius);
							configurationService.setSearchRadius(newRadius);

							return true;
						}
					});

			downloadPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							showDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);

							// run server query in background thread
							new Thread(new Runnable() {

								public void run() {
									ServerCommunication communication = ServerCommunicationFactory
											.createServerCommunication(
													configurationService,
													connectivityService,
													configurationService
															.getTemporaryDirectory(),
													PictureWorker
															.getPathToPictures());

									// The factory returns null when no connection is available,
									// and that is reported as NoConnectivity without contacting
									// the server.
									if (communication == null) {
										// no connectivity available
										postConfigurationDownloadAction(AnymalLogPreferenceWorker.ReturnCode.NoConnectivity);
									} else {
										CommunicationWorker communicationWorker = new CommunicationWorker();
										SpeciesConfiguration foundConfiguration = communicationWorker
												.loadSpeciesConfigurationByPosition(
														configurationService,
														persistenceService,
														communication);

										// Only a configuration whose species list is not empty
										// counts as Ok; anything else is reported through
										// postConfigurationDownloadAction, which closes the dialog
										// and shows a toast.
										AnymalLogPreferenceWorker.ReturnCode validationResult = validateConfiguration(foundConfiguration);
										switch (validationResult) {
										// On success no toast is shown yet. The dialog is closed
										// and the configuration goes through message ShowCustomizeActivityMessage to the
										// customize activity; its toast follows in
										// onActivityResult.
										case Ok: {
											closeDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);
											Message customizeMessage = new Message();
											customizeMessage.what = AnymalLogMessageHandler.ShowCustomizeActivityMessage;
											customizeMessage.obj = foundConfiguration;
											messageHandler
													.sendMessage(customizeMessage);
											break;
										}
										case NoDataReturned:
										case InstallFailed:
										case Error:
											postConfigurationDownloadAction(validationResult);
											break;
										// NoConnectivity cannot come out of validateConfiguration,
										// so the default branch has nothing to do.
										default:
											break;
										}
									}
								}
							}).start();

							return false;
						}
					});
		}
	}

	/**
	 * Fills the delete list and attaches its listener. The list values use the form
	 * "uid::locale::version" built by populateDeleteableConfigurations.
	 */
	private void configureDeleteConfigurationPreference(boolean registerListeners) {
		final SimpleListPreference deleteConfigurationPreference = (SimpleListPreference) this
				.findPreference(this
						.getText(R.string.settingDeleteConfiguration));
		
		populateDeleteableConfigurations(deleteConfigurationPreference);

		if (registerListeners) {
			deleteConfigurationPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference callingPreference, Object newValue) {
							// The instanceof test also rules out null, so the check before it is
							// redundant but harmless. Each value is the full id string of one
							// entry, passed unchanged to deleteConfiguration.
							if (newValue != null && newValue instanceof String) {
								int messageId;
								boolean deleted = persistenceService
										.deleteConfiguration((String) newValue);
								if (deleted) {
									messageId = R.string.deleteSuccess;
									// After a successful delete the list is rebuilt, so the
									// deleted entry disappears; if nothing is left the list is
									// disabled.
									populateDeleteableConfigurations((SimpleListPreference) callingPreference);
								} else {
									messageId = R.string.deleteError;
								}
								messageHandler.sendMessage(DialogUtil
										.createShowToastMessage(messageId));
							}
							// Always returns false, so the list preference does not store the
							// chosen entry as its own value and the next selection starts fresh.
							return false;
						}
					});
		}
	}

	/**
	 * Asks for confirmation before restoring defaults; "no" or cancel only dismisses the dialog.
	 */
	private void handleRestoreToDefaultClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.warningText))
				.setMessage(getString(R.string.restoreDefaultQuestion))
				.setPositiveButton(getString(R.string.yesText),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface clickedDialog, int which) {
								// Restoring resets the settings and marks every species visible
								// again. The language is then reapplied, because the defaults may
								// change it.
								configurationService.restoreDefaults();
								persistenceService.updateAllSpeciesToVisible();
								Toast toast = Toast
										.makeText(
												AnymalLogPreferenceActivity.this,
												R.string.restoredDefaultSettings,
												Toast.LENGTH_LONG);
								toast.show();

								LanguageUtil.setLanguageByConfiguration(
										AnymalLogPreferenceActivity.this,
										configurationService, true);
							}
						})
				.setNegativeButton(getString(R.string.noText), null)
				.setCancelable(true);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns Ok for a configuration with at least one species. A null configuration, a null
	 * species list or an empty species list all give NoDataReturned.
	 */
	private AnymalLogPreferenceWorker.ReturnCode validateConfiguration(SpeciesConfiguration loadedConfiguration) {
		AnymalLogPreferenceWorker.ReturnCode code = AnymalLogPreferenceWorker.ReturnCode.Error;
		if (loadedConfiguration != null) {
			if (loadedConfiguration.getSpeciesList() != null
					&& loadedConfiguration.getSpeciesList().size() > 0) {
				code = AnymalLogPreferenceWorker.ReturnCode.Ok;
			} else {
				code = AnymalLogPreferenceWorker.ReturnCode.NoDataReturned;
			}
		} else {
			code = AnymalLogPreferenceWorker.ReturnCode.NoDataReturned;
		}
		return code;
	}

	/**
	 * The custom configuration language field is editable only when the configuration language is
	 * not tied to the application language.
	 */
	private void enableConfigurationLanguagePreferences(boolean isSameLanguage) {
		Preference configureLanguagePreference = findPreference(this
				.getText(R.string.settingCustomConfigurationLanguage));

		configureLanguagePreference.setEnabled(!isSameLanguage);

	}

	/**
	 * Adds one RatingBarPreference for each pair of configuration and localization. For example, a
	 * configuration offered in two languages gives two rows with the same rating, titled with the
	 * order name and the language's display name.
	 */
	private void fillSpeciesConfigurationList(
			ArrayList<Configuration> configurations) {
		PreferenceCategory availableConfigurationsCategory = (PreferenceCategory) findPreference(this
				.getText(R.string.settingImportSpeciesConfiguration));
		availableConfigurationsCategory.removeAll();

		for (Configuration currentConfiguration : configurations) {
			float rating = currentConfiguration.getRating();
			for (LocalizedConfiguration localizedConfiguration : currentConfiguration
					.getLanguageList()) {
				RatingBarPreference newPreference = new RatingBarPreference(
						this);
				newPreference.setRating(rating);
				newPreference.setTitle(localizedConfiguration.getOrder() + " ("
						+ localizedConfiguration.getLocale().getDisplayLanguage() + ")");
				// The key encodes uid, locale and version; the click listener passes it to
				// loadSelectedConfiguration to choose what to download.
				newPreference
						.setKey(AnymalLogPreferenceWorker
								.generateSpeciesConfigurationKey(
										currentConfiguration
												.getConfigurationUid(),
										localizedConfiguration.getLocale(),
										localizedConfiguration.getVersion()));
				newPreference
						.setSummary(this.getText(R.string.version).toString()
								+ localizedConfiguration.getVersion());
				availableConfigurationsCategory
						.addPreference(newPreference);

				newPreference
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							public boolean onPreferenceClick(Preference preference) {
								showDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);

								// run server query in background thread
								final String preferenceKey = preference.getKey();
								new Thread(new Runnable() {

									public void run() {
										CommunicationWorker communicationWorker = new CommunicationWorker();
										AnymalLogPreferenceWorker.ReturnCode result = communicationWorker
												.loadSelectedConfiguration(
														preferenceKey,
														configurationService,
														persistenceService,
														connectivityService);

										postConfigurationDownloadAction(result);
									}
								}).start();

								return false;
							}
						});
			}
		}
	}

	/**
	 * Runs on worker threads as well as on the UI thread. It closes the progress dialog first and
	 * then maps the code to a toast, falling back to the download-error text for any code without
	 * its own case.
	 */
	private void postConfigurationDownloadAction(AnymalLogPreferenceWorker.ReturnCode result) {
		closeDialog(GallalioActivityInterface.ID_PROGRESS_DIALOG);

		int messageId = R.string.configDownloadError;
		switch (result) {
		case Ok:
			messageId = R.string.configDownloadSuccess;
			break;
		case NoDataReturned:
			messageId = R.string.emptySearchResultFromServer;
			break;
		case InstallFailed:
			messageId = R.string.installDataOnClientFailed;
			break;
		case Error:
			messageId = R.string.configDownloadError;
			break;
		case NoConnectivity:
			messageId = R.string.noConnectivityAvailable;
			break;
		default:
			break;
		}

		messageHandler.sendMessage(DialogUtil
				.createShowToastMessage(messageId));
	}

	/**
	 * Rebuilds the list of stored configurations from persistence and refreshes the shared map.
	 * Each entry shows the name for the current configuration language followed by its locales,
	 * such as "Birds [de, en]", and each value is the configuration id. The order follows the
	 * map's key iteration.
	 */
	private void populateAvailableConfigurations(ListPreference listPreference) {
		int configSize = 0;
		configurationToLocalesMap = persistenceService
				.getAvailableConfigurations();
		if (configurationToLocalesMap != null) {
			configSize = configurationToLocalesMap.keySet().size();
			String[] entries = new String[configSize];
			String[] entryValues = new String[configSize];

			String currentLocale = configurationService
					.getConfigurationLanguage();

			int index = 0;
			for (String orderId : configurationToLocalesMap.keySet()) {
				HashMap<String, String> localeToOrderNameMap = configurationToLocalesMap
						.get(orderId);
				String orderName = AnymalLogPreferenceWorker
						.getConfigurationNameForLocale(this, currentLocale,
								localeToOrderNameMap);

				String localeList = null;
				// localeList starts with "[" and then gets ", locale" for each further key; the
				// closing "]" is added when the entry is built.
				for (String locale : localeToOrderNameMap.keySet()) {
					if (localeList == null) {
						localeList = "[" + locale;
					} else {
						localeList += ", " + locale;
					}
				}
				entries[index] = orderName + " " + localeList + "]";
				entryValues[index] = orderId;
				index++;
			}
			listPreference.setEntries(entries);
			listPreference.setEntryValues(entryValues);
		}
		// The list is disabled when persistence returned null or no configurations, since
		// configSize then stays 0.
		listPreference.setEnabled(configSize > 0);
	}

	private void populateDeleteableConfigurations() {
		SimpleListPreference deletePreference = (SimpleListPreference) findPreference(this
				.getText(R.string.settingDeleteConfiguration)); 
		// the simple layout has no delete list
		if (deletePreference != null) {
			populateDeleteableConfigurations(deletePreference);
		}
	}
	
	/**
	 * Lists every stored configuration except the active one, whose uid and language both match,
	 * comparing the language without regard to case. Each name is shown with its language's
	 * display name in the application locale, and each value is "uid::locale::version".
	 */
	private void populateDeleteableConfigurations(SimpleListPreference deletePreference) {
		int configSize = 0;
		List<SpeciesConfigurationDescription> storedConfigurations = persistenceService.listDeleteableConfigurations();
		if (storedConfigurations != null && !storedConfigurations.isEmpty()) {
			configSize = storedConfigurations.size();
			ArrayList<String> entries = new ArrayList<String>();
			ArrayList<String> entryValues = new ArrayList<String>();

			Locale applicationLocale = new Locale(
					configurationService.getLanguage());

			SpeciesConfiguration currentConfiguration = configurationService
					.getCurrentSpeciesConfiguration();

			for (SpeciesConfigurationDescription storedConfigurationration 
					: storedConfigurations) {
				String storedLanguage = storedConfigurationration.getLocale();
				if (storedLanguage
						.equalsIgnoreCase(currentConfiguration.getLanguage())
						&& storedConfigurationration
								.getConfigurationUid()
								.equals(currentConfiguration
										.getConfigurationUid())) {
					// skip the currently chosen configuration
					configSize--;
					continue;
				}

				String configurationName = storedConfigurationration.getConfigurationName()
						+ " ("
						+ new Locale(storedConfigurationration.getLocale())
								.getDisplayLanguage(applicationLocale)
						+ ")";

				entries.add(configurationName);
				entryValues.add(storedConfigurationration.getConfigurationUid() + "::"
						+ storedConfigurationration.getLocale() + "::" + 
						storedConfigurationration.getVersion());
			}
			deletePreference.setEntries(entries
					.toArray(new String[configSize]));
			deletePreference
					.setEntryValues(entryValues.toArray(new String[configSize]));
		}
		// If only the active configuration is stored, configSize drops to 0 and the list is
		// disabled. If persistence returns null or an empty list, the old entries are left in
		// place but the list is still disabled.
		deletePreference.setEnabled(configSize > 0);
	}

	private void populateImportableConfigurations() {
		SimpleListPreference importPreferences = (SimpleListPreference) findPreference(this
				.getText(R.string.settingImportPreferences));
		populateImportableConfigurations(importPreferences);
	}

	/**
	 * Shows the file names from the service and uses the absolute paths as values, so a selection
	 * passes the full path to loadConfiguration.
	 */
	private void populateImportableConfigurations(
			SimpleListPreference listPreference) {
		ArrayList<File> importableFiles = configurationService
				.listImportableConfigurations();
		if (importableFiles != null && importableFiles.size() > 0) {
			listPreference.setEnabled(true);
			String[] configNames = new String[importableFiles.size()];
			String[] configPaths = new String[importableFiles.size()];

			for (int index = 0; index < importableFiles.size(); index++) {
				File importableFile = importableFiles.get(index);
				configNames[index] = importableFile.getName();
				configPaths[index] = importableFile.getAbsolutePath();
			}
			listPreference.setEntries(configNames);
			listPreference.setEntryValues(configPaths);
		} else {
			listPreference.setEnabled(false);
		}
	}

	private void updateCurrentConfigurationLanguage(String newLanguage) {
		Preference currentLanguagePreference = findPreference(this
				.getText(R.string.settingCurrentConfigurationLanguage));
		currentLanguagePreference.setSummary(localizationService
				.getLanguageString(newLanguage));
	}

	private void updateSeachParameterScreen(boolean enabled) {
		Preference parameterScreen = findPreference(this
				.getText(R.string.settingScreenSearchParameter));
		parameterScreen.setEnabled(enabled);
	}

	/**
	 * Refreshes every entry without adding listeners. It then marks each species of the current
	 * configuration as visible in the configuration language.
	 */
	private void updatePreferenceDisplayInformation() {
		configurePreferences(false);

		for (SpeciesInformation speciesInfo : configurationService.getSpeciesInformation()) {
			persistenceService.updateSpeciesToVisible(speciesInfo.getSpeciesUid(), configurationService.getConfigurationLanguage());
		}
	}

	/**
	 * Prepares the configuration for the current settings, then rebuilds the delete list, since
	 * which configuration is active and therefore left out may have changed.
	 */
	private void updateConfigurationDisplayInformation() {
		configurationService.prepareNewConfiguration();
		populateDeleteableConfigurations();
	}

	/**
	 * Export writes the settings out through the service; import loads a chosen file path and
	 * refreshes the whole screen on success.
	 */
	private void configureApplicationPreferences(boolean registerListeners) {
		Preference exportPreferences = findPreference(this
				.getText(R.string.settingExportPreferences));
		SimpleListPreference importPreferences = (SimpleListPreference) findPreference(this
				.getText(R.string.settingImportPreferences));

		populateImportableConfigurations(importPreferences);

		if (registerListeners) {
			exportPreferences
					.setOnPreferenceClickListener(new AbstractPreferenceClickListener<AnymalLogConfigurationService>(
							configurationService) {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							boolean saved = helperClass.saveToSdCard();
							int messageId = saved ? R.string.savedConfigurationToSDCard
									: R.string.savedConfigurationToSDCardError;
							Toast toast = Toast.makeText(
									AnymalLogPreferenceActivity.this, messageId,
									Toast.LENGTH_SHORT);
							toast.show();
							// The importable list is read again after an export so that a file
							// written just now can be chosen.
							populateImportableConfigurations();
							return false;
						}

					});

			importPreferences
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(
								Preference callingPreference, Object newValue) {
							if (newValue != null && newValue instanceof String) {
								int message;
								boolean loaded = configurationService
										.loadConfiguration((String) newValue);
								if (loaded) {
									message = R.string.loadConfigurationSuccess;
									updatePreferenceDisplayInformation();
								} else {
									message = R.string.loadConfigurationError;
								}
								messageHandler.sendMessage(DialogUtil
										.createShowToastMessage(message));
							}
							// Always returns false, so the chosen path is not kept as the list's
							// value.
							return false;
						}
					});
		}
	}

	/**
	 * The list of available configurations, the displayed-species screen and the legal information
	 * entry.
	 */
	private void configureConfigurationPreferences(boolean registerListeners) {
		Preference legalInfoPreference = findPreference(this
				.getText(R.string.settingConfigurationLegalInformation));
		ListPreference configurationPreference = (ListPreference) findPreference(this
				.getText(R.string.settingCurrentConfiguration));

		populateAvailableConfigurations(configurationPreference);

		PreferenceScreen displayedSpeciesScreen = (PreferenceScreen) findPreference(this
				.getText(R.string.settingSpeciesPreferences));

		configurationPreference.setSummary(configurationService
				.getConfigurationName());

		if (registerListeners) {
			configurationPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							String configurationId = (String) newValue;
							boolean stored = configurationService
									.setConfigurationID(configurationId);

							// The refresh runs even when setConfigurationID fails.
							updateConfigurationDisplayInformation();

							return stored;
						}

					});

			displayedSpeciesScreen
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference parent) {
							startActivity(new Intent(
									AnymalLogPreferenceActivity.this,
									DisplayedSpeciesPreferenceActivity.class));
							return false;
						}

					});

			legalInfoPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogUtil.displayLegalInformation(
									AnymalLogPreferenceActivity.this,
									configurationService);
							return false;
						}
					});
		}
	}

	/**
	 * The public and private access boxes. Each listener returns the service's store result, and
	 * that result alone decides whether the box keeps its new state.
	 */
	private void configureAccessPreferences(boolean registerListeners) {
		CheckBoxPreference accessPublicPreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingAccessRestrictionPublic));
		CheckBoxPreference accessPrivatePreference = (CheckBoxPreference) findPreference(this
				.getText(R.string.settingAccessRestrictionPrivate));

		accessPrivatePreference.setChecked(configurationService
				.getSearchAccessPrivateParameter());
		accessPublicPreference.setChecked(configurationService
				.getSearchAccessPublicParameter());

		if (registerListeners) {
			accessPublicPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							return configurationService
									.setSearchAccessPublicParameter((Boolean) newValue);
						}

					});

			accessPrivatePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							return configurationService
									.setSearchAccessPrivateParameter((Boolean) newValue);
						}

					});
		}
	}

	/**
	 * Only the click action is set up, so a call with false does nothing.
	 */
	private void createSpeciesDisplayNamePreferences(boolean registerListeners) {
		if (registerListeners) {
			PreferenceScreen speciesNamesScreen = (PreferenceScreen) AnymalLogPreferenceActivity.this
					.findPreference(AnymalLogPreferenceActivity.this
							.getText(R.string.settingSpeciesDisplayName));
			speciesNamesScreen
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference parent) {
							startActivity(new Intent(
									AnymalLogPreferenceActivity.this,
									EditSpeciesNamesPreferenceActivity.class));
							return false;
						}
					});
		}
	}

}
