/*
 * Shows a quick-log dialog for one species sighting. It inflates a list with a header of sighting
 * fields and a footer of buttons, and fills it with log forms from a static adapter shared by all
 * instances. On OK it builds a Sighting from the held location, the UTC time taken at
 * construction, the species uid and the picked count, plus every filled log-form field. The
 * sighting is stored first, and only a successful store leads to publishing and to a species
 * download request. The buttons and a cancel all end in handleCloseDialog, which drops the shared
 * adapter.
 */
package org.gallalio.anymallog.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ase.widget.NumberPicker;

import de.soltevo.gui.adapter.UpdateViewCallback;
import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.PictureWorkerBase;
import de.soltevo.util.StringUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.LogformInfo;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.gui.QuickLogHandler;
import org.gallalio.anymallog.gui.adapter.SimpleExpandableLogFormAdapter;
import org.gallalio.anymallog.gui.data.CheckboxComponent;
import org.gallalio.anymallog.gui.data.CheckboxSetComponent;
import org.gallalio.anymallog.gui.data.DropDownComponent;
import org.gallalio.anymallog.gui.data.EditTextComponent;
import org.gallalio.anymallog.gui.data.NumberPickerComponent;
import org.gallalio.anymallog.gui.data.PersistentGuiComponent;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DeviceUtil;

public class QuicklogSightingDialog extends Dialog implements UpdateViewCallback {
	
	/**
	 * Static, so the adapter and the values entered in its components belong to the class rather
	 * than to one dialog until handleCloseDialog clears it; addAndInitializeLayout builds a new
	 * one only while it is null.
	 */
	static SimpleExpandableLogFormAdapter<LogForm, GuiComponent> LogFormAdapter = null;
	
	protected Activity context;
	protected PersistenceService persistenceService;
	protected LocationResolverService gpsLocationService;
	protected TextView positionView;
	protected AutomaticSightingPublisher publisher;
	protected Location currentLocation;
	protected Uri pathToPicture;
	protected QuickLogHandler.InfoContainer info;
	protected GregorianCalendar sightingTime;
	private AnymalLogConfigurationService configurationService;
	private AnymalLogMessageHandler messageHandler;
	private View contentView;
	private View okButton;
	private boolean requiresSightingDownload;
	
