/*
 * Lets the user pick exactly one species for a media file named by the MEDIAPATH and MEDIATYPE
 * intent extras, then uploads the file with that species while a progress dialog is shown.
 * onCreate reads the extras, shows a preview only for images and wires the buttons. The upload
 * button calls uploadSpecies, which stores a new task in the inherited uploadTask field and then
 * shows the dialog. onPrepareDialog starts that task. When the task completes, it turns the server
 * response into a string id and posts it through messageHandler as a toast message.
 */
package org.gallalio.anymallog.gui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import de.soltevo.services.ConnectivityService;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.enums.FileType;
import org.gallalio.anymallog.enums.ResultCode;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;

/**
 * Activity to select a species for a media file
 *
 */
public class SelectSpeciesForMediaActivity extends DualAdapterSearchActivity {

	private static final String TAG = SelectSpeciesForMediaActivity.class.getName();
	private String selectedMediaPath = null;
	/**
	 * Stays Image when the MEDIATYPE extra is absent, so the task is then built with the Image
	 * type.
	 */
	private FileType fileType = FileType.Image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Matches the upload handler, which accepts exactly one checked id and only logs an error
		// for more.
		singleCheckMode = true;
		// The layout is set before super.onCreate, so findViewById can resolve the preview view
		// further down.
		super.setContentView(R.layout.selectspeciesformedia_layout);
		super.onCreate(savedInstanceState);
		final Intent callingIntent = this.getIntent();
		if(callingIntent != null)
		{
			this.selectedMediaPath = callingIntent.getStringExtra("MEDIAPATH");
			String mediaTypeAsString = callingIntent.getStringExtra("MEDIATYPE");
			ImageView selectedPicture = (ImageView)findViewById(R.id.imageViewSelectedPicture);
			if(mediaTypeAsString != null)
			{
				// valueOf needs the exact constant name; any other non-null string throws
				// IllegalArgumentException here and ends onCreate.
				fileType = FileType.valueOf(mediaTypeAsString);
				switch(fileType)
				{
				case Image:					
					// The preview is loaded from the path string as a URI; only Image shows it,
					// and Sound hides it.
					selectedPicture.setImageURI(Uri.parse(selectedMediaPath));
					selectedPicture.setVisibility(View.VISIBLE);
					break;
				case Sound:
					selectedPicture.setVisibility(View.GONE);
					break;
				// Any other file type leaves the preview visibility as the layout sets it.
				default:
					break;
				}			
			}					
		}		
		registerButtons();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)	{
		Dialog dialog = null;
		switch (id)	{
		// Id ID_PROGRESS_DIALOG is the upload progress dialog. Screen orientation is fixed from a resource value
		// while it is in use.
		case ID_PROGRESS_DIALOG:
			setRequestedOrientation(getResources().getInteger(R.integer.orientation));
			progressDialog = new CustomProgressDialog(this, false, R.string.upload);
			dialog = progressDialog;
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch(id) {
		case ID_PROGRESS_DIALOG:
			// This runs on every showDialog(ID_PROGRESS_DIALOG), so each upload is started here with progress reset
			// to 0. uploadSpecies builds a new task before each call, so the task started here is
			// the one for the current selection.
			progressDialog = (CustomProgressDialog) dialog;
			progressDialog.setProgress(0);
			uploadTask.registerProgress(progressDialog, this);
			uploadTask.execute((Void) null);
			break;
		}
	}	

	/* (non-Javadoc)
	 * @see org.gallalio.anymallog.gui.AbstractMediaActivity#handleCapturePictureCallback()
	 */
	@Override
	protected void handleCapturePictureCallback() {
		// nothing to do, action not required for this class	
	}

	/* (non-Javadoc)
	 * @see org.gallalio.anymallog.gui.AbstractMediaActivity#handleSelectPictureCallback()
	 */
	@Override
	protected void handleSelectPictureCallback() {
		// nothing to do, action not required for this class		
	}
	
	@Override
	protected void registerButtons() {
		super.registerButtons();
		final Button uploadButton = (Button)findViewById(R.id.buttonUpload);
		uploadButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				// The checked ids decide the branch. Zero ids shows a hint toast. One id starts an
				// upload. Two or more only logs an error, and nothing is uploaded.
				final ArrayList<String> selectedIds = getCurrentAdapter().getCheckedIds();
				if(selectedIds.isEmpty())
				{
					String displayInfo = getString(R.string.pleaseSelectSpeciesForMedia);
					Toast selectSpeciesToast = Toast.makeText(SelectSpeciesForMediaActivity.this, displayInfo, Toast.LENGTH_LONG);
					selectSpeciesToast.show();
				}
				else if(selectedIds.size() == 1)
				{
					uploadSpecies(selectedIds.get(0));	
				}
				else
				{
					Log.e(TAG, "Invalid number of species selected, was " + selectedIds.size() + " but expected 1");
				}				
			}					
		});
		final Button cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				// Cancel closes the activity without starting any upload.
				finish();
			}					
		});
	}
	
	private void uploadSpecies(String speciesUid)
	{
		// Must be assigned before showDialog(ID_PROGRESS_DIALOG), because onPrepareDialog starts this task.
		this.uploadTask = new MySpeciesUploadTask(speciesUid, configurationService, connectivityService, serverCommunication, fileType, selectedMediaPath);
		showDialog(ID_PROGRESS_DIALOG);
	}
	
	private class MySpeciesUploadTask extends SpeciesUploadTask
	{
		public MySpeciesUploadTask(String speciesId, AnymalLogConfigurationService configService, ConnectivityService connectivity, ServerCommunication communication, FileType fileType, String selectedMediaPath) {
			super(speciesId, configService, connectivity, communication, fileType, selectedMediaPath);
		}

		/* (non-Javadoc)
		 * @see org.gallalio.anymallog.gui.AbstractMediaActivity.SpeciesUploadTask#handleOperationComplete()
		 */
		@Override
		protected void handleOperationComplete() {
			// The default outcome is a transmission error. arg1 is changed only for a recognised
			// Status response, then posted as message ShowToastMessage carrying a string resource id.
			Message showToastMessage = new Message();
			showToastMessage.what = AnymalLogMessageHandler.ShowToastMessage;
			showToastMessage.arg1 = R.string.transmissionError;		
			// A null response, or content that is not a Status, keeps the transmissionError
			// default.
			Communication<?> response = communication.getResponse();
			if(response != null && ContentType.Status == response.getContentType())
			{
				org.gallalio.anymallog.data.Status responseStatus = (org.gallalio.anymallog.data.Status)response.getContent();
				// On Ok, the success message is chosen, and the parent is finished when one is
				// set.
				if(StatusCode.Ok == responseStatus.getStatusCode())
				{
					showToastMessage.arg1 = R.string.transmissionComplete;
					if(parent != null)
					{
						parent.finish();
					}
				}
				else
				{
					showToastMessage.arg1 = R.string.serverReportedErrorOnUpload;
					// The status text is mapped to a ResultCode by exact name. For example,
					// "MediaStore_Duplicate" selects uploadMediaErrorDuplicate. Text that matches
					// no constant makes valueOf throw; the catch below logs it and keeps
					// serverReportedErrorOnUpload.
					String statusText = responseStatus.getStatusText();
					if(statusText != null)
					{
						try
						{
							ResultCode code = ResultCode.valueOf(statusText);
							switch(code)
							{
							case MediaStore_Duplicate:
								Log.i(TAG, "Duplicate error received on upload filecontent.");
								showToastMessage.arg1 = R.string.uploadMediaErrorDuplicate;
								break;
							case MediaStore_FileError:
								Log.i(TAG, "File error received on upload filecontent.");
								showToastMessage.arg1 = R.string.uploadMediaErrorFilesystem;
								break;
							// These codes carry no detail of their own, so they only log and keep
							// the generic server error message.
							case Error:
							case Unkown:
							case Ok:
								Log.e(TAG, "Default error status code received: " + code);								
								break;
							default:
								break;
							}
						}
						catch(Exception ex)
						{
							Log.e(TAG, "Unkown status text received for upload: " + statusText);
						}						
					}
				}
			}			
			// The toast is not shown here; messageHandler receives ShowToastMessage with the
			// chosen string id in arg1.
			SelectSpeciesForMediaActivity.this.messageHandler.sendMessage(showToastMessage);
		}	
	}
}
