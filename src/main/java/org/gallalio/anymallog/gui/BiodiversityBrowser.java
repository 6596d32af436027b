/*
 * Shows a filterable list of species and routes user actions to a shared BiodiversityWorker.
 * onCreate resolves the worker and inflates one main view that is kept for the activity's whole
 * lifetime. It attaches a SpeciesInformationAdapter filtered by the stored taxon key, then wires
 * the sliding drawers, buttons and the advanced search helper. Work reported by the worker, the
 * adapter and the dialogs comes back as messages to a private AnymalLogMessageHandler, which
 * updates the adapter, opens dialogs or starts activities. Taxon toggle buttons and the search
 * text field feed the adapter's taxon and name filters, and quick-log sightings store their data
 * in infoContainer before the matching dialog is built.
 */
package org.gallalio.anymallog.gui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

import org.gallalio.anymallog.GallalioApplication;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.gui.adapter.SpeciesInformationAdapter;
import org.gallalio.anymallog.gui.dialog.QuicklogSightingDialog;
import org.gallalio.anymallog.gui.dialog.SightingWithPictureDialog;
import org.gallalio.anymallog.gui.maps.SelectLocationMapActivity;
import org.gallalio.anymallog.gui.preferences.AnymalLogPreferenceActivity;
import org.gallalio.anymallog.gui.preferences.SelectPositionPreferenceActivity;
import org.gallalio.anymallog.interfaces.OperationFinishedListener;
import org.gallalio.anymallog.util.DialogUtil;

