package org.gallalio.anymallog.data;

/**
 * Interface for all data container objects which have a child object list. Used for generic traversal of large data
 * structures
 * 
 * @param <T>
 *            Type of the child object
 */
public interface ChildDataContainer<T> {
	/**
	 * Getter for a specific child
	 * 
	 * @param location
	 *            Position of the child in the list
	 * @return Instance of the child
	 */
	T getChild(int location);
	
	/**
	 * @return The number of available children
	 */
	int size();
}
