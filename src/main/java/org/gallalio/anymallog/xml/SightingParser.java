/*
 * Turns a sightings XML document into Sighting objects. Attribute values from "sighting" and
 * "gpsposition" start tags, and the text of the date, species, certainty and number elements, are
 * gathered into the shared protected fields. Each "sighting" end tag builds a Sighting from these
 * fields, appends it to sightings, resets the fields and posts progress. The sightings list is
 * created once in the constructor and is not cleared here. Repeated parses on one instance
 * therefore append to the same list that getResult and both parseSightings methods return.
 */
package org.gallalio.anymallog.xml;

import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.MathUtil;
import de.soltevo.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Sighting;
import org.xmlpull.v1.XmlPullParser;

public class SightingParser extends CallbackXmlParser 
		implements XmlDefinitions  {

	/* ==================================================================================== 
	 * Variables	
	 * ==================================================================================== */	
	private static Logger log = Logger.getLogger (SightingParser.class.getName ());
	
	// Parsing progress information
	protected int numberOfSightings = 0;
	/**
	 * Last percentage posted to listeners; fireProgress compares against it to skip repeated
	 * values.
	 */
	protected int submittedProgress = 0;
	/**
	 * Count of completed sighting elements in the current parse, used with numberOfSightings to
	 * compute the percentage.
	 */
	protected int parsedSightings = 0;
	
	// The result of the parsing
	private ArrayList<Sighting> sightings = null;
	
	
	// Sighting related variables
	protected double longitude = 0.0d;
	/**
	 * Values gathered for the sighting being parsed. Each is put back to its default once the
	 * sighting is built, so a value missing from the next sighting is 0, null or false, not the
	 * previous one.
	 */
	protected double latitude = 0.0d;
	protected double accuracy = 0.0d;
	protected short number = 0;
	protected String species = null;
	protected GregorianCalendar date = null;
	protected Certainty certainty = null;
	protected String description = null;
	protected boolean transmittedToServer = false;
	
	
	
	/* ==================================================================================== 
	 * Constructors
	 * ==================================================================================== */
	public SightingParser () {
		super ();
		
		numberOfSightings = 0;
		sightings = new ArrayList<> ();
	}

	
	/* ==================================================================================== 
	 * Public Methods
	 * ==================================================================================== */	
	public ArrayList<Sighting> parseSightings (Reader xmlReader) {
		// Progress counters restart on each call, but the result list is not emptied.
		submittedProgress = 0;
		parsedSightings = 0;
				
		super.parse (xmlReader);
		
		return sightings;
	}
	
	public ArrayList<Sighting> getResult () {
		return sightings;
	}
	
	/**
	 * Parses all sightings from the xml file and add it to a list of sighting objects
	 * @param sightingXmlFilePath is the file containing the xml of all sightings.
	 * @return a list containing all sightings
	 */
	public ArrayList<Sighting> parseSightings (String sightingXmlFilePath) {
		submittedProgress = 0;
		parsedSightings = 0;
		
		try {			
			File sightingXmlFile = new File (sightingXmlFilePath);

			// A missing file is skipped without logging, and the current list is returned
			// unchanged. FileNotFoundException can still arise if the file exists but cannot be
			// opened.
			if (sightingXmlFile.exists ()) {
				InputStreamReader sightingReader = new InputStreamReader (
						new FileInputStream (sightingXmlFile), StringUtil.UTF8Charset);
				this.parse (sightingReader);
			}
		} catch (FileNotFoundException e) {
			log.severe ("The file containting the sightings was not found: " + e);
		}
			
		return sightings;
	}
	
	
	/* ==================================================================================== 
	 * Protected Methods
	 * ==================================================================================== */
	protected void fireProgress () {
		// With no known total (numberOfSightings 0), nothing is posted.
		if (numberOfSightings > 0) {
			int progress = MathUtil.getProgressPercentage (numberOfSightings, parsedSightings);
			// only post progress if it changed since the last time...
			if (progress != submittedProgress) {
				submittedProgress = progress;
				// Listeners are notified from the last registered to the first.
				for (int index = ProgressListeners.size () - 1; index >= 0; index--) {
					ProgressListeners.get(index).postProgress (progress);
				}
			}
		}
	}
	
	
	/* ==================================================================================== 
	 * Default Methods
	 * ==================================================================================== */
	
	@Override
	protected void processStartElement (XmlPullParser parser) {
		super.processStartElement (parser);
		
		if ("sighting".equals (currentStartTag)) {
			// The transmitted flag is read only when the sighting element has exactly one
			// attribute; otherwise transmittedToServer keeps its reset value false.
			if (parser.getAttributeCount () == 1) {
				String tranmittedAttribute = parser.getAttributeValue ("", "transmittedToServer");
				if (tranmittedAttribute != null && tranmittedAttribute.length () > 0) {
					transmittedToServer = Boolean.parseBoolean (tranmittedAttribute);
				}
			}
		} else if ("gpsposition".equals (currentStartTag)) {
			// Each coordinate is parsed only if present and non-empty, and an absent one keeps its
			// reset value 0.0. Double.parseDouble throws NumberFormatException on malformed text.
			if (parser.getAttributeCount () >= 2) {
				String latitudeAttribute = parser.getAttributeValue ("", "latitude");
				if (latitudeAttribute != null && latitudeAttribute.length () > 0) {
					latitude = Double.parseDouble (latitudeAttribute); 
				}
				
				String longitudeAttribute = parser.getAttributeValue ("", "longitude");
				if (longitudeAttribute != null && longitudeAttribute.length () > 0) {
					longitude = Double.parseDouble (longitudeAttribute); 
				}
				
				String accuracyAttribute = parser.getAttributeValue ("", "accuracy");
				if (accuracyAttribute != null && accuracyAttribute.length () > 0) {
					accuracy = Double.parseDouble (accuracyAttribute); 
				}
			} else {
				log.severe ("Missing attributes for latitude and/or longitude.");
			}
		}
	}
	
	
	@Override
	protected void processEndElement (XmlPullParser parser) {
		super.processEndElement (parser);
		
		if ("sighting".equals (currentEndTag)) {
			Sighting parsedSighting = new Sighting (longitude, 
													latitude, 
													accuracy, 
													date, 
													species, 
													number,
													certainty);
			if (transmittedToServer) {
				parsedSighting.setTransmittedToServer ();
			}
			sightings.add (parsedSighting);
			// reset all parsed data
			longitude = 0.0d;
			latitude = 0.0d;
			accuracy = 0.0d;
			date = null;
			species = null;
			number = 0;
			certainty = null;
			transmittedToServer = false;
			// Counted after the sighting is stored, so the posted percentage includes it.
			parsedSightings++;
			fireProgress ();
		}
	}

	
	@Override
	protected void processText (XmlPullParser parser) throws ParseException {
		String entry = parser.getText ();
		
		if ("date".equals (currentStartTag)) {
			// Text that does not match the sighting date format throws ParseException out of
			// processText. On success the time is held in a calendar set to the UTC_Time zone.
			Date sightingDate = DateAndTimeUtil.SightingDateAndTimeFormat ().parse (entry);
			if (sightingDate != null) {
				date = new GregorianCalendar (DateAndTimeUtil.UTC_Time);
				date.setTime (sightingDate);
			}
		} else if ("species".equals (currentStartTag)) {
			species = entry;
		} else if ("certainty".equals (currentStartTag)) {
			certainty = Certainty.valueOf (entry);
		} else if ("number".equals (currentStartTag)) {
			// Short.parseShort accepts only -32768 to 32767, so text such as "40000" throws
			// NumberFormatException.
			number = Short.parseShort (entry);
		} else if ("description".equals (currentStartTag)) {
			description = entry;
		}
	}

	
}
