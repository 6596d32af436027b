/*
 * Lets the user edit the certainty, count and species of one existing sighting, then save or drop
 * the edits. The chosen values are held in newCertainty, newCount and newSpecies. Each of the
 * three change buttons opens an AlertDialog, and its OK button passes the choice to
 * updateCertainty, updateCount or updateSpecies, which store it and refresh the matching text
 * view. Nothing reaches the sighting until Save copies these values onto it, flags it and hands it
 * to the persistence service. Discard cancels the dialog and leaves the sighting untouched.
 */
package org.gallalio.anymallog.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ase.widget.NumberPicker;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.SightingDisplayInformation;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.RowToggleGroup;
import org.gallalio.anymallog.gui.SelectionResolver;
import org.gallalio.anymallog.gui.SpeciesPictureRow;
import org.gallalio.anymallog.gui.ToggleGroup;
import org.gallalio.anymallog.gui.adapter.ToggleButtonGroupAdapter;
import org.gallalio.anymallog.services.PersistenceService;

public class ChangeSightingDialog extends Dialog {
	
	private Context context = null;
	/**
	 * Certainty and count are seeded from the sighting at construction. newSpecies stays null
	 * until a species is picked, and Save reads null as no species change.
	 */
	private Certainty newCertainty = null;
	private SpeciesInformation newSpecies = null;
	private short newCount = 0;
	private final SightingDisplayInformation sighting;
	
	private AnymalLogConfigurationService configurationService = null;
	private PersistenceService persistenceService = null;
	
	private TextView currentCertaintyView = null;
	private TextView currentCountView = null; 
	private TextView currentSpeciesView = null;
	
	/**
	 * The layout is built during construction, so the views and the held values exist as soon as
	 * the dialog object does.
	 */
	public ChangeSightingDialog(Context context, SightingDisplayInformation sighting, AnymalLogConfigurationService configurationService,
			PersistenceService persistenceService) {
		super(context);
		
		this.context = context;
		this.sighting = sighting;
		this.configurationService = configurationService;
		this.persistenceService = persistenceService;
		
		this.addAndInitializeLayout();
	}
	
