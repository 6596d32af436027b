package org.gallalio.anymallog.gui.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import de.soltevo.gui.maps.MarkerCache;
import de.soltevo.util.HashBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.common.SpeciesDisplayStateChangedListener;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.adapter.SpeciesInformationAdapterBase;

/**
 * Shows species information on a single itemized overlay. Markers whose screen positions overlap
 * are merged into one item, and marker size follows the zoom level.
 */
public class SpeciesItemOverlayAdapter implements SpeciesDisplayStateChangedListener
{
	// Number of steps which be created to define the difference between last and first
	// marker size
	private static final int ImageSizeCount = 5;
	
	/**
	 * Items are clustered in screen pixels, so clusters depend on the zoom. draw rebuilds them
	 * whenever the zoom level changes.
	 */
	private class SpeciesItemizedOverlay extends ItemizedOverlay<OverlayItem> 
	{
		private ArrayList<SpeciesOverlayItem> overlayItems = new ArrayList<SpeciesOverlayItem>();
		private HashBag<Position, SpeciesInformation> positionToInfoMap = 
			new HashBag<Position, SpeciesInformation>();
		private HashMap<Position, SpeciesOverlayItem> positionToOverlayItemMap = 
			new HashMap<Position, SpeciesOverlayItem>();
	     private Drawable marker = null;
         private int currentZoomLevel = 0;
         private int currentImageSize = 0; 
	
	     /**
	      * populate runs once on the empty list, so the overlay can be drawn or tapped before any
	      * item exists.
	      */
	     public SpeciesItemizedOverlay(BitmapDrawable icon) 
	     {
	    	// Initialize parent
	    	 super(boundCenter(icon));
	    	 
	    	 // Fill the overlay
	    	 populate();
	    	 
	    	 // Remember the marker used for new overlay items
             marker = icon;
	     }
	     
	     public SpeciesItemizedOverlay(BitmapDrawable icon, 
	    		 Collection<SpeciesInformation> speciesInfo, boolean fromWorkerThread) 
	     {
	    	 this(icon);
	    	 
             marker = icon;
             
             for (SpeciesInformation info : speciesInfo)
    		 {
             	addOverlayItem(info, fromWorkerThread);
             }
	     }
	     
	     /**
	      * One info can have several positions. Each position is recorded in positionToInfoMap so
	      * it can be clustered again after a zoom, and is then merged into an existing item or
	      * gets a new one.
	      */
	     public void addOverlayItem(SpeciesInformation speciesInfo, boolean fromWorkerThread)
	     {
	    	 // The set holds only this info. It seeds a new item or is added to the item it
	    	 // overlaps.
	    	 HashSet<SpeciesInformation> infoSet = new HashSet<SpeciesInformation>();
	    	 infoSet.add(speciesInfo);
	    	 
 			 for (Position position : speciesInfo.getPositions())
    		 {
			     // Add it to the position mapping information
    			 positionToInfoMap.putValue(position, speciesInfo);
    			 
    			 // Ok now check which we should add if there is already an entry for 
    			 // that position, only if there is an overlap, this should be handled by the overlay	
                 Projection projection = mapView.getProjection();
                 int heightOffset = marker.getIntrinsicHeight();
                 int widthOffset = marker.getIntrinsicWidth();
    			 int latitude = GoogleMapsUtil.convertToMicroDegree(position.getLatitude());
    			 int longitude = GoogleMapsUtil.convertToMicroDegree(position.getLongitude());
    			 GeoPoint overlayPosition = new GeoPoint(latitude, longitude);
    			 Point newPosition = projection.toPixels(overlayPosition, null);
    			 
    			 // Create the bounding rectangle
    			 int top = newPosition.y - heightOffset;
    			 int left = newPosition.x - widthOffset;
    			 int bottom = newPosition.y + heightOffset;
    			 int right = newPosition.x + widthOffset;
    	         // The rectangle reaches one full marker size on each side of the point. A 20x30
    	         // marker at pixel (100,200) gives (80,170)-(120,230). Rect.contains excludes the
    	         // right and bottom edges, so an item at x=120 is not merged.
    	         Rect rectangle = new Rect(left, top, right, bottom);
    	         
    	         // Check if somewhere the marker is already located and then add it to that one
    	         // and otherwise create a new marker
    	         updateOverlayItem(projection, rectangle, position, overlayPosition, infoSet, fromWorkerThread);
    		 }
	     	
	     }
	     
