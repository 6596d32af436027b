package org.gallalio.anymallog.communication;

import android.os.Handler;
import android.util.Log;

import de.soltevo.interfaces.CallbackListener;
import de.soltevo.services.ConnectivityService;
import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.Filecontent;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Parameter.ValueType;
import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.SpeciesWikiInformation;
import org.gallalio.anymallog.data.Status;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.enums.AnymalLogParameter;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.enums.FileType;
import org.gallalio.anymallog.gui.adapter.LocalWikipediaLinkAvailableCache;
import org.gallalio.anymallog.gui.preferences.AnymalLogPreferenceWorker;
import org.gallalio.anymallog.gui.preferences.AnymalLogPreferenceWorker.ReturnCode;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.anymallog.persistence.OfflineContentWorker;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.util.WikipediaLink;
import org.gallalio.anymallog.xml.CommunicationSerializer;
import org.gallalio.anymallog.xml.FileMetaInfoSerializer;
import org.gallalio.anymallog.xml.PictureInformationParser;

/**
 * Synchronous methods to load and save data from/to the server. Make sure that
 * you do not call those methods from the UI thread due to network connections.
 * 
 */
public class CommunicationWorker {

    private static final String TEMP_OFFLINE_EXTENSION = ".tmp.zip";

    private static final String TAG = CommunicationWorker.class.getName();


    /**
     * This executor is shared by all instances. Registration checks run one at a time and in
     * submission order, off the caller's thread.
     */
    private static ExecutorService CheckIfRegisteredThreadpool = Executors.newSingleThreadExecutor();


    /**
     * Once set, this flag is never reset in this class. It is checked before the send in
     * loadSpeciesConfigurationListFromServer and before each species in the picture loop, so a
     * cancelled worker stops there on every later call.
     */
    private transient volatile boolean cancelled = false;

    /**
     * Every load method replaces this reference with the communication it uses, so cancel() only
     * reaches the most recent one.
     */
    private ServerCommunication communication = null;

    /**
     * Cancel the load process.
     */
    public void cancel() {
        // The flag is set before the running communication is cancelled, so loops that test it
        // stop even when no communication exists yet.
        this.cancelled = true;
        // The reference is null before any load has run, or when the factory returned no
        // communication.
        if (communication != null) {
            communication.cancel();
        }
    }


    /**
     * Load configurations from server.
     * 
     * @param configuration the configuration service holding the search parameters
     * 
     * @return list of configurations
     */
    public ArrayList<Configuration> loadSpeciesConfigurationListFromServer(AnymalLogConfigurationService configuration,
                                                                           ConnectivityService connectivityService, PersistenceService persistenceService) {
        ArrayList<Configuration> result = null;

        CommunicationSerializer serializer = new CommunicationSerializer();
        // This overload passes no temporary directory or picture path. When no communication is
        // created, the method returns null.
        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService);
        if (communication != null) {

            // create request
            String request = "";
            // Searching for all configurations sends a request without any filter parameters.
            if (configuration.isSearchingForAllConfigurations()) {
                request = serializer.createSimpleRequest(CommunicationType.SpecieslistRequest, configuration);
            } else {
                // Each text filter may expand into several parameters, and an empty filter becomes
                // a single "%" wildcard. The private and public flags are always sent.
                ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
                parameters.addAll(createSearchParametersForSql(configuration.getSearchForConfigurationIdParameter(),
                        AnymalLogParameter.CONFIGURATION_ID.toString(), ValueType.String));
                parameters.addAll(createSearchParametersForSql(configuration.getSearchForConfigurationNameParameter(),
                        AnymalLogParameter.CONFIGURATION_NAME.toString(), ValueType.String));
                parameters.addAll(createSearchParametersForSql(configuration.getSearchForConfigurationLanguageParameter(),
                        AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), ValueType.String));
                parameters.add(new Parameter<Boolean>(AnymalLogParameter.CONFIGURATION_SEARCH_PRIVATE.toString(),
                        Boolean.valueOf(configuration.getSearchAccessPrivateParameter()), ValueType.Boolean));
                parameters.add(new Parameter<Boolean>(AnymalLogParameter.CONFIGURATION_SEARCH_PUBLIC.toString(),
                        Boolean.valueOf(configuration.getSearchAccessPublicParameter()), ValueType.Boolean));

                request = serializer.createRequestWithParameters(CommunicationType.SpecieslistRequest, configuration,
                        parameters);
            }

