package org.gallalio.anymallog.gui;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.soltevo.gui.adapter.ExpandableArrayAdapter;
import de.soltevo.gui.adapter.UpdateViewCallback;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.gui.data.CheckboxComponent;
import org.gallalio.anymallog.gui.data.CheckboxSetComponent;
import org.gallalio.anymallog.gui.data.DropDownComponent;
import org.gallalio.anymallog.gui.data.EditTextComponent;
import org.gallalio.anymallog.gui.data.NumberPickerComponent;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;

/**
 * Activity used to show the list of offline and online available log forms.
 */
public class SelectLogFormListViewActivity extends ListActivity implements UpdateViewCallback,
        GallalioActivityInterface {

    /** List index of the offline available log forms. */
    private final static int OfflineLogFormsIndex = 0;

    /** List index of the online available log forms. */
    private final static int OnlineLogFormsIndex = 1;

    /** Persistence service instance. */
    private PersistenceService persistenceService = null;

    /** Configuration service. */
    private AnymalLogConfigurationService configurationService = null;

    /** Connectivity service instance. */
    private ConnectivityService connectivityService = null;

    /** Message handler needed to show messages from asynchronously executed tasks. */
    private AnymalLogMessageHandler messageHandler = null;

    /** Expandable list view. */
    private ExpandableListView listView = null;

    /** The adapter used to manage the content list. */
    private ExpandableArrayAdapter adapter = null;

    /** Asynchronous task holding network traffic. */
    private LoadLogFormListAsynchTask loadLogFormListAsynchTask = null;

    /** Collection of lists holding log form information and used in the list view. */
    private ArrayList<LogForm>[] logFormList = null;

    /** Array with the row layout IDs of the groups. */
    int[] layout = new int[] { R.layout.logformrow, R.layout.logformrow, };

    /** Array with the title IDs of the groups. */
    int[] titles = new int[] { R.string.offlineLogForms, R.string.onlineLogForms, };

    /** Array with the icon IDs of the groups. */
    int[] titleIcons = new int[] { R.drawable.gallalio_logo, R.drawable.gallalio_logo, };

    /** Holder for the Log Form that is chosen for preview. */
    private LogForm previewForm = null;

    /** {@inheritDoc}. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Services come first because the language is read from the configuration service. The
        // language is applied before super.onCreate and setContentView, so the layout below is
        // inflated with it in effect.
        initializeServices();
        LanguageUtil.setLanguage(this, this.configurationService);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.expandablelistview);
        // Create the handler
        this.messageHandler = new AnymalLogMessageHandler(this) {
            @Override
            public void handleMessage(Message msg) {

                // Messages AdapterUpdatedMessage and DownloadFinishedMessage only refresh the list from the current lists. The tasks below
                // send AdapterUpdatedMessage after changing them. Every other message is handled by the base handler.
                switch (msg.what) {
                    case AdapterUpdatedMessage:
                        SelectLogFormListViewActivity.this.adapter.notifyDataSetChanged();
                        break;
                    case DownloadFinishedMessage:
                        SelectLogFormListViewActivity.this.adapter.notifyDataSetChanged();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // After a configuration change the previous task, lists and preview form are reused
        // instead of reloading. The restored lists are the same objects the running task writes
        // into.
        InstanceStateContainer savedState = (InstanceStateContainer) getLastNonConfigurationInstance();
        if (savedState != null) {
            this.loadLogFormListAsynchTask = savedState.getSavedLoadLogFormListAsynchTask();
            this.logFormList = savedState.getSavedLogFormList();
            this.previewForm = savedState.getSavedPreviewForm();
        }
        else {

            // The task must exist before the adapter is initialized
            if (this.connectivityService.isTrafficAllowedAndAvailable()) {
                this.loadLogFormListAsynchTask = new LoadLogFormListAsynchTask(this.configurationService,
                        this.connectivityService);
            }
        }

        if (this.loadLogFormListAsynchTask != null) {
            this.loadLogFormListAsynchTask.owner = this;
        }

        initializeAdapter();

        this.listView = (ExpandableListView) findViewById(android.R.id.list);
        this.listView.setAdapter(this.adapter);
        // Group indexes match the order of logFormList, layout and titles.
        this.listView.expandGroup(OfflineLogFormsIndex);
        this.listView.expandGroup(OnlineLogFormsIndex);

        // Start loading the online list only if the task has not been started yet
        if (this.connectivityService.isTrafficAllowedAndAvailable()) {
            // An AsyncTask can be executed only once. A task restored after a configuration change
            // may already be RUNNING or FINISHED, so only a PENDING task is started here.
            if ((this.loadLogFormListAsynchTask != null)
                    && (this.loadLogFormListAsynchTask.getStatus().equals(AsyncTask.Status.PENDING))) {
                this.loadLogFormListAsynchTask.execute();
            }
        }
    }

    /**
     * Creates the dialog containing the log form preview.
     * 
     * @param id
     *        the ID of the dialog to create
     * @return the created dialog.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case ID_PREVIEW_DIALOG:
                // previewForm must be set before showDialog(ID_PREVIEW_DIALOG) is called. It is retained across
                // configuration changes so the dialog can be rebuilt with the same form.
                dialog = DialogUtil.createDisplayLogFormDialog(this, ID_PREVIEW_DIALOG, this.previewForm);
                break;
            default:
                // Call the constructor method in super class.
                dialog = super.onCreateDialog(id);
                break;
        }// switch: dialog ID

        return dialog;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        // Returned to the next instance through getLastNonConfigurationInstance in onCreate.
        return new InstanceStateContainer(this.loadLogFormListAsynchTask, this.logFormList, this.previewForm);
    }

    /** {@inheritDoc}. */
    @Override
    public View updateView(int type, View view, Object object, boolean isLast) {

        View convertedView = view;
        // A null object in the last position is the placeholder added when there is no
        // connectivity or no online form. Its text is chosen at draw time from the current
        // connectivity state.
        if ((object == null) && (isLast)) {

            // If we do not have an object but the view there is no communication
            // or no online surveys available we need to create an according message
            if (convertedView.getId() != R.layout.warningrow) {
                // We try to inflate the new main list
                LayoutInflater inflater = LayoutInflater.from(this);
                convertedView = inflater.inflate(R.layout.warningrow, null);
            }
            TextView titleView = (TextView) convertedView.findViewById(R.id.textViewTitle);
            if (this.connectivityService.isTrafficAllowedAndAvailable()) {
                titleView.setText(R.string.infoNoOnlineLogForms);
            }
            else {
                titleView.setText(R.string.noCommunicationAvailable);
            }

        }
        else {
            LogForm logForm = (LogForm) object;

            TextView titleView = (TextView) convertedView.findViewById(R.id.textViewTitle);
            TextView captionView = (TextView) convertedView.findViewById(R.id.textViewInfo);
            CheckBox logFormActiveView = (CheckBox) convertedView.findViewById(R.id.checkBoxLogFormActive);
            ImageView logFormIndicatorView = (ImageView) convertedView.findViewById(R.id.imageViewLogFormIndicator);
            View deleteLogFormView = convertedView.findViewById(R.id.imageViewDeleteLogForm);
            View previewLogFormView = convertedView.findViewById(R.id.imageViewPreviewLogForm);

            titleView.setText(logForm.getName());
            captionView.setText(String.valueOf(logForm.getVersion()));
            // The form is stored as a tag so listeners read it from the clicked view, because a
            // recycled row is rebound to another form.
            convertedView.setTag(object);
            previewLogFormView.setTag(object);

            // The type is the group index, which is also the index into logFormList.
            switch (type) {
                case OfflineLogFormsIndex:
                    {
                        logFormActiveView.setVisibility(View.VISIBLE);
                        deleteLogFormView.setVisibility(View.VISIBLE);
                        deleteLogFormView.setTag(object);
                        deleteLogFormView.setOnClickListener(new View.OnClickListener() {

                            /** {@inheritDoc}. */
                            @Override
                            public void onClick(View view) {

                                LogForm logForm = (LogForm) view.getTag();
                                boolean deleted = SelectLogFormListViewActivity.this.persistenceService
                                        .deleteLogForm(logForm);
                                // The list entry is removed only after the persistence service
                                // reports a successful delete. Removal matches by equals.
                                if (deleted) {
                                    ArrayList<LogForm> logForms = SelectLogFormListViewActivity.this.logFormList[OfflineLogFormsIndex];
                                    logForms.remove(logForm);
                                    SelectLogFormListViewActivity.this.adapter.notifyDataSetChanged();
                                }
                            }// onClick(View): void
                        });
                        logFormActiveView.setChecked(logForm.isEnabled());
                        logFormIndicatorView.setImageResource(R.drawable.offline);
                        // Register info/preview click and active state events
                        LogFormViewClickListener listener = new LogFormViewClickListener(logForm, logFormActiveView);
                        convertedView.setOnClickListener(listener);
                        logFormActiveView.setOnClickListener(listener);
                        // false means the components are loaded from the database instead of
                        // downloaded.
                        previewLogFormView.setOnClickListener(new PreviewLogFormHandler(
                                this.connectivityService, this.persistenceService, this.configurationService, false));
                        break;
                    }
                case OnlineLogFormsIndex:
                    {
                        // Visibility is set on every bind because a recycled row may previously
                        // have shown an offline form.
                        logFormActiveView.setVisibility(View.GONE);
                        deleteLogFormView.setVisibility(View.GONE);

                        logFormIndicatorView.setImageResource(R.drawable.online);
                        previewLogFormView.setOnClickListener(new PreviewLogFormHandler(this.connectivityService,
                                this.persistenceService, this.configurationService, true));
                        // Register the download click event
                        convertedView.setOnClickListener(new View.OnClickListener() {

                            /** {@inheritDoc}. */
                            @Override
                            public void onClick(View view) {

                                // Download the log form details and related
                                // components
                                // and store them into the database
                                LogForm logForm = (LogForm) view.getTag();
                                downloadLogForm(logForm);
                            }// onClick(View): void
                        });
                        break;
                    }
            }
        }

        return convertedView;
    }

    /** Allocates the fields and creates the service instances. */
    private void initializeServices() {

        // Each service is looked up in the shared provider and is created and registered only when
        // absent, so later callers reuse it. The connectivity service is created last because it
        // takes the configuration service.
        ServiceProvider serviceProvider = ServiceProvider.getServiceProvider();
        this.persistenceService = serviceProvider.getService(PersistenceService.class);
        if (this.persistenceService == null) {
            this.persistenceService = new PersistenceServiceImpl(this);
            serviceProvider.registerService(PersistenceService.class, this.persistenceService);
        }
        this.configurationService = serviceProvider
                .getService(AnymalLogConfigurationService.class);
        if (this.configurationService == null) {
            this.configurationService = new AnymalLogConfigurationServiceImpl(this);
            serviceProvider.registerService(AnymalLogConfigurationService.class, this.configurationService);
        }
        this.connectivityService = serviceProvider.getService(ConnectivityService.class);
        if (this.connectivityService == null) {
            this.connectivityService = new ConnectivityServiceImpl(this, this.configurationService);
            serviceProvider.registerService(ConnectivityService.class, this.connectivityService);
        }
    }

    /** Initializes the adapter. */
    @SuppressWarnings("unchecked")
    private void initializeAdapter() {

        // Load content from the database
        if (this.logFormList == null) {

            // Note: The full log form details and related components will be loaded on demand
            this.logFormList = new ArrayList[2];
            this.logFormList[OfflineLogFormsIndex] = this.persistenceService.loadLogForms(
                    this.configurationService.getConfigurationLanguage(), false, false);
            ArrayList<LogForm> onlineList = new ArrayList<LogForm>();
            if (!this.connectivityService.isTrafficAllowedAndAvailable()) {
                onlineList.add(null);
            }
            this.logFormList[OnlineLogFormsIndex] = onlineList;
        }

        // The adapter keeps these list objects. Later changes are made to the same lists and
        // followed by a data-set-changed notification.
        this.adapter = new ExpandableArrayAdapter(this, this.logFormList, this.layout, this.titles, this);
    }

    /**
     * Executes the asynchronous download process.
     * 
     * @param logForm
     *        the log form to download
     */
    private void downloadLogForm(LogForm logForm) {

        DownloadLogFormAsynchTask downloadLogFormAsyncTask = 
                new DownloadLogFormAsynchTask(this.configurationService, this.connectivityService,
                logForm, false);
        downloadLogFormAsyncTask.execute();
    }

    /**
     * Changes the active state of the given log form and updates the view.
     * 
     * @param logFormActiveView
     *        the view that shows the currently activation state
     * @param logForm
     *        the log form that should be changed
     */
    private void changeLogFormActiveState(CheckBox logFormActiveView, LogForm logForm) {

        // The check box is reset from the model after the change. A click that toggled the box
        // itself therefore always ends showing the stored state.
        this.persistenceService.changeLogFormActiveState(logForm);

        // Update view state
        logFormActiveView.setChecked(logForm.isEnabled());
    }

    /**
     * Class holding the state of this activity.
     * 
     */
    private class InstanceStateContainer {

        /** Saved LoadLogFormListAsynchTask. */
        private LoadLogFormListAsynchTask savedLoadLogFormListAsynchTask = null;

        /** Saved logFormList list. */
        private ArrayList<LogForm>[] savedLogFormList = null;

        /** Saved previewForm. */
        private LogForm savedPreviewForm = null;

        /**
         * Class Constructor.
         * 
         * @param loadLogFormListAsynchTask
         *        the recently used asynchronous task
         * @param savedLogFormList
         *        the log form lists
         * @param savedPreviewForm
         *        The Log Form that was used for preview before
         *        changing the configuration.
         */
        public InstanceStateContainer(LoadLogFormListAsynchTask loadLogFormListAsynchTask,
                ArrayList<LogForm>[] savedLogFormList, LogForm savedPreviewForm) {

            this.savedLoadLogFormListAsynchTask = loadLogFormListAsynchTask;
            this.savedLogFormList = savedLogFormList;
            this.savedPreviewForm = savedPreviewForm;
        }

        /** Returns the saved list loading task. */
        public LoadLogFormListAsynchTask getSavedLoadLogFormListAsynchTask() {

            return this.savedLoadLogFormListAsynchTask;
        }

        /** Returns the saved log form lists. */
        public ArrayList<LogForm>[] getSavedLogFormList() {

            return this.savedLogFormList;
        }

        /** Returns the saved preview form. */
        public LogForm getSavedPreviewForm() {

            return savedPreviewForm;
        }
    }

    /**
     * Click listener to preview the current log form.
     * 
     */
    private class PreviewLogFormHandler implements View.OnClickListener {

        /** True if the form needs to be downloaded first. */
        private boolean requiresDownload = false;

        /** Connectivity service to connect if needed. */
        private ConnectivityService connectivity = null;

        /** persistence service used to load the form components if needed. */
        private PersistenceService persistence = null;

        /** Configuration service if a form must be downloaded. */
        private AnymalLogConfigurationService configService = null;

        /**
         * Class Constructor.
         * 
         * @param connectivity
         *        Connectivity service used if communication
         *        needs to be processed.
         * @param persistence
         *        Persistence service used to read
         *        data from the db.
         * @param configService
         *        Configuration service if a form
         *        needs to be downloaded
         * @param requiresDownload
         *        true if a Log Form needs to be downloaded.
         */
        public PreviewLogFormHandler(ConnectivityService connectivity, PersistenceService persistence,
                AnymalLogConfigurationService configService, boolean requiresDownload) {

            this.connectivity = connectivity;
            this.persistence = persistence;
            this.configService = configService;
            this.requiresDownload = requiresDownload;
        }

        /** {@inheritDoc}. */
        @Override
        public void onClick(View view) {

            // The preview form is cleared first so the dialog can never show a stale form.
            boolean showEmptyToast = true;
            LogForm logForm = (LogForm) view.getTag();
            SelectLogFormListViewActivity.this.previewForm = null;
            // A form without components is filled before previewing. Online forms are downloaded
            // asynchronously, and that task opens the dialog itself. Offline forms are filled
            // synchronously from the database.
            if (logForm.getComponents().isEmpty()) {
                if (this.requiresDownload) {
                    if (this.connectivity.isTrafficAllowedAndAvailable()) {
                        DownloadLogFormAsynchTask downloadLogFormAsyncTask = 
                                new DownloadLogFormAsynchTask(this.configService, 
                                this.connectivity, logForm, true);
                        downloadLogFormAsyncTask.execute();
                        return;
                    }
                    else {
                        // Show no communication available
                        showEmptyToast = false;
                        SelectLogFormListViewActivity.this.messageHandler.sendMessage(
                                DialogUtil.createShowToastMessage(R.string.noCommunicationAvailable));
                    }
                }
                else {
                    this.persistence.populateLogFormWithComponent(logForm);
                }
            }
            // For the asynchronous download the components are still empty here, so no dialog is
            // opened twice.
            if (!logForm.getComponents().isEmpty()) {
                SelectLogFormListViewActivity.this.previewForm = logForm;
                showDialog(ID_PREVIEW_DIALOG);
            }
        }
    }

    /**
     * Click listener that is executed when the item has been clicked. This will switch the explicit activation
     * state of a log form.
     * 
     */
    private class LogFormViewClickListener implements View.OnClickListener {

        /** Log Form that was clicked. */
        private LogForm logForm = null;

        /** Corresponding check box. */
        private CheckBox logFormActiveView = null;

        /**
         * Class Constructor.
         * 
         * @param logForm
         *        the log form to display
         * @param logFormActiveView
         *        the corresponding check box
         */
        public LogFormViewClickListener(LogForm logForm, CheckBox logFormActiveView) {

            this.logForm = logForm;
            this.logFormActiveView = logFormActiveView;
        }

        /** {@inheritDoc}. */
        @Override
        public void onClick(View view) {

            changeLogFormActiveState(this.logFormActiveView, this.logForm);
        }
    }

    /**
     * Asynchronous task to download the components of a single log form.
     * 
     */
    private class DownloadLogFormAsynchTask extends AsyncTask<Void, Void, LogForm> {

        /** Configuration service used to access the URLs for the REST requests. */
        private AnymalLogConfigurationService configService = null;

        /** Connectivity service used to access the network. */
        private ConnectivityService connectivity = null;

        /** Log Form holding the information to load and to return. */
        private LogForm logForm = null;

        /** True if the selected form needs to be shown in a preview dialog. */
        private boolean isPreviewForm = false;

        /**
         * Class Constructor.
         * 
         * @param configService
         *        Configuration service to read the REST URLS.
         * @param connectivity
         *        Connectivity service used for network calls.
         * @param logForm
         *        Log Form with the current ID and name.
         * @param isPreviewForm
         *        True if the form needs to be displayed in a
         *        preview dialog.
         */
        public DownloadLogFormAsynchTask(AnymalLogConfigurationService configService,
                ConnectivityService connectivity, LogForm logForm, boolean isPreviewForm) {

            this.configService = configService;
            this.connectivity = connectivity;
            this.logForm = logForm;
            this.isPreviewForm = isPreviewForm;
        }

        /** {@inheritDoc}. */
        @Override
        protected LogForm doInBackground(Void... params) {

            CommunicationWorker communicationWorker = new CommunicationWorker();
            // Components are cleared before loading so the result never mixes with components from
            // an earlier load. On failure the task returns null, and onPostExecute then does
            // nothing.
            this.logForm.getComponents().clear();
            boolean success = communicationWorker.loadLogFormComponents(this.configService, this.connectivity,
                    this.logForm);
            if (!success) {
                this.logForm = null;
            }
            return this.logForm;
        }

        /** {@inheritDoc}. */
        @Override
        protected void onPostExecute(LogForm logForm) {

            // A preview download is converted for display and shown, but never stored. Any other
            // download is stored and moved into the offline list.
            if (logForm != null) {
                if (this.isPreviewForm) {
                    transformToDisplayableGuiComponent(logForm);
                    SelectLogFormListViewActivity.this.previewForm = logForm;
                    showDialog(ID_PREVIEW_DIALOG);
                }
                else {
                    storeAndDisplayLoadedForm(logForm);
                }
            }
        }

        /**
         * Stores the display log form and inserts it into the list.
         * 
         * @param logForm
         *        the displayable Log Form
         */
        private void storeAndDisplayLoadedForm(LogForm logForm) {

            boolean update = true;
            if (!SelectLogFormListViewActivity.this.persistenceService.insertLogForm(logForm)) {
                // Storing failed, the lists stay unchanged
                update = false;
            }

            if (update) {
                ArrayList<LogForm> logForms = SelectLogFormListViewActivity.this.logFormList[OfflineLogFormsIndex];
                // If a form with the same id is already stored offline, the new one replaces it at
                // the same position; otherwise it is appended. Example: offline [id 1, id 2],
                // downloading id 2 removes index 1 and inserts at index 1.
                int insertionIndex = logForms.size();
                for (int i = 0; i < logForms.size(); i++) {
                    LogForm storedLogForm = logForms.get(i);
                    if (storedLogForm.getId() == logForm.getId()) {
                        logForms.remove(i);
                        insertionIndex = i;
                        break;
                    }
                }
                logForms.add(insertionIndex, logForm);

                // Remove the log form from the online list
                logForms = SelectLogFormListViewActivity.this.logFormList[OnlineLogFormsIndex];
                // Only the first online entry with this id is removed, since a stored form no
                // longer needs to be offered for download.
                for (int i = 0; i < logForms.size(); i++) {
                    LogForm storedLogForm = logForms.get(i);
                    if (storedLogForm.getId() == logForm.getId()) {
                        logForms.remove(i);
                        break;
                    }
                }
            }
            // Delete the components again because the expandable list
            // keeps the components for all entries
            logForm.getComponents().clear();
            SelectLogFormListViewActivity.this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
        }

        /**
         * Transforms all downloaded GUI components into the simplified displayable components for the dialog.
         * 
         * @param logForm
         *        the currently loaded log form
         */
        private void transformToDisplayableGuiComponent(LogForm logForm) {

            // We transform the components of the form into simplified displayable components.
            ArrayList<GuiComponent> componentList = logForm.getComponents();
            // Walk the list backwards so that removing element i and reinserting its replacement
            // at i never shifts an element still to be visited. Components of an unknown type are
            // dropped and order is kept. Example: [checkbox, other, text] becomes
            // [CheckboxComponent, EditTextComponent].
            for (int i = componentList.size() - 1; i >= 0; i--) {
                GuiComponent guiComponent = componentList.remove(i);
                GuiComponent displayGuiComponent = null;
                String type = guiComponent.getType();
                if ("checkbox".equals(type)) {
                    displayGuiComponent = new CheckboxComponent();
                }
                else if ("checkboxset".equals(type)) {
                    displayGuiComponent = new CheckboxSetComponent();
                }
                else if ("number".equals(type)) {
                    displayGuiComponent = new NumberPickerComponent();
                }
                else if ("text".equals(type)) {
                    displayGuiComponent = new EditTextComponent();
                }
                else if ("dropdown".equals(type)) {
                    displayGuiComponent = new DropDownComponent();
                }
                if (displayGuiComponent != null) {
                    displayGuiComponent.setId(guiComponent.getId());
                    displayGuiComponent.setLabel(guiComponent.getLabel());
                    displayGuiComponent.setType(guiComponent.getType());
                    displayGuiComponent.setOrdernumber(guiComponent.getOrdernumber());
                    displayGuiComponent.getParameters().addAll(guiComponent.getParameters());
                    componentList.add(i, displayGuiComponent);
                }
            }

        }
    }

    /**
     * Asynchronous task to download the list of all online available log forms.
     * 
     */
    private static class LoadLogFormListAsynchTask extends AsyncTask<Void, Void, ArrayList<LogForm>> {

        /** Activity whose lists and handler receive the result. */
        private SelectLogFormListViewActivity owner = null;

        /** Configuration service used to access the URLs for the REST requests. */
        private AnymalLogConfigurationService configService = null;

        /** Connectivity service used to access the network. */
        private ConnectivityService connectivity = null;

        /**
         * Class Constructor.
         * 
         * @param configService
         *        Configuration service to read the REST URLS.
         * @param connectivity
         *        Connectivity service used for network calls.
         */
        public LoadLogFormListAsynchTask(AnymalLogConfigurationService configService,
                ConnectivityService connectivity) {

            this.configService = configService;
            this.connectivity = connectivity;
        }

        /** {@inheritDoc}. */
        @Override
        protected ArrayList<LogForm> doInBackground(Void... arg0) {

            ArrayList<LogForm> onlineForms = new ArrayList<LogForm>();
            // Without traffic an empty list is returned. This method never returns null.
            if (this.connectivity.isTrafficAllowedAndAvailable()) {
                CommunicationWorker communicationWorker = new CommunicationWorker();
                ArrayList<LogForm> logForms = communicationWorker.loadLogFormList(this.configService,
                        this.connectivity);
                onlineForms.addAll(logForms);
            }
            return onlineForms;
        }

        /** {@inheritDoc}. */
        @Override
        protected void onPostExecute(ArrayList<LogForm> availableLogForms) {

            // Keep only the online forms that are not already stored offline in the same version
            ArrayList<LogForm> logForms = this.owner.logFormList[OnlineLogFormsIndex];
            // The online list is rebuilt from scratch on every result. A form is left out only
            // when an offline form has the same id and the same version. Example: offline id 5 v2
            // with online id 5 v2 and id 5 v3 shows only v3.
            logForms.clear();
            if ((availableLogForms != null) && (!availableLogForms.isEmpty())) {
                ArrayList<LogForm> offlineLogForms = this.owner.logFormList[OfflineLogFormsIndex];
                for (LogForm logForm : availableLogForms) {
                    boolean needToAdd = true;
                    for (LogForm offlineLogForm : offlineLogForms) {
                        if ((offlineLogForm.getId() == logForm.getId())
                                && (offlineLogForm.getVersion() == logForm.getVersion())) {
                            needToAdd = false;
                        }
                    }
                    if (needToAdd) {
                        logForms.add(logForm);
                    }
                }
            }
            else {
                // An empty or missing result becomes a single null entry. updateView renders that
                // entry as the warning row.
                logForms.add(null);
            }
            this.owner.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
        }
    }
}
