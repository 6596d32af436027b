/*
 * Loads species lists and guides in the background and wires up the shared controls of a main
 * view: buttons, dialogs, the range seek bar and three slide-in panels. Download runnables run on
 * the BackgroundExecutor and report parsed species, start and finish events and status values as
 * messages to messageHandler. handleMessage applies these to the configuration service and passes
 * them on to every registered SpeciesConfigurationChangedListener. Two Future fields hold the
 * running configuration request and the running offline download, so duplicate requests can be
 * skipped and shutdown can cancel both. Opening one of the taxon filter, load-list or advanced
 * search panels first closes the other two.
 */
package org.gallalio.anymallog.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.soltevo.data.KeyValuePair;
import de.soltevo.gui.FadeOutAnimationListener;
import de.soltevo.interfaces.CallbackListener;
import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.interfaces.SimpleLocationListener;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.LocationEvent;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.BoundingBox;
import de.soltevo.util.BoundingBoxCalculator;
import de.soltevo.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.adapter.LocalListOrGuideAdapter;
import org.gallalio.anymallog.gui.adapter.SimpleCursorWrapper;
import org.gallalio.anymallog.gui.adapter.SpeciesGuideAdapter;
import org.gallalio.anymallog.gui.adapter.SpeciesGuideOnlineAdapter;
import org.gallalio.anymallog.gui.adapter.SpeciesNameAdapter;
import org.gallalio.anymallog.gui.preferences.AnymalLogPreferenceWorker;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.services.BackgroundExecutor;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.services.TaxonService;
import org.gallalio.anymallog.util.DialogUtil;

/**
 * This class is used to handle the common GUI parts for loading species
 * lists, filtering by taxon and the advanced search.
 */
public class BiodiversityWorker extends HandlerThread implements SimpleLocationListener, ServiceProvider.ServiceBase, GallalioActivityInterface {

    /**
     * Implemented by whoever shows the selection dialogs. After a choice, both dialog listeners
     * call resetTaxonFilter and then customStartupFinished on it, in that order.
     */
    public static interface CustomStartupActivity {

        public void resetTaxonFilter();

        public void customStartupFinished();

    }

    /**
     * Callbacks run by the fire methods near the end of the class, which visit listeners from the
     * last registered to the first.
     */
    public interface SpeciesConfigurationChangedListener {

        /**
         * fromInclude is the index of the first species that changed. After a whole configuration
         * is applied it is the list size minus one; after a single append it is the index of the
         * new element.
         */
        public void onSpeciesConfigurationChanged(int fromInclude);

        public void onSpeciesConfigurationUpdated();

        public void onSpeciesConfigurationDownloadStatus(Status status);

    }

    /**
     * Shared parse callback for the download runnables. Parsed species are buffered and written to
     * persistence in batches under the configuration currently being parsed. Every element and
     * every base element is also posted to messageHandler, so the list on screen grows while
     * parsing is still running.
     */
    private abstract class BaseConfigurationDownloadRunnable implements Runnable,
            CallbackListener<SpeciesConfiguration, SpeciesInformation> {

        /**
         * Batch size for writes. For example, on the 25th buffered element, all 25 are stored, the
         * count rises by 25 and a database-changed message is sent.
         */
        private final static int INFORMATION_BUFFER_COUNT = 25;

        protected AnymalLogConfigurationService configService = null;

        protected ConnectivityService connectivity = null;

        protected PersistenceService persistence = null;

        /**
         * Holds species not yet written. It is emptied after each store, so each element is
         * written once.
         */
        private ArrayList<SpeciesInformation> parsedInformation = new ArrayList<>();

        /**
         * Set by newBaseElement. storeParsedInformation reads its uid and language, so buffered
         * species are filed under the configuration that was announced last.
         */
        private SpeciesConfiguration currentConfiguration = null;

        /**
         * Running total of stored species. parsingComplete uses it to decide whether the download
         * produced anything.
         */
        private int numberOfParsedSpecies = 0;

        protected CommunicationWorker communicationWorker = null;

        public BaseConfigurationDownloadRunnable(AnymalLogConfigurationService configService,
                ConnectivityService connectivity,
                PersistenceService persistence) {
            this.configService = configService;
            this.connectivity = connectivity;
            this.persistence = persistence;
            // Each runnable gets its own CommunicationWorker, so runnables do not share
            // communication state.
            this.communicationWorker = new CommunicationWorker();
        }

        @Override
        public void elementParsed(SpeciesInformation parsedElement) {
            // The element is buffered first and flushed once the buffer reaches the batch size. It
            // is then posted to the UI even if it has not yet been stored.
            this.parsedInformation.add(parsedElement);
            if (this.parsedInformation.size() >= INFORMATION_BUFFER_COUNT) {
                storeParsedInformation();
                // Sends message code 14, so listeners get onSpeciesConfigurationUpdated after each
                // stored batch.
                sendDatabaseUpdatedMessage();
            }
            // A null element is dropped by intermediateResultFinished, so only real results reach
            // updateSpeciesList.
            intermediateResultFinished(parsedElement);
        }

        /** Stores the buffered species under currentConfiguration's uid and language, and counts them. */
        private void storeParsedInformation() {
            // Writes to the database under the uid and language of currentConfiguration, not of
            // the element itself.
            this.persistence.addSpeciesInformationToConfiguration(this.parsedInformation,
                    this.currentConfiguration.getConfigurationUid(),
                    this.currentConfiguration.getLanguage());
            this.numberOfParsedSpecies += this.parsedInformation.size();
            this.parsedInformation.clear();
        }

        @Override
        public void baseElementParsed(SpeciesConfiguration parentElement) {
            // Unlike newBaseElement, this neither flushes the buffer nor persists the
            // configuration. It only posts the start message (code 7).
            startElementFinished(parentElement);
        }

        @Override
        public void parsingComplete(SpeciesConfiguration result) {
            // Writes the last partial batch, using the uid and language of the final result rather
            // than currentConfiguration. For example, with 60 species: two batches of 25 are
            // written in elementParsed, and the remaining 10 are written here, giving a total of
            // 60.
            if (this.parsedInformation.size() > 0) {
                this.persistence.addSpeciesInformationToConfiguration(this.parsedInformation,
                        result.getConfigurationUid(),
                        result.getLanguage());
                this.numberOfParsedSpecies += this.parsedInformation.size();
                this.parsedInformation.clear();
            }
            // If nothing was stored, executionFinished reports ConfigDownloadError even when a
            // configuration object came back.
            boolean anySpeciesParsed = this.numberOfParsedSpecies > 0;
            android.util.Log.i(TAG, "Finished parsing of new configuration "
                    + result.getConfiguration()
                    + " with " + this.numberOfParsedSpecies + " species.");
            executionFinished(result, anySpeciesParsed);
        }

        @Override
        public void newBaseElement(SpeciesConfiguration parentElement) {
            // Buffered species of the previous configuration are written before the switch, so
            // they are not filed under the new one. On the first base element there is nothing to
            // flush.
            if (this.currentConfiguration != null && this.parsedInformation.size() > 0) {
                storeParsedInformation();
            }
            this.currentConfiguration = parentElement;
            // The configuration row is written before the start message is posted, so the species
            // stored later in batches belong to a configuration already present in persistence.
            this.persistence.updateConfiguration(parentElement);
            startElementFinished(this.currentConfiguration);
        }

    }

    /**
     * Downloads offline web content for the current settings. Progress goes to the handler given
     * by the caller; only a non-Ok return code is turned into ContentDownloadError on this
     * worker's own handler.
     */
    private class LoadOfflineContentRunnable implements Runnable {

        private AnymalLogConfigurationService configService = null;

        private ConnectivityService connectivity = null;

        private PersistenceService persistence = null;

        private Handler statusMessageHandler = null;

        private CommunicationWorker communicationWorker = null;

        public LoadOfflineContentRunnable(AnymalLogConfigurationService configService,
                PersistenceService persistence,
                ConnectivityService connectivity,
                Handler statusMessageHandler) {
            this.configService = configService;
            this.persistence = persistence;
            this.connectivity = connectivity;
            this.communicationWorker = new CommunicationWorker();
            this.statusMessageHandler = statusMessageHandler;
        }

