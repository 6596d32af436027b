package org.gallalio.anymallog.gui.maps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;

/**
 * Map for picking a position. The tap overlay signals the choice with message 22, which ends the
 * activity with RESULT_OK.
 */
public class SelectLocationMapActivity extends MapActivityBase
{
	private AnymalLogMessageHandler messageHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// This is a separate handler from the private one in the base class. Only this one is
		// given to the tap overlay.
		messageHandler = new AnymalLogMessageHandler(this) 
		{
			public void handleMessage(Message msg) 
			{
				switch (msg.what)
				{
				    // Return the selected location as result
				    case LocationSelectedMessage: 
				    	// Send back an OK result
				    	setResult(RESULT_OK);
				    	// setResult passes no intent, so the caller receives only the result code.
				    	finish();
						break;
	                default:
	                	super.handleMessage(msg);
				}
			}
		};
		
		// Add additional functionality, a new overlay, which allows user to select position
		Drawable locationSelectedPin = getResources().getDrawable(R.drawable.red_pin);
		mapView.getOverlays().add(new LocationOnTouchOverlay(this, locationSelectedPin, configurationService, messageHandler));
	}
}
