/*
 * Shows an expandable list of species configurations and guides, and opens the species browser for
 * the row the user taps. The rows live in speciesGuideList, an array of lists indexed by the Index
 * constants; the adapter calls updateView back for every row, and the mode (standard or expert)
 * decides how many groups exist and which index holds the guides. At creation
 * LoadGuideListAsynchTask fetches online guides and appends them to the guide group. Tapping a
 * remote guide, or the location row, creates a DownloadNewListOrGuideAsynchTask and shows the
 * progress dialog, whose preparation starts the task; its result comes back through the message
 * handler, which makes it current and starts the browser. Both tasks and the list are handed
 * across rotations through onRetainNonConfigurationInstance, so the work and data outlive the
 * activity instance.
 */
package org.gallalio.anymallog.gui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.soltevo.gui.adapter.ExpandableArrayAdapter;
import de.soltevo.gui.adapter.UpdateViewCallback;
import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.interfaces.SimpleLocationListener;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.LocationResolver;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.BoundingBoxCalculator;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.MathUtil;
import de.soltevo.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TreeSet;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.config.AnymalLogConfigurationServiceImpl;
import org.gallalio.anymallog.config.BaseConfigurationDownloadListener;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DialogUtil;
import org.gallalio.anymallog.util.LanguageUtil;
import org.gallalio.anymallog.xml.CommunicationSerializer;
import org.gallalio.identificationkeys.gui.SelectIdentificationKeyListActivity;

/**
 * This class displays different species configurations and guides that can be selected by the user.
 */
