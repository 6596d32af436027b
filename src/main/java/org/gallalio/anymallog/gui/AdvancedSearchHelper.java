package org.gallalio.anymallog.gui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.ServiceProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.SpeciesInformationComparator;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.gui.adapter.SimpleCursorWrapper;
import org.gallalio.anymallog.gui.adapter.SpeciesNameAdapter;
import org.gallalio.anymallog.gui.adapter.SpeciesNameCursorAdapter;
import org.gallalio.anymallog.gui.adapter.SpeciesNameOnlineAdapter;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.LocalizationService;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.services.TaxonService;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LocalizationServiceImpl;

/**
 * Helper class to handle operations for the advanced species search 
 */

public class AdvancedSearchHelper implements GallalioActivityInterface {

	/* Constants */

	private static final String TAG = AdvancedSearchHelper.class.getName();

	private static final String KEY_SEARCH_LANGUAGE = "SEARCH_LANGUAGE";
	private static final String KEY_DISPLAYED_CHILD = "DISPLAYED_CHILD";
	private static final String KEY_CURRENT_ADAPTER_TYPE = "CURRENT_ADAPTER_TYPE";

	/* Members */

	/**
	 * Hold a reference to the activity context
	 */
	private Activity context = null;

	/**
	 * Handler for text messages to the user
	 */
	private AnymalLogMessageHandler messageHandler = null;

	/**
	 * Service for persistence access
	 */
	private PersistenceService persistenceService = null;

	/**
	 * Taxon service to access higher taxa
	 */
	private TaxonService taxonService = null;

	/**
	 * The configuration service delivers properties
	 */
	private AnymalLogConfigurationService configurationService = null;

	/**
	 * Service to check connectivity
	 */
	private ConnectivityService connectivityService = null;

	/**
	 * Localization functionality
	 */
	private LocalizationService localizationService = null;

	/**
	 * Cursor adapter for getting the species names from database
	 */
	private SpeciesNameCursorAdapter localAdapter = null;

	/**
	 * Adapter to do the online species search. 
	 */
	private SpeciesNameOnlineAdapter onlineAdapter = null;

	/**
	 * Adapter to use from UI
	 */
	private SpeciesNameAdapter currentAdapter = null;

	/**
	 * List to show search results
	 */
	protected ListView listView = null;

	/**
	 * Remember switch to another activity upon user selection
	 */
	protected boolean changeActivitySupported = false; 

	/**
	 * The flipper between search and options page
	 */
	private ViewFlipper flipper = null;

	/**
	 * The search language code
	 */
	private String searchLanguage = null;

	/**
	 * The current search string that is used to filter the list of species
	 */
	private String searchString = null;

	/**
	 * Enumeration of supported adapter types in UI
	 *
	 */
	protected enum AdapterType {
		LocalAdapter,
		OnlineAdapter
	};

	/**
	 * Type of the currently active adapter
	 */
	protected AdapterType currentAdapterType = AdapterType.LocalAdapter; 

	/**
	 * The current adapter display mode
	 */
	protected AdapterDisplayMode adapterDisplayMode = AdapterDisplayMode.AllSpecies;

	/* Methods */

	/**
	 * Constructor initializing the reference to the context and the message handler, and read the default species language
	 * @param context Context
	 * @param messageHandler Message handler for general purpose messages
	 * @param singleCheckMode Whether to use single mode for species checks
	 * @param adapterDisplayMode The adapter display mode
	 */
	public AdvancedSearchHelper(Activity context, AnymalLogMessageHandler messageHandler, 
			boolean singleCheckMode, AdapterDisplayMode adapterDisplayMode) {
		// Order matters. The services must exist before configurationService is read on the next
		// line. listView must be looked up before registerListeners attaches the adapter.
		// createAdapters must run first, or the list would get a null adapter.
		this.context = context;
		this.messageHandler = messageHandler;
		initializeServices();
		this.searchLanguage = configurationService.getConfigurationLanguage();
		this.listView = (ListView)context.findViewById(R.id.listView);
		this.flipper = (ViewFlipper)this.context.findViewById(R.id.viewFlipperAdvancedSearch);
		this.adapterDisplayMode = adapterDisplayMode;
		createAdapters(singleCheckMode);
		// initializeViews needs searchLanguage and localizationService, which are set above.
		initializeViews();
		registerListeners();
	}

