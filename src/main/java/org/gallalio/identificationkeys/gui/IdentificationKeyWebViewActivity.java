/*
 * Shows an identification key page in a WebView and watches each navigation for a URL query flag
 * named appcmd-return or appcmd-occurrence. When the flag appears, the query parameters after it
 * become result extras and the activity finishes. Any other URL goes to the superclass handling.
 * onCreate fetches shared services from the ServiceProvider, creating and registering any that are
 * missing, and onCreateDialog hands them to the quick-log sighting dialog.
 */
package org.gallalio.identificationkeys.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.gui.QuickLogHandler;
import org.gallalio.anymallog.gui.WebViewActivity;
import org.gallalio.anymallog.gui.dialog.QuicklogSightingDialog;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;

/**
 * WebView activity for identification keys.
 */
public class IdentificationKeyWebViewActivity extends WebViewActivity implements GallalioActivityInterface {
	
	/**
	 * The flag must follow a '?' or '&', so "key.html?appcmd-return&species=abies" matches, but
	 * "key.html?xappcmd-return" does not.
	 */
	private static final String APPCOMMAND_PATTERN = "[\\?&]appcmd-(return|occurrence)";

	private static final String TAG = IdentificationKeyWebViewActivity.class.getName();
    
    private Pattern pattern = Pattern.compile(APPCOMMAND_PATTERN);

    private PersistenceService persistenceService = null;
	private LocationResolverService gpsLocationService = null;
	private AutomaticSightingPublisher publishingService  = null;
	
    private AnymalLogMessageHandler messageHandler = null;
	private QuickLogHandler.InfoContainer infoContainer = null;
	
	/**
	 * Called when the activity is created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeServices();

		messageHandler = new AnymalLogMessageHandler(this);
	}

	/**
	 * Prepares and returns the dialog for the quick sighting dialog. Other IDs are passed to the superclass.
	 * 
	 * @param id ID of the dialog.
	 * @return Returns the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case ID_QUICKLOG_DIALOG:
				dialog = new QuicklogSightingDialog(this, configurationService,
						gpsLocationService, persistenceService, publishingService, messageHandler, infoContainer, false);
			break;
				
			default:
				dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Returns false whenever the URL was an app command; only other URLs take the superclass
	 * result.
	 */
	@Override
	protected boolean handleOverrideUrlLoading(WebView view, String url) {
		boolean isUserAction = false;
		
		if (!handleSpeciesIdentified(url)) {
			isUserAction = super.handleOverrideUrlLoading(view, url);
		}
		
		return isUserAction;
	}
    
    /**
     * Services are looked up before being built so each one is shared app-wide. The order matters:
     * the location resolver needs the connectivity service, and the publisher needs both
     * persistence and connectivity.
     */
    private void initializeServices() {
    	ServiceProvider applicationServices = ServiceProvider.getServiceProvider();
    	
    	persistenceService = applicationServices.getService(PersistenceService.class);
    	if (persistenceService == null) {
    		persistenceService = new PersistenceServiceImpl(this);
    		applicationServices.registerService(PersistenceService.class, persistenceService);
    	}

    	ConnectivityService connectivityService = applicationServices.getService(ConnectivityService.class);
    	if (connectivityService == null) {
    		connectivityService = new ConnectivityServiceImpl(this, configurationService);
    		applicationServices.registerService(ConnectivityService.class, connectivityService);
    	}
    	
    	gpsLocationService = applicationServices.getService(LocationResolverService.class);
    	if (gpsLocationService == null) {
    		gpsLocationService = new LocationResolver(this, connectivityService);
    		applicationServices.registerService(LocationResolverService.class, gpsLocationService);
    	}
    	
    	publishingService = applicationServices.getService(AutomaticSightingPublisher.class);
    	if (publishingService == null) {
    		publishingService = new AutomaticSightingPublisher(configurationService, persistenceService, connectivityService);
    		applicationServices.registerService(AutomaticSightingPublisher.class, publishingService);
    	}
    }
    
    private boolean handleSpeciesIdentified(String url) {
    	boolean speciesIdentifiedHandled = false;
    	// Only the text after the match is taken from the lowercased copy, so parameter keys and
    	// values reach the caller in lower case. The matching itself runs on the URL as given.
    	String lowerCaseUrl = url.toLowerCase();
		Matcher matcher = pattern.matcher(url);
		
		if (matcher.find()) {
			Intent resultData = new Intent();
			// For "key.html?appcmd-return&species=abies", the text after the match is
			// "&species=abies", which gives the extra species=abies.
			HashMap<String, String> properties = parseUrlProperties(lowerCaseUrl.substring(matcher.end()));
			
			for (Map.Entry<String, String> property : properties.entrySet()) {
				resultData.putExtra(property.getKey(), property.getValue());
			}

			// The result is set before finish() so that the calling activity receives these
			// extras.
			setResult(RESULT_OK, resultData);
			
			speciesIdentifiedHandled = true;
			
			finish();
		}
    	
    	return speciesIdentifiedHandled;
    }
    
    private HashMap<String, String> parseUrlProperties(String parameterPart) {
    	HashMap<String, String> properties = new HashMap<String, String>();
    	// The part before the first '&' is often empty and is dropped later, because it splits
    	// into a single element.
    	String[] keyValuePairs = parameterPart.split("&");
    	
    	for (String s : keyValuePairs) {
    		String[] keyAndValue = s.split("=");
    		
    		// Only pairs with exactly one key and one value are kept, so "a=b=c" and "a=" are
    		// ignored. For a repeated key, the last value wins.
    		if (keyAndValue.length == 2) {
    			properties.put(keyAndValue[0], keyAndValue[1]);
    		}
    	}

    	return properties;
    }
}
