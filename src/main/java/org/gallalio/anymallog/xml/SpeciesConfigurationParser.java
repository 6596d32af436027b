package org.gallalio.anymallog.xml;

import de.soltevo.interfaces.CallbackListener;
import de.soltevo.util.MathUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XML parser implementation for parsing of species configuration xml files.
 * 
 */
public class SpeciesConfigurationParser extends CallbackXmlParser implements
		XmlDefinitions {
	/**
	 * The logger used for all log messages in this class.
	 */
	private static Logger log = Logger.getLogger(SpeciesConfigurationParser.class
			.getName());

	/**
	 * These fields collect the attributes of the current speciesconfiguration element between its
	 * start and end tag. The end tag resets them, so values are not carried over to the next
	 * configuration.
	 */
	private String language = "";
	private String configurationUid = "";
	private String configuration = "";
	private String nearbyName = null;
	
	private String datasource = null;
	private double version = SpeciesConfiguration.VersionDefault;
	private int numberOfSpecies = 0;
	private int parsedSpecies = 0;
	/**
	 * -1 is never a valid percentage, so the first computed progress of a configuration, even 0,
	 * is always posted.
	 */
	private int submittedProgress = -1;
	private float rating = 0;

	/**
	 * Runs in single-element mode and is handed the same pull parser at each species start tag.
	 * The one result is then read back with getSingleResult.
	 */
	private SpeciesParserBase speciesElementParser = null;

	private ArrayList<String> datasourceList = new ArrayList<String>();
	private ArrayList<SpeciesInformation> speciesList = new ArrayList<SpeciesInformation>();
	/**
	 * Contains temporary information upon parsing of one xml file.
	 */
	private SpeciesConfiguration speciesConfiguration = null;

	/**
	 * This list is never cleared in this class. It grows across parse calls on one instance, and
	 * getResult returns configurations from all of them.
	 */
	private ArrayList<SpeciesConfiguration> parsedConfigurations = new ArrayList<SpeciesConfiguration>();

	/**
	 * Constructor.
	 */
	public SpeciesConfigurationParser() {
		super();
		speciesElementParser = new SpeciesParserBase();
		speciesElementParser.setParseSingleElement(true);
	}

	/**
	 * Constructor.
	 * 
	 * @param tempFilePath
	 *            The path where temporary files are stored.
	 * @param picturePath
	 *            The path to the folder where pictures can be stored.
	 */
	public SpeciesConfigurationParser(String tempFilePath, String picturePath) {
		super();
		speciesElementParser = new SpeciesParserBase(tempFilePath, picturePath);
		speciesElementParser.setParseSingleElement(true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * After parsing, method {@link #fireParsingComplete()} is called, passing
	 * the first element in attribute {@link #parsedConfigurations} to the
	 * listeners.
	 */
	@Override
	public void parse(Reader xmlReader) {
		super.parse(xmlReader);
		// Only the public parse entry points notify parsingComplete. parseSpeciesConfiguration
		// calls the superclass directly and does not.
		fireParsingComplete();
	}

	@Override
	public void parseFromParser(XmlPullParser xmlParser) {
		super.parseFromParser(xmlParser);
		fireParsingComplete();
	}
	
	/**
	 * Passes the first configuration ever added to parsedConfigurations, so on a reused instance
	 * listeners keep receiving the same one. Nothing is fired when no configuration was parsed.
	 */
	private void fireParsingComplete() {
		if (parsedConfigurations != null && parsedConfigurations.size() > 0) {
			SpeciesConfiguration firstconfig = parsedConfigurations.get(0);
			for (CallbackListener<SpeciesConfiguration, SpeciesInformation> listener : super.CallbackListeners) {
				listener.parsingComplete(firstconfig);
			}
		}
	}

	/**
	 * Get the result of parsing after {@link #parse(Reader)} returns.
	 * 
	 * @return All configurations parsed so far, or an empty list if none
	 *         were parsed.
	 */
	public ArrayList<SpeciesConfiguration> getResult() {
		return this.parsedConfigurations;
	}
	
	/**
	 * Method used to parse the given file containing a 
	 * <code>species configuration</code> entry, using 
	 * method {@link #parseSpeciesConfiguration(Reader)}, without instantiating a new
	 * parser instance.
	 * 
	 * @param configurationFile The configuration file to parse.
	 * @return The parsed species configuration or <code>null</code> if the
	 * file was not found.
	 */
	public SpeciesConfiguration parseConfiguration(File configurationFile) {
		// Stays null when the file cannot be opened; that error is only logged.
		SpeciesConfiguration currentConfiguration = null;
		try {
			currentConfiguration = parseSpeciesConfiguration(
					new InputStreamReader(
									new FileInputStream(configurationFile),
									StringUtil.UTF8Charset));
		} catch (FileNotFoundException fnfexc) {
			log.severe("Configuration file "
					+ configurationFile.getName()
					+ " not found: " + fnfexc);
		}
		return currentConfiguration;
	}
	
	/**
	 * Pass contents of type string to the parser, parsing the given list of 
	 * configurations one by one.
	 * 
	 * @param loadedConfigurations List containing the configurations to 
	 * parse.
	 * @return A list of parsed configuration containers, never 
	 * <code>null</code>.
	 */
	public ArrayList<SpeciesConfigurationContainer> parseConfigurations(ArrayList<String> loadedConfigurations) {
		String configurationToParse = null;
		ArrayList<SpeciesConfigurationContainer> parsedConfigurationsContainer = 
			new ArrayList<SpeciesConfigurationContainer>();
		SpeciesConfigurationContainer newContainer = null;
		
		for(Iterator<String> listIterator = loadedConfigurations.iterator();
			listIterator.hasNext(); ) {
			configurationToParse = listIterator.next();
			// Catching Throwable per entry keeps one malformed string from stopping the others. A
			// failed entry gets no container.
			try {
				if (configurationToParse != null && configurationToParse.length() > 0) {
					Reader reader = new StringReader(configurationToParse);
					newContainer = new SpeciesConfigurationContainer(configurationToParse,
							parseSpeciesConfiguration(reader));
					parsedConfigurationsContainer.add(newContainer);
				} else {
					log.warning("Null or empty content string passed for parsing, skipping this entry.");
				}
			} catch (Throwable e) {
				log.warning("Failed to parse configuration "
						+ configurationToParse + ": " + e);
			}
		}
		return parsedConfigurationsContainer;
	}
	
	/**
	 * Returns the first configuration whose uid equals the given id, or null when none matches or
	 * the list is null. The id must not be null once the list has entries, since equals is called
	 * on it.
	 */
	public SpeciesConfiguration findMatchingConfigurationById(
			ArrayList<SpeciesConfiguration> configurations,
			String idOfConfiguration) {
		SpeciesConfiguration foundConfiguration = null;
		
		if (configurations != null) {
			for (SpeciesConfiguration config : configurations) {
				if (idOfConfiguration.equals(config.getConfigurationUid())) {
					foundConfiguration = config;
					break;
				}
			}
		}
		
		return foundConfiguration;
	}
	
	/**
	 * The first match wins, and the name must not be null once the list has entries.
	 */
	public SpeciesConfiguration findMatchingConfigurationByName(
			ArrayList<SpeciesConfiguration> configurations,
			String nameOfConfiguration) {
		SpeciesConfiguration foundConfiguration = null;
		
		if (configurations != null) {
			for (SpeciesConfiguration config : configurations) {
				if (nameOfConfiguration.equals(config.getConfiguration())) {
					foundConfiguration = config;
					break;
				}
			}
		}
		
		return foundConfiguration;
	}
	
	/**
	 * Unlike parseConfigurations, entries are not guarded. A null entry makes StringReader throw
	 * NullPointerException, which ends the whole call and discards the map built so far.
	 */
	public HashMap<String, ArrayList<SpeciesConfiguration>> parseAllConfigurations(
			ArrayList<String> configContentList) {
		HashMap<String, ArrayList<SpeciesConfiguration>> configurationMap =
			new HashMap<String, ArrayList<SpeciesConfiguration>>();
		
		if (configContentList != null && configContentList.size() != 0) {
			for (String content : configContentList) {
				SpeciesConfiguration currentConfiguration = 
					parseSpeciesConfiguration(new StringReader(content));
				insertConfigurationByLocale(currentConfiguration, configurationMap);
			}
		}
		
		return configurationMap;
	}
	
	/**
	 * Method used to parse all given files containing a 
	 * <code>species configuration</code> entry, using 
	 * method {@link #parseSpeciesConfiguration(Reader)}, without instantiating a new
	 * parser instance.
	 * <p>Parsed configurations are sorted by language each stored in 
	 * a hashmap containing the language as key, the list of corresponding
	 * configurations as the according value.
	 * 
	 * @param configFiles The configuration files to parse.
	 * @return A map containing parsed configurations. Never <code>null</code>.
	 */
	public HashMap<String, ArrayList<SpeciesConfiguration>> parseAllConfigurations(
			File[] configFiles) {
		HashMap<String, ArrayList<SpeciesConfiguration>> configurationMap =
			new HashMap<String, ArrayList<SpeciesConfiguration>>();
		
		if (configFiles != null && configFiles.length != 0) {
			// A file that cannot be opened is logged and skipped, and the remaining files are
			// still parsed.
			for (File configFile : configFiles) {
				try {
					SpeciesConfiguration currentConfiguration = parseSpeciesConfiguration(
							new InputStreamReader(
											new FileInputStream(configFile),
											StringUtil.UTF8Charset));
					insertConfigurationByLocale(currentConfiguration,
							configurationMap);
				} catch (FileNotFoundException fnfexc) {
					log.severe("Configuration file "
							+ configFile.getName()
							+ " not found: " + fnfexc);
				}
			}
		}
		
		return configurationMap;
	}
	
	/**
	 * Returns the configuration created at the last speciesconfiguration start tag this instance
	 * saw. For a document with several, that is the last one.
	 */
	public SpeciesConfiguration parseSpeciesConfiguration(Reader xmlReader) {
		super.parse(xmlReader);
		return speciesConfiguration;
	}
	
	/**
	 * Organizes the given configuration by locale in the given map, arranging
	 * it by its " language " property.
	 * 
	 * @param currentConfiguration The configuration to organize. If 
	 * <code>null</code> no action is performed.
	 * @param configurationMap The map containing all parsed configurations so
	 * far.
	 */
	private void insertConfigurationByLocale(
			SpeciesConfiguration currentConfiguration,
			HashMap<String, ArrayList<SpeciesConfiguration>> configurationMap) {
		
		if (currentConfiguration != null) {
			// The language can be null for a configuration without a language attribute that
			// follows one whose end tag reset the field. HashMap accepts null as a key, so such
			// configurations are grouped together.
			String locale = currentConfiguration.getLanguage();
			if (configurationMap.containsKey(locale)) {
				ArrayList<SpeciesConfiguration> configurations = configurationMap.get(locale);
				// Covers a key that is present but mapped to null; putting a fresh list replaces
				// it.
				if (configurations != null) {
					configurations.add(currentConfiguration);
				} else {
					ArrayList<SpeciesConfiguration> newConfigurations = 
						new ArrayList<SpeciesConfiguration>();
					newConfigurations.add(currentConfiguration);
					configurationMap.put(locale, newConfigurations);
				}
			} else {
				ArrayList<SpeciesConfiguration> configurations = 
					new ArrayList<SpeciesConfiguration>();
		
				configurations.add(currentConfiguration);
				configurationMap.put(locale, configurations);
			}
		}
	}

	/**
	 * Calls <code>newBaseElement</code> on all callback listeners with the
	 * given parameter.
	 * 
	 * @param parsedConfig
	 *            The parsed configuration object to pass.
	 */
	protected void fireNewConfiguration(SpeciesConfiguration parsedConfig) {
		// Iterating backwards lets a listener remove itself during the callback without another
		// being skipped. The last registered listener is called first.
		for (int index = CallbackListeners.size() - 1; index >= 0; index--) {
			CallbackListeners.get(index).newBaseElement(parsedConfig);
		}
	}

	protected void fireSpeciesParsed(SpeciesInformation parsedInfo) {
		for (int index = CallbackListeners.size() - 1; index >= 0; index--) {
			CallbackListeners.get(index).elementParsed(parsedInfo);
		}
	}

	/**
	 * Posts the current progress percentage to all progress listeners if it
	 * changed since the last post.
	 */
	protected void fireProgress() {
		// A count of zero means no numberOfSpecies was declared, so no percentage is computed and
		// nothing is posted.
		if (numberOfSpecies > 0) {
			final int progress = MathUtil.getProgressPercentage(
					numberOfSpecies, parsedSpecies);
			// Posts only when the percentage changes, so several species within one percent
			// produce a single post.
			if (progress != submittedProgress) {
				submittedProgress = progress;
				for (int index = ProgressListeners.size() - 1; index >= 0; index--) {
					ProgressListeners.get(index).postProgress(progress);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processStartElement(XmlPullParser parser) {
		super.processStartElement(parser);
		if ("speciesconfiguration".equals(currentStartTag)) {
			// Cleared first so that no earlier configuration remains visible if reading the
			// attributes throws.
			speciesConfiguration = null;
			// With fewer than two attributes none are read, and the fields keep their reset
			// values. The serializer always writes configurationuid and version, so its output
			// passes this check.
			if (parser.getAttributeCount() >= 2) {
				String configurationUidAttribute = parser.getAttributeValue(
						"", "configurationuid");
				if (configurationUidAttribute != null
						&& configurationUidAttribute.length() > 0) {
					this.configurationUid = configurationUidAttribute;
				}
				
				String configurationAttribute = parser.getAttributeValue(
						"", "configuration");
				if (configurationAttribute != null
						&& configurationAttribute.length() > 0) {
					this.configuration = configurationAttribute;
				}
				
				String nearbyNameAttribute = parser.getAttributeValue("", "nearbyName");
				if (nearbyNameAttribute != null && nearbyNameAttribute.length() > 0) {
					nearbyName = nearbyNameAttribute; 
				}
				
				String versionAttribute = parser.getAttributeValue(
						"", "version");
				if (versionAttribute != null && versionAttribute.length() > 0) {
					try {
						this.version = StringUtil.VersionFormatter.parse(
								versionAttribute).doubleValue();
					} catch (ParseException pex) {
						log.severe("Failed to parse the version attribute, will be returned as default (0.0): "
								        + pex);
						this.version = SpeciesConfiguration.VersionDefault;
					}
				} else {
					log.warning("No version attribute found for parsing in speciesconfiguration tag, setting to default: 0.0");
				}
				
				String languageAttribute = parser.getAttributeValue(
						"", "language");
				if (languageAttribute != null && languageAttribute.length() > 0) {
					this.language = languageAttribute;
				}
				
				String numberOfSpeciesAttribute = parser.getAttributeValue("", "numberOfSpecies");
				if(numberOfSpeciesAttribute != null && numberOfSpeciesAttribute.length() > 0) {
					// A non-numeric numberOfSpecies or rating throws NumberFormatException out of
					// this method. Version instead falls back to 0.
					this.numberOfSpecies = Integer.parseInt(numberOfSpeciesAttribute);
				}
				
				String ratingAttribute = parser.getAttributeValue("", "rating");
				if (ratingAttribute != null && ratingAttribute.length() > 0) {
					this.rating = Float.parseFloat(ratingAttribute);
				}
			}
			speciesConfiguration = new SpeciesConfiguration(this.configurationUid, this.configuration, this.version, this.language);
			speciesConfiguration.setNumberOfSpecies(this.numberOfSpecies);
			speciesConfiguration.setRating(this.rating);
			// Listeners get the configuration before its species. Its species list stays empty
			// until the end tag copies them in; meanwhile each species arrives through
			// elementParsed.
			this.fireNewConfiguration(speciesConfiguration);
		} else if ("species".equals(currentStartTag)) {
			speciesElementParser.parseFromParser(parser);
			SpeciesInformation newInformation = speciesElementParser
					.getSingleResult();
			speciesList.add(newInformation);
			// Ids count from 1 within one configuration, because speciesList is cleared at its end
			// tag. For example, the third species gets id 3.
			newInformation.setId(speciesList.size());
			parsedSpecies++;
			this.fireSpeciesParsed(newInformation);
			this.fireProgress();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processEndElement(XmlPullParser parser) {
		super.processEndElement(parser);
		if ("speciesconfiguration".equals(currentEndTag)) {
			// The elements are copied into the configuration's own lists, because speciesList and
			// datasourceList are cleared below and reused for the next configuration.
			speciesConfiguration.getSpeciesList().addAll(speciesList);
			speciesConfiguration.getDataSource().addAll(datasourceList);
			speciesConfiguration.setNearbyName(nearbyName);
			speciesConfiguration.setRating(rating);
			parsedConfigurations.add(speciesConfiguration);
			speciesList.clear();
			// Resetting lets a following speciesconfiguration, in this document or the next call,
			// start from defaults. The strings become null here, not the empty strings they start
			// as.
			configurationUid = null;
			configuration = null;
			nearbyName = null;
			language = null;
			numberOfSpecies = 0;
			parsedSpecies = 0;
			submittedProgress = -1;
			version = SpeciesConfiguration.VersionDefault;
			rating = 0;
			datasourceList.clear();
		} else if ("datasource".equals(currentEndTag)) {
			// A datasource element without text leaves datasource null and adds nothing.
			if (datasource != null) {
				datasourceList.add(datasource);
				datasource = null;
			}
		}
	}

	/**
	 * Processes the text contents depending on the xml tag with which it is
	 * found.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void processText(XmlPullParser parser) {
		// The text is only stored here; it is committed to datasourceList at the datasource end
		// tag.
		if ("datasource".equals(currentStartTag)) {
			datasource = parser.getText();
		}
	}
}
