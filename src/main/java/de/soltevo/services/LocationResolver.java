package de.soltevo.services;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.util.Log;
import android.widget.TextView;

import de.soltevo.interfaces.ConnectivityEvent;
import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.interfaces.SimpleLocationListener;
import de.soltevo.interfaces.StateChangeListener;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Provides operations to trace and dispatch the current physical location of the device.
 */
public class LocationResolver extends BaseApplicationInformer<LocationEvent, TextView> implements LocationResolverService, LocationListener, StateChangeListener<ConnectivityEvent, Boolean>
{
	/**
	 * Log tag is the fully qualified class name.
	 */
	private static final String TAG = LocationResolver.class.getName();

	/**
	 * Defines the maximum time difference to an old fix time point to consider the captured data
	 * to be valid position data.
	 */
	private static final int MAX_TIME_OFFSET = 1000 * 60 * 60; // 60 minutes

	/**
	 * Minimum distance and time interval for location updates from the network provider.
	 */
	private static final float MinNetworkRefreshDistance = 0.0f;
	/**
	 * 1000 * 60 * 3 = 180,000 ms. With a distance of 0, only the time interval limits network
	 * updates.
	 */
	private static final int   MinNetworkRefreshTime = 1000 * 60 * 3;

	/**
	 * Minimum distance and time interval for GPS location updates. In case a valid fix exists this refresh rate
	 * is used to keep up with the real location, in case of no valid fix the time of 0 seconds is used to force
	 * new location data.
	 */
	private static final float MinGPSRefreshDistance = 0.0f;
	/**
	 * 300,000 ms. This interval is used only while hasValidFix() holds; otherwise GPS is requested
	 * with interval 0.
	 */
	private static final int   MinGPSRefreshTime = 1000 * 60 * 5;

	/**
	 * Time gap after which a newer location replaces the current one regardless of its provider.
	 */
	private static final int   GpsPositionInvalidationTime = 1000 * 60 * 15;

	private boolean isFixed = false;
	private boolean gpsProviderDisabled = false;

	/**
	 * Passed to Location.convert, which yields degrees and decimal minutes.
	 */
	private int locationFormat = Location.FORMAT_MINUTES;

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	private long   fixTime = 0L;
	private Location currentLocation;
	private LocationManager locationManager = null;
	private Context context = null;
	private GpsStatusListener gpsStatusListener = null;
	private CustomMessageHandler messageHandler = null;
	private boolean registeredForLoactionUpdates = false;
	private BaseApplicationInformer<LocationEvent, Preference> preferenceSummaryInformer = new BaseApplicationInformer<LocationEvent, Preference>();

	private List<SimpleLocationListener> locationListeners = null;

	public LocationResolver(Context context, ConnectivityService connectivityService)
	{
		// Synchronized because listeners are added, removed and iterated from callbacks on
		// different paths.
		this.locationListeners = Collections.synchronizedList(new ArrayList<SimpleLocationListener>());

		try 
		{
			this.context = context;
			locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
			gpsStatusListener = new GpsStatusListener();
			this.isFixed = false;

			/*
			 * If mobile or wifi connection changes we hint with our network provider 
			 */
			connectivityService.addStateChangeListener(this, ConnectivityEvent.MobileEnabled);
			connectivityService.addStateChangeListener(this, ConnectivityEvent.WiFiEnabled);
		} 
		catch (Throwable thr) 
		{
			// Failures are only logged, so the object is still built. locationManager then stays
			// null.
			Log.e(TAG, "Failed to get location service instance: "+thr);
		}
	}

