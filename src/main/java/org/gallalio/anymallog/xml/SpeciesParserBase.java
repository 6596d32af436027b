package org.gallalio.anymallog.xml;

import de.soltevo.util.Base64;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parser that is responsible to process a content of species according to the XML definition.
 * <p>Each parsed species gets the position in which it was parsed.</p>
 * 
 */
public class SpeciesParserBase extends AbstractXmlParser implements XmlDefinitions {

	/**
	 * Logger for this parser
	 */
	private static Logger log = Logger.getLogger(SpeciesParserBase.class.getName());

	/**
	 * File extension of the stored pictures
	 */
	private static final String PictureExtension = ".png";

	/**
	 * temporary variable to store the name of the current species
	 */
	private String currentSpeciesName = "";

	/**
	 * temporary variable to store the alternative name of the current species
	 */
	private String currentSpeciesAlternativeName = "";

	/**
	 * variable to store the unify id of the current species
	 */
	private String currentSpeciesUid = null;

	/**
	 * variable to store the nuid of the current species
	 */
	private String currentSpeciesNuid = null;

	/**
	 * Wikipedia link of the current species
	 */
	private String currentSpeciesWikiepdiaLink = null;

	/**
	 * variable to store the positions of a species, which have been parsed separately from the species information
	 */
	private ArrayList<Position> sightingPositions;

	/**
	 * Container for the parsed information
	 */
	private ArrayList<SpeciesInformation> parsedInformation;

	/**
	 * Last sighting date of this particular species list
	 */
	private GregorianCalendar lastsightingDate;

	/**
	 * Path to store the temporary files in.
	 */
	private String tempFilePath;

	/**
	 * path to a folder containing pictures that describe the species.
	 */
	private String picturePath;

	/**
	 * Variable to hold the parsed picture information
	 */
	private byte[] decodedPicture;

	/**
	 * Author of the picture
	 */
	private String pictureAuthor;

	/**
	 * Link to the author of the picture
	 */
	private String pictureAuthorLink;

	/**
	 * Source URL of the picture
	 */
	private String pictureSourceUrl;

	/**
	 * Name of the applying picture license
	 */
	private String pictureLicense;

	/**
	 * Link to the license text of the picture
	 */
	private String pictureLicenseLink;

	/**
	 * Constructor of the parser
	 */
	public SpeciesParserBase() {
		currentSpeciesName = "";
		parsedInformation = new ArrayList<SpeciesInformation>();
		sightingPositions = new ArrayList<Position>();
		currentSpeciesUid = null;
		currentSpeciesNuid = null;
		lastsightingDate = null;
		currentSpeciesWikiepdiaLink = null;
		decodedPicture = null;
		tempFilePath = null;

		pictureAuthor = null;
		pictureAuthorLink = null;
		pictureSourceUrl = null;
		pictureLicense = null;
		pictureLicenseLink = null;
	}

	/**
	 * Constructor of the parser
	 * 
	 * @param tempFilePath
	 *            Path to the folder where the pictures get stored that are received within the XML content
	 * @param picturePath
	 *            path to an existing folder containing previously stored pictures
	 */
	public SpeciesParserBase(String tempFilePath, String picturePath) {
		// this() runs first so the lists exist before the paths are set.
		this();
		this.tempFilePath = tempFilePath;
		this.picturePath = picturePath;
	}

	/**
	 * Gets the result of this parser or null in case not exactly one species has been parsed
	 * 
	 * @return The parsed species information
	 */
	public SpeciesInformation getSingleResult() {
		SpeciesInformation result = null;

		// Returns null both for zero and for several parsed species.
		if (parsedInformation.size() == 1) {
			result = parsedInformation.get(0);
		}

		return result;
	}

	/**
	 * Gets all parsed species information.
	 * 
	 * @return The parsed species information
	 */
	public ArrayList<SpeciesInformation> getResult() {
		// The same list is cleared by the next parse, so callers that keep it will see it emptied.
		return parsedInformation;
	}

	/**
	 * Resets all temporary variables of the current species.
	 */
	public void resetParser() {
		currentSpeciesUid = null;
		currentSpeciesNuid = null;
		// The constructor starts the name at "", but a reset makes it null. Each parse resets
		// first, so a species without name text is skipped.
		currentSpeciesName = null;
		lastsightingDate = null;
		currentSpeciesAlternativeName = null;
		currentSpeciesWikiepdiaLink = null;
		decodedPicture = null;

		pictureAuthor = null;
		pictureAuthorLink = null;
		pictureSourceUrl = null;
		pictureLicense = null;
		pictureLicenseLink = null;

		// The list is cleared rather than replaced because earlier species received copies of its
		// elements, not the list.
		sightingPositions.clear();
	}