	private void addAndInitializeLayout() {
		//load layout
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View contentView = inflater.inflate(R.layout.changesightingview, null);
		
		//initialize views
		Button changeCertaintyButton = (Button) contentView.findViewById(R.id.buttonChangeCertainty);
		Button changeCountButton = (Button) contentView.findViewById(R.id.buttonChangeCount);
		Button changeSpeciesButton = (Button) contentView.findViewById(R.id.buttonChangeSpecies);
		Button saveButton = (Button) contentView.findViewById(R.id.buttonSave);
		Button discardButton = (Button) contentView.findViewById(R.id.buttonDiscard);
		
		// These must be assigned before the updateCertainty and updateCount calls below, because
		// those methods write into these views.
		this.currentCertaintyView = (TextView) contentView.findViewById(R.id.textViewSightingCertainty);
		this.currentCountView = (TextView) contentView.findViewById(R.id.textViewSightingCount);
		this.currentSpeciesView = (TextView) contentView.findViewById(R.id.textViewSightingSpecies);
		
		// Seeding through the update methods fills both the held fields and the labels, so a Save
		// with no edits writes back the original certainty and count.
		this.updateCertainty(this.sighting.getCertainty());
		this.updateCount(this.sighting.getNumber());
		// The species label is filled straight from the sighting because newSpecies stays null
		// until a species is picked.
		this.currentSpeciesView.setText(this.sighting.getSpeciesName());
		
		//assign listeners
		changeCertaintyButton.setOnClickListener(new ChangeCertaintyListener());
		changeCountButton.setOnClickListener(new ChangeCountListener());
		changeSpeciesButton.setOnClickListener(new ChangeSpeciesListener());
		
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//set changed values
				sighting.setNumber(newCount);
				sighting.setCertainty(newCertainty);
				if (newSpecies != null) {
					sighting.setSpeciesUid(newSpecies.getSpeciesUid());
				}
				sighting.setUpdated(true);
				sighting.setTransmittedToServer(false);
				
				persistenceService.updateSighting(sighting);
				dismiss();
			}
		});
		
		discardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling drops the held values, since none of them were written to the
				// sighting.
				cancel();
			}
		});

		//set dialog
		this.setContentView(contentView);
		// The title keeps the species name from construction time, even after a new species is
		// picked.
		this.setTitle("Change " + this.sighting.getSpeciesName());
		this.setCancelable(true);
	}
	
	/**
	 * Stores the held certainty and shows its text as resolved by SelectionResolver. It is called
	 * for the initial seeding and from the certainty dialog's OK button.
	 */
	private void updateCertainty(Certainty certainty) {
		this.newCertainty = certainty;
		this.currentCertaintyView.setText(SelectionResolver.getSelectedCertaintyAsString(this.context, certainty));
	}
	
	private void updateCount(short count) {
		this.newCount = count;
		this.currentCountView.setText(Short.toString(count));
	}
	
	/**
	 * Reads the name at once, so it needs a non-null species; the OK handler of the species dialog
	 * only calls it with one.
	 */
	private void updateSpecies(SpeciesInformation species) {
		this.newSpecies = species;
		this.currentSpeciesView.setText(this.newSpecies.getSpeciesName());
	}
	
	/**
	 * Opens a certainty picker preselected from the held value. Cancel leaves that value alone,
	 * and OK maps the checked toggle id back to a Certainty.
	 */
	private class ChangeCertaintyListener implements View.OnClickListener {
		
		@Override
		public void onClick (View v) {
			AlertDialog.Builder dialogBuilder = new  AlertDialog.Builder(v.getContext());
			View certaintyLayout = LayoutInflater.from(v.getContext()).inflate(R.layout.certaintypage, null);
			
			final ToggleGroup toggleGroup = (ToggleGroup) certaintyLayout.findViewById(R.id.toggleGroupCertainty);
			// Preselects the pending certainty each time this opens.
			toggleGroup.check(SelectionResolver.getSelectedCertaintyViewId(newCertainty));
			
			dialogBuilder.setView(certaintyLayout);
			dialogBuilder.setTitle("Change certainty")
			.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateCertainty(SelectionResolver.getSelectedCertainty(toggleGroup.getCheckedId()));
				}

			}).setCancelable(true).setNegativeButton(v.getContext().getString(R.string.cancel), null);
			
			AlertDialog alert = dialogBuilder.create();
			alert.show();
		}
	}
	
	/**
	 * Uses the same pattern for the count: the picker starts at the held count, and OK narrows the
	 * picker's int value to short before storing it.
	 */
	private class ChangeCountListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
			View countChangeView = LayoutInflater.from(v.getContext()).inflate(R.layout.speciescountpage, null);
			final NumberPicker picker = (NumberPicker) countChangeView.findViewById(R.id.numberPickerSpeciesCount);
			picker.setCurrent(newCount);
			
			dialogBuilder.setView(countChangeView);
			dialogBuilder.setTitle("Change count")
			.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateCount((short) picker.getCurrent());
				}
			}).setCancelable(true).setNegativeButton(v.getContext().getString(R.string.cancel), null);

			AlertDialog alert = dialogBuilder.create();
			alert.show();
		}
	}
	
	/**
	 * Builds a fresh adapter each time it opens, checking in advance the row of the held species,
	 * or of the sighting's stored species if none was picked. The row the user chooses is tracked
	 * in checkedPosition, which the OK handler reads.
	 */
	private class ChangeSpeciesListener implements View.OnClickListener {
		
		private ToggleButtonGroupAdapter speciesAdapter = null;
		
		/**
		 * -1 means no row is chosen, and the OK handler then leaves the species unchanged.
		 */
		private int checkedPosition = -1;

		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
			View speciesChangeView = LayoutInflater.from(v.getContext()).inflate(R.layout.selectspeciespage, null);
			
			RowToggleGroup toggleGroup = (RowToggleGroup) speciesChangeView.findViewById(R.id.toggleGroupSpecies);
			ListView speciesListView = (ListView) speciesChangeView.findViewById(R.id.ListViewSpecies);
			
			this.speciesAdapter = new ToggleButtonGroupAdapter(context, toggleGroup, configurationService, persistenceService);
			
			// A picked but unsaved species takes precedence over the stored one, so reopening the
			// dialog shows the last choice.
			String currentlySelectedSpecies; 
			if(newSpecies == null)
				currentlySelectedSpecies = sighting.getSpeciesUid();
			else
				currentlySelectedSpecies = newSpecies.getSpeciesUid();
			
			// Linear scan by species uid, passing over the rows without a species (the spacer). The
			// first match is checked, and its item id is narrowed to int for setCheckedButton.
			for(int i = 0; i < this.speciesAdapter.getCount(); i++) {
				SpeciesInformation information = (SpeciesInformation) this.speciesAdapter.getItem(i);
				if(information != null && information.getSpeciesUid().equals(currentlySelectedSpecies)) {
					this.checkedPosition = i;
					this.speciesAdapter.setCheckedButton((int) this.speciesAdapter.getItemId(this.checkedPosition));
					break;
				}
			}
			
			// The adapter is attached to the list before it is told that a new species set is
			// available.
			speciesListView.setAdapter(this.speciesAdapter);
			this.speciesAdapter.newSpeciesSetAvailable();
			
			speciesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores the clicked index so OK can look up that species. Toggling the row
					// view moves the visible check mark.
					ChangeSpeciesListener.this.checkedPosition = position;
					
					//set checked button
					SpeciesPictureRow clickedRow = (SpeciesPictureRow) view;
					clickedRow.toggle();
				}
			});
			
			dialogBuilder.setView(speciesChangeView);
			dialogBuilder.setTitle("Change species")
			.setPositiveButton(v.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A position of -1, or a row whose item is null such as the spacer, leaves the
					// held species as it was.
					SpeciesInformation information = checkedPosition < 0 ? null
							: (SpeciesInformation) ChangeSpeciesListener.this.speciesAdapter.getItem(checkedPosition);
					if (information != null) {
						updateSpecies(information);
					}
				}
			}).setCancelable(true).setNegativeButton(v.getContext().getString(R.string.cancel), null);
			
			AlertDialog alert = dialogBuilder.create();
			alert.show();
		}
	}
}
