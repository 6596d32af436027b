/*
 * Activity for logging one animal sighting across pages in a view flipper: the user picks a
 * species, picks a certainty and fixes the GPS position, and may do these in any order. Each pick
 * goes through onToggleButtonChecked, which enables Save once a fixed location, species, certainty
 * and a non-zero count are all present, then flips to the next page. Saving builds a Sighting from
 * the fixed location and the current selections, stores it, publishes it on success and calls
 * reset to clear fields, buttons and texts and go back to the first page. Page, fix time, fixed
 * state, sighting time and species button are kept across recreation through the instance-state
 * bundle. Horizontal fling gestures from a raw gesture library also move between pages.
 */
package org.gallalio.anymallog.gui;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import de.soltevo.services.LocationEvent;
import de.soltevo.util.DateAndTimeUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.adapter.ToggleButtonGroupAdapter;

public class AnymalLog extends ActivityBase {
    private static final String APPLICATION_NAME = "AnymalLog - %s";

    private static final String TAG = AnymalLog.class.getName();
    private static final String STORED_PAGE_ID = "DisplayedPage";
    private static final String STORED_GPS_LOCATION_TIME = "GpsLocationTime";
    private static final String STORED_IS_FIXED_LOCATION = "IsFixedLocation";
    private static final String STORED_SIGHTING_TIME = "SightingTime";
    private static final String STORED_SELECTED_SPECIES = "SelectedSpecies";
    /**
     * Prediction names that the gesture library must contain; they are compared ignoring case.
     */
    private static final String RightToLeftFling = "RightToLeftFling";
    private static final String LeftToRightFling = "LeftToRightFling";
        
    /**
     * Null until a position is fixed; then it holds the fix moment in UTC and feeds both the
     * frozen clock and the saved Sighting, until reset clears it.
     */
    private GregorianCalendar sightingTime = null;

    /**
     * One listener shared by the species and certainty groups; it tells them apart by the group's
     * view id.
     */
    private ToggleGroupCheckedChangeListener toggleListener = null;
    private ViewFlipper pageFlipper = null;
    private ToggleButtonGroupAdapter speciesAdapter = null;
    // No page of this screen picks a count, so a sighting logged here counts one animal.
    private short selectedCount = 1;
    /**
     * Species UID resolved from the checked button; null means no species yet, which keeps Save
     * disabled.
     */
    private String selectedSpecies = null;
    /**
     * Null until a certainty button is checked, and reset to null again after each save or clear.
     */
    private Certainty selectedCertainty = null;
    private SelectionResolver selectionResolver = null;
    
    private GestureLibrary customGestures = null;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LayoutInflater factory = LayoutInflater.from(this.getBaseContext());
        View mainLayout = factory.inflate(R.layout.anymallog, null);

        this.selectionResolver = new SelectionResolver(this.configurationService);
        