        @Override
        public void run() {
            // The setting is checked again when the runnable actually runs, not only when
            // doOfflineContentDownload enqueued it. If it is off by then, the runnable does
            // nothing.
            if (this.configService.isLoadingOfflineContent()) {
                AnymalLogPreferenceWorker.ReturnCode returnCode = this.communicationWorker
                        .loadOfflineWebSites(this.configService,
                                this.persistence,
                                this.connectivity,
                                this.statusMessageHandler);
                // Any return code other than Ok is reported with the same single status value.
                if (AnymalLogPreferenceWorker.ReturnCode.Ok != returnCode) {
                    sendStatusMessage(Status.ContentDownloadError);
                }
            }
        }

    }

    /**
     * Downloads one chosen guide, identified by its configuration uid, language and version, using
     * the shared buffering and reporting of the base class.
     */
    private class LoadSpeciesGuideRunnable extends BaseConfigurationDownloadRunnable {

        private String configurationUid;

        private String language;

        private double version;

        public LoadSpeciesGuideRunnable(String configurationUid, String language,
                double version, AnymalLogConfigurationService configService,
                ConnectivityService connectivity,
                PersistenceService persistence) {
            super(configService, connectivity, persistence);
            this.configurationUid = configurationUid;
            this.language = language;
            this.version = version;
        }

        @Override
        public void run() {
            try {
                // The three outcomes: a null communication becomes NoConnectiviy, an unavailable
                // server becomes ServerUnreachable, and otherwise the download starts.
                ServerCommunication communication = ServerCommunicationFactory
                        .createServerCommunication(this.configService,
                                this.connectivity,
                                this.configService.getTemporaryDirectory(),
                                PictureWorker.getPathToPictures());
                if (communication == null) {
                    sendStatusMessage(Status.NoConnectiviy);
                } else if (communication.isAvailable()) {
                    sendStatusMessage(Status.ConfigDownloadStarted);
                    // The runnable passes itself as the parse callback. Afterwards parsingComplete
                    // is called directly with the returned configuration, which flushes the
                    // remaining buffer and sends either the finished message or an error.
                    SpeciesConfiguration config = this.communicationWorker.loadSelectedGuide(this.configurationUid,
                            this.version,
                            this.language,
                            this.configService,
                            this.persistence,
                            this.connectivity,
                            this);
                    parsingComplete(config);
                } else {
                    sendStatusMessage(Status.ServerUnreachable);
                }
            } catch (Exception exc) {
                // Any exception ends the run with ConfigDownloadError. parsingComplete is not
                // reached on this path, so a partly filled buffer is not written.
                android.util.Log.e(TAG, "Failed to load species guide: " + exc.fillInStackTrace());
                sendStatusMessage(Status.ConfigDownloadError);
            }
        }

    }

    /**
     * Downloads the species list for the position that checkAndUpdateConfiguration stored in the
     * configuration service just before enqueueing this runnable.
     */
    private class LoadConfigurationRunnable extends BaseConfigurationDownloadRunnable {

        public LoadConfigurationRunnable(AnymalLogConfigurationService configService,
                ConnectivityService connectivity,
                PersistenceService persistence) {
            super(configService, connectivity, persistence);
        }

        @Override
        public void run() {
            try {
                ServerCommunication communication = ServerCommunicationFactory
                        .createServerCommunication(this.configService,
                                this.connectivity,
                                this.configService.getTemporaryDirectory(),
                                PictureWorker.getPathToPictures());
                if (communication == null) {
                    sendStatusMessage(Status.NoConnectiviy);
                } else if (communication.isAvailable()) {
                    sendStatusMessage(Status.ConfigDownloadStarted);
                    // Unlike the guide loader, this passes the communication object it created on
                    // to the CommunicationWorker.
                    SpeciesConfiguration config = this.communicationWorker
                            .loadSpeciesConfigurationByPosition(this.configService,
                                    this.persistence,
                                    communication,
                                    this);
                    parsingComplete(config);
                } else {
                    sendStatusMessage(Status.ServerUnreachable);
                }
            } catch (Exception exc) {
                android.util.Log.e(TAG, "Failed to load configuration: " + exc.fillInStackTrace());
                sendStatusMessage(Status.ConfigDownloadError);
            }
        }

    }

    /**
     * How doBackgroundDownload picks its target position: the device's current location, or the
     * search coordinates saved in the configuration service.
     */
    public enum ListDownloadOption {

        RealLocation,
        FakeLocation;

    }

    /**
     * Sent with message code 10 and handed to listeners; handleStatusUpdate turns each value into
     * a toast and a progress indicator change.
     */
    public enum Status {
        ConfigDownloadStarted,
        ContentDownloadStarted,
        ConfigDownloadFinished,
        ContentDownloadFinished,
        ConfigDownloadError,
        ContentDownloadError,
        NoConnectiviy,
        ServerUnreachable;

    }

    /**
     * Updates the range label on every move of the bar but saves the radius only when the user
     * lets go.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        private Context context = null;

        private TextView currentRangeView = null;

        private AnymalLogConfigurationService configuration = null;

        public SeekBarChangeListener(Context context, TextView currentRangeView,
                AnymalLogConfigurationService configuration) {
            this.context = context;
            this.currentRangeView = currentRangeView;
            this.configuration = configuration;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromUser) {
            // A value of 0 shows the dynamicRange text; any other value shows the number followed
            // by rangeUnit, so 12 gives "12" plus that unit string.
            this.currentRangeView.setText((newValue > 0)
                    ? (newValue + this.context.getString(R.string.rangeUnit))
                    : this.context.getString(R.string.dynamicRange));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing happens here
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saving only at the end of a drag keeps the configuration service from being written
            // on every step of the bar.
            this.configuration.setSearchRadius(seekBar.getProgress());
        }

    }

    /**
     * Applies a locally stored configuration picked from the list dialog. configurationInfo must
     * hold the entries in the same order as the dialog's item strings.
     */
    private class SelectConfigurationListener implements DialogInterface.OnClickListener {

        private CustomStartupActivity caller = null;

        private AnymalLogConfigurationService configService = null;

        private ArrayList<KeyValuePair<String, String>> configurationInfo = null;

        public SelectConfigurationListener(CustomStartupActivity caller,
                AnymalLogConfigurationService configService,
                ArrayList<KeyValuePair<String, String>> configurationInfo) {
            this.caller = caller;
            this.configService = configService;
            this.configurationInfo = configurationInfo;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int clickedPosition) {
            // The item index maps straight into configurationInfo, because
            // createSelectConfigurationDialog fills both lists in the same loop.
            KeyValuePair<String, String> configurationIdToLanguage = this.configurationInfo.get(clickedPosition);
            this.configService.setConfigurationID(configurationIdToLanguage.getKey());
            // switch the configuration language if the selected one differs
            String configurationLanguage = configurationIdToLanguage.getValue();
            // When the chosen language differs from the current one, language-same-as-application
            // is switched off first, so the explicitly chosen language is kept.
            if (!this.configService.getConfigurationLanguage().equals(configurationLanguage)) {
                this.configService.setConfigurationLanguageSameAsApplication(false);
                this.configService.setConfigurationLanguage(configurationLanguage);
            }
            // No download is started here; the stored species data is applied through the
            // configuration service.
            this.configService.updateSpeciesInformation(true);
            this.caller.resetTaxonFilter();
            // The caller is told about the selection after the configuration ID and language have
            // already been changed.
            this.caller.customStartupFinished();
        }

    }

    /**
     * Starts a download of the guide picked from the server's guide list.
     */
    private class SelectSpeciesGuideListener implements DialogInterface.OnClickListener {

        private CustomStartupActivity caller = null;

        private AnymalLogConfigurationService configService = null;

        private ConnectivityService connectivity = null;

        private SpeciesGuideAdapter adapter = null;

        private PersistenceService persistence = null;

