/*
 * Lists guide configurations produced by OnlineSpeciesGuideFilter, which receives this adapter.
 * The filter delivers results through updateItems and signals progress through startFiltering and
 * filteringComplete. Those signals become messages to a Handler that sets isFiltering and notifies
 * the list on the handler's thread. While filtering runs, getCount adds one trailing progress row.
 * Each guide row shows the first localized entry's order, the display language and the rating, and
 * stores the Configuration as the row's data id.
 */
package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.RatingBar;
import android.widget.TextView;

import de.soltevo.services.ConnectivityService;

import java.util.ArrayList;
import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.OnlineSpeciesGuideFilter;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.gui.LocaleAndIdView;

/**
 * This is just a simple adapter that allows putting SpeciesGuide data objects into a list view and
 * offers filtering with an online filter.
 * <p>
 * Changes of the filtering state are posted to the GUI thread via a handler; while filtering is
 * running, an additional progress row is shown at the end of the list.
 * </p>
 * 
 */
public class SpeciesGuideOnlineAdapter extends BaseAdapter {
	/**
	 * These are the Message.what codes understood by messageHandler; codes other than these two
	 * are ignored.
	 */
	private static final int FilteringCompleteMessage = 2;
	private static final int StartFilteringMessage = 1;
	private ArrayList<Configuration> guideList = new ArrayList<Configuration>();
	private OnlineSpeciesGuideFilter filter = null;
	private Context context = null;
	private Handler messageHandler = null;
	private AnymalLogConfigurationService configurationService = null;
	/**
	 * This is written only inside handleMessage, so it changes on the handler's thread.
	 */
	boolean isFiltering = false;

	public SpeciesGuideOnlineAdapter(Context context, AnymalLogConfigurationService configurationService,
			ConnectivityService connectivityService) {
		this.context = context;
		this.configurationService = configurationService;
		filter = new OnlineSpeciesGuideFilter(this, this.configurationService,
				connectivityService);

		// A Handler created with no arguments binds to the constructing thread's Looper, so the
		// constructor must run on a thread that has one.
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {

					case StartFilteringMessage:
						isFiltering = true;
						SpeciesGuideOnlineAdapter.this.notifyDataSetChanged();
						break;

					case FilteringCompleteMessage:
						isFiltering = false;
						SpeciesGuideOnlineAdapter.this.notifyDataSetChanged();
						break;

					default:
						break;
				}
			}
		};

	}

	public int getCount() {
		int additionalCount = 0;

		// For example, 3 guides while filtering give a count of 4, and position 3 is the progress
		// row.
		if (isFiltering) {
			additionalCount++;
		}

		return guideList.size() + additionalCount;
	}

	public Object getItem(int position) {
		Object item = null;

		// The progress-row position has no data item and yields null.
		if (position < guideList.size()) {
			item = guideList.get(position);
		}

		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;

		// The progress row is always inflated anew, and convertView is not reused for it.
		if (position >= guideList.size()) {
			rowView = LayoutInflater.from(context).inflate(R.layout.searching_progressrow, null);
			TextView searching = (TextView) rowView.findViewById(R.id.textViewSearching);
			searching.setText(R.string.searchingGuides);
		} else {
			rowView = convertView;

			// A recycled progress row is not a LocaleAndIdView, so it is replaced by a new guide
			// row.
			if ((rowView == null) || !(rowView instanceof LocaleAndIdView)) {
				rowView = new LocaleAndIdView<Locale, Configuration>(context, null,
						R.layout.simplespeciesguiderow);
			}

			Configuration info = guideList.get(position);
			updateView((LocaleAndIdView<Locale, Configuration>) rowView, info);
		}

		return rowView;
	}

	private void updateView(LocaleAndIdView<Locale, Configuration> view, Configuration info) {
		// Only the first localized entry is shown, so each configuration needs a non-empty
		// language list or this throws.
		LocalizedConfiguration localizedInfo = info.getLanguageList().get(0);
		Locale locale = localizedInfo.getLocale();

		view.setDataId(info);
		view.setLocale(locale);

		TextView titleView = (TextView) view.findViewById(R.id.textViewTitle);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		// getDisplayLanguage gives the language name in the default locale, such as "German",
		// rather than a code.
		titleView.setText(localizedInfo.getOrder() + " [" + locale.getDisplayLanguage()
				+ "]");
		ratingBar.setRating(info.getRating());

	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	public Filter getFilter() {
		return filter;
	}

	public void clear() {
		// This notifies immediately on the calling thread.
		guideList.clear();
		notifyDataSetChanged();
	}

	public void startFiltering() {
		// Posting the message instead of setting the flag lets the filter call this from its
		// worker thread, while the flag change and notification happen on the handler's thread.
		messageHandler.sendEmptyMessage(StartFilteringMessage);
	}

	public void filteringComplete() {
		messageHandler.sendEmptyMessage(FilteringCompleteMessage);
	}

	/**
	 * This replaces the whole list, with null meaning empty, and notifies directly on the calling
	 * thread rather than through the handler.
	 */
	public void updateItems(ArrayList<Configuration> information) {
		guideList.clear();

		if (information != null) {
			guideList.addAll(information);
		}
		notifyDataSetChanged();
	}

	public void setSearchLanguage(String language) {
		// The language only affects the filter's later searches; the rows shown now are unchanged.
		filter.setSearchLanguage(language);
	}
}
