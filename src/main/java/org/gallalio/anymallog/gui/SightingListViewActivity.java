package org.gallalio.anymallog.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.soltevo.gui.FadeOutAnimationListener;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.ChecksumUtil;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;
import de.soltevo.util.PictureWorkerBase;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.LogFormDisplayInfo;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingDisplayInformation;
import org.gallalio.anymallog.data.SightingInformation;
import org.gallalio.anymallog.data.SightingSet;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.data.Type;
import org.gallalio.anymallog.enums.AnymalLogParameter;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.enums.FileType;
import org.gallalio.anymallog.gui.adapter.SpeciesImageCache;
import org.gallalio.anymallog.gui.dialog.ChangeSightingDialog;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.gui.maps.MapActivityBase;
import org.gallalio.anymallog.gui.maps.SpeciesMapActivity;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.persistence.SightingStorage;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DeviceUtil;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;
import org.gallalio.anymallog.xml.CommunicationSerializer;
import org.gallalio.anymallog.xml.FileMetaInfoSerializer;

public class SightingListViewActivity extends AbstractMediaActivity {

	private final static String TAG = SightingListViewActivity.class.getName();
	
	private PersistenceService persistenceService = null;
	
	private Locale currentLocale = null;
	
	private SightingsAdapter adapter = null;
	private AnymalLogMessageHandler messageHandler = null;
	private LoadSightingsAsynchTask loadSightingsTask = null;
	private SpeciesInfoViewWorker infoViewWorker = null;	

	private Animation menuFadeInBottom = null;
	private Animation menuFadeOutBottom = null;

    private SpeciesImageCache imageCache = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // initialize the services needed by this view
        this.initializeServices();

        // set the title
        super.setTitle(R.string.sightingsView);
        
        // load animations
        this.menuFadeInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        this.menuFadeOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        
        // set locale to the locale specified in configuration files
		this.currentLocale = new Locale(this.configurationService.getLanguage());
		
		// get the SpeciesImageCache
		this.imageCache = SpeciesImageCache.getInstance();
		
		// create the adapter for the sightings list
		this.adapter =  new SightingsAdapter(this, this.persistenceService);
		
		// set the content view
		setContentView(R.layout.sightingsview);
		
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(this.adapter);
		// register the list so we can have a context menu
		registerForContextMenu(list);
		
		// register the buttons of this view
		this.registerButtons();
		
		// set the animation listener for the menu (bottom)
		View menuView = findViewById(R.id.buttonLayoutBottom);
		// The listener is attached after the animation is loaded, so fading out the bottom menu
		// goes through FadeOutAnimationListener.
		this.menuFadeOutBottom.setAnimationListener(new FadeOutAnimationListener(menuView));
		
		this.infoViewWorker = new SpeciesInfoViewWorker(this, findViewById(android.R.id.content));
		
		// create the message handler of this view
		this.messageHandler = new AnymalLogMessageHandler(this) {
			// Message AdapterUpdatedMessage refreshes the list, and message SightingTransmittedMessage carries the sightings that were
			// accepted by the server. All other messages go to the base handler.
			public void handleMessage(Message message) {
				switch(message.what) {
					case AdapterUpdatedMessage:
						// message to store data modified (after transmission or location update)
						SightingListViewActivity.this.adapter.notifyDataSetChanged();
						break;
					case SightingTransmittedMessage:
						// message to update the sightings sent 
						@SuppressWarnings("unchecked")
						ArrayList<Sighting> sentSightings = (ArrayList<Sighting>) message.obj;
						SightingListViewActivity.this.updateSentSightings(sentSightings);
						break;
					default:
						super.handleMessage(message);
						break;
				}
			}
		};