        public SelectSpeciesGuideListener(CustomStartupActivity caller,
                SpeciesGuideAdapter adapter,
                AnymalLogConfigurationService configService,
                ConnectivityService connectivity,
                PersistenceService persistence) {
            this.caller = caller;
            this.adapter = adapter;
            this.configService = configService;
            this.connectivity = connectivity;
            this.persistence = persistence;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int clickedPosition) {
            // The adapter's items are localized entries. The parent configuration is looked up
            // only to obtain the uid that the guide loader needs.
            LocalizedConfiguration localizedconfig = (LocalizedConfiguration) this.adapter.getItem(clickedPosition);
            Configuration config = this.adapter.getParentConfiguration(localizedconfig);
            // The new request replaces the stored Future without checking whether another request
            // is running, unlike checkAndUpdateConfiguration. Storing it lets shutdown cancel it.
            BiodiversityWorker.this.asynchronousRequest = backgroundExecutor
                    .enqueRequest(new LoadSpeciesGuideRunnable(config.getConfigurationUid(),
                                    localizedconfig.getLocale().getLanguage(),
                                    localizedconfig.getVersion(),
                                    this.configService,
                                    this.connectivity,
                                    this.persistence));
            // The caller is told immediately after enqueueing, before the guide has been
            // downloaded.
            this.caller.resetTaxonFilter();
            this.caller.customStartupFinished();
        }

    }

    private static final String TAG = BiodiversityWorker.class.getName();

    private Context parentContext = null;

    /**
     * One slide-in animation is shared by all panels. Each panel has its own slide-out instance,
     * because updateContentAndAnimations attaches a separate listener to each one.
     */
    private Animation fadeInBottom = null;

    private Animation taxonFadeOutBottom = null;

    private Animation loadSpeciesListFadeOutBottom = null;

    private Animation advancedSearchFadeOutBottom = null;

    private Animation menuFadeOutBottom = null;

    /**
     * Central settings store: search radius and filter, positions, configuration ID and language,
     * and the current species configuration.
     */
    private AnymalLogConfigurationService configurationService = null;

    private LocationResolverService gpsLocationService = null;

    private PersistenceService persistenceService = null;

    private TaxonService taxonService = null;

    private BackgroundExecutor backgroundExecutor = null;

    private ConnectivityService connectivityService = null;

    /**
     * Future of the latest configuration or guide download. It is checked before a position-based
     * download is enqueued and cancelled in shutdown.
     */
    private Future<?> asynchronousRequest = null;

    /**
     * Future of the offline content download, managed only by doOfflineContentDownload and
     * shutdown.
     */
    private Future<?> asynchronousDownload = null;

    private Handler messageHandler = null;

    /**
     * Wrapped with synchronizedList, so each add, remove and get is synchronized. The fire methods
     * walk the list by index.
     */
    private List<SpeciesConfigurationChangedListener> callbackListeners = Collections.synchronizedList(
            new ArrayList<SpeciesConfigurationChangedListener>());

