package org.gallalio.anymallog.gui;

import android.widget.Checkable;

import org.gallalio.anymallog.util.OnCheckedChangeListener;

/**
 * Checkable that reports its id and notifies a listener whenever its checked state changes.
 */
public interface CheckChangeProvider extends Checkable {

	/**
	 * Returns the unique id of the toggle Button
	 * @return the id
	 */
	int getId();
	
	/**
	 * Register an {@link OnCheckedChangeListener} that is notified
	 * every time that the state changes.
	 * @param Listener the listener to notify
	 */
	void setOnCheckedChangeListener(OnCheckedChangeListener Listener);
	
	
}