	public QuicklogSightingDialog(Activity context,
			AnymalLogConfigurationService configurationService,
			LocationResolverService gpsLocationService,
			PersistenceService persistenceService,
			AutomaticSightingPublisher publisher,
			AnymalLogMessageHandler messageHandler,
			QuickLogHandler.InfoContainer info,
			boolean requiresSightingDownload) {
		super(context);
		this.context = null;
		this.persistenceService = null;
		this.gpsLocationService = null;
		this.positionView = null;
		this.publisher = null;
		this.currentLocation = null;
		this.pathToPicture = null;
		this.info = null;
		this.sightingTime = null;
		this.configurationService = null;
		this.messageHandler = null;
		this.contentView = null;
		this.okButton = null;
		this.requiresSightingDownload = false;
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// The sighting time is fixed when the dialog is built, not when OK is pressed.
		this.sightingTime = new GregorianCalendar(DateAndTimeUtil.UTC_Time);
		// May be null here; onLocationChanged can replace it later, and saveSighting stores
		// nothing while it stays null.
		this.currentLocation = gpsLocationService.getCurrentLocation();
		this.configurationService = configurationService;
		this.messageHandler = messageHandler;
		if (info.getPathToPicture() != null) {
			this.pathToPicture = Uri.parse(info.getPathToPicture());
		}
		setCancelable(true);
		this.context = context;
		this.gpsLocationService = gpsLocationService;
		this.persistenceService = persistenceService;
		this.publisher = publisher;
		this.info = info;
		this.requiresSightingDownload = requiresSightingDownload;
		// A back-key or outside cancel gets the same cleanup as the Cancel button; a dialog keeps
		// one cancel listener, so a subclass that sets its own replaces this one.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				handleCloseDialog();				
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAndInitializeLayout();
		// The left icon was requested in the constructor, before any content was set; it is only
		// filled when a picture path exists.
		if (pathToPicture != null) {
			getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, 
					PictureWorkerBase.resizeBitmapToDrawable(DeviceUtil.convertImageUriToPath(pathToPicture, context),
							DeviceUtil.getDialogPictureSize(context)));
		}
	}
	
	private void addAndInitializeLayout() {
		LayoutInflater inflater = LayoutInflater.from(context);

		contentView = inflater.inflate(R.layout.expandablelistview, null);
		ExpandableListView logFormListView = (ExpandableListView) contentView.findViewById(android.R.id.list);

		View headerView = inflater.inflate(R.layout.quicklog_headerview, null);
		// Header and footer are added before setAdapter, which older ListView versions require.
		logFormListView.addHeaderView(headerView);
		
		View footerView = inflater.inflate(R.layout.quicklog_footerview, null);
		logFormListView.addFooterView(footerView);

		ArrayList<LogForm> logForms;
		if (LogFormAdapter == null) {
			logForms = persistenceService.loadLogForms(configurationService.getConfigurationLanguage(), true, true);
			if (!logForms.isEmpty()) {
				// Titles follow load order, so titles[i] labels logForms.get(i).
				String[] titles = new String[logForms.size()];
				for (int index = 0; index < logForms.size(); index++) {
					titles[index] = logForms.get(index).getName();
				}
				LogFormAdapter = new SimpleExpandableLogFormAdapter<LogForm, GuiComponent>(context, logForms, titles, this);
			}
			else {
				LogFormAdapter = new SimpleExpandableLogFormAdapter<LogForm, GuiComponent>(context, logForms, new String[0], this);
			}
		}
		logFormListView.setAdapter(LogFormAdapter);

		positionView = (TextView)contentView.findViewById(R.id.textViewSightingPosition);
		updatePositionView();

		TextView speciesView = (TextView)contentView.findViewById(R.id.textViewSightingSpecies);
		speciesView.setText(info.getSpeciesName());

		((NumberPicker)contentView.findViewById(R.id.numberPickerSpeciesCount)).setRange(1, 999);

		// restore state of automatic sending checkbox
		CheckBox checkBox = (CheckBox)contentView.findViewById(R.id.checkBoxAutoPublish);
		// The checked state is restored before the listener is attached, so restoring it does not
		// notify the publisher.
		checkBox.setChecked(configurationService.isAutoPublishingSightings());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				configurationService.setIsAutoPublishingSightings(isChecked);
				publisher.automaticPublishingStateChanged(isChecked);
			}
		});
		okButton = contentView.findViewById(R.id.buttonOk);
		okButton.setEnabled(true);
		View cancelButton = contentView.findViewById(R.id.buttonCancel);
		// OK saves and then closes; without a location saveSighting stores nothing, but the dialog
		// still closes.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSighting();
				handleCloseDialog();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCloseDialog();
			}
		});

		setContentView(contentView);

		setTitle(R.string.quickLog);
	}
	
	protected void updatePositionView() {
		if (currentLocation != null) {
			// FORMAT_MINUTES gives whole degrees and decimal minutes, so 8.5 degrees becomes 8
			// degrees 30 minutes; the boolean tells normalizeLocationString which axis it formats.
			final String longitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLongitude(), Location.FORMAT_MINUTES), true);
			final String latitudeAsString = StringUtil.normalizeLocationString(Location.convert(currentLocation.getLatitude(), Location.FORMAT_MINUTES), false);
			// Longitude is shown before latitude; with no location the view keeps its layout text.
			positionView.setText(longitudeAsString + " " + latitudeAsString);
		}
	}

	protected void saveSighting() {
		if (currentLocation != null) {
			Sighting sighting = new Sighting(currentLocation.getLongitude(),
					currentLocation.getLatitude(),
					currentLocation.getAccuracy(),
					sightingTime, info.getSpeciesUid(),
					getSpeciesCount(),
					Certainty.definite);
			// Set at most once per component, only for a non-null value (non-empty for text
			// fields). It is added and then reset to null, so a skipped component cannot add the
			// previous field again.
			LogformInfo logformInfo = null;
			// Reads the forms held by the shared adapter, which are the components the user edited
			// in this list.
			for (LogForm logform : LogFormAdapter.getElements()) {
				final int logFormId = logform.getId();
				final int logFormVersion = logform.getVersion();
				for (GuiComponent component : logform.getComponents()) {
					final int logFieldId = component.getId();
					if (component instanceof CheckboxComponent) {
						Boolean value = ((CheckboxComponent)component).getCurrentValue();
						if (value != null) {
							logformInfo = new LogformInfo(logFormId, logFieldId, logFormVersion, value.toString());
						}
					}
					else if (component instanceof NumberPickerComponent) {
						Integer value = ((NumberPickerComponent)component).getCurrentValue();
						if (value != null) {
							logformInfo = new LogformInfo(logFormId, logFieldId, logFormVersion, value.toString());
						}
					}
					else if (component instanceof EditTextComponent) {
						String value = ((EditTextComponent)component).getCurrentValue();
						if ((value != null) && (value.length() > 0)) {
							logformInfo = new LogformInfo(logFormId, logFieldId, logFormVersion, value);
						}
					}
					else if (component instanceof DropDownComponent) {
						String value = ((DropDownComponent)component).getCurrentValue();
						if (value != null && value.length() > 0) {
							logformInfo = new LogformInfo(logFormId, logFieldId, logFormVersion, value);
						}
					}
					else if (component instanceof CheckboxSetComponent) {
						// A checkbox set is stored as one comma-separated string of its Boolean
						// states.
						final Boolean[] values = ((CheckboxSetComponent)component).getCurrentValue();
						if (values != null) {
							logformInfo = new LogformInfo(logFormId, logFieldId, logFormVersion,
									StringUtil.createCommaSeperatedString(values));
						}
					}
					if (logformInfo != null) {
						sighting.getLogformInfo().add(logformInfo);
						logformInfo = null;
					}
				}
			}
			// Publishing and the download request run only when the store reports success.
			if (persistenceService.storeSighting(sighting)) {
				publisher.sendSighting(sighting);
				downloadSpeciesIfRequired();
			}
		}
	}

	protected void downloadSpeciesIfRequired() {
		// Nothing is downloaded here: the handler receives the species uid in obj and handles it
		// on its own looper.
		if (requiresSightingDownload && (messageHandler != null)) {
			Message message = new Message();
			message.what = AnymalLogMessageHandler.DownloadSpeciesForSightingMessage;
			message.obj = info.getSpeciesUid();
			messageHandler.sendMessage(message);
		}
	}

	protected void handleCloseDialog() {
		LogFormAdapter = null;
		dismiss();
		// Removing the managed dialog makes the activity build a new instance the next time this
		// id is shown.
		context.removeDialog(GallalioActivityInterface.ID_QUICKLOG_DIALOG);
	}

	protected short getSpeciesCount() {
		NumberPicker picker = (NumberPicker)contentView.findViewById(R.id.numberPickerSpeciesCount);
		// The picker range of 1 to 999 fits a short, so the cast keeps the value: 250 stays 250.
		return (short)picker.getCurrent();
	}

	public void onLocationChanged(Location newLocation) {
		// Only keeps the new fix; the position text is not refreshed, and saveSighting uses
		// whatever fix is held when it runs.
		currentLocation = newLocation;
	}

	@Override
	public View updateView(int position, View view, Object data, boolean lastElement) {
		// Adapter callback for each child row. The reused row layout is emptied before the
		// component adds its widgets, so a recycled row does not keep another field's views. data
		// must be a PersistentGuiComponent and view a LinearLayout, or the casts throw.
		PersistentGuiComponent<?> component = (PersistentGuiComponent<?>)data;
		LinearLayout layout = (LinearLayout)view;
		layout.removeAllViews();
		component.addToLayout(context, layout);
		return layout;
	}
}
