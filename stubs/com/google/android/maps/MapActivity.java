/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves: the
 * activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information. */
	protected abstract boolean isRouteDisplayed();
}