	     // This is the method called when the map was zoomed to update possibly changed positions
	     private void updateOnZoom()
	     {
              // Relies on draw having cleared overlayItems. Positions are merged again in entrySet
              // order against the items rebuilt so far, so a different position may anchor a
              // cluster after each zoom.
              Projection projection = mapView.getProjection();
              int heightOffset = marker.getIntrinsicHeight();
              int widthOffset = marker.getIntrinsicWidth();

	    	 // At first we get a list of all positions which need to be handled
	    	 for (Map.Entry<Position, HashSet<SpeciesInformation>> entry : positionToInfoMap.entrySet())
	    	 {
       			 // Ok now check which we should add if there is already an entry for 
    			 // that position, only if there is an overlap, this should be handled by the overlay	
    			 Position position = entry.getKey();
    			 int latitude = GoogleMapsUtil.convertToMicroDegree(position.getLatitude());
    			 int longitude = GoogleMapsUtil.convertToMicroDegree(position.getLongitude());
    			 GeoPoint overlayPosition = new GeoPoint(latitude, longitude);
    			 Point newPosition = projection.toPixels(overlayPosition, null);
    			 
    			 // Create the bounding rectangle
    			 int top = newPosition.y - heightOffset;
    			 int left = newPosition.x - widthOffset;
    			 int bottom = newPosition.y + heightOffset;
    			 int right = newPosition.x + widthOffset;
    	         Rect rectangle = new Rect(left, top, right, bottom);
    	         
    	         // Check if an position is already in the SpeciesOverlay Item if yes add it to the
    	         // current overlay item, otherwise add an complete new overlay item
    	         updateOverlayItem(projection, rectangle, position, overlayPosition, entry.getValue(), false);	    	         
	    	 }
	     }

		/**
		 * Only the first item whose anchor pixel falls inside the rectangle takes the infos. A new
		 * item is anchored at this position.
		 */
		private void updateOverlayItem(Projection projection, Rect rectangle, 
				Position position, GeoPoint overlayPosition, 
				HashSet<SpeciesInformation> infoSet, boolean calledFromWorkerThread) 
		{
			boolean addNewInfo = true;
			Iterator<SpeciesOverlayItem> iterator = overlayItems.iterator();
  			while (iterator.hasNext())
  			{
  				SpeciesOverlayItem overlayItem = iterator.next();
  				GeoPoint geoPoint = overlayItem.getPoint();
  				Point existingPosition = projection.toPixels(geoPoint, null);
  				if (rectangle.contains(existingPosition.x, existingPosition.y))
  				{
  					// Update the current existing overlay item
  					for (SpeciesInformation info : infoSet)
  					{
  						overlayItem.addItemInformation(info);
  					}
  					
  					// No new overlay item needed
  					addNewInfo = false;
  					break;
  				}
  			}
  			if (addNewInfo)
  			{
  				// We need a new Item to add
  				SpeciesOverlayItem overlayItem = 
  					new SpeciesOverlayItem(overlayPosition, infoSet, marker);
  				positionToOverlayItemMap.put(position, overlayItem);
  				overlayItems.add(overlayItem);
				
  				// Reset last focused index and redraw it
   				setLastFocusedIndex(-1);
		        // The focus index is reset first because the old index may now point at another
		        // item. populate makes the overlay read size and createItem again.
		        populate();
		        
		        // We need also to inform the map that it should be redrawn;
		        // a worker thread sends a message instead of calling invalidate itself
  				if (calledFromWorkerThread)
  				{
    				messageHandler.sendEmptyMessage(AnymalLogMessageHandler.InvalidateRequestedMessage);
  				}
  				else
  				{
                    mapView.invalidate();
  				}
  			}
		}

	     @Override
		protected OverlayItem createItem(int i) 
	     {
	          // An out-of-range index yields null instead of throwing.
	          return ((overlayItems.size() > i) ? overlayItems.get(i) : null);
	     }

