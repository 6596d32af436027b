/*
 * Shows two lists of identification keys, those stored on the device and those offered online,
 * through one MultiArrayAdapter backed by the two-list array availableIdentificationKeys. On a
 * fresh start onCreate loads the local keys and, if traffic is allowed, runs a background task
 * that fills the online list; otherwise a null placeholder row is shown as a warning row. Clicking
 * a row posts a message to the handler, which either opens a stored key in the web view or creates
 * a download task and shows the progress dialog, whose preparation executes the task. When a task
 * finishes it posts a message back, and a successful download moves the key from the online list
 * to the local list. Tasks and lists are handed to the next instance through
 * onRetainNonConfigurationInstance, so they survive a configuration change.
 */
package org.gallalio.identificationkeys.gui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.soltevo.R;
import de.soltevo.gui.ImageCache;
import de.soltevo.gui.adapter.MultiArrayAdapter;
import de.soltevo.gui.adapter.UpdateViewCallback;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.ServiceProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GallalioActivityInterface;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.anymallog.util.LanguageUtil;
import org.gallalio.identificationkeys.communication.IdentificationKeyCommunication;
import org.gallalio.natureguides.data.Exchange;
import org.gallalio.natureguides.data.IdentificationKey;

public class SelectIdentificationKeyListActivity extends ListActivity implements GallalioActivityInterface, UpdateViewCallback {

	private static final String TAG = SelectIdentificationKeyListActivity.class.getName();

	/**
	 * Indices into availableIdentificationKeys; updateView also compares its position argument
	 * against them to pick how a row is drawn.
	 */
	private static final int IndexLocalIdenticationKey = 0;
	private static final int IndexOnlineIdenticationKey = 1;

	private MultiArrayAdapter adapter = null;

	/**
	 * Task ids sent in arg1 of the finished message; DownloadGuideTaskId also serves as the id of
	 * the progress dialog.
	 */
	private final static int LoadListTaskId = 1;
	private final static int DownloadGuideTaskId = 2;

	private AnymalLogMessageHandler messageHandler = null;

	/**
	 * Set by a row click just before showDialog and cleared by the finished message;
	 * onPrepareDialog dereferences it, so it must be set whenever that dialog is shown.
	 */
	private DownloadloadIdentificationKeyTask downloadTask = null;
	private LoadIdentificationKeyListTask loadListTask = null;

	private CustomProgressDialog progressDialog = null;
	/**
	 * Slot 0 holds local keys and slot 1 online keys; the adapter keeps this array, so the lists
	 * are changed in place and followed by notifyDataSetChanged.
	 */
	private ArrayList<?>[] availableIdentificationKeys = new ArrayList[2];

	private ImageCache imageCache = ImageCache.getInstance();

	private ConnectivityService connectivityService = null;
	private AnymalLogConfigurationService configurationService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Services are set up first because the language setting and the warning check below both
		// read configurationService, and the language is applied before setContentView inflates
		// the layout.
		initializeServices();

