package org.gallalio.anymallog.gui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ServiceProvider;

import java.io.Serializable;

import org.gallalio.anymallog.R;

/**
 * QuickLogHandler that starts a quick log upon clicks on a quick log button.
 */
public class QuickLogHandler implements View.OnClickListener
{
    /**
     * Container class containing all relevant information to be sent back
     * to the main application: UID of the species in question, the full name
     * of the species in question and whether this is a photo upload.
     */
    public static class InfoContainer implements Serializable
    {
        /** Serial Version UID. */
        private static final long serialVersionUID = 8956689490225785248L;
        
        /** Name of the species. */
        private String speciesName = null;
        /** UID of the species. */
        private String speciesUid = null;
        /** Picture name. */
        private String pathToPicture = null;
        /** true, if this is a photo upload, 
         * false if this is a regular log. */
        private boolean takePicture = false;
        
        /**
         * Creates a new InfoContainer (manually).
         * 
         * @param speciesUid the species' UID
         * @param speciesName the species' full name
         * @param takePicture whether the photo upload should be taken (true)
         *      or not (false).
         */
        public InfoContainer(final String speciesUid, final String speciesName, final boolean takePicture)
        {
            this.speciesUid = speciesUid;
            this.speciesName = speciesName;
            this.takePicture = takePicture;
        }
        
        /**
         * Creates a new InfoContainer. (manually)
         * 
         * @param speciesUid the species' UID
         * @param speciesName the species' full name
         * @param takePicture whether the photo upload should be taken (true)
         *      or not (false).
         * @param pathToPicture the picture path
         */
        public InfoContainer(final String speciesUid, final String speciesName, final boolean takePicture, final String pathToPicture)
        {
            // Delegates so the UID, name and flag are set the same way as in the three-argument
            // form.
            this(speciesUid, speciesName, takePicture);
            this.pathToPicture = pathToPicture;
        }

        /**
         * Sets the speciesName.
         *
         * @param speciesName the speciesName to set
         */
        public void setSpeciesName(final String speciesName)
        {
            this.speciesName = speciesName;
        }

        /**
         * Sets the speciesUid.
         *
         * @param speciesUid the speciesUid to set
         */
        public void setSpeciesUid(final String speciesUid)
        {
            this.speciesUid = speciesUid;
        }

        /**
         * Returns the speciesName.
         *
         * @return the speciesName
         */
        public String getSpeciesName()
        {
            return this.speciesName;
        }

        /**
         * Returns the speciesUid.
         *
         * @return the speciesUid
         */
        public String getSpeciesUid()
        {
            return this.speciesUid;
        }

        /**
         * @return the pathToPicture
         */
        public String getPathToPicture()
        {
            return this.pathToPicture;
        }
        
        /**
         * @param pathToPicture the pathToPicture to set
         */
        public void setPathToPicture(final String pathToPicture)
        {
            this.pathToPicture = pathToPicture;
        }
        
        /**
         * Returns the takePicture.
         *
         * @return the takePicture
         */
        public boolean isTakePicture()
        {
            return this.takePicture;
        }

        /**
         * Sets the takePicture.
         *
         * @param takePicture the takePicture to set
         */
        public void setTakePicture(final boolean takePicture)
        {
            this.takePicture = takePicture;
        }
        
    }
    
    /** InfoContainer holding information on the current species. */
    private InfoContainer infoContainer = null;
    /** Context of usage. */
    private Context context = null;
    /** LocationService. */
    private LocationResolverService gpsLocationService = null;
    /** Last position found on GPS. */
    private Location currentLocation = null;
    /** Handler to send messages to. */
    private Handler messageHandler = null;
    
    /**
     * Creates the QuickLogHandler by obtaining the necessary
     * services from the ServiceProvider.
     * 
     * @param context the context of usage
     * 
     * @see  Context
     */
    private QuickLogHandler(final Context context)
    {
        // Private constructor: messageHandler stays null here, and onClick sends to it, so callers
        // must use the public constructor.
        this.context = context;
        initializeServices();
    }
    
    /**
     * Creates the QuickLogHandler by obtaining the necessary
     * services from the ServiceProvider. Additionally, specifies a handler
     * to send messages back to.
     * 
     * @param context the context of usage
     * @param messageHandler the message handler
     * 
     * @see  Context
     * @see  Handler
     */
    public QuickLogHandler(final Context context, final Handler messageHandler)
    {
        this(context);
        this.messageHandler = messageHandler;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View currentView)
    {
        final Object object = currentView.getTag();
        
        // A view without an InfoContainer tag reuses the container from the last tagged click.
        // Before any tagged click, nothing happens.
        if (object != null && object instanceof InfoContainer)
        {
            this.infoContainer = (InfoContainer) object;
        }
        
        if (this.infoContainer != null)
        {
            // needed to send message later
            final Message message = new Message();
            message.obj = this.infoContainer;
            
            // Photo uploads skip the location check entirely; only regular logs need a current
            // fix.
            if (this.infoContainer.takePicture)
            {
                // first, take a photograph (message code SightingWithPictureMessage)
                message.what = AnymalLogMessageHandler.SightingWithPictureMessage;
                this.messageHandler.sendMessage(message);
            }
            else
            {
                // second, get the current location
                this.currentLocation = this.gpsLocationService.getCurrentLocation();
                
                if (this.currentLocation != null)
                {
                    // location available (message code QuickLogSightingMessage)
                    message.what = AnymalLogMessageHandler.QuickLogSightingMessage;
                    this.messageHandler.sendMessage(message);
                }
                else
                {
                    // no current GPS location available
                    final Toast toast = Toast.makeText(this.context,
                            R.string.noGpsFix,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Creates the necessary service objects.
     */
    private void initializeServices()
    {
        // The location service is looked up once per handler, at construction.
        final ServiceProvider provider = ServiceProvider.getServiceProvider();
        
        // initializing protocol
        this.gpsLocationService = provider.getService(LocationResolverService.class);
    }
    
}
