package de.soltevo.interfaces;

/**
 * Listener interface used for signaling a state change (progress).
 *
 */
public interface StateChangeListener<T, V> {
	/**
	 * @param newState Indicating the state of the parsing process.
	 * @param value New instance of parsed element.
	 */
	void onStateChanged(T newState, V value);
}
