package de.soltevo.interfaces;

/**
 * Listener interface used for callbacks during XML parse process.
 *
 */
public interface SimpleCallbackListener<V> {
	/**
	 * Client code can implement process of handling a concrete element if it has been parsed.
	 */
	void elementParsed(V element);
}