	@Override
	public void postInitialize()
	{
		setLastKnownLocation();

		if (this.messageHandler == null)
		{
			// Message GPSFixReceivedMessage is scheduled from onLocationChanged. It swaps the interval-0 GPS request
			// for the regular one.
			this.messageHandler = new CustomMessageHandler(this.context)
			{				
				@Override public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
					case GPSFixReceivedMessage:
						// If in no case there was no fix time we retry to get a new GPS fix for position now,
						// at this time we register a new location update listener.
						locationManager.removeUpdates(LocationResolver.this);
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MinNetworkRefreshTime, MinNetworkRefreshDistance, LocationResolver.this);
						registerGpsLocationListener();
						break;

					default:
						super.handleMessage(msg);
					}
				}

			};
		}
	}

	@Override
	public void postRegistration()
	{
		// Default setting for GPS listener to overwrite "" with some sensefull content	
		informRegisteredViews(LocationEvent.GpsSatelliteCount, String.valueOf(0));
		informRegisteredViews(LocationEvent.GpsTimeToFix, context.getString(R.string.gpsPositionUpdating));
		setLastKnownLocation();
	}

	@Override
	public void deregisterLocationResolver()
	{
		if (null != locationManager)
		{
			if (gpsStatusListener != null)
			{
				try
				{
					locationManager.removeGpsStatusListener(gpsStatusListener);
				}
				catch (UnsupportedOperationException e)
				{
					// Platforms after API 30 have no GpsStatus API, so the listener was never added
				}
			}
			locationManager.removeUpdates(this);
		}
		registeredForLoactionUpdates = false;
	}

	@Override
	public void registerLocationResolver()
	{
		// Prevents duplicate provider requests on repeated calls. postRegistration still runs
		// every time to refresh the views.
		if (!registeredForLoactionUpdates)
		{
			try
			{
				if (!locationManager.addGpsStatusListener(gpsStatusListener))
					Log.w(TAG, "GPS status listener not added.");
			}
			catch (UnsupportedOperationException e)
			{
				// Platforms after API 30 have no GpsStatus API; the location updates below still run
				Log.w(TAG, "GPS status listener not added: " + e);
			}

			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MinNetworkRefreshTime, MinNetworkRefreshDistance, this);
			registerGpsLocationListener();
			registeredForLoactionUpdates = true;
		}
		postRegistration();
	}

	private void registerGpsLocationListener()
	{
		try
		{
			if (hasValidFix())
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MinGPSRefreshTime, MinGPSRefreshDistance, this);
			}
			else
			{
				// Resetting fixTime to 0 makes the next onLocationChanged schedule message GPSFixReceivedMessage. That
				// re-registration then uses the 5-minute interval.
				fixTime = 0;
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, MinGPSRefreshDistance, this);
			}
		}
		catch (IllegalArgumentException iargexc)
		{
			Log.e(TAG, "Failed to register GPS provider: "+iargexc);
		}
	}

	@Override
	public Location fixPostion()
	{
		try
		{
			// Only determine a new fix if the position is not fixed yet.
			if (!isFixed)
			{
				// Check if we have a valid current position.
				if (currentLocation == null)
				{
					informRegisteredViews(LocationEvent.GpsPosition, context.getString(R.string.noGpsFix));
				}
				else if (!hasValidFix())
				{
					informRegisteredViews(LocationEvent.GpsPosition, context.getString(R.string.gpsFixTooOld));
				}
				else
				{
					// Once isFixed is true, onLocationChanged ignores every update until reset()
					// is called. This freezes currentLocation at the fixed position.
					isFixed = true;
					if (currentLocation != null)
					{
						String longitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLongitude(), locationFormat), true);
						String latitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLatitude(), locationFormat), false);

						informRegisteredViews(LocationEvent.GpsPosition, longitudeAsString +" "+latitudeAsString);
						informRegisteredViews(LocationEvent.GpsPositionFix, longitudeAsString +" "+latitudeAsString);
					}
				}
			}
			else if (currentLocation != null) 
			{
				String longitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLongitude(), locationFormat), true);
				String latitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLatitude(), locationFormat), false);
				informRegisteredViews(LocationEvent.GpsPositionFix, longitudeAsString +" "+latitudeAsString);
			}
		} 
		catch (Throwable thr) 
		{
			Log.e(TAG, "Failed to get location on fix position from service instance: "+thr);
		}	
		return currentLocation;
	}

	@Override
	public void reset()
	{
		this.isFixed = false;
	}

	@Override
	public boolean isFixedLocation()
	{
		return isFixed;
	}

	@Override
	public Location getFixedLocation()
	{
		return currentLocation;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// While fixed, incoming locations are dropped entirely, including fixTime updates.
		if (!isFixed)
		{
			if (fixTime == 0)
			{
				if (messageHandler != null)
				{
					// This runs only for the first location after registering without a valid fix.
					// By the time message GPSFixReceivedMessage arrives 5 s later, fixTime is set, so GPS is
					// re-requested every 5 minutes instead of continuously.
					messageHandler.sendEmptyMessageDelayed(CustomMessageHandler.GPSFixReceivedMessage, 1000*5);
				}
				else
				{
					Log.e(TAG, "No message handler available, missing call to postInitialize!");
				}
			}

			boolean newLocationFromGps = false;
			boolean timeGapExceeded = false;

			if (!gpsProviderDisabled && currentLocation != null)
			{
				newLocationFromGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
				// Example: current 12:00:00, new 12:16:00 gives 960,000 > 900,000, so it is
				// exceeded. At 12:14:00 it is not.
				timeGapExceeded = (location.getTime() - currentLocation.getTime()) > GpsPositionInvalidationTime;
			}

			// A newer location replaces the current one in these cases: GPS is disabled, there is
			// no location yet, the new fix comes from GPS, the gap exceeds 15 minutes, or the
			// current fix is older than 60 minutes. Otherwise, a network fix arriving while GPS is
			// enabled is discarded.
			if (gpsProviderDisabled || currentLocation == null  || (newLocationFromGps || (timeGapExceeded || !hasValidFix())))
			{
				// It is always a new fix time upon a new location. 
				currentLocation = location;
				// Uses the receive time, unlike setLastKnownLocation, which stores the location's
				// own timestamp.
				fixTime = System.currentTimeMillis();
				informAboutLocationChange();
				fireLocationChanged(location);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		if (LocationManager.GPS_PROVIDER.equals(provider))
		{
			gpsProviderDisabled = true;
			String gpsDisabled = context.getString(R.string.gpsDisabled);
			informRegisteredViews(LocationEvent.GpsStatus, gpsDisabled);
			informRegisteredViews(LocationEvent.GpsTimeToFix, gpsDisabled);
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		if (LocationManager.GPS_PROVIDER.equals(provider))
		{
			gpsProviderDisabled = false;
			informRegisteredViews(LocationEvent.GpsStatus, context.getString(R.string.gpsWaitForFix));
			informRegisteredViews(LocationEvent.GpsTimeToFix, context.getString(R.string.gpsPositionUpdating));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		switch(status)
		{
		// Applies to whichever provider reports the status. The provider argument is not checked.
		case LocationProvider.OUT_OF_SERVICE:
			informRegisteredViews(LocationEvent.GpsStatus, context.getString(R.string.gpsOutOfService));
			break;

		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			informRegisteredViews(LocationEvent.GpsStatus, context.getString(R.string.gpsUnavailable));
			break;

		case LocationProvider.AVAILABLE:
			informRegisteredViews(LocationEvent.GpsStatus, context.getString(R.string.gpsWaitForFix));
			break;
		}		
	}

	@Override
	public void registerListener(TextView listener, LocationEvent event)
	{
		super.registerListener(listener, event);

		// If we already have a fixed location we have to initialize the given listener, too, 
		// otherwise we have to wait, until we have a new fix.
		if (currentLocation != null)
		{
			switch (event)
			{
			case GpsAccuracy:
				listener.setText(String.format("%.2f m", currentLocation.getAccuracy()));
				break;

			case GpsLatitude:
				listener.setText(StringUtil.LocationFormatter.format(currentLocation.getLatitude()));
				break;

			case GpsLongitude:
				listener.setText(StringUtil.LocationFormatter.format(currentLocation.getLongitude()));
				break;

			case GpsPosition:
				String longitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLongitude(), locationFormat), true);
				String latitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLatitude(), locationFormat), false);
				// Two spaces match informAboutLocationChange; fixPostion uses one.
				listener.setText(longitudeAsString +"  "+latitudeAsString);
				break;

			case LocationProvider:
				listener.setText(currentLocation.getProvider());
				break;
			}
		}
	}

	@Override
	public void registerPreferenceSummary(LocationEvent event, Preference listener)
	{
		this.preferenceSummaryInformer.registerListener(listener, event);
	}

	@Override
	public void deregisterPreferenceSummary(LocationEvent event, Preference listener)
	{
		this.preferenceSummaryInformer.deregisterListener(listener, event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerLocationListener(SimpleLocationListener listener)
	{
		// Duplicates are ignored. A newly added listener immediately receives the current location
		// if one exists.
		if (!locationListeners.contains(listener))
		{
			locationListeners.add(listener);
			if (this.currentLocation != null)
			{
				listener.onLocationChanged(currentLocation);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deregesiterLocationListener(SimpleLocationListener listener)
	{
		locationListeners.remove(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getFixTime()
	{
		return this.fixTime;
	}

	@Override
	public void setFixTime(long timeInMillis)
	{
		this.fixTime = timeInMillis;
	}

	@Override
	public void setLastKnownLocation()
	{
		Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// A GPS fix is preferred. A network fix is used only if no GPS fix from the last 60
		// minutes is available. If both are too old, nothing changes.
		if (lastGPSLocation != null && isValidFixTime(lastGPSLocation.getTime()))
		{
			currentLocation = lastGPSLocation;
			fixTime = lastGPSLocation.getTime();
			informAboutLocationChange();
		}
		else
		{
			Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastNetworkLocation != null && isValidFixTime(lastNetworkLocation.getTime()))
			{
				currentLocation = lastNetworkLocation;
				fixTime = lastNetworkLocation.getTime();
				informAboutLocationChange();
			}
		}
	}

	@Override
	public Location getCurrentLocation()
	{
		return currentLocation;
	}

	@Override
	public Location getCurrentOrLastLocation()
	{
		Location toReturn = currentLocation;
		if (toReturn == null)
		{
			Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (lastNetworkLocation != null && lastGPSLocation != null)
			{
				// get the newest fix
				if (lastNetworkLocation.getTime() > lastGPSLocation.getTime())
				{
					toReturn = lastNetworkLocation;
				}
				else
				{
					toReturn = lastGPSLocation;
				}
			}
			else if (lastGPSLocation != null)
			{
				toReturn = lastGPSLocation;
			}
			else if (lastNetworkLocation != null)
			{
				toReturn = lastNetworkLocation;
			}
		}
		return toReturn;
	}

	@Override
	public void onStateChanged(ConnectivityEvent state, Boolean value)
	{
		// Only a connection being enabled triggers a refresh. Disabling is ignored.
		if (value)
		{
			setLastKnownLocation();
		}
	}

	@Override
	public void shutdown()
	{
		this.deregisterLocationResolver();
		// Clearing fixTime means the next registration requests GPS with interval 0 again.
		fixTime = 0L;
		isFixed = false;
		locationListeners.clear();
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	protected void informRegisteredViews(LocationEvent event, String message)
	{
		// A null set means no views are registered for this event.
		HashSet<TextView> registeredViews = eventListeners.get(event);
		if ( registeredViews != null)
		{
			for(TextView tv : registeredViews)
			{
				tv.setText(message);
			}
		}


		HashSet<Preference> summarySet = preferenceSummaryInformer.getListeners(event);
		if (summarySet != null)
		{
			for(Preference pref : summarySet)
			{
				pref.setSummary(message);
			}
		}
	}

	private void informAboutLocationChange()
	{
		// Callers must ensure currentLocation is non-null.
		String longitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLongitude(), locationFormat), true);
		String latitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLatitude(), locationFormat), false);
		informRegisteredViews(LocationEvent.GpsPosition, longitudeAsString +"  "+latitudeAsString);
		informRegisteredViews(LocationEvent.GpsAccuracy, String.format("%.2f m", currentLocation.getAccuracy()));
		informRegisteredViews(LocationEvent.GpsLatitude, StringUtil.LocationFormatter.format(currentLocation.getLatitude()));
		informRegisteredViews(LocationEvent.GpsLongitude, StringUtil.LocationFormatter.format(currentLocation.getLongitude()));
		informRegisteredViews(LocationEvent.LocationProvider, currentLocation.getProvider());
	}

	/**
	 * Checks if the last time fix is within a given threshold to still be considered
	 * valid as location data.
	 * @return Returns 'true' if the fix is not too old = still valid location otherwise 'false' 
	 */
	private boolean hasValidFix()
	{
		return isValidFixTime(fixTime);
	}

	private boolean isValidFixTime(long timeInMillis)
	{
		// Zero marks "no fix". Example: a fix 61 minutes old gives 3,660,000 > 3,600,000, so it is
		// invalid.
		return (timeInMillis != 0L) && ((System.currentTimeMillis() - timeInMillis) <= MAX_TIME_OFFSET);
	}

	private String getNextFixTime()
	{
		GregorianCalendar timeNow = new GregorianCalendar();
		// The expected next GPS wake-up, for example 14:02 plus 5 minutes shows 14:07.
		timeNow.add(Calendar.MILLISECOND, MinGPSRefreshTime);
		return DateAndTimeUtil.TimeOnlyFormat.format(timeNow.getTime());
	}

	private void fireLocationChanged(Location newLocation)
	{
		// Falls notwendig erzeuge hier eine Kopie der aktuellen Liste und verwende diese nur, damit die Liste
		// während der Iteration ggf. modifiziert werden kann (z.B. wird ein Element entfernt wenn das Lokale Objekt 
		// nicht mehr existiert, oder..). In der aktuellen Version ist "locationListeners" aber bereits SYNCHRONIZED.
		for (int index = locationListeners.size() - 1; index >= 0; index--)
		{
			locationListeners.get(index).onLocationChanged(newLocation);
		}
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	private class GpsStatusListener implements GpsStatus.Listener
	{
		private GpsStatus currentGpsStatus;

		public GpsStatusListener()
		{
			currentGpsStatus = null;
		}

		public void onGpsStatusChanged(int event)
		{
			switch (event)
			{
			case GpsStatus.GPS_EVENT_STARTED:
				this.updateCurrentStatus();
				informRegisteredViews(LocationEvent.GpsStatus, context.getString(R.string.gpsWaitForFix));
				informRegisteredViews(LocationEvent.GpsSatelliteCount, String.valueOf(this.getSatelliteCount()));
				informRegisteredViews(LocationEvent.GpsTimeToFix, context.getString(R.string.gpsPositionUpdating));
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				this.updateCurrentStatus();
				informRegisteredViews(LocationEvent.GpsSatelliteCount, String.valueOf(this.getSatelliteCount()));
				break;

			case GpsStatus.GPS_EVENT_FIRST_FIX:
				this.updateCurrentStatus();
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				// On stop, a valid fix means GPS is merely idle until the next interval. Without
				// one, updates are re-requested.
				if (hasValidFix())
				{
					this.updateCurrentStatus();
					if (!gpsProviderDisabled)
					{
						informRegisteredViews(LocationEvent.GpsStatus, context.getString(R.string.gpsStandby));
						informRegisteredViews(LocationEvent.GpsTimeToFix, getNextFixTime());
					}
				}
				else
				{
					// Re-register the location updates for GPS.
					locationManager.removeUpdates(LocationResolver.this);
					registeredForLoactionUpdates = false;
					registerLocationResolver();
				}
				break;
			}
		}

		private int getSatelliteCount()
		{
			int count = 0;
			if (currentGpsStatus != null)
			{
				// Counts every satellite reported in the status, not only those used in the fix.
				Iterator<?> satellitesDetected = currentGpsStatus.getSatellites().iterator();
				while (satellitesDetected.hasNext())
				{
					count++;
					satellitesDetected.next();
				}
			}
			return count;
		}

		private void updateCurrentStatus()
		{
			if (currentGpsStatus == null)
			{
				// The first call lets the manager allocate a GpsStatus. Later calls refill the
				// same instance.
				currentGpsStatus = locationManager.getGpsStatus(null);
			}
			else
			{
				locationManager.getGpsStatus(currentGpsStatus);
			}
		}
	}
}
