package de.soltevo.interfaces;

/**
 * Listener used for callback when parsing a well known file format.
 *
 */
public interface ProgressListener extends SimpleProgressListener {
	/**
	 * Progress during parsing is now on totalProgress.
	 * @param totalProgress Number of bytes already processed
	 * @param maxProgress Total number of bytes to process
	 */
	void postProgress(int totalProgress, int maxProgress);
	
	/**
	 * Parsing complete, no progress available anymore.
	 * @param maxProgress Total number of bytes processed
	 */
	void postComplete(int maxProgress);
}