		LanguageUtil.setLanguage(this, configurationService);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identificationkeylistlayout);

		View warningView = findViewById(R.id.textViewWarning);
		// The warning is hidden only when the configured language is "de", in any letter case.
		warningView.setVisibility(configurationService.getLanguage().equalsIgnoreCase("de") ? View.GONE : View.VISIBLE);

		messageHandler = new AnymalLogMessageHandler(this) {
			@Override
			public void handleMessage(Message message) {

				// DownloadOrStartIdentificationKeyMessage is sent by a clicked row, with the key in obj. DownloadFinishedMessage is sent by a finished task,
				// with the task id in arg1.
				switch (message.what) {
					// a row with an identification key was clicked
					case DownloadOrStartIdentificationKeyMessage:
						// A non-null local URL means the key is already stored, so it opens at
						// once; otherwise showDialog leads to onPrepareDialog, which executes the
						// new task.
						IdentificationKey identificationKey = (IdentificationKey) message.obj;

						if (IdentificationKeyUtil.getLocalUrlToIdenrificarionKey(identificationKey) != null) {
							startIdentificationActivity(identificationKey);
						}
						else {
							downloadTask = new DownloadloadIdentificationKeyTask(identificationKey);
							showDialog(DownloadGuideTaskId);
						}
						break;
					// a background task has finished
					case DownloadFinishedMessage:
						// arg2 is 1 only when the download returned true; on failure the dialog is
						// closed and both lists stay as they are.
						switch (message.arg1) {
							case LoadListTaskId:
								loadListTask = null;
								break;
							case DownloadGuideTaskId:
								downloadTask = null;
								closeDialog(DownloadGuideTaskId);
								identificationKey = (IdentificationKey) message.obj;
								if (message.arg2 == 1) {
									handleIdentificationKeyDownloaded(identificationKey);
								}
								break;
						}
						break;
					default:
						super.handleMessage(message);
						break;
				}
			}
		};

		// Non-null only after a configuration change, carrying the tasks and lists of the previous
		// instance.
		InstanceStateContainer instanceStateContainer = (InstanceStateContainer) getLastNonConfigurationInstance();

		if (instanceStateContainer != null) {
			downloadTask = instanceStateContainer.getDownloadTask();
			loadListTask = instanceStateContainer.getLoadListTask();
			// The retained array replaces the new one, so lists already filled need no reload.
			availableIdentificationKeys = instanceStateContainer.getAdapterElements();
		}
		else {
			availableIdentificationKeys[IndexLocalIdenticationKey] = IdentificationKeyUtil.loadLocalIdentificationKeys();
			availableIdentificationKeys[IndexOnlineIdenticationKey] = new ArrayList<IdentificationKey>();
		}

		int[] layout = new int[] { R.layout.identificationkeyrow, R.layout.identificationkeyrow };
		int[] titles = new int[] { R.string.loadedIdentifactionKeys, R.string.onlineIdentifactionKeys };
		int[] titleIcons = new int[] { R.drawable.start_on, R.drawable.online };

		adapter = new MultiArrayAdapter(this, availableIdentificationKeys, layout, titles, titleIcons, this);

		// An empty online list means it has not been filled yet; a restored list with entries or a
		// placeholder skips loading.
		@SuppressWarnings("unchecked")
		ArrayList<IdentificationKey> loadedList = (ArrayList<IdentificationKey>) availableIdentificationKeys[IndexOnlineIdenticationKey];

		if (loadedList.size() == 0) {
			if (connectivityService.isTrafficAllowedAndAvailable()) {
				if (loadListTask == null) {
					loadListTask = new LoadIdentificationKeyListTask();
				}

				// A new task is PENDING and is executed; a FINISHED task already holds its result,
				// which is copied in here; a RUNNING task is left alone.
				switch (loadListTask.getStatus()) {
					case PENDING:
						loadListTask.execute();
						break;
					case FINISHED:
						// get() on a finished task returns its stored result without blocking.
						try {
							List<IdentificationKey> result = loadListTask.get();

							if (result != null && result.size() != 0) {
								loadedList.addAll(result);
								adapter.notifyDataSetChanged();
							}
						}
						catch (InterruptedException iexc) {
							Log.e(TAG, "Failed to restore instance state: " + iexc);
						}
						catch (ExecutionException eexc) {
							Log.e(TAG, "Failed to restore instance state: " + eexc);
						}
						break;
				}
			}
			else {
				// The null entry is a placeholder that updateView draws as a warning row.
				loadedList.add(null);
				adapter.notifyDataSetChanged();
			}
		}

		final ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DownloadGuideTaskId:
				// Orientation is fixed to the resource value while the download dialog is up;
				// closeDialog sets it back to sensor orientation.
				setRequestedOrientation(getResources().getInteger(R.integer.orientation));
				progressDialog = new CustomProgressDialog(this, false, R.string.loadingIdentifactionKey);
				dialog = progressDialog;
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DownloadGuideTaskId:
				// Runs on every showDialog and again when the managed dialog is recreated after a
				// configuration change, so the task state decides what to do.
				progressDialog.reset(R.string.loadingIdentifactionKey);

				// PENDING comes from a fresh click: the dialog is attached as listener and the
				// task starts. RUNNING means a restored task that needs the new dialog as
				// listener. FINISHED means the task ended while no dialog was shown.
				switch (downloadTask.getStatus()) {
					case PENDING:
						downloadTask.registerCommunicationListener(progressDialog);
						downloadTask.execute();
						break;
					case RUNNING:
						downloadTask.registerCommunicationListener(progressDialog);
						break;
					case FINISHED:
						progressDialog.postOperationFinished(CommunicationMessage.Complete);
						closeDialog(DownloadGuideTaskId);
						break;
				}
				break;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the dialog of the instance being torn down; the next instance attaches its own
		// dialog in onPrepareDialog.
		if (downloadTask != null) {
			downloadTask.removeCommunicationListener();
		}

		return new InstanceStateContainer(downloadTask, loadListTask, availableIdentificationKeys);
	}

	/**
	 * Removes the key from the online list and adds it, sorted, to the local list unless an equal
	 * key is already there; the adapter is notified only when the key was added.
	 */
	protected void handleIdentificationKeyDownloaded(IdentificationKey identificationKey) {
		@SuppressWarnings("unchecked")
		ArrayList<IdentificationKey> localIdentificationKeys = (ArrayList<IdentificationKey>) availableIdentificationKeys[IndexLocalIdenticationKey];

		availableIdentificationKeys[IndexOnlineIdenticationKey].remove(identificationKey);

		if (!localIdentificationKeys.contains(identificationKey)) {
			localIdentificationKeys.add(identificationKey);
			Collections.sort(localIdentificationKeys, IdentificationKeyUtil.IdentificationKeyComparator);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Starts the Webview for a locally available identification key
	 */
	protected void startIdentificationActivity(IdentificationKey identificationKey) {
		// The web view activity receives the local file URL and the title as string extras.
		Intent intentToStart = new Intent(this, IdentificationKeyWebViewActivity.class);
		Bundle extra = new Bundle();
		extra.putString("URL_PARAMETER", IdentificationKeyUtil.getLocalUrlToIdenrificarionKey(identificationKey));
		extra.putString("TITLE_PARAMETER", identificationKey.getTitle());
		intentToStart.putExtras(extra);
		startActivity(intentToStart);
	}

	@Override
	public View updateView(int position, View convertView, Object data, boolean lastElement) {
		// Looked up before convertView may be replaced by a warning row below.
		ImageView downloadOrStartView = (ImageView) convertView.findViewById(R.id.imageViewOnlineOfflineStatus);

		switch (position) {
			case IndexLocalIdenticationKey:
				updateViewBase(convertView, (IdentificationKey) data);

				downloadOrStartView.setImageResource(R.drawable.offline);
				break;
			case IndexOnlineIdenticationKey:
				// A null online entry is the placeholder added when traffic is not allowed.
				if (data == null) {
					if (convertView.getId() != R.layout.warningrow) {
						convertView = LayoutInflater.from(this).inflate(R.layout.warningrow, null);
					}
				}
				else {
					updateViewBase(convertView, (IdentificationKey) data);

					downloadOrStartView.setImageResource(R.drawable.online);
				}

				break;
		}

		return convertView;
	}

	protected void updateViewBase(View convertView, IdentificationKey currentKey) {
		TextView titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
		TextView sizeView = (TextView) convertView.findViewById(R.id.textViewSize);
		RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);

		ImageView iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
		View downloadView = convertView.findViewById(R.id.linearLayoutOnlineOfflineStatus);

		titleView.setText(currentKey.getTitle());
		ratingBar.setRating(currentKey.getRating());

		// The size comes from the first exchange whose index is 1. If there is none, the text view
		// stays empty.
		sizeView.setText("");
		for (Exchange exchange : currentKey.getExchanges()) {
			if (exchange.getIndex() == 1) {
				sizeView.setText(exchange.getFilesize());
				break;
			}
		}

		// Icon fallback order: the local icon URL, then the remote icon URL only if traffic is
		// allowed, then the start_on drawable.
		boolean iconSet = setIconForUrl(currentKey.getLocalIconUrl(), iconView);

		if (!iconSet) {
			if (connectivityService.isTrafficAllowedAndAvailable()) {
				iconSet = setIconForUrl(currentKey.getIconUrl(), iconView);
			}

			if (!iconSet) {
				iconView.setImageResource(R.drawable.start_on);
			}
		}

		// One listener serves both the status area and the whole row, so clicking either sends the
		// same message.
		DownloadOrStartIdentifcationRowClickedListener onClickListener = new DownloadOrStartIdentifcationRowClickedListener(currentKey, messageHandler);

		downloadView.setOnClickListener(onClickListener);
		convertView.setOnClickListener(onClickListener);
	}

	/**
	 * Safely removes the dialog
	 * 
	 * @param dialogId The id of the dialog to remove from the screen
	 */
	protected void closeDialog(final int dialogId) {
		switch (dialogId) {
			case DownloadGuideTaskId:
				// Undoes the fixed orientation that onCreateDialog set for the download dialog.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
		}

		// removeDialog discards the managed dialog, so the next showDialog builds a new one
		// through onCreateDialog.
		removeDialog(dialogId);
	}

	/**
	 * Initializes the services required by this activity
	 */
	private void initializeServices() {
		// Each service is taken from the shared ServiceProvider, or created and registered there
		// so later lookups reuse it; the configuration service comes first because
		// ConnectivityServiceImpl is built with it.
		ServiceProvider applicationServices = ServiceProvider.getServiceProvider();

		configurationService = applicationServices.getService(AnymalLogConfigurationService.class);

		if (configurationService == null) {
			configurationService = new AnymalLogConfigurationServiceImpl(this);
			applicationServices.registerService(AnymalLogConfigurationService.class, configurationService);
		}

		connectivityService = applicationServices.getService(ConnectivityService.class);

		if (connectivityService == null) {
			connectivityService = new ConnectivityServiceImpl(this, configurationService);
			applicationServices.registerService(ConnectivityService.class, connectivityService);
		}
	}

	/**
	 * Returns true only when the string parses as a URL and the image cache returns a drawable; a
	 * null string, a malformed URL or a cache miss returns false so the caller can fall back.
	 */
	private boolean setIconForUrl(String urlAsString, ImageView iconView) {
		boolean iconSet = false;

		if (urlAsString != null) {
			URL iconUrl = null;

			try {
				iconUrl = new URL(urlAsString);

				BitmapDrawable icon = imageCache.getImage(iconUrl);

				if (icon != null) {
					iconView.setImageDrawable(icon);
					iconSet = true;
				}
			}
			catch (MalformedURLException murlexc) {
				Log.e(TAG, "Invalid url '" + iconUrl + "' for icon: " + murlexc);
			}
		}

		return iconSet;
	}

	/**
	 * Downloads one key and reports to the handler with what 34, arg1 DownloadGuideTaskId, arg2 1
	 * on success and the key in obj. The handler then moves a stored key into the local section.
	 */
	private class DownloadloadIdentificationKeyTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Each task owns its communication object, so a progress listener belongs to a single
		 * download.
		 */
		private IdentificationKey identificationKey = null;
		private IdentificationKeyCommunication communication = null;

		/**
		 * Constructor for DownloadloadIdentificationKeyTask class.
		 * 
		 * @param identificationKey The identification key to be downloaded.
		 */
		public DownloadloadIdentificationKeyTask(IdentificationKey identificationKey) {
			super();
			this.identificationKey = identificationKey;
			communication = new IdentificationKeyCommunication();
		}

		public void registerCommunicationListener(CommunicationProgressListener listener) {
			communication.setProgressListener(listener);
		}

		public void removeCommunicationListener() {
			communication.removeProgressListener();
		}

		@Override
		protected Boolean doInBackground(Void... noargs) {
			return communication.downloadIdentificationKey(identificationKey);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Message finishedMessage = new Message();

			finishedMessage.what = AnymalLogMessageHandler.DownloadFinishedMessage;
			finishedMessage.arg1 = DownloadGuideTaskId;
			// A null or false result both give 0, which the handler treats as a failed download.
			finishedMessage.arg2 = Boolean.TRUE.equals(result) ? 1 : 0;
			finishedMessage.obj = identificationKey;
			messageHandler.sendMessage(finishedMessage);
		}
	}

	/**
	 * Fetches the online key list in the background, then fills the online list with keys not
	 * already stored locally and tells the handler it is done so loadListTask is cleared.
	 */
	private class LoadIdentificationKeyListTask extends AsyncTask<Void, Void, List<IdentificationKey>> {
		@Override
		protected List<IdentificationKey> doInBackground(Void... args) {
			return IdentificationKeyCommunication.loadIdentificationKeyListFromON();
		}

		@Override
		protected void onPostExecute(List<IdentificationKey> result) {
			@SuppressWarnings("unchecked")
			ArrayList<IdentificationKey> onlineKeys = (ArrayList<IdentificationKey>) availableIdentificationKeys[IndexOnlineIdenticationKey];
			@SuppressWarnings("unchecked")
			ArrayList<IdentificationKey> offlineKeys = (ArrayList<IdentificationKey>) availableIdentificationKeys[IndexLocalIdenticationKey];

			// Clearing first drops any placeholder or earlier entries before the new result is
			// added.
			onlineKeys.clear();

			if (result != null) {
				// The result is sorted in place, so the online list keeps this order after local
				// keys are skipped.
				Collections.sort(result, IdentificationKeyUtil.IdentificationKeyComparator);

				for (IdentificationKey key : result) {
					if (!offlineKeys.contains(key)) {
						onlineKeys.add(key);
					}
				}
			}

			adapter.notifyDataSetChanged();

			// arg1 is LoadListTaskId, which makes the handler only clear loadListTask.
			Message finishedMessage = new Message();
			finishedMessage.what = AnymalLogMessageHandler.DownloadFinishedMessage;
			finishedMessage.arg1 = LoadListTaskId;
			messageHandler.sendMessage(finishedMessage);
		}
	}

	/**
	 * Carries the tasks and adapter lists from onRetainNonConfigurationInstance to the next
	 * onCreate through getLastNonConfigurationInstance; either task may be null.
	 */
	private class InstanceStateContainer {

		private DownloadloadIdentificationKeyTask downloadTask = null;
		private LoadIdentificationKeyListTask loadListTask = null;
		private ArrayList<?>[] adapterElements = null;

		/**
		 * 
		 * @param downloadTask The running or finished download task, if any
		 * @param loadListTask The task loading the online list, if any
		 * @param adapterElements The elements to be used for the MultiArrayAdapter (containing the local and the online
		 *            keys)
		 */
		public InstanceStateContainer(DownloadloadIdentificationKeyTask downloadTask, LoadIdentificationKeyListTask loadListTask,
				ArrayList<?>[] adapterElements) {

			super();
			this.downloadTask = downloadTask;
			this.loadListTask = loadListTask;
			this.adapterElements = adapterElements;
		}

		public DownloadloadIdentificationKeyTask getDownloadTask() {
			return downloadTask;
		}

		public LoadIdentificationKeyListTask getLoadListTask() {
			return loadListTask;
		}

		public ArrayList<?>[] getAdapterElements() {
			return adapterElements;
		}
	}

	/**
	 * Sends a DownloadOrStartIdentificationKeyMessage carrying this row's key to the handler,
	 * which decides between opening and downloading.
	 */
	private class DownloadOrStartIdentifcationRowClickedListener implements View.OnClickListener {

		private IdentificationKey identificationKey = null;
		private AnymalLogMessageHandler handler = null;

		/**
		 * Handles clicks on the 'download or start identification key' row.
		 * 
		 * @param identificationKey The identification key for this row.
		 * @param handler The handler to which a message is to be send when this row is clicked.
		 */
		public DownloadOrStartIdentifcationRowClickedListener(IdentificationKey identificationKey, AnymalLogMessageHandler handler) {
			super();
			this.identificationKey = identificationKey;
			this.handler = handler;
		}

		@Override
		public void onClick(View view) {
			Message identificationKeyClickedMessage = new Message();
			identificationKeyClickedMessage.what = AnymalLogMessageHandler.DownloadOrStartIdentificationKeyMessage;
			// The handler casts obj to IdentificationKey, so only keys are stored here.
			identificationKeyClickedMessage.obj = identificationKey;

			handler.sendMessage(identificationKeyClickedMessage);
		}
	}
}
