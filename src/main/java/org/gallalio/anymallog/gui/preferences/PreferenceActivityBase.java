package org.gallalio.anymallog.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.StringUtil;

import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.LocalizationService;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.LanguageUtil;
import org.gallalio.anymallog.util.LocalizationServiceImpl;

/**
 * Base of the preference screens. It takes the shared application services from the
 * ServiceProvider, as ActivityBase does for the other screens, and sets up the preferences of the
 * position a species list is downloaded for.
 */
public abstract class PreferenceActivityBase extends PreferenceActivity {

	protected PersistenceService persistenceService = null;

	protected AnymalLogConfigurationService configurationService = null;

	protected LocalizationService localizationService = null;

	protected ConnectivityService connectivityService = null;

	protected LocationResolverService gpsLocationService = null;

	protected AutomaticSightingPublisher sightingPublisher = null;

	protected Context context = null;

	/**
	 * The services are set before super.onCreate, so the subclass may use them right after its
	 * own call of super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initializeServices();
		context = this;

		LanguageUtil.setLanguage(this, configurationService);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows the stored download position and lets the user replace it with the last GPS position
	 * or with a position typed in. The position is the one downloads by position use
	 * (getLatitudePosition/getLongitudePosition). Typing a position marks it as custom, taking
	 * the GPS position clears that mark.
	 */
	protected void configureGpsPositionPrefernce(boolean registerListeners) {
		Preference lastGpsPositionPreference = findPreference(this
				.getText(R.string.settingUseLastGPSPosition));
		final Preference locationPreference = findPreference(this
				.getText(R.string.settingDownloadByPositionLocation));

		updateLocationSummary(locationPreference);

		if (registerListeners) {
			lastGpsPositionPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Location location = gpsLocationService
									.getCurrentOrLastLocation();
							if (location == null) {
								Toast.makeText(context,
										R.string.lastPositionNotAvailable,
										Toast.LENGTH_LONG).show();
							} else {
								storePosition(location.getLatitude(),
										location.getLongitude(), false);
								updateLocationSummary(locationPreference);
							}
							return true;
						}
					});

			locationPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							showPositionDialog(preference);
							return true;
						}
					});
		}
	}

	private void showPositionDialog(final Preference locationPreference) {
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.selectcustompositionlayout, null);
		final EditText latitudeText = (EditText) dialogView
				.findViewById(R.id.editTextLatitude);
		final EditText longitudeText = (EditText) dialogView
				.findViewById(R.id.editTextLongitude);
		latitudeText.setText(Double.toString(configurationService
				.getLatitudePosition()));
		longitudeText.setText(Double.toString(configurationService
				.getLongitudePosition()));
		// Choosing on the map is offered by the map screens only.
		dialogView.findViewById(R.id.buttonSelectLocationFromMap).setVisibility(
				View.GONE);

		new AlertDialog.Builder(this)
				.setTitle(locationPreference.getTitle())
				.setView(dialogView)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String latitude = latitudeText.getText().toString();
								String longitude = longitudeText.getText().toString();
								// Both values must be valid, otherwise nothing is stored, as in the position
								// dialog of the biodiversity browser.
								if (StringUtil.LocationPattern.matcher(latitude).matches()
										&& StringUtil.LocationPattern.matcher(longitude)
												.matches()) {
									storePosition(Double.parseDouble(latitude),
											Double.parseDouble(longitude), true);
									updateLocationSummary(locationPreference);
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	private void storePosition(double latitude, double longitude,
			boolean isCustomLocation) {
		configurationService.setLatitudePosition(latitude);
		configurationService.setLongitudePosition(longitude);
		configurationService.setIsUsingCustomLocation(isCustomLocation);
	}

	private void updateLocationSummary(Preference locationPreference) {
		locationPreference.setSummary(StringUtil.LocationFormatter
				.format(configurationService.getLatitudePosition())
				+ ", "
				+ StringUtil.LocationFormatter.format(configurationService
						.getLongitudePosition()));
	}

	/**
	 * Each service is taken from the process-wide provider and created and registered only if
	 * absent, in the order ActivityBase uses.
	 */
	private void initializeServices() {
		ServiceProvider applicationServices = ServiceProvider.getServiceProvider();

		persistenceService = applicationServices.getService(PersistenceService.class);
		if (persistenceService == null) {
			persistenceService = new PersistenceServiceImpl(this);
			applicationServices.registerService(PersistenceService.class, persistenceService);
		}

		configurationService = applicationServices
				.getService(AnymalLogConfigurationService.class);
		if (configurationService == null) {
			configurationService = new AnymalLogConfigurationServiceImpl(this);
			applicationServices.registerService(AnymalLogConfigurationService.class,
					configurationService);
		}

		connectivityService = applicationServices.getService(ConnectivityService.class);
		if (connectivityService == null) {
			connectivityService = new ConnectivityServiceImpl(this, configurationService);
			applicationServices.registerService(ConnectivityService.class, connectivityService);
		}

		gpsLocationService = applicationServices.getService(LocationResolverService.class);
		if (gpsLocationService == null) {
			gpsLocationService = new LocationResolver(this, connectivityService);
			gpsLocationService.postInitialize();
			applicationServices.registerService(LocationResolverService.class,
					gpsLocationService);
		}

		localizationService = applicationServices.getService(LocalizationService.class);
		if (localizationService == null) {
			localizationService = new LocalizationServiceImpl(new Locale(
					configurationService.getLanguage()));
			applicationServices.registerService(LocalizationService.class, localizationService);
		}

		sightingPublisher = applicationServices.getService(AutomaticSightingPublisher.class);
		if (sightingPublisher == null) {
			sightingPublisher = new AutomaticSightingPublisher(configurationService,
					persistenceService, connectivityService);
			applicationServices.registerService(AutomaticSightingPublisher.class,
					sightingPublisher);
		}
	}

}
