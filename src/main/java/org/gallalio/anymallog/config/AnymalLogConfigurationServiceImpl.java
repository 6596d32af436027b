/*
 * Holds the application's settings and its current species configuration. Most settings live in
 * the default SharedPreferences, and each setter writes and commits one key at once. The
 * constructor seeds a language on first run, creates a persistent random client id, loads the
 * current configuration through the registered PersistenceService and reads build data from a
 * bundled properties file. Species lists are filled on one background thread by
 * AsynchronousPopulationRunnable, which forwards parsed species to the display listeners and then
 * tells operation listeners that loading finished. asynchronousLoadingFuture, guarded by a lock on
 * TAG, records whether such a load is still running, and settings can be exported to and imported
 * from timestamped property files on external storage.
 */
package org.gallalio.anymallog.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.soltevo.interfaces.SimpleCallbackListener;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.common.SpeciesDisplayStateChangedListener;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.interfaces.OperationFinishedListener;
import org.gallalio.anymallog.persistence.PersistenceServiceImpl;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.DeviceUtil;

public class AnymalLogConfigurationServiceImpl implements AnymalLogConfigurationService
{
    /**
     * Serves as the log tag and, being one shared String object, also as the lock for
     * asynchronousLoadingFuture in checkAndLoadSpeciesConfiguration, updateSpeciesInformation and
     * isLoadingSpeciesList.
     */
    private static String TAG = AnymalLogConfigurationServiceImpl.class.getName();

    /**
     * Keys looked up in the bundled build.properties by loadBuildInformation; each lookup there
     * supplies a fallback when its key is missing.
     */
    private static final String HUDSON_BUILDNUMBER_KEY = "hudson.buildnumber";
    private static final String BUILDVERSION_KEY = "client.version";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String BUILDNUMBER_KEY = "buildNumber";
    private static final String SERVERPORT_KEY = "server.port";
    private static final String SERVERHOST_KEY = "server.host";
    /**
     * Suffix of exported settings files; the file pattern in listImportableConfigurations repeats
     * this text literally, so both must change together.
     */
    private static final String PREFERENCES_FILENAME = "anymallog.configuration";
    private static final String BUILDPROPERTIES = "build.properties";
    /**
     * Line separator for exported files; Properties.load in loadConfiguration accepts a bare
     * newline as a line end.
     */
    private static final String NewLine = "\n";

    /**
     * Languages the constructor accepts from the device locale on first run; any other device
     * language falls back to English.
     */
    private static final Locale[] ApplicationLocales = new Locale[] {
        Locale.ENGLISH,
        Locale.GERMAN };

    private static final String CLIENT_PLATFORM = "android";

    /**
     * These build values keep their defaults when loadBuildInformation fails; for example,
     * getBuildTime then returns the epoch.
     */
    private int buildNumber = 0;
    private long buildTimestamp = 0;
    private int hudsonBuildNumber = 0;
    private String clientVersion = "0";
    /**
     * Read from or created in preferences by configureUniqueClientId during construction, and not
     * changed afterwards by this class.
     */
    private String clientID = null;

    private Context context = null;

    /**
     * Replaced by initializeConfiguration, updateSpeciesInformation and
     * setCurrentSpeciesConfiguration. It stays null when neither the stored nor the default
     * configuration exists, and getters that dereference it then fail.
     */
    private SpeciesConfiguration speciesConfiguration = null;

    /**
     * Device-dependent sizes computed once in the constructor by DeviceUtil and returned unchanged
     * by their getters.
     */
    private int pictureSize = 0;
    private int maximumPictureSize = 0;
    private int speciesRowPictureSize = 0;
    private int androidVersionCode = 0;

    /**
     * Display listeners. Add, remove, shutdown and elementParsedCallback lock on the set itself,
     * while the other notification loops iterate it without the lock.
     */
    private HashSet<SpeciesDisplayStateChangedListener> listenerList = null;
    /**
     * Each listener here is notified with TRUE from the background thread after each population
     * run finishes.
     */
    private HashSet<OperationFinishedListener<Boolean>> operationListenerList = null;

    /**
     * Last submitted population task; null until the first submission, and read and written only
     * while holding the TAG lock.
     */
    private Future<?> asynchronousLoadingFuture = null;
    /**
     * A single-thread executor, so population tasks run one at a time in submission order;
     * shutdown stops it with shutdownNow.
     */
    private ExecutorService executor = null;

    // All preferences written and read via SharedPreferences
    private SharedPreferences defaultPreferences;
    /**
     * One editor is reused by every setter: each setter puts its key and calls commit, which
     * writes synchronously and returns whether the write succeeded.
     */
    private SharedPreferences.Editor defaultEditor;

    /**
     * Order matters here: preferences and the editor must exist before setLanguage, and the
     * language must be stored before initializeConfiguration reads it. loadBuildInformation comes
     * afterwards and overwrites the stored server host and port.
     */
    public AnymalLogConfigurationServiceImpl(Context context)
    {
        this.context = context;

        this.defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.defaultEditor = defaultPreferences.edit();

        // First-run detection: a language is derived from the device locale only when no language
        // key is stored yet. Example: a German device yields "de", which matches Locale.GERMAN and
        // is stored; a French device matches neither entry, so "en" is stored.
        if (!defaultPreferences.contains(context.getString(R.string.settingLanguage)))
        {
            // No language setting stored, so add one i.e. first run

            // Set it to current default if supported
            boolean useEnglishFallback = true;

            Context applicationContext = context.getApplicationContext();
            // Uses the application context's configuration locale, not Locale.getDefault, which
            // getLanguage uses only as its fallback.
            Locale theLocale = applicationContext.getResources().getConfiguration().locale;
            if (theLocale != null)
            {
                String language = theLocale.getLanguage();
                for(Locale otherLocale : ApplicationLocales)
                {
                    if (otherLocale.getLanguage().equals(language))
                    {
                        // Found the current locale in the supported list so work
                        //     with the system language
                        this.setLanguage(language);
                        useEnglishFallback = false;
                        break;
                    }
                }
            }

            if (useEnglishFallback)
            {
                // No target language found yet, so stick it with English!
                this.setLanguage(Locale.ENGLISH.getLanguage());
            }
        }

        this.listenerList = new HashSet<SpeciesDisplayStateChangedListener>();
        this.operationListenerList = new HashSet<OperationFinishedListener<Boolean>>();

        this.executor = Executors.newSingleThreadExecutor();

        this.configureUniqueClientId();
        this.initializeConfiguration();
        // Runs after initializeConfiguration. Its setServerHost and setServerPort calls replace
        // whatever host and port were stored, using the built-in host and DefaultServerPort when
        // the properties lack those keys.
        this.loadBuildInformation();

        // Sizes are fixed at construction, so a later change in device configuration is not
        // reflected by the picture size getters.
        this.pictureSize = DeviceUtil.getPictureSize(context);
        this.maximumPictureSize = DeviceUtil.getMaximumPictureSize(context);
        this.speciesRowPictureSize = DeviceUtil.getSpeciesRowPictureSize(context);
    }

