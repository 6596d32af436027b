package de.soltevo.communication;

import de.soltevo.util.MathUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Class providing some basic functionality for internet communication.
 */
public class CommunicationBase<T> {

	/**
	 * Default logger
	 */
	private static java.util.logging.Logger log = java.util.logging.Logger.getLogger(CommunicationBase.class.getName());

	/**
	 * Constants
	 */
	private static int CHUNKSIZE = 2 * 1024;

	/**
	 * Sends a byte array large amounts of data over an {@link OutputStream}. Will set current progress while sending.
	 * 
	 * @param progressListenerList
	 *          Listeners to inform about the progress.
	 * @param outputStream
	 *          Stream to write to.
	 * @param bytesToSend
	 *          Data to send.
	 * @throws IOException
	 *           Thrown in case of IO exceptions
	 */
	public void sendWithProgress(Set<CommunicationProgressListener<T>> progressListenerList, OutputStream outputStream,
	    byte[] bytesToSend) throws IOException {
		// Writes in slices of at most CHUNKSIZE (2048) bytes and flushes after each, posting
		// progress once per slice. For example, 5000 bytes go out as 2048, 2048 and 904, and
		// progress is reported three times. An empty array writes nothing and posts no progress.
		int startPosition = 0;
		int numberOfBytesToSend = 0;
		while (startPosition != bytesToSend.length) {
			// to make sure we don't pass invalid arguments to the write()-method
			if (startPosition + CHUNKSIZE < bytesToSend.length) {
				numberOfBytesToSend = CHUNKSIZE;
			} else {
				// The last slice takes whatever remains, so offset plus length never passes the
				// array end.
				numberOfBytesToSend = bytesToSend.length - startPosition;
			}
			outputStream.write(bytesToSend, startPosition, numberOfBytesToSend);
			outputStream.flush();
			startPosition += numberOfBytesToSend;
			postProgress(progressListenerList, MathUtil.getProgressPercentage(bytesToSend.length, startPosition));
		}
	}

	/**
	 * Posts new progress to all listeners
	 * 
	 * @param listenerList
	 *          List of listeners.
	 * @param progressPercentage
	 *          Progress to report. In percent.
	 */
	private void postProgress(Set<CommunicationProgressListener<T>> listenerList, int progressPercentage) {
		// The set itself must not be null; null entries in it are skipped.
		for (CommunicationProgressListener<T> listener : listenerList) {
			if (listener != null) {
				listener.postProgress(progressPercentage);
			}
		}
	}

	/**
	 * Sends a byte array large amounts of data over a gzip compressing {@link OutputStream}.
	 * 
	 * @param outputStream
	 *          Stream to write to.
	 * @param bytesToSend
	 *          Data to send.
	 * @throws IOException
	 *           Thrown in case of IO exceptions
	 */
	public void send(GZIPOutputStream outputStream, byte[] bytesToSend) throws IOException {
		// Uses the same slicing as sendWithProgress but reports no progress. An empty array writes
		// nothing.
		int startPosition = 0;
		int numberOfBytesToSend = 0;
		while (startPosition != bytesToSend.length) {
			// to make sure we don't pass invalid arguments to the write()-method
			if (startPosition + CHUNKSIZE < bytesToSend.length) {
				numberOfBytesToSend = CHUNKSIZE;
			} else {
				numberOfBytesToSend = bytesToSend.length - startPosition;
			}
			outputStream.write(bytesToSend, startPosition, numberOfBytesToSend);
			outputStream.flush();
			startPosition += numberOfBytesToSend;
		}
	}

	/**
	 * Helper-method to close a socket properly.
	 * 
	 * @param socket
	 *          Object of type {@link Socket}, may be null.
	 */
	public void closeSocket(Socket socket) {
		// A null socket is ignored. A failure to close is only logged and never rethrown, so
		// callers can use this in cleanup code.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioexc) {
				// not much we can do here
				log.severe("Failed to close the socket properly: " + ioexc);
			}
		}
	}

}
