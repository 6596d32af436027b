package de.soltevo.interfaces;

/**
 * Listener used for callback when parsing a well known file format.
 *
 */
public interface SimpleProgressListener {
	/**
	 * Progress during parsing is now on totalProgress.
	 * @param totalProgress Number of bytes already processed
	 */
	void postProgress(int totalProgress);
}
