package org.gallalio.anymallog.communication;

import android.util.Log;

import de.soltevo.interfaces.ConnectivityEvent;
import de.soltevo.interfaces.StateChangeListener;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.ChecksumUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.PictureWorkerBase;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.gallalio.anymallog.AnymalLogConstants;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.Status;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.data.Type;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.enums.FileType;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.xml.FileMetaInfoSerializer;

/**
 * Class taking care of automatically publishing new sightings.
 * If the application is running the publisher will send sightings to the server (checking for upload traffic allowed and connectivity available).
 * This class is further responsible to take care about uploading existing pending sightings found in the database.
 * 
 */
public class AutomaticSightingPublisher implements StateChangeListener<ConnectivityEvent, Boolean>, ServiceProvider.ServiceBase
{
    /** The name of the upload temp file. */
    private static final String UPLOAD_TEMPFILENAME = "autouploadcontent";
    /** The class name for output logging. */
    private static final String TAG = AutomaticSightingPublisher.class.getName();

    /** Timer used for periodic transmission of new sightings. */
    private Timer timer = null;
    /** The timer task for sending sightings. */
    private TimerTask sendingTask = null;
    
    /** The configuration service. */
    private AnymalLogConfigurationService configurationService = null;
    /** The persistence service. */
    private PersistenceService persistenceService = null;
    /** The connectivity service. */
    private ConnectivityService connectivityService = null;
    
    /** The executor used for uploading sightings asynchronously. */
    private ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Creates a new instance of the <code>AutomaticSightingPublisher</code> class.
     * @param configurationService The configuration service.
     * @param persistenceService The persistence service.
     * @param connectivityService The connectivity service.
     */
    public AutomaticSightingPublisher(AnymalLogConfigurationService configurationService, PersistenceService persistenceService, ConnectivityService connectivityService)
    {
        this.configurationService = configurationService;
        this.persistenceService = persistenceService;
        this.connectivityService = connectivityService;
        
        // A task is created here, but startPeriodicSending replaces it, because a cancelled
        // TimerTask cannot be scheduled again.
        this.sendingTask = createTimerTask();
        connectivityService.addStateChangeListener(this, ConnectivityEvent.MobileEnabled);
        connectivityService.addStateChangeListener(this, ConnectivityEvent.WiFiEnabled);
    }
    
    /**
     * Creates the timer task used for sending sightings transmitting asychronously the sightings available in the database.
     * 
     * @return The timer task.
     */
    private TimerTask createTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                // The setting and traffic are rechecked on every run, so a running timer sends
                // nothing while publishing is off or traffic is not allowed.
                boolean sending = AutomaticSightingPublisher.this.configurationService.isAutoPublishingSightings() && AutomaticSightingPublisher.this.connectivityService.isTrafficAllowedAndAvailable();
                
