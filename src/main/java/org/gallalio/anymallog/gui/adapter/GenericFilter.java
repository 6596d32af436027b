/*
 * Connects Android's Filter to a GenericFilterClient. performFiltering runs on the filter's worker
 * thread and asks the client for a filtered collection, and its Sizeable size becomes the result
 * count. publishResults runs on the UI thread and hands that collection back to the client.
 */
package org.gallalio.anymallog.gui.adapter;

import android.widget.Filter;

import org.gallalio.anymallog.interfaces.Sizeable;

public class GenericFilter<T extends Sizeable> extends Filter {
	private GenericFilterClient<T> client = null;

	public GenericFilter(GenericFilterClient<T> client) {
		this.client = client;
	}

	@Override
	protected FilterResults performFiltering(CharSequence filter) {

		T filteredElements = client.filterOnBackgroundThread(filter);
		FilterResults result = new FilterResults();

		if (filteredElements != null) {
			result.count = filteredElements.size();
			result.values = filteredElements;
		} else {
			result.count = 0;
			result.values = null;
		}

		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void publishResults(CharSequence filter, FilterResults results) {
		T oldElements = client.getElements();

		// A null result, meaning the client returned nothing, leaves the current elements
		// untouched.
		if (results.values != null) {
			// This is a reference comparison, so the client is not told to replace its elements
			// with the same object.
			if (results.values != oldElements) {
				client.changeElements((T) results.values);
			}
		}
	}

}
