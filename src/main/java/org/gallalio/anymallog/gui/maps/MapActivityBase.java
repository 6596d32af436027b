/*
 * Sets up the map screen that the sightings and species map activities build on. onCreate first
 * fetches or creates the shared services, applies the configured language and then calls the
 * framework's onCreate. It picks a layout from the MAPMODE intent extra and installs a handler
 * that zooms to the user's position once startup finishes. A my-location overlay is switched on in
 * onResume and off in onPause, so location updates run only while the screen is active.
 */
package org.gallalio.anymallog.gui.maps;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.BoundingBox;
import de.soltevo.util.BoundingBoxCalculator;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.util.LanguageUtil;

public class MapActivityBase extends MapActivity implements GallalioActivityInterface
{
	private static final String TAG = MapActivityBase.class.getName();
	
	/**
	 * Values for the MAPMODE intent extra; a missing extra falls back to MAPMODE_SIGHTINGS.
	 */
	public static final int MAPMODE_SIGHTINGS = 0;
	public static final int MAPMODE_BDB = 1;
	public static final String MAPMODE = "MAPMODE";
	// Radius used for zooming on startup if no search radius is configured
	private static final int MinimumZoomRadius = 1;

	protected MapView mapView = null;
	protected View contentView = null;
	protected int currentMapMode = MAPMODE_SIGHTINGS;
	
	protected ServiceProvider applicationServices = null;
	protected AnymalLogConfigurationService configurationService = null;
	protected LocationResolverService gpsLocationService = null;
	protected ConnectivityService connectivityService = null;
	private AnymalLogMessageHandler messageHandler = null;
	
	private MyLocationOverlay currentLocationOverlay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must run before LanguageUtil.setLanguage, which reads configurationService; both happen
		// before the framework's onCreate.
		initializeServices();
		LanguageUtil.setLanguage(this, configurationService);
		super.onCreate(savedInstanceState);
		
		// Request an indeterminate progress indicator in the title
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	
		
		// Check the current map mode
		currentMapMode = getIntent().getIntExtra(MAPMODE, MAPMODE_SIGHTINGS);
		// Any mode value other than these two sets no layout, so the map lookup below finds
		// nothing and the zoom-controls call fails.
		switch (currentMapMode)
		{
			case MAPMODE_SIGHTINGS:
				setContentView(R.layout.mapview);
				contentView = findViewById(R.id.anymalsmapview);
				break;
			case MAPMODE_BDB:
				setContentView(R.layout.biodiversitybrowsermapview);
				contentView = findViewById(R.id.biodiversitybrowsermapview);
				break;
		}
		
		// Initialize the map
		mapView = (MapView)findViewById(R.id.anymalsmapview);
		mapView.setBuiltInZoomControls(true);
		
		// Handles messages ZoomOnStartMessage and InvalidateRequestedMessage itself and passes every other message on to the base handler.
		messageHandler = new AnymalLogMessageHandler(this) 
		{
			public void handleMessage(Message msg) 
			{
				switch (msg.what)
				{
				    // Zoom the map on startup
				    case ZoomOnStartMessage: 
						zoomOnStartup();
						break;
				    // Redraw the map view
				    case InvalidateRequestedMessage: 
						mapView.invalidate();					
						break;
					default:
						super.handleMessage(msg);						
				}
			}
		};
		
		// The zoom is queued rather than called directly, so it runs from the message loop after
		// onCreate has returned.
		messageHandler.sendEmptyMessage(AnymalLogMessageHandler.ZoomOnStartMessage);
		
