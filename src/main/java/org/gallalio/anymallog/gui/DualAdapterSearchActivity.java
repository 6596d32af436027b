package org.gallalio.anymallog.gui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.MultiAutoCompleteTextView;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;

import org.gallalio.anymallog.GallalioApplication;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.gui.adapter.SpeciesNameAdapter;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.gui.dialog.QuicklogSightingDialog;
import org.gallalio.anymallog.gui.dialog.SightingWithPictureDialog;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.LanguageUtil;

public class DualAdapterSearchActivity extends AbstractMediaActivity {
	
	// Fields
	private static final String TAG = DualAdapterSearchActivity.class.getName();
		
	// Translation class
	protected AnymalLogMessageHandler messageHandler = null;
	
	// search helper class
	protected AdvancedSearchHelper searchHelper = null;
	
	// GPS service
	protected LocationResolverService gpsLocationService = null;
	
	// Persistence 
	protected PersistenceService persistenceService = null;
	
	// Sighting background publishing service
	protected AutomaticSightingPublisher publishingService = null;
	
	// Single checkbox mode flag
	protected boolean singleCheckMode = false;
	
	// the adapter display mode
	protected AdapterDisplayMode displayMode = AdapterDisplayMode.AllSpecies;
	
	/**
	 * Services must be looked up or created before the language is set, because LanguageUtil reads
	 * configurationService, which initializeServices assigns.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // initialize the service providers
        initializeServices();
                
		// initialize the configuration first to get the correct language
		LanguageUtil.setLanguage(this, configurationService);
        
		// message handler
		messageHandler = new AnymalLogMessageHandler(this) {
			
			@Override
		    public void handleMessage(Message message) {
		    	
		    	switch(message.what) {
		    	
					// The progress dialog (id ID_PROGRESS_DIALOG) is closed first. message.obj must be an ArrayList
					// of downloaded species, or the cast fails.
					case NewSpeciesInformationLoadedMessage:
		    			closeDialog(ID_PROGRESS_DIALOG);
		    			searchHelper.installDownloadedSpecies((ArrayList) message.obj);
		    			break;
		    			
					case StatusUpdateMessage:
		    			closeDialog(ID_PROGRESS_DIALOG);
		    			
		    			// After closing the progress dialog, the message is rewritten to what ShowToastMessage
		    			// and passed on, so the base handler treats it as message ShowToastMessage.
		    			message.what = ShowToastMessage;
		    			super.handleMessage(message);
		    			break;
					
					case DownloadSpeciesForSightingMessage:
						// selected search has been expanded -> search for downloaded species
						String searchPattern = (String) message.obj;
						searchHelper.downloadLoggedSpecies(searchPattern);
						break;
						
					// infoContainer is stored before showDialog(ID_QUICKLOG_DIALOG) because onCreateDialog reads
					// the field. Activity builds dialog ID_QUICKLOG_DIALOG only on its first show and reuses it
					// afterwards, and onPrepareDialog does not pass it a new container.
					case QuickLogSightingMessage:
						// Add a position
						infoContainer = (QuickLogHandler.InfoContainer) message.obj; 
						showDialog(ID_QUICKLOG_DIALOG);
						break;
						
					// infoContainer is stored before capture so that dialog 14, shown from
					// handleCapturePictureCallback, gets the same container.
					case SightingWithPictureMessage:
						// start the quick capture
						infoContainer = (QuickLogHandler.InfoContainer) message.obj;
						startCaptureImage();
						break;
						
		    		default:
		    			super.handleMessage(message);
		    			break;
		    	}
		    }
		};
		
		// A missing extra keeps AllSpecies. A name that is not an AdapterDisplayMode constant
		// makes valueOf throw IllegalArgumentException.
		String displayModeString = getIntent().getStringExtra("ADAPTER_DISPLAY_MODE");
		if (displayModeString != null) {
			displayMode = AdapterDisplayMode.valueOf(displayModeString);
		}
		// The helper is created last because it needs both the finished messageHandler and the
		// resolved displayMode.
		this.searchHelper = new AdvancedSearchHelper(this, messageHandler, singleCheckMode, displayMode);
	}

    protected void registerButtons() {
    	searchHelper.registerButtons();
    } 
    
    protected SpeciesNameAdapter getCurrentAdapter() {
    	return searchHelper.getCurrentAdapter();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	searchHelper.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	searchHelper.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// remove() consumes the parameter, so a search string is applied on one resume only.
    	// Clearing then appending replaces any typed text.
    	String newSearchString = GallalioApplication.TransienApplicationInfo.remove("SEARCHPARAMETER");
    	if (newSearchString != null) {
    		// set the search string
    		MultiAutoCompleteTextView searchField = (MultiAutoCompleteTextView) findViewById(R.id.multiAutoCompleteTextViewSearchPattern);
    		searchField.getText().clear();
    		searchField.getText().append(newSearchString);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	searchHelper.onDestroy();
    }
    
    /**
     * Id 13 builds the quick-log dialog and id 14 the picture sighting dialog with pictureUri.
     * Both read infoContainer as it is at creation time. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        Dialog dialog;
        switch(id) {
        	
        	case ID_QUICKLOG_DIALOG:
        		dialog = new QuicklogSightingDialog(this, configurationService, gpsLocationService, persistenceService, 
            			publishingService, messageHandler,  infoContainer, true);
            				
            	break;

        	case ID_QUICKLOG_WITH_PICTURE_DIALOG:
	    		dialog = new SightingWithPictureDialog(this, configurationService, gpsLocationService, persistenceService, 
	    				publishingService, messageHandler, pictureUri, infoContainer, true);
	    		break;
            	
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;
	    }
        		
        return dialog;
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    	switch(id) {
	        // Runs on every show of dialog ID_PROGRESS_DIALOG. It stays indeterminate and cannot be cancelled by
	        // back or outside touch. Only closeDialog(ID_PROGRESS_DIALOG) in handler cases NewSpeciesInformationLoadedMessage and StatusUpdateMessage dismisses it.
	        case ID_PROGRESS_DIALOG:
	        	this.progressDialog = (CustomProgressDialog) dialog;
	        	this.progressDialog.setIndeterminate(true);
	        	this.progressDialog.setCancelable(false);
	        	this.progressDialog.setCanceledOnTouchOutside(false);
	        	break;
	        	
	        default:
	        	break;
        }
    }
  
    /**
     * Called once the captured image is saved, so pictureUri is set when dialog 14 is created.
     */
    @Override
    protected void handleCapturePictureCallback() {
    	// capture image - callback when image is saved
    	showDialog(ID_QUICKLOG_WITH_PICTURE_DIALOG);
    }
    
