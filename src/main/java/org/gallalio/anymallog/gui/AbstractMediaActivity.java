package org.gallalio.anymallog.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.ChecksumUtil;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.PictureWorkerBase;

import java.io.File;
import java.io.StringWriter;
import java.util.Calendar;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingDisplayInformation;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.enums.FileType;
import org.gallalio.anymallog.enums.ResultCode;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.interfaces.OperationFinishedListener;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DeviceUtil;
import org.gallalio.anymallog.xml.FileMetaInfoSerializer;

/**
 * The abstract class {@link AbstractMediaActivity} handles the
 * connectivity tasks of the AnymalLog Application and abstracts the
 * common functionality of media operations into methods like starting
 * the camera or gallery program.
 * 
 * This class also defines the instance state keys and contains the
 * abstract {@link UploadTaskBase} and {@link GenericUploadTask}
 * classes as well as the {@link SpeciesUploadTask} for uploading
 * files/images with a species id.
 *
 */
public abstract class AbstractMediaActivity extends Activity implements GallalioActivityInterface {

	private static final String TAG = AbstractMediaActivity.class.getName();

	/** Reference to the configuration service. */
	protected AnymalLogConfigurationService configurationService = null;
	
	/** Reference to the connectivity service of the application. */
	protected ConnectivityService connectivityService = null;

	protected static final int SELECT_LOCATION_REQUEST_CODE = 3;
	protected static final int IDENTIFY_SPECIES_REQUEST_CODE = 4;
	protected static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	protected static final String UPLOAD_TEMPFILENAME = "content";
	
	/** 
	 * The index of the selected entry of the list adapter. This field
	 * is saved when the orientation or view configuration of the
	 * android device changes. The field is also used to pass 
	 * variables between an answer of an child activity through
	 * {@link #onActivityResult(int, int, Intent)}. 
	 */
	protected int selectedAdapterIndex = -1;
	
	/** 
	 * URI of a picture {@link Uri}. This can be either a
	 * captured image which has not been assigned to a sighting
	 * so far or a selected image from the gallery which should
	 * be assigned to a sighting.
	 */
	protected Uri pictureUri = null;

	/** 
	 * An instance of {@link QuickLogHandler.InfoContainer}. 
	 * The chosen information is kept in this variable so it can be 
	 * restored when the orientation changes or the screen is turned off. 
	 */
	protected QuickLogHandler.InfoContainer infoContainer = null;

	/** The upload task which is currently used. */
	protected UploadTaskBase uploadTask = null;
	
	/** Reference to the server communication. */
	protected ServerCommunication serverCommunication = null;
	
	/** The progress dialog shown during an upload. */
	protected CustomProgressDialog progressDialog = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intializeServices();
		