                if(sending)
                {
                    ArrayList<Sighting> toPublish = AutomaticSightingPublisher.this.persistenceService.getAllSightingsToPublish();
                
                    if(toPublish != null && !toPublish.isEmpty())
                    {
                        // This runs on the timer thread, not on the upload executor. sendSightings
                        // is synchronized, so a timer run never overlaps an executor upload.
                        sendSightings(toPublish);
                    }
                }
            }       
        };        
    }
     
    /**
     * Is called after initialization of the service.
     */
    @Override
    public void postInitialize()
    {
        if(this.configurationService.isAutoPublishingSightings())
        {
            this.startPeriodicSending();
            this.publishSightingsAsynchronous();
        }
    }
    
    /**
     * Starts the timer for uploading sightings periodically.
     */
    private void startPeriodicSending()
    {
        // Calling this while a timer exists does nothing, so repeated enable events do not stack
        // timers.
        if(this.timer == null)
        {
            // A new Timer is needed for every start, because a cancelled Timer accepts no further
            // tasks.
            this.timer = new Timer();
            if(this.uploadExecutor.isShutdown())
            {
                this.uploadExecutor = Executors.newSingleThreadExecutor();
            }
            
            // The first run starts after 100 ms, then one runs every 3,600,000 ms (60 × 60 ×
            // 1000). At a fixed rate, runs delayed by a busy timer thread are made up in quick
            // succession.
            this.sendingTask = this.createTimerTask();
            
            // runs once per hour
            this.timer.scheduleAtFixedRate(
                                            this.sendingTask,
                                            100L, 
                                            3600000L);
        }
    }
    
    /**
     * Stops the timer for uploading sightings periodically.
     */
    private void stopPeriodicSending()
    {
        if(this.timer != null)
        {
            this.timer.cancel();
            // Both are cancelled, so a run already in progress is the last one. The fields are
            // cleared so a later start creates fresh objects.
            this.sendingTask.cancel();
            
            this.timer = null;
            this.sendingTask = null;   
        }
        
        if(this.uploadExecutor != null)
        {
            // shutdown lets uploads already submitted run to the end.
            this.uploadExecutor.shutdown();
        }
    }
    
    /**
     * On close of the application this cancels the upload timer if running and stops the upload executor.
     */
    @Override
    public void shutdown()
    {
        this.stopPeriodicSending();
        
        if(this.uploadExecutor != null)
        {
            // shutdownNow also drops queued uploads and interrupts a running one.
            // stopPeriodicSending has already called shutdown by this point.
            this.uploadExecutor.shutdownNow();
        }
    }

    /**
     * On changes of connectivity this either starts or stops the upload timer.
     * 
     * @param state The connectivity event.
     * @param enabled Flag if connectivity is available; starts (true) or stops (false) the upload timer.
     */
    @Override
    public void onStateChanged(ConnectivityEvent state, Boolean enabled)
    {
        // enabled must not be null, since unboxing a null Boolean throws NullPointerException. The
        // publishing setting is not checked here; the timer task checks it on each run.
        if(enabled && this.timer == null)
        {
            this.startPeriodicSending();
        }
        else if(!enabled)
        {
            this.stopPeriodicSending();
        }
    }    
    
    /**
     * Called if the setting for automatic publishing of sightings has changed.
     * 
     * @param enabled The enabled state.
     */
    public void automaticPublishingStateChanged(boolean enabled)
    {
        if(enabled)
        {
            this.startPeriodicSending();
        }
        else
        {
            this.stopPeriodicSending();
        }
    }
    
    /**
     * Publishes a sighting asynchronously if connectivity and upload traffic is available.
     * 
     * @param toSend The sighting to send.
     */
    public void sendSighting(Sighting toSend)
    {
        if(toSend != null && this.configurationService.isAutoPublishingSightings() && this.connectivityService.isTrafficAllowedAndAvailable())
        {
            // A fresh list is passed because sendSightings removes sightings with media from the
            // list it is given.
            ArrayList<Sighting> sightingsToSend = new ArrayList<Sighting>();
            sightingsToSend.add(toSend);
            this.uploadExecutor.submit(new BackgroundSendRunnable(sightingsToSend));
        }
    }

    /**
     * Publishes all sightings existing in the database together with the corresponding picture if available. 
     */
    private void publishSightingsAsynchronous()
    {
        boolean sending = AutomaticSightingPublisher.this.configurationService.isAutoPublishingSightings() && AutomaticSightingPublisher.this.connectivityService.isTrafficAllowedAndAvailable();
        
        if(sending)
        {
            ArrayList<Sighting> toPublish = this.persistenceService.getAllSightingsToPublish();
        
            if(toPublish != null && !toPublish.isEmpty())
            {
                // The list from persistence is handed over as is and is modified by sendSightings.
                this.uploadExecutor.submit(new BackgroundSendRunnable(toPublish));
            }
        }
    }
    
    /**
     * Sends a list of sightings.
     * Sightings with custom media are sent separately from those without.
     * 
     * @param sightingsToSend The sightings to send or <code>null</code>.
     */
    private synchronized void sendSightings(ArrayList<Sighting> sightingsToSend)
    {
        if(this.connectivityService.isConnected())
        {
            if(sightingsToSend != null)
            {   
                ServerCommunication communication = ServerCommunicationFactory.createServerCommunication(this.configurationService, this.connectivityService);
                
                if(communication != null)
                {
                    ArrayList<Sighting> sightingsToSendWithMedia = new ArrayList<Sighting>();
                    
                    if(communication.isAvailable())
                    {
                        // split up the sightings in only texts and with custom picture
                        for(int i = sightingsToSend.size() - 1; i >= 0; i--)
                        {
                            // Iterating from the end lets remove(i) shrink the list without
                            // skipping entries. The media list ends up in reverse order.
                            Sighting sighting = sightingsToSend.get(i);
                            
                            if(sighting.hasCustomMedia())
                            {
                                sightingsToSendWithMedia.add(sighting);
                                sightingsToSend.remove(i);
                            }
                        }
                        
                        // All text-only sightings go out in a single request, while each sighting
                        // with media gets its own request.
                        this.sendSightingsWithoutMedia(communication, sightingsToSend);
                        this.sendSightingsWithMedia(communication, sightingsToSendWithMedia);
                    }
                    else
                    {
                        Log.w(TAG, "Communication is not available.");
                    }
                }
            }
            else
            {
                Log.w(TAG, "Connectivity is not available.");
            }
        }
    }
    
    /**
     * Sends the sightings without custom pictures to the server.
     * 
     * @param communication The communication to send to.
     * @param sightingsToSend The sightings to send. Nothing is sent if the list is empty.
     */
    private void sendSightingsWithoutMedia(ServerCommunication communication, ArrayList<Sighting> sightingsToSend)
    {
        if(!sightingsToSend.isEmpty())
        {
            Communication<ArrayList<Sighting>> sightingCommunication = new Communication<ArrayList<Sighting>>(this.configurationService.getClientID(),
                    this.configurationService.getClientVersion(),
                    this.configurationService.getClientPlatform(),
                    new Type(CommunicationType.UploadRequest),
                    ContentType.Sighting,
                    sightingsToSend);
                             
            communication.sendRequest(sightingCommunication);
            Communication<?> response = communication.getResponse();
      
            if(response != null && ContentType.Status == response.getContentType())
            {
                // The cast relies on a response of content type Status carrying a Status object.
                Status transmissionStatus = (Status)response.getContent();
                
                // The whole batch is marked transmitted together. On any other status, or on an
                // invalid response, none of the sightings are updated.
                if(StatusCode.Ok == transmissionStatus.getStatusCode())
                {
                    // update the sightings
                    for(Sighting toUpdate : sightingsToSend)
                    {
                        this.persistenceService.updateSightingToTransmitted(toUpdate);
                    }
                }
                else
                {
                    Log.e(TAG, "Sending the sightings failed with responsecode " + transmissionStatus.getStatusCode() + " and description: " + transmissionStatus.getStatusText());
                }
            }
            else
            {
                Log.e(TAG, "Invalid response received.");
            }
        }
    }
    
    /**
     * Sends the sightings with custom pictures to the server.
     * 
     * @param communication The communication to send to.
     * @param sightingsToSend The sightings to send. Nothing is sent if the list is empty.
     */
    private void sendSightingsWithMedia(ServerCommunication communication, ArrayList<Sighting> sightingsToSend)
    {
        if(!sightingsToSend.isEmpty())
        {
            FileMetaInfoSerializer metaInfoSerializer = new FileMetaInfoSerializer();
            
            for(Sighting sighting : sightingsToSend)
            {                   
                String customPicturePath = PictureWorker.getPathIfCustomPictureExists(sighting.getCustomPicture());
                
                // A sighting whose custom picture is not found is skipped and stays untransmitted.
                if(customPicturePath != null)
                {
                    File mediaToUpload = new File(customPicturePath);
                    boolean deleteAfterUpload = false;
                    
                    // unregistered devices upload a shrunk temporary copy
                    if(!this.configurationService.isDeviceRegistered())
                    {
                        mediaToUpload = new File(this.configurationService.getTemporaryDirectory() + File.separator + UPLOAD_TEMPFILENAME + ".png");
                        // Shrinks toward 100 * 1024 = 102,400 bytes into a temp file with a fixed
                        // name. The copy is only deleted afterwards when this call returns true.
                        deleteAfterUpload = PictureWorkerBase.shrinkToFileSize(new File(customPicturePath), AnymalLogConstants.MaximumUnregisteredUploadSize, mediaToUpload);
                        mediaToUpload = deleteAfterUpload ? mediaToUpload : new File(customPicturePath);
                    }
                    
                    String fileExtension = FileUtil.getExtension(mediaToUpload);
                    // Extension and MD5 are taken from the file actually uploaded, which is the
                    // shrunk copy for unregistered devices.
                    String fileHash = ChecksumUtil.getChecksumAsString(mediaToUpload, ChecksumUtil.DigestName.MD5);
                    
                    ArrayList<Sighting> sightingsArray = new ArrayList<Sighting>();
                    sightingsArray.add(sighting);
                    
                    Communication<ArrayList<Sighting>> sightingCommunication = new Communication<ArrayList<Sighting>>(this.configurationService.getClientID(),
                            this.configurationService.getClientVersion(),
                            this.configurationService.getClientPlatform(),
                            new Type(CommunicationType.UploadRequest),
                            ContentType.Sighting,
                            sightingsArray);
                                     
                    StringWriter writer = new StringWriter();
                    metaInfoSerializer.serializeMetaInfo(writer, this.configurationService.getClientID(), sighting.getSpeciesUid(), FileType.Image, fileExtension, fileHash);
                    communication.sendUploadContentRequest(mediaToUpload, writer.toString(), sightingCommunication);
                    Communication<?> response = communication.getResponse();
              
                    if(response != null && ContentType.Status == response.getContentType())
                    {
                        Status transmissionStatus = (Status)response.getContent();
                        
                        if(StatusCode.Ok == transmissionStatus.getStatusCode())
                        {
                            // update the sighting
                            for(Sighting toUpdate : sightingsArray)
                            {
                                // Only this one sighting is marked transmitted; the other
                                // sightings in the loop depend on their own responses.
                                this.persistenceService.updateSightingToTransmitted(toUpdate);
                            }
                        }
                        else
                        {
                            Log.e(TAG, "Sending the sighting with content failed with responsecode " + transmissionStatus.getStatusCode() + " and description: " + transmissionStatus.getStatusText());                
                        }
                    }
                    else
                    {
                        Log.e(TAG, "Invalid response received.");
                    }
                    
                    // delete the temp file if created
                    if(deleteAfterUpload)
                    {
                        FileUtil.delete(mediaToUpload);
                    }
                }
            }
        }
    }

    /**
     * Runnable used in the executor to send sightings asynchrnously.
     * 
     */
    private class BackgroundSendRunnable implements Runnable
    {
        /** The sightings to send. */
        private ArrayList<Sighting> sightingsToSend = null;
        
        /**
         * Creates a new instance of the <code>BackgroundSendRunnable</code> class.
         * @param sightingsToSend The list of sightings to send.
         */
        public BackgroundSendRunnable(ArrayList<Sighting> sightingsToSend)
        {
            this.sightingsToSend = sightingsToSend;
        }
        
        /**
         * Runs the processing.
         */
        @Override
        public void run()
        {
            sendSightings(this.sightingsToSend);            
        }
    }    
}