            // send request to server
            if (!cancelled) {
                communication.sendRequest(request);
                Communication<?> responseContainer = this.communication.getResponse();
                // The content type check guards the unchecked cast below. A null response or any
                // other content type leaves the result null.
                if ((responseContainer != null) && (ContentType.ConfigurationList == responseContainer.getContentType())) {
                    result = (ArrayList<Configuration>) responseContainer.getContent();
                }
            }
        }

        return result;
    }


    /**
     * Load the list of all species guides from the server.
     * 
     * @param configuration       the configuration service
     * @param connectivityService the network access service
     * 
     * @return list of configurations or null.
     */
    public ArrayList<Configuration> loadSpeciesGuidesFromServer(AnymalLogConfigurationService configuration,
                                                                ConnectivityService connectivityService) {
        ArrayList<Configuration> result = null;

        CommunicationSerializer serializer = new CommunicationSerializer();
        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());
        if (communication != null) {
            // create request
            String request = serializer.createSimpleRequest(CommunicationType.SpecieslistRequest, configuration);

            // send request to server
            communication.sendRequest(request);
            Communication<?> responseContainer = this.communication.getResponse();
            if ((responseContainer != null) && (ContentType.ConfigurationList == responseContainer.getContentType())) {
                result = (ArrayList<Configuration>) responseContainer.getContent();
            }
        }

        return result;
    }


    /**
     * Load the list of log forms available for the configured language.
     * 
     * @param configuration       the configuration service
     * @param connectivityService the network access service
     * 
     * @return the available log forms, empty if none were loaded.
     */
    public ArrayList<LogForm> loadLogFormList(AnymalLogConfigurationService configuration,
                                              ConnectivityService connectivityService) {
        // The result starts out empty, so callers never receive null.
        ArrayList<LogForm> result = new ArrayList<LogForm>();

        CommunicationSerializer serializer = new CommunicationSerializer();
        ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
        parameters.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(),
                configuration.getConfigurationLanguage(), ValueType.String));

        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());
        if (communication != null) {
            // create request
            String request = serializer.createRequestWithParameters(CommunicationType.ListLogFormsRequest,
                    configuration, parameters);

            // send request to server
            communication.sendRequest(request);
            Communication<?> responseContainer = this.communication.getResponse();
            if ((responseContainer != null) && (ContentType.ParameterList == responseContainer.getContentType())) {
                ArrayList<Parameter<?>> receivedForms = (ArrayList<Parameter<?>>) responseContainer.getContent();
                for (Parameter<?> p : receivedForms) {
                    LogForm form = new LogForm();
                    form.setName(p.getParameterName());
                    // The parameter info carries the form version as decimal text, and the value
                    // is expected to be a Long id. Non-numeric info throws NumberFormatException,
                    // and a value of another type throws ClassCastException.
                    form.setVersion(Integer.parseInt(p.getParameterInfo()));
                    form.setId(((Long) p.getParameterValue()).intValue());
                    form.setLocale(configuration.getConfigurationLanguage());
                    result.add(form);
                }
            }
        }

        return result;
    }


    /**
     * Load the gui components of the given log form and add them to it.
     * 
     * @param configuration       the configuration service
     * @param connectivityService the network access service
     * @param logForm             the log form to load the components for
     * 
     * @return true if components were loaded.
     */
    public boolean loadLogFormComponents(AnymalLogConfigurationService configuration,
                                         ConnectivityService connectivityService, LogForm logForm) {
        boolean result = false;

        CommunicationSerializer serializer = new CommunicationSerializer();
        ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
        parameters.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(),
                configuration.getConfigurationLanguage(), ValueType.String));
        parameters.add(new Parameter<Long>(AnymalLogParameter.LOG_FORM_ID.toString(), Long.valueOf(logForm.getId()),
                ValueType.Long));

        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());
        if (communication != null) {

            // create request
            String request = serializer.createRequestWithParameters(CommunicationType.LoadLogFormRequest, configuration,
                    parameters);

            // send request to server
            communication.sendRequest(request);
            Communication<?> responseContainer = this.communication.getResponse();
            if ((responseContainer != null) && (ContentType.GuiComponentList == responseContainer.getContentType())) {
                ArrayList<GuiComponent> result_list = (ArrayList<GuiComponent>) responseContainer.getContent();

                if (result_list != null) {
                    // Components are appended to those already on the form, so calling this twice
                    // adds them twice. An empty list still returns true.
                    logForm.getComponents().addAll(result_list);
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Load configuration to position, will also download the species and pictures.
     * 
     * @param configuration the configuration service providing the position
     * @param persistence   the service to read and store data
     * @param communication the communication to use
     * 
     * @return the best matching configuration for the given GPS position or null.
     */
    public SpeciesConfiguration loadSpeciesConfigurationByPosition(AnymalLogConfigurationService configuration,
                                                                   PersistenceService persistence, ServerCommunication communication) {
        return loadSpeciesConfigurationByPosition(configuration, persistence, communication, null);
    }


    /**
     * Load configuration to position, will also download the species and pictures.
     * 
     * @param configuration    the configuration service providing the position
     * @param persistence      the service to read and store data
     * @param communication    the communication to use
     * @param callbackListener listener informed by the response parser, may be null
     * 
     * @return the best matching configuration for the given GPS position or null.
     */
    public SpeciesConfiguration loadSpeciesConfigurationByPosition(AnymalLogConfigurationService configuration,
                                                                   PersistenceService persistence, ServerCommunication communication,
                                                                   CallbackListener<SpeciesConfiguration, SpeciesInformation> callbackListener) {

        // The given communication is stored in the field so that cancel() reaches it during this
        // request and the picture download. Passing null returns null without sending anything.
        this.communication = communication;

        SpeciesConfiguration result = null;

        CommunicationSerializer serializer = new CommunicationSerializer();
        if (this.communication != null) {
            // The listener is registered only for this request and is removed again once the
            // response has been processed.
            if (callbackListener != null) {
                this.communication.addParserCallbackListener(callbackListener);
            }

            double latitude = configuration.getLatitudePosition();
            double longitude = configuration.getLongitudePosition();

            // create request
            ArrayList<Parameter<?>> parameters = getLocationBasedParameters(configuration, latitude, longitude);
            String request = serializer.createRequestWithParameters(CommunicationType.SpeciesconfigurationRequest,
                    configuration, parameters);

            // send request to server
            this.communication.sendRequest(request);
            Communication<?> responseContainer = this.communication.getResponse();
            if ((responseContainer != null)
                    && (ContentType.SpeciesConfiguration == responseContainer.getContentType())) {
                ArrayList<SpeciesConfiguration> speciesConfigurationResult = (ArrayList<SpeciesConfiguration>) responseContainer
                        .getContent();

                // Exactly one configuration is accepted. Zero or several return null and skip the
                // picture download.
                if ((speciesConfigurationResult != null) && (speciesConfigurationResult.size() == 1)) {
                    result = speciesConfigurationResult.get(0);
                    // The position stored is the requested one, not one taken from the response.
                    result.setPosition(new Position(latitude, longitude));

                    String nearbyName = result.getNearbyName();
                    // A nearby name is joined to the name base with " - ". For example, base
                    // "Position" and nearby "Lake" give "Position - Lake", which is then combined
                    // with the coordinates.
                    if (nearbyName != null && nearbyName.length() > 0) {
                        result.setConfiguration(StringUtil.createLocationConfigurationName(configuration
                                .getPositionConfigurationNameBase() + " - " + nearbyName, latitude, longitude));
                    } else {
                        result.setConfiguration(StringUtil.createLocationConfigurationName(
                                configuration.getPositionConfigurationNameBase(), latitude, longitude));
                    }

                    result.setPositionConfiguration(true);

                    // load pictures
                    ArrayList<SpeciesInformation> speciesListForPictureDownload = new ArrayList<SpeciesInformation>(
                            result.getSpeciesList());
                    // Pictures are fetched over the same communication, so cancel() also stops
                    // this download between species.
                    downloadPicturesForSpecies(speciesListForPictureDownload, configuration, persistence,
                            this.communication);
                }
            }

            if (callbackListener != null) {
                this.communication.removeParserCallbackListener(callbackListener);
            }
        }

        return result;
    }


    /**
     * Load selected configuration, will only return the StatusCode. The
     * result is stored in the SQLITE database.
     * 
     * @param configurationDescription the configuration key describing the configuration to load.
     * @param configuration            the configuration service
     * @param persistence              the service to store data
     * @param connectivityService      the network access service
     * 
     * @return the result code of the load process.
     */
    public ReturnCode loadSelectedConfiguration(String configurationDescription,
                                                AnymalLogConfigurationService configuration, PersistenceService persistence,
                                                ConnectivityService connectivityService) {
        ReturnCode result = ReturnCode.Error;

        CommunicationSerializer serializer = new CommunicationSerializer();
        // The key parts are used as index 0 = uid, 1 = language and 2 = version.
        // Double.parseDouble throws NumberFormatException if the version part is not numeric.
        String[] configStrings = AnymalLogPreferenceWorker.parseConfigurationKey(configurationDescription);
        SpeciesConfiguration speciesConfiguration = new SpeciesConfiguration(configStrings[0], "",
                Double.parseDouble(configStrings[2]), configStrings[1], null, null);

        // create request
        ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
        String request = serializer
                .createSpeciesConfigurationRequest(speciesConfiguration, configuration, parameters);

        // send request to server
        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());
        if (communication != null) {
            communication.sendRequest(request);
            Communication<?> responseContainer = communication.getResponse();
            if ((responseContainer != null)
                    && (ContentType.SpeciesConfiguration == responseContainer.getContentType())) {
                ArrayList<SpeciesConfiguration> speciesConfigurationResult = (ArrayList<SpeciesConfiguration>) responseContainer
                        .getContent();
                // The configuration is persisted before any picture is downloaded. The returned
                // code reflects only the install step.
                result = installConfiguration(speciesConfigurationResult, persistence, configuration);

                // load pictures
                if (speciesConfigurationResult.size() == 1) {
                    SpeciesConfiguration receivedGuide = speciesConfigurationResult.get(0);
                    downloadPicturesForSpecies(receivedGuide, configuration, persistence, communication);
                }
            }
        } else {
            // NoConnectivity is returned only when no communication could be created. A null
            // response or one of another type leaves Error.
            result = ReturnCode.NoConnectivity;
        }

        return result;
    }


    /**
     * Load selected guide from the server and download its pictures.
     * 
     * @param configurationUid      The configuration id to download.
     * @param version               The version of the conifuration to load.
     * @param language              the language to load.
     * @param configurationService  The configuration service.
     * @param persistenceService    The persistence service.
     * @param connectivityService   The connectivity service.
     * @param pictureDownloadLister listener informed by the response parser, may be null.
     * 
     * @return the loaded configuration or null.
     */
    public SpeciesConfiguration loadSelectedGuide(String configurationUid, double version, String language,
            AnymalLogConfigurationService configurationService, PersistenceService persistenceService,
            ConnectivityService connectivityService,
            CallbackListener<SpeciesConfiguration, SpeciesInformation> pictureDownloadLister) {
        SpeciesConfiguration result = null;

        CommunicationSerializer serializer = new CommunicationSerializer();
        SpeciesConfiguration speciesConfiguration = new SpeciesConfiguration(configurationUid, "", version, language,
                null, null);

        // create request
        ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
        String request = serializer.createSpeciesConfigurationRequest(speciesConfiguration, configurationService,
                parameters);

        // send request to server
        communication = ServerCommunicationFactory.createServerCommunication(configurationService,
                connectivityService, configurationService.getTemporaryDirectory(), PictureWorker.getPathToPictures());
        if (communication != null) {
            if (pictureDownloadLister != null) {
                communication.addParserCallbackListener(pictureDownloadLister);
            }
            communication.sendRequest(request);
            Communication<?> responseContainer = communication.getResponse();
            if ((responseContainer != null)
                    && (ContentType.SpeciesConfiguration == responseContainer.getContentType())) {
                ArrayList<SpeciesConfiguration> speciesConfigurationResult = (ArrayList<SpeciesConfiguration>) responseContainer
                        .getContent();

                if ((speciesConfigurationResult != null) && (speciesConfigurationResult.size() == 1)) {
                    result = speciesConfigurationResult.get(0);
                    // fire loading of pictures
                    downloadPicturesForSpecies(result, configurationService, persistenceService, connectivityService);
                }
            }

            if (pictureDownloadLister != null) {
                communication.removeParserCallbackListener(pictureDownloadLister);
            }
        }

        return result;
    }


    /**
     * Load offline web-content from server and cache them for later use even when no internet
     * connection is available.
     * 
     * @param configuration       The configuration to gain the configuration details.
     * @param persistence         The data access layer to load the species list.
     * @param connectivityService The service to check if wifi traffic is allowed and available.
     * 
     * @return the result code of the load process.
     */
    public ReturnCode loadOfflineWebSites(AnymalLogConfigurationService configuration, PersistenceService persistence,
            ConnectivityService connectivityService, Handler mapViewHandler) {
        ReturnCode result = ReturnCode.Error;

        // The whole method needs wifi. Without it, nothing is removed or requested, and
        // NoConnectivity is returned.
        if (connectivityService.isWifiTrafficAllowedAndAvailable()) {
            CommunicationSerializer serializer = new CommunicationSerializer();

            // -------------------------------------------------------------
            // clear existing content
            // -------------------------------------------------------------
            String language = configuration.getConfigurationLanguage();
            HashMap<String, SpeciesWikiInformation> speciesMap = persistence.getSpeciesWikipediaInfo(configuration
                    .getCurrentSpeciesConfiguration());
            // Existing offline content is removed before anything is requested. If the request or
            // a download fails later, these species are left without offline content.
            OfflineContentWorker.removeExistingOfflineContent(speciesMap.keySet(), language);


            // An empty species map means nothing is sent to the server, and the method reports Ok.
            if (!speciesMap.isEmpty()) {
                // -------------------------------------------------------------
                // send request to server to get file list
                // -------------------------------------------------------------
                ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
                for (SpeciesWikiInformation species : speciesMap.values()) {
                    String url = species.getWikipediaUrl();
                    // The generated link is used when the stored URL is null or empty.
                    if (((url != null) && (url.length() == 0)) || url == null) {
                        url = WikipediaLink.getUrlForSpecies(species, language);
                    }
                    try {
                        // The URL is decoded, so for example "Red%20fox" becomes "Red fox".
                        // URLDecoder also turns '+' into a space. Each parameter carries the
                        // species uid as its fourth argument.
                        url = URLDecoder.decode(url, "UTF8");
                        parameters.add(new Parameter<String>(AnymalLogParameter.URL.toString(), url,
                                ValueType.String, species.getSpeciesUid()));
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, "Failed to convert URL to UTF-8: " + url);
                    }
                }
                // The language parameter is appended after all URL parameters.
                parameters.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), language,
                        ValueType.String));
                String request = serializer.createPrepareOfflineWebsiteRequest(configuration, parameters);

                communication = ServerCommunicationFactory.createServerCommunication(configuration,
                        connectivityService, configuration.getTemporaryDirectory(),
                        PictureWorker.getPathToPictures());
                if (communication != null) {
                    communication.sendRequest(request);
                    Communication<?> responseContainer = communication.getResponse();
                    if ((responseContainer != null)
                            && (ContentType.Filecontent == responseContainer.getContentType())) {
                        ArrayList<Filecontent> fileList = (ArrayList<Filecontent>) responseContainer.getContent();

                        // Success is the AND of every stored file, so one failed file makes the
                        // whole call return Error, even though the other files stay stored and
                        // cached.
                        boolean success = true;
                        if ((fileList != null) && !fileList.isEmpty()) {
                            // -------------------------------------------------------------
                            // iterate through file list and get them
                            // -------------------------------------------------------------
                            File dir = new File(configuration.getTemporaryDirectory());
                            LocalWikipediaLinkAvailableCache cache = LocalWikipediaLinkAvailableCache.getInstance();
                            for (Filecontent file : fileList) {
                                // Wifi is checked again before every file. Losing wifi stops
                                // the loop and makes the whole call return Error.
                                if (connectivityService.isWifiTrafficAllowedAndAvailable()) {
                                    // Each file is first written to the temporary directory as its
                                    // name plus ".tmp.zip". For example, "abc" becomes
                                    // "abc.tmp.zip".
                                    File tmpFile = new File(dir, file.getFilename() + TEMP_OFFLINE_EXTENSION);
                                    communication.sendDownloadOfflineContentRequest(file.getFilename(), language,
                                            tmpFile);
                                    // The file name returned by the server doubles as the species
                                    // uid, both for storage and for the link cache.
                                    String speciesUid = file.getFilename();
                                    boolean downloadOk = OfflineContentWorker.storeWebContent(tmpFile, speciesUid,
                                            language);
                                    success &= downloadOk;

                                    if (downloadOk) {
                                        // Only species whose content was stored are marked as
                                        // available in the cache.
                                        cache.updateCacheToAvailable(speciesUid, language);
                                    }
                                } else {
                                    // do not wait until connection is gone, cancel instead
                                    success = false;
                                    break;
                                }
                            }
                        } else {
                            success = false;
                            result = ReturnCode.NoDataReturned;
                        }

                        if (success) {
                            result = ReturnCode.Ok;
                        } else if (result != ReturnCode.NoDataReturned) {
                            Log.e(TAG, "Error saving the offline files.");
                            result = ReturnCode.Error;
                        }
                    }
                } else {
                    // NoConnectivity is returned only when the factory gives no communication. A
                    // null response or one of another type leaves the result at Error.
                    result = ReturnCode.NoConnectivity;
                }
            } else {
                Log.i(TAG, "All content already on sd-card.");
                result = ReturnCode.Ok;
            }
        } else {
            result = ReturnCode.NoConnectivity;
        }

        return result;
    }


    /**
     * Handles the download call to download pictures for given species.
     * 
     * @param loadedConfiguration the configuration whose species pictures are downloaded.
     */
    public void downloadPicturesForSpecies(SpeciesConfiguration loadedConfiguration,
                                           final AnymalLogConfigurationService configuration, final PersistenceService persistence,
                                           final ConnectivityService connectivityService) {
        // Without wifi traffic, this does nothing and the field is left unchanged.
        if (connectivityService.isWifiTrafficAllowedAndAvailable()) {
            communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                    configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());
            if (communication != null) {
                downloadPicturesForSpecies(loadedConfiguration, configuration, persistence, communication);
            }
        }
    }


    /**
     * Handles the download call to download pictures for given species.
     * 
     * @param loadedConfiguration the configuration whose species pictures are downloaded.
     * @param configuration       the configuration with the local database
     * @param persistence         the service to read and store data.
     */
    public void downloadPicturesForSpecies(SpeciesConfiguration loadedConfiguration,
                                           final AnymalLogConfigurationService configuration, final PersistenceService persistence,
                                           ServerCommunication communication) {

        // The species list is copied, so the download iterates its own list.
        ArrayList<SpeciesInformation> speciesListForPictureDownload = new ArrayList<SpeciesInformation>(
                loadedConfiguration.getSpeciesList());

        downloadPicturesForSpecies(speciesListForPictureDownload, configuration, persistence, communication);
    }


    /**
     * Handles the download call to download pictures for given species.
     * 
     * @param speciesListForPictureDownload the species to load.
     * @param configuration                 the configuration with the local database and picture
     *                                      size
     * @param persistence                   the service to read and store data.
     * @param communication                 the communication service running during data
     *                                      transfers.
     */
    public void downloadPicturesForSpecies(ArrayList<SpeciesInformation> speciesListForPictureDownload,
                                           AnymalLogConfigurationService configuration, PersistenceService persistence,
                                           ServerCommunication communication) {
        downloadPicturesForSpecies(speciesListForPictureDownload, configuration, persistence, communication, null);
    }


    /**
     * Handles the download call to download pictures for given species.
     * 
     * @param speciesListForPictureDownload the species to load.
     * @param configuration                 the configuration with the local database and picture
     *                                      size
     * @param persistence                   the service to read and store data.
     * @param communication                 the communication service running during data
     *                                      transfers.
     */
    public void downloadPicturesForSpecies(ArrayList<SpeciesInformation> speciesListForPictureDownload,
                                           AnymalLogConfigurationService configuration, PersistenceService persistence,
                                           ServerCommunication communication, CommunicationProgressListener progressListener) {

        // The given communication is stored in the field so that cancel() can reach it while
        // pictures are downloaded.
        this.communication = communication;

        FileMetaInfoSerializer metaInfoSerializer = new FileMetaInfoSerializer();

        ArrayList<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
        // The maximum picture size is built into one parameter, which is reused for every species.
        parameters.add(new Parameter<Long>(AnymalLogParameter.PICTURE_SIZE.toString(),
                Long.valueOf(configuration.getMaximumPictureSize()), ValueType.Long));
        // One parser is reused for every text response and reset after each parse.
        PictureInformationParser parser = new PictureInformationParser();

        ArrayList<String> fileList = new ArrayList<String>();

        int speciesProcessed = 0;
        int totalSpecies = speciesListForPictureDownload.size();
        // The value starts at -1, so the first value from getProgressPercentage is posted unless
        // it is also -1.
        int currentPercentage = -1;
        if (progressListener != null) {
            progressListener.postMessage(R.string.loadingPictures);
        }
        for (SpeciesInformation species : speciesListForPictureDownload) {
            // Cancellation is checked before each species. A species whose download has already
            // started is finished first.
            if (cancelled) {
                break;
            }

            StringWriter stringWriter = new StringWriter();
            // Species that already have a picture make no request but still count toward progress.
            if (!PictureWorker.pictureExists(species)) {
                metaInfoSerializer.serializeMetaInfo(stringWriter, configuration.getClientID(),
                        species.getSpeciesUid(), FileType.Image, "png", parameters);

                MultipartResponseContainer responseContainer = this.communication.sendDownloadContentRequest(
                        stringWriter.toString(), PictureWorker.getPathToPictures());
                // Any status other than Ok skips this species without an error.
                if (responseContainer.getStatusCode() == StatusCode.Ok) {
                    ArrayList<String> listOfFileInformations = responseContainer.getTextResponses();
                    ArrayList<File> listOfFiles = responseContainer.getBinaryResponses();

                    // Text and binary parts are paired by index. They are processed only when both
                    // lists have the same size.
                    if (listOfFileInformations.size() == listOfFiles.size()) {
                        for (int i = 0; i < listOfFileInformations.size(); i++) {
                            parser.parse(listOfFileInformations.get(i));
                            ArrayList<PictureInformation> pictureInformations = parser.getResult();
                            parser.reset();
                            // Only the first picture information of each text part is used. When
                            // there is none, the received file is deleted, since nothing in the
                            // database refers to it.
                            if (!pictureInformations.isEmpty()) {
                                PictureInformation pictureInformation = pictureInformations.get(0);
                                File pictureFile = listOfFiles.get(i);

                                persistence.updatePictureInformation(species.getSpeciesUid(),
                                        pictureFile.getAbsolutePath(), pictureInformation);
                                fileList.add(pictureFile.getName());
                            } else {
                                FileUtil.delete(listOfFiles.get(i));
                            }
                        }
                    }
                }
            }

            // update progress
            if (progressListener != null) {
                // The counter advances only while a listener is present. A percentage is posted
                // only when it differs from the last one posted, so repeated values are not sent.
                ++speciesProcessed;
                int percentage = MathUtil.getProgressPercentage(totalSpecies, speciesProcessed);
                if (percentage != currentPercentage) {
                    progressListener.postProgress(percentage);
                    currentPercentage = percentage;
                }
            }
        }
    }


    /**
     * Load species information for given uids if available.
     * 
     * @param speciesUidsToDownload The list of species to download.
     * @param language              The language to get the content for.
     * @param configuration         For caching and network communication.
     * @param persistence           The data access layer.
     * @param connectivityService   For network communication.
     * 
     * @return The list of species information or null.
     */
    public ArrayList<SpeciesInformation> downloadSpeciesByUids(ArrayList<String> speciesUidsToDownload,
                                                               String language, AnymalLogConfigurationService configuration, PersistenceService persistence,
                                                               ConnectivityService connectivityService) {
        ArrayList<SpeciesInformation> result = null;

        ArrayList<Parameter<?>> searchList = new ArrayList<Parameter<?>>();
        searchList.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), language,
                ValueType.String));
        // All uids go into one parameter separated by "|". For example, "a" and "b" give "a|b".
        searchList.add(new Parameter<String>(AnymalLogParameter.SPECIES_UID.toString(), StringUtil
                .createSeperatedString(speciesUidsToDownload, "|"), ValueType.String));

        CommunicationSerializer serializer = new CommunicationSerializer();
        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());

        if (communication != null) {
            String requestAsString = serializer.createRequestWithParameters(CommunicationType.SearchSpeciesRequest,
                    configuration, searchList);
            communication.sendRequest(requestAsString);
            Communication<?> responseContainer = communication.getResponse();

            if ((responseContainer != null) && (ContentType.SpeciesList == responseContainer.getContentType())) {
                result = (ArrayList<SpeciesInformation>) responseContainer.getContent();
                // Pictures are fetched for the returned list itself, not for a copy, through the
                // same communication.
                downloadPicturesForSpecies(result, configuration, persistence, communication);
            }
        }
        return result;
    }

    /**
     * Load species information for given uid if available.
     * 
     * @param speciesUidToDownload The species to download.
     * @param language             The language to get the content for.
     * @param configuration        For caching and network communication.
     * @param persistence          The data access layer.
     * @param connectivityService  For network communication.
     * 
     * @return The species information or null.
     */
    public SpeciesInformation downloadSpeciesByUid(String speciesUidToDownload, String language,
                                                   AnymalLogConfigurationService configuration, PersistenceService persistence,
                                                   ConnectivityService connectivityService) {
        SpeciesInformation result = null;

        ArrayList<Parameter<?>> searchList = new ArrayList<Parameter<?>>();
        searchList.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), language,
                ValueType.String));
        searchList.add(new Parameter<String>(AnymalLogParameter.SPECIES_UID.toString(), speciesUidToDownload,
                ValueType.String));
        // This uses getPictureSize, while the picture download uses getMaximumPictureSize.
        searchList.add(new Parameter<Integer>(AnymalLogParameter.PICTURE_SIZE.toString(),
                Integer.valueOf(configuration.getPictureSize()), ValueType.Long));
        // The picture list parameter is added only when a picture for this uid already exists
        // locally.
        addExisitingPictureParameter(searchList, speciesUidToDownload);

        CommunicationSerializer serializer = new CommunicationSerializer();
        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService,
                configuration.getTemporaryDirectory(), PictureWorker.getPathToPictures());

        if (communication != null) {
            String requestAsString = serializer.createRequestWithParameters(CommunicationType.SearchSpeciesRequest,
                    configuration, searchList);
            communication.sendRequest(requestAsString);
            Communication<?> responseContainer = communication.getResponse();

            if ((responseContainer != null) && (ContentType.SpeciesList == responseContainer.getContentType())) {
                ArrayList<SpeciesInformation> speciesList = (ArrayList<SpeciesInformation>) responseContainer
                        .getContent();
                // Exactly one species is accepted. Its one-element list is then used for the
                // picture download.
                if (speciesList.size() == 1) {
                    result = speciesList.get(0);
                    downloadPicturesForSpecies(speciesList, configuration, persistence, communication);
                }
            }
        }
        return result;
    }


    /**
     * Loads the NUID's for given uuids.
     * 
     * @param configuration       The configuration to load.
     * @param persistence         The database to load the information.
     * @param connectivityService The service for network communication.
     * @param uidParamters        The list of UID's to load.
     * 
     * @return the list of NUID's or null.
     */
    public ArrayList<Parameter<String>> LoadNuidsForUids(AnymalLogConfigurationService configuration,
                                                         PersistenceService persistence, ConnectivityService connectivityService,
                                                         ArrayList<Parameter<String>> uidParamters) {
        ArrayList<Parameter<String>> result = null;
        ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();
        // The parameters are copied into a list with a wildcard element type, because
        // ArrayList<Parameter<String>> cannot be assigned to ArrayList<Parameter<?>>.
        parameterList.addAll(uidParamters);

        CommunicationSerializer serializer = new CommunicationSerializer();
        // As in the configuration list search, this communication gets no temporary directory or
        // picture path.
        communication = ServerCommunicationFactory.createServerCommunication(configuration, connectivityService);

        if (communication != null) {
            String requestAsString = serializer.createRequestWithParameters(
                    CommunicationType.LoadSpeciesNuidsRequest, configuration, parameterList);
            communication.sendRequest(requestAsString);
            Communication<?> responseContainer = communication.getResponse();

            if ((responseContainer != null) && (ContentType.ParameterList == responseContainer.getContentType())) {
                result = (ArrayList<Parameter<String>>) responseContainer.getContent();
            }
        }
        return result;
    }


    /**
     * Load latest sightings from the server.
     * 
     * @param language              the language to search for
     * @param configurationService  the configuration to search for
     * @param connectivityService   the network access service.
     * @param pictureDownloadLister listener informed by the response parser, may be null.
     * 
     * @return The configuration containing the latest sightings or null.
     */
    public static SpeciesConfiguration loadLatestSightings(String language,
                                                           AnymalLogConfigurationService configurationService, ConnectivityService connectivityService,
                                                           CallbackListener<SpeciesConfiguration, SpeciesInformation> pictureDownloadLister) {
        SpeciesConfiguration result = null;

        CommunicationSerializer serializer = new CommunicationSerializer();

        ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();
        parameterList.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), language,
                ValueType.String));

        String request = serializer.createRequestWithParameters(CommunicationType.LatestSightingsRequest,
                configurationService, parameterList);
        // This static method uses a local communication, so cancel() on any worker instance does
        // not reach it.
        ServerCommunication communication = ServerCommunicationFactory.createServerCommunication(
                configurationService, connectivityService, configurationService.getTemporaryDirectory(),
                PictureWorker.getPathToPictures());

        // send request to server
        if (communication != null) {
            if (pictureDownloadLister != null) {
                communication.addParserCallbackListener(pictureDownloadLister);
            }

            communication.sendRequest(request);
            Communication<?> responseContainer = communication.getResponse();
            if ((responseContainer != null)
                    && (ContentType.SpeciesConfiguration == responseContainer.getContentType())) {
                ArrayList<SpeciesConfiguration> speciesConfigurationResult = (ArrayList<SpeciesConfiguration>) responseContainer
                        .getContent();

                if ((speciesConfigurationResult != null) && (speciesConfigurationResult.size() == 1)) {
                    result = speciesConfigurationResult.get(0);
                }
            }

            if (pictureDownloadLister != null) {
                communication.removeParserCallbackListener(pictureDownloadLister);
            }
        }

        return result;
    }


    /**
     * Check if the device is already registered. Will update if registration is successful.
     * 
     * @param configurationService the configuration to update if registered.
     * @param connectivityService  the network service to connect to the server.
     */
    public static void checkIfDeviceRegistered(AnymalLogConfigurationService configurationService,
                                               ConnectivityService connectivityService) {
        // The same condition is checked again inside the runnable. While the task waits in the
        // single-thread queue, an earlier task may already have registered the device, and the
        // later one then does nothing.
        if (!configurationService.isDeviceRegistered() && connectivityService.isTrafficAllowedAndAvailable()) {
            CheckIfRegisteredThreadpool.execute(new CheckIfDeviceRegisteredRunnable(configurationService,
                    connectivityService));
        }
    }


    /**
     * Check if the device is already registered. Will update if registration is successful.
     * 
     * @param configurationService the configuration to update if registered.
     * @param connectivityService  the network service to connect to the server.
     */
    public static void checkIfDeviceRegisteredSynchron(AnymalLogConfigurationService configurationService,
                                                       ConnectivityService connectivityService) {
        // This runs on the caller's thread, with the same registration and traffic checks as the
        // queued variant.
        CheckIfDeviceRegisteredRunnable check = new CheckIfDeviceRegisteredRunnable(configurationService,
                connectivityService);
        check.checkIfRegistered();
    }


    /**
     * Return a list of location based parameters for server requests.
     * 
     * @param configuration the configuration service for parameter reading
     * 
     * @return parameter list used for connections.
     */
    public static ArrayList<Parameter<?>> getLocationBasedParameters(AnymalLogConfigurationService configuration,
                                                                     double latitude, double longitude) {
        return getLocationBasedParameters(configuration, latitude, longitude, false);
    }


    /**
     * Return a list of location based parameters for server requests.
     * 
     * @param configuration            the configuration service for parameter reading
     * @param disableTaxonSearchFilter if true, taxon search filter will not be applied.
     * 
     * @return parameter list used for connections.
     */
    public static ArrayList<Parameter<?>> getLocationBasedParameters(AnymalLogConfigurationService configuration,
                                                                     double latitude, double longitude, boolean disableTaxonSearchFilter) {
        // create request
        ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();
        parameterList.add(new Parameter<Double>(AnymalLogParameter.CONFIGURATION_LATITUDE.toString(), Double
                .valueOf(latitude), ValueType.Double));
        parameterList.add(new Parameter<Double>(AnymalLogParameter.CONFIGURATION_LONGITUDE.toString(), Double
                .valueOf(longitude), ValueType.Double));
        parameterList.add(new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), configuration
                .getConfigurationLanguage(), ValueType.String));
        parameterList.add(new Parameter<Boolean>(AnymalLogParameter.ENABLE_GBIF.toString(), Boolean.valueOf(configuration
                .isSearchUsingGbif()), ValueType.Boolean));
        parameterList.add(new Parameter<Boolean>(AnymalLogParameter.ENABLE_SPECIESNAME_RESOLUTION.toString(), Boolean
                .valueOf(configuration.isResolvingScienticNames()), ValueType.Boolean));

        String gbifSearchFilter = configuration.getGbifSearchFilter();
        // The taxon filter is sent only when it is not disabled and is non-empty.
        if (!disableTaxonSearchFilter && gbifSearchFilter != null && gbifSearchFilter.length() > 0) {
            parameterList.add(new Parameter<String>(AnymalLogParameter.GBIF_FILTER.toString(), configuration
                    .getGbifSearchFilter(), ValueType.String));
        }


        // add radius or dynamic range
        int radius = configuration.getSearchRadius();
        // A positive radius is sent as-is. Zero or a negative radius sends the dynamic range flag
        // instead, so exactly one of the two is always present.
        if (radius > 0) {
            parameterList.add(new Parameter<Integer>(AnymalLogParameter.CONFIGURATION_RADIUS.toString(), Integer
                    .valueOf(radius), ValueType.Long));
        } else {
            parameterList.add(new Parameter<Boolean>(AnymalLogParameter.ENABLE_DYNAMIC_RANGE.toString(), Boolean.TRUE,
                    ValueType.Boolean));
        }

        return parameterList;
    }


    /**
     * Parser search parameters to valid sql parameters.
     * 
     * @param searchString  the parameters to post.
     * @param parameterName the name of the parameter.
     * 
     * @return List of search parameters.
     */
    private static ArrayList<Parameter<?>> createSearchParametersForSql(String searchString, String parameterName,
                                                                        ValueType valueType) {
        ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();

        // A null or empty search string becomes a single "%" parameter. A string made only of
        // commas and blanks, such as " , ", yields an empty list.
        if (searchString != null && searchString.length() > 0) {
            // For example, " fox*, ,*owl " gives "fox%" and "%owl"; the blank entry is dropped.
            String[] parameterArray = searchString.split(",");

            for (String parameter : parameterArray) {
                parameter = parameter.trim();
                if (parameter.length() > 0) {
                    // replace asterisk wildcard by sql wildcard
                    parameter = parameter.replaceAll("\\*", "%");
                    parameterList.add(new Parameter<String>(parameterName, parameter, valueType));
                }
            }
        } else {
            parameterList.add(new Parameter<String>(parameterName, "%", valueType));
        }

        return parameterList;
    }


    /**
     * The parameter is added only when at least one of the given species already has a local
     * picture. The names are joined with "|".
     */
    private static void addExisitingPictureParameter(ArrayList<Parameter<?>> parameterList, ArrayList<String> speciesUids) {
        ArrayList<String> existingPictures = PictureWorker.listExistingPictures(speciesUids);
        if (!existingPictures.isEmpty()) {
            String existingPicturesString = StringUtil.createSeperatedString(existingPictures, "|");
            parameterList.add(new Parameter<String>(AnymalLogParameter.PICTURELIST.toString(), existingPicturesString,
                    ValueType.String));
        }
    }


    /**
     * Add parameter if picture for given species already exists.
     * 
     * @param parameterList the list of parameters.
     * @param speciesUid    the species uid to add.
     */
    private static void addExisitingPictureParameter(ArrayList<Parameter<?>> parameterList, String speciesUid) {
        // The single uid is wrapped in a list so that the list overload does the work.
        ArrayList<String> speciesUids = new ArrayList<String>();
        speciesUids.add(speciesUid);
        addExisitingPictureParameter(parameterList, speciesUids);
    }


    private static ReturnCode installConfiguration(ArrayList<SpeciesConfiguration> speciesConfigurationResult,
                                                   PersistenceService persistenceService, AnymalLogConfigurationService configuration) {
        ReturnCode result = ReturnCode.Error;

        // Exactly one configuration is expected. Zero or several give NoDataReturned.
        if (speciesConfigurationResult.size() == 1) {
            SpeciesConfiguration loadedConfiguration = speciesConfigurationResult.get(0);

            // A configuration without species is not stored and gives NoDataReturned, even though
            // the server did answer.
            if ((loadedConfiguration.getSpeciesList() != null) && (loadedConfiguration.getSpeciesList().size() > 0)) {
                if (persistenceService.updateConfiguration(loadedConfiguration)) {
                    // if configuration is the currently active configuration, update details
                    if (configuration.getConfigurationID().equals(loadedConfiguration.getConfigurationUid())
                            && configuration.getConfigurationLanguage().equalsIgnoreCase(
                                    loadedConfiguration.getLanguage())) {
                        configuration.updateSpeciesInformation(false);
                    }
                    result = ReturnCode.Ok;
                } else {
                    // InstallFailed means the server data arrived but could not be stored.
                    result = ReturnCode.InstallFailed;
                }
            } else {
                // special case, no error is returned but nothing has changed
                result = ReturnCode.NoDataReturned;
            }
        } else {
            result = ReturnCode.NoDataReturned;
        }
        return result;
    }


    /**
     * This holds both services, so the same check can be queued on the executor or run directly
     * through checkIfRegistered.
     */
    private static class CheckIfDeviceRegisteredRunnable implements Runnable {
        private AnymalLogConfigurationService configurationService = null;
        private ConnectivityService connectivityService = null;


        /**
         * Init class with given services.
         * 
         * @param currentConfigurationService
         * @param currentConnectivityService
         */
        public CheckIfDeviceRegisteredRunnable(AnymalLogConfigurationService currentConfigurationService,
                                               ConnectivityService currentConnectivityService) {
            this.configurationService = currentConfigurationService;
            this.connectivityService = currentConnectivityService;
        }


        @Override
        public void run() {
            checkIfRegistered();
        }


        /**
         * Check if the device is already registered. Will update if registration is successful.
         */
        public void checkIfRegistered() {
            // The condition is repeated here because the device may have been registered while
            // this task waited in the queue.
            if (!configurationService.isDeviceRegistered() && connectivityService.isTrafficAllowedAndAvailable()) {
                CommunicationSerializer serializer = new CommunicationSerializer();

                // The request is built without any parameters.
                String request = serializer.createRequestWithParameters(
                        CommunicationType.IsDeviceRegisteredRequest, configurationService, null);
                ServerCommunication communication = ServerCommunicationFactory.createServerCommunication(
                        configurationService, connectivityService, configurationService.getTemporaryDirectory(),
                        PictureWorker.getPathToPictures());

                // send request to server
                if (communication != null) {
                    communication.sendRequest(request);
                    Communication<?> responseContainer = communication.getResponse();
                    // Only a Status response is read. Any other content type, or no response at
                    // all, leaves the registration flag unchanged.
                    if ((responseContainer != null) && (ContentType.Status == responseContainer.getContentType())) {
                        Status status = (Status) responseContainer.getContent();

                        // Only an Ok status marks the device as registered. Any other status
                        // leaves it unregistered, so later calls will ask the server again.
                        if (StatusCode.Ok == status.getStatusCode()) {
                            configurationService.setDeviceRegistered();
                        }
                    }
                }
            }
        }
    }

}
