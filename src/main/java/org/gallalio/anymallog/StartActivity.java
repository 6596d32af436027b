/*
 * Drives the app's launch: shows a splash screen with progress bars while services load, then the
 * start menu. onCreate either reuses services already held by ServiceProvider or runs
 * LoadServicesAsynchTask, which calls initializeServices on a background thread and reports
 * progress to messageHandler as messages 10 and 35. When loading ends, message 31 arrives after a
 * delay and runs onServicesLoaded. That leads through the licence, application-mode, language and
 * change-log dialogs to a start layout whose views launch the feature activities. State that must
 * survive a rotation is carried by SplashStateSaver and the saved-instance Bundle.
 */
package org.gallalio.anymallog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.interfaces.ProgressListener;
import de.soltevo.rss.RssService;
import de.soltevo.rss.gui.NewsReaderActivity;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.enums.FileType;
import org.gallalio.anymallog.gui.AdvancedSearchActivity;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.gui.SelectLogFormListViewActivity;
import org.gallalio.anymallog.gui.SelectSpeciesForMediaActivity;
import org.gallalio.anymallog.gui.SelectSpeciesListOrGuideActivity;
import org.gallalio.anymallog.gui.SightingListViewActivity;
import org.gallalio.anymallog.gui.WebViewActivity;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.gui.maps.BiodiversityBrowserMapActivity;
import org.gallalio.anymallog.gui.preferences.AnymalLogPreferenceActivity;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.BackgroundExecutor;
import org.gallalio.anymallog.services.LocalizationService;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.services.TaxonService;
import org.gallalio.anymallog.util.DeviceUtil;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;
import org.gallalio.anymallog.util.LocalizationServiceImpl;
import org.gallalio.identificationkeys.gui.SelectIdentificationKeyListActivity;

/**
 * The first activity that is started when gallalio logger is started. Shows the splash screen while the services
 * are initialized and afterwards shows the start menu.
 * 
 */
public class StartActivity extends Activity implements GallalioActivityInterface
{
	/* Constants */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE	= 1;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE		= 2;
	private static final int BIODIVERSITY_BROWSER_REQUEST_CODE		= 3;
	private static final int BIODIVERSITY_BROWSER_MAP_REQUEST_CODE	= 4;
	private static final int REGISTER_DEVICE_ACTIVITY_REQUEST_CODE	= 5;
	private static final int PREFERENCES_REQUEST_CODE				= 6;
	private static final int IDENTIFY_SPECIES_REQUEST_CODE			= 7;

	/**
	 * Delay in milliseconds between the end of service loading and the handling of message 31, so
	 * the splash stays up at least this long after loading.
	 */
	private static final int SPLASHDISPLAYTIME	= 2000;
	
	/** String of the class name for the gallalio activity group, that is used to retrieve the legacy settings */
	private static final String PREFERENCES_CLASS_STRING = "org.gallalio.anymallog.GallalioActivityGroup";
	
	/** The key of the application preferences that holds the last version of the application that the change log was shown */
	private static final String	CHANGELOG_VERSION				= "GALLALIO_CHANGELOG_VERSION";
	/**
	 * With no stored value, any positive version code is newer than 0, so the change log is shown
	 * on the first run.
	 */
	private static final int	CHANGELOG_VERSION_DEFAULT		= 0;
	
	
	/* Access codes for results */
	/** Result code to signal that the applicationMode has changed */
	public static final int RESULT_CHANGED_APPLICATIONMODE = 9;
	/** Result code to signal that the application language has changed */
	public static final int RESULT_CHANGED_LANGUAGE = RESULT_CHANGED_APPLICATIONMODE - 1;

	/**
	 * Bundle keys under which onSaveInstanceState stores displayLicenceDialog and setSplashLayout.
	 */
	private static final String KEY_DISPLAY_LICENCE = "KEY_DISPLAY_LICENCE";
	private static final String KEY_DISPLAY_SPLASH = "KEY_DISPLAY_SPLASH";
	
	/**
	 * Default for the EULA flag when neither preference file holds the key, so an unknown state
	 * counts as not accepted.
	 */
	private static final boolean IS_EULA_ACCEPTED = false;
	
	/**
	 * 100.0 / 11.0 is about 9.09 and the cast gives 9. A first start sends 11 progress messages
	 * (nine service loads, the taxonomy check, the start message), which adds up to 99.
	 */
	private static final int ProgressStep = (int) (100.0 / 11.0);
	
	/* Fields */
	private LocationResolverService gpsLocationService			= null;
	/**
	 * Service references copied from ServiceProvider by initializeServices; they stay null until
	 * that has run for this instance.
	 */
	private ConnectivityService		connectivityService			= null;
	private AnymalLogConfigurationService	configurationService			= null;
	
	/**
	 * Kept across rotations through SplashStateSaver so a running load is reattached rather than
	 * restarted.
	 */
	private LoadServicesAsynchTask	loadServicesAsynchTask		= null;
	
	/**
	 * True while the splash layout is, or should be, shown. startGallalioActivity clears it, so
	 * later recreations go straight to the start menu.
	 */
	private boolean setSplashLayout   = true;
	/**
	 * Cleared once the licence dialog has been created, so checkLicenceAndStartActivity does not
	 * request it a second time.
	 */
	private boolean displayLicenceDialog = true;
	/**
	 * Runs on the UI thread and receives every message the loader sends: 10 step progress, 21 show
	 * a dialog, 31 services loaded, 32 licence accepted, 35 detailed progress.
	 */
	private AnymalLogMessageHandler messageHandler = null;
	
	/**
	 * Target of the camera capture. It is stored in the saved state because the camera result can
	 * arrive in a new instance.
	 */
	private Uri pictureUri = null; 
	
