package de.soltevo.services;

import de.soltevo.util.HashBag;

import java.util.HashSet;

/**
 * Basisklasse welche Listener entgegennimmt und verwaltet.
 * 
 * @param <T>
 *            Typ welcher einen Event beschreibt
 * @param <V>
 *            Typ der Listener
 */
public class BaseApplicationInformer<T, V> {
	/**
	 * Liste der Listener, welche vom jeweiligen Event des Typs T informiert
	 * werden wollen
	 */
	protected HashBag<T, V> eventListeners = new HashBag<T, V>();

	public void registerListener(V listener, T event) {
		eventListeners.putValue(event, listener);
	}

	/**
	 * An unknown event or a listener that was never registered is ignored.
	 */
	public void deregisterListener(V listener, T event) {
		HashSet<V> listeners = eventListeners.get(event);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Never returns null; an event without listeners yields a new empty set, so callers can
	 * iterate directly.
	 */
	public HashSet<V> getListeners(T event) {
		HashSet<V> result = eventListeners.get(event);
		if (result == null) {
			result = new HashSet<V>();
		}
		return result;

	}
}
