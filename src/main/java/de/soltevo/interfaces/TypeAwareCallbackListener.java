package de.soltevo.interfaces;

/**
 * Interface used for callback during XML parse process. 
 * 
 * This class provides one additional information: {@link #getType()}. 
 * This enables the client to supply his own subclass and implement an intelligent selection process, 
 * which subclass of instance V should be returned.
 * 
 * 
 * @param <V> the type which is a subclass of V
 */
public interface TypeAwareCallbackListener<V> extends SimpleCallbackListener<V> {
	/**
	 * Client code can implement decision which sub type of class V should be returned.
	 * @return Current type, whether a feature is tourism, emergency etc.
	 */
	V getType();
	/**
	 * Client code can implemente progress reporting: meaning, that parsing is complete.
	 */
	void parsingComplete();
}
