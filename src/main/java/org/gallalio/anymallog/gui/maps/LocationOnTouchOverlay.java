package org.gallalio.anymallog.gui.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;

/**
 * Holds at most one pin, placed by a long press. Tapping the pin offers to save it as the custom
 * search location.
 */
public class LocationOnTouchOverlay extends ItemizedOverlay<OverlayItem> {

	private static final int SETPOSITION_DOWNTIME = 1000; // milliseconds

	private Context context = null;
	private double latitude = 0;
	private double longitude = 0;

	// position where the finger went down
	private float xOnDown = 0;
	private float yOnDown = 0;
	private boolean locationOverlaySet = false; // prevents setting the overlay again during the same long press
	private Vibrator vibrator = null;
	private AnymalLogConfigurationService configurationService = null;
	private AnymalLogMessageHandler messageHandler = null;
	private ArrayList<OverlayItem> itemList = new ArrayList<OverlayItem>();

	public LocationOnTouchOverlay(Context context, Drawable marker, AnymalLogConfigurationService configurationService) {
		super(boundCenterBottom(marker));
		// itemList is already set here because field initializers run before the constructor body,
		// so the overlay starts with zero items.
		populate();
		this.context = context;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.configurationService = configurationService;

		// initialize with configured custom location
		if (this.configurationService.isUsingCustomLocation()) {
			latitude = this.configurationService.getSearchByPositionLatitude();
			longitude = this.configurationService.getSearchByPositionLongitude();
			// The pin's snippet is "latitude,longitude", e.g. "52.5,13.4".
			itemList.add(new OverlayItem(new GeoPoint(GoogleMapsUtil.convertToMicroDegree(latitude), GoogleMapsUtil
					.convertToMicroDegree(longitude)), "GpsPosition", latitude + "," + longitude));
			populate();
		}
	}

	public LocationOnTouchOverlay(Context context, Drawable marker, AnymalLogConfigurationService configurationService,
			AnymalLogMessageHandler messageHandler) {
		this(context, marker, configurationService);
		this.messageHandler = messageHandler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		
		// Both values are uptime milliseconds, so this is how long the finger has been down.
		long pressedDownTime = SystemClock.uptimeMillis() - e.getDownTime();
		
		if (e.getAction() == MotionEvent.ACTION_UP) {
			xOnDown = 0;
			yOnDown = 0;
			locationOverlaySet = false;
			
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {

			// the overlay is set by a long press on the map. Two conditions are checked:
			// 1. we must be pressing down for enough time -> "is long pressing"
			// 2. we need to be pressing down on the same spot on the map -> "don't move too much".
			// move events also arrive while the finger is held still, so small movements are tolerated

			if (pressedDownTime >= SETPOSITION_DOWNTIME) {
				float eventX = e.getX();
				float eventY = e.getY();
				
				// Noise delta of 10 pixels in each dimension
				if (Math.abs(xOnDown - eventX) <= 10 && Math.abs(yOnDown - eventY) <= 10) {
					if (!locationOverlaySet) {
						// vibrate (to show the person we have done something)
						vibrator.vibrate(50);
						
						// add overlay on this point
						GeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
						itemList.clear();
						// Kept in degrees, the form onTap writes to the configuration.
						latitude = GoogleMapsUtil.convertToDegree(p.getLatitudeE6());
						longitude = GoogleMapsUtil.convertToDegree(p.getLongitudeE6());
						itemList.add(new OverlayItem(p, "GpsPosition", latitude + "," + longitude));
						populate();
						
						// remember that the overlay is set, so further move events
						// of the same press do not update it again
						locationOverlaySet = true;
					}
					
				} else { // moved more than 10 pixels: take the new position as reference
					// The reference follows the finger. A drag that pauses after the first second
					// places the pin where it stopped.
					xOnDown = e.getX();
					yOnDown = e.getY();
				}
			}
			
		} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
			xOnDown = e.getX();
			yOnDown = e.getY();
			locationOverlaySet = false;
		}
		// Every event is still passed to the base overlay.
		return super.onTouchEvent(e, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		boolean eventProccessed = false;
		// Indexes past the list open nothing and return false.
		if (index < itemList.size()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			
			dialog.setTitle(R.string.configureAsFakeGpsLocationTitle)
					.setMessage(R.string.configureAsFakeGpsLocation)
					.setCancelable(true)
					.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							configurationService.setIsUsingCustomLocation(true);
							configurationService.setSearchByPositionLatitude(latitude);
							configurationService.setSearchByPositionLongitude(longitude);
							
							// Null when built with the three-argument constructor.
							if (messageHandler != null) {
								messageHandler.sendEmptyMessage(AnymalLogMessageHandler.LocationSelectedMessage);
							}
						}
					})
					.setNegativeButton(R.string.noText, null);
			dialog.show();
			eventProccessed = true;
		}
		return eventProccessed;
	}

	@Override
	public void draw(Canvas canvas, MapView currentMapView, boolean shadow) {
		super.draw(canvas, currentMapView, shadow);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Null for an index past the list.
		return itemList.size() > i ? itemList.get(i) : null;
	}

	@Override
	public int size() {
		return itemList.size();
	}
}
