/*
 * Lets the user rename a species configuration and set custom names for its species, then save or
 * discard the changes. The configuration arrives as an intent extra keyed by the
 * SpeciesConfiguration class name. The name field and each list row attach text watchers that
 * write edits straight into that object. Saving persists it through PersistenceService, may make
 * it the current configuration and reload species information, sets RESULT_OK and finishes. The
 * back key always asks first whether to save, discard or keep editing.
 */
package org.gallalio.anymallog.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.soltevo.services.ServiceProvider;
import de.soltevo.util.PictureWorkerBase;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;

/**
 * Activity for customizing a configuration.
 */
public class CustomizeConfigurationActivity extends Activity {

	private static final int ID_CONFIRM_BACK_DIALOG = 1;

	private AnymalLogConfigurationService configurationService = null;
	private PersistenceService persistenceService = null;

	/**
	 * The watchers hold this same reference, so name edits change it directly.
	 */
	private SpeciesConfiguration configurationToDisplay = null;

	private ConfigurationListViewAdapter adapter = null;
	private AnymalLogMessageHandler messageHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Services and the language are set before super.onCreate and setContentView, so the
		// layout is inflated after the language is applied.
		this.initializeServices();
		LanguageUtil.setLanguage(this, this.configurationService);

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.customizeconfiguration);

		this.messageHandler = new AnymalLogMessageHandler(this);
		// Must come before configureTextsAndButtons and the adapter, which both dereference
		// configurationToDisplay; without the extra it stays null and both fail.
		this.loadExtras();
		this.configureTextsAndButtons();

		this.adapter = new ConfigurationListViewAdapter(this.configurationToDisplay);
		ListView listView = (ListView) this.findViewById(R.id.ListViewFoundSpecies);
		listView.setAdapter(this.adapter);
	}

	/**
	 * Called because of the angle change
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never leaves directly: the key is consumed and the confirmation dialog decides.
			this.showDialog(ID_CONFIRM_BACK_DIALOG);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public Dialog onCreateDialog(int id) {

		Dialog result = null;
		switch (id) {
			case ID_CONFIRM_BACK_DIALOG:
				// Not cancelable, so the user must pick a button. Save finishes only if saving
				// succeeds, Discard finishes with the default RESULT_CANCELED, and Cancel keeps
				// editing.
				result = new AlertDialog.Builder(this)
						.setMessage(R.string.questionSaveBeforeReturn)
						.setCancelable(false)
						.setPositiveButton(R.string.save,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										CustomizeConfigurationActivity.this.saveConfiguration();
									}
								})
						.setNeutralButton(R.string.discard,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										CustomizeConfigurationActivity.this.finish();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// perform no action
									}
								}).create();
				break;

		}
		return result;
	}

	private void configureTextsAndButtons() {
		EditText textViewTitle = (EditText) this.findViewById(R.id.editTextConfigurationName);
		View buttonSave = this.findViewById(R.id.buttonSave);
		View buttonDiscard = this.findViewById(R.id.buttonDiscard);

		textViewTitle.setText(this.configurationToDisplay.getConfiguration());

		textViewTitle.addTextChangedListener(new SimpleTextWatcher<SpeciesConfiguration>(
				this.configurationToDisplay) {

			@Override
			public void afterTextChanged(Editable s) {

				// The typed name becomes both the uid and the display name, so emptying the field
				// leaves an empty uid that saveConfiguration rejects.
				this.toUpdate.setConfigurationUid(s.toString());
				this.toUpdate.setConfiguration(s.toString());
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomizeConfigurationActivity.this.saveConfiguration();
			}
		});

		buttonDiscard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the dialog's Discard button, this button sets RESULT_CANCELED explicitly
				// before finishing.
				CustomizeConfigurationActivity.this.setResult(RESULT_CANCELED);
				CustomizeConfigurationActivity.this.finish();
			}
		});
	}

	/**
	 * Save the list.
	 */
	private void saveConfiguration() {

		// A null or empty uid only shows a toast and keeps the activity open.
		if (this.configurationToDisplay.getConfigurationUid() != null
				&& this.configurationToDisplay.getConfigurationUid().length() != 0) {
			if (this.persistenceService.updateConfiguration(this.configurationToDisplay)) {
				CheckBox saveAsCurrentConfiguration = (CheckBox) this
						.findViewById(R.id.buttonSetAsCurrentConfiguration);

				// Species information is reloaded when the box is checked, or when the saved
				// configuration already is the current one in the same language, compared ignoring
				// case. For example, current id birds with language en and a saved configuration
				// birds with EN reloads, while birds with de does not.
				if (saveAsCurrentConfiguration.isChecked()) {
					this.configurationService.setConfigurationID(this.configurationToDisplay
							.getConfigurationUid());
					this.configurationService.updateSpeciesInformation(false);
				} else if (this.configurationService.getConfigurationID().equals(
						this.configurationToDisplay.getConfigurationUid())
						&& this.configurationService.getConfigurationLanguage().equalsIgnoreCase(
								this.configurationToDisplay.getLanguage())) {
					this.configurationService.updateSpeciesInformation(false);
				}
				this.setResult(RESULT_OK);
				this.finish();
			} else {
				// A failed update keeps the screen open with the edits intact.
				this.messageHandler.sendMessage(DialogUtil
						.createShowToastMessage(R.string.errorSavingConfiguration));
			}
		} else {
			this.messageHandler.sendMessage(DialogUtil
					.createShowToastMessage(R.string.errorEmptyConfigurationName));
		}
	}

	@SuppressWarnings("unchecked")
	private void loadExtras() {
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			Bundle extras = this.getIntent().getExtras();
			this.configurationToDisplay = (SpeciesConfiguration) extras.get(SpeciesConfiguration.class
					.getName());
		}
	}

	private void initializeServices() {
		// Each service is looked up in the shared ServiceProvider and is created and registered
		// only if it is missing, so other activities reuse the same instances.
		ServiceProvider serviceProvider = ServiceProvider.getServiceProvider();
		this.persistenceService = serviceProvider.getService(PersistenceService.class);
		if (this.persistenceService == null) {
			this.persistenceService = new PersistenceServiceImpl(this);
			serviceProvider.registerService(PersistenceService.class, this.persistenceService);
		}

		this.configurationService = serviceProvider.getService(AnymalLogConfigurationService.class);
		if (this.configurationService == null) {
			this.configurationService = new AnymalLogConfigurationServiceImpl(this);
			serviceProvider.registerService(AnymalLogConfigurationService.class,
					this.configurationService);
		}
	}

	/**
	 * Base for watchers bound to one object; subclasses implement only afterTextChanged and write
	 * into toUpdate.
	 */
	private abstract class SimpleTextWatcher<T> implements TextWatcher {

		protected T toUpdate = null;

		public SimpleTextWatcher(T toUpdate) {
			this.toUpdate = toUpdate;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public abstract void afterTextChanged(Editable s);

	}

	private class ConfigurationListViewAdapter extends ArrayAdapter<SpeciesInformation> {

		private LayoutInflater inflater = null;

		public ConfigurationListViewAdapter(SpeciesConfiguration configuration) {
			// Backed by the configuration's species list, so each row shows an item of that list
			// and its edits change that item.
			super(CustomizeConfigurationActivity.this.getApplicationContext(),
					R.layout.checkablerow, configuration.getSpeciesList());
			this.inflater = LayoutInflater.from(CustomizeConfigurationActivity.this
					.getApplicationContext());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each row gets
			// exactly one watcher, bound to its current item.
			View view = this.inflater.inflate(R.layout.specieslistviewentry, null);

			SpeciesInformation currentInfo = this.getItem(position);

			// inflate view items

			EditText speciesName = (EditText) view.findViewById(R.id.checkableRowTitle);
			TextView speciesScientificName = (TextView) view.findViewById(R.id.checkableRowCaption);

			// Without a picture path, the image view keeps whatever the layout gives it.
			if (currentInfo.getPathToPicture() != null) {
				ImageView speciesPicture = (ImageView) view
						.findViewById(R.id.imageViewSpeciesPicture);
				BitmapDrawable drawable = new BitmapDrawable(
						PictureWorkerBase.getPicture(currentInfo.getPathToPicture()));
				speciesPicture.setImageDrawable(drawable);
			}

			speciesName.setText(currentInfo.getDisplayedName());
			speciesScientificName.setText(currentInfo.getSpeciesAlternativeName());

			speciesName.addTextChangedListener(new SimpleTextWatcher<SpeciesInformation>(currentInfo) {
				@Override
				public void afterTextChanged(Editable s) {
					this.toUpdate.setSpeciesCustomName(s.toString());
				}
			});

			return view;
		}
	}
}
