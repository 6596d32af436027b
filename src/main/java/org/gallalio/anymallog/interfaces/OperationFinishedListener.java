package org.gallalio.anymallog.interfaces;

/**
 * A simple generic call back interface to provide a callback/listener support for
 * transferring/communicating operations.
 * @param <T> The type of the message that gets posted to indicate whether or not the operation was successful,
 * e.g. in case of an enum a Exception message or in case of a boolean simply true or false.
 */
public interface OperationFinishedListener<T> {
	
	/**
	 * Gets called, when the the operation was finished (successfully or unsuccessfully).
     * @param isSuccess Whether or not it succeeded.
     */
	public void postOperationFinished(T isSuccess);
}