    /**
     * Selecting an existing picture has no effect in this activity.
     */
    @Override
    protected void handleSelectPictureCallback() {
    	// capture image - callback when image is selected from the upload possibility
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// ignore orientation/keyboard change
    	super.onConfigurationChanged(newConfig);
  	}
	
	/**
	 * The back key is offered to searchHelper first. Any other key, or a back press it does not
	 * consume, goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processedHandleKey = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		processedHandleKey = searchHelper.handleOnBackKey();
    	}
    	
    	if (!processedHandleKey) {
    		// if we haven't handled the back button, pass key to the super class
    		processedHandleKey = super.onKeyDown(keyCode, event);
    	}
    	return processedHandleKey;
	}
	
	/**
	 * Each service is reused if already registered, otherwise created and registered so other
	 * screens share it. The order matters: configuration feeds connectivity and the publisher,
	 * connectivity feeds the location resolver, and persistence feeds the publisher.
	 */
	private void initializeServices() {
		
		ServiceProvider applicationServices = ServiceProvider.getServiceProvider();
		configurationService = applicationServices.getService(AnymalLogConfigurationService.class);
		if (configurationService == null) {
			configurationService = new AnymalLogConfigurationServiceImpl(this);
			applicationServices.registerService(AnymalLogConfigurationService.class, configurationService);
		}
		
		// initialize service provider for connectivity
		connectivityService = applicationServices.getService(ConnectivityService.class);
		if(connectivityService == null) {
			connectivityService = new ConnectivityServiceImpl(this, configurationService);
			applicationServices.registerService(ConnectivityService.class, connectivityService);
		}
		
		// initialize service provider for persistence
		persistenceService = applicationServices.getService(PersistenceService.class);
		if(persistenceService == null) {
			persistenceService = new PersistenceServiceImpl(this);
			applicationServices.registerService(PersistenceService.class, persistenceService);
		}
		
		// initialize the GPS service
		gpsLocationService = applicationServices.getService(LocationResolverService.class);
		if (gpsLocationService == null) {
			// postInitialize runs only for a newly created resolver, before it is registered. A
			// reused resolver is not initialized again.
			gpsLocationService = new LocationResolver(this, connectivityService);
			gpsLocationService.postInitialize();
			applicationServices.registerService(LocationResolverService.class, gpsLocationService);
		}
		
		// initialize the sighting publishing service
		publishingService = applicationServices.getService(AutomaticSightingPublisher.class);
		if (publishingService == null) {
			publishingService = new AutomaticSightingPublisher(configurationService, persistenceService, connectivityService);
			applicationServices.registerService(AutomaticSightingPublisher.class, publishingService);
		}
	}
}