public class BiodiversityBrowser extends ActivityBase implements BiodiversityWorker.SpeciesConfigurationChangedListener,
		BiodiversityWorker.CustomStartupActivity, AbstractToggleGroup.OnCheckedButtonChangedListener,OperationFinishedListener<Boolean>{

	/**
	 * Title template that is passed unchanged to setTitle in onCreate, onResume and the worker
	 * callbacks.
	 */
	private static final String APPLICATION_NAME = "Biodiversity Browser - %s";
	
	private SpeciesInformationAdapter speciesAdapter = null;
	private AnymalLogMessageHandler messageHandler = null;
	private BiodiversityWorker biodiversityWorker = null;
	/**
	 * Inflated once in onCreate and set again as the content view after configuration changes, so
	 * every view lookup in this class goes through it.
	 */
	private View mainView=null;
	private AdvancedSearchHelper advancedSearchHelper = null;
	/**
	 * Defaults to Configuration; onCreate replaces it from the ADAPTER_DISPLAY_MODE extra and
	 * passes it to both the adapter and the advanced search helper.
	 */
	private AdapterDisplayMode displayMode = AdapterDisplayMode.Configuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, because every later step and callback dereferences biodiversityWorker.
		this.initializeServices();
		
		String displayModeString = this.getIntent().getStringExtra("ADAPTER_DISPLAY_MODE");
		if(displayModeString != null){
			// valueOf needs the exact enum constant name; any other string throws
			// IllegalArgumentException.
			this.displayMode = AdapterDisplayMode.valueOf(displayModeString);
		}
		
		//registration and setting the correct property names
		boolean resetTaxonFilter = this.getIntent().getBooleanExtra("RESET_TAXON_FILTER", false);
		this.mainView = LayoutInflater.from(this).inflate(R.layout.biodiversitybrowser, null);
		// Paired with the removal in onDestroy; each finished configuration operation calls
		// postOperationFinished, which starts an offline content download.
		this.configurationService.addOperationFinishedListener(this);
		
		this.initializeMessageHandler();

		ListView speciesListView = (ListView) this.mainView.findViewById(R.id.ListViewSpecies);
		//create an initial adapter with all species
		String taxonFilter = this.taxonService.getMultiFilterForKey(this.configurationService.getGbifSearchFilter());
		this.speciesAdapter = new SpeciesInformationAdapter(this, this.configurationService, this.persistenceService, taxonFilter,
																this.messageHandler, this.displayMode);
		speciesListView.setAdapter(this.speciesAdapter);
		speciesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a row tagged SWITCH_ADAPTER opens the advanced search; the current name
				// filter is parked in TransienApplicationInfo so that onResume can put it back
				// into the search field when the user returns.
				if(view.getTag() != null && "SWITCH_ADAPTER" == view.getTag()){
					//store the search parameter
					GallalioApplication.TransienApplicationInfo.put("SEARCHPARAMETER",BiodiversityBrowser.this.speciesAdapter.getNameFilter());
					Intent searchActivityIntent = new Intent(BiodiversityBrowser.this, AdvancedSearchActivity.class); 
					BiodiversityBrowser.this.startActivity(searchActivityIntent);
				}
			}
		});
		
		this.registerButtonListeners();
		this.registerGPSService(this.mainView);

		// The worker builds the drawer content and location listeners on mainView and takes this
		// activity as its listener; registration is repeated in onResume because finish and the
		// AnymalLog menu item deregister it.
		this.biodiversityWorker.registerSlidingDrawerContent(this, this.mainView, this);
		this.biodiversityWorker.registerLocationEventListeners(this.mainView);
		this.biodiversityWorker.registerListener(this);
		
		if(resetTaxonFilter){
			//reset the button
			this.biodiversityWorker.resetTaxonSelection(this.mainView);
		}
		
		
		//We can now set the content to the activity
		super.setContentView(this.mainView);

		//initialize the advanced search helper and register its buttons
		this.advancedSearchHelper = new AdvancedSearchHelper(this, this.messageHandler, false, this.displayMode);
		this.advancedSearchHelper.registerButtons();
		// Created only after setContentView, then its buttons are hooked into the worker's
		// advanced search drawer.
		this.biodiversityWorker.registerAdvancedSearchButtons(this.mainView, this.advancedSearchHelper);
		
		this.setTitle(APPLICATION_NAME);
		
		this.displayStartDialog(savedInstanceState);
	}

	private void initializeMessageHandler() {
		
		this.messageHandler = new AnymalLogMessageHandler(this) {
			/**
			 * Handle the loading of the species configurations.
			 */
			@Override
			public void handleMessage(Message msg) {
				// Callers post message codes here instead of touching the adapter, dialogs or
				// activities themselves; any code not matched below falls through to the base
				// handler.
				switch (msg.what) {
					case AdapterResettedMessage:
						BiodiversityBrowser.this.speciesAdapter.resetContent();
						break;
					case AdapterUpdatedMessage:
						BiodiversityBrowser.this.speciesAdapter.speciesSetUpdated();
						break;
					case ShowDialogMessage:
						BiodiversityBrowser.this.showDialog(msg.arg1);
						break;
					case StatusUpdateMessage:
						// Skipped while the activity is finishing. Otherwise both progress dialogs
						// are closed, because either one may be open when the status arrives.
						if (!BiodiversityBrowser.this.isFinishing()) {
							BiodiversityBrowser.this.closeDialog(ID_SEND_SIGHTINGS_PROGRESS_DIALOG);
							BiodiversityBrowser.this.closeDialog(ID_PROGRESS_DIALOG);
							// Rewritten so the base handler processes it as message ShowToastMessage.
							msg.what = ShowToastMessage;
							super.handleMessage(msg);
						}
						break;
					case DownloadSpeciesForSightingMessage:
						BiodiversityBrowser.this.advancedSearchHelper.downloadLoggedSpecies((String) msg.obj);
						break;
					case StartSelectLocationMessage:
						Intent selectLocationIntent = new Intent();
						selectLocationIntent.setClass(BiodiversityBrowser.this,
								SelectLocationMapActivity.class);
						BiodiversityBrowser.this.startActivityForResult(selectLocationIntent, SELECT_LOCATION_REQUEST_CODE);
						break;
					case NewSpeciesInformationLoadedMessage:
						BiodiversityBrowser.this.closeDialog(ID_PROGRESS_DIALOG);
						BiodiversityBrowser.this.advancedSearchHelper.installDownloadedSpecies((ArrayList) msg.obj);
						break;
					case SightingWithPictureMessage:
						// infoContainer must be set before the capture starts;
						// handleCapturePictureCallback later opens
						// ID_QUICKLOG_WITH_PICTURE_DIALOG, whose creation reads it together with
						// pictureUri.
						BiodiversityBrowser.this.infoContainer = (QuickLogHandler.InfoContainer) msg.obj;
						BiodiversityBrowser.this.startCaptureImage();
						break;
					case QuickLogSightingMessage:
						// Stored before showDialog because onCreateDialog passes infoContainer to
						// the QuicklogSightingDialog it builds.
						BiodiversityBrowser.this.infoContainer = (QuickLogHandler.InfoContainer) msg.obj;
						BiodiversityBrowser.this.showDialog(ID_QUICKLOG_DIALOG);
						break;
					case ResetTaxonFilterMessage:
						BiodiversityBrowser.this.resetTaxonFilter();
						break;		

					default:
						super.handleMessage(msg);
						break;
				}
			}
		};
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Records which toggleable view of mainView is visible; onRestoreInstanceState hands the
		// int back to the worker.
		outState.putInt("TOGGLE_VIEW", this.biodiversityWorker.getVisibleToggleableView(this.mainView));
		this.advancedSearchHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			int toggleView = savedInstanceState.getInt("TOGGLE_VIEW");
			this.biodiversityWorker.restoreToggleableView(this.mainView, toggleView);
			this.advancedSearchHelper.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Called because of the angle change
		super.onConfigurationChanged(newConfig);
		// Re-attaching the same mainView keeps its state, listeners and adapter instead of
		// inflating a new layout.
		super.setContentView(this.mainView);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.speciesAdapter.checkAndRestore();
		// Re-registered on every resume because finish and switching to AnymalLog mode deregister
		// this activity.
		this.biodiversityWorker.registerListener(this);

		this.setTitle(APPLICATION_NAME);

		this.biodiversityWorker.updateTaxonFilter(this.mainView);
		
		this.biodiversityWorker.updateContentAndAnimations(this, this.mainView);
		
		this.configurationService.checkAndLoadSpeciesConfiguration();
		//autosearchparameter
		String searchString = GallalioApplication.TransienApplicationInfo.remove("SEARCHPARAMETER");
		if(searchString != null){
			ExtendedSlidingDrawer searchDrawer = (ExtendedSlidingDrawer) this.mainView.findViewById(R.id.slidingDrawerTextSearch);
			if(searchDrawer.isOpened()){
				MultiAutoCompleteTextView searchInputView = (MultiAutoCompleteTextView)this.mainView.findViewById(R.id.textViewSearchSpecies);
				searchInputView.getText().clear();
				searchInputView.getText().append(searchString);	
			}
		}
		
		this.mainView.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.configurationService.removeOperationFinishedListener(this);
		if (this.speciesAdapter != null) {
			// shutdown is skipped when onCreate never built the adapter.
			this.speciesAdapter.shutdown();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case SELECT_LOCATION_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// Only a successful map selection reopens the select-location dialog through
					// the worker; all other request codes go to the base class.
					this.biodiversityWorker.showSelectLocationDialog(this, this.messageHandler, true);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case ID_HOWTOSTART_DIALOG:
				result = new android.app.AlertDialog.Builder(this).setTitle(R.string.howToStart).setItems(R.array.startSelectionItems,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {
								// The worker acts on the choice and names the dialog to show next; 0 shows none.
								BiodiversityBrowser.this.showDialog(BiodiversityBrowser.this.biodiversityWorker.handleSelectionStart(which));
							}
						}).create();
				break;
			case ID_SELECTGUIDE_DIALOG:
				result = this.biodiversityWorker.createSelectGuideDialog(this, this);
				break;
			case ID_SELECTCONFIGURATION_DIALOG_CANCELABLE:
				result = this.biodiversityWorker.createSelectConfigurationDialog(this, this, true);
				break;
			case ID_SELECTCONFIGURATION_DIALOG:
				result = this.biodiversityWorker.createSelectConfigurationDialog(this, this, false);
				break;
			case ID_HELP_DIALOG:
				result = DialogUtil.createHelpDialog(this, this.configurationService, ID_HELP_DIALOG);
				break;
			case ID_QUICKLOG_DIALOG:
				// Both sighting dialogs receive infoContainer, and the picture dialog also
				// pictureUri, as these fields stand when the dialog is created.
				result = new QuicklogSightingDialog(this, this.configurationService, this.gpsLocationService,
						this.persistenceService, this.publishingService, this.messageHandler, this.infoContainer, false);
				break;
			case ID_QUICKLOG_WITH_PICTURE_DIALOG:
				result = new SightingWithPictureDialog(this, this.configurationService, this.gpsLocationService,
						this.persistenceService, this.publishingService, this.messageHandler, this.pictureUri,
						this.infoContainer, false);
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void handleCapturePictureCallback() {
		this.showDialog(ID_QUICKLOG_WITH_PICTURE_DIALOG);
	}

	@Override
	protected void handleSelectPictureCallback() {
		// not required for the BiodiversityBrowser
	}

	private void displayStartDialog(Bundle savedInstanceState) {
		// Start dialogs are shown only in expert mode.
		if (this.configurationService.isInExpertMode()) {
			//show upgrade / setup dialog
			int dialogId = ID_NONE;
			// After a restore, dialogId stays ID_NONE and no dialog is reopened. Without the
			// STARTUPDIALOG extra, dialog ID_HOWTOSTART_DIALOG is shown.
			if (savedInstanceState == null) {
				dialogId = this.getIntent().getIntExtra("STARTUPDIALOG", ID_HOWTOSTART_DIALOG);
			}
			if (dialogId != ID_NONE) {
				this.showDialog(dialogId);
			}
		}
	}

	private void initializeServices() {
		// The worker is shared through applicationServices: the first activity to start creates
		// and registers it, and later ones reuse the same instance.
		this.biodiversityWorker = this.applicationServices.getService(BiodiversityWorker.class);
		if (this.biodiversityWorker == null) {
			this.biodiversityWorker = new BiodiversityWorker(this, this.configurationService,
					this.gpsLocationService, this.persistenceService, this.connectivityService,
					this.taxonService, this.backgroundExecutor);
			this.applicationServices.registerService(BiodiversityWorker.class, this.biodiversityWorker);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.biodiversityWorker.toggleMenu(this.mainView, false);
		// Returning false keeps the options menu from being shown; the worker's toggleMenu on
		// mainView is called instead.
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids not matched below leave result false, so the selection is not consumed.
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.itemSettings:
				this.startActivityForResult(new Intent(this, AnymalLogPreferenceActivity.class), ID_SETTINGS_ACTIVITY);
				result = true;
				break;
			case R.id.itemSelectSpeciesList:
				this.showDialog(ID_SELECTCONFIGURATION_DIALOG_CANCELABLE);
				result = true;
				break;
			case R.id.itemSelectFakePosition:
				this.startActivity(new Intent(this, SelectPositionPreferenceActivity.class));
				result = true;
				break;
			case R.id.itemAbout:
				this.showDialog(ID_ABOUT_DIALOG);
				result = true;
				break;
			case R.id.itemAnymalLogMode:
				// Deregistered before switching, so this browser stops receiving species
				// configuration callbacks while AnymalLog is in front.
				this.biodiversityWorker.deregisterListener(this);
				Intent searchActivityIntent = new Intent(this, AnymalLog.class);
				this.startActivity(searchActivityIntent);
				result = true;
				break;
		}
		return result;
	}

	@Override
	public void onSpeciesConfigurationUpdated() {
		// Posted rather than calling the adapter directly, so speciesSetUpdated runs inside the
		// message handler.
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
	}

	@Override
	public void onSpeciesConfigurationChanged(int configurationLoadState) {
		// not required
	}

	@Override
	public void onSpeciesConfigurationDownloadStatus(BiodiversityWorker.Status status) {
		switch (status) {
			case ConfigDownloadFinished:
				this.setTitle(APPLICATION_NAME);
				break;
		}
		// Every status, not only ConfigDownloadFinished, is passed on to the worker together with
		// messageHandler.
		this.biodiversityWorker.handleStatusUpdate(this, this.messageHandler, status);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is first offered to the worker for the sliding drawers; when it returns true,
			// the key is consumed and the activity stays open.
			if(this.biodiversityWorker.handleBackKeyOnSlidingDrawer(this.mainView, this.advancedSearchHelper)){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		// Deregistering here stops worker callbacks to an activity that is closing.
		this.biodiversityWorker.deregisterListener(this);
		super.finish();
	}

	@Override
	public void postOperationFinished(Boolean isSuccess) {
		
		//initialize an offline content download
		this.biodiversityWorker.doOfflineContentDownload(true, this.messageHandler);
	}

	@Override
	public void customStartupFinished() {
		//update the title again
		this.setTitle(APPLICATION_NAME);
	}
	
	@Override
	public void onCheckedButtonChanged(AbstractToggleGroup toggleGroup, int checkedId) {
		// update the filter
		String taxonFilter = this.taxonService.getFilterForButton(checkedId);
		this.biodiversityWorker.updateTaxonImage(this.mainView, taxonFilter);
		this.configurationService.setGbifSearchFilter(taxonFilter);
		this.speciesAdapter.onTaxonFilterChanged(this.taxonService.getMultiFilterForKey(taxonFilter));
	}

	@Override
	public void resetTaxonFilter() {
		this.biodiversityWorker.resetTaxonSelection(this.mainView);	
	}
	
	protected void registerButtonListeners() {

		super.registerButtonListeners(this.mainView);	
		this.biodiversityWorker.registerCommonButtons(this, this.mainView, this.messageHandler, true);
		
		//register the text change handler
		MultiAutoCompleteTextView searchInputView = (MultiAutoCompleteTextView) this.mainView.findViewById(R.id.textViewSearchSpecies);
		
		searchInputView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every edit, including the programmatic fill in onResume, and passes the
				// whole current text as the adapter's name filter.
				BiodiversityBrowser.this.speciesAdapter.onNameFilterChanged(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});	
	
	}
}
