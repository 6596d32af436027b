package org.gallalio.anymallog.xml;

import de.soltevo.interfaces.CallbackListener;

import java.util.ArrayList;

import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;

/**
 * A base class for all classes that seek to contain a connected
 * callback for their result set.
 * 
 */
public abstract class CallbackXmlParser extends AbstractXmlParser {

	/**
	 * These lists are static, so every parser instance and subclass shares the same listeners.
	 */
	protected static ArrayList<CallbackListener<SpeciesConfiguration, SpeciesInformation>> CallbackListeners = new ArrayList<CallbackListener<SpeciesConfiguration, SpeciesInformation>>();

	/**
	 * Observer construct for the registration of progress listeners for the
	 * parser.
	 */
	protected static ArrayList<CommunicationProgressListener> ProgressListeners = new ArrayList<CommunicationProgressListener>();

	/**
	 * The callback function to register listeners of a new result set.
	 * 
	 * @param callback
	 *            the callback to add to the result set listeners
	 */
	public void registerParserCallback(
			CallbackListener<SpeciesConfiguration, SpeciesInformation> callback) {
		// Registering the same callback twice has no effect because of the equals-based contains
		// check.
		if (!CallbackListeners.contains(callback))
			CallbackListeners.add(callback);
	}

	/**
	 * The callback function to deregister listeners of a new result set.
	 * 
	 * @param callback
	 *            the callback to remove from the result set listeners
	 */
	public void deregisterParserCallback(
			CallbackListener<SpeciesConfiguration, SpeciesInformation> callback) {
		// Removing a callback that was never registered does nothing.
		CallbackListeners.remove(callback);
	}

	public void registerProgressListener(CommunicationProgressListener listener) {
		// Null and duplicate listeners are ignored, so each registered listener appears once.
		if (listener != null && !ProgressListeners.contains(listener)) {
			ProgressListeners.add(listener);
		}

	}

	public void deregisterProgressListener(
			CommunicationProgressListener listener) {
		ProgressListeners.remove(listener);
	}

}
