/*
 * Flattens a list of configurations into rows. The constructor walks each configuration's language
 * list, appending every localized entry to configurationList and mapping it back to its parent.
 * getView reads the row's localized entry by position and fetches the parent from the map to show
 * its rating next to the order and language code.
 */
package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.LocalizedConfiguration;

/**
 * This is just a simple adapter that allows putting SpeciesGuide data objects into a list view and
 * to display them nicely.
 * Every localized configuration of each guide gets its own row; the parent configuration of a
 * row can be looked up via getParentConfiguration.
 * 
 */
public class SpeciesGuideAdapter extends BaseAdapter {
	/**
	 * Lookups depend on LocalizedConfiguration's equals and hashCode. Two equal entries under
	 * different parents map to whichever parent was put last.
	 */
	private HashMap<LocalizedConfiguration, Configuration> configurationMap = new HashMap<LocalizedConfiguration, Configuration>();
	/**
	 * Rows follow configuration order, then language-list order. For example, configurations with
	 * 2 and 1 languages give 3 rows, where positions 0 and 1 belong to the first configuration.
	 */
	private ArrayList<LocalizedConfiguration> configurationList = new ArrayList<LocalizedConfiguration>();
	private LayoutInflater inflater = null;

	public SpeciesGuideAdapter(Context context, ArrayList<Configuration> configurations) {
		this.inflater = LayoutInflater.from(context);

		for (Configuration configuration : configurations) {
			for (LocalizedConfiguration localizedConfiguration : configuration.getLanguageList()) {
				configurationList.add(localizedConfiguration);
				configurationMap.put(localizedConfiguration, configuration);
			}
		}
	}

	public int getCount() {
		return configurationList.size();
	}

	public Object getItem(int position) {
		return configurationList.get(position);
	}

	/**
	 * The id is just the position and carries no data identity.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Any non-null convertView is reused, so the layout must provide textViewTitle and
		// ratingBar.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.simplespeciesguiderow, null);
		}

		TextView titleView = (TextView) rowView.findViewById(R.id.textViewTitle);
		RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);
		LocalizedConfiguration localizedConfiguration = configurationList.get(position);
		Configuration configuration = configurationMap.get(localizedConfiguration);

		// getLanguage yields the code, such as "en", so the title reads "<order> [en]".
		String locale = localizedConfiguration.getLocale().getLanguage();

		titleView.setText(localizedConfiguration.getOrder() + " [" + locale + "]");
		ratingBar.setRating(configuration.getRating());

		return rowView;
	}

	public Configuration getParentConfiguration(LocalizedConfiguration localizedConfiguration) {
		// HashMap.get returns null for an entry that did not come from this adapter.
		return configurationMap.get(localizedConfiguration);
	}

}
