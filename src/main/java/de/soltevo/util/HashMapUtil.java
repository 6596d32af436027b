/*
 * Static helpers that add a value to the list or set stored under a key in a caller-supplied map.
 * Each one creates the collection on first use and stores it back with put.
 */
package de.soltevo.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class HashMapUtil {

	/**
	 * Returns true only when the value was not yet in the list, judged by equals in a linear scan.
	 * For a duplicate, neither the list nor the map changes.
	 */
	public static <T, V> boolean putDistinctListValue(T key, V value, Map<T, ArrayList<V>> map) {
		boolean added = false;
		ArrayList<V> values = null;
		if(map.containsKey(key)) {
			values = map.get(key);
		}
		if(values == null) {
			values = new ArrayList<V>();
		}
		if(!values.contains(value)) {
			added = values.add(value);
			map.put(key, values);
		}
		return added;
	}

	/**
	 * Duplicates collapse through the HashSet, and no result says whether the value was new.
	 */
	public static <T, V> void putSetValue(T key, V value, Map<T, HashSet<V>> map) {
		HashSet<V> values = null;
		if(map.containsKey(key)) {
			values = map.get(key);
		}
		if(values == null) {
			values = new HashSet<V>();
		}
		values.add(value);
		map.put(key, values);
	}
	
	/**
	 * The wildcard value type lets one map hold lists of different element types. The unchecked
	 * cast assumes the existing list under this key holds V.
	 */
	@SuppressWarnings("unchecked")
	public static <T, V> void putListValue(T key, V value, Map<T, ArrayList<?>> map) {
		ArrayList<V> values = null;
		if(map.containsKey(key)) {
			values = (ArrayList<V>) map.get(key);
		}
		if(values == null) {
			values = new ArrayList<V>();
		}
		values.add(value);
		map.put(key, values);
	}


}