    /**
     * Part of the service contract; the constructor already performs all setup, so nothing remains
     * to do here.
     */
    public void postInitialize()
    {
        // Nothing to do after construction
    }

    /**
     * Reuses the stored client id if there is one. Otherwise it generates a random UUID and
     * commits it immediately, so the same id is returned on later runs.
     */
    private void configureUniqueClientId()
    {
        String clientIdSetting = this.context.getString(R.string.settingClientId);
        this.clientID = this.defaultPreferences.getString(clientIdSetting, null);
        if (this.clientID == null)
        {
            this.clientID = UUID.randomUUID().toString();
            this.defaultEditor.putString(clientIdSetting, this.clientID);
            this.defaultEditor.commit();
        }
    }


    /**
     * Reads build.properties relative to this class's package via getResourceAsStream. If the
     * stream is missing, properties.load throws, the Throwable catch logs it and every build field
     * keeps its default. A failure partway, such as a non-numeric buildNumber, leaves the values
     * set before it in place.
     */
    private void loadBuildInformation()
    {
        InputStream is = null;

        try
        {
            Properties properties = new Properties();
            is = this.getClass().getResourceAsStream(BUILDPROPERTIES);
            properties.load(is);

            // The versionCode comes from the package manager, not the properties file, but it is
            // still skipped when loading the properties above fails.
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            this.androidVersionCode = info.versionCode;

            this.setServerPort(Integer.parseInt(properties.getProperty(SERVERPORT_KEY, Integer.toString(DefaultServerPort))));
            this.setServerHost(properties.getProperty(SERVERHOST_KEY, "https://server.example"));
            this.buildNumber = Integer.parseInt(properties.getProperty(BUILDNUMBER_KEY, "0"));
            this.buildTimestamp = Long.parseLong(properties.getProperty(TIMESTAMP_KEY, "0"));
            this.clientVersion = properties.getProperty(BUILDVERSION_KEY, "0.0");
            this.hudsonBuildNumber = Integer.parseInt(properties.getProperty(HUDSON_BUILDNUMBER_KEY, "0"));
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Failed to load build information: " + e);
        }
        finally
        {
            FileUtil.close(is);
        }
    }

    /**
     * Searches the current configuration linearly for an entry whose species uid equals name.
     * Without a break, the last match wins when uids repeat. Returns -1 for a null name or when
     * nothing matches, and requires speciesConfiguration to be non-null.
     */
    private int getIdForSpeciesXmlName(String name)
    {
        int result = -1;

        if (name != null)
        {
            ArrayList<SpeciesInformation> list = this.speciesConfiguration.getSpeciesList();
            for (SpeciesInformation candidate : list)
            {
                if (name.equals(candidate.getSpeciesUid()))
                {
                    result = candidate.getId();
                }
            }
        }

        return result;
    }

    /**
     * Makes sure a PersistenceService is registered, then loads the configuration for the
     * configuration language and stored id without its species content. If that lookup returns
     * null, it falls back to the default configuration for the language and stores that uid as the
     * current id. If both are null, speciesConfiguration becomes null.
     */
    private void initializeConfiguration()
    {
        ServiceProvider sp = ServiceProvider.getServiceProvider();
        PersistenceService persistence = sp.getService(PersistenceService.class);
        // checkAndLoadSpeciesConfiguration and updateSpeciesInformation fetch the service from
        // ServiceProvider without registering one, so they rely on this registration having
        // happened.
        if (persistence == null )
        {
            persistence = new PersistenceServiceImpl(this.context);
            sp.registerService(PersistenceService.class, persistence);
        }

        String language = this.getConfigurationLanguage();
        String configurationId = this.getConfigurationID();
        this.speciesConfiguration = persistence.getConfigurationWithoutContent(language, configurationId);
        if (speciesConfiguration == null)
        {
            this.speciesConfiguration = persistence.getDefaultConfiguration(language);
            if (this.speciesConfiguration != null)
            {
                this.setConfigurationID(speciesConfiguration.getConfigurationUid());
            }
        }
    }

    /**
     * shutdownNow interrupts a running population task and drops queued ones; the display
     * listeners are then cleared under their lock. Operation listeners stay registered.
     */
    public void shutdown()
    {
        this.executor.shutdownNow();
        synchronized (this.listenerList)
        {
            this.listenerList.clear();
        }
    }

    public SpeciesConfiguration getCurrentSpeciesConfiguration()
    {
        return this.speciesConfiguration;
    }

    /**
     * Stores config, persists its uid as the current configuration id and tells every display
     * listener that a new species set is available. Passing null clears the configuration without
     * notifying anyone or changing the stored id.
     */
    public void setCurrentSpeciesConfiguration(SpeciesConfiguration config)
    {
        this.speciesConfiguration = config;

        if (this.speciesConfiguration != null)
        {
            this.setConfigurationID(this.speciesConfiguration.getConfigurationUid());

            for (SpeciesDisplayStateChangedListener listener : this.listenerList)
            {
                listener.newSpeciesSetAvailable();
            }
        }
    }