	private ProgressBar progressBar = null;
	private ProgressBar progressBarDetailed = null;
	
	private TextView progressText = null;
	private TextView progressTextDetailed = null;
	
	/**
	 * Set after a language change so onPrepareOptionsMenu inflates the menu again with the new
	 * locale's strings.
	 */
	private boolean changeLocale = false;
	
	
	/**
	 * Handles the dispatch of loader messages, then picks one of two paths. If no splash is needed
	 * and ServiceProvider already has services, it loads them in place and posts 31 at once.
	 * Otherwise it shows the splash and starts or reattaches the loader. Retained state wins over
	 * the Bundle, and splash defaults to true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.messageHandler = new AnymalLogMessageHandler(this)
		{
			@Override
		    public void handleMessage(Message msg)
		    {
				switch (msg.what)
				{
					case 10:
						StartActivity.this.stepUpProgress(msg.arg1);
						break;
					case 21:
						if (!StartActivity.this.isFinishing())
						{
							StartActivity.this.showDialog(msg.arg1);
						}
						break;
					case 31:
						StartActivity.this.onServicesLoaded();
						break;
					case 35:
						StartActivity.this.stepUpDetailedProgress(msg.arg1, msg.arg2);
						break;
					case 32:
						
						// Message 32 follows licence acceptance. Dialog 8 opens a chain: its OK
						// shows dialog 7, and both answers of dialog 7 go on to the change log.
						StartActivity.this.setLanguageOnFirstStart();
						StartActivity.this.startGallalioActivity();
						StartActivity.this.showDialog(8);
						break;
					default:
						super.handleMessage(msg);
						break;
				}
		    }
			
		};
		
		SplashStateSaver data = (SplashStateSaver)getLastNonConfigurationInstance();
		if (data != null)
		{
			setSplashLayout = data.requiresSplashLayout;
			loadServicesAsynchTask = data.asynchTask;
		}
		else if (savedInstanceState != null)
		{
			setSplashLayout = savedInstanceState.getBoolean(KEY_DISPLAY_SPLASH, true);
		}
		
		// Initialize the services if neccessary
		ServiceProvider provider = ServiceProvider.getServiceProvider();
		// Both conditions are needed: an instance that has left the splash can still find the
		// registry empty after the process restarts, and it must then load with progress shown.
		if ((setSplashLayout == false) && provider.hasServices())
		{
			initializeServices();
			
			this.messageHandler.sendEmptyMessage(31);
		}
		else
		{
			// Add the content view
			super.setContentView(R.layout.splashscreen);

			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressText = (TextView) findViewById(R.id.textViewProgressText);
			
			progressBarDetailed = (ProgressBar) findViewById(R.id.progressBarDetail);
			progressTextDetailed = (TextView) findViewById(R.id.textViewProgressTextDetail);
			
			// Restores the bar values from before the rotation. A 31 that was removed in
			// onRetainNonConfigurationInstance is posted again here with the full splash delay.
			if (data != null)
			{
				progressBar.setProgress(data.progressBarValue);
				progressBarDetailed.setProgress(data.progressBarDetailedValue);
				if (data.servicesLoadedPending)
				{
					this.messageHandler.sendEmptyMessageDelayed(31, SPLASHDISPLAYTIME);
				}
			}
			
			ImageView logo = (ImageView) findViewById(R.id.imageViewLogo);
			int size = DeviceUtil.getSplashIconSize(this);
			logo.setMinimumHeight(size);
			logo.setMinimumWidth(size);
	        
			startup();
		}
	}
	
	
	/**
	 * Brings the service fields back from the registry when the activity returns from the
	 * background. This is skipped while the loader is still filling them on its own thread.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (!isLoadingServices())
		{
			initializeServices();
		}
		
		setTitle(R.string.nameGallalio);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		setTitle(R.string.nameGallalio);
		
		// Null checks cover the first resume during splash loading, when the loader has not yet
		// set these fields.
		if (gpsLocationService != null)
		{
			gpsLocationService.registerLocationResolver();
		}
		
		if (connectivityService != null)
		{
			connectivityService.register();
		}
		
		updateGallalioCommunityLogo();
	}
	
	
	 /**
	  * Mirrors onResume, so the location and connectivity receivers are only registered while the
	  * activity is in the foreground.
	  */
	 @Override
	 protected void onPause()
	 {
		super.onPause();
		
		if (gpsLocationService != null)
		{
			gpsLocationService.deregisterLocationResolver();
		}
		if (connectivityService != null)
		{
			connectivityService.deregister();
		}
	 }
	
	
	/**
	 * Handles results by request code. REGISTER_DEVICE checks the registration again whatever the
	 * result code is, and the preference screen reports changes through the custom codes 9 (mode)
	 * and 8 (language).
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case SELECT_IMAGE_ACTIVITY_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
			  
					String selectedImagePath = DeviceUtil.convertImageUriToPath(selectedImageUri, this);
					
					Intent intentSelectSpecies = new Intent(this, SelectSpeciesForMediaActivity.class);
					intentSelectSpecies.putExtra("MEDIAPATH", selectedImagePath);
					intentSelectSpecies.putExtra("MEDIATYPE", FileType.Image.toString());
					startActivity(intentSelectSpecies);
				}
				break;
				
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				// The camera writes to pictureUri and the result intent's data is not read, so a
				// lost URI means the result is dropped.
				if (resultCode == RESULT_OK && pictureUri != null)
				{
					String imagePath = DeviceUtil.convertImageUriToPath(pictureUri, this);
					Intent intentSelectSpecies = new Intent(this, SelectSpeciesForMediaActivity.class);
					intentSelectSpecies.putExtra("MEDIAPATH", imagePath);
					intentSelectSpecies.putExtra("MEDIATYPE", FileType.Image.toString());
					startActivity(intentSelectSpecies);
				}
				break;
				
			case REGISTER_DEVICE_ACTIVITY_REQUEST_CODE:
				CommunicationWorker.checkIfDeviceRegistered(configurationService, connectivityService);
				updateGallalioCommunityLogo();
				break;
				
			case PREFERENCES_REQUEST_CODE:
				if (resultCode == RESULT_CHANGED_APPLICATIONMODE)
				{
					updateContentView();
				}
				else if (resultCode == RESULT_CHANGED_LANGUAGE)
				{
					this.changeLocale = true;
					// Applies the new locale first, so updateContentView inflates the layout with
					// the new language's strings.
					LanguageUtil.setLanguage(this, configurationService);
					updateContentView();
				}
				break;
				
			default:
				break;
		}
    }
	
    /**
     * Builds each dialog by id. Dialogs closed with removeDialog are rebuilt on their next
     * showDialog; others are cached by the Activity after the first build.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
    	Dialog result = null;
    	
    	switch (id)
    	{
			case 3:
				result = new AlertDialog.Builder(this)
					.setMessage(R.string.quitQuestion)
					.setCancelable(false)
					.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							finish();
							// Closes the activity and then shuts down the shared services, so any
							// other screen that reads ServiceProvider afterwards no longer gets
							// them.
							ServiceProvider.getServiceProvider().shutdown();
						}
						
					})
					.setNegativeButton(R.string.noText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
						
					})
					.create();
				break;
			case 1:
				result = DialogUtil.createAboutDialog(this, configurationService, 1);
				break;
			case 12:
				result = DialogUtil.createWhatsNewDialog(this, 12);
				break;
			case 15:
			    // Index 1 is checked at first, and each tap writes the mode at once (index 0 is
			    // standard, any other is expert), before OK is pressed.
			    result = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.chooseApplicationModeOnce)
				.setSingleChoiceItems(R.array.standardOrExportModeSelection, 1, new DialogInterface.OnClickListener()
		            {	
		            	public void onClick(DialogInterface dialog, int which)
		            	{
		            		// Set the application mode according to selection
		            		configurationService.setExpertMode(which != 0);
		            	}
		            })
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		            {	
		            	public void onClick(DialogInterface dialog, int which)
		            	{
		            		displayChangeLogDialog();
		            		startGallalioActivity();
		            	}
		            })
				.create();
			    break;
			case 19:
			    result = createLicenceDialog();
			    // The flag is cleared when the dialog is built, not when it is answered, so a
			    // rotation during the dialog does not queue a second one.
			    displayLicenceDialog = false;
			    break;
			case 7:
			    result = new AlertDialog.Builder(this)
					.setTitle(R.string.allowMobileCommunicationTitle)
					.setCancelable(true)
					.setMessage(R.string.allowMobileCommunicationMessage)
					.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							configurationService.setUsesMobileTraffic(true);
							displayChangeLogDialog();
							// Removing the dialog forces a fresh build if it is shown again.
							removeDialog(7);
						}
					}).setNegativeButton(R.string.noText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							displayChangeLogDialog();
							removeDialog(7);
						}
					}).create();
			    break;
			case 8:
				result = new AlertDialog.Builder(this)
			    	.setTitle(R.string.languageHintTitle)
			    	.setCancelable(false)
			    	.setMessage(R.string.languageHintMessage)
			        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			            {
			                public void onClick(DialogInterface dialog, int whichButton)
			                {
					            // Shows the mobile-traffic question next, so the language hint and
					            // traffic question appear in sequence after licence acceptance.
					            showDialog(7);
			                	removeDialog(8);
			                }
			            })
			            .create();
				break;
    		default:
    			result = super.onCreateDialog(id);
    			break;
    	}
    	
    	return result;
    }
    
    
    /**
     * The picture URI is stored as a string and parsed back in onRestoreInstanceState.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
    	/* Save the state */
    	outState.putBoolean(KEY_DISPLAY_LICENCE, displayLicenceDialog);
    	
