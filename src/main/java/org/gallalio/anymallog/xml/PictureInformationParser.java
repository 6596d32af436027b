/*
 * Builds PictureInformation entries from XML. Every "picture" start tag with at least one
 * attribute yields one entry, built from its author, authorlink, sourceurl, license and
 * licenselink attributes, and element text is ignored. Entries accumulate in parsedInformation
 * across parse calls until reset swaps in a new list.
 */
package org.gallalio.anymallog.xml;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;

import org.gallalio.anymallog.data.PictureInformation;
import org.xmlpull.v1.XmlPullParser;

public class PictureInformationParser extends AbstractXmlParser 
		implements XmlDefinitions {

	/* ==================================================================================== 
	 * Variables
	 * ==================================================================================== */
	private ArrayList<PictureInformation> parsedInformation = new ArrayList<PictureInformation> ();
	
	
	/* ==================================================================================== 
	 * Public Methods
	 * ==================================================================================== */
	
	public void reset () {
		// A new list is assigned rather than clearing the old one, so a list already returned by
		// getResult keeps its contents.
		parsedInformation = new ArrayList<PictureInformation> ();
	}
	

	public ArrayList<PictureInformation> getResult () {
		// Returns the live list, which later parse calls keep appending to.
		return parsedInformation;
	}


	public void parse (String input) {
		super.parse(new StringReader (input));
	}

	
	/* ==================================================================================== 
	 * Protected Methods
	 * ==================================================================================== */
		
	@Override
	protected void processStartElement (XmlPullParser parser) {
		super.processStartElement (parser);
		
		if ("picture".equals (currentStartTag) && parser.getAttributeCount () > 0) {
			// Any of these attributes that is absent comes back from the pull parser as null and
			// is passed on as null.
			String pictureAuthor = parser.getAttributeValue ("", "author");
			String pictureAuthorLink = parser.getAttributeValue ("", "authorlink");
			String pictureSourceUrl = parser.getAttributeValue ("", "sourceurl");
			String pictureLicense = parser.getAttributeValue ("", "license");
			String pictureLicenseLink = parser.getAttributeValue ("", "licenselink");
			
			parsedInformation.add (new PictureInformation (pictureSourceUrl,
														   pictureAuthor,
														   pictureAuthorLink,
														   pictureLicense,
														   pictureLicenseLink));
		}
	}
	
	
	@Override
	protected void processText (XmlPullParser parser) throws ParseException {}

}
