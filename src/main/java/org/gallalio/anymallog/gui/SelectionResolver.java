package org.gallalio.anymallog.gui;

import android.content.Context;

import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.services.PersistenceService;

/**
 * Class to resolve selection id's to text messages.
 *
 */
public class SelectionResolver {

	private AnymalLogConfigurationService configuration = null;
	/**
	 * Keys are language codes, for example "en". The map stays empty until updateInformation is
	 * called.
	 */
	private HashMap<String, ArrayList<SpeciesConfiguration>> localeToConfigMap = new HashMap<String, ArrayList<SpeciesConfiguration>>(); 
	private PersistenceService configurationLoader = null;
	
	/**
	 * Create a instance
	 * @param configuration The actual configuration
 	 */
	public SelectionResolver(AnymalLogConfigurationService configuration) {
		this.configuration = configuration;
		this.configurationLoader = ServiceProvider.getServiceProvider().getService(PersistenceService.class);
	}
	
	/**
	 * Clears the information and re-reads (with all available configurations) from all loaded species configurations
	 */
	public void updateInformation()
	{
		// Cleared first so that languages missing from the latest load do not keep stale
		// configurations.
		this.localeToConfigMap.clear();
		this.localeToConfigMap.putAll(configurationLoader.getAllSpeciesConfigurations());
	}
	
	/**
	 * Returns the search and display information for language dependend species name
	 * @param xmlName The species id (resource name)
	 * @return the search and display information or null if the species id leads to no species info
	 */
	public SpeciesInformation getSpeciesForXmlName(String xmlName)
	{
		// Lookup order: the current configuration's species list, then all configurations for the
		// configured language, then those for English. The first match wins.
		SpeciesInformation speciesInfo = null;
		if(xmlName != null)
		{
			speciesInfo = findMatchingSpeciedInformation(xmlName, configuration.getSpeciesInformation());		
		}		
		if(speciesInfo == null && xmlName != null)
		{
			String preferredLanguage = configuration.getConfigurationLanguage();
			speciesInfo = findMatchingInformationByLocale(preferredLanguage, xmlName);
			if(speciesInfo == null)
			{
				// Locale.ENGLISH.getLanguage() gives "en", which must match the keys used by the
				// persistence service.
				speciesInfo = findMatchingInformationByLocale(Locale.ENGLISH.getLanguage(), xmlName);
			}
		}
		return speciesInfo;
	}
	
	/**
	 * Finds the matching invenromental category/configuration and species 
	 * @param locale The Locale information to use
	 * @param xmlName The XML name of the species to use (unique resolvable id)
	 * @return the matching species info or null if none is found
	 */
	private SpeciesInformation findMatchingInformationByLocale(String locale, String xmlName)
	{
		SpeciesInformation speciesInfo = null;
		// A language with no entry yields null, and the caller falls back to the next language.
		ArrayList<SpeciesConfiguration> configurations = this.localeToConfigMap.get(locale);
		if(configurations != null)
		{
			// Configurations are searched in list order. A species present in several
			// configurations resolves to the first one.
			for (SpeciesConfiguration currentConfiguration : configurations) 
			{
				speciesInfo = findMatchingSpeciedInformation(xmlName, currentConfiguration.getSpeciesList());
				if(speciesInfo != null)
				{
					break;
				}
			}
		}
		return speciesInfo;
	}
	
	/**
	 * Finds the species with the given XML name 
	 * @param xmlName The XML name to search for
	 * @param information The information to search in
	 * @return the matching species info or null if none is found
	 */
	private SpeciesInformation findMatchingSpeciedInformation(String xmlName, ArrayList<SpeciesInformation> information)
	{
		SpeciesInformation speciesInfo = null;
		// Compares by species uid, with equals called on xmlName, so info entries with a null uid
		// simply do not match.
		for (SpeciesInformation info : information) {
			if(xmlName.equals(info.getSpeciesUid()))
			{
				speciesInfo = info;
				break;
			}
		}
		return speciesInfo;
	}	
	
	/**
	 * Returns the commonly used species info with the given id, if available 
	 * @param selectedId The selected id
	 * @return species info or null if none can be resolved
	 */
	public SpeciesInformation getXmlNameForSpecies(int selectedId)
	{
		SpeciesInformation resolvedSpeciesInfo = null;
		// Matches the numeric id, not the uid. The first entry with that id wins.
		for (SpeciesInformation speciesInfo : this.configuration.getSpeciesInformation()) {
			if(selectedId == speciesInfo.getId()){
				resolvedSpeciesInfo = speciesInfo;
				break;
			}
		}				
		return resolvedSpeciesInfo;
	}		
	
	/**
	 * Resolves the selected certainty view id to the matching internal certainty code.
	 * @param checkedId The current selected view
	 * @return The certainty or null if no certainty can be resolved
	 */
	public static Certainty getSelectedCertainty(int checkedId)
	{
		// View ids other than the three toggle buttons yield null.
		Certainty certainty = null;
		switch(checkedId)
		{
		case R.id.toggleButtonCertain:
			certainty = Certainty.definite;
			break;
		case R.id.toggleButtonPossible:
			certainty = Certainty.possible;
			break;
		case R.id.toggleButtonProbable:
			certainty = Certainty.probable;
			break;					
		}
		return certainty;
	}
	
	/**
	 * Resolves a certainty to the id of its matching toggle button view.
	 * @param certainty The certainty to convert
	 * @return The view id or -1 if no view can be resolved
	 */
	public static int getSelectedCertaintyViewId(Certainty certainty)
	{
		int viewId = -1;
		// A null certainty throws NullPointerException at this switch. Constants not listed here
		// return -1.
		switch(certainty)
		{
		case definite:
			viewId = R.id.toggleButtonCertain;
			break;
		case possible:
			viewId = R.id.toggleButtonPossible;
			break;
		case probable:
			viewId = R.id.toggleButtonProbable;
			break;
		}
		return viewId;
	}		
	
	/**
	 * Converts a certainty to its displayable representation in simple string form.
	 * @param context The view context
	 * @param certainty The certainty to convert
	 * @return Certainty as string or null if no certainty can be resolved
	 */
	public static String getSelectedCertaintyAsString(Context context, Certainty certainty)
	{
		String resolvedCertainty = null;
		// A null certainty throws NullPointerException here as well. Unlisted constants give null.
		switch(certainty)
		{
		case definite:
			resolvedCertainty = context.getString(R.string.certaintyDefinite);
			break;
		case possible:
			resolvedCertainty = context.getString(R.string.certaintyPossible);
			break;
		case probable:
			resolvedCertainty = context.getString(R.string.certaintyProbable);
			break;
		}
		return resolvedCertainty;
	}	
	
	/**
	 * Resolves the language dependent text display info for the given communication message.
	 * @param context The context for resource retrival
	 * @param commMessage The communication message to resolve
	 * @return the language (and current display setting) dependent info or an empty string if no resolver is available
	 */
	public static String resolveCommunicationMessage(Context context, CommunicationMessage commMessage)
	{
		// 0 is never a valid Android resource id, so it marks an unresolved message, which returns
		// "".
		int resId = 0;
		switch(commMessage)
		{
		case Complete:
			resId = R.string.transmissionComplete;
			break;
		case TranmissionError:
			resId = R.string.transmissionError;
			break;
		}
		return resId != 0 ? context.getString(resId) : "";
	}
}
