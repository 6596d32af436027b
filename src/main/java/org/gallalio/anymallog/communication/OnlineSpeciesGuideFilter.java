/*
 * Android Filter that loads species guides from the server and shows them in the online adapter,
 * one entry per language. performFiltering downloads the guides and splits each configuration into
 * one configuration per localized entry. publishResults then tells the adapter that filtering is
 * done and hands it the list. The downloaded guides do not depend on the text passed to the
 * filter.
 */
package org.gallalio.anymallog.communication;

import android.widget.Filter;

import de.soltevo.services.ConnectivityService;

import java.util.ArrayList;

import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Configuration;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.gui.adapter.SpeciesGuideOnlineAdapter;

public class OnlineSpeciesGuideFilter extends Filter
{

	private ConnectivityService connectivityService = null;
	private AnymalLogConfigurationService configurationService = null;
	private SpeciesGuideOnlineAdapter adapter = null;
	private String searchLanguage = null;

	public OnlineSpeciesGuideFilter(SpeciesGuideOnlineAdapter adapter,
			AnymalLogConfigurationService configurationService,
			ConnectivityService connectivityService)
	{
		this.adapter = adapter;
		this.configurationService = configurationService;
		this.connectivityService = connectivityService;
		// Starts with the configured language. setSearchLanguage can replace it later.
		this.searchLanguage = this.configurationService.getConfigurationLanguage();
	}

	public void setSearchLanguage(String searchLanguage)
	{
		this.searchLanguage = searchLanguage;
	}

	@Override
	protected FilterResults performFiltering(CharSequence language)
	{
		// Android runs performFiltering on a worker thread, so the server call below does not
		// block the UI thread.
		this.adapter.startFiltering();
		FilterResults result = new FilterResults();

		CommunicationWorker communicationWorker = new CommunicationWorker();
		ArrayList<Configuration> configurations = 
		communicationWorker.loadSpeciesGuidesFromServer(this.configurationService, this.connectivityService);

		if (configurations != null
				&& configurations.size() > 0)
		{
			// A configuration with two localized entries, such as de and en, becomes two
			// configurations. Both keep its uid and rating, and each holds a single localized
			// entry.
			ArrayList<Configuration> normalizedConfigurations = new ArrayList<Configuration>();
			for (Configuration configuration : configurations)
			{
				for (LocalizedConfiguration localizedConfiguration : configuration.getLanguageList())
				{
					ArrayList<LocalizedConfiguration> singleLocalozedConfig = new ArrayList<LocalizedConfiguration>();
					singleLocalozedConfig.add(localizedConfiguration);
					normalizedConfigurations.add(new Configuration(configuration.getConfigurationUid(), singleLocalozedConfig, configuration.getRating()));
				}
			}
			result.values = normalizedConfigurations;
			result.count = normalizedConfigurations.size();
		}
		// When nothing is loaded or the list is empty, values stays null and count stays 0.
		return result;
	}

	@Override
	protected void publishResults(CharSequence language, FilterResults result)
	{
		// Android calls publishResults on the UI thread. values is null here when no guides were
		// loaded.
		this.adapter.filteringComplete();
		this.adapter.updateItems((ArrayList<Configuration>) result.values);
	}
}
