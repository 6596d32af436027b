/*
 * Looks up species names on the server as the user types. Each filter pass builds a search request
 * from the search language, the typed pattern and the configured name constraint, sends it through
 * a server handle and passes any species list back to the adapter. Android's Filter runs
 * performFiltering on a worker thread and publishResults on the UI thread. The adapter is told
 * when a pass starts and when its results arrive.
 */
package org.gallalio.anymallog.communication;

import android.widget.Filter;

import de.soltevo.services.ConnectivityService;

import java.util.ArrayList;

import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.enums.AnymalLogParameter;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.gui.adapter.SpeciesNameOnlineAdapter;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.xml.CommunicationSerializer;

public class OnlineSpeciesNameFilter extends Filter
{
	
	private ServerCommunication communication = null;
	private CommunicationSerializer serializer = null;
	private AnymalLogConfigurationService configurationService = null;
	private SpeciesNameOnlineAdapter adapter = null;
	
	/**
	 * Starts as the configuration language read in the constructor; setSearchLanguage replaces it
	 * for later passes.
	 */
	private String searchLanguage = null;
	
	public OnlineSpeciesNameFilter(SpeciesNameOnlineAdapter adapter,
			AnymalLogConfigurationService configurationService,
			ConnectivityService managedService)
	{
		super();
		this.adapter = adapter;
		this.configurationService = configurationService;
		// Stays null when the factory returns no handle, for example because traffic is not
		// allowed; every later pass then returns empty results without contacting the server.
		communication = 
				ServerCommunicationFactory.
					createServerCommunication(
							configurationService, 
							managedService, 
							configurationService.getTemporaryDirectory(), 
							PictureWorker.getPathToPictures());
		serializer = new CommunicationSerializer();
		searchLanguage = configurationService.getConfigurationLanguage();
	}
	
	public void setSearchLanguage(String language)
	{
		searchLanguage = language;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence speciesname) 
	{
		// Called before the request is built; filteringComplete in publishResults closes the pair.
		adapter.startFiltering();
		FilterResults result = new FilterResults();
		ArrayList<Parameter<?>> parameterList = new ArrayList<Parameter<?>>();
		parameterList.add(
				new Parameter<String>(AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(),
					searchLanguage, Parameter.ValueType.String));
		parameterList.add(
				new Parameter<String>(AnymalLogParameter.SEARCH_PATTERN.toString(),
					speciesname.toString(), Parameter.ValueType.String));
		// The constraint is sent by its numeric id, boxed as a Long parameter.
		parameterList.add(
				new Parameter<Long>(AnymalLogParameter.SPECIESNAME_SEARCHTYPE.toString(),
						Long.valueOf(configurationService.getSearchForNameConstraint().getId()),
						Parameter.ValueType.Long));
		String requestAsString = 
				serializer.createRequestWithParameters(
						CommunicationType.SearchSpeciesRequest, 
						configurationService, 
						parameterList);
		Communication<?> response = null;
		if(communication != null)
		{
			// getResponse is read right after sendRequest on the same handle, with no wait in
			// between.
			communication.sendRequest(requestAsString);
			response = communication.getResponse();
		}
		// Any other outcome, whether no handle, no response or a different content type, leaves
		// result with count 0 and values unset.
		if(response != null && ContentType.SpeciesList == response.getContentType())
		{
			@SuppressWarnings("unchecked")
			ArrayList<SpeciesInformation> speciesList = 
				(ArrayList<SpeciesInformation>)response.getContent();
			result.values = speciesList;
			result.count = speciesList.size();
		}
		
		return result;
	}

	/**
	 * The cast is unchecked; when a pass found no list, the adapter receives values as it was
	 * left, which is null for a fresh FilterResults.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		adapter.filteringComplete();
		adapter.updateItems((ArrayList<SpeciesInformation>)results.values);
	}

}
