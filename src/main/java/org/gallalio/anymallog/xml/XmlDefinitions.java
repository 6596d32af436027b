package org.gallalio.anymallog.xml;

/**
 * Protocol definition with the server side
 * 
 * <p>
 * Constant definition that serves as a definition for the XML protocol.
 * </p>
 * 
 */
public interface XmlDefinitions {

	/**
	 * Namespace used for communication with the xml interface.
	 */
	String GALLALIO_NAMESPACE = "http://www.namespace.example/xmlns";

	/**
	 * Namespace used for attributes of the xml interface.
	 */
	final static String NAMESPACE = "";

	/**
	 * Namespace when no namespace is required.
	 */
	final static String NONAMESPACE = "";

	/**
	 * Character encoding used by XML.
	 */
	public final static String ENCODING_UTF8 = "UTF-8";

	// tags without attributes
	/**
	 * Contains a communication object.
	 */
	String COMMUNICATION_TAG = "communication";

	/**
	 * Contains one or more parameter objects.
	 */
	String PARAMETER_TAG = "parameter";

	/**
	 * Contains a status report as returned from the server.
	 */
	String STATUS_TAG = "status";

	/**
	 * Object to store information about a sighting.
	 */
	String SIGHTING_TAG = "sighting";

	/**
	 * Group of sightings for one or more different species
	 */
	String SIGHTINGSET_TAG = "sightingset";

	/**
	 * Contains specific information about a detailed sighting
	 */
	String DETAILEDSIGHTING_TAG = "detailedsighting";

	/**
	 * Contains title and description of a data source
	 */
	String DATASOURCE_TAG = "datasource";

	/**
	 * Description of a data source
	 */
	String DESCRIPTION_TAG = "description";

	/**
	 * Name of a data source or species
	 */
	String NAME_TAG = "name";

	/**
	 * Language of a data source
	 */
	String LANGUAGE_TAG = "language";

	/**
	 * Contains a number.
	 */
	String NUMBER_TAG = "number";

	/**
	 * Contains wikipedia link of the species pages.
	 */
	String WIKIPEDIALINK_TAG = "wikipedialink";

	/**
	 * List of available configurations for a specific species
	 */
	String SPECIESCONFIGURATION_TAG = "speciesconfiguration";

	/**
	 * Name of a species
	 */
	String SPECIESNAME_TAG = "speciesname";

	/**
	 * Alternative name of a species.
	 */
	String ALTERNATIVENAME_TAG = "alternativename";

	/**
	 * Last sighting date of received species.
	 */
	String LASTSIGHTINGDATE_TAG = "lastsighting";

	/**
	 * Alternative name of a species.
	 */
	String SPECIESALTERNATIVENAME_TAG = "speciesalternativename";

	/**
	 * List of required parameters for the server side processing of sightings
	 */
	String LOGFORMINFO_TAG = "logforminfo";

	/**
	 * Server configuration parameters for the GUI
	 */
	String CONFIGURATION_TAG = "configuration";

	/**
	 * Bundle of graphic configurations for the different species
	 */
	String CONFIGURATIONLIST_TAG = "configurationlist";

	/**
	 * Contains the certainty of a sighting.
	 */
	String CERTAINTY_TAG = "certainty";

	/**
	 * Type of a sighting
	 */
	String TYPE_TAG = "type";

	/**
	 * Contains the date of a sighting.
	 */
	String DATE_TAG = "date";

	/**
	 * Parent tag of the species identification information.
	 */
	String SPECIES_TAG = "species";

	/**
	 * NUID of a species.
	 */
	String SPECIESNUID_TAG = "speciesnuid";

	/**
	 * Contains the GPS position of a sighting as a sequence of three
	 * attributes: latitude, longitude, accuracy.
	 */
	String GPSPOSITION_TAG = "gpsposition";

	/**
	 * Contains taxon specific information.
	 */
	String TAXON_TAG = "taxon";

	// definition of Gui-component tags:

	/**
	 * Contains the defined input fields for the GUI.
	 */
	String GUICOMPONENT_TAG = "guicomponent";

	/**
	 * Definition of file properties of the GUI
	 */
	String FILEINFO_TAG = "fileinfo";

	/**
	 * Contains the content of a file
	 */
	String FILECONTENT_TAG = "filecontent";

	/**
	 * Contains a picture of a species
	 */
	String PICTURE_TAG = "picture";

	/**
	 * Attribute of the filecontent object to store the extension of the file.
	 */
	String ATTRIBUTE_EXTENSION = "extension";

	/**
	 * Attribute of the filecontent object to store the source URL of the file.
	 */
	String ATTRIBUTE_SOURCEURL = "sourceurl";

	/**
	 * Attribute of the filecontent object to store the author of the file.
	 */
	String ATTRIBUTE_AUTHOR = "author";

	/**
	 * Attribute of the filecontent object to store the link to the author of the file.
	 */
	String ATTRIBUTE_AUTHORLINK = "authorlink";

	/**
	 * Attribute of the filecontent object to store the name of the license.
	 */
	String ATTRIBUTE_LICENSE = "license";

	/**
	 * Attribute of the filecontent object to store the link to the license text.
	 */
	String ATTRIBUTE_LICENSELINK = "licenselink";