        this.pageFlipper = (ViewFlipper) mainLayout.findViewById(R.id.viewFlipperCenterPages);
        this.toggleListener = new ToggleGroupCheckedChangeListener();
        ListView speciesListView = (ListView) mainLayout.findViewById(R.id.ListViewSpecies);
        RowToggleGroup groupSpecies = (RowToggleGroup) mainLayout.findViewById(R.id.toggleGroupSpecies);
        this.speciesAdapter = new ToggleButtonGroupAdapter(this, groupSpecies, this.configurationService, this.persistenceService);
        groupSpecies.setOnCheckedChangeListener(this.toggleListener);
        speciesListView.setAdapter(this.speciesAdapter);
        // Tapping anywhere in a species row toggles that row, not only its button.
        speciesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				SpeciesPictureRow clickedView = (SpeciesPictureRow) view;
				clickedView.toggle();
			}
        	
		});
        this.speciesAdapter.newSpeciesSetAvailable();

        this.registerGPSService(mainLayout);
        this.registerButtonListeners(mainLayout);
        this.groupToggleButtonsAndRegisterListener(mainLayout);
        
        // Load the internal gestures library of the activity
        // If you want to use several custom gestures, you can add 
        // them all to a single gesture file
        this.customGestures = GestureLibraries.fromRawResource(this, R.raw.flinggestures);
        
        // Fling recognition is attached only if the gesture file loads; otherwise paging still
        // works through the switch button and the logged error is the only sign.
        if(this.customGestures.load()) {
        	GestureOverlayView gestures = (GestureOverlayView)mainLayout.findViewById(R.id.anymallogview);
	        gestures.setGestureVisible(false);
	        gestures.addOnGesturePerformedListener(new GestureRecognizer());
        }
        else {
            Log.e(TAG, "Failed to initialize the gesture recognition.");

        }

        this.setTitle(APPLICATION_NAME);
        super.setContentView(mainLayout);    }
    
    

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	// check if species configuration changed
    	this.configurationService.checkAndLoadSpeciesConfiguration();

		super.onResume();
	}



	/**
	 * The species adapter is deregistered after the superclass has run its own teardown.
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		this.speciesAdapter.deregister();
    }

    /**
     * Sighting time is written only for a fixed location that has a timestamp, so on restore a
     * missing key can only occur when the fixed flag is false.
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putInt(STORED_PAGE_ID, this.pageFlipper.getDisplayedChild()); 
        savedInstanceState.putLong(STORED_GPS_LOCATION_TIME, this.gpsLocationService.getFixTime());
        
        boolean isFixedLocarion = this.gpsLocationService.isFixedLocation();
        savedInstanceState.putBoolean(STORED_IS_FIXED_LOCATION, isFixedLocarion);
        
        if (isFixedLocarion && this.sightingTime != null) {
    		savedInstanceState.putLong(STORED_SIGHTING_TIME, this.sightingTime.getTimeInMillis());
        }
        
        savedInstanceState.putInt(STORED_SELECTED_SPECIES, this.speciesAdapter.getCheckedButtonId());
    }

    /**
     * Restores page and GPS fix time first, then the species selection, and only then the
     * fixed-location state, so that configureSaveButton at the end sees the restored species.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);

    	if (savedInstanceState != null) {
    		int child = savedInstanceState.getInt(STORED_PAGE_ID);
            this.pageFlipper.setDisplayedChild(child);

            long fixTimeInMillis = savedInstanceState.getLong(STORED_GPS_LOCATION_TIME);
    		this.gpsLocationService.setFixTime(fixTimeInMillis);
    		this.gpsLocationService.setLastKnownLocation();
    		
    		// A missing key yields 0, which is handed to the adapter and resolver like any other
    		// button id; if the resolver returns null, no species text is set.
    		int buttonId = savedInstanceState.getInt(STORED_SELECTED_SPECIES, 0);
    		this.speciesAdapter.setCheckedButton(buttonId);
    		
			this.setSelectedSpeciesText(buttonId);

        	
            // Rebuilds the fixed-location state the way handleFixLocation does, but uses the saved
            // timestamp instead of the current time and does not change page, since the displayed
            // page was already restored.
            if (savedInstanceState.getBoolean(STORED_IS_FIXED_LOCATION)) {
    			long sightingTimeInMillis = savedInstanceState.getLong(STORED_SIGHTING_TIME, 0);
        		this.sightingTime = new GregorianCalendar(DateAndTimeUtil.UTC_Time);
        		this.sightingTime.setTimeInMillis(sightingTimeInMillis);
        		this.configureTimeOnFixedLocation();
        		this.gpsLocationService.fixPostion();

        		ToggleButton fixToggleButton = (ToggleButton) this.findViewById(R.id.buttonFix);
        		fixToggleButton.setEnabled(false);
        		this.configureSaveButton();
            }
    	}
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (GallalioActivityInterface.ID_SETTINGS_ACTIVITY == requestCode) {
    		// Reset the title after returning from the settings activity
    		super.setTitle(APPLICATION_NAME);
    	}
    }

    /**
     * Binds each status text view to one location event type, so the service updates these views
     * directly; postRegistration is called only after all six listeners are registered.
     */
    @Override
    protected void registerGPSService(final View mainView) {
        super.registerGPSService(mainView);

        TextView gpsStatus = (TextView) mainView.findViewById(R.id.textViewGpsStatus);
        TextView gpsAccuracy = (TextView) mainView.findViewById(R.id.textViewGpsAccuracy);
        TextView gpsSatelliteCount = (TextView) mainView.findViewById(R.id.textViewGpsSatelliteCount);
        TextView gpsNextFix = (TextView) mainView.findViewById(R.id.textViewGpsNextFix);
        TextView sightingPostion = (TextView) mainView.findViewById(R.id.textViewSightingPosition);
        TextView locationProvider = (TextView) mainView.findViewById(R.id.textViewLocationProvider);

        this.gpsLocationService.registerListener(sightingPostion, LocationEvent.GpsPositionFix);
        this.gpsLocationService.registerListener(gpsStatus, LocationEvent.GpsStatus);
        this.gpsLocationService.registerListener(gpsAccuracy, LocationEvent.GpsAccuracy);
        this.gpsLocationService.registerListener(gpsSatelliteCount, LocationEvent.GpsSatelliteCount);
        this.gpsLocationService.registerListener(gpsNextFix, LocationEvent.GpsTimeToFix);
        this.gpsLocationService.registerListener(locationProvider, LocationEvent.LocationProvider);

        this.gpsLocationService.postRegistration();
    }

    
	/**
	 * Picture hooks that the base class calls; this screen takes no pictures, so both do nothing.
	 */
	@Override
	protected void handleCapturePictureCallback() {
		// Nothing here
	}

	@Override
	protected void handleSelectPictureCallback() {
		// Nothing here		
	}

	@Override
    protected void registerButtonListeners(final View mainView) {
        super.registerButtonListeners(mainView);

        Button saveButton = (Button) mainView.findViewById(R.id.buttonSave);
        // Save starts disabled and is only turned on by configureSaveButton once a fixed location
        // and all selections exist.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AnymalLog.this.saveSighting();
            }
        });
        Button clearButton = (Button) mainView.findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick (final View view) {
        		AnymalLog.this.reset();
        	}
        });
        Button switchButton = (Button) mainView.findViewById(R.id.buttonSwitchView);
        switchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AnymalLog.this.showNextPage();
            }
        });

        Button fixButton = (Button) mainView.findViewById(R.id.buttonFix);
        fixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AnymalLog.this.handleFixLocation();
            }
        });
        
        Button configureGpsButton = (Button) mainView.findViewById(R.id.buttonConfigureGps);
        configureGpsButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View view) {
                AnymalLog.this.startActivity(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        	}
        });
        
        View closeButton = mainView.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AnymalLog.this.showDialog(GallalioActivityInterface.ID_EXIT_DIALOG);
            }
        });

    }

    /**
     * fixPostion is called first, and the result counts only if the service also reports a fixed
     * location and returned a non-null Location; a failed attempt unchecks the toggle so the
     * button does not look fixed.
     */
    private void handleFixLocation() {
        Location fixedLocation = this.gpsLocationService.fixPostion();
        
        ToggleButton fixToggleButton = (ToggleButton) this.findViewById(R.id.buttonFix);
        
        if (this.gpsLocationService.isFixedLocation() && fixedLocation != null) {
        	// The sighting is timestamped at the moment of the fix, in UTC, not when it is saved.
        	this.sightingTime = new GregorianCalendar(DateAndTimeUtil.UTC_Time);

        	this.configureTimeOnFixedLocation();
        	
            // Disabling the toggle prevents a second fix from replacing position and time; only
            // reset enables it again.
            fixToggleButton.setEnabled(false);

            this.onToggleButtonChecked();
        }
        else {
        	// No fixed location available
        	fixToggleButton.setChecked(false);
        }
    }

    /**
     * Replaces the running clock with a static text showing the time of sightingTime, which must
     * already be set; reset reverses this swap.
     */
    private void configureTimeOnFixedLocation() {
        DigitalClock flowClock = (DigitalClock) this.findViewById(R.id.digitalClockSigthingTime);
    	flowClock.setVisibility(View.INVISIBLE);
    	
        TextView fixedClock = (TextView) this.findViewById(R.id.textViewFixedClock);
        fixedClock.setText(DateAndTimeUtil.TimeOnlyFormat.format(this.sightingTime.getTime()));
        fixedClock.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a fixed location, because getCurrentSighting then returns null. The
     * toast appears in both outcomes, but publishing and reset happen only when the store
     * succeeded, so a failed save keeps every selection for another try.
     */
    private void saveSighting() {
    	Sighting sighting = this.getCurrentSighting();
    	
    	if (sighting != null) {
    		boolean saved = this.persistenceService.storeSighting(sighting);
    		
    		int messageId = saved ? R.string.savedSighting: R.string.savedSightingError;
    		
    		if (saved) {
    			this.publishingService.sendSighting(sighting);
    			this.reset();
    		}
    	
    		Toast toast = Toast.makeText(this.getApplicationContext(), messageId,
    				Toast.LENGTH_LONG);
    		toast.show();
    	}
    }

    /**
     * Returns null unless the GPS service reports a fixed location; otherwise longitude, latitude
     * and accuracy come from that fixed Location.
     */
    private Sighting getCurrentSighting()
    {
    	Sighting currentSighting = null;
    	if (this.gpsLocationService.isFixedLocation()) {
	        Location fixedLocation = this.gpsLocationService.getFixedLocation();
	        currentSighting = new Sighting(fixedLocation.getLongitude(),
	        		fixedLocation.getLatitude(), fixedLocation.getAccuracy(),
	        		this.sightingTime, this.selectedSpecies, this.selectedCount, this.selectedCertainty);        		
    	}
    	
        return currentSighting;
	}

	/**
	 * Runs after every species or certainty change and after a successful fix, so each completed
	 * step moves the user forward one page.
	 */
	private void onToggleButtonChecked() {
        this.configureSaveButton();
        this.showNextPage();
    }

    /**
     * Only ever enables Save; nothing here disables it again, which is left to reset.
     */
    private void configureSaveButton() {
        if (this.gpsLocationService.isFixedLocation() && this.selectedCount != 0
        		&& this.selectedSpecies != null && this.selectedCertainty != null) {
            View saveButton = this.findViewById(R.id.buttonSave);
            if (!saveButton.isEnabled()) {
                saveButton.setEnabled(true);
            }
        }
    }

    private void showNextPage() {
        this.pageFlipper.showNext();
    }

    /**
     * Clears selections and sighting time, restores the running clock, resets the GPS service and
     * both toggle groups, disables Save, enables and unchecks the fix button, and empties the four
     * summary texts.
     */
    private void reset() {
        this.sightingTime = null;
        this.selectedCertainty = null;
        this.selectedSpecies = null;
        this.selectedCount = 1;

        TextView fixedClock = (TextView) this.findViewById(R.id.textViewFixedClock);
        fixedClock.setVisibility(View.INVISIBLE);

        DigitalClock flowClock = (DigitalClock) this.findViewById(R.id.digitalClockSigthingTime);
    	flowClock.setVisibility(View.VISIBLE);

    	this.gpsLocationService.reset();
    	
        RowToggleGroup groupSpecies = (RowToggleGroup) this.findViewById(R.id.toggleGroupSpecies);
        groupSpecies.reset();
        ToggleGroup groupCertainty = (ToggleGroup) this.findViewById(R.id.toggleGroupCertainty);
        groupCertainty.reset();
        Button saveButton = (Button) this.findViewById(R.id.buttonSave);
        saveButton.setEnabled(false);
        ToggleButton fixButton = (ToggleButton) this.findViewById(R.id.buttonFix);
        fixButton.setEnabled(true);
        fixButton.setChecked(false);
        TextView certaintyView = (TextView) this.findViewById(R.id.textViewSightingCertainty);
        TextView countView = (TextView) this.findViewById(R.id.textViewSightingCount);
        TextView positionView = (TextView) this.findViewById(R.id.textViewSightingPosition);
        TextView speciesView = (TextView) this.findViewById(R.id.textViewSightingSpecies);
        certaintyView.setText("");
        countView.setText("");
        positionView.setText("");
        speciesView.setText("");
        
        // setDisplayedChild jumps straight to page 0 without the step-by-step next/previous flips.
        this.pageFlipper.setDisplayedChild(0);
    }

    private void groupToggleButtonsAndRegisterListener(final View mainLayout) {
        ToggleGroup groupCertainty = (ToggleGroup) mainLayout.findViewById(R.id.toggleGroupCertainty);
        groupCertainty.setOnCheckedChangeListener(this.toggleListener);
    }

    /**
     * If the resolver finds no species for the id, both selectedSpecies and the displayed name
     * keep their earlier values.
     */
    private void setSelectedSpeciesText(final int buttonId) {
    	SpeciesInformation selectedSpeciesInformation = this.selectionResolver.getXmlNameForSpecies(buttonId);
        if (selectedSpeciesInformation != null) {
            this.selectedSpecies = selectedSpeciesInformation.getSpeciesUid();
	        TextView speciesView = (TextView) this.findViewById(R.id.textViewSightingSpecies);
	        speciesView.setText(selectedSpeciesInformation.getDisplayedName());
        }
	}
    
    /**
     * A species change stores the UID and shows its name; a certainty change stores the Certainty
     * and shows its text. Every change, including one from an unknown group, then calls
     * onToggleButtonChecked.
     */
    private class ToggleGroupCheckedChangeListener implements AbstractToggleGroup.OnCheckedButtonChangedListener {
		@Override
		public void onCheckedButtonChanged(final AbstractToggleGroup group,
				final int checkedId) {

			switch (group.getId()) {
			case R.id.toggleGroupSpecies:
				AnymalLog.this.setSelectedSpeciesText(checkedId);
				break;
			case R.id.toggleGroupCertainty:
	            AnymalLog.this.selectedCertainty = SelectionResolver.getSelectedCertainty(checkedId);

	            TextView certaintyView = (TextView) AnymalLog.this.findViewById(R.id.textViewSightingCertainty);
	            certaintyView.setText(SelectionResolver.getSelectedCertaintyAsString(AnymalLog.this, AnymalLog.this.selectedCertainty));
				break;

			default:
				break;
			}

			AnymalLog.this.onToggleButtonChecked();
		}    	
    }
    
	// class GestureRecognizer which implements OnGesturePerformedListener
    private class GestureRecognizer implements GestureOverlayView.OnGesturePerformedListener	{		
		@Override
		public void onGesturePerformed(final GestureOverlayView overlayView, final Gesture gesture) {
			// Only the first prediction is used; GestureLibrary returns predictions ordered by
			// descending score.
			ArrayList<Prediction> predictions = AnymalLog.this.customGestures.recognize(gesture);
			if (predictions.size() > 0) {				
				Prediction prediction = predictions.get(0);
				// A score of 1.0 or lower is ignored, so a weak match neither flips nor falls back
				// to the other direction.
				if (prediction.score > 1.0) {
					if (RightToLeftFling.equalsIgnoreCase(prediction.name)) {
						AnymalLog.this.pageFlipper.showNext();
					}
					else if (LeftToRightFling.equalsIgnoreCase(prediction.name)) {
						AnymalLog.this.pageFlipper.showPrevious();
					}
				}
			}
		}
    }

}