		// Reads the container built in onRetainNonConfigurationInstance; it is only non-null when
		// the activity is recreated after a configuration change, so a running upload task and its
		// communication survive rotation.
		final InstanceStateContainer instanceStateContainer = (AbstractMediaActivity.InstanceStateContainer) getLastNonConfigurationInstance();
		if (instanceStateContainer != null) {
			uploadTask = instanceStateContainer.getUploadTask();
			if (uploadTask != null) {
				serverCommunication = uploadTask.getCommunication();
			}
		}
		// Runs after the restore so a communication taken over from the upload task is kept and no
		// second one is created.
		checkConnection();
	}
	
	/**
	 * Handle results of operations with other activities. This method is called 
	 * after the activity started with startActivityForResult returns. The evaluation
	 * is done in various handling function.
	 * 
	 * @param requestCode the requestCode of the called activity. Handled request codes
	 *        are defined as {@link #SELECT_IMAGE_ACTIVITY_REQUEST_CODE} and 
	 *        {@link #CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE}
	 * @param resultCode the result code of the called activity.
	 * @param data the data returned from the activity
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case SELECT_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The gallery returns the chosen picture in the result intent; pictureUri is only
				// replaced on RESULT_OK.
				pictureUri = data.getData();
				if (pictureUri != null) {
					handleSelectPictureCallback();
				}
			}
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The capture result is not read from the intent; the target URI was stored in
				// startCaptureImage and must have survived any recreation through
				// onSaveInstanceState.
				if (pictureUri != null) {
					handleCapturePictureCallback();
				}
			}
			break;
		}
	}
	
	/** Handle the result of the image capture. */
	protected abstract void handleCapturePictureCallback();
	
	/** Handle the result of the selection of a picture resulting in a picture 
	 * which should be assigned to a sighting.  
	 */
	protected abstract void handleSelectPictureCallback();

	/** The key which is used to store the identifying adapter index in the outState 
	 * Bundle in of the onSaveInstance method. Used to get the old index value 
	 * in onRestoreInstanceState. */
	public static final String KEY_ADAPTER_INDEX = "ADAPTER_INDEX";
	/** The key under which the potential value of the picture uri is saved. */
	public static final String KEY_PICTURE_URI = "PICTURE_URI";
	/** The identifying constant for the serialized info container. 
	 * @see QuickLogHandler.InfoContainer */
	public static final String KEY_INFO_CONTAINER = "INFO_CONTAINER";
	/** The identification value for the id of the focused view. */
	public static final String KEY_FOCUSED_VIEW = "FOCUSED_VIEW";
	/** The key for the type of the selected media. */
	public static final String KEY_MEDIATYPE = "MEDIATYPE";
	/** The key for the path of the selected media. */
	public static final String KEY_MEDIAPATH = "MEDIAPATH";
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		// -1 means no sighting is selected; onRestoreInstanceState uses the same default.
		savedInstanceState.putInt(KEY_ADAPTER_INDEX, selectedAdapterIndex);
		if (pictureUri != null) {
			savedInstanceState.putString(KEY_PICTURE_URI, pictureUri.toString());
		}
		if (infoContainer != null) {
			savedInstanceState.putSerializable(KEY_INFO_CONTAINER, infoContainer);
		}
		// Views without an id report -1, which onRestoreInstanceState treats as nothing to focus.
		final View focusedView = getCurrentFocus();
		if (focusedView != null) {
			savedInstanceState.putInt(KEY_FOCUSED_VIEW, focusedView.getId());
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Analyzes the bundle instance to recover the values of selectedAdapterIndex, 
	 * pictureUri, the focused view and infoContainer. 
	 * 
	 * @see #onSaveInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			selectedAdapterIndex = savedInstanceState.getInt(KEY_ADAPTER_INDEX, -1);
			final String pictureUriAsString = savedInstanceState.getString(KEY_PICTURE_URI); 
			if (pictureUriAsString != null) {
				pictureUri = Uri.parse(pictureUriAsString);
			}
			final int focusedView = savedInstanceState.getInt(KEY_FOCUSED_VIEW, -1);
			if (focusedView != -1) {
				final View viewToFocus = findViewById(focusedView);
				if (viewToFocus != null) {
					viewToFocus.requestFocus();
				}
			}
			// Yields null when nothing was saved, which clears infoContainer.
			infoContainer = (QuickLogHandler.InfoContainer) savedInstanceState.getSerializable(KEY_INFO_CONTAINER);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The dialog belongs to the old instance; the new instance shows it again and
		// onPrepareDialog re-registers the progress listeners with it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Only the upload task is carried over; onCreate takes the communication from it.
		final InstanceStateContainer stateContainer = new InstanceStateContainer();
		stateContainer.setUploadTask(uploadTask);
		return stateContainer;
	}
	
	protected class InstanceStateContainer {
		private UploadTaskBase uploadTask = null;
		
		public UploadTaskBase getUploadTask() {
			return uploadTask;
		}

		public void setUploadTask(final UploadTaskBase theUploadTask) {
			uploadTask = theUploadTask;
		}
		
	}
	
	
	/** Initialize the configuration and connectivity services used by the activity,
	 * registering new instances if none are available yet. */
	private void intializeServices() {
		// Services come from a process-wide provider, so every activity shares one instance and
		// only the first creates and registers them.
		final ServiceProvider serviceProvider = ServiceProvider.getServiceProvider();
		configurationService = serviceProvider.getService(AnymalLogConfigurationService.class);
		if (configurationService == null) {
			configurationService = new AnymalLogConfigurationServiceImpl(this);
			serviceProvider.registerService(AnymalLogConfigurationService.class, configurationService);
		}
		
		// Resolved after the configuration service because ConnectivityServiceImpl is built from
		// it.
		connectivityService = serviceProvider.getService(ConnectivityService.class);
		if (connectivityService == null) {
			connectivityService = new ConnectivityServiceImpl(this, configurationService);
			serviceProvider.registerService(ConnectivityService.class, connectivityService);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (connectivityService != null) {
			// Registered in onResume and deregistered in onPause, so it is only active while the
			// activity is in the foreground.
			connectivityService.register();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (connectivityService != null) {
			connectivityService.deregister();
		}
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
		// Dialog id ID_PROGRESS_DIALOG is the upload progress dialog; closeDialog and the upload task use the same
		// id.
		case ID_PROGRESS_DIALOG: // upload progress dialog
			progressDialog = (CustomProgressDialog) dialog;
			progressDialog.reset(R.string.upload);
			// Runs on every preparation, including after recreation, so progress and finish
			// messages go to the current dialog and activity.
			uploadTask.registerProgress(progressDialog, this);
			// An AsyncTask can be executed only once: PENDING starts it on the first showing,
			// RUNNING is left alone, and FINISHED means it ended while no dialog was shown, so the
			// dialog is closed at once.
			switch (uploadTask.getStatus()) {
			case PENDING:
				uploadTask.execute((Void)null);
				break;
			case FINISHED:
				closeDialog(ID_PROGRESS_DIALOG);
			}
			break;
		}
	}

	/**
	 * Creates the {@link ServerCommunication} used by this activity if none
	 * exists yet.
	 */
	protected void checkConnection() {
		
		// An existing communication, such as one restored from an upload task, is kept.
		if (serverCommunication == null) {
			serverCommunication = ServerCommunicationFactory.
				createServerCommunication(configurationService, connectivityService);
		}
	}
	
	/**
	 * Start to capture an image with the camera of the host android device. 
	 * The position of the sighting the picture is supposed to be assigned to
	 * is backed up to be used when the image was captured and the answering
	 * {@link #onActivityResult(int, int, Intent)} method is called.
	 * 
	 * @param position the position of the sighting to which the image
	 *        is assigned
	 */
	protected void startCaptureImage(final int position) {
		selectedAdapterIndex = position;
		startCaptureImage();
	}

	/**
	 * Start to select an image from the gallery of the host android device. 
	 * The position of the sighting the picture is supposed to be assigned to
	 * is backed up to be used when the image was selected and the answering
	 * {@link #onActivityResult(int, int, Intent)} method is called.
	 * 
	 * @param position the position of the sighting to which the image
	 *        is assigned
	 */
	protected void startSelectImage(final int position) {
		selectedAdapterIndex = position;
		startSelectImage();
	}

	/**
	 * Start to capture an image with the camera of the host android device. The
	 * constant {@link #CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE} is used as identifier
	 * for the image capture request and to check the correct call in the response
	 * handler. The current time is used as name of the image which is obtained
	 * for the captured picture.
	 */
	protected void startCaptureImage() {
		// The name comes from the current time, so repeated captures get different titles as long
		// as they fall in different formatted time values.
		final String fileName = DateAndTimeUtil.FileDateAndTimeFormat.
			format(Calendar.getInstance().getTime()) + ".jpg";
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, fileName);
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Image capture by camera");
		
		// The MediaStore entry is created before the camera starts; the camera writes into it
		// through EXTRA_OUTPUT and the URI is kept in pictureUri because the result intent is not
		// read.
		pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		// A value of 1 requests high quality.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Start to select an image from the gallery of the host android device. The
	 * constant {@link #SELECT_IMAGE_ACTIVITY_REQUEST_CODE} is used as identifier
	 * for the image selection request and to check the correct call in the 
	 * response handler.
	 */
	protected void startSelectImage() {
		final Intent intent = new Intent();
		// ACTION_GET_CONTENT with an image MIME type lets any image provider answer; the chosen
		// URI arrives in the result intent's data.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Handle the assignment of a picture to a sighting. The picture is identified
	 * by the {@link #pictureUri}. The first step of the assignment is saving the
	 * picture in the application directory. If the saving is successful, the picture
	 * is then linked to the sighting and updated in the database.
	 * 
	 * @param persistence the persistence service used to update the sighting
	 * @param sighting the sighting the image is assigned to
	 * @return true if the assignment of the picture to the sighting was successful
	 *         else false; a successful assignment includes the saving of the picture
	 *         in a application known path and updating the path in the database
	 */
	protected boolean handleAssignPictureToSighting(final PersistenceService persistence, final SightingDisplayInformation sighting) {
		boolean assigned = false;
		final String pathToPicture = DeviceUtil.convertImageUriToPath(pictureUri, this);
		final String previousPicture = sighting.getCustomPicture();
		// The sighting is only updated in the database after the picture was saved.
		if (PictureWorker.saveCustomPicture(pathToPicture)) {
			final File pictureFile = new File(pathToPicture);
			// Only the file name is stored, not the full path.
			if (persistence.updateSightingWithCustomPicture(sighting, pictureFile.getName())) {
				sighting.setCustomPicture(pictureFile.getName());
				assigned = true;
				// A picture file that another sighting still shows, or that is the new one, stays.
				if (previousPicture != null && !isCustomPictureInUse(persistence, previousPicture)
						&& !PictureWorker.deleteOldCustomPicture(previousPicture)) {
					Log.e(TAG, "Failed to delete previous custom picture: " + previousPicture);
				}
			}
		}
		// Cleared whatever the outcome, so a later result cannot reuse a stale URI or index.
		pictureUri = null;
		selectedAdapterIndex = -1;
		return assigned;
	}

	private static boolean isCustomPictureInUse(final PersistenceService persistence, final String picture) {
		for (Sighting stored : persistence.loadSightings()) {
			if (picture.equals(stored.getCustomPicture())) {
				return true;
			}
		}
		return false;
	}

	/** 
	 * Handle the status codes of an upload task. The status-texts referring to
	 * "MediaStore" errors set the message resource of the passed toast message,
	 * other known codes are only logged.
	 */
	protected void handleUploadStatusErrorMessage(
			final org.gallalio.anymallog.data.Status responseStatus, final Message showToastMessage) {
		if (responseStatus != null) {
			final String statusText = responseStatus.getStatusText();
			if (statusText != null) {
				try {
					// valueOf only accepts exact constant names; any other text throws and ends up
					// in the catch below.
					final ResultCode code = ResultCode.valueOf(statusText);
					switch (code) {
					case Error:
					case Ok:
					case Unkown:
						Log.e(TAG, "Default error status code received: " + code);
						break;
					case MediaStore_Duplicate:
						Log.i(TAG, "Duplicate error received on upload filecontent.");
						// Only these two codes set arg1 to a string resource; for every other code
						// the message is left unchanged.
						showToastMessage.arg1 = R.string.uploadMediaErrorDuplicate;
						break;
					case MediaStore_FileError:
						Log.i(TAG, "File error received on upload filecontent.");
						showToastMessage.arg1 = R.string.uploadMediaErrorFilesystem;
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "Unkown status text received for upload: " + statusText);
				}
			}
		}
	}

	/**
	 * Close a dialog with the passed ID. If the dialog represents a blocking
	 * operation like the upload dialog the screen orientation is reset to
	 * follow the sensor so the user is able to change the screen orientation
	 * again.
	 * 
	 * @param dialogId the ID of the dialog to close
	 */
	protected void closeDialog(final int dialogId) {
		// progress dialogs of blocking operations
		if (ID_PROGRESS_DIALOG == dialogId
				|| ID_SEND_SIGHTINGS_PROGRESS_DIALOG == dialogId
				|| ID_LOADSIGHTINGS_PROGRESS_DIALOG == dialogId) {
			// The sensor-driven orientation is only restored for these ids; other dialogs are just
			// removed.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// removeDialog drops the managed dialog, so the next showDialog creates and prepares a
		// fresh one.
		removeDialog(dialogId);
	}
	
	/**
	 * A base class building the foundation to generic inheriting inner upload
	 * task classes.
	 */
	protected abstract class UploadTaskBase extends AsyncTask<Void, Void, Boolean>
		implements OperationFinishedListener<CommunicationMessage> {
		protected AnymalLogConfigurationService configService = null;
		protected ConnectivityService connectivity = null;
		
		protected String selectedMediaPath = null;
		protected FileType fileType = null;
		/**
		 * Set in startUpload and read in postOperationFinished after the transfer ends.
		 */
		protected boolean deleteAfterUpload = false;
		protected ServerCommunication communication = null;
		/**
		 * Only set once registerProgress has been called.
		 */
		protected Activity parent = null;
		
		public UploadTaskBase(
				final AnymalLogConfigurationService configService, 
				final ConnectivityService connectivity,
				final ServerCommunication communication,
				final String selectedMediaPath,
				final FileType fileType) {
			
			this.configService = configService;
			this.connectivity = connectivity;
			this.communication = communication;
			this.selectedMediaPath = selectedMediaPath;
			this.fileType = fileType;
		}
		
		protected void registerProgress(final CustomProgressDialog currentDialog, final Activity parentActivity) {
			this.parent = parentActivity;
			// the screen's one communication serves each upload: an earlier task stops listening
			communication.removeAllListeners();
			communication.addProgressListener(currentDialog);
			communication.addFinishedListener(this);
		}

		public ServerCommunication getCommunication() {
			return communication;
		}
	}
	
	/**
	 * @param <T> the type of the upload content
	 */
	protected abstract class GenericUploadTask<T> extends UploadTaskBase {

		protected T content = null;
		
		public GenericUploadTask(
				final T uploadContent, 
				final AnymalLogConfigurationService configService, 
				final ConnectivityService connectivity,
				final ServerCommunication communication, 
				final String selectedMediaPath,
				final FileType fileTypd) {
			
			super(configService, connectivity, communication, selectedMediaPath, fileTypd);
			content = uploadContent;
		}
		
		/** {@inheritDoc} 
		 * @see CommunicationWorker#checkIfDeviceRegisteredSynchron(AnymalLogConfigurationService, ConnectivityService)
		 * */
		@Override
		protected Boolean doInBackground(final Void... params) {
			// Runs on the worker thread before startUpload, which branches on
			// configService.isDeviceRegistered().
			CommunicationWorker.checkIfDeviceRegisteredSynchron(configService, connectivity);
			startUpload();
			// Always TRUE; the upload outcome is reported through postOperationFinished, not
			// onPostExecute.
			return Boolean.TRUE;
		}
		
		protected abstract void startUpload();

		/** 
		 * Handle a completed operation by closing the upload dialog.
		 */
		protected void handleOperationComplete() {
			closeDialog(ID_PROGRESS_DIALOG);
		}

		/** {@inheritDoc} */
		@Override
		public void postOperationFinished(final CommunicationMessage arg) {
			// Other messages do not close the dialog, but still reset the communication below.
			switch (arg) {
				case Complete:
					handleOperationComplete();
					break;
				case TranmissionError:
					closeDialog(ID_PROGRESS_DIALOG);
					break;
			}
			// Reset after every finished message so the same communication can be used for the
			// next request.
			communication.reset();
			if (deleteAfterUpload) {
				FileUtil.delete(new File(configService.getTemporaryDirectory() + File.separator + UPLOAD_TEMPFILENAME + ".png"));
			}
		}
		
	}
	
	protected class SpeciesUploadTask extends GenericUploadTask<String> {

		/**
		 * Construct the generic upload task 
		 */
		public SpeciesUploadTask(final String speciesId,
				final AnymalLogConfigurationService configService, 
				final ConnectivityService connectivity,
				final ServerCommunication communication, 
				final FileType fileType, 
				final String selectedMediaPath) {
			super(speciesId, configService, connectivity, communication, selectedMediaPath, fileType);
		}
		
		@Override
		protected void startUpload() {
			final FileMetaInfoSerializer metaInfoSerializer = new FileMetaInfoSerializer();
			final StringWriter writer = new StringWriter();
			File mediaToUpload = new File(selectedMediaPath);
			// Registered devices send the selected file unchanged.
			if (configService.isDeviceRegistered()) {
				deleteAfterUpload = false;
			} else {
				if (FileType.Image == this.fileType) {
					// unregistered devices upload a shrunk temporary copy of the image
					mediaToUpload = new File(configService.getTemporaryDirectory() + File.separator + UPLOAD_TEMPFILENAME + ".png");
					// 102400 bytes is a target size of 100 × 1024 bytes.
					deleteAfterUpload = PictureWorkerBase.shrinkToFileSize(new File(selectedMediaPath), 102400L, mediaToUpload);
					// a picture already within that size is not copied and goes as it is
					mediaToUpload = deleteAfterUpload ? mediaToUpload : new File(selectedMediaPath);
				} else {
					deleteAfterUpload = false;
				}
			}
			// Extension and MD5 are computed from the file actually sent, so the metadata matches
			// the payload.
			final String fileExtension = FileUtil.getExtension(mediaToUpload);
			final String md5Hash = ChecksumUtil.getChecksumAsString(mediaToUpload, ChecksumUtil.DigestName.MD5);
			metaInfoSerializer.serializeMetaInfo(writer,
					configService.getClientID(), content, this.fileType, fileExtension, md5Hash);
			communication.sendUploadContentRequest(mediaToUpload, writer.toString(), null);
		}
	}
	
}