	// attributes:
	/**
	 * Attributes of the communication object to store the commands ID.
	 */
	String ATTRIBUTE_ID = "id";

	/**
	 * Attributes of the communication object to store the client ID.
	 */
	String ATTRIBUTE_CLIENTID = "clientid";

	/**
	 * Attribute of communication and parameter object to indicate the type of the string element.
	 */
	String ATTRIBUTE_TYPE = "type";

	/**
	 * Attribute of status object to indicate the error code of a status message.
	 */
	String ATTRIBUTE_STATUSCODE = "statuscode";

	/**
	 * Attribute of status object to store additional information of a status message.
	 */
	String ATTRIBUTE_INFO = "info";

	/**
	 * File type value for images.
	 */
	String ATTRIBUTE_VALUE_FILETYPE_IMAGE = "image";
	/**
	 * File type value for sounds.
	 */
	String ATTRIBUTE_VALUE_FILETYPE_SOUND = "sound";

	/**
	 * Attributes of the logforminfo object to indicate the access.
	 */
	String ATTRIBUTE_ACCESS = "access";

	/**
	 * Attributes of the logforminfo object to indicate if the parameters of this logging entity are accessible from non restrictive usable applications.
	 */
	String ATTRIBUTE_NONRESTRICTIVE = "nonrestrictive";

	/**
	 * Attributes of the logforminfo object to indicate the version of this protocol to prevent from misinterpretation.
	 */
	String ATTRIBUTE_VERSION = "version";

	/**
	 * Attributes of the logforminfo object to indicate the clients name.
	 */
	String ATTRIBUTE_CLIENT = "client";

	/**
	 * Attributes of the configuration objects to indicate the configuration ID of a configuration tag.
	 */
	String ATTRIBUTE_CONFIGURATION_UID = "configurationuid";

	/**
	 * Attributes of the configuration objects to indicate the configuration name of a configuration tag.
	 */
	String ATTRIBUTE_CONFIGURATION = "configuration";

	/**
	 * Attributes of the species configuration object to indicate the server side form ID of the parental configuration.
	 */
	String ATTRIBUTE_FORMID = "formid";

	/**
	 * Attributes of the species configuration object to indicate the server side field ID of the parental species configuration.
	 */
	String ATTRIBUTE_FIELDID = "fieldid";

	/**
	 * Attributes of the species configuration object to indicate the name of the parental configuration.
	 */
	String ATTRIBUTE_NAME = "name";

	/**
	 * Attributes of the species configuration object to indicate the species assigned to a configuration item.
	 */
	String ATTRIBUTE_SPECIES = "species";

	/**
	 * Attribute of the species object to store the unify id of a species.
	 */
	String ATTRIBUTE_SPECIES_UID = "speciesuid";

	/**
	 * Attribute of the species object to store the nuid of a species.
	 */
	String ATTRIBUTE_SPECIES_NUID = "speciesnuid";

	/**
	 * Attributes of the configuration object to store its checksum.
	 */
	String ATTRIBUTE_CHECKSUM = "checksum";

	/**
	 * Order number of a configuration item.
	 */
	String ATTRIBUTE_ORDERNUMBER = "ordernumber";

	/**
	 * Attributes of the species configuration object to indicate the taxon ID of the taxon assigned to a configuration item.
	 */
	String ATTRIBUTE_TAXONUID = "taxonuid";
	/**
	 * Attributes of the species configuration object to add the rating of the species configuration to change the ordering.
	 */
	String ATTRIBUTE_RATING = "rating";
	/**
	 * Attributes of the species configuration object to indicate the taxon level of the taxon code.
	 */
	String ATTRIBUTE_TAXONLEVEL = "taxonlevel";
	/**
	 * Attributes of the species configuration object to indicate the taxon class of the taxon code.
	 */
	String ATTRIBUTE_TAXONCLASS = "taxonclass";

	/**
	 * Attributes of the gpsposition to store the latitude of a given position.
	 */
	String ATTRIBUTE_LATITUDE = "latitude";
	/**
	 * Attributes of the gpsposition to store the longitude of a given position.
	 */
	String ATTRIBUTE_LONGITUDE = "longitude";
	/**
	 * Attributes of the gpsposition to store the accuracy of a given position.
	 */
	String ATTRIBUTE_ACCURACY = "accuracy";

	/**
	 * Name of a nearby sighting.
	 */
	String ATTRIBUTE_NEARBYNAME = "nearbyName";

	/**
	 * Number of nearby sightings.
	 */
	String ATTRIBUTE_NUMBER_OF_SIGHTINGS = "numberOfSightings";

	/**
	 * Number of nearby species.
	 */
	String ATTRIBUTE_NUMBEROFSPECIES = "numberOfSpecies";

	/**
	 * Label attribute.
	 */
	String ATTRIBUTE_LABEL = "label";

	/**
	 * Language attribute.
	 */
	String ATTRIBUTE_LANGUAGE = "language";

	/**
	 * Internal attribute of the stored sightings marking whether they have been transmitted to the server.
	 */
	String INTERNAL_ATTRIBUTE_SIGHTING_SENT = "transmittedToServer";

}
