package org.gallalio.anymallog.gui.maps;

import android.os.Bundle;
import android.os.Message;

import de.soltevo.gui.maps.MarkerCache;
import de.soltevo.services.ServiceProvider;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SightingInformation;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.services.TaxonService;

/**
 * Map of stored sightings or of the configured species list. A single background thread loads the
 * items.
 */
public class SpeciesMapActivity extends MapActivityBase
{
	private static final String TAG = SpeciesMapActivity.class.getName();

	protected PersistenceService persistenceService = null;
	protected ServerCommunication communication = null;
	protected TaxonService taxonService = null;
	protected SpeciesItemOverlayAdapter speciesOverlayAdapter = null;
	private AnymalLogMessageHandler messageHandler = null;
	private ExecutorService overlayCreator = null;
	private MarkerCache markerCache = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// super.onCreate must run first. It sets configurationService and mapView, which
		// TaxonService and the adapter need. Both initializeServices methods are private, so this
		// one does not replace the base one, and both run.
		initializeServices();
		messageHandler = new AnymalLogMessageHandler(this) {
			
             public void handleMessage(Message msg)
             {
            	 switch (msg.what)
            	 {
                     // Create the species overlay items on startup
                     case UpdateContentMessage:
                          // The map mode is fixed into the job at submit time. The executor
                          // already exists when this message is handled.
                          overlayCreator.submit(new OverlayItemCreator(configurationService, persistenceService, currentMapMode));
                          break;
                     default:
                    	 super.handleMessage(msg);
                    	 break;
            	 }
            	 
            }
		};

		// Create the Executor Service which creates all Overlay items
		overlayCreator = Executors.newSingleThreadExecutor();
				
		// Create species overlay item adapter
		this.speciesOverlayAdapter = 
			new SpeciesItemOverlayAdapter(this, mapView, markerCache, configurationService, messageHandler);

		// Places all Species Items on the map view
		messageHandler.sendEmptyMessage(AnymalLogMessageHandler.UpdateContentMessage);
	}

	@Override
	public void finish() 
	{
		// Finish activity
		super.finish();

		// We can now shut down the species overlay creator
		if (overlayCreator != null)
		{
			// shutdownNow interrupts a running load and drops queued ones. After this the executor
			// rejects new jobs.
			overlayCreator.shutdownNow();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Release the species overlay creator also when the activity is destroyed without finish()
		if (overlayCreator != null)
		{
			overlayCreator.shutdownNow();
		}
		super.onDestroy();
	}

	private void initializeServices()
	{
		applicationServices = ServiceProvider.getServiceProvider();
		
		// Get the persistence service
		persistenceService = applicationServices.getService(PersistenceService.class);
		if (persistenceService == null)
		{
			persistenceService = new PersistenceServiceImpl(this);
			applicationServices.registerService(PersistenceService.class, persistenceService);
		}
		
		// Get the taxon Service
		taxonService = applicationServices.getService(TaxonService.class);
		if (taxonService == null)
		{
			taxonService = new TaxonService(this, configurationService);
			applicationServices.registerService(TaxonService.class, taxonService);
		}
		
	    // The marker cache is shared through the provider, with gallalio_logo as its drawable.
	    markerCache = applicationServices.getService(MarkerCache.class);
		if (markerCache == null)
		{
		    markerCache = new MarkerCache(this, R.drawable.gallalio_logo);
			applicationServices.registerService(MarkerCache.class, markerCache);
		}
	}

	/**
	 * Runs on the executor thread, so it passes true as fromWorkerThread. It holds its own
	 * references to the two services.
	 */
	private class OverlayItemCreator implements Runnable
	{
		private AnymalLogConfigurationService innerConfigurationService = null;
		private PersistenceService innerPersistenceService = null;
		private int mapMode = MAPMODE_SIGHTINGS;

		public OverlayItemCreator(AnymalLogConfigurationService configurationService,
				PersistenceService persistenceService, int mapMode) 
		{
			innerConfigurationService = configurationService;
			innerPersistenceService = persistenceService;
			this.mapMode = mapMode;
		}

		public void run() 
		{
			// Depending on the mode create the overlay content
			switch (this.mapMode)
			{
				case MAPMODE_SIGHTINGS:
				{
					// Load all stored sightings
					Collection<SightingInformation> informationList = 
						innerPersistenceService.getSightingInformation();
					
					// Update the locale for all available sightings
					Locale locale = new Locale(innerConfigurationService.getConfigurationLanguage());
					for (SightingInformation information : informationList)
				    {
                   		 information.updateLocale(locale);
                    }
					
					// Add the overlay
					speciesOverlayAdapter.addOverlayInformation(informationList, true);
   			        break;
				}
				case MAPMODE_BDB:
					// Add the overlays
					speciesOverlayAdapter.addOverlayInformation(
					   innerConfigurationService.getCurrentSpeciesConfiguration().getSpeciesList(), true);
			        break;
			}
		}
	}
}
