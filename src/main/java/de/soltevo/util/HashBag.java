/*
 * Maps each key to a HashSet of values, so repeated values under one key collapse into one entry
 * and iteration order is unspecified. Each put method reuses the key's existing set or creates
 * one, adds into it, and stores it back.
 */
package de.soltevo.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HashBag<T, V> extends HashMap<T, HashSet<V>> {

	private static final long serialVersionUID = -6511685256290018972L;

	public void putValue(T key, V value) {
		HashSet<V> values = null;
		// A key that is present but mapped to null also falls through to a fresh set below.
		if(super.containsKey(key)) {
			values = super.get(key);
		}
		if(values == null) {
			values = new HashSet<V>();
		}
		values.add(value);
		// put is needed when a fresh set was created. For an existing set it just re-stores the
		// same instance.
		super.put(key, values);
	}

	public void putValues(T key, Set<V> valuesToAdd) {
		HashSet<V> values = null;
		if(super.containsKey(key)) {
			values = super.get(key);
		}
		if(values == null) {
			values = new HashSet<V>();
		}
		values.addAll(valuesToAdd);
		super.put(key, values);
	}
	
	/**
	 * Called with no values, it still maps the key, to an empty set if the key was new.
	 */
	@SuppressWarnings("unchecked")
	public void putValues(T key, V... valuesToAdd) {
		HashSet<V> values = null;
		if(super.containsKey(key)) {
			values = super.get(key);
		}
		if(values == null) {
			values = new HashSet<V>();
		}
		for (V value : valuesToAdd) {
			values.add(value);
		}
		super.put(key, values);
	}
}