    	outState.putBoolean(KEY_DISPLAY_SPLASH, setSplashLayout);
    	
    	if (pictureUri != null)
    	{
    		outState.putString("PICTURE_URI", pictureUri.toString());
    	}
	    
	    super.onSaveInstanceState(outState);
	}
	
	
    @Override
	protected void onRestoreInstanceState(Bundle inState)
	{
    	// Unless the load task is running, called before the fields are read so the service
    	// references are set again after recreation. It runs on the UI thread here.
    	if (!isLoadingServices())
    	{
    		initializeServices();
    	}
    	
	    if (inState != null)
	    {	  
		    /* Restore the state */
		    displayLicenceDialog = inState.getBoolean(KEY_DISPLAY_LICENCE, true);
		    setSplashLayout = inState.getBoolean(KEY_DISPLAY_SPLASH, true);
		    
		    String pictureUriAsString = inState.getString("PICTURE_URI");
		    
		    if (pictureUriAsString != null)
		    {
				pictureUri = Uri.parse(pictureUriAsString);
		    }
	    }
	    
	    super.onRestoreInstanceState(inState);
	}
    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.anymallogoptionsmenu, menu);
	    return true;
	}
    
	
	/**
	 * Rebuilds the menu only once after a language change, then clears the flag. Otherwise the
	 * inflated menu is reused.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean menuCreated = false;
		
		if (this.changeLocale)
		{
			this.changeLocale = false;
			menu.clear();
			this.getMenuInflater().inflate(R.menu.anymallogoptionsmenu, menu);
			menuCreated = true;
		}
		else
		{
			menuCreated = super.onPrepareOptionsMenu(menu);
		}
		
		return menuCreated;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		/* Handle item selection */
	    switch (item.getItemId())
	    {
    		case R.id.itemSettings:
    			Intent preferencesIntent = new Intent(this, AnymalLogPreferenceActivity.class);
    			startActivityForResult(preferencesIntent, PREFERENCES_REQUEST_CODE);
    			break;
    		case R.id.itemLogForms:
    			Intent openLogFormIntent = new Intent(this, SelectLogFormListViewActivity.class);
    			startActivity(openLogFormIntent);
    			break;
            default:
            	result = false;
            	break;
	    }
	    return result;
	}

	/**
	 * The back key asks before quitting through dialog 3 rather than letting the default handling
	 * finish the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Ask before quitting instead of finishing directly
			showDialog(3);
			result = true; 
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
		
	}    
    
    /**
     * Hands the running loader and splash progress to the next instance. Pending 31 messages are
     * noted and removed so they are not handled by this dying instance. The task's handler is
     * detached until the new instance's startup attaches its own.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	SplashStateSaver data = new SplashStateSaver();
    	data.requiresSplashLayout = setSplashLayout;
    	data.servicesLoadedPending = messageHandler.hasMessages(31);
    	messageHandler.removeMessages(31);
    	
    	if (progressBar != null)
    	{
    		data.progressBarValue  = progressBar.getProgress();
    	}
    	
    	if (progressBarDetailed != null)
    	{
    		data.progressBarDetailedValue  = progressBarDetailed.getProgress();
    	}
    	
    	if (loadServicesAsynchTask != null)
    	{
			loadServicesAsynchTask.RemoveMessageHandler();
	        data.asynchTask = loadServicesAsynchTask;
    	}
    	
    	return data;
    }
    
	
    /**
     * Plain holder passed from onRetainNonConfigurationInstance to the next onCreate through
     * getLastNonConfigurationInstance.
     */
    private class SplashStateSaver
    {
    	public boolean requiresSplashLayout   = false;
    	public int progressBarValue = 0;
    	public int progressBarDetailedValue = 0;
    	public LoadServicesAsynchTask asynchTask = null;
    	public boolean servicesLoadedPending = false;
    }
	
	/**
	 * Creates and starts the LoadServicesTask to load the necessary services.
	 */
	private void startup()
	{
		/* Create the LoadServicesAsynchTask that is used to load the services asynchronous */
		if (loadServicesAsynchTask == null)
		{
			// A task can run only once, so a retained task is reused and its status decides
			// whether it must still be executed.
			loadServicesAsynchTask = new LoadServicesAsynchTask();
		}
		
		switch (loadServicesAsynchTask.getStatus())
		{
			case PENDING:
				loadServicesAsynchTask.SetMessageHandler(this.messageHandler);
				loadServicesAsynchTask.execute(this);
				break;
			case RUNNING:
				loadServicesAsynchTask.SetMessageHandler(this.messageHandler);
				break;
			// onPostExecute has already posted message 31; onCreate posts it again if it was still pending.
			case FINISHED:
				/* Do nothing here - onPostExecute of the AsnychTask will handle the progress */
				break;
			default:
				break;
		}
	}
	
	/**
	 * Called when every progress step is finished. Updates the progress bar and text.
	 * 
	 * @param progressTextResourceId The id of the descriptive progress text that is shown during progress.
	 */
	private void stepUpProgress(int progressTextResourceId)
	{
		// A main step replaces any detailed progress, so the detailed bar and text are removed
		// from the layout (GONE).
		if (progressBarDetailed != null)
		{
			progressBarDetailed.setVisibility(View.GONE);
		}
		if (progressTextDetailed  != null)
		{
			progressTextDetailed.setVisibility(View.GONE);
		}
		
    	if (progressBar != null)
    	{
        	/* Increase the progress of the progressbar */
    		progressBar.setProgress(progressBar.getProgress() + StartActivity.ProgressStep);
    		// Each step adds 9 (ProgressStep), and the text shows the resource the sender passed
    		// in arg1.
    		if (progressText  != null)
    		{
    			progressText.setText(progressTextResourceId);
    		}
    	}
	}
	
	/**
	 * Called when a service reports a detailed progress step.
	 * 
	 * @param progressTextResourceId The id of the texts that describes the detailed progress
	 */
	private void stepUpDetailedProgress(int progressTextResourceId, int progress)
	{
    	// Resource id 0 is the end signal sent by postComplete. It hides the detailed views with
    	// INVISIBLE so their space stays reserved.
    	if (progressBarDetailed != null)
    	{
        	/* Special handling for the END_SIGNAL: Hide the progress bar and reset the text */
        	if (progressTextResourceId == 0)
        	{
        		progressBarDetailed.setVisibility(View.INVISIBLE);
        		progressBarDetailed.setProgress(0);
        		if (progressTextDetailed  != null)
        		{
        			progressTextDetailed.setVisibility(View.INVISIBLE);
        			progressTextDetailed.setText("");
        		}
        	}
        	else
        	{
        		progressBarDetailed.setVisibility(View.VISIBLE);
        		if (progressTextDetailed  != null)
        		{
        			progressTextDetailed.setVisibility(View.VISIBLE);
        		}
        		progressBarDetailed.setProgress(progress);
        		if (progressTextDetailed  != null)
        		{
        			progressTextDetailed.setText(progressTextResourceId);
        		}
        	}
    	}
	}
	
	
	/**
     * Creates the licence dialog
     */
    private Dialog createLicenceDialog()
    {
    	// Built without a cancel option, so the user must accept or decline. Declining finishes
    	// the activity, while accepting stores the flag and continues through message 32.
    	Dialog licenceDialog = null;
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle(getString(R.string.licenceTitle))
	       .setMessage(getString(R.string.licenceString))
	       .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
	       {
	    	   public void onClick(DialogInterface dialog, int which)
	    	   {
	    		   StartActivity.this.setLicenceAccepted();
	    		   StartActivity.this.messageHandler.sendEmptyMessage(32);
	    		   StartActivity.this.removeDialog(19);
	    	   }
	       }).setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener()
	       {
	    	   public void onClick(DialogInterface dialog, int which)
	    	   {
	    		   StartActivity.this.finish(); // Exit when the licence is declined
	    	   }
	       }).setCancelable(false);
        licenceDialog = builder.create();
        
        return licenceDialog;
    }
	
	
    
    /**
     * Decides the next launch step in order: the licence if not yet accepted, then the mode choice
     * if updateApplicationMode asks for it, otherwise the change log and start menu. The dialogs
     * are shown through message 21 so they open from the handler, not from inside the current
     * call.
     */
    private void checkLicenceAndStartActivity()
    {
    	if (isLicenceAccepted() == false)
    	{
    		if (displayLicenceDialog)
    		{
    			sendShowDialogMessage(19);
    		}
    	}
    	else if (updateApplicationMode())
    	{
    		sendShowDialogMessage(15);
    	}
    	else 
    	{
    		displayChangeLogDialog();
    		
    		startGallalioActivity();
    	}
    }
    
	/**
	 * Shows the start view in either Field or Expert mode
	 */
	private void startGallalioActivity()
	{
		// Creates the configuration service only if setLanguageOnFirstStart found none in the
		// registry, and registers it so other screens share the same instance.
		if (configurationService == null)
		{
			configurationService = new AnymalLogConfigurationServiceImpl(this);
	        
	        ServiceProvider.getServiceProvider().registerService(AnymalLogConfigurationService.class, configurationService);
		}
		
		setTitle(R.string.nameGallalio);
		
		/* Make a standard view */
		if (configurationService.isInExpertMode())
		{
			super.setContentView(R.layout.startlayout);
		}
		else
		{
			super.setContentView(R.layout.startlayout_standardmode);
		}
		
		updateGallalioCommunityLogo();
		
		registerButtonListeners();
		
		// From here on, recreations skip the splash and reuse the loaded services.
		setSplashLayout = false;
		
		if (gpsLocationService != null)
		{
			gpsLocationService.registerLocationResolver();
		}
	}
	
	
	/**
	 * Updates the content view to expert- or field-mode, sets the anymalscommunity logo and registers the button listener.
	 */
	private void updateContentView()
	{
		// Used after preference changes. It assumes configurationService is already set, unlike
		// startGallalioActivity.
		if (configurationService.isInExpertMode())
		{
			super.setContentView(R.layout.startlayout);
		}
		else
		{
			super.setContentView(R.layout.startlayout_standardmode);
		}
		
		updateGallalioCommunityLogo();
		registerButtonListeners();
	}

	
	/**
	 * Runs when message 31 arrives. postInitialize is called only when the splash path was taken,
	 * and then the launch step is chosen.
	 */
	private void onServicesLoaded()
	{
		if (configurationService == null)
		{
			// After a recreation during loading, the services were set on the previous instance,
			// so this instance's onResume could not register the connectivity receiver.
			initializeServices();
			connectivityService.register();
		}
		if (setSplashLayout)
		{
			ServiceProvider.getServiceProvider().postInitialize();
		}
		sendProgressMessage(R.string.progressStartingApplication);
		this.checkLicenceAndStartActivity();
	}
	
	
	/**
	 * Upadtes the anymalscommunity logo
	 */
	private void updateGallalioCommunityLogo()
	{
		// Only relabels the button for a registered device; the view is absent in the splash
		// layout, hence the null check.
		if (configurationService != null && configurationService.isDeviceRegistered())
		{
			TextView textViewButton = (TextView) findViewById(R.id.textViewConnectDevice);
			
			if (textViewButton != null)
			{
				textViewButton.setText(R.string.anymalscommunity);
			}
		}
	}
	
	
	/**
	 * Registers the Button listeners on the create view
	 */
	private void registerButtonListeners()
	{
		/* Load the views of the start layout */
		View findSpeciesFieldMode = findViewById(R.id.linearLayoutFindSpecies);
		// Every view looked up here gets a listener without a null check, so each start layout
		// passed to setContentView must contain all these ids.
		View overviewSpeciesFieldMode = findViewById(R.id.linearLayoutBDBListView);
		View mapOverviewSpeciesFieldMode = findViewById(R.id.linearLayoutBDBMapView);

		View IdentifySpeciesFieldMode = findViewById(R.id.linearLayoutIdentifySpeciesView);
		View sightingsFieldMode = findViewById(R.id.linearLayoutSightings);
		View settingsFieldMode = findViewById(R.id.linearLayoutSettings);
		View newsFieldMode = findViewById(R.id.linearLayoutNews);
		View legalFieldMode = findViewById(R.id.linearLayoutLegal);
		
		View connectDeviceFieldMode = findViewById(R.id.linearLayoutConnectDevice);
		
		/* Load the appropriate listeners */
		findSpeciesFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				Intent intent = new Intent(StartActivity.this, AdvancedSearchActivity.class);
				intent.putExtra("ADAPTER_DISPLAY_MODE", AdapterDisplayMode.AllSpecies.toString());
				startActivity(intent);
			}
		});
		
		overviewSpeciesFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				Intent intent = new Intent(StartActivity.this, SelectSpeciesListOrGuideActivity.class);
				startActivityForResult(intent, BIODIVERSITY_BROWSER_REQUEST_CODE);
			}
		});
		
		mapOverviewSpeciesFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				Intent intent = new Intent(StartActivity.this, BiodiversityBrowserMapActivity.class);
				intent.putExtra("MAPMODE", 1);
				startActivityForResult(intent, BIODIVERSITY_BROWSER_MAP_REQUEST_CODE);
			}
		});

		IdentifySpeciesFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				Intent intent = new Intent(StartActivity.this, SelectIdentificationKeyListActivity.class);
				startActivityForResult(intent, IDENTIFY_SPECIES_REQUEST_CODE);
			}
		});

		connectDeviceFieldMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the registration page in WebViewActivity only when traffic is allowed and
				// available. The URL holds the client ID and configured language, and the result
				// comes back as REGISTER_DEVICE_ACTIVITY_REQUEST_CODE.
				if (connectivityService.isTrafficAllowedAndAvailable()) {
					String localeFromConfiguration = configurationService.getConfigurationLanguage();
					String requestUrl = "http://wildlog.example/mobile/"
							+ configurationService.getClientID() + "/?locale="
							+ localeFromConfiguration;
					Intent intent = new Intent(StartActivity.this, WebViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("URL_PARAMETER", requestUrl);
					bundle.putStringArrayList("LOCAL_URI_IDENTIFIER_LIST_PARAMETER",
							GallalioApplication.GallalioUrls);
					bundle.putString("TITLE_PARAMETER",
							getString(R.string.connectDeviceTitle));

					intent.putExtras(bundle);
					startActivityForResult(intent, REGISTER_DEVICE_ACTIVITY_REQUEST_CODE);
				} else {
					showConnectivityRequiredToast();
				}
			}
		});
		
		sightingsFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				Intent intent = new Intent(StartActivity.this, SightingListViewActivity.class);
				startActivity(intent);
			}
		});
		
		settingsFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				Intent preferencesIntent = new Intent(StartActivity.this, AnymalLogPreferenceActivity.class);
				startActivityForResult(preferencesIntent, PREFERENCES_REQUEST_CODE);
			}
		});
		
		
		newsFieldMode.setOnClickListener(new View.OnClickListener() 
		{		
			public void onClick(View v)
			{
				// The news reader needs the network, so it opens only when traffic is allowed and
				// available; otherwise a toast explains why.
				if (connectivityService.isTrafficAllowedAndAvailable())
				{
					Intent rssReaderIntent = new Intent(StartActivity.this, NewsReaderActivity.class);
					
					rssReaderIntent.putExtra("EXTRA_RSSURL", "http://wildlog.example/weblog/feeds/");
					
					startActivity(rssReaderIntent);
				}
				else
				{
					showConnectivityRequiredToast();
				}
			}
		});
		
		
		legalFieldMode.setOnClickListener(new View.OnClickListener()
		{		
			public void onClick(View v)
			{
				showDialog(1);
			}
		});
		
		findViewById(R.id.linearLayoutTakePicture).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The camera writes into this MediaStore entry, as AbstractMediaActivity.startCaptureImage does
				ContentValues values = new ContentValues();
				// The title is the current time in milliseconds plus ".jpg", giving each capture
				// its own entry; pictureUri keeps the inserted row for onActivityResult.
				values.put(MediaStore.MediaColumns.TITLE, System.currentTimeMillis() + ".jpg");
				pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pictureUri),
						CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
		
		findViewById(R.id.linearLayoutSelectPicture).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Lets any app that returns image content pick a picture; the chosen URI comes
				// back in the result's data.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
	}
	
	
	/**
	 * Checks if the user accepted the licence agreement
	 * @return true, when accepted otherwise false
	 */
	private boolean isLicenceAccepted()
	{
		// Reads the flag from the preference file named after this class, and falls back to the
		// legacy group file when the key was never written there.
		SharedPreferences settings = this.getSharedPreferences(StartActivity.class.getName(), MODE_PRIVATE);

		if (!settings.contains(this.getString(R.string.settingEulaAccepted)))
		{
			settings = this.getSharedPreferences(StartActivity.PREFERENCES_CLASS_STRING, MODE_PRIVATE);
		}
		
		return settings.getBoolean(this.getString(R.string.settingEulaAccepted), StartActivity.IS_EULA_ACCEPTED);
	}
	
	
	/**
	 * Set the state of the licence agreement to accepted
	 * @return true if state successfully changed, otherwise false
	 */
	private boolean setLicenceAccepted()
	{
		// Writes only to the class-named file, so once accepted the legacy file is no longer
		// consulted. The commit result is not checked by the caller.
		SharedPreferences settings = this.getSharedPreferences(StartActivity.class.getName(), MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(this.getString(R.string.settingEulaAccepted), true);
		return editor.commit();
	}
	
	/**
	 * Switches the application mode to expert mode when the changelog was last shown for version 17
	 * 
	 * @return true When the changelog was last shown for version 17
	 */
	private boolean updateApplicationMode()
	{
		// Example: a stored change-log version of 17 switches to expert mode and returns true, so
		// dialog 15 offers the mode choice. Any other stored value, including the default 0,
		// changes nothing.
		boolean displayLicenseAgreement = false;
		SharedPreferences settings = this.getSharedPreferences(StartActivity.class.getName(), MODE_PRIVATE);
		
		/* Get the last version of gallalio logger the changelog was shown */
		int lastVersion = settings.getInt(StartActivity.CHANGELOG_VERSION, StartActivity.CHANGELOG_VERSION_DEFAULT);
		
		/* Update the application mode to expert if the last version is 17 */
		if (lastVersion == 17)
		{
			displayLicenseAgreement = true;
			configurationService.setExpertMode(true);
		}
		return displayLicenseAgreement;
	}
	
	
	/**
	 * Displays the changelog dialog if neccessary
	 */
	private void displayChangeLogDialog()
	{
		// Example: stored version 17 and version code 20 stores 20 and queues dialog 12. The next
		// start compares 20 with 20 and shows nothing.
		SharedPreferences settings = this.getSharedPreferences(StartActivity.class.getName(), MODE_PRIVATE);
		
		/* Get the last version of gallalio logger the changelog was shown */
		int lastVersion = settings.getInt(StartActivity.CHANGELOG_VERSION, StartActivity.CHANGELOG_VERSION_DEFAULT);
		
		// The version is saved before the dialog is shown, so the change log appears once per new
		// version even if the dialog is dismissed early.
		if (lastVersion < this.configurationService.getAndroidVersionCode())
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(CHANGELOG_VERSION, this.configurationService.getAndroidVersionCode());
			editor.commit();
			
			this.sendShowDialogMessage(12);
		}
	}

	
	/**
	 * Example: device language "de" and application language "en" set the configuration language
	 * to "de" and stop it following the application language. A case-insensitive match leaves both
	 * unchanged.
	 */
	private void setLanguageOnFirstStart()
	{
		ServiceProvider serviceProvider = ServiceProvider.getServiceProvider();
		
		configurationService = serviceProvider.getService(AnymalLogConfigurationService.class);
		
		if (configurationService != null)
		{
			String deviceLanguage = GallalioApplication.DeviceLocale.getLanguage();
			String applicationLanguage = configurationService.getLanguage();
			if (!deviceLanguage.equalsIgnoreCase(applicationLanguage))
			{
				configurationService.setConfigurationLanguageSameAsApplication(false);
				configurationService.setConfigurationLanguage(deviceLanguage);
			}
		}
	}
	
	/**
	 * Initialize all services needed by the application. 
	 */
	private void initializeServices()
	{
		// Each service is taken from the registry and created only if it is absent, so repeated
		// calls just refresh this instance's fields. The creation order matters: later services
		// get earlier ones in their constructors. On the splash path this runs on the loader's
		// background thread.
		boolean initialStart = false;
		
		ServiceProvider applicationServices = ServiceProvider.getServiceProvider();

		/* 
		 * Start the persistence service.
		 */
		PersistenceService persistenceService = applicationServices.getService(PersistenceService.class);
		if (persistenceService == null)
		{
			sendProgressMessage(R.string.progressLoadPersistenceService);
			// The loader task is passed as the ProgressListener; it is null when this runs outside
			// the splash path.
			persistenceService = new PersistenceServiceImpl(this, this.loadServicesAsynchTask);
			applicationServices.registerService(PersistenceService.class, persistenceService);
			// A missing persistence service marks a first start in this process, which later
			// triggers the nuid lookup.
			initialStart = true;
		}
		
		configurationService  = applicationServices.getService(AnymalLogConfigurationService.class);
		if (configurationService == null)
		{
			sendProgressMessage(R.string.progressLoadConfigurationService);
			configurationService = new AnymalLogConfigurationServiceImpl(StartActivity.this);
			applicationServices.registerService(AnymalLogConfigurationService.class, configurationService);
		}

		/* Can be called even if the configuration service is already registered, to ensure that everything is
		 * set when the activity is called by an external source */
		LanguageUtil.setLanguage(this, configurationService);
		
		// Created after the configuration service, which its constructor takes; location and the
		// publisher in turn take this service.
		connectivityService  = applicationServices.getService(ConnectivityService.class);
		if (connectivityService == null)
		{
			sendProgressMessage(R.string.progressLoadConnectivityService);
			connectivityService = new ConnectivityServiceImpl(this, configurationService);
			applicationServices.registerService(ConnectivityService.class, connectivityService);
		}
		
		gpsLocationService = applicationServices.getService(LocationResolverService.class);
		if (gpsLocationService == null)
		{
			sendProgressMessage(R.string.progressLoadLocationService);
			gpsLocationService = new LocationResolver(StartActivity.this, connectivityService);
			applicationServices.registerService(LocationResolverService.class, gpsLocationService);
		}
		
		LocalizationService localizationService = applicationServices.getService(LocalizationService.class);
		if (localizationService == null)
		{
			sendProgressMessage(R.string.progressLoadLocalizationService);
			localizationService = new LocalizationServiceImpl(new Locale(configurationService.getLanguage()));
			applicationServices.registerService(LocalizationService.class, localizationService);
		}
		
		TaxonService taxonService = applicationServices.getService(TaxonService.class);
		if (taxonService == null)
		{
			sendProgressMessage(R.string.progressLoadTaxonomyService);
			taxonService = new TaxonService(StartActivity.this, configurationService);
			applicationServices.registerService(TaxonService.class, taxonService);
		}
		
		BackgroundExecutor backgroundExecutor = applicationServices.getService(BackgroundExecutor.class);
		if (backgroundExecutor == null)
		{
			sendProgressMessage(R.string.progressStartBackgroundExecutor);
			backgroundExecutor = new BackgroundExecutor();
			applicationServices.registerService(BackgroundExecutor.class, backgroundExecutor);
		}
		
		AutomaticSightingPublisher publishingService = applicationServices.getService(AutomaticSightingPublisher.class);
		if (publishingService == null)
		{
			sendProgressMessage(R.string.progressStartSightingPublisher);
			publishingService = new AutomaticSightingPublisher(configurationService, persistenceService, connectivityService);
			applicationServices.registerService(AutomaticSightingPublisher.class, publishingService);
		}
		
		RssService rssService = applicationServices.getService(RssService.class);
		if (rssService == null)
		{
			sendProgressMessage(R.string.progressStartRssService);
			rssService = new RssService(StartActivity.this, R.string.gallalioOrgNews, R.drawable.gallalio_logo);
			applicationServices.registerService(RssService.class, rssService);
		}
		
		// check for new RSS news
		if(configurationService.isInExpertMode()) {
			rssService.checkForNew("http://wildlog.example/weblog/feeds/", true);
		}
		
		/* When the application is started on first time, load all missing nuids */
		if (initialStart)
		{
			loadNuidsIfMising(persistenceService);
		}
	}
	
	
	/**
	 * Tell the message handler to show the dialog with the given id.
	 * 
	 * @param dialogId dialog to show
	 */
	private void sendShowDialogMessage(int dialogId)
	{
		// Wraps the dialog id in message 21, whose handler skips showing it if the activity is
		// already finishing.
		Message message = new Message();
		message.what = 21;
		message.arg1 = dialogId;
		this.messageHandler.sendMessage(message);
	}
	
	/**
	 * Loads all nuids of data that misses nuids for taxon identification.
	 *  
	 * @param persistenceService The PersistenceService to use
	 */
	private void loadNuidsIfMising(PersistenceService persistenceService)
	{
		// Sends the eleventh progress step, then contacts the server only if traffic is allowed.
		// The update is applied only when the worker returns a non-empty list.
		sendProgressMessage(R.string.progressCheckTaxononmy);
		if (connectivityService.isTrafficAllowedAndAvailable())
		{
			ArrayList<Parameter<String>> speciesUidsWithoutNuids =  persistenceService.getAllSpeciesUidsWithoutNuid();
			if (!speciesUidsWithoutNuids.isEmpty())
			{
				CommunicationWorker communicationWorker = new CommunicationWorker();
				ArrayList<Parameter<String>> uidsWithNuids = communicationWorker.LoadNuidsForUids(this.configurationService, persistenceService, this.connectivityService, speciesUidsWithoutNuids);
				if (uidsWithNuids != null && !uidsWithNuids.isEmpty())
				{
					persistenceService.updateSpeciesWithNuids(uidsWithNuids);
				}
			}
		}
	}

	/**
	 * Show a Toast, that informs the user that connectivity is required for the selected action.
	 */
	private void showConnectivityRequiredToast()
	{
	    // LENGTH_LONG gives the user time to read why the action did nothing.
	    Toast toast = Toast.makeText(this, R.string.connectivityRequired, Toast.LENGTH_LONG);
	    toast.show();
	}

	
	/** 
	 * Send a progress message with the given text id to the messageHandler of the StartActivity.
	 * 
	 * @param messageTextId The id of the message text to show during execution of the task.
	 */
	private void sendProgressMessage(int messageTextId)
	{
		// Builds message 10. While the loader runs it goes through the task, whose handler is
		// swapped safely during rotation; otherwise it goes straight to this activity's handler.
		Message message = new Message();
		message.what = 10;
		message.arg1 = messageTextId;
		if (isLoadingServices())
		{
			loadServicesAsynchTask.sendToParent(message);
		}
		else
		{
			messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * True only while the task status is RUNNING; a null, pending or finished task counts as not
	 * loading.
	 */
	private boolean isLoadingServices()
	{
		return loadServicesAsynchTask != null && loadServicesAsynchTask.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	
	/**
	 * Background loader that also acts as the ProgressListener. All traffic to the UI goes through
	 * parentMessageHandler, which is guarded by this task's lock because the UI thread swaps it
	 * during rotation while the background thread sends.
	 */
	private class LoadServicesAsynchTask extends AsyncTask<StartActivity, Integer, Boolean> implements ProgressListener
	{
		private AnymalLogMessageHandler parentMessageHandler = null;
		
		/**
		 * Last detailed text id, so postProgress(int) can update the value without repeating the
		 * text; 0 means no detailed progress is shown.
		 */
		private int currentDetailedProgressId = 0;
		
		@Override
		protected Boolean doInBackground(StartActivity... parent)
		{
			// The argument is not used; the services are written to the instance that created the
			// task.
			StartActivity.this.initializeServices();
			
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
        	/* Services are loaded - continue after the splash display time */
			synchronized (this)
			{
				// If the handler is detached at this moment, no 31 is sent here, and the new
				// instance's startup finds the task FINISHED.
				if (this.parentMessageHandler != null)
				{
					this.parentMessageHandler.sendEmptyMessageDelayed(31, StartActivity.SPLASHDISPLAYTIME);
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			// A cancelled load shuts down all services registered so far.
			ServiceProvider.getServiceProvider().shutdown();
		}
		
		public void postProgress(int progress)
		{
			this.sendDetailedProgressMessage(currentDetailedProgressId, progress);
		}
		
		public void postProgress(int progressTextResourceId, int progress)
		{
			this.currentDetailedProgressId = progressTextResourceId;
			this.sendDetailedProgressMessage(currentDetailedProgressId, progress);
		}
		
		public void postComplete(int progressTextResourceId)
		{
			// The given text id is not used; id 0 is sent as the end signal that hides the
			// detailed views.
			this.currentDetailedProgressId = 0;
			this.sendDetailedProgressMessage(currentDetailedProgressId, 0);
		}
		
		private void sendDetailedProgressMessage(int progressTextResourceId, int progress)
		{
			Message message = new Message();
			message.what = 35;
			message.arg1 = progressTextResourceId;
			message.arg2 = progress;
			this.sendToParent(message);
		}
	
		/**
		 * Called from startup on the UI thread; the lock keeps it from changing the handler
		 * halfway through a send from the background thread.
		 */
		public void SetMessageHandler(AnymalLogMessageHandler handler)
		{
			synchronized (this)
			{
				this.parentMessageHandler = handler;
			}
		}
		
		public void RemoveMessageHandler()
		{
			synchronized (this)
			{
				this.parentMessageHandler = null;
			}
		}
		
		private void sendToParent(Message message)
		{
			synchronized (this)
			{
				// The handler is null while the activity is being recreated after a configuration
				// change; a message sent in that gap is dropped.
				if (this.parentMessageHandler != null)
				{
					this.parentMessageHandler.sendMessage(message);
				}
			}
		}
	}
}