	/**
	 * Save the UI state on details page
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(KEY_SEARCH_LANGUAGE, getSearchLanguage());
		savedInstanceState.putInt(KEY_DISPLAYED_CHILD, getViewFlipperPosition());
		// The enum is stored as a Serializable and cast back on restore.
		savedInstanceState.putSerializable(KEY_CURRENT_ADAPTER_TYPE, getCurrentAdapterType());
	}

	/**
	 * Restore the UI state for the details page
	 * @param savedInstanceState Previously saved Bundle
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores in this order: language, then page, then adapter type. The adapter switch
		// refilters with the language already set. Missing values keep the current state.
		if (savedInstanceState != null) {
			String savedSearchLanguage = savedInstanceState.getString(KEY_SEARCH_LANGUAGE);
			if (savedSearchLanguage != null)
				setSearchLanguage(savedSearchLanguage);
			// 0 is the search page.
			setViewFlipperPosition(savedInstanceState.getInt(KEY_DISPLAYED_CHILD, 0));
			AdapterType adapterType = (AdapterType)savedInstanceState.getSerializable(KEY_CURRENT_ADAPTER_TYPE);
			if (adapterType != null)
				setCurrentAdapterType(adapterType);
		}		
	}

	/**
	 * Triggered when the user pressed the back button
	 * @return TRUE if the backpress was handled, FALSE otherwise
	 */
	public boolean handleOnBackKey() {
		boolean handled = false;
		// A child above 0 means the options page is showing. Back then returns to the search page
		// and applies the typed language. Otherwise, back from the online adapter returns to the
		// local one. Only in the remaining case is false returned, so the activity handles the key
		// itself.
		if (flipper.getDisplayedChild() > 0) {
			updateLanguageSettings();
			flipper.showPrevious();
			handled = true;
		} else if (currentAdapterType == AdapterType.OnlineAdapter) {
			switchAdapter();
			handled = true;
		}
		return handled;
	}

	/**
	 * Clean up resources
	 */
	public void onDestroy() {
		// Only the local adapter is closed. A close failure is logged and not rethrown.
		if(localAdapter != null)
			try {
				localAdapter.close();
			} catch (IOException ioexc) {
				Log.e(TAG,"Failed to close cursor localAdapter properly: " + ioexc);
			}
	}

