package org.gallalio.anymallog.interfaces;

import org.gallalio.anymallog.enums.CommunicationMessage;

/**
 * The declaration of the interface for listeners that
 * want to listen for the callbacks for the transfer progress
 * of file transmission methods.
 * 
 */
public interface CommunicationProgressListener extends OperationFinishedListener<CommunicationMessage>{

	/**
	 * Posts the submission of a percentage for the progress update.
	 * 
	 * @param progress
	 *            The progress data to be submitted for the callback.
	 */
	public void postProgress(int progress);

	/**
	 * Posts the submission the byte number of written data and the total
	 * amount of bytes to be processed.
	 * 
	 * @param writtenBytes
	 *            The number of already written bytes.
	 * @param totalAmount
	 *            The total number of bytes to be processed.
	 */
	public void postProgress(int writtenBytes, int totalAmount);

	/**
	 * Posts a message as an integer which can be translated by the resources to
	 * a real message.
	 * 
	 * @param message
	 *            The title as integer from the resources, to be shown in the
	 *            progress.
	 */
	public void postMessage(int message);

}
