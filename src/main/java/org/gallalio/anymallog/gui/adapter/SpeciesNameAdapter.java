package org.gallalio.anymallog.gui.adapter;

import android.widget.Filterable;
import android.widget.ListAdapter;

/**
 * Species name adapter.
 */
public interface SpeciesNameAdapter extends CheckAwareAdapter<String>,
							                ListAdapter,
							                Filterable {

	/**
	 * Sets the search language for this adapter.
	 * @param languageId The new search language id.
	 */
	void setSearchLanguage(String languageId);
}
