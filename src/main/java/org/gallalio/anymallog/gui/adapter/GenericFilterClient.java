/*
 * A filter uses these callbacks to compute, read and replace an adapter's elements.
 */
package org.gallalio.anymallog.gui.adapter;

public interface GenericFilterClient<T> {

	abstract void changeElements(T newElements);

	abstract T filterOnBackgroundThread(CharSequence filter);

	abstract T getElements();

}
