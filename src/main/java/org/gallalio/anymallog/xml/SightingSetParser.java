package org.gallalio.anymallog.xml;

import java.io.Reader;

import org.gallalio.anymallog.data.SightingSet;
import org.xmlpull.v1.XmlPullParser;

/**
 * Class for parsing a sighting set out of an xml file.
 */
public class SightingSetParser extends CallbackXmlParser 
		implements XmlDefinitions {

	
	
	private SightingSet sightingSet = null;
	
	private String language = null;
	private int numberOfSightings = 0;
	private DetailedSightingParser detailedSightingParser = null;
	
	
	/**
	 * Creates a new sighting set parser
	 */
	public SightingSetParser () {
		super ();
		
		this.detailedSightingParser = new DetailedSightingParser ();
	}
	
	
	/**
	 * Parses the xml into a SightingSet object.
	 * 
	 * @param xmlReader is the reader where the xml data will be read from
	 * @return the SightingSet object filles with all parsed values.
	 */
	public SightingSet parseSightingSet (Reader xmlReader) {		
		super.parse (xmlReader);
		
		return this.sightingSet;
	}
	
	
	/**
	 * Returns the parsed SightingSet object.
	 * 
	 * @return the parsed SightingSet object (can be NULL if the parser has not been called.
	 */
	public SightingSet getResult () {
		return this.sightingSet;
	}
	
	
	@Override
	protected void processStartElement (XmlPullParser parser) {		
		super.processStartElement (parser);

		// Count, language and result are reset for each sighting set.
		if ("sightingset".equals (this.currentStartTag)) {
			numberOfSightings = 0;
			language = null;
			sightingSet = null;
			
			// For sighting set there are two attributes...
			if (parser.getAttributeCount () >= 1) {				
				String languageAttribute = parser.getAttributeValue ("", "language");
				if (languageAttribute != null && languageAttribute.length () > 0) {
					this.language = languageAttribute;
				}
				
				String numberOfSightingsAttribute = parser.getAttributeValue ("", "numberOfSightings");
				if (numberOfSightingsAttribute != null && numberOfSightingsAttribute.length () > 0) {
					// Non-numeric text throws NumberFormatException.
					this.numberOfSightings = Integer.parseInt (numberOfSightingsAttribute);					
				}
			}
		} else if ("detailedsighting".equals (this.currentStartTag)) {
			// just pass the current parser to the detailed sighting parser to process the tag...
			detailedSightingParser.setNumberOfSightings (numberOfSightings);
			// The shared parser is handed over, and the detailed parser consumes the whole
			// detailedsighting element, using the count for its progress.
			detailedSightingParser.parseFromParser (parser);

			// the next call must be skipped as it was already processed by the parser 
			// called before to parse the sighting.
			skipNextCall = true;
		}		
	}
	
	
	@Override
	protected void processEndElement (XmlPullParser parser) {
		super.processEndElement (parser);
		
		if ("sightingset".equals (this.currentEndTag)) {
			// The result only exists once the sightingset end tag is reached. Until then getResult
			// returns null.
			sightingSet = new SightingSet (language, detailedSightingParser.getDetailedResult ());
		}
	}


	@Override
	protected void processText (XmlPullParser parser) {}
}
