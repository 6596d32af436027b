package de.soltevo.communication;

/**
 * Defines methods to inform listeners about the current progress of a communication process.
 */
public interface CommunicationProgressListener<T> {

	/**
	 * Will be called with the current progress.
	 * 
	 * @param progressPercentage
	 *          Current percentage of the sent frames
	 */
	public void postProgress(int progressPercentage);

	/**
	 * Will be called with the current progress.
	 * 
	 * @param progressPercentage
	 *          Current percentage of the sent frames.
	 * @param linkToTransactionStatus
	 *          Type of the {@link T} clarifying the transaction the progress is related to.
	 */
	public void postProgress(int progressPercentage, T linkToTransactionStatus);

	/**
	 * Will be called with a message for this listener.
	 * 
	 * @param message
	 *          Message for this listener.
	 */
	public void postMessage(T message);

	/**
	 * Will be called when an operation is finished.
	 * 
	 * @param linkToTransactionStatus
	 *          Type of the {@link T} clarifying the transaction that finished.
	 */
	public void postOperationFinished(T linkToTransactionStatus);

}