		// Create an overlay to display location-based information
		currentLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(currentLocationOverlay);
		currentLocationOverlay.enableMyLocation();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// enableMyLocation returns false when no location provider could be enabled; the screen
		// still works, only without the position dot.
		if (currentLocationOverlay != null && !currentLocationOverlay.enableMyLocation())
		{
			Log.w(TAG, "Displaying current location not possible, no location provider active");
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (currentLocationOverlay != null)
		{
			// Stops location updates while the activity is not in the foreground.
			currentLocationOverlay.disableMyLocation();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}

	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The title is used as a format string with the configuration name as its argument, e.g. "Map
	 * %s" with name "Default" becomes "Map Default". A null title becomes the name itself. Without
	 * a configuration service the title is passed on unchanged.
	 */
	public void setTitle(CharSequence title) 
	{
		if (configurationService != null)
		{
			 String servername = configurationService.getConfigurationName();	
		     // Insert the configuration name into the given title
			 if (title != null)
			 {
				 title = String.format(title.toString(), servername);
			 }
			 else
			 {
    			 title = servername;
			 }
		}
		super.setTitle(title);
	}

	protected void zoomOnStartup()
	{
		// Without a known location the map keeps its default view.
		Location currentLocation = gpsLocationService.getCurrentLocation();
		if (currentLocation != null)
		{
			// centre the map on the current user location
			int zoomRadius = configurationService.getSearchRadius();
			// A radius of 0 would give a zero-size box and a zero span, so 1 is used instead.
			if (zoomRadius == 0)
			{
				zoomRadius = MinimumZoomRadius;
			}
			double latitude = currentLocation.getLatitude();
			double longitude = currentLocation.getLongitude();
			BoundingBox box = BoundingBoxCalculator.calculateBoundingBox(latitude, longitude, zoomRadius);
			// GeoPoint and zoomToSpan work in integer microdegrees, so the box's degree extents
			// are converted before use.
			int differenceLatitude = GoogleMapsUtil.convertToMicroDegree(box.getMaximumLatitude() - box.getMinimumLatitude());
			int differenceLongitude = GoogleMapsUtil.convertToMicroDegree(box.getMaximumLongitude() - box.getMinimumLongitude());

			MapController controller = mapView.getController();
			controller.setCenter(new GeoPoint(GoogleMapsUtil.convertToMicroDegree(latitude),
					GoogleMapsUtil.convertToMicroDegree(longitude)));
			controller.zoomToSpan(differenceLatitude, differenceLongitude);
		}
	}
	
	/**
	 * Closes a dialog by id. For the three progress dialogs it also undoes the fixed screen
	 * orientation.
	 */
	protected void closeDialog(int dialogId)
	{
		// These dialogs fix the screen orientation while shown
		if (ID_PROGRESS_DIALOG == dialogId ||
			ID_SEND_SIGHTINGS_PROGRESS_DIALOG == dialogId ||
			ID_LOADSIGHTINGS_PROGRESS_DIALOG == dialogId)
		{
			// Let the sensor decide the screen orientation again
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// Remove the dialog from the activity
		removeDialog(dialogId);
	}
	
	/**
	 * Each service is taken from the shared provider if one is registered, otherwise created and
	 * registered. The order matters: the connectivity service needs the configuration service, and
	 * the location resolver needs the connectivity service.
	 */
	private void initializeServices()
	{
		applicationServices = ServiceProvider.getServiceProvider();
		
		// Get the configuration service
		configurationService = applicationServices.getService(AnymalLogConfigurationService.class);
		if (configurationService == null)
		{
			configurationService =  new AnymalLogConfigurationServiceImpl(this);
			applicationServices.registerService(AnymalLogConfigurationService.class, configurationService);
		}
		
		// Get the connectivity service
		connectivityService = applicationServices.getService(ConnectivityService.class);
		if (connectivityService == null)
		{
			connectivityService =  new ConnectivityServiceImpl(this, configurationService);
		    applicationServices.registerService(ConnectivityService.class, connectivityService);
		}
			
		// Get the GPS service
		gpsLocationService = applicationServices.getService(LocationResolverService.class);
		if (gpsLocationService == null)
		{
			gpsLocationService =  new LocationResolver(this, connectivityService);
			// postInitialize runs only on a newly created resolver; a registered one is reused as
			// is.
			gpsLocationService.postInitialize();
		    applicationServices.registerService(LocationResolverService.class, gpsLocationService);
		} 
	}
}
