package org.gallalio.anymallog.interfaces;

/**
 * Guarantees a size method for an object.
 * 
 */
public interface Sizeable {

	/**
	 * Should return the size of the object in bytes.
	 * 
	 * @return The size of the object in bytes.
	 */
	public int size();
}