		// initialize variables from storage in configuration changes
		SightingListviewInstanceStateContainer retainer = 
			(SightingListviewInstanceStateContainer) getLastNonConfigurationInstance();
		if (retainer != null) {
			// Only the load task is restored here. It may still be running and is rewired when
			// dialog 20 is prepared again.
			this.loadSightingsTask = retainer.getLoadsightingsTask();
			if (this.loadSightingsTask != null) {
				this.loadSightingsTask.owner = this;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requerying on resume shows changes made on other screens while this one was hidden.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// set language setting
		LanguageUtil.setLanguageByConfiguration(this, this.configurationService, this.currentLocale);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first goes to the info flipper. The default back handling only runs when
				// the flipper did not consume the key.
				handled = this.infoViewWorker.handleBackKeyOnFlipper();				
				break;
			default:
		}
		
		// call the super method if we haven't handled anything at this point
		return (handled ? true : super.onKeyDown(keyCode, event));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case ID_LOADSIGHTINGS_PROGRESS_DIALOG:
				// lock orientation
				setRequestedOrientation(getResources().getInteger(R.integer.orientation));
				this.progressDialog = new CustomProgressDialog(this, false, R.string.loadSightings);
				dialog = this.progressDialog;
				break;
			case ID_PROGRESS_DIALOG:
				// lock orientation
				setRequestedOrientation(getResources().getInteger(R.integer.orientation));
				this.progressDialog = new CustomProgressDialog(this, false, R.string.sendingSightings);
				dialog = this.progressDialog;
				break;
			case ID_CHANGESIGHTING_DIALOG:
				// The dialog is built for the row stored in selectedAdapterIndex, which must be
				// set before showDialog(ID_CHANGESIGHTING_DIALOG).
				dialog = new ChangeSightingDialog(this, this.adapter.getItem(this.selectedAdapterIndex),
					this.configurationService, this.persistenceService);
				// the list requeries when the dialog closes, so a saved change shows in its row
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						SightingListViewActivity.this.adapter.notifyDataSetChanged();
					}
				});
				break;
			case ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG:
				dialog = this.createConfirmAssignImageDialog(this);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case ID_LOADSIGHTINGS_PROGRESS_DIALOG:
				this.progressDialog = (CustomProgressDialog) dialog;
				// reset progress values (maximum may have changed)
				this.progressDialog.setMax(100);

				// The listener is rewired every time the dialog is prepared. This includes a
				// retained task after a configuration change, so that progress reaches the current
				// dialog rather than a destroyed one.
				this.loadSightingsTask.setProgressListener(this.progressDialog);

				// check if task was already executed
				switch(this.loadSightingsTask.getStatus()) {
					case FINISHED:
						// ensure that the dialog gets closed
						closeDialog(ID_LOADSIGHTINGS_PROGRESS_DIALOG);
						break;
					case PENDING:
						// start the task!
						this.loadSightingsTask.execute((Void) null);
						break;
					default:
				}
				break;
			case ID_PROGRESS_DIALOG:
				this.progressDialog = (CustomProgressDialog) dialog;
				// reset progress values
				
				// multiply by factor as we have to send each sighting separately
				int additionalProgressFactor = ((SightingUploadTask) this.uploadTask).getNumberOfSightingsToSend();
				// The upload bar gets 100 units as a base plus 100 units per sighting to send. For
				// example, three sightings give a maximum of 100 + 3 × 100 = 400, and an empty
				// list gives 100.
				this.progressDialog.setMax(100 + (additionalProgressFactor * 100));

				this.uploadTask.registerProgress(this.progressDialog, this);
				
				// check if the task was already executed
				switch(this.uploadTask.getStatus()) {
					case FINISHED:
						// ensure that the dialog gets closed
						closeDialog(ID_PROGRESS_DIALOG);
						break;
					case PENDING:
						// start the task!
						this.uploadTask.execute((Void) null);
						break;
					default:	
				}
				break;
			case ID_CHANGESIGHTING_DIALOG:
				break;
			case ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG:
				// update the information in the dialog based upon the selected picture
				dialog.create();
				updateConfirmAssignImageDialog(dialog.findViewById(R.id.dialogview));
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// try to close the menu
		this.toggleMenu(false);
		// return false --> we take over control
		return false;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, R.string.change, Menu.NONE, R.string.change);
		menu.add(Menu.NONE, R.string.export, Menu.NONE, R.string.export);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
			case R.string.change:
				// The position is stored before showDialog because onCreateDialog reads it to pick
				// the sighting. The former row's dialog is removed, so it is built for this row.
				this.selectedAdapterIndex = info.position;
				removeDialog(ID_CHANGESIGHTING_DIALOG);
				showDialog(ID_CHANGESIGHTING_DIALOG);
				result = true;
				break;
			case R.string.export:
                Sighting toExport = this.adapter.getItem(info.position);
                boolean success = false;
                // A missing row is not exported and ends in the error toast.
                if (toExport != null) {
                	success = SightingStorage.writeSightingToSdCard(this.configurationService, toExport);
                }
                int messageId = (success ? R.string.savedSighting : R.string.savedSightingError);
                Toast toast = Toast.makeText(getApplicationContext(),messageId, Toast.LENGTH_LONG);
                toast.show();
                result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		SightingListviewInstanceStateContainer container = 
			new SightingListviewInstanceStateContainer();
		// store the variables

		container.setLoadsightingsTask(this.loadSightingsTask);
		container.setUploadTask(this.uploadTask);
		
		// free dialogs and listeners
		if (this.loadSightingsTask != null)	this.loadSightingsTask.removeProgressListener();
		
		return container;
	}

	private void initializeServices() {
		
		ServiceProvider serviceProvider = ServiceProvider.getServiceProvider();
		// get the services we need here
		this.persistenceService = serviceProvider.getService(PersistenceService.class);
		
		// The persistence service is created only once and registered in the ServiceProvider, so
		// later lookups get the same instance.
		if (this.persistenceService == null) {
			// create a new persistence service
			this.persistenceService = new PersistenceServiceImpl(this);
			// store the initialized services in the service provider
			serviceProvider.registerService(PersistenceService.class, this.persistenceService);
		} 
	}
	
	/**
	 * With closeOnly set, a hidden menu stays hidden. Returns true when an animation was started.
	 * The fade-out does not set the view to GONE here; that is left to the listener attached to
	 * menuFadeOutBottom in onCreate.
	 */
	private boolean toggleMenu(boolean closeOnly) {
		boolean result = false;
		
		View menuView = findViewById(R.id.buttonLayoutBottom);
		if (menuView.getVisibility() == View.GONE) {
			// show the menu
			if (closeOnly == false) {
				menuView.startAnimation(this.menuFadeInBottom);
				menuView.setVisibility(View.VISIBLE);
				// set result to true (menu was shown)
				result = true;
			}
		} else {
			menuView.startAnimation(this.menuFadeOutBottom);
			// set result to true (menu was closed)
			result = true;
		}
		return result;
	}

	private Dialog createConfirmAssignImageDialog(final Context context) {
		View layout;

		// construct the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.pictureAssignmentTitle));
		LayoutInflater inflater = LayoutInflater.from(context);
		layout = inflater.inflate(R.layout.assignpicturetospecies, null);
		builder.setView(layout);

		builder
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// assign the picture
					handleAssignPicture();
					// remove the dialog so it will get re-created on re-launch
					removeDialog(ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG);
					}
				})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// we can free the uri from the picture
					SightingListViewActivity.this.pictureUri = null;
					// Cancelling clears both the chosen picture and the selected row, so a later
					// assignment cannot pick up stale values.
					SightingListViewActivity.this.selectedAdapterIndex = -1;
					// remove the dialog so it will get re-created on re-launch
					removeDialog(ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG);
				}
			});
		builder.setCancelable(true);
				
		// create and return the dialog
		return builder.create();
	}
	
	private void handleAssignPicture() {
		SightingDisplayInformation sighting = this.adapter.getItem(this.selectedAdapterIndex);
		if (handleAssignPictureToSighting(this.persistenceService, sighting)) {
			// re-populate the sightings adapter
			this.adapter.notifyDataSetChanged();
		} else {
			Log.e(TAG, "Assigning picture to sighting failed - old picture will be used.");
		}
	}

	private void updateConfirmAssignImageDialog(View view) {
		// pictureUri and selectedAdapterIndex have to be set before dialog 18 is prepared. This
		// method reads both of them.
		String pathToPicture = DeviceUtil.convertImageUriToPath(this.pictureUri, this);
		SightingDisplayInformation sighting = this.adapter.getItem(this.selectedAdapterIndex);
		
		// get the text view for showing the species name
		TextView textView = (TextView) view.findViewById(R.id.textViewSightingSpecies);
		textView.setText(sighting.getSpeciesName());
		
		// get the text view for the question to be displayed
		textView = (TextView) view.findViewById(R.id.textViewConfirmAssignmentDescription);
		// A different warning text is shown when the sighting already has a custom picture that
		// would be replaced.
		textView.setText(
			(sighting.getCustomPicture() == null ? 
				R.string.confirmPictureAssignmentDescription : R.string.confirmPictureAssignmentDescriptionWarning));
		
		ImageView imageView = (ImageView) view.findViewById(R.id.imageViewSpeciesPicture);
		
		// get the maximum picture size
		int maximumPictureSize = DeviceUtil.getMaximumPictureSize(this);
		
		// set the new resized bitmap as background drawable 
		imageView.setBackgroundDrawable(
			PictureWorkerBase.resizeBitmapToDrawable(pathToPicture, maximumPictureSize));
	}

	/**
	 * Register buttons of this view
	 */
	private void registerButtons() {
		// get all the relevant views
		View linearLayoutSendAllButton = findViewById(R.id.linearLayoutSendAllButton);
		View linearLayoutDeleteButton = findViewById(R.id.linearLayoutDeleteButton);
		View linearLayoutMapModeButton = findViewById(R.id.linearLayoutMapModeButton);			
		View linearLayoutLoadMySightings = findViewById(R.id.linearLayoutLoadMySightings);
		
		linearLayoutSendAllButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {						
						sendAllSightings();
					}
				}
			);

		linearLayoutDeleteButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						deleteAllSightings();						
					}
				}
			);

		linearLayoutLoadMySightings.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					loadMySightings();
				}
			}
		);

		linearLayoutMapModeButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					Intent mapIntent = new Intent();
					mapIntent.setClass(SightingListViewActivity.this, SpeciesMapActivity.class);
					mapIntent.putExtra("MAPMODE", MapActivityBase.MAPMODE_SIGHTINGS);
					startActivity(mapIntent);
					
				}
			}
		);
	}
	
	/**
	 * Handler to send a sighting to the server
	 */
	private void sendSighting(SightingDisplayInformation sighting) {
		// check if connecting to server is possible
		checkConnection();
		
		// send the sighting (if server communication was initialized)
		if (this.serverCommunication != null && this.serverCommunication.isAvailable()) {
			// put the sighting as only element in the list
			ArrayList<Sighting> sightings = new ArrayList<Sighting>();
			// The row is added directly, so a SightingDisplayInformation is used as the Sighting
			// being uploaded.
			sightings.add(sighting);			
			// create a new task
			this.uploadTask = 
				new SightingUploadTask(sightings, this.configurationService, this.connectivityService,
					this.serverCommunication, this.messageHandler);
			// show the progress dialog
			showDialog(ID_PROGRESS_DIALOG);
		} else {
			// inform the user that the server is not available
			Toast toast = Toast.makeText(getApplicationContext(),R.string.noServerConnection, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Update the sightings that were sent to the server
	 * 
	 * @param sentSightings
	 */
	private void updateSentSightings(ArrayList<Sighting> sentSightings) {
		// A null or empty list changes nothing and triggers no refresh.
		if (sentSightings != null && sentSightings.isEmpty() == false) {
			// get the sighting information from the adapter
			for (Sighting sentSighting : sentSightings) {
				// try to update the sighting
				if (this.persistenceService.updateSightingToTransmitted(sentSighting)) {
					// mark the displayed sighting as transmitted
					int position = this.adapter.getPosition(sentSighting); 
					if (position >= 0) {
						this.adapter.getItem(position).setTransmittedToServer();
					}
				}
			}
			// refresh the list display
			this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
		}		
	}
	
	private void deleteSighting(SightingDisplayInformation toDelete) {
		boolean success = false;

        if (toDelete != null) {
        	success = this.persistenceService.deleteSighting(toDelete);
        }
        
        if (success) {
        	// if deletion was successful, refresh listview
        	this.adapter.notifyDataSetChanged();
        } else {
        	Toast toast = Toast.makeText(getApplicationContext(),R.string.deleteSightingError, Toast.LENGTH_LONG);
        	toast.show();
        }
	}
	
	/**
	 * Handler method to send all pending sightings to the server
	 */
	private void sendAllSightings() {
		// check if connecting to server is possible
		checkConnection();
		
		// if sending was requested and server communication was initialized, try to send data
		if (this.serverCommunication != null && this.serverCommunication.isAvailable()) {
			
			// retrieve all sightings to send
			ArrayList<Sighting> sightings = this.persistenceService.getAllSightingsToPublish();

			// create a new task
			this.uploadTask = 
				new SightingUploadTask(sightings, this.configurationService, this.connectivityService,
					this.serverCommunication, this.messageHandler);
			// show the progress dialog
			showDialog(ID_PROGRESS_DIALOG);
		} else {
			// inform the user that the server is not available
			this.messageHandler.sendMessage(
				DialogUtil.createShowToastMessage(R.string.noServerConnection));
		}
	}
	
	private void loadMySightings() {
		if (this.connectivityService.isTrafficAllowedAndAvailable()) {
			// A running load is never replaced. A new task is created only when none exists or the
			// old one has finished, because AsyncTask instances cannot be reused.
			if (this.loadSightingsTask == null || 
				this.loadSightingsTask.getStatus() == AsyncTask.Status.FINISHED) {
				this.loadSightingsTask = 
					new LoadSightingsAsynchTask(this.configurationService, 
						this.connectivityService, this.persistenceService);
				showDialog(ID_LOADSIGHTINGS_PROGRESS_DIALOG);
			}
		} else {
			this.messageHandler.sendMessage(
				DialogUtil.createShowToastMessage(R.string.noCommunicationAvailable));
		}
	}
	
	/**
	 * Handler method to send a picture to the server.
	 */
	private void sendMedia(int position) {
		// check if connecting to server is possible
		checkConnection();
		
		// send the picture (if server communication was initialized)
		if (this.serverCommunication != null && this.serverCommunication.isAvailable()) {
			// put the sighting as only element in the list
			SightingDisplayInformation infoToSend = this.adapter.getItem(position);
			ArrayList<Sighting> sightings = new ArrayList<Sighting>();
			sightings.add(infoToSend);
			// create a new task
			this.uploadTask = 
				new SightingUploadTask(sightings, this.configurationService, this.connectivityService,
					this.serverCommunication, this.messageHandler);
			// show the progress dialog
			showDialog(ID_PROGRESS_DIALOG);
		} else {
			// inform the user that the server is not available
			Toast toast = Toast.makeText(getApplicationContext(),R.string.noServerConnection, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Deletes all sightings from the list and the database
	 */
	private void deleteAllSightings() {
		// With an empty list nothing is deleted and no message is shown.
		if (this.adapter.getCount() > 0) {
			if (this.persistenceService.deleteAllSightings()) {
				this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
			} else {
				// This message carries the error string in arg1.
				Message message = new Message();
				message.what = AnymalLogMessageHandler.ShowToastMessage;
				message.arg1 = R.string.deleteAllSightingsError;
				this.messageHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Uploads a list of sightings. It reports the toast and the accepted sightings back through
	 * the parent handler, but only when one is set.
	 */
	protected class SightingUploadTask extends GenericUploadTask<ArrayList<Sighting>> {

		private AnymalLogMessageHandler parentMessageHandler = null;
		
		public SightingUploadTask(ArrayList<Sighting> content,
			AnymalLogConfigurationService configurationService,
			ConnectivityService connectivityService,
			ServerCommunication serverCommunication,
			AnymalLogMessageHandler messageHandler) {
			// This task always passes FileType.Image, which decides the shrinking branch in
			// startUpload.
			super(content, configurationService,
				connectivityService, serverCommunication,
				null, FileType.Image);
			this.parentMessageHandler = messageHandler;
		}
		
		/**
		 * A null content list counts as zero sightings.
		 */
		protected int getNumberOfSightingsToSend() {
			int numberOfSightings = 0;
			
			if (this.content != null) {
				numberOfSightings = this.content.size();
			}
			
			return numberOfSightings;
		}
		
		protected void setMessageHandler(AnymalLogMessageHandler messageHandler) {
			this.parentMessageHandler = messageHandler;
		}
		
		@Override
		protected void handleOperationComplete() {
			super.handleOperationComplete();
			
			// get the response object
			Communication<?> response = communication.getResponse();
			
			// The toast defaults to transmissionError. It only changes when the server answers
			// with a Status: to transmissionComplete on Ok, otherwise to the server-error text.
			Message showToastMessage = new Message();
			showToastMessage.what = AnymalLogMessageHandler.ShowToastMessage;
			showToastMessage.arg1 = R.string.transmissionError;
						
			if (response != null && ContentType.Status == response.getContentType()) {
				// get the server's response
				org.gallalio.anymallog.data.Status responseStatus = 
					(org.gallalio.anymallog.data.Status) response.getContent();
				
				if (StatusCode.Ok == responseStatus.getStatusCode()) {
					// success!
					showToastMessage.arg1 = R.string.transmissionComplete;
					
					// get the communication request 
					Communication<?> request = communication.getCommunicationRequest();
					if (request != null && ContentType.Sighting == request.getContentType()) {
						// get the content of the communication request --> returned list of now persistent sightings
						Message message = new Message();
						message.what = AnymalLogMessageHandler.SightingTransmittedMessage;
						// The request content is the ArrayList<Sighting> given to the
						// Communication. The handler casts message SightingTransmittedMessage back to exactly that type,
						// so both places must keep the same element type.
						message.obj = request.getContent();
						// send the message to the parent message handler
						if (this.parentMessageHandler != null) {
							this.parentMessageHandler.sendMessage(message);
						}
					}
				} else {
					showToastMessage.arg1 = R.string.serverReportedErrorOnUpload;
					
					// handle the status
					handleUploadStatusErrorMessage(responseStatus, showToastMessage);
				}
			}
			
			// send the toast message on completion of the task to the parent message handler - if handler was set
			if (this.parentMessageHandler != null) {
				this.parentMessageHandler.sendMessage(showToastMessage);
			}
		}
		
		@Override
		protected void startUpload() {
			// With nothing to send, the upload finishes immediately, so the progress dialog still
			// gets closed.
			if (this.content.isEmpty() == true) {
				// show no sightings
				postOperationFinished(CommunicationMessage.Complete);
			} else {
				// we need to check if pictures are included in sightings that we 
				// have to send separately
				ArrayList<Sighting> sightingsArray = new ArrayList<Sighting>();
				
				// A sighting with a custom picture is uploaded on its own, together with its file
				// and file metadata. All other sightings are collected and sent afterwards as one
				// batched request.
				for (Sighting sightingToSend : this.content) {
					// get the path to the picture - if the picture has been customized
					this.selectedMediaPath = PictureWorker.getPathIfCustomPictureExists(sightingToSend.getCustomPicture());
					
					// create the meta info serializer
					FileMetaInfoSerializer metaInfoSerializer = new FileMetaInfoSerializer();
					StringWriter writer = new StringWriter();
					
					if (this.selectedMediaPath != null) {
						// we need to send the picture separately
						File mediaToUpload = new File(this.selectedMediaPath);						

						// A registered device uploads the original file and keeps it afterwards.
						// Otherwise an image is shrunk to at most 102400 bytes (100 KiB) into
						// content.png in the temporary directory. deleteAfterUpload then takes the
						// shrink result, so the temporary copy is only deleted when shrinking
						// reported success. Every shrunk picture reuses that same file name.
						if (this.configService.isDeviceRegistered() == true) {
							this.deleteAfterUpload = false;
						} else {
							// check for the type of file
							if (FileType.Image == this.fileType) {
								// if we have an image, check if we have to shrink it to reasonable size
								mediaToUpload = 
									new File(
										this.configService.getTemporaryDirectory() + File.separator + "content.png");
															
								// and to the size to be smaller than 100kByte
								this.deleteAfterUpload = PictureWorkerBase.shrinkToFileSize(
									new File(this.selectedMediaPath), 102400L, mediaToUpload);
								mediaToUpload = this.deleteAfterUpload ? mediaToUpload : new File(this.selectedMediaPath);
							} else {
								this.deleteAfterUpload = false;
							}
						}
						
						// get the picture file extension
						String fileExtension = FileUtil.getExtension(mediaToUpload);
						// get the md5 checksum of the picture
						String fileHash = ChecksumUtil.getChecksumAsString(mediaToUpload, ChecksumUtil.DigestName.MD5); 

						// construct the communication object
						ArrayList<Sighting> sightingsWithContentArray = new ArrayList<Sighting>();
						sightingsWithContentArray.add(sightingToSend);
						
						Communication<ArrayList<Sighting>> sightingCommunication =
							new Communication<ArrayList<Sighting>>(
								this.configService.getClientID(),
								this.configService.getClientVersion(),
								this.configService.getClientPlatform(),
								new Type(CommunicationType.UploadRequest),
								ContentType.Sighting,
								sightingsWithContentArray);
				
						// serialize the meta information for this file to the writer
						metaInfoSerializer.serializeMetaInfo(writer, configService.getClientID(), sightingToSend.getSpeciesUid(), this.fileType, fileExtension, fileHash);
					
						// send the request
						this.communication.sendUploadContentRequest(mediaToUpload, writer.toString(), sightingCommunication);
					} else {
						// the last sightings in the array list will be sent together in a single request
						sightingsArray.add(sightingToSend);
					}
				}
				
				// check if there are sightings in the array list
				if (sightingsArray.isEmpty() == false) {
					// construct the communication object
					Communication<ArrayList<Sighting>> sightingCommunication =
						new Communication<ArrayList<Sighting>>(
							this.configService.getClientID(),
							this.configService.getClientVersion(),
							this.configService.getClientPlatform(),
							new Type(CommunicationType.UploadRequest),
							ContentType.Sighting,
							sightingsArray);

					// send the request to the server
					this.communication.sendRequest(sightingCommunication);	
				}
			}
		}
	}
	
	/**
	 * Downloads the user's sightings and pictures in the background. It forwards weighted progress
	 * to an optional listener, which is normally the progress dialog.
	 */
	private class LoadSightingsAsynchTask extends AsyncTask<Void, Void, Boolean> implements CommunicationProgressListener {

		private AnymalLogConfigurationService configService = null;
		private ConnectivityService connectivity = null;
		private PersistenceService persistence = null;
		
		private CommunicationProgressListener progressListener = null;
		
		private SightingListViewActivity owner = SightingListViewActivity.this;
		
		private int currentState = 0;
		
		public LoadSightingsAsynchTask(AnymalLogConfigurationService configService,
									ConnectivityService connectivity,
									PersistenceService persistence) {
			this.configService = configService;
			this.connectivity = connectivity;
			this.persistence = persistence;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean result = Boolean.FALSE;
			
			// create the object for the requested species information
			SightingSet mySightings = null;
			ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();
			// add the language setting to the parameter list
			parameterList.add(new Parameter<String>(
				AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), this.configService.getConfigurationLanguage(), Parameter.ValueType.String));

			// construct the communication client
			CommunicationSerializer serializer = new CommunicationSerializer();
			// create the communication
			ServerCommunication communication = 
				ServerCommunicationFactory.createServerCommunication(
					this.configService, this.connectivity, this.configService.getTemporaryDirectory(), PictureWorker.getPathToPictures());
			
			if (communication != null) {
																
				// register the listener
				communication.addProgressListener(this);
				// get the sending request
				String requestAsString = serializer.createRequestWithParameters(
					CommunicationType.SightingsRequest, this.configService, parameterList);
				// and send it to the server
				communication.sendRequest(requestAsString, 
					R.string.sendingLoadSightingsRequest,
					R.string.waitingForResponse,
					R.string.receivingLoadSightingsResponse,
					R.string.parsingLoadSightingsResponse);

				// get the response object from the communication
				Communication<?> response = communication.getResponse();
				if (response != null) {
					if (ContentType.SightingSet == response.getContentType()) {
						mySightings = (SightingSet) response.getContent();
					}
				}

				// only update the storage if some information was received
				if (mySightings != null && mySightings.getDetailedSightings().isEmpty() == false) {
					ArrayList<SpeciesInformation> insertedInformation = 
						persistence.insertSightings(mySightings, true);					
					// download pictures
					CommunicationWorker worker = new CommunicationWorker();
					worker.downloadPicturesForSpecies(
						insertedInformation, this.configService, this.persistence, communication, this);
					
					result = Boolean.TRUE;
				}
			}
			
			return result;
		}
		
		protected void onPostExecute(Boolean result) {
			// close the progress dialog
			this.owner.closeDialog(ID_LOADSIGHTINGS_PROGRESS_DIALOG);
			
			// Comparing by reference works here because doInBackground returns only the
			// Boolean.TRUE or Boolean.FALSE constants.
			if (Boolean.TRUE == result) {
				// refresh listview
				this.owner.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
			} else {					
				// inform the user that no sightings were loaded
				Message message = DialogUtil.createShowToastMessage(R.string.infoNoSightingsLoaded);
				this.owner.messageHandler.sendMessage(message);				
			}
		}

		@Override
		public void postOperationFinished(CommunicationMessage result) {
			// we return here and handle the rest in onPostExecute
		}

		public void setProgressListener(CommunicationProgressListener progressListener) {
			this.progressListener = progressListener;
		}
		
		public void removeProgressListener() {
			this.progressListener = null;
		}
		
		@Override
		public void postProgress(int progressPercentage, int progressMessageId) {
			// not part of this implementation
		}
		
		@Override
		public void postProgress(int progressPercentage) {
			if (this.progressListener != null) {
				// we have to multiply with the factor and add the current diff
				int overallProgress = 0;
				// The load runs in phases, and each phase is mapped to its own slice of one
				// overall bar. The offsets are 10, 30 and 50 for the later phases. Any other
				// state, including waitingForResponse and the initial 0, posts an overall progress
				// of 0.
				switch (this.currentState) {
					case R.string.sendingLoadSightingsRequest:
						overallProgress = MathUtil.getProgressPercentage(100, progressPercentage, 10);
						break;
					case R.string.receivingLoadSightingsResponse:
						overallProgress = 10 + MathUtil.getProgressPercentage(100, progressPercentage, 20);
						break;
					case R.string.parsingLoadSightingsResponse:
						overallProgress = 30 + MathUtil.getProgressPercentage(100, progressPercentage, 20);
						break;
					case R.string.loadingPictures:
						overallProgress = 50 + MathUtil.getProgressPercentage(100, progressPercentage, 50);
						break;
					default:
						break;
				}
				// post this progress to listeners
				this.progressListener.postProgress(overallProgress);
			}
		}

		@Override
		public void postMessage(int progressMessageId) {
			// The state is stored even when the id is 0, because postProgress decides which phase
			// band to use from the last message received.
			this.currentState = progressMessageId;
			if (progressMessageId != 0) {
				// inform the listener if it is requested
				if (this.progressListener != null) {
					this.progressListener.postMessage(progressMessageId);
				}
			}
		}
	}
	
	@Override
	protected void handleCapturePictureCallback() {
		showDialog(ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG);
	}

	@Override
	protected void handleSelectPictureCallback() {
		showDialog(ID_CONFIRM_PICTURE_ASSIGNMENT_DIALOG);
	}
	
	/**
	 * The adapter is backed by a sighting cursor. Row data is loaded from persistence whenever an
	 * item is requested.
	 */
	private class SightingsAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private PersistenceService adapterPersistenceService = null;
		private CursorWrapper cursorWrapper = null;
		
	    public SightingsAdapter(Context c, PersistenceService persistenceService) {
	    	this.inflater = LayoutInflater.from(c);
	    	this.adapterPersistenceService = persistenceService;
	    	this.cursorWrapper = this.adapterPersistenceService.getSightingInformationCursor(); 
	    }

	    public int getCount() {
	    	return this.cursorWrapper.getCount();
	    }

		/**
		 * requery must run before the notify, so that getCount and getItem already see the new
		 * database state when the list redraws.
		 */
		@Override
		public void notifyDataSetChanged() {
			// we need to refresh the cursor before notifying data set changes
			this.cursorWrapper.requery();
			
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			// we need to refresh the cursor before notifying data set changes
			this.cursorWrapper.requery();
			
			super.notifyDataSetInvalidated();
		}

		/**
		 * Every call queries persistence and builds a new object. The result is null when no
		 * sighting information exists for the row.
		 */
		public SightingDisplayInformation getItem(int position) {
	        SightingDisplayInformation displayInformation = null;
	        // obtain sighting data for the given position
	        SightingInformation information = this.adapterPersistenceService.getSightingInformation((int) this.getItemId(position), SightingListViewActivity.this.configurationService.getConfigurationLanguage());
	        
	        if (information != null) {
	        	String name = information.getSpeciesName();
		        Sighting sighting = information.getSighting();

		        displayInformation = // get a new display information object
		        	new SightingDisplayInformation(name, information.getPathToPicture(),
		        		sighting.getLongitude(), sighting.getLatitude(), sighting.getPositionAccuracy(),
		        		sighting.getDate(), sighting.getSpeciesUid(),
		        		sighting.getNumber(), sighting.getCertainty(), sighting.getTransmittedToServer(),
		        		sighting.getCustomPicture(), sighting.getCustomSound());
		        // add the existing logform infos to it
				displayInformation.getLogformInfo().addAll(sighting.getLogformInfo());
				
				if (information.getLogFormDisplayInfo() != null) {				
					ArrayList<LogFormDisplayInfo> logFormInfos = information.getLogFormDisplayInfo();
					if (logFormInfos.isEmpty() == false) {
						displayInformation.getLogFormDisplayInfo().addAll(logFormInfos);
					}
				}
	        }
	        
	        return displayInformation;
	    }

	    public long getItemId(int position) {
	    	long itemId = 0;
	    	// A position at or past the cursor count yields id 0. Column 0 of the cursor is read
	    	// as the row id.
	    	if (position < this.cursorWrapper.getCount()) {
	    		this.cursorWrapper.moveToPosition(position);
				Long itemIdAsLong = this.cursorWrapper.getLong(0);
				if (itemIdAsLong != null) {
					itemId = (long) itemIdAsLong;
				}
			} 
	    	return itemId;
	    }

	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	
	    	// get sighting information for the given position
	    	SightingDisplayInformation currentSighting = getItem(position);
	    	
	    	// A missing row is shown as an empty LinearLayout, and any recycled view is discarded.
	    	if (currentSighting == null) {
	    		// if no sighting was found, we return an empty linear layout
	    		convertView = new LinearLayout(SightingListViewActivity.this);
	    	} else {
	    		// check if we have to inflate the view
	    		if (convertView == null) {
	    			convertView = this.inflater.inflate(R.layout.sightinginformationview, null);
	    		}
	    		
	    		// initialize and transmitted - set the information of this sighting
				TextView submittedState = (TextView) convertView.findViewById(R.id.textViewSightingTransmittedState);
				TextView sightingTime = (TextView) convertView.findViewById(R.id.textViewSightingTime);
				TextView sightingPosition = (TextView) convertView.findViewById(R.id.textViewSightingPosition);
				TextView sightingSpecies = (TextView) convertView.findViewById(R.id.textViewSightingSpecies);
				TextView sightingCount = (TextView) convertView.findViewById(R.id.textViewSightingCount);
				TextView sightingCertainty = (TextView) convertView.findViewById(R.id.textViewSightingCertainty);
				
				View moreInfoView = convertView.findViewById(R.id.imageViewMoreInfo);
				
				submittedState.setText((currentSighting.getTransmittedToServer() ? 
					SightingListViewActivity.this.getString(R.string.yesText) : SightingListViewActivity.this.getString(R.string.noText)));
				sightingTime.setText(DateAndTimeUtil.DateAndTimeFormat.format(currentSighting.getDate().getTime()));
				sightingPosition.setText(						
					StringUtil.createNormalizedLocationString(currentSighting.getLongitude(), currentSighting.getLatitude()));
				String speciesName = currentSighting.getSpeciesName();
				// An empty or null species name falls back to the species uid, so the row is never
				// left without a label.
				if (speciesName == null || speciesName.length() == 0) {
					speciesName = currentSighting.getSpeciesUid();
				}
				sightingSpecies.setText(speciesName);
				sightingCount.setText(Short.toString(currentSighting.getNumber()));
				sightingCertainty.setText(SelectionResolver.getSelectedCertaintyAsString(SightingListViewActivity.this, currentSighting.getCertainty()));

				// set the image view
		        setImageViewForSighting(convertView, currentSighting);
        
		        // set on click listeners for the buttons
		        registerOnClickListeners(convertView, position);

				// handle the more info button and the grid
				ArrayList<LogFormDisplayInfo> logformInfo = currentSighting.getLogFormDisplayInfo();
				if (logformInfo.isEmpty() == false) {
					moreInfoView.setVisibility(View.VISIBLE);
					
					// add the onclicklistener for the more info button
					SightingListViewActivity.this.infoViewWorker.configureMoreInfoClickListener(convertView, currentSighting);
				} else {
					moreInfoView.setVisibility(View.GONE);
				}
	    	}

	        return convertView;

	    }
	    
	    private void setImageViewForSighting(View convertView, SightingDisplayInformation currentSighting) {
	        // set the new image if needed
	        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewSpecies);
	        imageView.setImageDrawable(SightingListViewActivity.this.imageCache.getThumbnail(currentSighting));
	    }
	    
	    private void registerOnClickListeners(View convertView, final int position) {
			// the on click views
			View imageViewSelectPicture = convertView.findViewById(R.id.imageViewSelectPicture);
			View imageViewTakePicture = convertView.findViewById(R.id.imageViewTakePicture);
			View imageViewSendPicture = convertView.findViewById(R.id.imageViewSendPicture);
			View imageViewUploadSighting = convertView.findViewById(R.id.imageViewUploadSighting);
			View imageViewDeleteSighting = convertView.findViewById(R.id.imageViewDeleteSighting);
			
			// add on click listeners
			imageViewSelectPicture.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						startSelectImage(position);
					}
				}
			);
			
			imageViewTakePicture.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						startCaptureImage(position);
					}
				}
			);
			
			// check the custom picture of the sighting
			imageViewSendPicture.setVisibility(View.GONE);
			SightingDisplayInformation info = SightingListViewActivity.this.adapter.getItem(position);
			if (info != null) {
				if (info.getCustomPicture() != null) {
					// the button is only necessary if the sighting has a custom picture
					imageViewSendPicture.setVisibility(View.VISIBLE);
					// add the click listener for the send picture button
					imageViewSendPicture.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								sendMedia(position);
							}
						}
					);
				}
			}

			imageViewDeleteSighting.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// The item is fetched when the click happens, so the row at this position
						// is taken from the current database state.
						deleteSighting(getItem(position));
					}
				}
			);

			imageViewUploadSighting.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						sendSighting(getItem(position));
					}
				}
			);
	    }
		
		/**
		 * Returns -1 when no row matches. Each step queries persistence through getItem, so the
		 * cost grows with the list length.
		 */
		public int getPosition(Sighting sighting) {
			// position in the list
			int position = -1;
			
			// walk through all list entries
			for (int i=0; i < this.getCount(); i++) {
				// check if we have found it
				if (sighting.equals(getItem(i))) {
					position = i;
					break;
				}
			}
			
			return position;
		}
	}

	/**
	 * Carries the load task across configuration changes, in addition to the state kept by the
	 * base container.
	 */
	private class SightingListviewInstanceStateContainer extends AbstractMediaActivity.InstanceStateContainer {
		private LoadSightingsAsynchTask loadsightingsTask = null;

		public LoadSightingsAsynchTask getLoadsightingsTask() {
			return loadsightingsTask;
		}
		
		public void setLoadsightingsTask(LoadSightingsAsynchTask loadsightingsTask) {
			this.loadsightingsTask = loadsightingsTask;
		}
	}
}