	/**
	 * Update the species list according to the checked species 
	 */
	public void updateListWithSelection() {
		// Null or empty means nothing is checked.
		ArrayList<String> speciesUidsToAdd = getCurrentAdapter().getCheckedIds();
		if (speciesUidsToAdd != null && speciesUidsToAdd.size() > 0) {
			// Removes, in place, the UIDs already in the configuration. An empty list afterwards
			// means every selection was already present.
			cleanSpeciesUidList(speciesUidsToAdd);		
			if (speciesUidsToAdd.size() > 0) {
				switch (currentAdapterType) {
				case LocalAdapter:
					updateListFromLocalDatase(speciesUidsToAdd, searchLanguage);
					break;
				case OnlineAdapter:
					downloadSelectedSpeciesFromServer(speciesUidsToAdd, searchLanguage);
					break;
				default:
					break;
				}
			} else
				messageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.allSpeciesAlreadyInList));
		} else 
			messageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.noSpeciesSelected));		
	}

	/**
	 * Request focus of the list view
	 */
	public void requestFocusForList() {
		listView.requestFocus();		
	}

	/**
	 * Register the behavior of the buttons, and set defaults to the displayed views
	 */
	public void registerButtons() {
		flipper = (ViewFlipper)context.findViewById(R.id.viewFlipperAdvancedSearch);

		/* Set the listener actions */
		View switchToOptionsView = context.findViewById(R.id.imageViewSwitchToSearchOptions);
		switchToOptionsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				flipper.showNext();
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager)context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(clickedView.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		View switchToSearchView = context.findViewById(R.id.imageViewSwicthToSearchView);
		switchToSearchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				flipper.showPrevious();
				updateLanguageSettings();
			}
		});

		RadioGroup buttonGroup = (RadioGroup)context.findViewById(R.id.radioGroupNameSearchOptions);
		// The saved constraint is checked before the listener is attached, so this initial
		// selection neither writes the configuration back nor starts a filter.
		buttonGroup.check(getButtonForConstraint(configurationService.getSearchForNameConstraint()));
		buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				configurationService.setSearchForNameConstraint(getNameSearchConstraint(checkedId));
				// Changing the constraint refilters right away with the last search string.
				getCurrentAdapter().getFilter().filter(createSearchPattern(searchString));
			}		
		});
	}

	/**
	 * Start an asynchronous thread to download information about species in the background 
	 * @param speciesUidToDownload UID of the species to download 
	 */
	public void downloadLoggedSpecies(final String speciesUidToDownload) {
		Runnable downloadTask = new Runnable() {
			@Override
			public void run() {
				CommunicationWorker communicationWorker = new CommunicationWorker(); 
				// The language is read when the thread runs, not when this method is called.
				// Failures are only logged, and the user gets no message.
				String language = searchLanguage;
				SpeciesInformation loadedInformation = 
					communicationWorker.downloadSpeciesByUid(speciesUidToDownload, language,
							configurationService, persistenceService, connectivityService);
				if (loadedInformation != null) {
					// If the download was successful, add information to the persistence storage
					ArrayList<SpeciesInformation> infoList = new ArrayList<SpeciesInformation>();
					infoList.add(loadedInformation);
					if (!persistenceService.addSpeciesInformation(infoList, language))
						Log.e(TAG, "Failed to store downloaded species!");
				} else
					Log.e(TAG,"Failed to download species information for logged species.");
			}
		};
		// Runs on a plain thread, outside the UI thread, so the thread body must not touch views.
		new Thread(downloadTask).start();
	}

	/**
	 * Install downloaded species
	 *	@param downloadedInformation The downloaded species information
	 */
	public void installDownloadedSpecies(ArrayList<SpeciesInformation> downloadedInformation) {
		boolean speciesAdded = false;
		// The Configuration case updates the in-memory configuration only when the database write
		// succeeded.
		switch (adapterDisplayMode) {
		case AllSpecies:
			speciesAdded = persistenceService.addSpeciesInformation(downloadedInformation, 
					configurationService.getConfigurationLanguage());
			break;
		case Configuration:
			speciesAdded = persistenceService.addSpeciesInformationToConfiguration(downloadedInformation, 
					configurationService.getConfigurationID(),
					configurationService.getConfigurationLanguage());
			if (speciesAdded)
				updateCurrentConfiguration(downloadedInformation);
			break;
		case Favorite:
			speciesAdded = persistenceService.addSpeciesInformation(downloadedInformation, 
					configurationService.getConfigurationLanguage());
			// Uses &= rather than an early exit, so every species is still marked as favorite even
			// after one update fails. For example, results true, false, true end as false, and the
			// error toast is shown.
			for (SpeciesInformation species : downloadedInformation)
				speciesAdded &= persistenceService.updateSpeciesFavoriteState(species.getSpeciesUid(), true);
			// Sent after the favorite updates regardless of their outcome.
			messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
			break;
		}
		if (!speciesAdded)
			messageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.addedSpeciesError));		
	}

	/**
	 * Get the current adapter
	 * @return The current adapter
	 */
	public SpeciesNameAdapter getCurrentAdapter() {
		return this.currentAdapter;
	}

	/**
	 * Current search language getter 
	 *
	 * @return The searchLanguage
	 */
	public String getSearchLanguage() {
		return this.searchLanguage;
	}

	/**
	 * Sets the current language
	 * @param language The name of the language to use for species name search
	 */
	public void setSearchLanguage(String language) {
		// The comparison ignores case, so "DE" after "de" triggers no update.
		// updateLanguageSettings takes its value from the language text field, not from this
		// argument. If that field holds a recognised language, searchLanguage is overwritten with
		// the code derived from it.
		if (this.searchLanguage == null || !this.searchLanguage.equalsIgnoreCase(language)) {
			this.searchLanguage = language;
			updateLanguageSettings();
		}		
	}

	/**
	 * The current adapter type
	 * @return The current adapter type
	 */
	public AdapterType getCurrentAdapterType() {
		return this.currentAdapterType;
	}

	/**
	 * Set the current adapter type
	 * @param adapterType The adapter type
	 */
	public void setCurrentAdapterType(AdapterType adapterType) {
		// switchAdapter toggles between the two types. It must only be called when the type
		// differs, and with exactly two types, one toggle reaches the requested one.
		if (this.currentAdapterType != adapterType)
			switchAdapter();
	}

	/**
	 * Get the current position of the view flipper
	 * @return A value >=0 for the child position
	 */
	public int getViewFlipperPosition() {
		return flipper.getDisplayedChild();
	}

	/**
	 * Sets the position of the view flipper
	 * @param displayedChild
	 */
	public void setViewFlipperPosition(int displayedChild) {
		flipper.setDisplayedChild(displayedChild);
	}

	/**
	 * Initialize the UI views
	 */
	private void initializeViews() {
		// Initialize search language top view
		TextView languageView = (TextView)context.findViewById(R.id.textViewLanguage);
		languageView.setText(searchLanguage.toUpperCase());
		// Initialize autocomplete text field
		AutoCompleteTextView searchLanguageView = 
			(AutoCompleteTextView)context.findViewById(R.id.AutoCompleteTextViewLanguage);
		// The display name is given in the device's default locale, for example "de" shows as
		// "German" under an English locale.
		searchLanguageView.setText(new Locale(searchLanguage).getDisplayLanguage());
		searchLanguageView.setAdapter(localizationService.getLocalesArrayAdapter(context));
	}

	/**
	 * Register the listeners  
	 */
	private void registerListeners() {
		// Register listener for search pattern changes
		MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView)context.findViewById(R.id.multiAutoCompleteTextViewSearchPattern);
		textView.addTextChangedListener(new TextWatcher() {			

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {			
			}

			@Override
			public void afterTextChanged(Editable text) {
				String currentSearchString = text.toString();
				// An empty field triggers no filtering, so the list keeps its last result.
				// searchString still becomes empty, so later refilters use "%%".
				if (currentSearchString != null && currentSearchString.length() > 0) {
					ListView resultListView = (ListView)context.findViewById(R.id.listView);
					// Filters whatever adapter the list holds. switchAdapter keeps this equal to
					// currentAdapter.
					Filterable filterAdapter = (Filterable)resultListView.getAdapter();
					filterAdapter.getFilter().filter(createSearchPattern(currentSearchString));
				}
				searchString = currentSearchString;
			}
		});

		// Set behavior for list view items if user clicks on item
		listView.setTextFilterEnabled(true);
		listView.setAdapter(getCurrentAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (view instanceof GenericIdView<?>) {
					// Row IDs are species UID strings.
					@SuppressWarnings("unchecked") GenericIdView<String> checkableRow = (GenericIdView<String>)view;
					checkableRow.toggle();
					// The row is toggled first, and its new state is then handed to the adapter.
					getCurrentAdapter().toggleCheckState(checkableRow.getDataId(), checkableRow.isChecked());
				} else if (view.getTag() != null && "SWITCH_ADAPTER" == view.getTag()) {
					switchAdapter();
				}
			}			
		});
	}

	/**
	 * Create the adapters to be used for list population
	 *	@param singleCheckMode Whether to use single mode for species checks 
	 */
	private void createAdapters(boolean singleCheckMode) {		
		// Create the array of column names from the cursor to map to view column IDs
		String[] from = new String[] {
				"NAME",
				"ALTNAME"
		};
		int[] to = new int[] {
				R.id.checkableRowTitle,
				R.id.checkableRowCaption
		};
		SimpleCursorWrapper cursorWrapper = persistenceService.getSpeciesNamesCursorWrapper(configurationService.getConfigurationLanguage(),"");
		this.localAdapter = new SpeciesNameCursorAdapter(this.context, cursorWrapper,
				R.layout.checkablerow,  
				configurationService, 
				from, to,
				"_id",
				singleCheckMode,
				this.messageHandler);
		this.onlineAdapter = new SpeciesNameOnlineAdapter(this.context, this.messageHandler,
				configurationService, connectivityService,
				singleCheckMode);
		// The local adapter is the start state, matching the default of currentAdapterType. The
		// two fields must always change together.
		this.currentAdapter = this.localAdapter;
	}

	/**
	 * Switch the adapter according to the current state 
	 */
	private void switchAdapter() {
		switch (currentAdapterType) {
		case LocalAdapter:
			currentAdapter = onlineAdapter;
			currentAdapterType = AdapterType.OnlineAdapter;
			// The online adapter is emptied each time it becomes active. The local adapter keeps
			// its cursor.
			onlineAdapter.clear();
			break;
		case OnlineAdapter:
			currentAdapter = localAdapter;
			currentAdapterType = AdapterType.LocalAdapter;
			break;
		}
		// The list gets the new adapter before the refilter, so the current search string is
		// applied to the adapter now on screen.
		listView.setAdapter(getCurrentAdapter());
		getCurrentAdapter().getFilter().filter(createSearchPattern(searchString));
	}

	/**
	 * Initializes the services the activity is relying on
	 */
	private void initializeServices() {		
		// Each service is taken from the shared provider and created and registered only when
		// absent, so later users get the same instance.
		ServiceProvider applicationServices = ServiceProvider.getServiceProvider();
		persistenceService = applicationServices.getService(PersistenceService.class);
		if (persistenceService == null) {
			persistenceService = new PersistenceServiceImpl(context);
			applicationServices.registerService(PersistenceService.class, persistenceService);
		}
		// The configuration service must exist before the connectivity, taxon and localization
		// services, which are built from it.
		configurationService = applicationServices.getService(AnymalLogConfigurationService.class);
		if (configurationService == null) {
			configurationService = new AnymalLogConfigurationServiceImpl(context);
			applicationServices.registerService(AnymalLogConfigurationService.class, configurationService);
		}
		connectivityService = applicationServices.getService(ConnectivityService.class);
		if (connectivityService == null) {
			connectivityService = new ConnectivityServiceImpl(context, configurationService);
			applicationServices.registerService(ConnectivityService.class, connectivityService);
		} 
		this.taxonService = applicationServices.getService(TaxonService.class);
		if (this.taxonService == null) {
			this.taxonService = new TaxonService(context,configurationService);
			applicationServices.registerService(TaxonService.class, this.taxonService);
		}
		localizationService = applicationServices.getService(LocalizationService.class);
		if (localizationService == null) {
			localizationService = new LocalizationServiceImpl(new Locale(configurationService.getLanguage()));
			applicationServices.registerService(LocalizationService.class, localizationService);
		}
	}

	/**
	 * Update the language setting displayed at the top of the view
	 */
	private void updateLanguageSettings() {
		AutoCompleteTextView searchLanguageView = 
			(AutoCompleteTextView)context.findViewById(R.id.AutoCompleteTextViewLanguage);
		String languageString = searchLanguageView.getText().toString();
		// The field shows a display name such as "German" for "de" (see initializeViews). A null
		// result means the text maps to no known language, and then language, label and adapters
		// all stay as they were.
		languageString = localizationService.checkAndGetLanguageCode(languageString);		
		if (languageString != null) {
			searchLanguage = languageString;
			TextView languageView = (TextView)context.findViewById(R.id.textViewLanguage);
			languageView.setText(searchLanguage.toUpperCase());
			// Update the adapters with the new language
			onlineAdapter.setSearchLanguage(searchLanguage);
			localAdapter.setSearchLanguage(searchLanguage);
			getCurrentAdapter().getFilter().filter(createSearchPattern(searchString));
		}			
	}

	/**
	 * Create a pattern (wildcards around the search string) to select from the localized names
	 * @param currentSearchString Current search string to create the pattern for
	 * @return The search pattern
	 */
	private String createSearchPattern(String currentSearchString) {
		// Example: "owl" becomes "%owl%", which matches any name containing "owl".
		return "%" + (currentSearchString == null ? "" : currentSearchString) + "%"; 
	}

	/**
	 * Get the desired name search constraint according to the delivered button identifier 
	 * @param checkedId Identifier of the radio button that is currently checked
	 * @return Requested constraint with default setting in case of error = ALL
	 */
	private SearchSpeciesNameConstraint getNameSearchConstraint(int checkedId) {
		// Unknown button IDs fall back to searching all names.
		SearchSpeciesNameConstraint selectedConstraint = SearchSpeciesNameConstraint.All;
		switch (checkedId) {
		case R.id.radioSearchLocalizedNames:
			selectedConstraint = SearchSpeciesNameConstraint.LocalizedNames;
			break;
		case R.id.radioSearchScienticNames:
			selectedConstraint = SearchSpeciesNameConstraint.ScientificNames;
			break;
		case R.id.radioSearchBoth:
			selectedConstraint = SearchSpeciesNameConstraint.All;
			break;
		}
		return selectedConstraint;
	}

	/**
	 * Get the ID of the radio button corresponding to the delivered constraint
	 * @param constraint The constraint to select the radio button for
	 * @return A button to check 
	 */
	private int getButtonForConstraint(SearchSpeciesNameConstraint constraint) {
		// Any constraint not matched below keeps the "both" button.
		int buttonId = R.id.radioSearchBoth;
		switch (constraint) {
		case All:
			buttonId = R.id.radioSearchBoth;
			break;
		case ScientificNames:
			buttonId = R.id.radioSearchScienticNames;
			break;
		case LocalizedNames:
			buttonId = R.id.radioSearchLocalizedNames;
			break;
		}
		return buttonId;
	}

	/**
	 * Check if the list contains items that are already in the configuration species list.
	 * Remove those species Uids from the checklist.
	 * @param speciesUidsToAdd List of species Uids to check
	 */
	private void cleanSpeciesUidList(ArrayList<String> speciesUidsToAdd) {
		for (SpeciesInformation existingInformation : configurationService.getSpeciesInformation()) {
			// Walks backwards so that removing an entry by index never shifts an entry that has
			// not been visited yet. The break removes only one match per existing species, so a
			// UID checked twice would keep its second copy.
			for (int index = speciesUidsToAdd.size() - 1; index >= 0; index--) {
				String speciesUid = speciesUidsToAdd.get(index);
				if (existingInformation.getSpeciesUid().equals(speciesUid)) {
					speciesUidsToAdd.remove(index);
					break;
				}
			}
		}				
	}

	/**
	 * Update the species list with species from local database
	 * @param speciesUidsToAdd Species to add
	 * @param language The language to retrieve species information for
	 */
	private void updateListFromLocalDatase(ArrayList<String> speciesUidsToAdd, String language) {
		// In AllSpecies mode the selected species are already local, so nothing is written and the
		// result counts as success.
		boolean speciesAdded = false;
		Collection<SpeciesInformation> speciesInformation = null;
		switch (adapterDisplayMode) {
		case AllSpecies:
			speciesAdded = true;
			break;
		case Configuration:
			speciesAdded = persistenceService.addSpeciesToConfiguration(speciesUidsToAdd, 
					configurationService.getConfigurationID(),
					language);
			if (speciesAdded) {
				// Species details are read back only after the configuration write succeeded.
				speciesInformation = persistenceService.getSpeciesInformation(speciesUidsToAdd, language);
				updateCurrentConfiguration(speciesInformation);
			}
			break;
		case Favorite:
			speciesAdded = true;
			// As above, all favorite updates run, and any single failure turns the overall result
			// to false. Message AdapterUpdatedMessage is sent whether or not they succeeded.
			for (String speciesUid : speciesUidsToAdd)
				speciesAdded &= persistenceService.updateSpeciesFavoriteState(speciesUid, true);
			messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
			break;
		}
		if (!speciesAdded)
			messageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.addedSpeciesError));		
	}

	/**
	 * 	Download species information for all those species not in current list   
	 * @param speciesUidsToDownload Uids of species to download
	 * @param language Language to search for
	 */
	private void downloadSelectedSpeciesFromServer(ArrayList<String> speciesUidsToDownload, String language) {
		// Lock orientation
		context.setRequestedOrientation(context.getResources().getInteger(R.integer.orientation));
		// Start downloading information
		context.showDialog(ID_PROGRESS_DIALOG);		
		// The orientation lock and dialog ID_PROGRESS_DIALOG set above are undone only in onPostExecute.
		DownloadSpeciesTask downloadTask = new DownloadSpeciesTask(speciesUidsToDownload, language,
				configurationService, persistenceService, connectivityService);
		// Start asynchronous task
		downloadTask.execute();
	}

	/**
	 * Updates the current configuration for the newly added species information
	 * @param speciesInformation Species information to add if the current list is not empty
	 */
	private void updateCurrentConfiguration(Collection<SpeciesInformation> speciesInformation) {
		ArrayList<SpeciesInformation> currentInfo = configurationService.getSpeciesInformation();
		// In-memory species are added, re-sorted and announced only when the list already holds
		// entries. An empty list is left untouched.
		if (!currentInfo.isEmpty()) {
			configurationService.getSpeciesInformation().addAll(speciesInformation);
			Collections.sort(configurationService.getSpeciesInformation(), new SpeciesInformationComparator());
			configurationService.informSpeciesSetChanged();
		}
		// Make sure we also can submit observations with this species 
		configurationService.setGbifSearchFilter(this.taxonService.getAnythingFilter());
		// The anything filter and the success toast are applied even when the list was empty.
		messageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.addedSpeciesSuccess));
	}

	/**
	 * Task that does the work to download species information of multiple species 
	 */
	private class DownloadSpeciesTask extends AsyncTask<Void, Void, ArrayList<SpeciesInformation>> {

		/* Members */

		/**
		 * The worker to do the downloads
		 */
		private CommunicationWorker communicationWorker = null;

		/**
		 * Species Uids to download
		 */
		private ArrayList<String> speciesUidsToDownload = null;

		/**
		 * The language to download species information in
		 */
		private String language = null;

		/**
		 * The configuration handle
		 */
		private AnymalLogConfigurationService configuration = null;

		/**
		 * The persistence handle
		 */
		private PersistenceService persistence = null;

		/**
		 * The connectivity handle
		 */
		private ConnectivityService connectivity = null;

		/**
		 * Constructor
		 * @param speciesUidsToDownload UIDs of species to download
		 * @param language Language to download species information in
		 * @param configuration Configuration to read properties
		 * @param persistence Persistence handle
		 * @param connectivity Connectivity handle
		 */
		public DownloadSpeciesTask(ArrayList<String> speciesUidsToDownload, String language,
				AnymalLogConfigurationService configuration, PersistenceService persistence,
				ConnectivityService connectivity) {
			this.speciesUidsToDownload = speciesUidsToDownload;
			this.language = language;
			this.configuration = configuration;
			this.persistence = persistence;
			this.connectivity = connectivity;
			this.communicationWorker = new CommunicationWorker();
		}

		@Override
		/**
		 * Work to be done in background    
		 * @return The downloaded {@link SpeciesInformation}
		 */
		protected ArrayList<SpeciesInformation> doInBackground(Void... noargs) {
			// Runs on a worker thread, so views must not be touched here.
			return communicationWorker.downloadSpeciesByUids(this.speciesUidsToDownload, this.language,
						this.configuration, this.persistence, this.connectivity);
		}

		@Override
		/**
		 * Signal the UI that the download is done
		 * @param loadedInformation The downloaded species information
		 */
		protected void onPostExecute(ArrayList<SpeciesInformation> loadedInformation) {
			// Both null and an empty list count as a failed download. The message carries the
			// error text resource in arg1.
			if (loadedInformation == null || loadedInformation.isEmpty()) {
				// Something went wrong, tell the user
				Message infoMessage = new Message();
				infoMessage.what = AnymalLogMessageHandler.StatusUpdateMessage;
				infoMessage.arg1 = R.string.configDownloadError;
				messageHandler.sendMessage(infoMessage);
			} else
				installDownloadedSpecies(loadedInformation);			
			// Unlock UI orientation
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);		
			// And remove progress dialog
			context.removeDialog(ID_PROGRESS_DIALOG);
		}
	}

}
