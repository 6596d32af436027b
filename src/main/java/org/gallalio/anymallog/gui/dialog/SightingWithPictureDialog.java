/*
 * Variant of the quick-log dialog for a sighting with a picture. The path passed here replaces the
 * one parsed from info before onCreate draws it as the title icon. On OK it saves sighting and
 * picture through PersistenceWorker and attaches no log-form values. It closes by removing its own
 * dialog id and, on cancel, deregisters from the location service.
 */
package org.gallalio.anymallog.gui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.interfaces.SimpleLocationListener;
import de.soltevo.services.LocationEvent;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.gui.QuickLogHandler;
import org.gallalio.anymallog.persistence.PersistenceWorker;
import org.gallalio.anymallog.services.PersistenceService;

public class SightingWithPictureDialog extends QuicklogSightingDialog
											implements SimpleLocationListener, DialogInterface.OnCancelListener {

	public SightingWithPictureDialog(Activity context,
			AnymalLogConfigurationService configurationService,
			LocationResolverService gpsLocationService,
			PersistenceService persistenceService,
			AutomaticSightingPublisher publisher,
			AnymalLogMessageHandler messageHandler,
			Uri pathToPicture, QuickLogHandler.InfoContainer info,
			boolean requiresSightingDownload) {
		super(context, configurationService, gpsLocationService, persistenceService, publisher, messageHandler, info, requiresSightingDownload);
		// Replaces the base cancel listener, so a cancel runs onCancel here instead of
		// handleCloseDialog.
		setOnCancelListener(this);
		// Assigned after super, so it overrides any path from info; onCreate runs later and uses
		// this value.
		this.pathToPicture = pathToPicture;
	}

	protected void registerLocationListeners() {
		if (gpsLocationService != null) {
			gpsLocationService.registerLocationResolver();
		}
	}

	@Override
	protected void handleCloseDialog() {
		// The shared log-form adapter is dropped as in the base class, so the next dialog loads fresh forms.
		LogFormAdapter = null;
		context.removeDialog(GallalioActivityInterface.ID_QUICKLOG_WITH_PICTURE_DIALOG);
	}

	@Override
	protected void saveSighting() {
		if (currentLocation == null) {
			// No position yet: fall back to the service's current location.
			currentLocation = gpsLocationService.getCurrentLocation();
		}
		// With neither a held fix nor a service fix, nothing is stored and only the toast explains
		// why.
		if (currentLocation != null) {
			Sighting sighting = new Sighting(currentLocation.getLongitude(),
							   					  currentLocation.getLatitude(),
							   					  currentLocation.getAccuracy(),
							   					  sightingTime, info.getSpeciesUid(),
							   					  getSpeciesCount(),
							   					  Certainty.definite);
			boolean success = PersistenceWorker.saveSightingWithPicture(context, persistenceService, sighting, pathToPicture);
			// The dialog is removed before publishing, whether or not the save succeeded.
			context.removeDialog(GallalioActivityInterface.ID_QUICKLOG_WITH_PICTURE_DIALOG);
			if (success) {
				publisher.sendSighting(sighting);
				downloadSpeciesIfRequired();
			}
		}
		else {
			Toast toast = Toast.makeText(context, R.string.noGpsFix, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		currentLocation = newLocation;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		if (gpsLocationService != null) {
			// Cancel deregisters both the position view and this listener from the location
			// service.
			gpsLocationService.deregisterListener(positionView, LocationEvent.GpsPosition);
			gpsLocationService.deregesiterLocationListener(this);
		}
	}
}