	     @Override
		public int size() 
	     {
	          return overlayItems.size();
	     }
	     

		@Override
		protected boolean onTap(int position)
		{
			// An index beyond the list returns false, so the tap is left for other overlays.
			// Otherwise the dialog lists every info merged into that item.
			boolean result = false;
			
			// Based on the position show the item information
			if (position < overlayItems.size())
			{
				SpeciesOverlayItem item = overlayItems.get(position);
				
				// Create a dialog box displaying the latest information
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("Species");
				dialog.setAdapter(new SpeciesInformationAdapterBase(item.getItemInformation(), context, 
						configurationService, messageHandler), null);
				dialog.show();
				
				// Indicate that event was processed
				result = true;
			}
			
			return result;
		}
		
		// Called before the overlay is draw on the screen
		@Override 
		public void draw(Canvas canvas, MapView currentMapView, boolean shadow) 
		{
            // Check if the zoom level was changed and if yes then refresh it 
            int mapZoomLevel = currentMapView.getZoomLevel();
            // draw is called more than once per frame, with and without shadow. This check makes
            // the rebuild happen once per zoom change.
            if (currentZoomLevel != mapZoomLevel)
            {
            	// Save it for the next time
            	currentZoomLevel = mapZoomLevel;
            	
        		// Check if the size of the image is changed and then ask for a new image 
        		// if necessary
                int imageSize = getCurrentMarkerSize();
                if (imageSize != currentImageSize)
                {
                	// Save it for the next time
                	currentImageSize = imageSize;
                	
                	// Switch the marker
                	Integer size = Integer.valueOf(imageSize);
            		// The marker is swapped before the rebuild below, so the recreated items pick
            		// up the new size.
            		marker = boundCenter(markerCache.getMarker(size));
                }
            	
                // In case the Zoom level was changed then we need to update all available
                // positions on the overlay
                overlayItems.clear();
                updateOnZoom();
            }
            
            // Finally draw all the overlay items
			super.draw(canvas, currentMapView, shadow);
		}
	}
	
	private int smallImageSize = 0;
	private int largeImageSize = 0;
	private int imageSizeStep = 0;
	private Context context = null;
	private SpeciesItemizedOverlay speciesItem = null;
	private MarkerCache markerCache = null;
	private MapView mapView = null;
	private AnymalLogMessageHandler messageHandler = null;
	private Handler activityMessageHandler = null;
	private AnymalLogConfigurationService configurationService = null;
	
	/**
	 * The context must be stored before setMarkerSizes, which reads its resources.
	 */
	public SpeciesItemOverlayAdapter(Context context, MapView mapView, MarkerCache markerCache, 
			AnymalLogConfigurationService configurationService, Handler activityMessageHandler)
	{
		this.context = context;
		this.mapView = mapView;
		this.markerCache = markerCache;
		this.configurationService = configurationService;
		this.activityMessageHandler = activityMessageHandler;

		// Calculates the marker sizes based on the dimension resources
		setMarkerSizes();
		
		// Create Message handler used to call the main handle
	 	messageHandler = new AnymalLogMessageHandler(context) 
	 	{
	 		public void handleMessage(Message msg)
	 		{
	 			SpeciesItemizedOverlay overlay;
	 			
	 			switch (msg.what)
	 			{
	 			// Add a species overlay to the map
	 			case NewSpeciesItemMessage:
	 				overlay = (SpeciesItemizedOverlay) msg.obj;
	 				mapView.getOverlays().add(overlay);
	 				break;
	 			// Add species information to the overlay
	 			case NewSpeciesInformationAddedMessage:
	 				// Runs on the handler's thread, so it passes false and redraws directly.
	 				SpeciesInformation information = (SpeciesInformation) msg.obj;
	 				addOverlayInformation(information, false);
	 				break;
	 			// Redraw the map after an item was added from a worker thread
	 			case InvalidateRequestedMessage:
	 				mapView.invalidate();
	 				break;
	 			// Remove the species of the former list, sent by resetContent
	 			case AdapterResettedMessage:
	 				removeSpeciesOverlay();
	 				break;
	 			}
	 		}
	 	};
	}
	
