package org.gallalio.anymallog.util;

import android.view.View;

/**
 * Defines a listener for having a view's check state changed (checkable views)
 * 
 */
public interface OnCheckedChangeListener {
	/**
	 * The click listener's callback method that is invoked when a view's check
	 * state is changed.
	 * 
	 * @param view
	 *            The view in which the click occurred.
	 * @param isChecked
	 *            The new check value of the view.
	 */
	void onCheckedChanged(View view, boolean isChecked);
}
