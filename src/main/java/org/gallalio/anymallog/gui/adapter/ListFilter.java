/*
 * Follows the same two-step flow as GenericFilter, but for List elements. The count comes from
 * List.size on the worker thread. The list is handed back to the client on the UI thread in
 * publishResults.
 */
package org.gallalio.anymallog.gui.adapter;

import android.widget.Filter;

import java.util.List;

public class ListFilter<T> extends Filter {
	private GenericFilterClient<List<T>> client = null;

	public ListFilter(GenericFilterClient<List<T>> client) {
		this.client = client;
	}

	@Override
	protected FilterResults performFiltering(CharSequence filter) {

		List<T> filteredElements = client.filterOnBackgroundThread(filter);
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
		List<T> oldElements = client.getElements();

		// A null list keeps the current elements, and a list that is the same object as the
		// current one is not republished.
		if (results.values != null) {
			if (results.values != oldElements) {
				client.changeElements((List<T>) results.values);
			}
		}
	}

}