    /**
     * Re-sends newSpeciesSetAvailable for the unchanged configuration; does nothing when no
     * configuration is loaded.
     */
    public void informSpeciesSetChanged()
    {
        if (this.speciesConfiguration != null)
        {
            for (SpeciesDisplayStateChangedListener listener : this.listenerList)
            {
                listener.newSpeciesSetAvailable();
            }
        }
    }

    /**
     * Requires a loaded configuration, since it dereferences speciesConfiguration directly.
     */
    public String getConfigurationName()
    {
        return this.speciesConfiguration.getConfiguration();
    }

    /**
     * buildTimestamp holds milliseconds since the epoch; with the default of 0, this returns the
     * epoch instant.
     */
    public GregorianCalendar getBuildTime()
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(buildTimestamp);
        return calendar;
    }

    /**
     * Returns the value of the buildNumber key, while getBuildNumber returns the hudsonBuildNumber
     * field.
     */
    public int getBuildVersion()
    {
        return buildNumber;
    }

    public int getBuildNumber()
    {
        return hudsonBuildNumber;
    }

    public int getAndroidVersionCode()
    {
        return this.androidVersionCode;
    }

    /**
     * Reloads the configuration without content and tells listeners to clear what they show. It
     * starts no loading itself, so a later checkAndLoadSpeciesConfiguration call fills an empty
     * species list.
     */
    public void prepareNewConfiguration()
    {
        this.initializeConfiguration();

        for (SpeciesDisplayStateChangedListener listener : listenerList)
        {
            listener.resetContent();
        }
    }

    /**
     * Starts a background population only when a configuration exists, no earlier task is still
     * running, and the configuration's species list is empty. Example: a finished task plus an
     * empty list submits a new task; a running task, or a list that already has entries, submits
     * nothing.
     */
    public void checkAndLoadSpeciesConfiguration()
    {
        if (this.speciesConfiguration != null)
        {
            synchronized (TAG)
            {
                // isCancelled is also checked, although a cancelled Future already reports isDone
                // as true.
                boolean shouldLoadConfiguration = this.asynchronousLoadingFuture == null
                    || this.asynchronousLoadingFuture.isDone()
                    || this.asynchronousLoadingFuture.isCancelled();

                if (shouldLoadConfiguration)
                {
                    shouldLoadConfiguration = this.speciesConfiguration.getSpeciesList().isEmpty();
                }

                if (shouldLoadConfiguration)
                {
                    ServiceProvider sp = ServiceProvider.getServiceProvider();
                    PersistenceService persistence = sp.getService(PersistenceService.class);

                    // The runnable captures this configuration object, so a later replacement of
                    // speciesConfiguration does not redirect a task that is already queued.
                    this.asynchronousLoadingFuture = this.executor.submit(new AsynchronousPopulationRunnable(this.speciesConfiguration, persistence));
                }
            }
        }
    }

    /**
     * Reloads the configuration for the current language and id. The asynchronous path loads it
     * without content, tells listeners to reset, then queues population. The synchronous path
     * loads it with content on the caller's thread and announces the new set directly.
     */
    public void updateSpeciesInformation(boolean asynchronous)
    {
        // Read up front; in the synchronous path they select the configuration to load, while
        // initializeConfiguration reads the same preferences again itself.
        String language = this.getConfigurationLanguage();
        String configurationId = this.getConfigurationID();

        ServiceProvider sp = ServiceProvider.getServiceProvider();
        PersistenceService persistence = sp.getService(PersistenceService.class);

        if (asynchronous)
        {
            this.initializeConfiguration();
        }
        else
        {
            this.speciesConfiguration = persistence.getConfiguration(language, configurationId);
        }
        
        // Same fallback as in initializeConfiguration; it is needed for the synchronous path, and
        // after a failed initializeConfiguration it queries the default once more.
        if (this.speciesConfiguration == null)
        {
            // The configuration species failed to be found so just load the default configuration.
            this.speciesConfiguration = persistence.getDefaultConfiguration(language);
            if (this.speciesConfiguration != null)
            {
                this.setConfigurationID(speciesConfiguration.getConfigurationUid());
            }
        }

        if (this.speciesConfiguration != null)
        {
            if (asynchronous)
            {
                // Inform clients that the current species list is reset before it is populated again
                for (SpeciesDisplayStateChangedListener listener : this.listenerList)
                {
                    listener.resetContent();
                }

                // Submitted after the reset loop, so listeners have cleared old content before the
                // background thread starts adding species. Unlike
                // checkAndLoadSpeciesConfiguration, this submits even while an earlier task is
                // queued or running; the single-thread executor runs them one after another.
                synchronized (TAG)
                {
                    this.asynchronousLoadingFuture = this.executor.submit(new AsynchronousPopulationRunnable(this.speciesConfiguration, persistence));
                }
            }
            else
            {
                for (SpeciesDisplayStateChangedListener listener : this.listenerList)
                {
                    listener.newSpeciesSetAvailable();
                }
            }
        }
        else
        {
            // Reached when neither the stored nor the default configuration exists;
            // speciesConfiguration then stays null.
            Log.e(TAG, "Configuration error! Application will crash!");
        }
    }

    // Is the client currently loading species into the internal list. I.e. Is the background process still running?
    public boolean isLoadingSpeciesList()
    {
        // Stays false when no task has ever been submitted.
        boolean result = false;

        synchronized (TAG)
        {
            if (this.asynchronousLoadingFuture != null)
            {
                // True while the last submitted task has neither completed nor been cancelled.
                result = !(this.asynchronousLoadingFuture.isDone() || this.asynchronousLoadingFuture.isCancelled());
            }
        }

        return result;
    }

    /**
     * Adding is idempotent: a listener that is already present stays in the set once.
     */
    public void addSpeciesDisplayStateChangedListener(SpeciesDisplayStateChangedListener listener)
    {
        synchronized (this.listenerList)
        {
            if (!(this.listenerList.contains(listener)))
            {
                this.listenerList.add(listener);
            }
        }
    }

    public void removeSpeciesDisplayStateChangedListener(SpeciesDisplayStateChangedListener listener)
    {
        synchronized (this.listenerList)
        {
            this.listenerList.remove(listener);
        }
    }

    /**
     * Duplicates are ignored; registered listeners are told TRUE after each background population.
     */
    public void addOperationFinishedListener(OperationFinishedListener<Boolean> listener)
    {
        if (!(this.operationListenerList.contains(listener)))
        {
            this.operationListenerList.add(listener);
        }
    }

    public void removeOperationFinishedListener(OperationFinishedListener<Boolean> listener)
    {
        this.operationListenerList.remove(listener);
    }

    /**
     * Never returns null: with no configuration it returns a new empty list, otherwise whatever
     * getSpeciesList returns.
     */
    public ArrayList<SpeciesInformation> getSpeciesInformation()
    {
        ArrayList<SpeciesInformation> result;
        
        if (this.speciesConfiguration == null)
        {
            result = new ArrayList<SpeciesInformation>();
        }
        else
        {
            result = this.speciesConfiguration.getSpeciesList();
        }
        
        return result;
    }

    /**
     * Collects the ids of entries flagged visible, in list order; requires a loaded configuration.
     */
    public ArrayList<Integer> getVisbleSpeciesIds()
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (SpeciesInformation information : this.speciesConfiguration.getSpeciesList())
        {
            if (information.isVisible())
            {
                result.add(Integer.valueOf(information.getId()));
            }
        }
        return result;
    }

    /**
     * Decides whether speciesName may take the given visibility, and shows a short toast when it
     * may not. Making a species visible is always allowed. Hiding is refused when only one species
     * is visible or when any display listener vetoes it. Example: with three visible species and
     * no veto, it returns true; with one visible species, it returns false and shows
     * errorLastVisibleSpecies.
     */
    public boolean changeSpeciesDisplayAllowed(String speciesName, boolean visible)
    {
        boolean result = true;

        int messageId = 0;
        // This is -1 when the name is unknown, and that id is still passed to the listeners.
        int speciesId = this.getIdForSpeciesXmlName(speciesName);

        if (!visible)
        {
            ArrayList<Integer> visibleSpecies = this.getVisbleSpeciesIds();

            // Counts all visible species without checking that speciesName is among them; when
            // more than one is visible, the listeners decide.
            if (visibleSpecies.size() > 1)
            {
                for (SpeciesDisplayStateChangedListener candidate : this.listenerList)
                {
                    // The first listener that refuses ends the loop; because this is a HashSet,
                    // which listener is asked first is not fixed.
                    if (!(candidate.isChangeStateAllowed(speciesId, visible)))
                    {
                        result = false;
                        messageId = R.string.errorSpeciesCurrentlySelected;
                        break;
                    }
                }
            }
            else
            {
                result = false;
                messageId = R.string.errorLastVisibleSpecies;
            }
        }

        if (!result)
        {
            // Uses the resource-id overload of makeText; messageId is always set whenever result
            // is false.
            Toast messageToast = Toast.makeText(this.context, messageId, Toast.LENGTH_SHORT);
            messageToast.show();
        }

        return result;
    }

    /**
     * Imports a settings file written by saveToSdCard and applies each present key through its
     * setter; keys that are absent keep their current values. Each setter commits on its own, so a
     * parse error partway, such as a non-numeric port, leaves earlier keys applied, logs the
     * error, and returns false.
     */
    public boolean loadConfiguration(String filename)
    {
        boolean result = false;

        InputStream is = null;

        try
        {
            Properties properties = new Properties();

            is = new FileInputStream(filename);
            properties.load(is);

            String mobileTraffic = properties.getProperty(this.context.getString(R.string.settingMobileTraffic));
            if (mobileTraffic != null)
            {
                // Boolean.parseBoolean gives false for anything other than "true", ignoring case,
                // so a malformed value turns the option off instead of failing.
                this.setUsesMobileTraffic(Boolean.parseBoolean(mobileTraffic));
            }

            String wifiTraffic = properties.getProperty(this.context.getString(R.string.settingWirelessTraffic));
            if (wifiTraffic != null)
            {
                this.setUsesWirelessTraffic(Boolean.parseBoolean(wifiTraffic));
            }

            String serverHost = properties.getProperty(this.context.getString(R.string.settingServer));
            if (serverHost != null)
            {
                this.setServerHost(serverHost);
            }

            String serverPort = properties.getProperty(this.context.getString(R.string.settingServerPort));
            if (serverPort != null)
            {
                // Integer.parseInt throws on a malformed port, and the Exception catch below turns
                // that into a false result.
                this.setServerPort(Integer.parseInt(serverPort));
            }

            String language = properties.getProperty(this.context.getString(R.string.settingLanguage));
            if (language != null)
            {
                this.setLanguage(language);
            }

            String speciesId = properties.getProperty(this.context.getString(R.string.settingCurrentConfiguration));
            if (speciesId != null)
            {
                // Changes only the stored id; the loaded speciesConfiguration stays as it is until
                // a reload such as updateSpeciesInformation.
                this.setConfigurationID(speciesId);
            }

            String gbifSearchFilter = properties.getProperty(this.context.getString(R.string.settingGbifSearchFilter));
            if (gbifSearchFilter != null)
            {
                this.setGbifSearchFilter(gbifSearchFilter);
            }

            String bdbSearchRadius = properties.getProperty(this.context.getString(R.string.settingBDBSearchRadius));
            if (bdbSearchRadius != null)
            {
                // The radius is stored as an int, matching getSearchRadius and restoreDefaults.
                this.setSearchRadius(Integer.parseInt(bdbSearchRadius));
            }

            String autoUploadSightings = properties.getProperty(this.context.getString(R.string.settingAutoUploadSightings));
            if (autoUploadSightings != null)
            {
                this.setIsAutoPublishingSightings(Boolean.parseBoolean(autoUploadSightings));
            }

            String searchAllConfigurations = properties.getProperty(this.context.getString(R.string.settingSearchForAllConfigurations));
            if (searchAllConfigurations != null)
            {
                this.setIsSearchingForAllConfigurations(Boolean.parseBoolean(searchAllConfigurations));
            }

            String searchIncludeGbif = properties.getProperty(this.context.getString(R.string.settingSearchIncludeGbif));
            if (searchIncludeGbif != null)
            {
                this.setIsSearchUsingGbif(Boolean.parseBoolean(searchIncludeGbif));
            }

            String scientificLatinNameIsSynonym = properties.getProperty(this.context.getString(R.string.settingResolveScientificNames));
            if (scientificLatinNameIsSynonym != null)
            {
                this.setIsResolvingScienticNames(Boolean.parseBoolean(scientificLatinNameIsSynonym));
            }

            String configurationLanguageSameAsApplication = properties.getProperty(this.context.getString(R.string.settingConfigurationLanguageIsSame));
            if (configurationLanguageSameAsApplication != null)
            {
                this.setConfigurationLanguageSameAsApplication(Boolean.parseBoolean(configurationLanguageSameAsApplication));
            }

            String searchConfigurationId = properties.getProperty(this.context.getString(R.string.settingSearchForConfigurationId));
            if (searchConfigurationId != null)
            {
                this.setSearchForConfigurationIdParameter(searchConfigurationId);
            }

            String searchConfigurationLanguage = properties.getProperty(this.context.getString(R.string.settingSearchForConfigurationLanguage));
            if (searchConfigurationLanguage != null)
            {
                this.setSearchForConfigurationLanguageParameter(searchConfigurationLanguage);
            }

            String searchConfigurationName = properties.getProperty(this.context.getString(R.string.settingSearchForConfigurationName));
            if (searchConfigurationName != null)
            {
                this.setSearchForConfigurationNameParameter(searchConfigurationName);
            }

            String accessPrivate = properties.getProperty(this.context.getString(R.string.settingAccessRestrictionPrivate));
            if (accessPrivate != null)
            {
                this.setSearchAccessPrivateParameter(Boolean.parseBoolean(accessPrivate));
            }

            String accessPublic = properties.getProperty(this.context.getString(R.string.settingAccessRestrictionPublic));
            if (accessPublic != null)
            {
                this.setSearchAccessPublicParameter(Boolean.parseBoolean(accessPublic));
            }

            String positionSearchLatitude = properties.getProperty(this.context.getString(R.string.settingDownloadByPositionLocationLatitude));
            if (positionSearchLatitude != null)
            {
                // Latitude and longitude are stored as strings via Double.toString and parsed back
                // on read.
                this.setSearchByPositionLatitude(Double.parseDouble(positionSearchLatitude));
            }

            String positionSearchLongitude = properties.getProperty(this.context.getString(R.string.settingDownloadByPositionLocationLongitude));
            if (positionSearchLongitude != null)
            {
                this.setSearchByPositionLongitude(Double.parseDouble(positionSearchLongitude));
            }

            String useCustomLocation = properties.getProperty(this.context.getString(R.string.settingUseCustomLocation));
            if (useCustomLocation != null)
            {
                this.setIsUsingCustomLocation(Boolean.parseBoolean(useCustomLocation));
            }

            // Reached only if every value that was present parsed successfully.
            result = true;
        }
        catch(IOException e)
        {
            Log.e(TAG, "Failed to load the configuration property file: " + e);
        }
        catch(Exception e)
        {
            // Covers runtime failures such as a NumberFormatException from the parsing above,
            // which the IOException clause does not catch.
            Log.e(TAG, "Failed to load the configuration property file: " + e);
        }
        finally
        {
            FileUtil.close(is);
        }

        return result;
    }

    /**
     * Exports the settings as UTF-8 key=value lines into an anymallog directory at the external
     * storage root. Returns false when storage is not mounted, the directory cannot be created,
     * writing fails, or closing the writer fails. Expert mode, registration, offline loading, the
     * name constraint and the separate configuration language are not exported.
     */
    public boolean saveToSdCard()
    {
        boolean result = false;
        OutputStreamWriter output = null;

        try
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                File sdCardRoot = Environment.getExternalStorageDirectory();
                // The file name is the current time, an underscore and PREFERENCES_FILENAME. The
                // format must yield four, two and two digits joined by hyphens, an underscore,
                // then three hyphen-joined two-digit groups; otherwise
                // listImportableConfigurations will not list the file.
                String filename = DateAndTimeUtil.FileDateAndTimeFormat.format(Calendar.getInstance().getTime()) + "_" + PREFERENCES_FILENAME;

                File anymallogDir = new File(sdCardRoot.getPath() + File.separator + "anymallog");
                // Creates the directory and any missing parents on the first export.
                if (anymallogDir.exists() || anymallogDir.mkdirs())
                {
                    File saveFile = new File(anymallogDir, filename);

                    output = new OutputStreamWriter(new FileOutputStream(saveFile), StringUtil.UTF8Charset);
                    output.write(this.context.getString(R.string.settingMobileTraffic) + "=" + this.isUsingMobileTraffic() + NewLine);
                    output.write(this.context.getString(R.string.settingWirelessTraffic) + "=" + this.isUsingWirelessTraffic() + NewLine);
                    output.write(this.context.getString(R.string.settingServer) + "=" + this.getServerHost() + NewLine);
                    output.write(this.context.getString(R.string.settingServerPort) + "=" + this.getServerPort() + NewLine);
                    // The client id is written for reference only; loadConfiguration does not read
                    // it back.
                    output.write(this.context.getString(R.string.settingClientId) + "=" + this.getClientID() + NewLine);
                    output.write(this.context.getString(R.string.settingLanguage) + "=" + this.getLanguage() + NewLine);
                    output.write(this.context.getString(R.string.settingCurrentConfiguration) + "=" + this.getConfigurationID() + NewLine);
                    output.write(this.context.getString(R.string.settingGbifSearchFilter) + "=" + this.getGbifSearchFilter() + NewLine);
                    output.write(this.context.getString(R.string.settingBDBSearchRadius) + "=" + this.getSearchRadius() + NewLine);
                    output.write(this.context.getString(R.string.settingAutoUploadSightings) + "=" + this.isAutoPublishingSightings() + NewLine);
                    output.write(this.context.getString(R.string.settingSearchForAllConfigurations) + "=" + this.isSearchingForAllConfigurations() + NewLine);
                    output.write(this.context.getString(R.string.settingSearchIncludeGbif) + "=" + this.isSearchUsingGbif() + NewLine);
                    output.write(this.context.getString(R.string.settingResolveScientificNames) + "=" + this.isResolvingScienticNames() + NewLine);
                    output.write(this.context.getString(R.string.settingConfigurationLanguageIsSame) + "=" + this.isConfigurationLanguageSameAsApplication() + NewLine);
                    output.write(this.context.getString(R.string.settingSearchForConfigurationId) + "=" + this.getSearchForConfigurationIdParameter() + NewLine);
                    output.write(this.context.getString(R.string.settingSearchForConfigurationLanguage) + "=" + this.getSearchForConfigurationLanguageParameter() + NewLine);
                    output.write(this.context.getString(R.string.settingSearchForConfigurationName) + "=" + this.getSearchForConfigurationNameParameter() + NewLine);
                    output.write(this.context.getString(R.string.settingAccessRestrictionPrivate) + "=" + this.getSearchAccessPrivateParameter() + NewLine);
                    output.write(this.context.getString(R.string.settingAccessRestrictionPublic) + "=" + this.getSearchAccessPublicParameter() + NewLine);
                    output.write(this.context.getString(R.string.settingDownloadByPositionLocationLatitude) + "=" + this.getSearchByPositionLatitude() + NewLine);
                    output.write(this.context.getString(R.string.settingDownloadByPositionLocationLongitude) + "=" + this.getSearchByPositionLongitude() + NewLine);
                    output.write(this.context.getString(R.string.settingUseCustomLocation) + "=" + this.isUsingCustomLocation() + NewLine);
                    // Flushed before result is set, though the close in the finally block can
                    // still turn result back to false.
                    output.flush();

                    result = true;
                }
            }   
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to export configuration to sd-card: " + e);
        }
        finally
        {
            // A failed close counts as a failed export, even when every write succeeded.
            if (!FileUtil.close(output))
            {
                Log.e(TAG, "Failed close configuration writer.");
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns null when external storage is not mounted. Otherwise it returns the files in the
     * anymallog directory whose names match the export pattern: the timestamp shape followed by
     * "_anymallog.configuration".
     */
    public ArrayList<File> listImportableConfigurations()
    {
        ArrayList<File> result = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            result = FileUtil.listFiles(new File(sdCardRoot.getPath() + File.separator + "anymallog"), "\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}_anymallog\\.configuration", false, true);
        }

        return result;
    }

    /**
     * Writes the default of every exported setting except the client id and the current
     * configuration id, all in one commit, and returns its result. Expert mode, registration,
     * offline loading, the name constraint and the configuration language stay untouched. The
     * language becomes the localeEnglish string resource.
     */
    public boolean restoreDefaults()
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingServer), "https://server.example");
        // The port and position values are stored as strings because their getters parse strings
        // back.
        this.defaultEditor.putString(this.context.getString(R.string.settingServerPort), Integer.toString(DefaultServerPort));
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingMobileTraffic), false);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingWirelessTraffic), true);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingAutoUploadSightings), false);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingSearchForAllConfigurations), true);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingSearchIncludeGbif), true);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingResolveScientificNames), true);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingConfigurationLanguageIsSame), true);
        this.defaultEditor.putString(this.context.getString(R.string.settingSearchForConfigurationId), "*");
        this.defaultEditor.putString(this.context.getString(R.string.settingSearchForConfigurationLanguage), "*");
        this.defaultEditor.putString(this.context.getString(R.string.settingSearchForConfigurationName), "*");
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingAccessRestrictionPrivate), true);
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingAccessRestrictionPublic), true);
        this.defaultEditor.putString(this.context.getString(R.string.settingDownloadByPositionLocationLatitude), "0");
        this.defaultEditor.putString(this.context.getString(R.string.settingDownloadByPositionLocationLongitude), "0");
        this.defaultEditor.putInt(this.context.getString(R.string.settingBDBSearchRadius), DefaultBDBSearchRadius);
        this.defaultEditor.putString(this.context.getString(R.string.settingGbifSearchFilter), "");
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingUseCustomLocation), false);
        this.defaultEditor.putString(this.context.getString(R.string.settingLanguage), this.context.getString(R.string.localeEnglish));

        return this.defaultEditor.commit();
    }

    /**
     * Returns the visibility of the first entry with that uid, or false when none matches;
     * requires a loaded configuration and a non-null name.
     */
    public boolean isSpeciesDisplayed(String speciesXmlName)
    {
        boolean result = false;

        for (SpeciesInformation species : speciesConfiguration.getSpeciesList())
        {
            if (speciesXmlName.equals(species.getSpeciesUid()))
            {
                result = species.isVisible();
                break;
            }
        }

        return result;
    }

    /**
     * The getters below read preferences on every call, so values committed elsewhere are seen at
     * once. For each setting restoreDefaults covers except language, the getter's fallback equals
     * the value restoreDefaults writes.
     */
    public boolean isUsingMobileTraffic()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingMobileTraffic), false);
    }

    public boolean setUsesMobileTraffic(boolean usesMobileTraffic)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingMobileTraffic), usesMobileTraffic);
        return this.defaultEditor.commit();
    }

    public boolean isUsingWirelessTraffic()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingWirelessTraffic), true);
    }

    public boolean setUsesWirelessTraffic(boolean usesWirelessTraffic)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingWirelessTraffic), usesWirelessTraffic);
        return this.defaultEditor.commit();
    }

    public String getServerHost()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingServer), "https://server.example");
    }

    public boolean setServerHost(String serverHost)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingServer), serverHost);
        return this.defaultEditor.commit();
    }

    /**
     * The port is kept as a string preference; Integer.parseInt throws NumberFormatException if a
     * non-numeric string was stored under this key.
     */
    public int getServerPort()
    {
        String preference = this.defaultPreferences.getString(this.context.getString(R.string.settingServerPort), Integer.toString(DefaultServerPort));
        return Integer.parseInt(preference);
    }

    public boolean setServerPort(int serverPort)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingServerPort), Integer.toString(serverPort));
        return this.defaultEditor.commit();
    }

    /**
     * The Locale.getDefault fallback applies only if no language has been stored; the constructor
     * stores one on first run.
     */
    public String getLanguage()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingLanguage), Locale.getDefault().getLanguage());
    }

    public boolean setLanguage(String language)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingLanguage), language);
        return this.defaultEditor.commit();
    }

    public String getClientID()
    {
        return this.clientID;
    }

    public String getClientVersion()
    {
        return this.clientVersion;
    }

    public String getClientPlatform()
    {
        return CLIENT_PLATFORM;
    }

    /**
     * Returns the stored id of the current configuration; the constant fallback is used only
     * before any id has been stored.
     */
    public String getConfigurationID()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingCurrentConfiguration), "gallalio.org");
    }

    public boolean setConfigurationID(String configurationId)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingCurrentConfiguration), configurationId);
        return this.defaultEditor.commit();
    }

    public boolean isAutoPublishingSightings()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingAutoUploadSightings), false);
    }

    public boolean setIsAutoPublishingSightings(boolean autoPublishSightings)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingAutoUploadSightings), autoPublishSightings);
        return this.defaultEditor.commit();
    }

    public boolean isSearchingForAllConfigurations()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingSearchForAllConfigurations), true);
    }

    public boolean setIsSearchingForAllConfigurations(boolean isSearchingForAllConfigurations)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingSearchForAllConfigurations), isSearchingForAllConfigurations);
        return this.defaultEditor.commit();
    }

    public String getSearchForConfigurationIdParameter()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingSearchForConfigurationId), "*");
    }

    public boolean setSearchForConfigurationIdParameter(String searchForConfigurationIdPattern)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingSearchForConfigurationId), searchForConfigurationIdPattern);
        return this.defaultEditor.commit();
    }

    public String getSearchForConfigurationNameParameter()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingSearchForConfigurationName), "*");
    }

    public boolean setSearchForConfigurationNameParameter(String searchForConfigurationNamePattern)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingSearchForConfigurationName), searchForConfigurationNamePattern);
        return this.defaultEditor.commit();
    }

    public String getSearchForConfigurationLanguageParameter()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingSearchForConfigurationLanguage), "*");
    }

    public boolean setSearchForConfigurationLanguageParameter(String searchForConfigurationLanguagePattern)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingSearchForConfigurationLanguage), searchForConfigurationLanguagePattern);
        return this.defaultEditor.commit();
    }

    public boolean getSearchAccessPublicParameter()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingAccessRestrictionPublic), true);
    }

    public boolean setSearchAccessPublicParameter(boolean accessPublic)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingAccessRestrictionPublic), accessPublic);
        return this.defaultEditor.commit();
    }

    public boolean getSearchAccessPrivateParameter()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingAccessRestrictionPrivate), true);
    }

    public boolean setSearchAccessPrivateParameter(boolean accessPrivate)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingAccessRestrictionPrivate), accessPrivate);
        return this.defaultEditor.commit();
    }

    /**
     * Shares its key with getSearchByPositionLongitude, so both method pairs read and write the
     * same stored value.
     */
    public double getLongitudePosition()
    {
        String preference = this.defaultPreferences.getString(this.context.getString(R.string.settingDownloadByPositionLocationLongitude), "0");
        return Double.parseDouble(preference);
    }

    public boolean setLongitudePosition(double longitudePosition)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingDownloadByPositionLocationLongitude), Double.toString(longitudePosition));
        return this.defaultEditor.commit();
    }

    /**
     * Shares its key with getSearchByPositionLatitude, so both method pairs read and write the
     * same stored value.
     */
    public double getLatitudePosition()
    {
        String preference = this.defaultPreferences.getString(this.context.getString(R.string.settingDownloadByPositionLocationLatitude), "0");
        return Double.parseDouble(preference);
    }

    public boolean setLatitudePosition(double latitudePosition)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingDownloadByPositionLocationLatitude), Double.toString(latitudePosition));
        return this.defaultEditor.commit();
    }

    public boolean isSearchUsingGbif()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingSearchIncludeGbif), true);
    }

    public boolean setIsSearchUsingGbif(boolean isSearchIncludeGbif)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingSearchIncludeGbif), isSearchIncludeGbif);
        return this.defaultEditor.commit();
    }

    public boolean isResolvingScienticNames()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingResolveScientificNames), true);
    }

    public boolean setIsResolvingScienticNames(boolean isResolveScienticNames)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingResolveScientificNames), isResolveScienticNames);
        return this.defaultEditor.commit();
    }

    /**
     * Picks the language used for loading configurations. Example: with application language "de"
     * and the same-as-application flag true, the result is "de". With the flag false and "en"
     * stored under the configuration-language key, it is "en"; with the flag false and nothing
     * stored, it is "de" again.
     */
    public String getConfigurationLanguage()
    {
        String result = this.getLanguage();

        if (!(this.isConfigurationLanguageSameAsApplication()))
        {
            result = this.defaultPreferences.getString(this.context.getString(R.string.settingCurrentConfigurationLanguage), this.getLanguage());
        }

        return result;
    }

    public boolean setConfigurationLanguage(String configurationLanguage)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingCurrentConfigurationLanguage), configurationLanguage);
        return this.defaultEditor.commit();
    }

    public boolean isConfigurationLanguageSameAsApplication()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingConfigurationLanguageIsSame), true);
    }

    public boolean setConfigurationLanguageSameAsApplication(boolean isConfigurationLanguageSameAsApplication)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingConfigurationLanguageIsSame), isConfigurationLanguageSameAsApplication);
        return this.defaultEditor.commit();
    }

    public int getPictureSize()
    {
        return this.pictureSize;
    }

    /**
     * Builds the path of a temp folder inside the anymallog directory without creating it; returns
     * null when external storage is not mounted.
     */
    public String getTemporaryDirectory()
    {
        String result = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            result = sdCardRoot.getAbsolutePath() + File.separator + "anymallog" + File.separator + "temp";
        }

        return result;
    }

    public String getGbifSearchFilter()
    {
        return this.defaultPreferences.getString(this.context.getString(R.string.settingGbifSearchFilter), "");
    }

    public boolean setGbifSearchFilter(String filter)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingGbifSearchFilter), filter);
        return this.defaultEditor.commit();
    }

    /**
     * The value must be written with putInt, as every writer in this class does; a value of
     * another type under this key makes getInt throw ClassCastException.
     */
    public int getSearchRadius()
    {
        return this.defaultPreferences.getInt(this.context.getString(R.string.settingBDBSearchRadius), DefaultBDBSearchRadius);
    }

    public boolean setSearchRadius(int radius)
    {
        this.defaultEditor.putInt(this.context.getString(R.string.settingBDBSearchRadius), radius);
        return this.defaultEditor.commit();
    }

    public double getSearchByPositionLatitude()
    {
        return Double.parseDouble(this.defaultPreferences.getString(this.context.getString(R.string.settingDownloadByPositionLocationLatitude), "0"));
    }

    public boolean setSearchByPositionLatitude(double latitude)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingDownloadByPositionLocationLatitude), Double.toString(latitude));
        return this.defaultEditor.commit();
    }

    public double getSearchByPositionLongitude()
    {
        return Double.parseDouble(this.defaultPreferences.getString(this.context.getString(R.string.settingDownloadByPositionLocationLongitude), "0"));
    }

    public boolean setSearchByPositionLongitude(double longitude)
    {
        this.defaultEditor.putString(this.context.getString(R.string.settingDownloadByPositionLocationLongitude), Double.toString(longitude));
        return this.defaultEditor.commit();
    }

    public boolean isUsingCustomLocation()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingUseCustomLocation), false);
    }

    public boolean setIsUsingCustomLocation(boolean usingCustomLocation)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingUseCustomLocation), usingCustomLocation);
        return this.defaultEditor.commit();
    }

    /**
     * Not exported, imported or reset by restoreDefaults; reads as false until it has been set.
     */
    public boolean isLoadingOfflineContent()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingLoadOfflineContent), false);
    }

    public boolean setIsLoadingOfflineContent(boolean loadOffline)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingLoadOfflineContent), loadOffline);
        return this.defaultEditor.commit();
    }

    /**
     * The base name comes from a string resource, so it follows the application's resource locale.
     */
    public String getPositionConfigurationNameBase()
    {
        String result = context.getString(R.string.localSpeciesConfigurationName);
        return result;        
    }

    /**
     * Stored as the constraint's numeric id; when nothing is stored, id 0 is passed to GetById.
     */
    public SearchSpeciesNameConstraint getSearchForNameConstraint()
    {
        SearchSpeciesNameConstraint result = SearchSpeciesNameConstraint.GetById(this.defaultPreferences.getInt(this.context.getString(R.string.settingSearchNameConstraint), 0));
        return result;
    }

    public boolean setSearchForNameConstraint(SearchSpeciesNameConstraint searchNameForConstraint)
    {
        this.defaultEditor.putInt(this.context.getString(R.string.settingSearchNameConstraint), searchNameForConstraint.getId());
        return this.defaultEditor.commit();
    }

    public boolean isDeviceRegistered()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingIsRegistered), false);
    }

    /**
     * Only ever sets the flag to true; this class offers no way to clear it.
     */
    public boolean setDeviceRegistered()
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingIsRegistered), true);
        return this.defaultEditor.commit();
    }

    public boolean isInExpertMode()
    {
        return this.defaultPreferences.getBoolean(this.context.getString(R.string.settingExpertMode), false);
    }

    public boolean setExpertMode(boolean expertMode)
    {
        this.defaultEditor.putBoolean(this.context.getString(R.string.settingExpertMode), expertMode);
        return this.defaultEditor.commit();
    }

    /**
     * Runs on the executor thread, so listeners receive postOperationFinished off the caller's
     * thread. TRUE is sent regardless of what getConfigurationContent did.
     */
    private void configurationLoadedCallback()
    {
        for (OperationFinishedListener<Boolean> listener : this.operationListenerList)
        {
            listener.postOperationFinished(Boolean.TRUE);
        }
    }

    /**
     * Copies the set under the lock, so listeners are called without holding it and add or remove
     * calls on other threads during callbacks do not disturb the loop. This runs on whatever
     * thread the persistence layer uses for its callbacks.
     */
    private void elementParsedCallback(SpeciesInformation information)
    {
        ArrayList<SpeciesDisplayStateChangedListener> listeners;
        synchronized (this.listenerList)
        {
            listeners = new ArrayList<SpeciesDisplayStateChangedListener>(this.listenerList);
        }

        for (SpeciesDisplayStateChangedListener listener : listeners)
        {
            listener.speciesInformationAdded(information);
        }
    }

    public int getSpeciesRowPictureSize()
    {
        return this.speciesRowPictureSize;
    }

    public int getMaximumPictureSize()
    {
        return this.maximumPictureSize;
    }

    /**
     * Background task that fills one captured configuration. run hands this object to
     * getConfigurationContent as the callback, elementParsed forwards each species the persistence
     * layer reports to the display listeners, and once that call returns the operation listeners
     * are told loading finished.
     */
    private class AsynchronousPopulationRunnable implements Runnable, SimpleCallbackListener<SpeciesInformation>
    {
        private SpeciesConfiguration configuration = null;
        private PersistenceService persistence = null;

        public AsynchronousPopulationRunnable(SpeciesConfiguration configuration, PersistenceService persistence)
        {
            this.configuration = configuration;
            this.persistence = persistence;
        }

        public void run()
        {
            this.persistence.getConfigurationContent(configuration, this);
            // Called only after getConfigurationContent returns, so completion is signalled after
            // every species reported during that call.
            configurationLoadedCallback();
        }

        /**
         * Invoked by the persistence layer for each reported entry; it hands the entry to a
         * snapshot of the registered display listeners.
         */
        public void elementParsed(SpeciesInformation parsedElement)
        {
            elementParsedCallback(parsedElement);
        }
    }
}
