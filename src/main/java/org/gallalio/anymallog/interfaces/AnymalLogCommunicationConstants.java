package org.gallalio.anymallog.interfaces;

/**
 * 
 * The contract/definition of the communication constants used to communicate
 * with the server.
 * 
 */
public interface AnymalLogCommunicationConstants {

	/**
	 * The required content length in the header to submit the zip file.
	 */
	public static final String ContentLength = "ContentLength";

	/**
	 * Regex for one whole line that starts with "<header" and ends with "/>".
	 */
	public static final String FileHeaderStartTag = "^(<header)(.)*(/>)$"; //$NON-NLS-1$

	public static final String EndOfFileTag = "<eof>"; //$NON-NLS-1$

}