	/**
	 * Parses the species information from a given parser
	 * 
	 * @param parser
	 *            the parser containing the data
	 */
	@Override
	protected void parseFromParser(XmlPullParser parser) {
		// The state is reset and the results are cleared before each run, so nothing from a
		// previous document leaks into this one.
		resetParser();
		parsedInformation.clear();
		super.parseFromParser(parser);
	}

	/**
	 * Parses the species information from a given reader.
	 * 
	 * @param xmlReader
	 *            The reader to parse from.
	 */
	@Override
	protected void parse(Reader xmlReader) {
		resetParser();
		parsedInformation.clear();
		super.parse(xmlReader);
	}

	/**
	 * Processes the new start element and reads its attributes.
	 * 
	 * @param parser
	 *            XML pull parser object
	 * 
	 */
	@Override
	protected void processStartElement(XmlPullParser parser) {
		super.processStartElement(parser);

		// The uid and nuid are overwritten only by non-empty attributes; absent ones stay null
		// after the reset.
		if (SPECIES_TAG.equals(currentStartTag)) {
			String uidAttribute = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_SPECIES_UID);
			if (uidAttribute != null && uidAttribute.length() > 0) {
				currentSpeciesUid = uidAttribute;
			}
			String nuidAttribute = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_SPECIES_NUID);
			if (nuidAttribute != null && nuidAttribute.length() > 0) {
				currentSpeciesNuid = nuidAttribute;
			}
		} else if (GPSPOSITION_TAG.equals(currentStartTag)) {
			// Only the attribute count is checked, so a missing latitude or longitude becomes 0. A
			// malformed number throws NumberFormatException, which is not caught here.
			if (parser.getAttributeCount() >= 2) { // a missing accuracy can be zero

				double latitude = 0, longitude = 0, accuracy = 0;

				// read the latitude attribute
				String latitudeAttribute = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_LATITUDE);
				if (latitudeAttribute != null && latitudeAttribute.length() > 0) {
					latitude = Double.parseDouble(latitudeAttribute);
				}

				// read the longitude attribute
				String longitudeAttribute = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_LONGITUDE);
				if (longitudeAttribute != null && longitudeAttribute.length() > 0) {
					longitude = Double.parseDouble(longitudeAttribute);
				}

				// read the accuracy attribute
				String accuracyAttribute = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_ACCURACY);
				if (accuracyAttribute != null && accuracyAttribute.length() > 0) {
					accuracy = Double.parseDouble(accuracyAttribute);
				}

				sightingPositions.add(new Position(latitude, longitude, accuracy));

			} else {
				log.severe("Missing attributes for latitude and/or longitude.");
			}
		} else if (PICTURE_TAG.equals(currentStartTag)) {
			if (parser.getAttributeCount() > 0) {
				// Attributes that are absent become null.
				pictureAuthor = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_AUTHOR);
				pictureAuthorLink = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_AUTHORLINK);
				pictureSourceUrl = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_SOURCEURL);
				pictureLicense = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_LICENSE);
				pictureLicenseLink = parser.getAttributeValue(NAMESPACE, ATTRIBUTE_LICENSELINK);
			}
		}
	}

	/**
	 * Processes the end element. In this case, the parsing of a species block is finished so we increase the counting of the species block,
	 * add the parsed data to the list and reset all species related temporary variables
	 * 
	 * @param parser
	 *            XML pull parser object
	 * 
	 * 
	 */
	@Override
	protected void processEndElement(XmlPullParser parser) {
		super.processEndElement(parser);

		if (SPECIES_TAG.equals(currentEndTag)) {
			// A block is stored only if it had a non-empty uid attribute and a name text.
			// Otherwise its positions and picture are dropped by the reset below.
			if (currentSpeciesUid != null && currentSpeciesName != null) {
				String pathToPicture = null;
				// A picture decoded from the content takes precedence. The folder of stored
				// pictures is consulted only when nothing was decoded or there is no temp path.
				if (tempFilePath != null && decodedPicture != null) {
					pathToPicture = tempFilePath + File.separator + currentSpeciesUid + PictureExtension;
					// The uid comes from the XML and becomes part of a file name, so the resolved
					// path must stay within tempFilePath. A uid like "../x" resolves outside the
					// folder and gets no picture.
					if (!isInsideFolder(tempFilePath, new File(pathToPicture))) {
						log.severe("Picture path of species is outside the picture folder: " + currentSpeciesUid);
						pathToPicture = null;
					} else {
						// If saving fails, the species is still stored, just without a picture
						// path.
						boolean saved = FileUtil.saveFileContent(pathToPicture, decodedPicture, false);
						// This fires for every species end tag, including skipped blocks, so
						// currentPosition counts species blocks in document order rather than
						// stored results.
						if (!saved) {
							pathToPicture = null;
						}
					}
				} else if (picturePath != null) {
					File existingPicture = new File(picturePath + File.separator + currentSpeciesUid + PictureExtension);
					if (isInsideFolder(picturePath, existingPicture) && existingPicture.exists()) {
						pathToPicture = existingPicture.getAbsolutePath();
					}
				}
				SpeciesInformation newIformation = new SpeciesInformation(currentPosition, currentSpeciesUid, currentSpeciesNuid, currentSpeciesName, currentSpeciesAlternativeName, lastsightingDate,
						pathToPicture, currentSpeciesWikiepdiaLink);
				parsedInformation.add(newIformation);

				// This is attached even when no picture tag was read, with all fields null.
				PictureInformation pictureInfo = new PictureInformation(pictureSourceUrl, pictureAuthor, pictureAuthorLink, pictureLicense, pictureLicenseLink);
				newIformation.setPictureInformation(pictureInfo);

				// If the species block is finished, copy all GPS positions
				// which have been read by "processStartElement" into the internal species object
				if (!sightingPositions.isEmpty()) {
					// The positions are copied here, before resetParser() clears sightingPositions
					// for the next block.
					newIformation.getPositions().addAll(sightingPositions);
				}
			}
			// one species finished, so let's increase this
			++currentPosition;
			// now reset all temporary variables, so that the next species can be read
			resetParser();
		}
	}

	/**
	 * Checks whether the given file lies within the given folder.
	 * 
	 * @param folder
	 *            the folder the file is expected in
	 * @param file
	 *            the file to check
	 * @return true if the file is located within the folder
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			// The trailing separator prevents a sibling folder from matching. For base "/pics",
			// "/pics2/a.png" would pass a plain prefix test.
			String base = new File(folder + File.separator).getCanonicalPath();
			// Canonical paths drop a trailing separator except at a root like "/", so it is added
			// back only when missing.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException ioexc) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}

	/**
	 * Processes the new text section and parses name, alternativename, last sighting date, wikipedia link and picture.
	 * 
	 * @param parser
	 *            XML pull parser object
	 * 
	 */
	@Override
	protected void processText(XmlPullParser parser) throws ParseException {
		// The name tag is shared with data sources, so any name text read before the species ends
		// replaces the current name.
		if (NAME_TAG.equals(currentStartTag)) {
			currentSpeciesName = parser.getText();
		} else if (ALTERNATIVENAME_TAG.equals(currentStartTag)) {
			currentSpeciesAlternativeName = parser.getText();
		} else if (LASTSIGHTINGDATE_TAG.equals(currentStartTag)) {
			try {
				// On a parse failure, the date is left as it was, which is null after a reset.
				Date sightingDate = DateAndTimeUtil.SightingDateAndTimeFormat().parse(parser.getText());
				// Set the date of the last sighting in UTC
				if (sightingDate != null) {
					lastsightingDate = new GregorianCalendar(DateAndTimeUtil.UTC_Time);
					lastsightingDate.setTime(sightingDate);
				}
			} catch (ParseException pexc) {
				log.severe("Failed to parse last sighting date: " + pexc);
			}
		} else if (WIKIPEDIALINK_TAG.equals(currentStartTag)) {
			currentSpeciesWikiepdiaLink = parser.getText();
		} else if (PICTURE_TAG.equals(currentStartTag)) {
			try {
				// If decoding fails, decodedPicture keeps its earlier value.
				decodedPicture = Base64.decode(parser.getText());
			} catch (IOException ioexc) {
				log.severe("Failed to parse the picture properly: " + ioexc);
			}
		}
	}
}