    public BiodiversityWorker(Context context,
            AnymalLogConfigurationService configurationService,
            LocationResolverService gpsLocationService,
            PersistenceService persistenceService,
            ConnectivityService connectivityService,
            TaxonService taxonService,
            BackgroundExecutor backgroundExecutor) {
        // Names the thread after the class. Only the name of this HandlerThread is set in the
        // constructor.
        super(BiodiversityWorker.class.getName());
        this.parentContext = context;
        this.configurationService = configurationService;
        this.gpsLocationService = gpsLocationService;
        this.persistenceService = persistenceService;
        this.connectivityService = connectivityService;
        this.backgroundExecutor = backgroundExecutor;
        this.taxonService = taxonService;
        // The four slide-out animations are loaded from the same resource as separate instances,
        // so each can carry the listener for its own panel.
        this.fadeInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
        this.taxonFadeOutBottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
        this.menuFadeOutBottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
        this.loadSpeciesListFadeOutBottom = AnimationUtils.loadAnimation(context,
                R.anim.slide_out_bottom);
        this.advancedSearchFadeOutBottom = AnimationUtils.loadAnimation(context,
                R.anim.slide_out_bottom);

        // A Handler created with no arguments uses the Looper of the thread running this
        // constructor, not this HandlerThread's own, so handleMessage and everything it calls run
        // on that constructing thread.
        this.messageHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 6: // configuration download finished
                        // After a finished download, the configuration is persisted and applied.
                        // An offline content download is then requested with cancelIfRunning set
                        // to true, so a running one is replaced.
                        updateSpeciesConfiguration((SpeciesConfiguration) message.obj, true);
                        // additionally schedule an offline content download
                        doOfflineContentDownload(true, messageHandler);
                        break;
                    case 7: // configuration download started
                        // The start message shows the new configuration without persisting it;
                        // newBaseElement has already written it.
                        updateSpeciesConfiguration((SpeciesConfiguration) message.obj, false);
                        break;
                    case 25: // species information parsed
                        updateSpeciesList((SpeciesInformation) message.obj);
                        break;
                    case 10: // download status
                        fireConfigurationStatus((Status) message.obj);
                        break;
                    case 14: // database changed
                        fireSpeciesConfigurationUpdated();
                        break;
                    default:
                        // Codes not listed above go to the default Handler behaviour.
                        super.handleMessage(message);
                        break;
                }
            }

        };
    }

    /**
     * Required by the service interface; no setup is needed after construction.
     */
    @Override
    public void postInitialize() {
    }

    /**
     * Picks the target position and passes it on to checkAndUpdateConfiguration. When
     * forceDownload is true, the bounding-box comparison with the last position is skipped.
     */
    public void doBackgroundDownload(boolean forceDownload, ListDownloadOption downloadOption) {
        Location targetLocation = null;
        switch (downloadOption) {
            case FakeLocation:
                // The stored search coordinates are wrapped in a Location carrying the GPS
                // provider name, so both options follow the same path.
                targetLocation = new Location(LocationManager.GPS_PROVIDER);
                targetLocation.setLatitude(this.configurationService.getSearchByPositionLatitude());
                targetLocation.setLongitude(this.configurationService.getSearchByPositionLongitude());
                checkAndUpdateConfiguration(targetLocation, forceDownload);
                break;
            case RealLocation:
                targetLocation = this.gpsLocationService.getCurrentLocation();
                // When no fix is available yet, the worker registers for location updates and
                // shows a toast. The later onLocationChanged performs a non-forced check, so the
                // forceDownload value passed here is not carried over.
                if (targetLocation != null) {
                    checkAndUpdateConfiguration(targetLocation, forceDownload);
                } else {
                    this.gpsLocationService.registerLocationListener(this);
                    Toast toast = Toast.makeText(this.parentContext, R.string.noGpsFix, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }
    }

    /**
     * Does nothing while offline content loading is turned off. With cancelIfRunning, a running
     * download is cancelled with interruption and replaced; without it, a new download starts only
     * when none is running. In both cases network traffic must also be allowed and available.
     */
    public void doOfflineContentDownload(boolean cancelIfRunning, Handler statusMessageHandler) {
        if (this.configurationService.isLoadingOfflineContent()) {
            if (cancelIfRunning && this.asynchronousDownload != null && !this.asynchronousDownload.isDone() && !this.asynchronousDownload.isCancelled()) {
                // if we had a running download until now, we cancel it
                this.asynchronousDownload.cancel(true);
                this.asynchronousDownload = null;
            }
            // If traffic is not available, no download is enqueued and no status is sent, so the
            // caller gets no feedback.
            if (this.connectivityService.isTrafficAllowedAndAvailable()
                    && (this.asynchronousDownload == null || this.asynchronousDownload.isDone() || this.asynchronousDownload.isCancelled())) {
                this.asynchronousDownload = backgroundExecutor
                        .enqueRequest(new LoadOfflineContentRunnable(this.configurationService,
                                        this.persistenceService,
                                        this.connectivityService,
                                        statusMessageHandler));
            }
        }

    }

    /**
     * The contains check stops the same listener from being registered twice, which would
     * otherwise make it receive every event twice.
     */
    public void registerListener(SpeciesConfigurationChangedListener listener) {
        if (!this.callbackListeners.contains(listener)) {
            this.callbackListeners.add(listener);
        }
    }

    /**
     * Connects the provider and accuracy text views to the matching location events, so the
     * location service updates them directly.
     */
    public void registerLocationEventListeners(View mainView) {
        TextView providerView = (TextView) mainView.findViewById(R.id.textViewCurrentProvider);
        this.gpsLocationService.registerListener(providerView, LocationEvent.LocationProvider);
        TextView accuracyView = (TextView) mainView.findViewById(R.id.textViewAccuracy);
        this.gpsLocationService.registerListener(accuracyView, LocationEvent.GpsAccuracy);
    }

    /**
     * When the last listener leaves, this worker also stops listening for location updates that
     * doBackgroundDownload may have requested.
     */
    public void deregisterListener(SpeciesConfigurationChangedListener listener) {
        this.callbackListeners.remove(listener);
        if (this.callbackListeners.isEmpty()) {
            this.gpsLocationService.deregesiterLocationListener(this);
        }
    }

    /**
     * Acts as a one-shot listener: it deregisters first, so further fixes do not start further
     * checks, and then runs a non-forced check.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.gpsLocationService.deregesiterLocationListener(this);
        checkAndUpdateConfiguration(location, false);
    }

    /**
     * Cancels both futures with interruption before shutting down the executor, so work that is
     * already running is asked to stop as well as queued work being dropped.
     */
    @Override
    public void shutdown() {
        if (this.asynchronousRequest != null && !this.asynchronousRequest.isDone()) {
            this.asynchronousRequest.cancel(true);
        }
        if (this.asynchronousDownload != null && !this.asynchronousDownload.isDone()) {
            this.asynchronousDownload.cancel(true);
        }
        this.backgroundExecutor.shutdown();
    }

    public int handleSelectionStart(int clickedId) {
        // A return value of ID_NONE means no dialog is to be shown. Choice ID_START_WITH_POSITION starts a forced download
        // with the real location instead.
        int dialogId = ID_NONE;
        // Any ID not listed here falls through the switch and returns ID_NONE.
        switch (clickedId) {
            case ActivityBase.ID_START_WITH_POSITION:
                doBackgroundDownload(true, ListDownloadOption.RealLocation);
                break;
            case ActivityBase.ID_START_WITH_GUIDE:
                dialogId = ID_SELECTGUIDE_DIALOG;
                break;
            case ActivityBase.ID_START_WITH_SELECTEXISTING:
                dialogId = ID_SELECTCONFIGURATION_DIALOG;
                break;
        }
        return dialogId;
    }

    /**
     * Writes the taxon service's catch-all filter to the configuration and checks the
     * radioAnything button, so the saved setting and the view agree.
     */
    public void resetTaxonSelection(View mainView) {
        String anythingFilter = this.taxonService.getAnythingFilter();
        this.configurationService.setGbifSearchFilter(anythingFilter);
        Checkable taxonFilterButton = (Checkable) mainView.findViewById(R.id.radioAnything);
        taxonFilterButton.setChecked(true);
    }

    /**
     * Maps the saved filter back to its button. A null filter selects radioAnything. If the mapped
     * ID is not found in mainView, findViewById returns null and radioAnything is checked instead.
     */
    public void updateTaxonFilter(View mainView) {
        String filter = this.configurationService.getGbifSearchFilter();
        int idToSelect = R.id.radioAnything;
        if (filter != null) {
            idToSelect = this.taxonService.getTaxonButtonForFilter(filter);
        }
        Checkable filterCheckable = (Checkable) mainView.findViewById(idToSelect);
        if (filterCheckable == null) {
            filterCheckable = (Checkable) mainView.findViewById(R.id.radioAnything);
        }
        filterCheckable.setChecked(true);
    }

    /**
     * A null key shows the taxon_all image; otherwise the image comes from the taxon service.
     */
    public void updateTaxonImage(View mainView, String key) {
        ImageView taxonFilterButton = (ImageView) mainView.findViewById(R.id.buttonTaxonFilter);
        int imageToSelect = R.drawable.taxon_all;
        if (key != null) {
            imageToSelect = this.taxonService.getTaxonPictureForKey(key);
        }
        taxonFilterButton.setImageResource(imageToSelect);
    }

    /**
     * Sets up the taxon group, the range bar and the slide-out animations for mainView.
     */
    public void registerSlidingDrawerContent(Context context,
            View mainView,
            AbstractToggleGroup.OnCheckedButtonChangedListener listener) {
        SeekBar rangeSeekBar = (SeekBar) mainView.findViewById(R.id.SeekBarRange);
        TextView currentRange = (TextView) mainView.findViewById(R.id.textViewSelectedRange);

        ToggleGroup taxonGroup = (ToggleGroup) mainView.findViewById(R.id.toggleGroupSearchForSpecies);
        taxonGroup.setOnCheckedChangeListener(listener);

        // After checking the saved taxon button, the listener is called directly with the group's
        // checked ID, so it handles the restored selection at registration time.
        taxonGroup.check(this.taxonService.getCheckedTaxonButton());
        listener.onCheckedButtonChanged(taxonGroup, taxonGroup.getCheckedId());

        // The seek bar's progress is restored here, before its listener is attached below, so the
        // restored value is not saved back to the configuration.
        updateContentAndAnimations(context, mainView);

        rangeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(context,
                currentRange,
                this.configurationService));
    }

    public void registerCommonButtons(final Context context, final View mainView,
            final AnymalLogMessageHandler callbackHandler, final boolean showSelectFromMap) {
        View reloadButton = mainView.findViewById(org.gallalio.anymallog.R.id.linearLayoutSelectNewListButton);
        // The reload button is only shown in expert mode; otherwise it is GONE.
        reloadButton.setVisibility(this.configurationService.isInExpertMode() ? View.VISIBLE : View.GONE);
        reloadButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View view) {
                        toggleLoadListView(mainView, false);
                    }

                });

        View helpButton = mainView.findViewById(org.gallalio.anymallog.R.id.linearLayoutHelpButton);
        helpButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View view) {
                        // Before help is requested, all three panels are closed. The request is
                        // sent to the activity's handler as ShowDialogMessage, with ID_HELP_DIALOG
                        // in arg1.
                        toggleTaxonFilterView(mainView, true);
                        toggleLoadListView(mainView, true);
                        toggleAdvancedSearchView(mainView, true);
                        // request the help activity
                        Message showHelpMessage = new Message();
                        showHelpMessage.arg1 = ID_HELP_DIALOG;
                        showHelpMessage.what = AnymalLogMessageHandler.ShowDialogMessage;
                        callbackHandler.sendMessage(showHelpMessage);
                    }

                });

        View advancedSearchButton = mainView.findViewById(org.gallalio.anymallog.R.id.linearLayoutAdvancedSearchButton);
        advancedSearchButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        toggleAdvancedSearchView(mainView, false);
                    }

                });

        View taxonFilterButton = mainView.findViewById(org.gallalio.anymallog.R.id.linearLayoutTaxonButton);
        taxonFilterButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View view) {
                        toggleTaxonFilterView(mainView, false);
                    }

                });

        View loadSpeciesListWithRealPositionButton = mainView.findViewById(org.gallalio.anymallog.R.id.linearLayouLoadWithCurrent);
        loadSpeciesListWithRealPositionButton.setOnClickListener(
                new View.OnClickListener() {

                    // Forcing only skips the bounding-box test. checkAndUpdateConfiguration still
                    // enqueues nothing while asynchronousRequest is running.
                    public void onClick(View view) {
                        // do not update if we are already in a fetch cycle
                        doBackgroundDownload(true, ListDownloadOption.RealLocation);
                        // toggle the menu
                        toggleLoadListView(mainView, true);
                    }

                });

        View loadSpeciesListWithFakePositionButton = mainView.findViewById(org.gallalio.anymallog.R.id.linearLayouLoadWithFake);
        loadSpeciesListWithFakePositionButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View view) {
                        toggleLoadListView(mainView, true);
                        // The panel is closed first, then the coordinate dialog opens; its OK
                        // button starts a forced FakeLocation download.
                        showSelectLocationDialog(context, callbackHandler, showSelectFromMap);
                    }

                });

        View loadSpeciesGuideButton = mainView.findViewById(R.id.linearLayoutSelectSpeciesGuide);
        loadSpeciesGuideButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Shows the online guide list on the flipper's second page. The adapter is
                        // filled by filter(null), which Android's Filter carries out
                        // asynchronously.
                        ViewFlipper flipper = (ViewFlipper) mainView.findViewById(R.id.viewFlipperSelectSpecies);
                        ListView listView = (ListView) mainView.findViewById(android.R.id.list);
                        ((TextView) mainView.findViewById(R.id.textViewSelectFromListTitle)).setText(R.string.selectSpeciesGuide);
                        SpeciesGuideOnlineAdapter adapter = new SpeciesGuideOnlineAdapter(context,
                                BiodiversityWorker.this.configurationService,
                                BiodiversityWorker.this.connectivityService);
                        listView.setAdapter(adapter);
                        listView
                                .setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                                                // Only rows that are LocaleAndIdView react to a tap.
                                                // The first entry of the language list is used, so
                                                // each listed configuration is expected to have at
                                                // least one localized entry.
                                                if (clickedView instanceof LocaleAndIdView) {
                                                    LocaleAndIdView<Locale, Configuration> infoView = (LocaleAndIdView<Locale, Configuration>) clickedView;
                                                    Configuration config = infoView.getDataId();
                                                    LocalizedConfiguration localizedconfig = config.getLanguageList().get(0);
                                                    // Enqueues directly and replaces the stored Future,
                                                    // the same way as the guide dialog listener.
                                                    BiodiversityWorker.this.asynchronousRequest = BiodiversityWorker.this.backgroundExecutor
                                                            .enqueRequest(
                                                                    new LoadSpeciesGuideRunnable(config.getConfigurationUid(),
                                                                            localizedconfig.getLocale().getLanguage(),
                                                                            localizedconfig.getVersion(),
                                                                            BiodiversityWorker.this.configurationService,
                                                                            BiodiversityWorker.this.connectivityService,
                                                                            BiodiversityWorker.this.persistenceService));
                                                    // After enqueueing, the taxon filter reset is
                                                    // requested, the flipper goes back to its first page
                                                    // and the panel closes.
                                                    callbackHandler.sendEmptyMessage(AnymalLogMessageHandler.ResetTaxonFilterMessage);
                                                    flipper.showPrevious();
                                                    toggleLoadListView(mainView, true);
                                                }
                                            }

                                        });
                        // The page is switched before filtering is started, so the list is visible
                        // while it fills.
                        flipper.showNext();
                        adapter.getFilter().filter(null);
                    }

                });

        View selectLocalListButton = mainView.findViewById(R.id.linearLayoutSelectSpeciesList);
        selectLocalListButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ViewFlipper flipper = (ViewFlipper) mainView.findViewById(R.id.viewFlipperSelectSpecies);
                        ListView listView = (ListView) mainView.findViewById(android.R.id.list);
                        ((TextView) mainView.findViewById(R.id.textViewSelectFromListTitle)).setText(R.string.selectSpeciesList);
                        // Lists configurations already stored on the device. The NAME and LOCALE
                        // columns are bound to the name and language text views of each row.
                        SimpleCursorWrapper cursorWrapper = BiodiversityWorker.this.persistenceService
                                .getAvailableConfigurationsCursorWrapper();
                        String[] from = { "NAME", "LOCALE" };
                        int[] to = { R.id.textViewGuideName, R.id.textViewLanguage };
                        LocalListOrGuideAdapter adapter = new LocalListOrGuideAdapter(context,
                                cursorWrapper,
                                R.layout.locallistorguiderow,
                                BiodiversityWorker.this.configurationService,
                                from,
                                to,
                                "_id",
                                "LOCALE");
                        listView.setAdapter(adapter);
                        listView
                                .setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                                                if (clickedView instanceof LocaleAndIdView) {
                                                    LocaleAndIdView<Locale, String> infoView = (LocaleAndIdView<Locale, String>) clickedView;
                                                    // Applies the stored list without downloading. The
                                                    // language handling matches
                                                    // SelectConfigurationListener.
                                                    BiodiversityWorker.this.configurationService.setConfigurationID(infoView.getDataId());
                                                    String language = infoView.getLocale().getLanguage();
                                                    if (!BiodiversityWorker.this.configurationService.getConfigurationLanguage().equals(language)) {
                                                        BiodiversityWorker.this.configurationService.setConfigurationLanguageSameAsApplication(false);
                                                        BiodiversityWorker.this.configurationService.setConfigurationLanguage(language);
                                                    }
                                                    BiodiversityWorker.this.configurationService.updateSpeciesInformation(true);
                                                    // Listeners get ConfigDownloadFinished directly,
                                                    // without going through messageHandler, so they
                                                    // react as they would after a download.
                                                    fireConfigurationStatus(Status.ConfigDownloadFinished);
                                                    callbackHandler.sendEmptyMessage(AnymalLogMessageHandler.ResetTaxonFilterMessage);
                                                    flipper.showPrevious();
                                                    toggleLoadListView(mainView, true);
                                                }
                                            }

                                        });
                        flipper.showNext();
                    }

                });
    }

    /**
     * The select-all and deselect-all buttons look up the adapter of R.id.listView on each click,
     * so that adapter must be a SpeciesNameAdapter at click time.
     */
    public void registerAdvancedSearchButtons(final View mainView, final AdvancedSearchHelper searchHelper) {

        Button selectAll = (Button) mainView.findViewById(R.id.buttonSelectAll);
        selectAll.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View clickedView) {
                        ListView listView = (ListView) mainView.findViewById(R.id.listView);
                        ((SpeciesNameAdapter) listView.getAdapter()).checkAll(true);
                    }

                });

        Button deselectAll = (Button) mainView.findViewById(R.id.buttonDeselectAll);
        deselectAll.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View clickedView) {
                        ListView listView = (ListView) mainView.findViewById(R.id.listView);
                        ((SpeciesNameAdapter) listView.getAdapter()).checkAll(false);
                    }

                });

        Button buttonAddToCurrentList = (Button) mainView.findViewById(R.id.buttonAddToCurrentList);
        buttonAddToCurrentList.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View clickedView) {
                        // Adding the chosen species to the current list is left entirely to the
                        // search helper.
                        searchHelper.updateListWithSelection();
                    }

                });
    }

    /**
     * Returns whether anything was done. When closeOnly is true and the menu is hidden, it returns
     * false. Closing also closes the taxon and load-list panels and starts the menu's slide-out.
     * Visibility is not changed here; the slide-out animation carries the listener attached in
     * updateContentAndAnimations.
     */
    public boolean toggleMenu(View mainView, boolean closeOnly) {
        boolean toggled = false;
        View menuView = mainView.findViewById(R.id.menuLayout);
        if (menuView.getVisibility() == View.GONE) {
            if (!closeOnly) {
                menuView.startAnimation(this.fadeInBottom);
                menuView.setVisibility(View.VISIBLE);
                toggled = true;
            }
        } else {
            // close the sub views together with the menu
            toggleTaxonFilterView(mainView, true);
            toggleLoadListView(mainView, true);
            menuView.startAnimation(this.menuFadeOutBottom);
            toggled = true;
        }

        return toggled;
    }

    /**
     * Opening first closes the load-list and advanced search panels. Closing starts the slide-out
     * and unchecks the taxon button, so the view with that ID must implement Checkable.
     */
    private boolean toggleTaxonFilterView(View mainView, boolean closeOnly) {
        boolean toggled = false;
        View taxonView = mainView.findViewById(R.id.taxonSearchLayout);
        // Only GONE counts as closed. A panel that is still sliding out and not yet GONE would get
        // another slide-out on the next call.
        if (taxonView.getVisibility() == View.GONE) {
            if (!closeOnly) {
                this.toggleLoadListView(mainView, true);
                this.toggleAdvancedSearchView(mainView, true);
                taxonView.startAnimation(this.fadeInBottom);
                taxonView.setVisibility(View.VISIBLE);
                toggled = true;
            }
        } else {
            // menu was already open
            taxonView.startAnimation(this.taxonFadeOutBottom);
            Checkable taxonFilterButton = (Checkable) mainView.findViewById(R.id.linearLayoutTaxonButton);
            taxonFilterButton.setChecked(false);
            toggled = true;
        }
        return toggled;
    }

    /**
     * Returns the ID of the first visible panel, checked in this order: load list, taxon filter,
     * advanced search. It returns 0 when none is visible. For example, if both the load list and
     * the taxon panel are visible, the load list's ID is returned.
     */
    public int getVisibleToggleableView(View mainView) {
        int toggledId = 0;
        View loadSpeciesListView = mainView.findViewById(R.id.loadSpeciesListLayout);
        if (loadSpeciesListView.getVisibility() == View.VISIBLE) {
            toggledId = R.id.loadSpeciesListLayout;
        } else {
            View taxonView = mainView.findViewById(R.id.taxonSearchLayout);
            if (taxonView.getVisibility() == View.VISIBLE) {
                toggledId = R.id.taxonSearchLayout;
            } else {
                View advancedSearchView = mainView.findViewById(R.id.viewFlipperAdvancedSearch);
                if (advancedSearchView.getVisibility() == View.VISIBLE) {
                    toggledId = R.id.viewFlipperAdvancedSearch;
                }
            }
        }
        return toggledId;
    }

    /**
     * Counterpart of getVisibleToggleableView: 0 restores nothing; any other ID slides that view
     * in and makes it visible.
     */
    public void restoreToggleableView(View mainView, int visibleView) {
        if (visibleView != 0) {
            View toggleableView = mainView.findViewById(visibleView);
            toggleableView.startAnimation(this.fadeInBottom);
            toggleableView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opening closes the taxon and advanced search panels. Closing resets the flipper to child 0,
     * so the next opening starts on the choice page, and unchecks the reload button.
     */
    private boolean toggleLoadListView(View mainView, boolean closeOnly) {
        boolean toggled = false;
        View loadSpeciesListView = mainView.findViewById(R.id.loadSpeciesListLayout);
        int childIndex = 0;
        Animation fadeOutAnimation = this.loadSpeciesListFadeOutBottom;
        if (loadSpeciesListView.getVisibility() == View.GONE) {
            if (!closeOnly) {
                this.toggleTaxonFilterView(mainView, true);
                this.toggleAdvancedSearchView(mainView, true);
                loadSpeciesListView.startAnimation(this.fadeInBottom);
                loadSpeciesListView.setVisibility(View.VISIBLE);
                toggled = true;
            }
        } else {
            // menu was already open
            ((ViewFlipper) mainView.findViewById(R.id.viewFlipperSelectSpecies)).setDisplayedChild(childIndex);
            loadSpeciesListView.startAnimation(fadeOutAnimation);
            Checkable loadSpeciesListButton = (Checkable) mainView.findViewById(R.id.linearLayoutSelectNewListButton);
            loadSpeciesListButton.setChecked(false);
            toggled = true;
        }

        return toggled;
    }

    /**
     * Mirrors the other toggles, but closing it unchecks no button.
     */
    private boolean toggleAdvancedSearchView(View mainView, boolean closeOnly) {
        boolean toggled = false;
        View advancedSearchView = mainView.findViewById(R.id.viewFlipperAdvancedSearch);
        if (advancedSearchView.getVisibility() == View.GONE) {
            if (!closeOnly) {
                this.toggleTaxonFilterView(mainView, true);
                this.toggleLoadListView(mainView, true);
                advancedSearchView.startAnimation(this.fadeInBottom);
                advancedSearchView.setVisibility(View.VISIBLE);
                toggled = true;
            }
        } else {
            // menu was already open
            advancedSearchView.startAnimation(this.advancedSearchFadeOutBottom);
            toggled = true;
        }
        return toggled;
    }

    /**
     * Restores the radius display and binds each slide-out animation to its own panel in mainView.
     * The animations are shared fields, so this must be called with the current mainView before
     * any panel is closed; a later call binds them to the new views.
     */
    public void updateContentAndAnimations(Context context, View mainView) {
        SeekBar rangeSeekBar = (SeekBar) mainView.findViewById(R.id.SeekBarRange);
        TextView currentRange = (TextView) mainView.findViewById(R.id.textViewSelectedRange);
        updateSearchRadius(context, rangeSeekBar, currentRange);
        View taxonView = mainView.findViewById(R.id.taxonSearchLayout);
        this.taxonFadeOutBottom.setAnimationListener(new FadeOutAnimationListener(taxonView));
        View loadSpeciesListView = mainView.findViewById(R.id.loadSpeciesListLayout);
        this.loadSpeciesListFadeOutBottom
                .setAnimationListener(new FadeOutAnimationListener(loadSpeciesListView));
        View advancedSearchView = mainView.findViewById(R.id.viewFlipperAdvancedSearch);
        this.advancedSearchFadeOutBottom
                .setAnimationListener(new FadeOutAnimationListener(advancedSearchView));
        View menuView = mainView.findViewById(R.id.menuLayout);
        this.menuFadeOutBottom.setAnimationListener(new FadeOutAnimationListener(menuView));
    }

    /**
     * Shows a toast for the given status and updates the progress indicator of
     * the caller.
     *
     * @param caller The activity showing the progress indicator
     * @param infomessageHandler The handler that shows the toast messages
     * @param status The status to report
     */
    public void handleStatusUpdate(Activity caller,
            Handler infomessageHandler,
            Status status) {
        // Start events show the toast before turning the spinner on; finish and error events turn
        // the spinner off. NoConnectiviy and ServerUnreachable only show a toast and leave the
        // spinner as it is.
        switch (status) {
            case ConfigDownloadFinished:
                caller.setProgressBarIndeterminateVisibility(false);
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.configDownloadSuccess));
                break;
            case ContentDownloadFinished:
                caller.setProgressBarIndeterminateVisibility(false);
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.offlineContentDownloadSuccess));
                break;
            case ConfigDownloadStarted:
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.configDownloadStarted));
                caller.setProgressBarIndeterminateVisibility(true);
                break;
            case ContentDownloadStarted:
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.offlineContentDownloadStarted));
                caller.setProgressBarIndeterminateVisibility(true);
                break;
            case ConfigDownloadError:
                caller.setProgressBarIndeterminateVisibility(false);
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.configDownloadError));
                break;
            case ContentDownloadError:
                caller.setProgressBarIndeterminateVisibility(false);
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.offlineContentDownloadError));
                break;
            case NoConnectiviy:
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.noConnectivityAvailable));
                break;
            case ServerUnreachable:
                infomessageHandler.sendMessage(DialogUtil.createShowToastMessage(R.string.noServerConnection));
                break;
        }
    }

    /**
     * Returns null when persistence returns no map. An empty map still gives a dialog, just with
     * no items.
     */
    public Dialog createSelectConfigurationDialog(Context context,
            CustomStartupActivity caller,
            boolean cancelable) {
        Dialog dialog = null;

        Map<String, HashMap<String, String>> configurationToLocalesMap = this.persistenceService
                .getAvailableConfigurations();
        if (configurationToLocalesMap != null) {

            // Dialog Creation

            ArrayList<String> configurations = new ArrayList<>();
            // order ID <=> locale
            ArrayList<KeyValuePair<String, String>> configurationInfo = new ArrayList<>();

            // add all to list
            for (String orderId : configurationToLocalesMap.keySet()) {

                // Each pair of configuration and locale becomes one item. For example, an orderId
                // A with de and en names "Birds" gives "Birds [de]" and "Birds [en]" with the
                // pairs (A, de) and (A, en). The order follows the maps' iteration order.
                HashMap<String, String> localeToOrderNameMap = configurationToLocalesMap.get(orderId);

                for (Map.Entry<String, String> localeToName : localeToOrderNameMap.entrySet()) {

                    String locale = localeToName.getKey();
                    // add to strings displayed to the user
                    configurations.add(localeToName.getValue() + " [" + locale + "]");

                    // add to map to match selection
                    configurationInfo.add(new KeyValuePair<>(orderId, locale));
                }
            }

            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.selectConfiguration)
                    .setCancelable(cancelable)
                    .setItems(
                            configurations.toArray(
                                    new String[configurations.size()]),
                            new SelectConfigurationListener(
                                    caller,
                                    this.configurationService,
                                    configurationInfo))
                            .create();
        }
        return dialog;
    }

    /**
     * Asks the server for a list of species guides, the user can select from.
     *
     * @param context The context used to create the dialog
     * @param caller The activity informed when a guide was selected
     * @return the selection dialog, or null if no connection is available or
     * the server returned no guides
     */
    public Dialog createSelectGuideDialog(Context context, CustomStartupActivity caller) {

        // The server request runs synchronously on the thread that calls this method. The dialog
        // is returned only if the server answered with a list.
        Dialog dialog = null;

        // check for Internet connectivity
        if (this.connectivityService.isTrafficAllowedAndAvailable()) {

            CommunicationWorker communicationWorker = new CommunicationWorker();
            // first ask the server which guides are available
            ArrayList<Configuration> configurations = communicationWorker
                    .loadSpeciesGuidesFromServer(this.configurationService, this.connectivityService);

            // check if the server is available
            if (configurations != null) {

                // fill arrays with the same information
                ArrayList<KeyValuePair<String, String>> configurationInfo = new ArrayList<>();
                ArrayList<String> entries = new ArrayList<>();
                for (Configuration configuration : configurations) {

                    // Configurations contain a reference to the LocalizedConfigurations which fill them
                    for (LocalizedConfiguration localizedConfiguration : configuration.getLanguageList()) {
                        String locale = localizedConfiguration.getLocale().getLanguage();
                        entries.add(localizedConfiguration.getOrder()
                                + " [" + locale + "]");
                        // we need the configuration ID and the language to localize both
                        String key = AnymalLogPreferenceWorker.generateSpeciesConfigurationKey(
                                configuration.getConfigurationUid(),
                                localizedConfiguration.getLocale(),
                                localizedConfiguration.getVersion());

                        configurationInfo.add(new KeyValuePair<>(key, locale));
                    }
                }

                // The dialog shows the configurations through this adapter, and the click listener
                // gets the clicked entry back from the same adapter.
                SpeciesGuideAdapter guideAdapter = new SpeciesGuideAdapter(context, configurations);

                // now create our selection dialog
                dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.selectSpeciesGuide)
                        .setCancelable(false)
                        .setAdapter(guideAdapter, new SelectSpeciesGuideListener(caller,
                                        guideAdapter,
                                        this.configurationService,
                                        this.connectivityService,
                                        this.persistenceService))
                                .create();
            }
        } else {
            // if no connection is available, then send a message accordingly
            sendStatusMessage(Status.NoConnectiviy);
        }
        return dialog;
    }

    /**
     * Toggles the given sliding drawer. If the drawer is closed, then it is
     * opened.
     *
     * @param drawer The drawer to toggle
     */
    public static void toggleDrawer(SlidingDrawer drawer) {
        // Opens a closed drawer and closes an open one; no animation is chosen here.
        if (drawer.isOpened()) {
            drawer.close();
        } else {
            drawer.open();
        }
    }

    /**
     * Shows a Dialog to select a position to be set as fake GPS location.
     *
     * @param context The context to use
     * @param callbackHandler The handler asked to show the map
     * @param showSelectFromMap Indicates if selecting from the map is offered
     */
    public void showSelectLocationDialog(final Context context,
            final AnymalLogMessageHandler callbackHandler,
            final boolean showSelectFromMap) {
        // Both fields start with the stored search coordinates as text from Double.toString, so
        // 48.5 shows as "48.5".
        LayoutInflater factory = LayoutInflater.from(context);
        final View dialogView = factory.inflate(R.layout.selectcustompositionlayout, null);
        final EditText latitudeTextField = (EditText) dialogView.findViewById(R.id.editTextLatitude);
        latitudeTextField.setText(Double.toString(this.configurationService.getSearchByPositionLatitude()));
        final EditText longitudeTextField = (EditText) dialogView.findViewById(R.id.editTextLongitude);
        longitudeTextField.setText(Double.toString(this.configurationService.getSearchByPositionLongitude()));
        final Button button = (Button) dialogView.findViewById(R.id.buttonSelectLocationFromMap);
        if (showSelectFromMap) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        final Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.downloadConfigurationForPositionTitle).setCancelable(true)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int id) {
                                // The two fields are checked independently against
                                // LocationPattern. A valid field is saved even when the other is
                                // invalid, but the download only starts when both are valid. For
                                // example, "48.1" and "abc" store the latitude and start nothing.
                                boolean canLoad = true;

                                String newLatitudeValue = latitudeTextField.getText().toString();
                                if (StringUtil.LocationPattern.matcher(newLatitudeValue).matches()) {
                                    double newValueAsDouble = Double.parseDouble(newLatitudeValue);
                                    BiodiversityWorker.this.configurationService.setSearchByPositionLatitude(newValueAsDouble);
                                } else {
                                    canLoad = false;
                                }
                                String newLongitudeValue = longitudeTextField.getText().toString();
                                if (StringUtil.LocationPattern.matcher(newLongitudeValue).matches()) {
                                    double newValueAsDouble = Double
                                            .parseDouble(newLongitudeValue);
                                    BiodiversityWorker.this.configurationService.setSearchByPositionLongitude(newValueAsDouble);
                                } else {
                                    canLoad = false;
                                }
                                if (canLoad) {
                                    // force download
                                    doBackgroundDownload(true, ListDownloadOption.FakeLocation);
                                }
                            }

                        })
                .setNegativeButton(R.string.cancel, null)
                .setIcon(R.drawable.bdb_menu_loadwithselected)
                .setView(dialogView).create();
        // The map button is shown only when showSelectFromMap is set. It closes the dialog and
        // sends StartSelectLocationMessage. The listener is attached after the dialog exists, so
        // it can refer to it.
        button.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View clickedView) {
                        dialog.dismiss();
                        // request the map activity
                        callbackHandler.sendEmptyMessage(AnymalLogMessageHandler.StartSelectLocationMessage);
                    }

                });
        dialog.show();
    }

    /**
     * This method handles the back button on the given {@link SlidingDrawer}.
     * If the given {@link SlidingDrawer} is open, we want to close it.
     *
     * @param drawer The sliding drawer to handle
     * @return <code>true</code> if the drawer was opened and now closed, else
     * <code>false</code>.
     */
    private boolean handleBackOnSlidingDrawer(SlidingDrawer drawer) {
        boolean handled = false;
        if (drawer.isOpened()) {
            drawer.close();
            handled = true;
        }
        return handled;
    }

    /**
     * Handles the back press over the sliding drawer. If the sliding drawer is
     * open, it is closed and the search input is cleared. Otherwise the open
     * sub views are closed one after another.
     *
     * @param mainView The view containing the sliding drawer and sub views
     * @param searchHelper The helper of the advanced search
     * @return <code>true</code> if the back key press was handled, else
     * <code>false</code>.
     */
    public boolean handleBackKeyOnSlidingDrawer(View mainView, AdvancedSearchHelper searchHelper) {
        // Back is handled in this order: open search drawer, taxon panel, species-selection
        // flipper, load-list panel, search helper, advanced search panel. Each step is tried only
        // if the one before handled nothing.
        boolean handled = false;
        ExtendedSlidingDrawer searchDrawer = (ExtendedSlidingDrawer) mainView.findViewById(R.id.slidingDrawerTextSearch);
        handled = handleBackOnSlidingDrawer(searchDrawer);
        if (handled) {
            MultiAutoCompleteTextView searchInputView = (MultiAutoCompleteTextView) mainView
                    .findViewById(R.id.textViewSearchSpecies);
            // Closing the drawer also empties the search input, so it starts blank when reopened.
            searchInputView.getEditableText().clear();
        } else {
            handled = toggleTaxonFilterView(mainView, true);
            if (!handled) {
                ViewFlipper flipper = (ViewFlipper) mainView.findViewById(R.id.viewFlipperSelectSpecies);
                // If the load list shows a later page, back only returns to page 0. For example,
                // on the guide page, the first back returns to the choice page and the second
                // closes the panel.
                if (flipper.getDisplayedChild() != 0) {
                    do {
                        flipper.showPrevious();
                    } while (flipper.getDisplayedChild() > 0);
                    handled = true;
                } else {
                    handled = toggleLoadListView(mainView, true);
                }
            }
            if (!handled) {
                handled = searchHelper.handleOnBackKey();
                if (!handled) {
                    handled = toggleAdvancedSearchView(mainView, true);
                }
            }
        }
        return handled;
    }

    /**
     * Handles an intermediate result {@link SpeciesInformation} of a
     * communication task.
     *
     * @param result The {@link SpeciesInformation} that is parsed
     */
    private void intermediateResultFinished(SpeciesInformation result) {
        // Posts code 25 with the parsed species; updateSpeciesList then appends it on the
        // handler's thread.
        if (result != null) {
            Message message = new Message();
            message.what = 25;
            message.obj = result;
            this.messageHandler.sendMessage(message);
        }
    }

    private void sendDatabaseUpdatedMessage() {
        // Code 14 makes handleMessage call fireSpeciesConfigurationUpdated.
        this.messageHandler.sendEmptyMessage(14);
    }

    /**
     * Handles the parsing of a start element, i.e. a
     * {@link SpeciesConfiguration} was parsed. This method passes the
     * {@link SpeciesConfiguration} on to the message handler.
     *
     * @param startElement The {@link SpeciesConfiguration} that was read
     */
    private void startElementFinished(SpeciesConfiguration startElement) {
        // Code 7 shows the announced configuration without persisting it again.
        if (startElement != null) {
            Message message = new Message();
            message.what = 7;
            message.obj = startElement;
            this.messageHandler.sendMessage(message);
        }
    }

    /**
     * Handles the execution of the communication task and its result. If a
     * {@link SpeciesConfiguration} was read, we show this on the screen,
     * otherwise an error status is sent.
     *
     * @param result The {@link SpeciesConfiguration} that was read
     */
    private void executionFinished(SpeciesConfiguration result, boolean contentParsedAndSaved) {
        // Code 6 is sent only when a result exists and at least one species was stored. Otherwise
        // code 10 carries ConfigDownloadError, even if a result object came back.
        if (result != null && contentParsedAndSaved) {
            Message message = new Message();
            message.what = 6;
            message.obj = result;
            this.messageHandler.sendMessage(message);
        } else {
            Message message = new Message();
            message.what = 10;
            message.obj = Status.ConfigDownloadError;
            this.messageHandler.sendMessage(message);
        }
        // Only a finished request reference is cleared. A still running one, such as a newer
        // request, is kept so it blocks duplicates and can be cancelled on shutdown.
        Future<?> currentRequest = this.asynchronousRequest;
        // When this is reached from run() of a download runnable, that runnable's own Future is
        // not yet done, so the reference stays. Later checks use isDone to treat it as free.
        if (currentRequest != null && currentRequest.isDone()) {
            this.asynchronousRequest = null;
        }
    }

    /**
     * Sets the selected search radius in the GUI.
     *
     * @param context The context to use for accessing the resources.
     * @param rangeSeekBar The {@link SeekBar} that contains the range
     * @param currentRange The text field in which the range is displayed
     */
    private void updateSearchRadius(Context context, SeekBar rangeSeekBar, TextView currentRange) {
        // Uses the same label rule as SeekBarChangeListener, so 0 shows the dynamicRange text.
        int currentRadius = this.configurationService.getSearchRadius();
        rangeSeekBar.setProgress(currentRadius);
        currentRange.setText((currentRadius > 0)
                ? (currentRadius + context.getString(R.string.rangeUnit))
                : (context.getString(R.string.dynamicRange)));
    }

    /**
     * Checks if the position of the supplied {@link Location} has since the
     * last update changed enough to trigger an update and starts the update.
     * The update is only triggered if either the given update was forced or
     * the last position lies outside the bounding box of size 5 around the
     * new position.
     *
     * @param location The newly obtained {@link Location}
     * @param forceDownload Indicates if a download should be enforced no matter
     * if the {@link Location} has changed in the meantime.
     */
    private void checkAndUpdateConfiguration(Location location, boolean forceDownload) {
        // A configuration that is not position-based always needs an update. Even a forced update
        // is not enqueued while asynchronousRequest is still running and neither done nor
        // cancelled.
        SpeciesConfiguration configuration = this.configurationService.getCurrentSpeciesConfiguration();
        boolean updateRequired = true;
        // create the box for the current position and evaluate if we have a
        // new position, which requires an update of the selected configuration
        if (!forceDownload && configuration.isPositionConfiguration()) {
            // The box is built around the new location using the parameter 5; the old position is
            // then tested against it. If it lies inside, nothing is downloaded.
            BoundingBox box = BoundingBoxCalculator.calculateBoundingBox(location.getLatitude(),
                    location.getLongitude(),
                    5);
            Position lastPosition = configuration.getPosition();
            // check if the new position is found within the box defined for the
            // current position
            if (!box.contains(lastPosition.getLatitude(), lastPosition.getLongitude())) {
                updateRequired = true;
            } else {
                updateRequired = false;
            }
        }
        // create a new background task to load the species list together with
        // all data associated with it
        if (updateRequired
                && (this.asynchronousRequest == null || this.asynchronousRequest.isDone() || this.asynchronousRequest
                        .isCancelled())) {
            // The new position is saved before enqueueing; the runnable receives the configuration
            // service that holds it.
            this.configurationService.setLatitudePosition(location.getLatitude());
            this.configurationService.setLongitudePosition(location.getLongitude());
            this.asynchronousRequest = backgroundExecutor.enqueRequest(new LoadConfigurationRunnable(this.configurationService,
                    this.connectivityService,
                    this.persistenceService));
        }
    }

    /**
     * Updates the current species configuration. If requested, the
     * {@link SpeciesConfiguration} is first written via the
     * {@link PersistenceService} to the underlying database. Then the
     * listeners that were set are informed about the change.
     *
     * @param loadedConfig The newly read {@link SpeciesConfiguration}
     * @param persistConfiguration Indicates if the configuration is saved
     */
    private synchronized void updateSpeciesConfiguration(SpeciesConfiguration loadedConfig, boolean persistConfiguration) {
        // A null configuration or one with no species is not applied. When persisting, it is
        // applied only if updateConfiguration returns true. A different uid switches the
        // configuration ID and reloads the species information; the same uid replaces the current
        // configuration object. Listeners get the list size minus one, so 40 species give 39.
        if (loadedConfig != null && loadedConfig.getSpeciesList().size() > 0) {
            // save the newly loaded configuration in the database
            if (persistConfiguration) {
                if (this.persistenceService.updateConfiguration(loadedConfig)) {
                    if (!loadedConfig.getConfigurationUid().equals(
                            this.configurationService.getCurrentSpeciesConfiguration().getConfigurationUid())
                    ) {
                        this.configurationService.setConfigurationID(loadedConfig.getConfigurationUid());
                        this.configurationService.updateSpeciesInformation(false);
                    } else {
                        this.configurationService.setCurrentSpeciesConfiguration(loadedConfig);
                    }
                    fireSpeciesSetChanged(loadedConfig.getSpeciesList().size() - 1);
                }
            } else {
                this.configurationService.setCurrentSpeciesConfiguration(loadedConfig);
                fireSpeciesSetChanged(loadedConfig.getSpeciesList().size() - 1);
            }
        }
        // ConfigDownloadFinished is sent for every persist call, even when the configuration was
        // empty or could not be written.
        if (persistConfiguration) {
            fireConfigurationStatus(Status.ConfigDownloadFinished);
        }
    }

    /**
     * Updates the species list by adding a newly read
     * {@link SpeciesInformation} to the currently selected
     * {@link SpeciesConfiguration}. Then the listeners that were set are
     * informed about the change.
     *
     * @param speciesInfo The newly read {@link SpeciesInformation}
     */
    private synchronized void updateSpeciesList(SpeciesInformation speciesInfo) {
        // Appends to the in-memory list of the current configuration. The index reported is the
        // size before the append, so with 10 species it is 10.
        if (speciesInfo != null) {
            SpeciesConfiguration currentConfig = this.configurationService.getCurrentSpeciesConfiguration();
            ArrayList<SpeciesInformation> infos = currentConfig.getSpeciesList();
            int position = infos.size();
            if (infos.add(speciesInfo)) {
                fireSpeciesSetChanged(position);
            }
        }
    }

    private synchronized void fireSpeciesSetChanged(int fromInclude) {
        // Walking backwards means that a listener removing itself during the callback does not
        // shift the lower indices that are still to be visited.
        for (int counter = this.callbackListeners.size() - 1; counter >= 0; counter--) {
            this.callbackListeners.get(counter).onSpeciesConfigurationChanged(fromInclude);
        }
    }

    private synchronized void fireSpeciesConfigurationUpdated() {
        for (int counter = this.callbackListeners.size() - 1; counter >= 0; counter--) {
            this.callbackListeners.get(counter).onSpeciesConfigurationUpdated();
        }
    }

    private void fireConfigurationStatus(Status status) {
        // Unlike the two fire methods above it, this one is not synchronized on the worker; it
        // relies only on the synchronized list.
        for (int counter = this.callbackListeners.size() - 1; counter >= 0; counter--) {
            this.callbackListeners.get(counter).onSpeciesConfigurationDownloadStatus(status);
        }
    }

    private void sendStatusMessage(Status status) {
        // Used by the background runnables: status is posted as code 10, so listeners receive it
        // on the handler's thread rather than on the executor thread.
        Message message = new Message();
        message.what = 10;
        message.obj = status;
        this.messageHandler.sendMessage(message);
    }

}
