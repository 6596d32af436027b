/*
 * Runs the Biodiversity Browser map screen. onCreate fetches or creates shared services, builds a
 * message handler, and wires buttons, GPS, the sliding drawer and the advanced search helper. It
 * also puts a long-press location overlay on the map. Worker callbacks reach this class through
 * its listener methods, and most are posted to the handler, which updates the species overlay,
 * opens or closes dialogs and installs downloaded species. initializeServices must run before the
 * handler and the registrations, because they use the worker it sets.
 */
package org.gallalio.anymallog.gui.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.soltevo.services.LocationEvent;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.AbstractToggleGroup;
import org.gallalio.anymallog.gui.AdvancedSearchHelper;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.BiodiversityWorker;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.services.BackgroundExecutor;
import org.gallalio.anymallog.util.DialogUtil;

/**
 * Handed to the worker as its listener in onCreate and again in onResume, and to the drawer
 * registration as its startup activity.
 */
public class BiodiversityBrowserMapActivity extends SpeciesMapActivity implements
		BiodiversityWorker.SpeciesConfigurationChangedListener, BiodiversityWorker.CustomStartupActivity,
		AbstractToggleGroup.OnCheckedButtonChangedListener {

	private static final String APPLICATION_NAME = "Biodiversity Browser - %s";
	/**
	 * Set by initializeServices from applicationServices, or created there and registered, so
	 * later lookups return this same instance; null until onCreate runs.
	 */
	private BiodiversityWorker biodiversityWorker = null;
	private BackgroundExecutor backgroundExecutor = null;
	/**
	 * Created in onCreate; worker callbacks post to it instead of changing the overlay directly.
	 */
	private AnymalLogMessageHandler messageHandler = null;
	private AutomaticSightingPublisher publishingService = null;
	private AdvancedSearchHelper advancedSearchHelper = null;
	
	/**
	 * The display mode of this activity when the Advanced Search is clicked.
	 */
	private AdapterDisplayMode displayMode = AdapterDisplayMode.Configuration;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first: the handler and the registrations below read biodiversityWorker, which
		// is null until this runs.
		initializeServices();
		

		messageHandler = new AnymalLogMessageHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Posted by onSpeciesConfigurationDownloadStatus when a configuration download
				// starts.
				case AdapterResettedMessage: {
					speciesOverlayAdapter.removeSpeciesOverlay();
					break;
				}
				case ShowDialogMessage: {
					// arg1 carries the dialog id, which onCreateDialog resolves.
					BiodiversityBrowserMapActivity.this.showDialog(msg.arg1);
					break;
				}
				case StatusUpdateMessage: {
					BiodiversityBrowserMapActivity.this.closeDialog(ID_SEND_SIGHTINGS_PROGRESS_DIALOG);
					BiodiversityBrowserMapActivity.this.closeDialog(ID_PROGRESS_DIALOG);
					// Closes dialogs ID_SEND_SIGHTINGS_PROGRESS_DIALOG and ID_PROGRESS_DIALOG first, then passes the message to the base handler
					// as code ShowToastMessage.
					msg.what = ShowToastMessage;
					// Inside this anonymous subclass, super is AnymalLogMessageHandler's own
					// handleMessage.
					super.handleMessage(msg);
					break;
				}
				case NewSpeciesInformationAddedMessage: {
					// obj must be a SpeciesInformation, or the cast throws ClassCastException.
					speciesOverlayAdapter.addOverlayInformation((SpeciesInformation) msg.obj, false);
					break;
				}
				case AdapterUpdatedMessage: {
					// Code AdapterUpdatedMessage is posted by onSpeciesConfigurationChanged.
					updateSpeciesOverlay(msg.arg1);
					break;
				}
				case DownloadSpeciesForSightingMessage: {
					advancedSearchHelper.downloadLoggedSpecies((String) msg.obj);
					break;
				}
				case NewSpeciesInformationLoadedMessage: {
					BiodiversityBrowserMapActivity.this.closeDialog(ID_PROGRESS_DIALOG);
					// The progress dialog closes before the raw list from obj is installed.
					advancedSearchHelper.installDownloadedSpecies((ArrayList) msg.obj);
					break;
				}
				case ResetTaxonFilterMessage: {
					resetTaxonFilter();
					break;
				}
				default: {
					// Codes not handled above go to the base handler unchanged.
					super.handleMessage(msg);
				}
				}

			}
		};

		// Runs after the handler exists, because the common buttons are given messageHandler.
		registerButtonListeners(contentView);
		registerGPSService(contentView);
		biodiversityWorker.registerSlidingDrawerContent(this, contentView, this);
		biodiversityWorker.registerLocationEventListeners(contentView);

		setTitle(APPLICATION_NAME);

		// onResume registers this activity again, so the listener is also set when returning to
		// the screen.
		biodiversityWorker.registerListener(this);

		/*
		 * Instantiate advanced search helper with display mode specified in intent
		 */
		String displayModeString = getIntent().getStringExtra("ADAPTER_DISPLAY_MODE");
		if (displayModeString != null) {
			// valueOf throws IllegalArgumentException for a string that names no constant; when
			// the extra is absent, the Configuration default stays.
			displayMode = AdapterDisplayMode.valueOf(displayModeString);
		}
		// Needs messageHandler, which is why it is built only after the handler.
		advancedSearchHelper = new AdvancedSearchHelper(this, messageHandler, false, displayMode);
		advancedSearchHelper.registerButtons();
		biodiversityWorker.registerAdvancedSearchButtons(contentView, advancedSearchHelper);
		
		// listen for changing the switch state of species in advanced search
		configurationService.addSpeciesDisplayStateChangedListener(speciesOverlayAdapter);
		
		// add drawable to mapview for location choosing
		Drawable mark = getResources().getDrawable(R.drawable.red_pin);
		// Built without a handler, so confirming a tapped location in that overlay updates the
		// configuration but posts no LocationSelectedMessage.
		mapView.getOverlays().add(new LocationOnTouchOverlay(this, mark, configurationService));
		
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Nothing is added to the menu; opening it is handled in onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// The menu key toggles the worker's menu inside the layout, and returning false stops the
		// system options menu from showing.
		biodiversityWorker.toggleMenu(contentView, false);
		return false;
	}

	@Override
	public void onSpeciesConfigurationUpdated() {
		// ... nothing to do here
	}

	@Override
	public void onSpeciesConfigurationChanged(int listPosition) {
		// Goes through the handler rather than updating directly. handleMessage turns code AdapterUpdatedMessage into
		// updateSpeciesOverlay.
		Message msg = new Message();
		msg.what = AnymalLogMessageHandler.AdapterUpdatedMessage;
		msg.arg1 = listPosition;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onSpeciesConfigurationDownloadStatus(BiodiversityWorker.Status status) {
		switch (status) {
		case ConfigDownloadStarted:
			// the downloaded list replaces the current one, so its markers go
			messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterResettedMessage);
			break;
		case ConfigDownloadFinished:
			// Restores the title once the new configuration has arrived.
			setTitle(APPLICATION_NAME);
			break;
		default:
			break;
		}
		
		// Runs for every status, including the two cases above, after their own work.
		biodiversityWorker.handleStatusUpdate(this, messageHandler, status);
	}   
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is offered to the sliding drawer first; super sees the key only if the drawer
			// did not consume it.
			consumed = biodiversityWorker.handleBackKeyOnSlidingDrawer(contentView, advancedSearchHelper);
		}  
		if (!consumed) {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}   
	
	@Override
	public void customStartupFinished() {
		setTitle(APPLICATION_NAME);
	}

	@Override
	public void resetTaxonFilter() {
		// Also reached from the handler through ResetTaxonFilterMessage.
		biodiversityWorker.resetTaxonSelection(contentView);
	}
	
	@Override
	public void onCheckedButtonChanged(AbstractToggleGroup group, int checkedId) {
		// update filter image
		String gbifTaxonFilterString = taxonService.getFilterForButton(checkedId);
		biodiversityWorker.updateTaxonImage(contentView, gbifTaxonFilterString);
		
		// configure configuration service
		configurationService.setGbifSearchFilter(gbifTaxonFilterString);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		biodiversityWorker.registerListener(this);
		setTitle(APPLICATION_NAME);
		biodiversityWorker.updateTaxonFilter(contentView);
		// Refreshes the filter and content each time the screen comes back.
		biodiversityWorker.updateContentAndAnimations(this, contentView);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		// Ids not listed here return null.
		switch (id) {
		case ID_ABOUT_DIALOG: {
			dialog = DialogUtil.createAboutDialog(this, configurationService, ID_ABOUT_DIALOG);
			break;
		}
		case ID_HELP_DIALOG: {
			dialog = DialogUtil.createHelpDialog(this, configurationService, ID_HELP_DIALOG);
			break;
		}
		case ID_EXIT_DIALOG: {
			// Not cancelable, so only the yes or no button closes it.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.quitQuestion).setCancelable(false)
					.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BiodiversityBrowserMapActivity.this.finish();
						}
					}).setNegativeButton(R.string.noText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();
			break;
		}
		case ID_REQUEST_MOBILE_COMMUNICATION_DIALOG: { 
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.allowMobileCommunicationTitle)
					.setCancelable(true)
					.setMessage(R.string.allowMobileCommunicationMessage)
					.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
						// allow mobile traffic and download species configuration for current location
						public void onClick(DialogInterface dialogInterface, int clickedId) {
							// Yes turns on mobile traffic before starting a background download
							// for the real location.
							configurationService.setUsesMobileTraffic(true);
							biodiversityWorker.doBackgroundDownload(true, BiodiversityWorker.ListDownloadOption.RealLocation);
						}
					})
					.setNegativeButton(R.string.noText, new DialogInterface.OnClickListener() { // do nothing and just try normal download
						public void onClick(DialogInterface dialog, int which) {
							// No leaves the mobile traffic setting as it is and runs the normal
							// configuration load.
							configurationService.checkAndLoadSpeciesConfiguration();
						}
					})
					.create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		// Save visible view
		instanceState.putInt("TOGGLE_VIEW", biodiversityWorker.getVisibleToggleableView(contentView));
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
		if (instanceState != null) {
			// show correct view
			int toggleView = instanceState.getInt("TOGGLE_VIEW");
			biodiversityWorker.restoreToggleableView(contentView, toggleView);
		}
	}

	protected void registerButtonListeners(View mainView) {
		biodiversityWorker.registerCommonButtons(this, mainView, messageHandler, false);
	}

	protected void registerGPSService(View mainView) {
		TextView textViewCurrentPosition = (TextView) mainView.findViewById(R.id.textViewCurrentPosition);
		// The position text view listens for GpsPosition events; postRegistration runs only after
		// the listener is registered.
		gpsLocationService.registerListener(textViewCurrentPosition, LocationEvent.GpsPosition);

		gpsLocationService.postRegistration();
	}

	private void initializeServices() {

		// The same get-or-create pattern is used for each of the three services.
		backgroundExecutor = applicationServices.getService(BackgroundExecutor.class);
		if (backgroundExecutor == null) {
			backgroundExecutor = new BackgroundExecutor();
			applicationServices.registerService(BackgroundExecutor.class, backgroundExecutor);
		}

		// inject the context in order to be able to create UI elements
		biodiversityWorker = applicationServices.getService(BiodiversityWorker.class);
		if (biodiversityWorker == null) {
			// On first creation the worker keeps this activity as its context and is shared
			// through the registry.
			biodiversityWorker = new BiodiversityWorker(this, configurationService, gpsLocationService, persistenceService,
					connectivityService, taxonService, backgroundExecutor);
			applicationServices.registerService(BiodiversityWorker.class, biodiversityWorker);
		}

		publishingService = applicationServices.getService(AutomaticSightingPublisher.class);
		if (publishingService == null) {
			publishingService = new AutomaticSightingPublisher(configurationService, persistenceService, connectivityService);
			applicationServices.registerService(AutomaticSightingPublisher.class, publishingService);
		}
	}

	private void updateSpeciesOverlay(int listPosition) {
		ArrayList<SpeciesInformation> speciesList = configurationService.getSpeciesInformation();

		// A position at or past the end is ignored; for example, 5 on a 5-item list adds nothing.
		if (listPosition < speciesList.size()) {
			SpeciesInformation species = speciesList.get(listPosition);

			speciesOverlayAdapter.addOverlayInformation(species, false);

		}
	}
}
