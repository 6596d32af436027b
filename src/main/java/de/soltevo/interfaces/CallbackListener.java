package de.soltevo.interfaces;

/**
 * Listener interface used for callbacks to show parsing progress/notifications.
 *
 */
public interface CallbackListener<T, V> extends SimpleCallbackListener<V> {
	/**
	 * New instance of the base element returned from parsing process.
	 */
	void newBaseElement(T baseElement);
	
	/**
	 * Instance of base element is complete and parsing of sub elements has started.
	 */
	void baseElementParsed(T baseElement);
	
	/**
	 * Parsing of entire file is complete.
	 */
	void parsingComplete(T baseElement);
}
