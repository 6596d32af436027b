/*
 * Places markers for OverlayItemInformation objects on a Google MapView through one lazily created
 * ItemizedOverlay. Each information object is added at every one of its positions. A position
 * whose pixel rectangle covers the point of an existing MultiOverlayItem is merged into that item;
 * otherwise the factory creates a new item. Marker size follows the zoom level and comes from the
 * MarkerCache, and on each zoom change the overlay rebuilds its items from the remembered
 * positions so merging matches the new scale. Calls from worker threads request redraws through a
 * message handler instead of invalidating the view directly.
 */
package de.soltevo.gui.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import de.soltevo.R;
import de.soltevo.services.CustomMessageHandler;
import de.soltevo.util.HashBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class GenericItemOverlayAdapter<T extends OverlayItemInformation, M extends GenericOverlayItem<T>> {
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private static final int ImageSizeCount = 5;
	
	/**
	 * The smallest marker size in pixels.
	 */
	private int smallImageSize = 0;
	
	/**
	 * The largest marker size in pixels, also the upper bound in getCurrentMarkerSize.
	 */
	private int largeImageSize = 0;
	
	/**
	 * Size granularity, largeImageSize divided by ImageSizeCount; getCurrentMarkerSize takes a
	 * remainder by it, so largeImageSize must be at least ImageSizeCount.
	 */
	private int imageSizeStep = 0;
	
	/**
	 * The context used to load resources and show dialogs.
	 */
	private Context context = null;
	
	/**
	 * The current overlay on the map view.
	 */
	private CustomItemizedOverlay<M> customItem = null;
	
	/**
	 * Supplies marker drawables by pixel size.
	 */
	private MarkerCache markerCache = null;
	
	/**
	 * Reference to the map view to add the overlay items.
	 */
	private MapView mapView = null;
	
	/**
	 * Turns redraw requests from worker threads into invalidate calls on the map view.
	 */
	private CustomMessageHandler messageHandler = null;
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	public GenericItemOverlayAdapter(final Context context, final MapView mapView, final MarkerCache markerCache) {
		
		this.context = context;
		this.mapView = mapView;
		this.markerCache = markerCache;
		
		// Sizes are read before anything else, because getCurrentMarkerSize depends on them.
		setMarkerSizes();
		
		this.messageHandler = new CustomMessageHandler(context) {
			
			@Override
			public void handleMessage(final Message message) {
				
				switch (message.what) {
				
				// redraw request sent from a worker thread
				case InvalidateRequestedMessage:
					// View.invalidate must run on the UI thread, so worker threads send message InvalidateRequestedMessage
					// here instead.
					GenericItemOverlayAdapter.this.mapView.invalidate();
					break;
					
				// Any other message is ignored.
				default:
					/* do nothing */
				}
			}
		};
	}
	
	public void addOverlayInformation(final T itemInformation, final OverlayItemFactory<T, M> factory,
			final boolean fromWorkerThread) {
		
		// The first add creates the overlay with a marker sized for the current zoom and attaches
		// it to the map; later adds reuse it.
		if (this.customItem == null) {
			final BitmapDrawable drawable = this.markerCache.getMarker(this.getCurrentMarkerSize());
			
			this.customItem = new CustomItemizedOverlay<M>(drawable, factory);
			this.mapView.getOverlays().add(this.customItem);
		}
		// add the item information to the overlay
		this.customItem.addOverlayItem(itemInformation, fromWorkerThread);
	}
	
	public void addOverlayInformation(final Collection<T> information,
			final OverlayItemFactory<T, M> factory, final boolean fromWorkerThread) {
		
		// Only when no overlay exists yet is a new one built from the whole collection and
		// attached.
		if (this.customItem == null) {
			
			final BitmapDrawable drawable = this.markerCache.getMarker(this.getCurrentMarkerSize());
			
			this.customItem = new CustomItemizedOverlay<M>(drawable, information, factory, fromWorkerThread);
			this.mapView.getOverlays().add(this.customItem);
		}
	}
	
	/**
	 * Remove the current drawn overlay item from the map.
	 */
	public void removeSpeciesOverlay() {
		
		if (this.customItem != null) {
			this.mapView.getOverlays().remove(this.customItem);
			// Clearing the field makes the next add create a new overlay, sized for the zoom at
			// that time.
			this.customItem = null;
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private void setMarkerSizes() {
		
		this.largeImageSize = this.context.getResources().getDimensionPixelSize(R.dimen.largeMarkerSize);
		this.smallImageSize = this.context.getResources().getDimensionPixelSize(R.dimen.smallMarkerSize);
		
		// E.g. a large size of 50 px gives a step of 10 px.
		this.imageSizeStep = largeImageSize / ImageSizeCount;
	}
	
	private int getCurrentMarkerSize() {
		
		final int maxZoomLevel = this.mapView.getMaxZoomLevel();
		final int currentZoomLevel = this.mapView.getZoomLevel();
		
		// scale the marker size with the zoom level and round it down to a
		// multiple of the size step, so that neighbouring zoom levels share a size
		final int imageSizeBase = (int) Math.ceil((double) currentZoomLevel / maxZoomLevel * this.largeImageSize);
		// E.g. zoom 10 of 21 with 50 px gives ceil(23.8) = 24, which rounds down to 20 and is then
		// kept between the small and large sizes.
		int imageSize = imageSizeBase - (imageSizeBase % this.imageSizeStep);
		
		if (imageSize < this.smallImageSize) {
			imageSize = this.smallImageSize;
		} else if (imageSize > this.largeImageSize) {
			imageSize = this.largeImageSize;
		}
		
		return imageSize;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// INNER CLASS CustomItemizedOverlay<T>
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Special implementation of {@link ItemizedOverlay} to display the overlay items on the map.
	 * 
	 */
	private class CustomItemizedOverlay<I extends GenericOverlayItem<T>> extends ItemizedOverlay<OverlayItem> {
		
		/**
		 * Items in the order ItemizedOverlay reads them through createItem and size; cleared and
		 * rebuilt on zoom changes.
		 */
		private ArrayList<I> overlayItems = new ArrayList<I>();
		
		/**
		 * Every information object added, grouped by position, kept so items can be rebuilt when
		 * the zoom changes.
		 */
		private HashBag<Position, T> positionToInfoMap = new HashBag<Position, T>();
		
		private HashMap<Position, I> positionToOverlayItemMap = new HashMap<Position, I>();
		
		private OverlayItemFactory<T, I> itemFactory = null;
		
		/**
		 * Marker for new items; its intrinsic size also sets how close points must be to merge.
		 */
		private Drawable marker = null;
		
		/**
		 * Zoom level of the last rebuild; it starts at 0, so the first draw at any other zoom
		 * rebuilds.
		 */
		private int currentZoomLevel = 0;
		
		/**
		 * Pixel size of the current marker; 0 until draw first loads one.
		 */
		private int currentImageSize = 0;
		
		/**
		 * Creates an empty custom overlay.
		 * 
		 * @param icon
		 *            Must be non <code>null</code>.
		 */
		public CustomItemizedOverlay(final BitmapDrawable icon, final OverlayItemFactory<T, I> itemFactory) {
			
			// ItemizedOverlay needs a default marker with its bounds set; boundCenter centers it
			// on the point.
			super(boundCenter(icon));
			
			this.itemFactory = itemFactory;
			
			// populate reads size and createItem, so the overlay starts consistent with no items.
			this.populate();
			
			// Set after populate; addOverlayItem reads it for the merge rectangle.
			this.marker = icon;
		}
		
		/**
		 * Creates an overlay with the given item information.
		 * 
		 * @param icon
		 *            Must be non <code>null</code>.
		 */
		public CustomItemizedOverlay(final BitmapDrawable icon, final Collection<T> speciesInfo, final
				OverlayItemFactory<T, I> itemFactory, final boolean fromWorkerThread) {
			this(icon, itemFactory);
			
			this.marker = icon;
			// Each info goes through the same merge path as single adds, so items can merge.
			for (final T info : speciesInfo) {
				this.addOverlayItem(info, fromWorkerThread);
			}
		}
		
		/**
		 * Adds the given item information at each of its positions to the overlay items. Re-populates the overlay
		 * when a new overlay item is created.
		 */
		public synchronized void addOverlayItem(final T speciesInfo, final boolean fromWorkerThread) {
			
			// One set is shared by all of this info's positions and handed both to the merge step
			// and to new items.
			final HashSet<T> infoSet = new HashSet<T>();
			infoSet.add(speciesInfo);
			
			for (final Position position : speciesInfo.getPositions()) {
				
				this.positionToInfoMap.putValue(position, speciesInfo);
				
				final Projection projection = mapView.getProjection();
				final int heightOffset = this.marker.getIntrinsicHeight();
				final int widthOffset = this.marker.getIntrinsicWidth();
				
				final int latitude = GoogleMapsUtil.convertToMicroDegree(position.getLatitude());
				final int longitude = GoogleMapsUtil.convertToMicroDegree(position.getLongitude());
				final GeoPoint overlayPosition = new GeoPoint(latitude, longitude);
				final Point point = projection.toPixels(overlayPosition, null);
				
				// The rectangle spans the marker's width and height on each side of the point,
				// e.g. a 20 px marker at (100, 100) gives (80, 80) to (120, 120).
				final int top = point.y - heightOffset;
				final int left = point.x - widthOffset;
				final int bottom = point.y + heightOffset;
				final int right = point.x + widthOffset;
				
				final Rect rectangle = new Rect(left, top, right, bottom);
				
				this.updateOverlayItem(projection, rectangle, position, overlayPosition, infoSet, fromWorkerThread);
			}
		}
		
		/**
		 * Redoes the merge for every recorded position against the cleared item list, using the
		 * current projection and marker.
		 */
		private void updateOnZoom() {
			
			final Projection projection = mapView.getProjection();
			final int heightOffset = this.marker.getIntrinsicHeight();
			final int widthOffset = this.marker.getIntrinsicWidth();
			
			for (final Map.Entry<Position, HashSet<T>> entry : this.positionToInfoMap.entrySet()) {
				
				final Position position = entry.getKey();
				final int latitude = GoogleMapsUtil.convertToMicroDegree(position.getLatitude());
				final int longitude = GoogleMapsUtil.convertToMicroDegree(position.getLongitude());
				final GeoPoint overlayPosition = new GeoPoint(latitude, longitude);
				final Point point = projection.toPixels(overlayPosition, null);
				
				final int top = point.y - heightOffset;
				final int left = point.x - widthOffset;
				final int bottom = point.y + heightOffset;
				final int right = point.x + widthOffset;
				
				final Rect rectangle = new Rect(left, top, right, bottom);
				
				// Passes false because this runs from draw, on the UI thread.
				this.updateOverlayItem(projection, rectangle, position, overlayPosition, entry.getValue(), false);
			}
		}
		
		private void updateOverlayItem(final Projection projection, final Rect rectangle, final Position position,
				final GeoPoint overlayPosition, final HashSet<T> infoSet, final boolean calledFromWorkerThread) {
			
			boolean addNewInfo = true;
			
			// Only MultiOverlayItem items can take more information. The first one whose projected
			// point lies inside the rectangle gets the whole set, and the scan stops.
			OUTSIDE: for (final Iterator<I> iterator = this.overlayItems.iterator(); iterator.hasNext();) {
				
				final I overlayItem = iterator.next();
				
				if (overlayItem instanceof MultiOverlayItem<?>) {
					
					final Point overlayItemPoint = projection.toPixels(overlayItem.getPoint(), null);
					
					if (rectangle.contains(overlayItemPoint.x, overlayItemPoint.y)) {
						
						for (final Iterator<T> innerIterator = infoSet.iterator(); innerIterator.hasNext();) {
							final T info = innerIterator.next();
							((MultiOverlayItem<T>) overlayItem).addItemInformation(info);
						}
						addNewInfo = false;
						break OUTSIDE;
					}
				}
			}
			
			// No item was close enough, so the factory builds a new one at this position holding
			// the set.
			if (addNewInfo) {
				
				final I overlayItem = this.itemFactory.createNewOverlayItem(overlayPosition, infoSet, this.marker);
				this.positionToOverlayItemMap.put(position, overlayItem);
				this.overlayItems.add(overlayItem);
				
				// The last focused index is reset before populate rebuilds the item list from size
				// and createItem.
				this.setLastFocusedIndex(-1);
				this.populate();
				
				if (calledFromWorkerThread) {
					// let the UI thread redraw the map
					messageHandler.sendEmptyMessage(CustomMessageHandler.InvalidateRequestedMessage);
					
				} else {
					// redraw map
					mapView.invalidate();
				}
			}
		}
		
		// ///////////////////////////////////////////////////////////////////////
		// METHODS
		// ///////////////////////////////////////////////////////////////////////
		
		@Override
		protected OverlayItem createItem(final int i) {
			// Returns null for an index past the list.
			return this.overlayItems.size() > i ? this.overlayItems.get(i) : null;
		}
		
		@Override
		public int size() {
			return this.overlayItems.size();
		}
		
		@Override
		protected synchronized boolean onTap(final int index) {
			
			boolean proccessed = false;
			
			// Indexes within the list show a dialog and mark the tap handled; others return false.
			if (index < this.overlayItems.size()) {
				
				final I item = this.overlayItems.get(index);
				
				final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("Playgound");
				dialog.show();
				
				proccessed = true;
			}
			
			return proccessed;
		}
		
		@Override
		public synchronized void draw(final Canvas canvas, final MapView currentMapView, final boolean shadow) {
			
			// Compared with the zoom of the last rebuild, so a rebuild happens once per zoom
			// change rather than on every draw.
			final int mapZoomLevel = currentMapView.getZoomLevel();
			
			if (this.currentZoomLevel != mapZoomLevel) {
				
				this.currentZoomLevel = mapZoomLevel;
				
				final int imageSize = getCurrentMarkerSize();
				if (imageSize != this.currentImageSize) {
					this.currentImageSize = imageSize;
					
					// A new marker is loaded only when the size step changes, so neighbouring zoom
					// levels keep the same drawable.
					this.marker = boundCenterBottom(markerCache.getMarker(imageSize));
				}
				
				// Pixel distances change with zoom, so items are cleared and merged again from
				// positionToInfoMap before the base class draws them.
				this.overlayItems.clear();
				this.updateOnZoom();
			}
			
			super.draw(canvas, currentMapView, shadow);
		}
	}
}
