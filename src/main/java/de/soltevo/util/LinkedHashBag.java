/*
 * Maps each key to a LinkedHashSet of values. Keys keep their first-insertion order, because
 * storing the set again under an existing key does not move it, and values keep their
 * first-insertion order. Each put method reuses the key's set or creates one, adds into it, and
 * stores it back.
 */
package de.soltevo.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class LinkedHashBag<T, V> extends LinkedHashMap<T, LinkedHashSet<V>> {

	private static final long serialVersionUID = 1794822192922367117L;

	public void putValue(T key, V value) {
		LinkedHashSet<V> values = null;
		// A key that is present but mapped to null also falls through to a fresh set below.
		if(super.containsKey(key)) {
			values = super.get(key);
		}
		if(values == null) {
			values = new LinkedHashSet<V>();
		}
		values.add(value);
		super.put(key, values);
	}

	public void putValues(T key, Set<V> valuesToAdd) {
		LinkedHashSet<V> values = null;
		if(super.containsKey(key)) {
			values = super.get(key);
		}
		if(values == null) {
			values = new LinkedHashSet<V>();
		}
		// New values are appended in the iteration order of valuesToAdd. Values already present
		// keep their earlier position.
		values.addAll(valuesToAdd);
		super.put(key, values);
	}
	
	/**
	 * Values are added in argument order. With no values, the key is still mapped, to an empty set
	 * if it was new.
	 */
	@SuppressWarnings("unchecked")
	public void putValues(T key, V... valuesToAdd) {
		LinkedHashSet<V> values = null;
		if(super.containsKey(key)) {
			values = super.get(key);
		}
		if(values == null) {
			values = new LinkedHashSet<V>();
		}
		for (V value : valuesToAdd) {
			values.add(value);
		}
		super.put(key, values);
	}
	
}