	public boolean isChangeStateAllowed(int speciesKey, boolean changedState) 
	{
		// We always allow to display/hide the species
		return true;
	}

	public boolean onSpeciesDisplayStateChanged(Integer speciesKey, boolean isDisplayed) 
	{
		// This can be ignored since we can only change the species list of all together
		return true;
	}
	
	public void newSpeciesSetAvailable() 
	{
		// This can be ignored since we can only change the species list of all together
	}
	
	public void resetContent() 
	{
		// Send the message to execute that on the right thread
		messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterResettedMessage);
	}

	/**
	 * The info is posted as message 25, so it is added on the handler's thread and not the
	 * caller's.
	 */
	public void speciesInformationAdded(SpeciesInformation newInformation) 
	{
		// Create a new Message for adding it to the overlay
		Message message = new Message();
		message.what = AnymalLogMessageHandler.NewSpeciesInformationAddedMessage;
		message.obj = newInformation;
		
		// Send message
		messageHandler.sendMessage(message);
	}
	
	// Adds a single species information
	protected <T extends SpeciesInformation> void addOverlayInformation(
			T speciesInformation, boolean fromWorkerThread)
	{
		// The single overlay is created on the first info. Later calls add to it.
		if (speciesItem == null)
		{
			// Create a new overlay item and place it in the list
    		BitmapDrawable drawable = markerCache.getMarker(getCurrentMarkerSize());
    		speciesItem = new SpeciesItemizedOverlay(drawable);
    		
            // Add the overlay to the mapview
            mapView.getOverlays().add(speciesItem);
		}
		
		// Add the species information to the current species item
		speciesItem.addOverlayItem(speciesInformation, fromWorkerThread);
	}
	
	// Adds the species information
	protected <T extends SpeciesInformation> void addOverlayInformation(
			Collection<T> speciesInformation, boolean fromWorkerThread)
	{
		// Only fills a new overlay. When one already exists, this collection is not added.
		if (speciesItem == null)
		{
			// Create a new overlay item and place it in the list
    		BitmapDrawable drawable = 
    			markerCache.getMarker(getCurrentMarkerSize());
    		
    		speciesItem = new SpeciesItemizedOverlay(drawable, (Collection<SpeciesInformation>)speciesInformation, fromWorkerThread);
    		
            // Add the overlay to the mapview
            mapView.getOverlays().add(speciesItem);
		}
	}
	
	// Removes the species overlay
	protected void removeSpeciesOverlay()
	{
		if (speciesItem != null)
		{
			// Clearing the field makes the next add create and attach a fresh overlay.
			mapView.getOverlays().remove(speciesItem);
			speciesItem = null;
		}
	}
	
	/**
	 * The step is a fifth of the large size, so 40 px gives steps of 8. largeMarkerSize must be at
	 * least ImageSizeCount pixels, or the modulo in getCurrentMarkerSize divides by zero.
	 */
	private void setMarkerSizes()
	{
		largeImageSize = 
			context.getResources().getDimensionPixelSize(R.dimen.largeMarkerSize);
		smallImageSize = 
			context.getResources().getDimensionPixelSize(R.dimen.smallMarkerSize);
		imageSizeStep = largeImageSize / ImageSizeCount;
	}
	
	/**
	 * Scales the large size by the zoom fraction, rounds down to a multiple of the step, then
	 * clamps. Example: max zoom 21, zoom 15, large 40, step 8, small 16 gives ceil(28.57)=29,
	 * minus 29%8 gives 24. At zoom 1 the result is 0, which clamps to 16.
	 */
	private int getCurrentMarkerSize()
	{
		int maxZoomLevel = mapView.getMaxZoomLevel();
		int currentZoomLevel = mapView.getZoomLevel();
		int imageSizeBase = (int) Math.ceil(((double)currentZoomLevel / maxZoomLevel) * largeImageSize);
		int imageSize = imageSizeBase - (imageSizeBase % imageSizeStep);
		if (imageSize < smallImageSize)
		{
			imageSize = smallImageSize;
		}
		else if (imageSize > largeImageSize)
		{
			imageSize = largeImageSize;
		}
		
		return imageSize;
	}
}