public class SelectSpeciesListOrGuideActivity extends ListActivity implements
        GallalioActivityInterface, UpdateViewCallback, SimpleLocationListener {

    /**
     * Request code given to startActivityForResult for the species browser; onActivityResult
     * handles this code and the map code below the same way.
     */
    static final private int BIODIVERSITY_BROWSER_REQUEST_CODE = 1;
    static final private int BIODIVERSITY_BROWSER_MAP_REQUEST_CODE = 2;

    /**
     * Group positions in speciesGuideList and in the adapter. Standard mode builds only indices 0
     * to 2, where 2 holds the guides; expert mode builds all five, where 2 holds the recently used
     * configuration and 4 the guides. Any code that touches the guide list must pick its index
     * from the current mode, as updateLocalGuidesAfterDownload and LoadGuideListAsynchTask do.
     */
    static final private int IndexClosestConfiguration = 0;
    static final private int IndexFavorites = 1;
    static final private int IndexRecentlyUsedOrLocalGuides = 2;
    static final private int IndexAllSpecies = 3;
    static final private int IndexLocalGuides = 4;

    static private final String TAG = SelectIdentificationKeyListActivity.class.getName();

    /**
     * The pattern shows at most two decimals and drops trailing zeros, so 3.14159 becomes "3.14"
     * and 2.0 becomes "2"; the decimal separator follows the default locale.
     */
    static private DecimalFormat DistanceFormat = new DecimalFormat("#.##");

    /**
     * Rebuilt by initializeAdapter on every onCreate, over the same speciesGuideList when that
     * list was kept across a rotation.
     */
    private ExpandableArrayAdapter adapter = null;
    private AnymalLogMessageHandler messageHandler = null;
    private CustomProgressDialog progressDialog = null;
    /**
     * One list per group. The closest group holds SpeciesConfiguration objects plus an optional
     * trailing null that stands for the "load new list" row; favorites and all-species hold a
     * single null entry, which only gives that group one child row. Built once in
     * initializeAdapter and then handed from one activity instance to the next.
     */
    private ArrayList<?>[] speciesGuideList = null;

    /**
     * Assigned just before showDialog(ID_PROGRESS_DIALOG), because onPrepareDialog reads and
     * starts it; kept across rotations.
     */
    private DownloadNewListOrGuideAsynchTask downloadTask = null;
    /**
     * Created only on the first onCreate and executed there; afterwards the retained instance is
     * reused so the guide list is not fetched twice.
     */
    private LoadGuideListAsynchTask loadGuideListTask = null;

    private ServiceProvider applicationServices = null;
    private PersistenceService persistenceService = null;
    private AnymalLogConfigurationService configurationService = null;
    private ConnectivityService connectivityService = null;
    private LocationResolverService gpsLocationService = null;
    /**
     * Reference point for distances shown in rows and for the movement check in onLocationChanged;
     * replaced only when that check passes.
     */
    private Location lastLocation = null;

    /**
     * Shared by the local guide sort, the TreeSet of online guides and the re-sort after a
     * download, so all guide lists use the same offline-first, rating, name order.
     */
    private SimpleSpeciesConfigurationComparator configurationComparator = new SimpleSpeciesConfigurationComparator();

    /**
     * Layout resources per group, in group index order; the standard array has three entries and
     * the expert array five, matching the size of speciesGuideList built for each mode.
     */
    int[] layoutStandard = { R.layout.recentlyusedconfigurationrow, R.layout.favoritespeciesrow,
            R.layout.speciesguiderow };
    int[] layoutExpert = { R.layout.recentlyusedconfigurationrow, R.layout.favoritespeciesrow,
            R.layout.recentlyusedconfigurationrow, R.layout.recentlyusedconfigurationrow,
            R.layout.speciesguiderow };
    /**
     * Group title string resources, aligned with the group indices in the same way as the layout
     * arrays.
     */
    int[] titlesStandard = { R.string.titleClosestToPosition, R.string.titleFavoritesOnly,
            R.string.titleUserGuides };
    int[] titlesExpert = { R.string.titleClosestToPosition, R.string.titleFavoritesOnly,
            R.string.titleRecentlyUsed, R.string.titleAllLocalSpecies, R.string.titleUserGuides };
    /**
     * Group icon resources, listed in group index order for each mode.
     */
    int[] titleIconsStandard = { R.drawable.selectposition, R.drawable.favorites, R.drawable.lists };
    int[] titleIconsExpert = { R.drawable.lists, R.drawable.favorites, R.drawable.selectposition,
            R.drawable.lists, R.drawable.lists };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create and register or get refernce to service instances
        this.initializeServices();
        // Set transmitted locale / language
        LanguageUtil.setLanguage(this, this.configurationService);
        // Parent onCreate
        super.onCreate(savedInstanceState);
        // Inflate the expandable list view view
        setContentView(R.layout.expandablelistview);

        // Messages from onLocationChanged and from both tasks' onPostExecute arrive here, so every
        // adapter refresh after background work happens in one place.
        this.messageHandler = new AnymalLogMessageHandler(this) {

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                // Message ConfigurationLoadedMessage is sent by the download task with the loaded configuration. It becomes
                // current and, if it is position based, replaces the closest group. Then the
                // browser opens with the taxon filter reset.
                case ConfigurationLoadedMessage:
                    // A downloaded species configuration is available
                    if (message.obj != null) {
                        // The object comes from DownloadNewListOrGuideAsynchTask.onPostExecute,
                        // which only sends this message with a non-null result.
                        SpeciesConfiguration loadedConfiguration = (SpeciesConfiguration) message.obj;
                        // Made current before the browser starts, so the browser opens on the
                        // downloaded configuration.
                        configurationService.setCurrentSpeciesConfiguration(loadedConfiguration);

                        // Guide downloads are not position based and are instead marked offline in
                        // updateLocalGuidesAfterDownload before this message is sent.
                        if (loadedConfiguration.isPositionConfiguration()) {
                            updateClosestConfiguration(loadedConfiguration);
                        }

                        adapter.notifyDataSetChanged();

                        // The filter is reset because a newly downloaded configuration has no
                        // filter state worth keeping.
                        startBiodiversityBrowser(AdapterDisplayMode.Configuration, true);
                    }
                    break;
                // Message AdapterUpdatedMessage comes from location changes and from the finished guide list load.
                // Both only need the rows redrawn.
                case AdapterUpdatedMessage:
                    adapter.notifyDataSetChanged();
                    break;
                // Treated the same as AdapterUpdatedMessage: only the rows are redrawn.
                case DownloadFinishedMessage:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    // Messages not handled here fall through to the base handler.
                    super.handleMessage(message);
                    break;
                }

            }

        };

        // Returns the container built in onRetainNonConfigurationInstance when the activity is
        // recreated after a rotation, and null on a fresh start.
        InstanceStateContainer instanceStateContainer = (InstanceStateContainer) this
                .getLastNonConfigurationInstance();
        if (instanceStateContainer != null) {
            this.downloadTask = instanceStateContainer.getSavedDownloadTask();
            if (this.downloadTask != null) {
                // The retained task still points to the old, destroyed activity; re-pointing it
                // makes onPostExecute use this instance's handler and dialog.
                this.downloadTask.activity = this;
            }
            // The same re-pointing is applied to the guide list task so its onPostExecute messages
            // reach this instance.
            this.loadGuideListTask = instanceStateContainer.getSavedLoadListTask();
            if (this.loadGuideListTask != null) {
                this.loadGuideListTask.activity = this;
            }
            // With the list restored, initializeAdapter skips rebuilding it and the rows keep any
            // guides already appended.
            this.speciesGuideList = instanceStateContainer.getSavedSpeciesGuideList();
        }
        else {
            // Only a fresh start creates the guide list task; it is executed at the end of
            // onCreate.
            this.loadGuideListTask = new LoadGuideListAsynchTask(this.configurationService,
                    this.connectivityService);
        }

        // Services must be initialized first, since this reads the mode, the location and the
        // persistence service; it also must run before the guide task executes, because that
        // task's doInBackground indexes into speciesGuideList.
        this.initializeAdapter();

        ExpandableListView listView = (ExpandableListView) this.findViewById(android.R.id.list);
        listView.setAdapter(this.adapter);

        // Groups can only be expanded after the adapter is set, because the adapter is what
        // creates them.
        this.expandGroups(listView);

        // A retained task is already RUNNING or FINISHED, and calling execute on such an AsyncTask
        // throws an IllegalStateException, so only a PENDING task is started.
        if ((this.loadGuideListTask != null)
                && (this.loadGuideListTask.getStatus() == AsyncTask.Status.PENDING)) {
            this.loadGuideListTask.execute();
        }
    }

    /**
     * Builds the progress dialog once per dialog id; the dialog is reused for later shows until
     * closeDialog removes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // Orientation is locked while the download dialog is shown. closeDialog releases the lock
        // again, so every path that ends the download must go through closeDialog(ID_PROGRESS_DIALOG).
        case ID_PROGRESS_DIALOG:
            // Fix orientation while the download dialog is shown
            this.setRequestedOrientation(this.getResources().getInteger(R.integer.orientation));

            // Kept in a field because onPrepareDialog and the download task's progress listener
            // both need this instance.
            this.progressDialog = new CustomProgressDialog(this, false,
                    R.string.sendingSpeciesListRequest);

            dialog = this.progressDialog;
            break;
        default:
            break;
        }

        // Unknown ids return null.
        return dialog;
    }

    /**
     * Runs every time the progress dialog is shown, including when the activity restores a managed
     * dialog after a rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case ID_PROGRESS_DIALOG:
            // The dialog object may be reused, so it is reset to the first message before each
            // use.
            this.progressDialog.reset(R.string.sendingSpeciesListRequest);

            // The download task must be set before showDialog(ID_PROGRESS_DIALOG) is called, because this switch
            // reads it. A PENDING task gets the listener before execute so no early progress is
            // lost. A RUNNING task (kept across a rotation) is only given the new dialog as its
            // listener. A FINISHED task just completes and closes the new dialog.
            switch (this.downloadTask.getStatus()) {
            case FINISHED:
                // A download that ended while no dialog was attached is reported as complete here.
                this.progressDialog.postOperationFinished(CommunicationMessage.Complete);
                // Closing here also releases the orientation lock set in onCreateDialog.
                this.closeDialog(ID_PROGRESS_DIALOG);
                break;
            case PENDING:
                this.downloadTask.setProgressListener(this.progressDialog);
                // Started only after the listener is attached, so the first progress messages
                // already reach the dialog.
                this.downloadTask.execute();
                break;
            case RUNNING:
                this.downloadTask.setProgressListener(this.progressDialog);
                break;
            }
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The browser result code is ignored; any return from either browser request refreshes the
        // rows.
        switch (requestCode) {
        case BIODIVERSITY_BROWSER_REQUEST_CODE:
        case BIODIVERSITY_BROWSER_MAP_REQUEST_CODE:
            // Update recently used configurations in expert mode
            if (this.adapter != null) {
                // In expert mode the browser may have switched the current configuration, so the
                // recently used group is replaced by it and always holds exactly one entry.
                if (this.configurationService.isInExpertMode()) {
                    @SuppressWarnings("unchecked")
                    ArrayList<SpeciesConfiguration> recentlyUsed = (ArrayList<SpeciesConfiguration>) this.speciesGuideList[IndexRecentlyUsedOrLocalGuides];

                    // The list object is changed in place, because the adapter holds this same
                    // list; notifyDataSetChanged then redraws it.
                    recentlyUsed.clear();
                    recentlyUsed.add(this.configurationService.getCurrentSpeciesConfiguration());
                }

                this.adapter.notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register services if necessary
        if (this.connectivityService != null) {
            // Registration here is paired with deregistration in onPause, so the services only
            // work while the activity is in the foreground.
            this.connectivityService.register();
        }

        if (this.gpsLocationService != null) {
            this.gpsLocationService.registerLocationResolver();
            // onLocationChanged is therefore only called between onResume and onPause.
            this.gpsLocationService.registerLocationListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Deregister services if necessary
        if (this.connectivityService != null) {
            this.connectivityService.deregister();
        }

        if (this.gpsLocationService != null) {
            this.gpsLocationService.deregisterLocationResolver();
            // Undoes the listener registration from onResume so a paused activity gets no location
            // updates.
            this.gpsLocationService.deregesiterLocationListener(this);
        }
    }

    /**
     * Removes the dialog and releases the fixed orientation for the download dialog.
     * 
     * @param dialogId
     */
    protected void closeDialog(int dialogId) {
        if (ID_PROGRESS_DIALOG == dialogId) {
            // SENSOR lets the screen follow the device orientation again.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Removing the dialog, rather than dismissing it, makes the next showDialog call
        // onCreateDialog again and build a new dialog.
        this.removeDialog(dialogId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Both tasks and the list survive the rotation; onCreate of the new instance re-points the
        // tasks to itself.
        return new InstanceStateContainer(
                this.downloadTask, this.loadGuideListTask, this.speciesGuideList);
    }

    /**
     * Dynamic view construction of the different expandable lists.
     * 
     * @param position
     *            The position in the adapter view
     * @param convertView
     *            The current view object
     * @param data
     *            The current data object
     * @param lastElement
     *            True if this view is the last element of the group list
     */
    @Override
    public View updateView(int position, View convertView, Object data, boolean lastElement) {
        // The position is compared to the group index constants; each group gets its own row
        // filler. Favorites and all-species rows ignore the data object, which is the single null
        // placeholder.
        switch (position) {
        case SelectSpeciesListOrGuideActivity.IndexClosestConfiguration:
            // A null last element is the "load new list" indicator added by initializeAdapter or
            // updateClosestConfiguration.
            if (lastElement && (data == null)) {
                // That filler may inflate a different row, so its return value replaces
                // convertView and is what the adapter receives.
                convertView = this.updateLoadNewConfigurationForPositionRow(convertView);
            }
            else {
                this.updateSpeciesConfigurationRow(convertView, (SpeciesConfiguration) data);
            }
            break;
        case SelectSpeciesListOrGuideActivity.IndexFavorites:
            this.updateFavoriteSpeciesRow(convertView);
            break;
        // Index 2 holds the recently used configuration in expert mode and the guides in standard
        // mode, so the mode picks the row type.
        case SelectSpeciesListOrGuideActivity.IndexRecentlyUsedOrLocalGuides:
            if (this.configurationService.isInExpertMode()) {
                this.updateSpeciesConfigurationRow(convertView, (SpeciesConfiguration) data);
            }
            else {
                this.updateSpeciesGuideRow(convertView, (SpeciesConfiguration) data);
            }

            break;
        case SelectSpeciesListOrGuideActivity.IndexAllSpecies:
            this.updateAllLocalSpeciesRow(convertView);
            break;
        case SelectSpeciesListOrGuideActivity.IndexLocalGuides:
            this.updateSpeciesGuideRow(convertView, (SpeciesConfiguration) data);
            break;
        }

        return convertView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.soltevo.interfaces.SimpleLocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        // Stays 0 when there is no previous location, in which case the lastLocation check below
        // triggers the update.
        int locationDistance = 0;

        if (this.lastLocation != null) {
            double distance = BoundingBoxCalculator.getDistance(this.lastLocation.getLatitude(),
                    this.lastLocation.getLongitude(), newLocation.getLatitude(),
                    newLocation.getLongitude());
            // Rounding up means a distance of 1.2 gives 2 and triggers an update, while 0.9 or
            // exactly 1.0 gives 1 and does not.
            locationDistance = (int) Math.ceil(distance);
        }

        // Send an update if there was no location before or the new one is far enough away
        if (((locationDistance > 1) || (this.lastLocation == null))) {
            // The stored point only moves when an update triggers, so later fixes are measured
            // against it rather than against the previous fix; several small moves add up until
            // one exceeds the threshold.
            this.lastLocation = newLocation;
            // Only redraws rows with the new location and distances; the closest configuration
            // group is not recomputed here.
            this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
        }
    }

    /**
     * Initializes all needed services.
     */
    private void initializeServices() {
        // Create services or get reference to them
        this.applicationServices = ServiceProvider.getServiceProvider();
        // Create services or get reference to them
        this.persistenceService = this.applicationServices.getService(PersistenceService.class);
        if (this.persistenceService == null) {
            this.persistenceService = new PersistenceServiceImpl(this);
            this.applicationServices.registerService(PersistenceService.class,
                    this.persistenceService);
        }

        // Create services or get reference to them
        this.configurationService = this.applicationServices
                .getService(AnymalLogConfigurationService.class);
        if (this.configurationService == null) {
            this.configurationService = new AnymalLogConfigurationServiceImpl(this);
            this.applicationServices.registerService(AnymalLogConfigurationService.class,
                    this.configurationService);
        }

        // Create connectivity service
        this.connectivityService = this.applicationServices.getService(ConnectivityService.class);
        if (this.connectivityService == null) {
            this.connectivityService = new ConnectivityServiceImpl(this, this.configurationService);
            this.applicationServices.registerService(ConnectivityService.class,
                    this.connectivityService);
        }

        // Create GPS service
        this.gpsLocationService = this.applicationServices.getService(LocationResolverService.class);
        if (this.gpsLocationService == null) {
            this.gpsLocationService = new LocationResolver(this, this.connectivityService);
            // postInitialize runs only for a newly created resolver, before it is registered for
            // others to use.
            this.gpsLocationService.postInitialize();
            this.applicationServices.registerService(LocationResolverService.class,
                    this.gpsLocationService);
        }
    }

    /**
     * Updates the list of closest configurations with the current selected configuration and an indicator for loading a new list if the distance
     * between selected configuration and current position is over one, or always in expert mode.
     * 
     * @param closestConfigurationList
     * 
     * @param configuration
     * @param location
     */
    private void updateClosestConfiguration(
            ArrayList<SpeciesConfiguration> closestConfigurationList,
            SpeciesConfiguration configuration, Location location) {
        closestConfigurationList.clear();
        // The configuration's position is read below whenever a location is known, so callers pass
        // a configuration that has one.
        closestConfigurationList.add(configuration);

        // Without a location no indicator is added, because no distance can be measured.
        if (location != null) {
            Position configurationPosition = configuration.getPosition();
            double distanceToExisting = BoundingBoxCalculator.getDistance(location.getLatitude(),
                    location.getLongitude(), configurationPosition.getLatitude(),
                    configurationPosition.getLongitude());

            // For example a distance of 0.4 rounds up to 1 and adds no indicator in standard mode,
            // while 1.3 rounds up to 2 and adds it; expert mode always adds it when a location is
            // known.
            if ((Math.ceil(distanceToExisting) > 1)
                    || this.configurationService.isInExpertMode()) {
                // Display indicator for loading a new configuration
                closestConfigurationList.add(null);
            }
        }
    }

    /**
     * Updates the list of closest configurations with the current selected configuration using the current or last location.
     * 
     * @param configuration
     */
    @SuppressWarnings("unchecked")
    private void updateClosestConfiguration(SpeciesConfiguration configuration) {
        // Get current or last location here
        Location location = this.gpsLocationService.getCurrentOrLastLocation();

        // Fills the existing closest group list rather than replacing it, so the adapter sees the
        // change.
        this.updateClosestConfiguration((ArrayList<SpeciesConfiguration>) this.speciesGuideList[IndexClosestConfiguration],
                configuration, location);
    }

    /**
     * Initializes the adapter given to parent expandable list view depending on mode of operation (standard or expert mode)
     */
    private void initializeAdapter() {
        // The mode selects the layout and title arrays, whose lengths match the number of groups
        // built below.
        int[] layout;
        int[] titles;

        if (this.configurationService.isInExpertMode()) {
            layout = this.layoutExpert;
            titles = this.titlesExpert;
            int[] titleIconsExpert = this.titleIconsExpert;
        }
        else {
            layout = this.layoutStandard;
            titles = this.titlesStandard;
            int[] titleIconsStandard = this.titleIconsStandard;
        }

        // Initialize list data for currently selected configuration
        if (this.speciesGuideList == null) {
            ArrayList<SpeciesConfiguration> closestConfigurationList = new ArrayList<SpeciesConfiguration>();

            // Seeding lastLocation here lets the first rows show distances before any location
            // update arrives.
            this.lastLocation = this.gpsLocationService.getCurrentOrLastLocation();

            boolean addLoadNewConfigindicator = true;
            if (this.lastLocation != null) {
                // Note the longitude, latitude order of this call; the last argument asks for at
                // most one result.
                Collection<SpeciesConfiguration> closestConfigurations = this.persistenceService
                        .getClosestConfigurationsForLocation(lastLocation.getLongitude(),
                                lastLocation.getLatitude(),
                                this.configurationService.getConfigurationLanguage(), 1);

                // Only exactly one result is used; zero results leave the indicator flag set and
                // fall through to the fallback below.
                if (closestConfigurations.size() == 1) {
                    closestConfigurationList.addAll(closestConfigurations);
                    SpeciesConfiguration configuration = closestConfigurationList.get(0);
                    this.updateClosestConfiguration(closestConfigurationList, configuration,
                            lastLocation);
                    // The indicator decision was already made by updateClosestConfiguration from
                    // the distance.
                    addLoadNewConfigindicator = false;
                }
            }

            // Reached with no location or no stored nearby configuration. Standard mode then shows
            // the current configuration followed by the indicator; expert mode shows the indicator
            // only, because the current configuration already appears in the recently used group.
            if (addLoadNewConfigindicator) {
                if (!this.configurationService.isInExpertMode()) {
                    // Display the last selected configuration
                    closestConfigurationList.add(this.configurationService
                            .getCurrentSpeciesConfiguration());
                }
                // Display indicator for loading a new configuration
                closestConfigurationList.add(null);
            }

            ArrayList<SpeciesConfiguration> localGuides = this.persistenceService.getSpeciesGuides(
                    this.configurationService.getConfigurationLanguage(), 0);
            // Sorting offline-first keeps locally stored guides at the top before online guides
            // are appended by the guide list task.
            Collections.sort(localGuides, this.configurationComparator);

            // A list with one null element gives a group exactly one child row; it is shared by
            // the favorites and all-species groups.
            ArrayList<String> singleEntryList = new ArrayList<String>();
            singleEntryList.add(null);

            if (this.configurationService.isInExpertMode()) {
                ArrayList<SpeciesConfiguration> recentlyUsedConfig = new ArrayList<SpeciesConfiguration>();
                recentlyUsedConfig.add(this.configurationService.getCurrentSpeciesConfiguration());
                // Five groups in expert mode, matching the five-entry layout and title arrays.
                this.speciesGuideList = new ArrayList<?>[5];
                this.speciesGuideList[IndexClosestConfiguration] = closestConfigurationList;
                this.speciesGuideList[IndexFavorites] = singleEntryList;
                this.speciesGuideList[IndexRecentlyUsedOrLocalGuides] = recentlyUsedConfig;
                this.speciesGuideList[IndexAllSpecies] = singleEntryList;
                this.speciesGuideList[IndexLocalGuides] = localGuides;
            }
            else {
                // Standard mode has no recently used and all species groups
                this.speciesGuideList = new ArrayList<?>[3];
                this.speciesGuideList[IndexClosestConfiguration] = closestConfigurationList;
                this.speciesGuideList[IndexFavorites] = singleEntryList;
                this.speciesGuideList[IndexRecentlyUsedOrLocalGuides] = localGuides;
            }
        }

        // The adapter gets this activity as its UpdateViewCallback, so every row is filled by
        // updateView.
        this.adapter = new ExpandableArrayAdapter(this, this.speciesGuideList, layout, titles, this);
    }

    /**
     * Opens the closest and favorites groups, and in expert mode also recently used and
     * all-species; the guide group (index 2 in standard mode, 4 in expert mode) starts collapsed.
     */
    private void expandGroups(ExpandableListView listView) {
        listView.expandGroup(IndexClosestConfiguration);
        listView.expandGroup(IndexFavorites);

        if (this.configurationService.isInExpertMode()) {
            listView.expandGroup(IndexRecentlyUsedOrLocalGuides);
            listView.expandGroup(IndexAllSpecies);
        }
    }

    /**
     * Starts BiodiversityBrowser in the specified mode.
     * 
     * @param displayMode
     * @param resetTaxonFilter
     */
    private void startBiodiversityBrowser(AdapterDisplayMode displayMode, boolean resetTaxonFilter) {
        // Starts the browser in the given display mode, optionally clearing its taxon filter.
        Intent toStart = new Intent(this, BiodiversityBrowser.class);
        // The display mode is sent as its toString text, so the browser must convert it back.
        toStart.putExtra("ADAPTER_DISPLAY_MODE", displayMode.toString());
        toStart.putExtra("RESET_TAXON_FILTER", resetTaxonFilter);
        // Both browser starts use the same request code, so returning from the browser always runs
        // the refresh in onActivityResult.
        this.startActivityForResult(toStart, BIODIVERSITY_BROWSER_REQUEST_CODE);
    }

    /**
     * Updates a species configuration row with data retrieved from the current species configuration.
     * 
     * @param convertView
     * @param configuration
     */
    private void updateSpeciesConfigurationRow(View convertView,
            SpeciesConfiguration configuration) {
        TextView titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
        TextView numberOfSpeciesView = (TextView) convertView
                .findViewById(R.id.textViewNumberOfSpecies);
        TextView locationLabelView = (TextView) convertView.findViewById(R.id.textViewLocationLabel);
        TextView locationView = (TextView) convertView.findViewById(R.id.textViewLocation);

        TextView distanceView = (TextView) convertView
                .findViewById(R.id.textViewDistanceFromCurrent);
        TextView distanceViewLabel = (TextView) convertView
                .findViewById(R.id.textViewDistanceFromCurrentLabel);
        TextView distanceViewUnit = (TextView) convertView
                .findViewById(R.id.textViewDistanceFromCurrentUnit);

        View startView = convertView.findViewById(R.id.linearLayoutDownloadOrStart);

        // Position based rows prefer the server's nearby name; otherwise the stored name is used,
        // unless it lacks "@", in which case a title is built from the localSpeciesList string and
        // the normalized position.
        if (configuration.isPositionConfiguration()) {
            // Get the nenarby name supplied by species server
            String nearbyName = configuration.getNearbyName();
            if ((nearbyName != null) && (nearbyName.length() > 0)) {
                titleView.setText(nearbyName);
            }
            else {
                String configurationName = configuration.getConfiguration();
                if (!configurationName.contains("@")) {
                    String nameBase = this.getString(R.string.localSpeciesList);
                    configurationName = nameBase
                            + StringUtil.createNormalizedLocationString(configuration.getPosition()
                                    .getLongitude(), configuration.getPosition().getLatitude());
                }
                titleView.setText(configurationName);
            }
        }
        else {
            titleView.setText(configuration.getConfiguration());
        }

        // The count is queried from the persistence service each time the row is bound.
        int numberOfSpecies = this.persistenceService.getNumberOfSpecies(configuration);

        numberOfSpeciesView.setText(Integer.toString(numberOfSpecies) + " ");

        // Distance views are hidden first so a recycled row never shows a stale distance; they are
        // shown again only for a position based configuration with a known location.
        distanceView.setVisibility(View.GONE);
        distanceViewLabel.setVisibility(View.GONE);
        distanceViewUnit.setVisibility(View.GONE);

        if (configuration.isPositionConfiguration()) {
            locationLabelView.setVisibility(View.VISIBLE);
            locationView.setVisibility(View.VISIBLE);

            Position position = configuration.getPosition();
            String locationText = StringUtil.createNormalizedLocationString(
                    position.getLongitude(), position.getLatitude());
            locationView.setText(locationText);

            if (this.lastLocation != null) {
                if (configuration.isPositionConfiguration()) {
                    distanceView.setVisibility(View.VISIBLE);
                    distanceViewLabel.setVisibility(View.VISIBLE);
                    distanceViewUnit.setVisibility(View.VISIBLE);

                    Position configurationPosition = configuration.getPosition();
                    // getDistance takes latitude before longitude, unlike the location string
                    // helper above, which takes longitude first.
                    double distanceToExisting = BoundingBoxCalculator.getDistance(
                            lastLocation.getLatitude(), lastLocation.getLongitude(),
                            configurationPosition.getLatitude(),
                            configurationPosition.getLongitude());

                    // Formatted with DistanceFormat, for example 12.3456 becomes "12.35".
                    String formattedDistance = DistanceFormat.format(distanceToExisting);

                    distanceView.setText(formattedDistance);
                }
            }
        }
        else {
            locationLabelView.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
        }

        // The same listener is put on the start area and the whole row, so a tap on either one
        // selects the configuration.
        SpeciesConfigurationRowClickedListener onClickListener = new SpeciesConfigurationRowClickedListener(
                configuration, AdapterDisplayMode.Configuration);

        startView.setOnClickListener(onClickListener);
        convertView.setOnClickListener(onClickListener);
    }

    /**
     * Updates load a new configuration for nearby species row.
     * 
     * @param convertView
     * @return The row view, newly inflated if needed
     */
    private View updateLoadNewConfigurationForPositionRow(View convertView) {
        if (this.connectivityService.isTrafficAllowedAndAvailable()) {
            // A row is inflated from this layout whenever the view's id differs from the layout
            // id; the new view is returned so the adapter uses it.
            if (convertView.getId() != R.layout.loadlistwithcurrentlocationrow) {
                LayoutInflater inflater = LayoutInflater.from(SelectSpeciesListOrGuideActivity.this);
                convertView = inflater.inflate(R.layout.loadlistwithcurrentlocationrow, null);
            }

            TextView titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
            TextView locationView = (TextView) convertView
                    .findViewById(R.id.textViewCurrentPosition);
            View accuracyLabelView = convertView
                    .findViewById(R.id.textViewLocationAccuracyLabel);
            TextView accuracyView = (TextView) convertView.findViewById(R.id.textViewAccuracy);
            View providerLabelView = convertView
                    .findViewById(R.id.textViewLocationProviderLabel);
            TextView providerView = (TextView) convertView.findViewById(R.id.textViewCurrentProvider);
            TextView locationUpdatTimeViewLabel = (TextView) convertView
                    .findViewById(R.id.textViewTimeOfLocationLabel);
            TextView locationUpdatTimeView = (TextView) convertView
                    .findViewById(R.id.textViewTimeOfLocation);

            ImageView loadNewListImageView = (ImageView) convertView
                    .findViewById(R.id.imageViewDownloadOrStart);

            // Without a known location the accuracy, provider and time fields are hidden and the
            // row becomes a warning without a click action.
            if (this.lastLocation != null) {
                String locationText = StringUtil.createShortNormalizedLocationString(
                        this.lastLocation.getLongitude(), this.lastLocation.getLatitude());

                accuracyLabelView.setVisibility(View.VISIBLE);
                accuracyView.setVisibility(View.VISIBLE);

                providerLabelView.setVisibility(View.VISIBLE);
                providerView.setVisibility(View.VISIBLE);

                locationUpdatTimeViewLabel.setVisibility(View.VISIBLE);
                locationUpdatTimeView.setVisibility(View.VISIBLE);

                loadNewListImageView.setImageResource(R.drawable.selectposition);
                titleView.setText(R.string.loadListForCurrentLocation);
                locationView.setText(locationText);
                // Accuracy is rounded to whole meters, for example 12.6 becomes "13 m";
                // String.format uses the default locale.
                accuracyView.setText(String.format("%.0f m", lastLocation.getAccuracy()));
                providerView.setText(this.lastLocation.getProvider());

                GregorianCalendar calendar = new GregorianCalendar();
                // Location time is in milliseconds since the epoch, converted through the calendar
                // into a Date for the formatter.
                calendar.setTimeInMillis(this.lastLocation.getTime());
                locationUpdatTimeView.setText(DateAndTimeUtil.DateAndTimeFormat.format(calendar
                        .getTime()));

                // A click creates a new location based download task before showing dialog ID_PROGRESS_DIALOG.
                // onPrepareDialog then starts it.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The constructor without a configuration makes the task request a list
                        // for the current location.
                        downloadTask = new DownloadNewListOrGuideAsynchTask(configurationService,
                                connectivityService, persistenceService, gpsLocationService);
                        showDialog(ID_PROGRESS_DIALOG);
                    }
                });
            }
            else {
                accuracyLabelView.setVisibility(View.GONE);
                accuracyView.setVisibility(View.GONE);

                providerLabelView.setVisibility(View.GONE);
                providerView.setVisibility(View.GONE);

                locationUpdatTimeViewLabel.setVisibility(View.GONE);
                locationUpdatTimeView.setVisibility(View.GONE);

                titleView.setText(R.string.noLocationAvailable);
                loadNewListImageView.setImageResource(R.drawable.warning);
                locationView.setText(R.string.unknown);
                // Clears any listener left on a recycled row, so tapping it does nothing while no
                // location is known.
                convertView.setOnClickListener(null);
            }
        }
        else {
            // The same id check decides whether the warning layout must be inflated.
            if (convertView.getId() != R.layout.warningrow) {
                LayoutInflater inflater = LayoutInflater.from(SelectSpeciesListOrGuideActivity.this);
                convertView = inflater.inflate(R.layout.warningrow, null);
            }
        }

        return convertView;
    }

    /**
     * Updates the view for favorite species.
     * 
     * @param convertView
     */
    private void updateFavoriteSpeciesRow(View convertView) {
        TextView numberOfSpeciesView = (TextView) convertView
                .findViewById(R.id.textViewNumberOfSpecies);

        int numberOfSpecies = this.persistenceService
                .getNumberOfFavoriteSpecies(this.configurationService.getConfigurationLanguage());

        numberOfSpeciesView.setText(Integer.toString(numberOfSpecies) + " ");

        View startView = convertView.findViewById(R.id.linearLayoutDownloadOrStart);

        ImageView startImage = (ImageView) convertView.findViewById(R.id.imageViewDownloadOrStart);
        // Show the empty icon if there are no favorites yet
        startImage
                .setImageResource((numberOfSpecies == 0) ? R.drawable.favorites_empty
                        : R.drawable.favorites);

        // No configuration is passed, so the click keeps the current configuration and always
        // resets the taxon filter.
        SpeciesConfigurationRowClickedListener onClickListener = new SpeciesConfigurationRowClickedListener(
                AdapterDisplayMode.Favorite);

        startView.setOnClickListener(onClickListener);
        convertView.setOnClickListener(onClickListener);
    }

    /**
     * Updates view for all local species.
     * 
     * @param convertView
     */
    private void updateAllLocalSpeciesRow(View convertView) {
        TextView titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
        TextView numberOfSpeciesView = (TextView) convertView
                .findViewById(R.id.textViewNumberOfSpecies);
        TextView locationLabelView = (TextView) convertView.findViewById(R.id.textViewLocationLabel);
        TextView locationView = (TextView) convertView.findViewById(R.id.textViewLocation);

        TextView distanceView = (TextView) convertView
                .findViewById(R.id.textViewDistanceFromCurrent);
        TextView distanceViewLabel = (TextView) convertView
                .findViewById(R.id.textViewDistanceFromCurrentLabel);
        TextView distanceViewUnit = (TextView) convertView
                .findViewById(R.id.textViewDistanceFromCurrentUnit);

        // These views exist in the reused row layout but have no meaning for this row, so they are
        // hidden.
        distanceView.setVisibility(View.GONE);
        distanceViewLabel.setVisibility(View.GONE);
        distanceViewUnit.setVisibility(View.GONE);

        titleView.setText(R.string.allLocalSpecies);

        int numberOfSpecies = this.persistenceService.getNumberOfSpecies(this.configurationService
                .getConfigurationLanguage());
        numberOfSpeciesView.setText(Integer.toString(numberOfSpecies) + " ");

        View startView = convertView.findViewById(R.id.linearLayoutDownloadOrStart);

        locationLabelView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);

        // Like the favorites row, no configuration is given, so the current one stays selected and
        // the filter is reset.
        SpeciesConfigurationRowClickedListener onClickListener = new SpeciesConfigurationRowClickedListener(
                AdapterDisplayMode.AllSpecies);

        startView.setOnClickListener(onClickListener);
        convertView.setOnClickListener(onClickListener);
    }

    /**
     * Updates row for a species configuration as a guide.
     * 
     * @param convertView
     * @param configuration
     */
    private void updateSpeciesGuideRow(View convertView, SpeciesConfiguration configuration) {
        TextView titleView = (TextView) convertView.findViewById(R.id.textViewTitle);

        View startView = convertView.findViewById(R.id.linearLayoutDownloadOrStart);

        TextView language = (TextView) convertView.findViewById(R.id.textViewLanguage);
        TextView numberOfSpeciesView = (TextView) convertView
                .findViewById(R.id.textViewNumberOfSpecies);
        TextView numberOfSpeciesViewLabel = (TextView) convertView
                .findViewById(R.id.textViewSpecies);
        RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);

        ImageView onlineOfflineStatusView = (ImageView) convertView
                .findViewById(R.id.imageViewOnlineOfflineStatus);

        if (configuration.isAvailableOffline()) {
            // Configuration is available offline, so it's local

            numberOfSpeciesView.setVisibility(View.VISIBLE);
            numberOfSpeciesViewLabel.setVisibility(View.VISIBLE);

            onlineOfflineStatusView.setImageResource(R.drawable.offline);

            // Zero is read as "not yet counted": the count is queried once and stored on the
            // object. A guide that really has no species is therefore queried again on every bind.
            int numberOfSpecies = configuration.getNumberOfSpecies();
            if (numberOfSpecies == 0) {
                numberOfSpecies = this.persistenceService.getNumberOfSpecies(configuration);
                // Set values so that we don't have to do db queries later
                configuration.setNumberOfSpecies(numberOfSpecies);
            }

            numberOfSpeciesView.setText(Integer.toString(numberOfSpecies) + " ");

            SpeciesConfigurationRowClickedListener clickListener = new SpeciesConfigurationRowClickedListener(
                    configuration, AdapterDisplayMode.Configuration);

            startView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
        }
        else {
            // Remote configuration, start download on click

            numberOfSpeciesView.setVisibility(View.GONE);
            numberOfSpeciesViewLabel.setVisibility(View.GONE);

            onlineOfflineStatusView.setImageResource(R.drawable.online);

            // A tap downloads the guide, after which updateLocalGuidesAfterDownload marks it
            // offline so the next bind takes the offline branch.
            DownloadSpeciesConfigurationRowClickedListener clickListener = new DownloadSpeciesConfigurationRowClickedListener(
                    configuration);

            startView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);

        }

        titleView.setText(configuration.getConfiguration());
        // The language code becomes a name in the device language, for example "de" shows as
        // "German" on an English device.
        language.setText(new Locale(configuration.getLanguage()).getDisplayLanguage());

        ratingBar.setRating(configuration.getRating());
    }

    /**
     * This updates the local guides list after a configuration download has finished.
     * 
     * @param loadedConfiguration
     */
    @SuppressWarnings("unchecked")
    private void updateLocalGuidesAfterDownload(SpeciesConfiguration loadedConfiguration) {
        // Get the guides list at the position used by the current mode
        ArrayList<SpeciesConfiguration> guidesList;
        // The guide group index depends on the mode, the same way as in initializeAdapter.
        if (this.configurationService.isInExpertMode()) {
            guidesList = (ArrayList<SpeciesConfiguration>) this.speciesGuideList[IndexLocalGuides];
        }
        else {
            guidesList = (ArrayList<SpeciesConfiguration>) this.speciesGuideList[IndexRecentlyUsedOrLocalGuides];
        }

        // Mark configuration as available offline
        for (SpeciesConfiguration configuration : guidesList) {
            // Entries are matched by configuration UID; only the first match is marked.
            if (configuration.getConfigurationUid().equals(loadedConfiguration.getConfigurationUid())) {
                configuration.setAvailableOffline(true);
                break;
            }
        }

        // Sort local guides
        Collections.sort(guidesList, this.configurationComparator);
    }

    /**
     * This starts a new download of the species configuration.
     * 
     * @param configurationToLoad
     */
    private void startSpeciesConfigurationDownload(SpeciesConfiguration configurationToLoad) {
        // The task must be set before showDialog(ID_PROGRESS_DIALOG), because onPrepareDialog executes it.
        this.downloadTask = new DownloadNewListOrGuideAsynchTask(this.configurationService,
                this.connectivityService, this.persistenceService, this.gpsLocationService,
                configurationToLoad);
        // The dialog's onPrepareDialog attaches the progress listener and executes the task.
        this.showDialog(ID_PROGRESS_DIALOG);
    }

    /**
     * Downloads one species configuration, either the guide given to it or a list for the current
     * location, then loads its species pictures. It also acts as the communication's progress
     * listener and turns each phase's progress into one 0 to 100 value for the dialog.
     */
    private class DownloadNewListOrGuideAsynchTask extends
            AsyncTask<Void, Void, SpeciesConfiguration> implements CommunicationProgressListener {

        private AnymalLogConfigurationService configService = null;
        private ConnectivityService connectivity = null;
        private PersistenceService persistence = null;
        private LocationResolverService locationService = null;
        /**
         * The progress dialog while one is attached; progress is dropped while it is null.
         */
        private CommunicationProgressListener progressListener = null;
        private CommunicationWorker communicationWorker = null;

        /**
         * Null selects a location based request in doInBackground.
         */
        private SpeciesConfiguration configurationToLoad = null;

        /**
         * Holds the last phase message id passed to postMessage; postProgress uses it to choose
         * the band of the overall bar.
         */
        private int currentState = 0;

        /**
         * Starts as the enclosing activity; onCreate replaces it after a rotation so onPostExecute
         * reaches the live instance.
         */
        private SelectSpeciesListOrGuideActivity activity = SelectSpeciesListOrGuideActivity.this;

        /**
         * Used for location based downloads, where configurationToLoad stays null.
         */
        public DownloadNewListOrGuideAsynchTask(AnymalLogConfigurationService configService,
                ConnectivityService connectivity, PersistenceService persistence,
                LocationResolverService locationService) {
            this.configService = configService;
            this.connectivity = connectivity;
            this.persistence = persistence;
            this.locationService = locationService;

            this.communicationWorker = new CommunicationWorker();
        }

        /**
         * Used for guide downloads; delegates to the other constructor and then stores the guide
         * to fetch.
         */
        public DownloadNewListOrGuideAsynchTask(AnymalLogConfigurationService configService,
                ConnectivityService connectivity, PersistenceService persistence,
                LocationResolverService locationService, SpeciesConfiguration configurationToLoad) {
            this(configService, connectivity, persistence, locationService);
            this.configurationToLoad = configurationToLoad;
        }

        /**
         * @param progressListener
         *            the progressListener to set
         */
        public void setProgressListener(CommunicationProgressListener progressListener) {
            this.progressListener = progressListener;
        }

        /**
         * Removes the progess listener to allow garbage collection of saved instance.
         */
        public void removeProgressListener() {
            this.progressListener = null;
        }

        @Override
        protected SpeciesConfiguration doInBackground(Void... noargs) {
            SpeciesConfiguration loadedConfiguration = null;
            String request = null;
            CommunicationSerializer serializer = new CommunicationSerializer();
            ServerCommunication communication = ServerCommunicationFactory
                    .createServerCommunication(this.configService, this.connectivity);
            // We load a location based configuration if no configuration to load is given
            boolean isLocationBasedConfiguration = (this.configurationToLoad == null);

            if (communication != null) {
                // The coordinates stay 0 unless a location is found; they are only used in the
                // location branch.
                double latitude = 0;
                double longitude = 0;

                if (isLocationBasedConfiguration) {
                    Location location = this.locationService.getCurrentOrLastLocation();

                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        ArrayList<Parameter<?>> parameterList = CommunicationWorker
                                .getLocationBasedParameters(this.configService, latitude, longitude, true);

                        request = serializer.createRequestWithParameters(
                                CommunicationType.SpeciesconfigurationRequest, this.configService,
                                parameterList);
                    }
                    else {
                        // No location is currently available
                        DialogUtil.createShowToastMessage(R.string.noLocationAvailable);
                    }
                }
                else {
                    ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();
                    // A guide request needs no extra parameters, so an empty list is passed.
                    request = serializer.createSpeciesConfigurationRequest(this.configurationToLoad,
                            this.configService, parameterList);
                }

                // A location request without a location leaves request null and skips the
                // exchange.
                if (request != null) {
                    BaseConfigurationDownloadListener configurationDownloadListener = new BaseConfigurationDownloadListener(
                            this.configService, this.persistence);

                    // Registering this task lets postMessage and postProgress forward each phase
                    // to the dialog.
                    communication.addProgressListener(this);
                    communication.addParserCallbackListener(configurationDownloadListener);

                    // The four string ids are the phase messages; three of them choose progress
                    // bands in postProgress, while the waiting phase maps to 0.
                    communication.sendRequest(request,
                            R.string.sendingSpeciesListRequest,
                            R.string.waitingForResponse,
                            R.string.receivingSpeciesListResponse,
                            R.string.parsingSpeciesListResponse);

                    Communication<?> response = communication.getResponse();

                    // Only content of type SpeciesConfiguration is cast; any other response leaves
                    // the result null.
                    if ((response != null)
                            && (ContentType.SpeciesConfiguration == response.getContentType())) {
                        @SuppressWarnings("unchecked")
                        ArrayList<SpeciesConfiguration> configurations = (ArrayList<SpeciesConfiguration>) response
                                .getContent();
                        // Exactly one configuration is accepted; zero or several leave the result
                        // null.
                        if ((configurations != null) && (configurations.size() == 1)) {
                            loadedConfiguration = configurations.get(0);

                            if (isLocationBasedConfiguration) {
                                // Add location for the current configuration to enable "get
                                // configurations for
                                // location" SQL
                                loadedConfiguration.setPosition(new Position(latitude, longitude));

                                // Get the nenarby name supplied by species server
                                String nearbyName = loadedConfiguration.getNearbyName();
                                if ((nearbyName != null) && (nearbyName.length() > 0)) {
                                    // The name is the configured position base plus " - " and the
                                    // nearby name, passed with the coordinates to build the
                                    // location configuration name.
                                    loadedConfiguration
                                            .setConfiguration(StringUtil
                                                    .createLocationConfigurationName(
                                                            this.configService
                                                                    .getPositionConfigurationNameBase()
                                                                    + " - " + nearbyName, latitude,
                                                            longitude));
                                }
                                else {
                                    // No nearby name supplied, use default nearby name
                                    loadedConfiguration
                                            .setConfiguration(StringUtil
                                                    .createLocationConfigurationName(
                                                            this.configService
                                                                    .getPositionConfigurationNameBase(),
                                                            latitude, longitude));
                                }

                                // We have position based configuration
                                loadedConfiguration.setPositionConfiguration(true);

                                // Store position and update all configuration data in db
                                this.persistence.updateConfiguration(loadedConfiguration);
                            }

                            // Download species pictures for the new list
                            ArrayList<SpeciesInformation> speciesForPictures = new ArrayList<SpeciesInformation>(
                                    loadedConfiguration.getSpeciesList());

                            // Remove this as progress listener to allow garbage collection of
                            // instance
                            communication.removeProgressListener();

                            // This task is passed as the listener, so picture progress goes
                            // through the same phase mapping as the request.
                            this.communicationWorker.downloadPicturesForSpecies(
                                    speciesForPictures, this.configService, this.persistence,
                                    communication, this);
                        }
                    }
                }
            }

            return loadedConfiguration;
        }

        @Override
        protected void onPostExecute(SpeciesConfiguration result) {
            // onPostExecute runs on the UI thread, so it can touch the lists and the dialog
            // directly.
            if (result != null) {
                // Only guide downloads mark an entry offline; location based lists are placed into
                // the closest group by the message handler.
                if (this.configurationToLoad != null) {
                    activity.updateLocalGuidesAfterDownload(result);
                }

                // Send message that communication has finished
                Message finishedMessage = new Message();
                // Message ConfigurationLoadedMessage is sent only for a successful download. The dialog below is closed in
                // every case, which also releases the orientation lock.
                finishedMessage.what = AnymalLogMessageHandler.ConfigurationLoadedMessage;
                finishedMessage.obj = result;

                // Sent through the handler, which makes the result current and starts the browser.
                activity.messageHandler.sendMessage(finishedMessage);
            }

            // Close dialog if it was created
            activity.closeDialog(ID_PROGRESS_DIALOG);
        }

        /**
         * Operation-finished events are not forwarded; the dialog is closed from onPostExecute
         * instead.
         */
        @Override
        public void postOperationFinished(CommunicationMessage result) {
        }

        /**
         * Progress events that carry a message id are not forwarded.
         */
        @Override
        public void postProgress(int progressPercentage, int progressMessageId) {
        }

        @Override
        public void postProgress(int progressPercentage) {
            // Bands start at 0, 10, 30 and 50 with widths 10, 20, 20 and 50, so the phases fill 0
            // to 100 in order. Any other state, such as waiting for the response, reports 0.
            int overallProgress = 0;
            if (this.progressListener != null) {
                switch (this.currentState) {
                case R.string.sendingSpeciesListRequest:
                    overallProgress = MathUtil.getProgressPercentage(100, progressPercentage, 10);
                    break;
                case R.string.receivingSpeciesListResponse:
                    overallProgress = 10 + MathUtil.getProgressPercentage(100, progressPercentage,
                            20);
                    break;
                case R.string.parsingSpeciesListResponse:
                    overallProgress = 30 + MathUtil.getProgressPercentage(100, progressPercentage,
                            20);
                    break;
                case R.string.loadingPictures:
                    overallProgress = 50 + MathUtil.getProgressPercentage(100, progressPercentage,
                            50);
                    break;
                }
                this.progressListener.postProgress(overallProgress);
            }
        }

        @Override
        public void postMessage(int progressMessageId) {
            // The state is recorded even for id 0, but only non-zero ids are passed on to the
            // dialog.
            this.currentState = progressMessageId;
            if ((progressMessageId != 0) && (this.progressListener != null)) {
                this.progressListener.postMessage(progressMessageId);
            }
        }
    }

    /**
     * Fetches the server's guide catalogue off the UI thread, keeps only entries in the current
     * language that are not yet stored locally, and appends them as online guides to the guide
     * group.
     */
    private class LoadGuideListAsynchTask extends AsyncTask<Void, Void, ArrayList<SpeciesConfiguration>> {

        private AnymalLogConfigurationService configService = null;
        private ConnectivityService connectivity = null;

        /**
         * Replaced by onCreate after a rotation so onPostExecute messages the live activity.
         */
        private SelectSpeciesListOrGuideActivity activity = SelectSpeciesListOrGuideActivity.this;

        public LoadGuideListAsynchTask(AnymalLogConfigurationService configService,
                ConnectivityService connectivity) {
            this.configService = configService;
            this.connectivity = connectivity;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ArrayList<SpeciesConfiguration> doInBackground(Void... arg0) {
            CommunicationWorker communicationWorker = new CommunicationWorker();

            ArrayList<Configuration> configurations = communicationWorker
                    .loadSpeciesGuidesFromServer(this.configService, this.connectivity);
            // The TreeSet sorts with the shared comparator and keeps only one of any entries it
            // ranks equal.
            TreeSet<SpeciesConfiguration> onlineConfigurations = new TreeSet<SpeciesConfiguration>(
                    configurationComparator);

            String currentLanguage = this.configService.getConfigurationLanguage();

            // A null catalogue yields an empty list, which onPostExecute ignores.
            if (configurations != null) {
                ArrayList<?> list = null;

                // The guide group is read from the background thread to skip guides already
                // present; its index depends on the mode.
                if (this.configService.isInExpertMode()) {
                    list = speciesGuideList[IndexLocalGuides];
                }
                else {
                    list = speciesGuideList[IndexRecentlyUsedOrLocalGuides];
                }

                for (Configuration configuration : configurations) {

                    // Language codes are compared ignoring case, so "DE" and "de" match.
                    for (LocalizedConfiguration localized : configuration.getLanguageList()) {
                        if (currentLanguage
                                .equalsIgnoreCase(localized.getLocale().getLanguage())) {
                            boolean addToList = true;
                            // A guide whose UID is already in the local list is skipped.
                            for (SpeciesConfiguration localConfiguration : (ArrayList<SpeciesConfiguration>) list) {
                                if (localConfiguration.getConfigurationUid().equals(
                                        configuration.getConfigurationUid())) {
                                    addToList = false;
                                    break;
                                }
                            }

                            if (addToList) {
                                SpeciesConfiguration newConfig = new SpeciesConfiguration(
                                        configuration.getConfigurationUid(),
                                        localized.getOrder(),
                                        localized.getVersion(),
                                        localized.getLocale().getLanguage());

                                newConfig.setRating(configuration.getRating());
                                // Marked online so its row shows the online icon and starts a
                                // download on tap.
                                newConfig.setAvailableOffline(false);
                                onlineConfigurations.add(newConfig);
                            }
                        }
                    }
                }
            }
            // The returned list follows the comparator order of the set.
            return new ArrayList<SpeciesConfiguration>(onlineConfigurations);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ArrayList<SpeciesConfiguration> onlineConfigurations) {

            // Null or empty results change nothing and send no message.
            if ((onlineConfigurations != null) && !onlineConfigurations.isEmpty()) {
                ArrayList<SpeciesConfiguration> list = null;

                if (this.configService.isInExpertMode()) {
                    list = (ArrayList<SpeciesConfiguration>) speciesGuideList[IndexLocalGuides];
                }
                else {
                    list = (ArrayList<SpeciesConfiguration>) speciesGuideList[IndexRecentlyUsedOrLocalGuides];
                }

                // Appended after the existing entries without re-sorting; the list is changed in
                // place so the adapter sees the additions.
                list.addAll(onlineConfigurations);

                activity.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
            }
        }
    }

    /**
     * Orders guides offline first, then by rating from high to low, then by name ascending, with
     * named entries before unnamed ones.
     */
    private class SimpleSpeciesConfigurationComparator implements Comparator<SpeciesConfiguration> {

        @Override
        public int compare(SpeciesConfiguration first, SpeciesConfiguration second) {
            // If either argument is null the result stays 0, so null entries rank equal to
            // everything.
            int result = 0;

            if ((first != null) && (second != null)) {
                // Same offline status: order by rating, then by name; otherwise offline first
                if ((first.isAvailableOffline() && second.isAvailableOffline())
                        || (!first.isAvailableOffline() && !second.isAvailableOffline())) {
                    // For example ratings 4.5 and 3.0 give -1.5, so the result is -1 and the
                    // higher rated first entry comes first.
                    float ratingCompare = second.getRating() - first.getRating();

                    if (ratingCompare > 0) {
                        result = 1;
                    }
                    else if (ratingCompare < 0) {
                        result = -1;
                    }
                    else if ((first.getConfiguration() != null) && (second.getConfiguration() != null)) {
                        // String.compareTo is case-sensitive, so upper case names sort before
                        // lower case ones.
                        result = first.getConfiguration().compareTo(second.getConfiguration());
                    }
                    else if (first.getConfiguration() != null) {
                        result = -1;
                    }
                    else if (second.getConfiguration() != null) {
                        result = 1;
                    }
                }
                else if (first.isAvailableOffline()) {
                    // Offline guides come before online ones whatever their rating.
                    result = -1;
                }
                else if (second.isAvailableOffline()) {
                    result = 1;
                }
            }

            return result;
        }

    }

    /**
     * Carries both tasks and the group lists from one activity instance to the next across a
     * configuration change.
     */
    private class InstanceStateContainer {
        private DownloadNewListOrGuideAsynchTask savedDownloadTask = null;
        private LoadGuideListAsynchTask savedLoadListTask = null;
        private ArrayList<?>[] savedSpeciesGuideList = null;

        /**
         * Creates a container with the instance variables retained across configuration changes.
         * 
         * @param savedDownloadTask
         * @param savedLoadListTask
         * @param savedSpeciesGuideList
         */
        public InstanceStateContainer(DownloadNewListOrGuideAsynchTask savedDownloadTask,
                LoadGuideListAsynchTask savedLoadListTask, ArrayList<?>[] savedSpeciesGuideList) {
            this.savedDownloadTask = savedDownloadTask;
            this.savedLoadListTask = savedLoadListTask;
            this.savedSpeciesGuideList = savedSpeciesGuideList;
        }

        /**
         * @return the savedDownloadTask
         */
        public DownloadNewListOrGuideAsynchTask getSavedDownloadTask() {
            return savedDownloadTask;
        }

        /**
         * @return the savedLoadListTask
         */
        public LoadGuideListAsynchTask getSavedLoadListTask() {
            return savedLoadListTask;
        }

        /**
         * @return the savedSpeciesGuideList
         */
        public ArrayList<?>[] getSavedSpeciesGuideList() {
            return savedSpeciesGuideList;
        }
    }

    /**
     * Opens the browser in a display mode and, when built with a configuration, makes it current
     * first.
     */
    private class SpeciesConfigurationRowClickedListener implements View.OnClickListener {

        private SpeciesConfiguration configuration = null;
        /**
         * Defaults to Configuration mode until a constructor sets it.
         */
        private AdapterDisplayMode adapterDisplayMode = AdapterDisplayMode.Configuration;

        public SpeciesConfigurationRowClickedListener(AdapterDisplayMode adapterDisplayMode) {
            this.adapterDisplayMode = adapterDisplayMode;
        }

        public SpeciesConfigurationRowClickedListener(SpeciesConfiguration configuration,
                AdapterDisplayMode adapterDisplayMode) {
            this(adapterDisplayMode);
            this.configuration = configuration;
        }

        @Override
        public void onClick(View v) {
            boolean resetTaxonFilter = true;

            // Rows without a configuration leave the current configuration alone and always reset
            // the filter.
            if (this.configuration != null) {
                String currentConfigurationUid = configurationService.getConfigurationID();
                // Compares the current configuration id with the row's UID; tapping the already
                // current configuration keeps the browser's filter.
                if (!currentConfigurationUid.equals(this.configuration.getConfigurationUid())) {
                    // Only set if configuration really changed to not reset filters every time
                    configurationService.setCurrentSpeciesConfiguration(this.configuration);
                }
                else {
                    // Don't reset filter if selection of configuration did not change
                    resetTaxonFilter = false;
                }
            }

            startBiodiversityBrowser(adapterDisplayMode, resetTaxonFilter);
        }
    }

    /**
     * Starts a download of a guide that is not yet stored; the download then opens the browser
     * through the message handler.
     */
    private class DownloadSpeciesConfigurationRowClickedListener implements View.OnClickListener {

        private SpeciesConfiguration configuration = null;

        /**
         * The guide to download is the one shown in the row.
         */
        public DownloadSpeciesConfigurationRowClickedListener(SpeciesConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public void onClick(View v) {
            // Start the download
            startSpeciesConfigurationDownload(this.configuration);
        }
    }
}
